// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng d_target;
	final float d_zoom;

	CameraUpdate(LatLng a_target, float a_zoom) {
		d_target = a_target;
		d_zoom = a_zoom;
	}
}
