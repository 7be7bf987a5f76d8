// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

/**
 * Lacks the real tilt and bearing.
 */
public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng a_target, float a_zoom) {
		target = a_target;
		zoom = a_zoom;
	}
}
