/*
 * Holds one network-connection sample tied to a trigger ID and turns it into a JSON record.
 * Callers fill fields through the setters after construction and then call toJSON. toJSON stamps
 * the current time and writes only the fields that belong to the recorded connection type. Wi-Fi
 * samples get rate, RSSI, SSID and BSSID, and mobile samples get subtype, network name and signal
 * strength. Fields that were never set stay at 0 or null.
 */
package org.dallarex.signaltracker.data;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.dallarex.signaltracker.utils.Constants;

import android.net.ConnectivityManager;

public class ConnectionTypeData {
	
	private String d_UUID;
	private int d_triggerID;
	
	// Wi-Fi details
	private String d_wifiSSID, d_wifiBSSID;
	private int d_wifiRate, d_wifiRSSI;

	// Connection type and mobile data details
	private int d_connectionType, d_mobileSubtype, d_signalStrength;
	private String d_networkName;
	
	
	
	public ConnectionTypeData(int a_triggerID, String a_UUID) {
		d_triggerID = a_triggerID;
		d_UUID = a_UUID;
	}

	public void setWiFiSSID(String a_SSID) {
		d_wifiSSID = a_SSID;
	}

	public void setWiFiBSSID(String a_BSSID) {
		d_wifiBSSID = a_BSSID;
	}

	public void setWiFiRate(int a_WiFiRate) {
		d_wifiRate = a_WiFiRate;
	}

	public void setWiFiRSSI(int a_WiFiRSSI) {
		d_wifiRSSI = a_WiFiRSSI;
	}
	
	public void setConnectionType(int a_connectionType) {
		d_connectionType = a_connectionType;
	}
	
	public void setConnectionSubType(int a_connectionSubType) {
		d_mobileSubtype = a_connectionSubType;
	}

	public void setNetworkName(String a_networkName) {
		d_networkName = a_networkName;
	}
		
	public void setSignalStrength(int a_signalStrength) {
		d_signalStrength = a_signalStrength;
	}
	
	public JSONObject toJSON() {
		JSONObject data;
		try {
			data = new JSONObject();
			
			long milliTime = System.currentTimeMillis();
		    Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(milliTime);
			
			// The submission time is the moment toJSON runs, not the moment the setters were
			// called, so two calls on the same object give different times.
			data.put(Constants.SUBMISSION_TIME, milliTime);
			data.put(Constants.TRIGGER_ID, d_triggerID);

			data.put(Constants.CONNECTION_TYPE, d_connectionType);
			
			// The value from setConnectionType is compared against ConnectivityManager.TYPE_WIFI
			// and TYPE_MOBILE, and any other type produces a record with only time, trigger ID and
			// type.
			if (d_connectionType == ConnectivityManager.TYPE_WIFI) {
				data.put(Constants.WIFI_RATE, d_wifiRate);
				data.put(Constants.WIFI_RSSI, d_wifiRSSI);
				// put removes the key when given a null string instead of storing JSON null, so an
				// unset SSID or BSSID is absent from the record.
				data.put(Constants.WIFI_SSID, d_wifiSSID);
				data.put(Constants.WIFI_BSSID, d_wifiBSSID);
			} else if (d_connectionType == ConnectivityManager.TYPE_MOBILE) {
				data.put(Constants.MOBILE_CONNECTION_TYPE, d_mobileSubtype);
				data.put(Constants.NETWORK_NAME, d_networkName);
				data.put(Constants.SIGNAL_STRENGTH, d_signalStrength);
			}		
		} catch (JSONException e) {
			// A JSONException leads to null being returned rather than thrown, so callers must
			// check the result before using it.
			data = null;
		}
		return data;
	}

}
