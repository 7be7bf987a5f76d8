package org.dallarex.signaltracker;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.dallarex.dataformatter.DataFormatter;
import com.dallarex.datahandler.ESDataManager;
import com.dallarex.datahandler.except.DataHandlerException;
import com.dallarex.sensormanager.ESException;
import com.dallarex.sensormanager.ESSensorManager;
import com.dallarex.sensormanager.SensorDataListener;
import com.dallarex.sensormanager.data.SensorData;
import com.dallarex.sensormanager.data.pushsensor.ConnectionStateData;

import org.dallarex.signaltracker.utils.Constants;

/**
 * Subscribes to connection-state events and logs every sensed event. While the network type reads
 * TelephonyManager.DATA_CONNECTED (2), it broadcasts PROBE_ALARM_RECEIVER at most once per two minutes, using "last_sample" in the
 * default shared preferences as the throttle.
 */
public class ConnectionSensingService extends Service implements SensorDataListener {
	
	private static final String TAG = "ConnectionSensingService";
	private static ConnectionSensingService d_service;
	private static Object d_lock;
	private ESSensorManager d_sensorManager;
	private ESDataManager d_dataManager;
	
	static {
		d_service 		= null;
		d_lock			= new Object();		
	}
	
	public ConnectionSensingService() {		
	}

	@Override
	public void onCreate() {		
		// The check is repeated inside the lock so two racing onCreate calls cannot both
		// subscribe. d_service is never cleared here, so the subscription is made at most once per
		// process.
		if (d_service == null) {
			synchronized (d_lock) {
				if (d_service == null) {
					super.onCreate();					
					d_service = this;					
					try {
						// A failure is only printed. d_service is already set, so later onCreate
						// calls will not try again.
						setupSensingConnection();
					}
					catch (ESException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	// 5011: connection state sensor
	private void setupSensingConnection() throws ESException {		
		d_sensorManager = ESSensorManager.getSensorManager(ApplicationContext.getContext());
		d_sensorManager.subscribeToSensorData(5011, this);
	}
	
	// 5006: call sensor
	private void setupSensingCalls() throws ESException {		
		d_sensorManager = ESSensorManager.getSensorManager(ApplicationContext.getContext());
		d_sensorManager.subscribeToSensorData(5006, this);
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// This is not a bound service
		return null;
	}

	@Override
	public void onDataSensed(SensorData data) {		
		
		// First get the UUID from the shared prefs
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.getString(Constants.REG_USERID, "");
		
		// Local variables
		int connectionType = -1;
		long lastSampling;
		long currentTime;
		
		// Connection state
		if (data.getSensorType() == 5011) {			
						
			// Get the mobile data state
			connectionType = ((ConnectionStateData) data).getNetworkType();
			
			// Here we check if the user has mobile available or not
			if (connectionType == TelephonyManager.DATA_CONNECTED) {
				
				// -1 means no sample has been stored yet, which always lets a broadcast through.
				lastSampling 	= settings.getLong(Constants.LAST_SAMPLING_TIME_MILLIS, -1);
				// The gap must exceed 120000 ms strictly. A sample stored at t=0 allows the next
				// broadcast from t=120001.
				currentTime		= System.currentTimeMillis();				
						
				// If there's no last stored value or if the difference is higher than 2 min
				if ((lastSampling == -1) || ((currentTime - lastSampling) > Constants.MIN_SAMPLING_INTERVAL_MILLIS)) {		
				
					// Record this time
					SharedPreferences.Editor editor = settings.edit();
					// The time is stored before broadcasting, and commit writes synchronously. A
					// new event arriving during the broadcast sees the new time.
					editor.putLong(Constants.LAST_SAMPLING_TIME_MILLIS, currentTime);					
					editor.commit();				
								
					Intent intent = new Intent(Constants.ACTION_PROBE_ALARM_RECEIVER);
					sendBroadcast(intent);			
				}				
			}
			
			DataFormatter.getJSONFormatter(ApplicationContext.getContext(), 5011);			
		}		
		
		// Format calls
		else if (data.getSensorType() == 5006) {
			DataFormatter.getJSONFormatter(ApplicationContext.getContext(), 5006);
        }		
		
		// Now log the data
		try {			
			// Every sensor type reaches the logger, not only 5011 and 5006.
			DataLogger logger = DataLogger.getInstance();
			logger.logSensorData(data);
		} catch (ESException e) {			
			e.printStackTrace();
		} catch (DataHandlerException e) {			
			e.printStackTrace();
		}
		
	}

	@Override
	public void onCrossingLowBatteryThreshold(boolean isBelowThreshold) {
		// not used
	}	
}
