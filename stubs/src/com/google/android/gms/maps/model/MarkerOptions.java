// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps.model;

// Nothing is drawn, so icon and anchor are taken and not kept
public class MarkerOptions {

	LatLng d_position;
	String d_snippet;
	String d_title;

	public MarkerOptions position(LatLng a_position) {
		d_position = a_position;
		return this;
	}

	public MarkerOptions snippet(String a_snippet) {
		d_snippet = a_snippet;
		return this;
	}

	public MarkerOptions title(String a_title) {
		d_title = a_title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor a_icon) {
		return this;
	}

	public MarkerOptions anchor(float a_u, float a_v) {
		return this;
	}
}
