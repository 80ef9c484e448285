// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps (a map renderer).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support-library fragment that shows a {@link GoogleMap}.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}

	@Override
	public void onDestroyView() {
		map.releaseView();
		super.onDestroyView();
	}

	/**
	 * @return this fragment's map, the same on every call
	 */
	public GoogleMap getMap() {
		// The real getMap gives null before the view exists; this one never does.
		return map;
	}
}
