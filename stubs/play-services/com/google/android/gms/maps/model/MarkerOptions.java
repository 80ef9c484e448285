// Stand-in for com.google.android.gms.maps.model.MarkerOptions of Google Play services maps (a map renderer).
package com.google.android.gms.maps.model;

/**
 * What a new marker looks like and where it goes.
 */
public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
	/**
	 * The real map places the info window at this anchor; this stub always shows it top-centre.
	 */
	float infoWindowAnchorU = 0.5f;
	float infoWindowAnchorV = 0f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * Sets the point of the picture, as fractions of its width and height, where the info window
	 * sits.
	 */
	public MarkerOptions infoWindowAnchor(float u, float v) {
		this.infoWindowAnchorU = u;
		this.infoWindowAnchorV = v;
		return this;
	}
}
