// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

/**
 * Only the bounds; the real one also gives four corner points.
 */
public class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds a_latLngBounds) {
		latLngBounds = a_latLngBounds;
	}
}
