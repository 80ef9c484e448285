// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services maps (a map renderer).
package com.google.android.gms.maps.model;

/**
 * The picture of a marker: a drawable resource of the app.
 */
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public String toString() {
		return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
	}
}
