// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
// The app adds no circles; it only removes the ones it would have.
package com.google.android.gms.maps.model;

public final class Circle {

	public void remove() {
	}
}
