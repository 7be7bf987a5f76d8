// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps;

public class UiSettings {

	// No buttons are drawn
	public void setMyLocationButtonEnabled(boolean a_enabled) {
	}
}
