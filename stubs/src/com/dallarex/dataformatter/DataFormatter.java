// Replacement for the maker's formatting library (not served), written from this app's calls.
package com.dallarex.dataformatter;

import android.content.Context;

import com.dallarex.dataformatter.json.JSONFormatter;
import com.dallarex.sensormanager.data.SensorData;

/**
 * Turns a sensor reading into the text that the logger stores.
 */
public abstract class DataFormatter {

	public static JSONFormatter getJSONFormatter(Context a_context, int a_sensorType) {
		return new JSONFormatter();
	}

	public abstract String toString(SensorData a_data);
}
