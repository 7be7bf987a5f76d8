// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.location;

// Nothing makes location fixes here, so the request keeps no settings
public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long a_millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long a_millis) {
		return this;
	}

	public LocationRequest setPriority(int a_priority) {
		return this;
	}
}
