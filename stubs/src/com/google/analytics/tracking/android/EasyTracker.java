// Stand-in for Google Analytics (not served): lets the app run, sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker d_instance;

	public static synchronized EasyTracker getInstance(Context a_context) {
		if (d_instance == null) {
			d_instance = new EasyTracker();
		}
		return d_instance;
	}

	/**
	 * Empty; Google Analytics tracks the activity's start.
	 */
	public void activityStart(Activity a_activity) {
	}
}
