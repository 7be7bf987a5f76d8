// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Kept as given; Google clamps latitude and wraps longitude.
	 */
	public LatLng(double a_latitude, double a_longitude) {
		latitude = a_latitude;
		longitude = a_longitude;
	}
}
