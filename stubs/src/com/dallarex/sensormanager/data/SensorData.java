// Replacement for the maker's sensing library (not served), written from this app's calls.
package com.dallarex.sensormanager.data;

/**
 * One reading: the sensor it came from and the time it was taken.
 */
public class SensorData {

	private final int d_sensorType;
	private final long d_timestamp;

	public SensorData(int a_sensorType, long a_timestamp) {
		d_sensorType = a_sensorType;
		d_timestamp = a_timestamp;
	}

	public int getSensorType() {
		return d_sensorType;
	}

	public long getTimestamp() {
		return d_timestamp;
	}
}
