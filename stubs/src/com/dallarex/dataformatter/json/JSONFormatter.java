// Replacement for the maker's formatting library (not served), written from this app's calls.
package com.dallarex.dataformatter.json;

import com.dallarex.dataformatter.DataFormatter;
import com.dallarex.sensormanager.data.SensorData;
import com.dallarex.sensormanager.data.pushsensor.ConnectionStateData;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatter extends DataFormatter {

	public JSONObject toJSON(SensorData a_data) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("sensor_type", a_data.getSensorType());
		json.put("timestamp", a_data.getTimestamp());
		if (a_data instanceof ConnectionStateData) {
			json.put("network_type", ((ConnectionStateData) a_data).getNetworkType());
		}
		return json;
	}

	@Override
	public String toString(SensorData a_data) {
		try {
			return toJSON(a_data).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
