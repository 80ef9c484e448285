// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps (a map renderer).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a {@link MapFragment} or {@link SupportMapFragment}. No map is drawn: the view is a
 * plain green area with the word "Mapa", on which the open info window shows. The map keeps its
 * markers, its camera and its listeners; tests read the markers and the camera and play the
 * user's taps on the map and on markers.
 */
public class GoogleMap {

	/**
	 * Hears taps on the map outside markers.
	 */
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/**
	 * Hears taps on markers; returning false keeps the map's own handling.
	 */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/**
	 * Hears taps on a marker's info window.
	 */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/**
	 * Hears that the map has been drawn.
	 */
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	/**
	 * Makes the view of a marker's info window: the whole window, or else only its contents.
	 */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private static final int MAP_COLOR = 0xFFD4EDC9;
	private static final int LABEL_COLOR = 0xFF2F5E2A;

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int paddingLeft, paddingTop, paddingRight, paddingBottom;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener onMapClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	/** The view of the fragment, null while it has none. */
	private FrameLayout view;
	private Marker infoWindowMarker;
	private View infoWindow;

	GoogleMap() {
	}

	/**
	 * @return the map's view for its fragment
	 */
	View createView(Context context) {
		FrameLayout frame = new FrameLayout(context);
		frame.setBackgroundColor(MAP_COLOR);
		TextView label = new TextView(context);
		label.setText("Mapa");
		label.setTextColor(LABEL_COLOR);
		frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		hideInfoWindow();
		view = frame;
		return frame;
	}

	/**
	 * Forgets the fragment's view once the fragment drops it.
	 */
	void releaseView() {
		hideInfoWindow();
		view = null;
	}

	/**
	 * Nothing checks the calling thread, whereas the real map throws IllegalStateException for
	 * calls made off the main thread.
	 */
	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new MapMarker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Removes every marker.
	 */
	public final void clear() {
		hideInfoWindow();
		markers.clear();
	}

	/**
	 * Moves the camera at once (nothing is drawn, so there is nothing to animate).
	 */
	public final void animateCamera(CameraUpdate update) {
		// Width and height are zero without a view or before layout; the real map throws
		// IllegalStateException for a bounds move then, while this one hands zero to applyTo.
		int width = view != null ? view.getWidth() - paddingLeft - paddingRight : 0;
		int height = view != null ? view.getHeight() - paddingTop - paddingBottom : 0;
		camera = update.applyTo(camera, width, height);
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Sets the pixels at the map's edges that controls cover; camera moves that fit a box leave
	 * them out.
	 */
	public final void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/**
	 * The map has nothing to draw, so the callback hears from the main thread that it is loaded.
	 */
	public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback == null) {
			return;
		}
		// The real map calls back once rendering has finished; here the call comes on the next
		// turn of the main loop, even when no view is shown.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	/**
	 * Test hook: the markers now on the map, oldest first.
	 */
	public final List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/**
	 * Test hook: the user taps the map at the point, outside any marker.
	 */
	public final void performMapClick(LatLng point) {
		hideInfoWindow();
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	/**
	 * Test hook: the user taps the marker, so the map centres on it and opens its info window,
	 * whose view a further tap (performClick) sends to the info window click listener.
	 */
	public final void performMarkerClick(Marker marker) {
		if (!markers.contains(marker) || !marker.isVisible()) {
			return;
		}
		camera = new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing);
		marker.showInfoWindow();
	}

	/**
	 * Makes the marker's info window through the adapter (or a plain title and snippet) and puts
	 * it at the top of the map's view.
	 */
	private void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null && view != null && marker.getTitle() != null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			text.setTextColor(Color.BLACK);
			text.setBackgroundColor(Color.WHITE);
			window = text;
		}
		if (window == null) {
			return;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoWindowMarker = marker;
		infoWindow = window;
		if (view != null) {
			if (window.getParent() instanceof ViewGroup) {
				((ViewGroup) window.getParent()).removeView(window);
			}
			// The real map draws the info window as a still image, so its child views never take
			// touches; here the view sits live in the frame.
			view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}
	}

	private void hideInfoWindow() {
		if (infoWindow != null && view != null) {
			view.removeView(infoWindow);
		}
		infoWindow = null;
		infoWindowMarker = null;
	}

	/**
	 * A marker of this map.
	 */
	private class MapMarker extends Marker {

		MapMarker(MarkerOptions options) {
			super(options);
		}

		@Override
		protected void detach() {
			closeInfoWindow();
			markers.remove(this);
		}

		@Override
		protected void openInfoWindow() {
			if (markers.contains(this)) {
				GoogleMap.this.showInfoWindow(this);
			}
		}

		@Override
		protected void closeInfoWindow() {
			if (infoWindowMarker == this) {
				hideInfoWindow();
			}
		}
	}
}
