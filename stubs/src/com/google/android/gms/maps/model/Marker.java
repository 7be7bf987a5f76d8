// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map; remove() takes it off.
 */
public final class Marker {

	private final List<Marker> d_map;
	private final String d_title;
	private final String d_snippet;

	/**
	 * Keeps no position, so there is no getPosition as in Google Maps.
	 */
	public Marker(List<Marker> a_map, MarkerOptions a_options) {
		d_map = a_map;
		d_title = a_options.d_title;
		d_snippet = a_options.d_snippet;
	}

	public String getTitle() {
		return d_title;
	}

	public String getSnippet() {
		return d_snippet;
	}

	public void remove() {
		d_map.remove(this);
	}
}
