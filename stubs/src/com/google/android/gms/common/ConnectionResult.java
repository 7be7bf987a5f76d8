// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	private final int d_errorCode;

	public ConnectionResult(int a_errorCode) {
		d_errorCode = a_errorCode;
	}

	public int getErrorCode() {
		return d_errorCode;
	}

	// No Play services app here to resolve an error
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity a_activity, int a_requestCode) throws IntentSender.SendIntentException {
		// Always throws; Play services starts the resolution, if any, instead.
		throw new IntentSender.SendIntentException("no resolution");
	}
}
