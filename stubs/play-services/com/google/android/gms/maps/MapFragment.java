// Stand-in for com.google.android.gms.maps.MapFragment of Google Play services maps (a map renderer).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A native fragment that shows a {@link GoogleMap}.
 */
public class MapFragment extends Fragment {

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
