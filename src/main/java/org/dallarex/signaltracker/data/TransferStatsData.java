/*
 * Holds transfer statistics for one trigger ID, an average rate and a success rate, and turns them
 * into a JSON record. toJSON adds the submission time together with its local hour and weekday,
 * taken from the default Calendar at call time. Like the other data classes, it returns null if
 * building the JSON fails.
 */
package org.dallarex.signaltracker.data;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.dallarex.signaltracker.utils.Constants;

public class TransferStatsData {
	
	private int d_triggerID;
	
	private double d_avgRateApp;
	private double d_successRate;
		
	public TransferStatsData(int a_triggerID) {
		d_triggerID = a_triggerID;
	}

	public void setAvgRateApp(double a_avgRate) {
		d_avgRateApp = a_avgRate;
	}
	
	public void setSuccessRate(double a_successRate) {
		d_successRate = a_successRate;
	}

	public JSONObject toJSON() {
		JSONObject data;
		try {
			data = new JSONObject();
			
			long milliTime = System.currentTimeMillis();
		    Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(milliTime);
	        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and HOUR_OF_DAY runs from 0 to
	        // 23, both in the default time zone. For example, 18:30 on a Monday gives 2 and 18.
	        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
	        int hour = calendar.get(Calendar.HOUR_OF_DAY);
			
			data.put(Constants.SUBMISSION_TIME, milliTime);
			data.put(Constants.HOUR_OF_DAY, hour);
			data.put(Constants.DAY_OF_WEEK, dayOfWeek);
			data.put(Constants.TRIGGER_ID, d_triggerID);
			
			// Rates that were never set are written as 0.0. put rejects NaN or infinite doubles
			// with a JSONException, which makes the whole method return null.
			data.put(Constants.AVG_RATE_APP, d_avgRateApp);
			data.put(Constants.SUCCESS_RATE, d_successRate);		
		} catch (JSONException e) {
			data = null;
		}
		return data;
	}

}
