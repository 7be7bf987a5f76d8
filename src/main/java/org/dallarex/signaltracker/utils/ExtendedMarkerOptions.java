/*
 * Stores one map marker's hue, latitude, longitude, snippet and title so that it can be saved to
 * and restored from JSON. toJSON and fromJSON use the same five literal keys. A round trip
 * therefore returns the same values, and the float hue widened to double narrows back exactly.
 */
package org.dallarex.signaltracker.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedMarkerOptions {

	 private float d_hue;
	 private double d_lat;
	 private double d_lon;
	 private String d_snippet;
	 private String d_title;
	 
	public ExtendedMarkerOptions(float a_hue, double a_lat, double a_lon, String a_snippet, String a_title) {
		d_hue = a_hue;
		d_lat = a_lat;
		d_lon = a_lon;
		d_snippet = a_snippet;
		d_title = a_title;
		
	}
	
	public float getHue() {
		return d_hue;
	}
	
	public double getLat() {
		return d_lat;
	}
	
	public double getLon() {
		return d_lon;
	}
	
	public String getSnippet() {
		return d_snippet;
	}
	
	public String getTitle() {
		return d_title;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("hue", d_hue);
		data.put("lat", d_lat);
		data.put("lon", d_lon);
		data.put("snippet", d_snippet);
		data.put("title", d_title);		
		return data;
	}

	public static ExtendedMarkerOptions fromJSON(JSONObject obj) throws JSONException {
		// getDouble and getString throw JSONException when a key is missing, so one incomplete
		// marker fails the caller's whole load. The hue is read as a double and cast back to
		// float.
		return new ExtendedMarkerOptions((float)obj.getDouble("hue"), obj.getDouble("lat"), obj.getDouble("lon"),
				obj.getString("snippet"), obj.getString("title"));		
	}
}
