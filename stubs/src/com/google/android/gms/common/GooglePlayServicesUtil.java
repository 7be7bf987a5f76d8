// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	// Play services read as available
	public static int isGooglePlayServicesAvailable(Context a_context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int a_errorCode, Activity a_activity, int a_requestCode) {
		// Always null; Play services gives recoverable errors dialogs.
		return null;
	}
}
