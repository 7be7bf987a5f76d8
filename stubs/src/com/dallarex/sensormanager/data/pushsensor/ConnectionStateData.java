// Replacement for the maker's sensing library (not served), written from this app's calls.
package com.dallarex.sensormanager.data.pushsensor;

import com.dallarex.sensormanager.data.SensorData;

/**
 * A connectivity change; the network type is the phone's mobile data state (2: connected).
 */
public class ConnectionStateData extends SensorData {

	private final int d_networkType;

	public ConnectionStateData(int a_sensorType, long a_timestamp, int a_networkType) {
		super(a_sensorType, a_timestamp);
		d_networkType = a_networkType;
	}

	public int getNetworkType() {
		return d_networkType;
	}
}
