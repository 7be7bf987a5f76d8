// Replacement for the maker's sensing library (not served), written from this app's calls.
package com.dallarex.sensormanager;

import com.dallarex.sensormanager.data.SensorData;

public interface SensorDataListener {

	void onDataSensed(SensorData a_data);

	void onCrossingLowBatteryThreshold(boolean a_isBelowThreshold);
}
