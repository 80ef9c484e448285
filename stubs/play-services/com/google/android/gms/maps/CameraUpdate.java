// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps (a map renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by {@link CameraUpdateFactory}: to a whole position, to a point at a zoom
 * level, or to fit a box.
 */
public final class CameraUpdate {

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	/** Width in pixels of the whole world at zoom 0. */
	private static final double WORLD_SIZE = 256;

	private final CameraPosition position;
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int width;
	private final int height;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	/**
	 * @return where the camera looks after this move from the current position, on a map view of
	 * the given size (used when the move names no size of its own)
	 */
	CameraPosition applyTo(CameraPosition current, int viewWidth, int viewHeight) {
		if (position != null) {
			return position;
		}
		if (bounds == null) {
			return new CameraPosition(target, zoom, current.tilt, current.bearing);
		}
		int w = (width > 0 ? width : viewWidth) - 2 * padding;
		int h = (height > 0 ? height : viewHeight) - 2 * padding;
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double fitZoom = Math.min(zoomToFit(w, lngFraction), zoomToFit(h, latFraction));
		float newZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fitZoom));
		return new CameraPosition(bounds.getCenter(), newZoom, 0, 0);
	}

	/**
	 * @return the zoom level at which the given fraction of the world fills the given pixels
	 */
	private static double zoomToFit(int pixels, double worldFraction) {
		if (worldFraction <= 0) {
			return MAX_ZOOM;
		}
		return Math.log(Math.max(pixels, 1) / WORLD_SIZE / worldFraction) / Math.log(2);
	}

	private static double mercatorY(double latitude) {
		double clamped = Math.max(-85, Math.min(85, latitude));
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
	}
}
