// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Lacks activate and deactivate, which the real interface declares.
 */
public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location a_location);
	}
}
