// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Play services maps (a map renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes the camera moves a {@link GoogleMap} can take.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/**
	 * @return a move to the given position
	 */
	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		// These work before any map exists, while the real factory throws NullPointerException
		// until the maps library is initialized.
		return new CameraUpdate(cameraPosition, null, 0, null, 0, 0, 0);
	}

	/**
	 * @return a move that centres the point at the zoom level
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(null, latLng, zoom, null, 0, 0, 0);
	}

	/**
	 * @return a move that fits the box, with the padding in pixels around it, into the map view
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, null, 0, bounds, 0, 0, padding);
	}

	/**
	 * @return a move that fits the box, with the padding in pixels around it, into an area of the
	 * given size in pixels
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(null, null, 0, bounds, width, height, padding);
	}
}
