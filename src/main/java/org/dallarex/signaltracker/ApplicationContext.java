/*
 * The context is stored once, in onCreate, so getContext returns null until the process's
 * Application has been created. showSplash is a plain static that every activity in the process
 * shares.
 */
package org.dallarex.signaltracker;

import android.app.Application;
import android.content.Context;

/**
 * The application: gives the app context to the classes that have none, and remembers whether the
 * splash screen is still to be shown in this process.
 */
public class ApplicationContext extends Application {

	private static Context d_context;

	// true until the first splash screen
	public static boolean showSplash = true;

	@Override
	public void onCreate() {
		super.onCreate();
		d_context = getApplicationContext();
	}

	public static Context getContext() {
		return d_context;
	}
}
