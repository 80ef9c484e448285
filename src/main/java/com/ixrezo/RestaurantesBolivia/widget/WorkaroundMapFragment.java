/*
 * Wraps the view of a Google Maps SupportMapFragment in a frame that calls a host-given listener
 * when a finger goes down on the map or lifts from it. Every event then goes on to the map
 * unchanged. The host sets the listener with setListener; with none set, events just pass through.
 */
package com.ixrezo.RestaurantesBolivia.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that reports when a touch on the map starts or ends, so a host whose map sits
 * inside a ScrollView can stop the ScrollView from taking the drag.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

	private OnTouchListener listener;

	/**
	 * Wraps the map's view in a frame that reports touches to the listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		TouchableWrapper wrapper = new TouchableWrapper(getActivity());
		// If the map gives no view, the wrapper is still returned, empty.
		if (mapView != null)
			wrapper.addView(mapView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return wrapper;
	}

	public void setListener(OnTouchListener listener) {
		this.listener = listener;
	}

	/**
	 * Told when a finger goes down on the map or lifts from it.
	 */
	public interface OnTouchListener {
		void onTouch();
	}

	/**
	 * Frame that tells the listener about DOWN and UP events before passing them on to the map.
	 */
	private class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// Only DOWN and UP call the listener, and the call doesn't say which of the two it
			// was. Moves and all other actions pass without a call.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (listener != null)
						listener.onTouch();
					break;
				default:
					break;
			}
			// The event always reaches the map, whatever the listener did, so reporting never
			// takes a gesture away from it.
			return super.dispatchTouchEvent(event);
		}
	}
}
