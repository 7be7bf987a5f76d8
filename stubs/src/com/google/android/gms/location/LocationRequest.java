// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long d_interval;
	private long d_fastestInterval;
	private int d_priority;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long a_millis) {
		d_interval = a_millis;
		return this;
	}

	public LocationRequest setFastestInterval(long a_millis) {
		d_fastestInterval = a_millis;
		return this;
	}

	public LocationRequest setPriority(int a_priority) {
		d_priority = a_priority;
		return this;
	}
}
