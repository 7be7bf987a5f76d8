/*
 * Collects app-wide constants in one place: preference and Bundle keys, activity request codes,
 * timing intervals in milliseconds, network endpoints and ports, and JSON field names. The data
 * classes read their JSON keys from here. Changing a key's string therefore changes every record
 * they emit, even though each Java reference still compiles. Request codes and preference keys
 * must stay distinct from one another, because they are matched by value.
 */
package org.dallarex.signaltracker.utils;

public class Constants {

	public static final boolean DEBUG = false;
	
	/**
	 * Shared-preferences key for the flag that Registration.saveToPrefs sets to true.
	 */
	public static final String REGISTRATION = "registration";
	public static final String CONSENT = "consent";

	/**
	 * The two request codes must differ so that a returned result can be matched to the activity
	 * that was started.
	 */
	public static final int ConsentActivityCode = 1002;
	public static final int RegistrationActivityCode = 1003;

	public static final int HELP_SCREENS = 4;
	
	/**
	 * 5 * 1000 is 5000 ms, or five seconds, and the map fast-interval ceiling below is 1000 ms.
	 */
	public static final long SPLASH_DELAY_MILLIS = 5 * 1000;
	
	public static final long MAP_UPDATE_INTERVAL_MILLIS = 5 * 1000;
	public static final long MAP_FAST_INTERVAL_CEILING_MILLIS = 1 * 1000;
	
 	/**
 	 * Key under which a Registration is stored in a Bundle or Intent. Because it is a Parcelable,
 	 * it is rebuilt through its CREATOR.
 	 */
 	public static final String REGISTRATION_BUNDLE = "registration_bundle";
 	
 	// JSON fields
 	public static final String REG_FIRST_NAME = "first_name";
 	public static final String REG_LAST_NAME = "last_name";
 	public static final String REG_EMAIL = "email";
 	public static final String REG_PASSWORD = "password";
 	public static final String REG_TIME_MILLIS = "registration_time";
 	public static final String REG_TIME_HUMAN = "registration_time_human";
 	public static final String REG_TIME_ZONE = "registration_time_zone";
 	public static final String REG_USERID = "UUID";
 	public static final String REG_MODEL = "model";
 	
 	public static final String SUBMISSION_TIME = "submission_time";
 	public static final String HOUR_OF_DAY = "hour_of_day";
 	public static final String DAY_OF_WEEK = "day_of_week";

 	public static final String LAST_SAMPLING_TIME_MILLIS = "last_sample";
 	/**
 	 * 2 * 60 * 1000 is 120000 ms, and each 15 * 60 * 1000 value is 900000 ms.
 	 */
 	public static final long MIN_SAMPLING_INTERVAL_MILLIS = 2 * 60 * 1000;				// 2 minutes
 	public static final long SAMPLING_INTERVAL_MILLIS = 15 * 60 * 1000;					// 15 minutes
 	public static final long UPLOAD_INTERVAL_MILLIS = 15 * 60 * 1000;					// 15 minutes
 	
 	public static final String LOCAL_STORAGE_DIR = "signal_tracker";
 	/**
 	 * The file life and the HTTP timeout are both 30000 ms, but the timeout is typed int while the
 	 * file life is a long.
 	 */
 	public static final long FILE_LIFE_MILLIS = 30 * 1000;
 	public static final int HTTP_TIMEOUT_MILLIS = 30 * 1000;

 	public static final int DEFAULT_RSSI = 100;
 	
 	public static final float TOP_CONN_QUALITY = 3 * 1000 * 1000;
 	public static final int TOP_N = 10;
 	public static final String GET_DATA_ALL = "http://signaltracker.example/SignalTracker/top_connections_mobile_v2.php";
 	/**
 	 * ExtendedMarkerOptionsList.put keeps at most this many markers per connection type and drops
 	 * the oldest first.
 	 */
 	public static final int MARKER_CACHE_SIZE = 200;
 	
 	public static final int CHUNK_SIZE = 1024;
 	public static final int NUM_OF_CHUNKS = 50;
 	public static final long DOWNLOAD_WAIT_MILLIS = 60 * 1000;
 	public static final int INTERCHUNK_TIME_MILLIS = 1000;
 	
 	public static final String TPUT_SERVER = "throughput.signaltracker.example";
 	public static final int TPUT_PORT = 5001;
 	
 	public static final String UPLOAD_TEST = "upload";
 	public static final String DOWNLOAD_TEST = "download";
 	
 	public static final String UPLOAD_STATS_URL = "http://signaltracker.example/SignalTracker/upload_data_v2.php";

	/**
	 * Action string for the probe alarm broadcast. An intent filter must use exactly this text to
	 * receive it.
	 */
	public static final String ACTION_PROBE_ALARM_RECEIVER = "com.dallarex.signaltracker.PROBE_ALARM_RECEIVER";
	
	public static final String MARKER_CACHE = "marker_cache";
 	public static final String CURRENT_TRIGGER_ID = "current_triggerID";
 	
 	// JSON fields
 	public static final String TRIGGER_ID = "triggerID";
 	
 	/**
 	 * ConnectionTypeData writes these Wi-Fi keys only when the connection type equals
 	 * ConnectivityManager.TYPE_WIFI.
 	 */
 	public static final String WIFI_RATE = "wifi_rate";
 	public static final String WIFI_RSSI = "wifi_RSSI";
 	public static final String WIFI_SSID = "wifi_SSID";
 	public static final String WIFI_BSSID = "wifi_BSSID";
 	
 	public static final String CONNECTION_TYPE = "connection_type";
 	/**
 	 * This key and the two after it are written only for TYPE_MOBILE, while CONNECTION_TYPE is
 	 * written for every sample.
 	 */
 	public static final String MOBILE_CONNECTION_TYPE = "mobile_connection_type";
 	public static final String NETWORK_NAME = "network_name";
 	public static final String SIGNAL_STRENGTH = "signal_strength";

 	/**
 	 * TransferStatsData.toJSON writes both of these as doubles.
 	 */
 	public static final String AVG_RATE_APP = "avg_rate";
 	public static final String SUCCESS_RATE = "success_rate";
}
