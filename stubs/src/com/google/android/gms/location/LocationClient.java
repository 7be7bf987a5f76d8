// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Connects at once and reports it through its callbacks; it makes no location fixes.
 */
public class LocationClient implements GooglePlayServicesClient {

	private final GooglePlayServicesClient.ConnectionCallbacks d_callbacks;
	private boolean d_connected;

	public LocationClient(Context a_context, GooglePlayServicesClient.ConnectionCallbacks a_callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener a_failedListener) {
		d_callbacks = a_callbacks;
	}

	public void connect() {
		d_connected = true;
		// Calls back before connect returns; Play services connects asynchronously, calling
		// onConnected later.
		d_callbacks.onConnected(null);
	}

	public void disconnect() {
		d_connected = false;
	}

	public boolean isConnected() {
		return d_connected;
	}

	public void requestLocationUpdates(LocationRequest a_request, LocationListener a_listener) {
	}

	public void removeLocationUpdates(LocationListener a_listener) {
	}
}
