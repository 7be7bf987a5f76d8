// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

public class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * No check that south lies below north; the real constructor throws then.
	 */
	public LatLngBounds(LatLng a_southwest, LatLng a_northeast) {
		southwest = a_southwest;
		northeast = a_northeast;
	}

	// Bounds whose west edge lies east of their east edge cross the 180th meridian
	public boolean contains(LatLng a_point) {
		if (a_point.latitude < southwest.latitude || a_point.latitude > northeast.latitude) {
			return false;
		}
		if (southwest.longitude <= northeast.longitude) {
			return a_point.longitude >= southwest.longitude && a_point.longitude <= northeast.longitude;
		}
		return a_point.longitude >= southwest.longitude || a_point.longitude <= northeast.longitude;
	}
}
