// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean d_myLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean a_enabled) {
		d_myLocationButtonEnabled = a_enabled;
	}
}
