/*
 * Reads one sample from a single sensor, given by id, through the shared sensor manager and stores
 * it with DataLogger under the trigger id, as a Runnable that gets its own thread. The constructor
 * fails with ESException if the manager can't be obtained. In run, a null sample stores nothing,
 * and sensor or logging errors are only printed.
 */
package org.dallarex.signaltracker;

import android.util.Log;

import com.dallarex.datahandler.except.DataHandlerException;
import com.dallarex.sensormanager.ESException;
import com.dallarex.sensormanager.ESSensorManager;
import com.dallarex.sensormanager.data.SensorData;

public class SenseTask implements Runnable {
	private static final String TAG = "SenseEnvironmentTask";
	private final ESSensorManager d_sensorManager;
	private String d_UUID;
	private int d_sensorID;
	private int d_triggerID;
	
	public SenseTask(String a_UUID, int a_triggerID, int a_sensorID) throws ESException {
		d_UUID = a_UUID;
		d_triggerID = a_triggerID;
		d_sensorID = a_sensorID;
		d_sensorManager = ESSensorManager.getSensorManager(ApplicationContext.getContext());
	}
	
	public void run() {
		SensorData sensorData;
		try {
			sensorData = d_sensorManager.getDataFromSensor(d_sensorID);
			if(sensorData != null) {
				// persist data
				Log.d(TAG, "TIMESTAMP "+sensorData.getTimestamp());
				try {
				    DataLogger logger = DataLogger.getInstance();
					logger.logSensorData(sensorData, d_triggerID);
				} catch (ESException esex) {
					esex.printStackTrace();
				} catch (DataHandlerException dex) {
					dex.printStackTrace();
				}
			}
		} catch (ESException e) {
			e.printStackTrace();
		}
	}
}
