// Replacement for the maker's sensing library (not served), written from this app's calls.
package com.dallarex.sensormanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.dallarex.sensormanager.data.SensorData;
import com.dallarex.sensormanager.data.pushsensor.ConnectionStateData;

/**
 * One per process. Pull sensors give one reading now; the connection-state sensor (5011) pushes
 * a reading on every connectivity change that the phone broadcasts.
 */
public class ESSensorManager {

	public static final int CONNECTION_STATE = 5011;
	private static final int[] PULL_SENSORS = { 5001, 5003, 5004, 5010 };

	private static ESSensorManager d_instance;
	private final Context d_context;

	private ESSensorManager(Context a_context) {
		d_context = a_context;
	}

	public static synchronized ESSensorManager getSensorManager(Context a_context) throws ESException {
		if (d_instance == null) {
			d_instance = new ESSensorManager(a_context.getApplicationContext());
		}
		return d_instance;
	}

	public SensorData getDataFromSensor(int a_sensorId) throws ESException {
		for (int id : PULL_SENSORS) {
			if (id == a_sensorId) {
				return new SensorData(a_sensorId, System.currentTimeMillis());
			}
		}
		throw new ESException("Not a pull sensor: " + a_sensorId);
	}

	public void subscribeToSensorData(final int a_sensorId, final SensorDataListener a_listener) throws ESException {
		if (a_sensorId != CONNECTION_STATE) {
			throw new ESException("Not a push sensor: " + a_sensorId);
		}
		d_context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_context, Intent a_intent) {
				TelephonyManager manager = (TelephonyManager) a_context.getSystemService(Context.TELEPHONY_SERVICE);
				a_listener.onDataSensed(new ConnectionStateData(a_sensorId, System.currentTimeMillis(), manager.getDataState()));
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
