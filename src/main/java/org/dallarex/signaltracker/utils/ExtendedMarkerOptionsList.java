/*
 * Groups map markers by a connection-type string and keeps each group as a bounded list, oldest
 * marker first. The whole set converts to and from a JSON object keyed by type. fromJSON rebuilds
 * through put, so the size cap is applied again on load. A toJSON then fromJSON round trip
 * restores each group in its original order.
 */
package org.dallarex.signaltracker.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedMarkerOptionsList {

	@SuppressWarnings("unused")
	private static final String TAG = ExtendedMarkerOptionsList.class.getSimpleName();
	
	/**
	 * Hashtable rejects null keys and values, so calling put or get with a null type throws
	 * NullPointerException.
	 */
	private Hashtable<String, ArrayList<ExtendedMarkerOptions>> d_connTypeLists;
	
	public ExtendedMarkerOptionsList() {
		d_connTypeLists = new Hashtable<String, ArrayList<ExtendedMarkerOptions>>();
	}
	
	public void put(String a_type, ExtendedMarkerOptions a_marker) {
		if (!d_connTypeLists.containsKey(a_type)) {
			d_connTypeLists.put(a_type, new ArrayList<ExtendedMarkerOptions>());
		}
	    ArrayList<ExtendedMarkerOptions> EMOlist = d_connTypeLists.get(a_type);
	    // Removes from the front until there is room. With MARKER_CACHE_SIZE at 200, adding a
	    // 201st marker drops the first one added, and each remove(0) shifts all remaining
	    // elements.
	    while (EMOlist.size() >= Constants.MARKER_CACHE_SIZE) {
	    	EMOlist.remove(0);
	    }
	    EMOlist.add(a_marker);
	}
	
	/**
	 * Returns the stored list itself rather than a copy, so changes by the caller bypass the size
	 * cap. A type with no markers yet gives null.
	 */
	public ArrayList<ExtendedMarkerOptions> get(String a_type) {
		return d_connTypeLists.get(a_type);
	}

	public JSONObject toJSON() throws JSONException {
	    JSONObject data = new JSONObject();
	    for (Map.Entry<String, ArrayList<ExtendedMarkerOptions>> entry : d_connTypeLists.entrySet()) {
	    	String connType = entry.getKey();
	    	ArrayList<ExtendedMarkerOptions> connValues = entry.getValue();
	    	JSONArray markers = new JSONArray();
	    	for (int i = 0; i < connValues.size(); ++i) {
	            // A JSONException from a marker's toJSON escapes this method. A failure in
	            // data.put is only printed, and that type is left out.
	            markers.put(connValues.get(i).toJSON());
	    	}
	    	try {
				data.put(connType, markers);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
		return data;
	}

	public static ExtendedMarkerOptionsList fromJSON(String data) throws JSONException {
		ExtendedMarkerOptionsList result = new ExtendedMarkerOptionsList();
		JSONObject obj = new JSONObject(data);
		for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
			String key = keys.next();
			// getJSONArray throws if a key's value is not an array, which aborts the whole load
			// and returns no partial result.
			JSONArray connTypeListJSON = obj.getJSONArray(key);
			for (int i = 0; i < connTypeListJSON.length(); ++i) {
				ExtendedMarkerOptions marker = ExtendedMarkerOptions.fromJSON(connTypeListJSON.getJSONObject(i));
				result.put(key, marker);
			}
		}
		return result;
	}
}
