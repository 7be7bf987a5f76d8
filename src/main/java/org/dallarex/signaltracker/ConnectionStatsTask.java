/*
 * An IntentService that takes a snapshot of the device's active network for each intent it
 * receives and hands it to the shared DataLogger. The trigger id is read from the intent and
 * stored in a field, and a ConnectionTypeData record is filled in from it. For a mobile network
 * the record gets the operator name, the network subtype and a dBm reading from the first reported
 * cell. For WiFi it gets BSSID, SSID, RSSI and link speed from the configured network whose status
 * is CURRENT. With no active network nothing is logged.
 */
package org.dallarex.signaltracker;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dallarex.datahandler.except.DataHandlerException;
import com.dallarex.sensormanager.ESException;

import java.util.List;

import org.dallarex.signaltracker.data.ConnectionTypeData;
import org.dallarex.signaltracker.utils.Constants;

public class ConnectionStatsTask extends IntentService {

	private static final String TAG = "ConnectionStateTask";
	/**
	 * Overwritten on every intent before testConnection runs, so each record carries the trigger
	 * of the intent being handled.
	 */
	private int d_currentTrigger;
	private String d_UUID;
	
	public ConnectionStatsTask() {
		super(TAG);		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The value is -1 when the sender left out the CURRENT_TRIGGER_ID extra, and it is passed
		// into the record unchanged.
		d_currentTrigger 	= intent.getIntExtra(Constants.CURRENT_TRIGGER_ID, -1);
		testConnection();
	}

	private void testConnection() {
		
		// Creates an instance of the connectivity manager
		ConnectivityManager connMgr = (ConnectivityManager) ApplicationContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Holds the connection stats to be logged
		ConnectionTypeData data = new ConnectionTypeData(d_currentTrigger, d_UUID);		
		
		
		// This instance is used to get the info about the data activity
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		
		// The logging block sits inside the else branch, so with no active network this debug line
		// is the only effect.
		if (info == null) {
			Log.d(TAG, "info is null");
		}
		else {
			// Connection types other than mobile and WiFi skip both branches but are still logged,
			// with only the trigger and the type set.
			int type = info.getType();
			data.setConnectionType(type);			
			
			// Mobile data
			if (type == ConnectivityManager.TYPE_MOBILE) {				
				TelephonyManager manager 	= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);				
				int mobileType 				= manager.getNetworkType();
				String networkName			= manager.getNetworkOperatorName();
				// This stays DEFAULT_RSSI on devices below API 17, because getAllCellInfo is only
				// reached behind the SDK check.
				int signalStrength 			= Constants.DEFAULT_RSSI;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {					
					GetSignalStrength strength = new GetSignalStrength();
					signalStrength = strength.getSignalStrength(manager);
				}
				
				// A null or empty operator name is stored as "unknown", so the record never holds
				// an empty network name.
				if (networkName == null || networkName.isEmpty()) {
					networkName = "unknown";
				}
				
				data.setNetworkName(networkName);
				data.setConnectionSubType(mobileType);
				data.setSignalStrength(signalStrength);							
			}
			// WiFi
			else if (type == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager	= (WifiManager) ApplicationContext.getContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo		= wifiManager.getConnectionInfo();				
				List<WifiConfiguration> activeConfigs = wifiManager.getConfiguredNetworks();
				
				WifiConfiguration activeConfig = null;
				
				// Scans the configured networks and keeps the first one whose status is CURRENT;
				// if none matches, activeConfig stays null.
				for (WifiConfiguration tmpConfig : activeConfigs) {
				    // The network in use. The first match wins.
				    if (tmpConfig.status == WifiConfiguration.Status.CURRENT) {
				    	activeConfig = tmpConfig;
				    	break;
				    }
				}
				
				// If there's an active WiFi config
				if (wifiInfo != null && activeConfig != null) {
					
					int linkSpeed 		= wifiInfo.getLinkSpeed();
					String SSID 		= wifiInfo.getSSID();
					String BSSID		= wifiInfo.getBSSID();
					int RSSI			= wifiInfo.getRssi();
					
					// Let's define the security setting
					int security;
					if (activeConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.LEAP)) {
						security = 2;
					}
					else if (activeConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
						security = 1;
					}
					else {
						security = 0;
					}
					
					
					// These setters are reached only when both the connection info and a current
					// config exist; otherwise the WiFi fields stay unset but the record is still
					// logged.
					data.setWiFiBSSID(BSSID);
					data.setWiFiSSID(SSID);
					data.setWiFiRSSI(RSSI);
					data.setWiFiRate(linkSpeed);					
				}				
			}
			
			// Save the data to file / keep it in a class
			try {				
				// The first call creates the singleton logger from the application context, and
				// later calls reuse it.
				DataLogger logger = DataLogger.getInstance();
				logger.logConnectionStats(data);
			} catch (ESException e) {				
				e.printStackTrace();
			} catch (DataHandlerException e) {				
				e.printStackTrace();
			}				
		}
		
	}
	
	/**
	 * Keeps the API 17 cell-info calls in their own class; the lint check is suppressed because
	 * this class is only used after the JELLY_BEAN_MR1 check.
	 */
	@SuppressLint("NewApi")
	private class GetSignalStrength {		
		// We use this to get the signal strength
		// marked with the SuppressLint policy because it's only accessed if the running API is >= 17 (JB 4.2)
		public int getSignalStrength(TelephonyManager a_telephonyManager) {
			
			// If this returns null or an empty list, the method returns DEFAULT_RSSI.
			List<CellInfo> cellInfoList = a_telephonyManager.getAllCellInfo();			
			int signalStrength = Constants.DEFAULT_RSSI;
		    
			if (cellInfoList != null && !cellInfoList.isEmpty()) {
				// Only the first cell in the list is read; a cell of any kind other than GSM, LTE,
				// CDMA or WCDMA leaves the default in place.
				CellInfo currentCell = cellInfoList.get(0);
			    
			    if (currentCell instanceof CellInfoGsm) {
		    		CellInfoGsm cellinfospec = (CellInfoGsm) currentCell;
		    		CellSignalStrengthGsm strengthGSM = cellinfospec.getCellSignalStrength();
		    		signalStrength = strengthGSM.getDbm();		    		
		    	}	
			    else if (currentCell instanceof CellInfoLte) {
		    		CellInfoLte cellinfospec = (CellInfoLte) currentCell;
		    		CellSignalStrengthLte strengthLTE = cellinfospec.getCellSignalStrength();    		
		    		signalStrength = strengthLTE.getDbm();		    		
		    	}	
			    
			    else if (currentCell instanceof CellInfoCdma) {
		    		CellInfoCdma cellinfospec = (CellInfoCdma) currentCell;
		    		CellSignalStrengthCdma strengthCDMA = cellinfospec.getCellSignalStrength();    		
		    		signalStrength = strengthCDMA.getDbm();		    		
		    	}	
			    
			    else if (currentCell instanceof CellInfoWcdma) {
		    		CellInfoWcdma cellinfospec = (CellInfoWcdma) currentCell;
		    		CellSignalStrengthWcdma strengthWCDMA = cellinfospec.getCellSignalStrength();    		
		    		signalStrength = strengthWCDMA.getDbm();		    		
		    	}	
			}
			
			return signalStrength;			
		}
	}	
}
