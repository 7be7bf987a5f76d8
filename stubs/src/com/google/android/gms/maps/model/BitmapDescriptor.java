// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

/**
 * A marker icon: a hue of the default marker, or a drawable resource.
 */
public final class BitmapDescriptor {

	final float d_hue;
	final int d_resourceId;

	BitmapDescriptor(float a_hue, int a_resourceId) {
		d_hue = a_hue;
		d_resourceId = a_resourceId;
	}
}
