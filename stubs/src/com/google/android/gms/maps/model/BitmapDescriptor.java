// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

/**
 * A marker icon; nothing is drawn here, so it holds nothing.
 */
public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
