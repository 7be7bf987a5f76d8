/*
 * A singleton logger that plugs this app's settings into AbstractAsyncTransferLogger. Each log
 * method turns its data object into a JSON string and stores it under a fixed type name through
 * the inherited log call. The overridden getters set how long a local file lives (30 s), how often
 * uploads are scheduled (15 min), where uploads are posted, what counts as a successful reply and
 * where files are stored. The user id for both the upload parameters and the base class comes from
 * REG_USERID in the default shared preferences.
 */
package org.dallarex.signaltracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.dallarex.datahandler.except.DataHandlerException;
import com.dallarex.datahandler.loggertypes.AbstractAsyncTransferLogger;
import com.dallarex.sensormanager.ESException;
import com.dallarex.sensormanager.data.SensorData;

import java.util.HashMap;

import org.dallarex.signaltracker.data.ConnectionTypeData;
import org.dallarex.signaltracker.data.Registration;
import org.dallarex.signaltracker.data.TransferStatsData;
import org.dallarex.signaltracker.utils.Constants;

public class DataLogger extends AbstractAsyncTransferLogger{

	// Names of the logged data types
	public final static String UPLOAD_STATS			= "upload-stats";
	public final static String DOWNLOAD_STATS 		= "download-stats";
	public final static String REGISTRATION	 		= "registration";
	public final static String CONNECTION_STATS		= "connection-active";
	
	// The actual instance of the class
	private static DataLogger d_logger;

	/*
	 * The getInstance method is static, but it operates on the singleton instance
	 */
	public static synchronized DataLogger getInstance() throws DataHandlerException, ESException {
		// The method is synchronized, so callers on different threads all get the same single
		// instance, created on first use.
		if(d_logger == null) {
			d_logger = new DataLogger(ApplicationContext.getContext());
		}
		return d_logger;
	}
	
	// For logging upload stats
	public void logUploadStats(TransferStatsData a_us) {
		log(UPLOAD_STATS, a_us.toJSON().toString());
	}	
	
	// For logging download stats
	public void logDownloadStats(TransferStatsData a_ds) {
		log(DOWNLOAD_STATS, a_ds.toJSON().toString());
	}
	
	// For logging connection type stats
	public void logConnectionStats(ConnectionTypeData a_ds) {
		log(CONNECTION_STATS, a_ds.toJSON().toString());
	}
	
	// For logging registration
	public void logRegistration(Registration a_r) {
		log(REGISTRATION, a_r.toJSON().toString());
	}
	
	
	/**
	 * A new SensorDataFormatter is built for each call so that the given trigger id goes along
	 * with this sample.
	 */
	public void logSensorData(SensorData a_data, int a_triggerID) {		
		SensorDataFormatter dataFormatter = new SensorDataFormatter(a_triggerID);
		super.logSensorData(a_data, dataFormatter);		
	}

	protected DataLogger(Context a_context) throws DataHandlerException, ESException {
		super(a_context);
	}
	
	// Delay for local data sync
	@Override
	protected long getFileLifeMillis()
	{
		// Half a minute, that is 60,000 / 2 = 30,000 ms.
		return DateUtils.MINUTE_IN_MILLIS / 2;		
	}

	/**
	 * Fifteen minutes, that is 15 × 60,000 = 900,000 ms between transfer alarms.
	 */
	@Override
	protected long getTransferAlarmLengthMillis() {	
		// Transfer every 15 mins
		return DateUtils.MINUTE_IN_MILLIS*15;
	}

	@Override
	protected String getDataPostURL() {		
		return "https://www.tracker-host.example/SignalTracker/upload_data_v2.php";		
	}
	
	@Override
	protected HashMap<String, String> getPostParameters() {
		HashMap<String, String> postParams = new HashMap<String, String>();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(super.context);
		
		// Falls back to "default" before registration, so every unregistered device sends the same
		// UUID.
		String uuid = preferences.getString(Constants.REG_USERID, "default");

		postParams.put("UUID", uuid);
		return postParams;
	}

	@Override
	protected String getSuccessfulPostResponse() {
		return "success";
	}

	@Override
	protected String getLocalStorageDirectoryName() {
		return Constants.LOCAL_STORAGE_DIR;
	}

	@Override
	protected String getUniqueUserId() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Uses the same key and fallback as getPostParameters, so the stored user id matches the
		// posted UUID.
		return prefs.getString(Constants.REG_USERID, "default");		
	}

	@Override
	protected boolean shouldPrintLogMessages() {		
		return true;
	}

	@Override
	protected String getDeviceId() {		
		return null;
	}	
}
