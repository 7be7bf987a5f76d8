// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	/**
	 * Hue ignored; the real pin takes that tint.
	 */
	public static BitmapDescriptor defaultMarker(float a_hue) {
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor fromResource(int a_resourceId) {
		return new BitmapDescriptor();
	}
}
