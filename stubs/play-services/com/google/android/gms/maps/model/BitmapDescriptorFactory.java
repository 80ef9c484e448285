// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Play services maps (a map renderer).
package com.google.android.gms.maps.model;

/**
 * Makes marker pictures.
 */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * @return the picture of the given drawable resource
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		// Works without maps initialization, unlike the real factory, which throws until it is
		// initialized.
		return new BitmapDescriptor(resourceId);
	}
}
