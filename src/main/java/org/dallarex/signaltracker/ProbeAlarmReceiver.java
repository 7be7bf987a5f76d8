package org.dallarex.signaltracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dallarex.sensormanager.ESException;

import org.dallarex.signaltracker.utils.Constants;

/**
 * Handles the repeating probe broadcast and boot. Each receipt runs one sampling round if the user
 * consented and registered.
 */
public class ProbeAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "ProbeAlarmReceiver";
	/**
	 * Serialises alarm setup across callers of startAlarm.
	 */
	private static final Object d_lock = new Object();

	/**
	 * Sensor IDs sampled each round, each on its own thread.
	 */
	private static final int[] d_sensorsID = {
		5001,
		5003,
		5004,
		5010
	};

	@Override
	public void onReceive(Context a_context, Intent a_intent) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(a_context);
        boolean consent = settings.getBoolean(Constants.CONSENT, false);
        boolean registration = settings.getBoolean(Constants.REGISTRATION, false);
        // start only if participating (consent given and registered)
        if(consent && registration) {
            startSampling(a_context);
            // if BOOT_COMPLETED, start alarm manager
            if(Intent.ACTION_BOOT_COMPLETED.equals(a_intent.getAction())) {
                startAlarm(a_context);
            }
        }   
	}

    /**
     * Starts the repeating probe alarm.
     */
    public static void startAlarm(Context a_context) {
        // start connectivity service
        ApplicationContext.getContext().startService(new Intent(ApplicationContext.getContext(), ConnectionSensingService.class));
        synchronized(d_lock) {
            AlarmManager am = (AlarmManager) a_context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(Constants.ACTION_PROBE_ALARM_RECEIVER);
            // An alarm for an equal PendingIntent (same action, request code 1) is replaced rather
            // than duplicated.
            PendingIntent pi = PendingIntent.getBroadcast(a_context, 1, intent, 0);
            int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
            // The first fire is one interval (15 minutes) from now, in elapsed time that counts
            // sleep, and wakes the device.
            long interval = Constants.SAMPLING_INTERVAL_MILLIS;
            long triggerTime = SystemClock.elapsedRealtime() + interval;
            am.setRepeating(type, triggerTime, interval, pi);
        }
    }

    /**
     * Cancels the repeating probe alarm.
     */
    public static void cancelAlarm(Context a_context) {
        Intent intent = new Intent(Constants.ACTION_PROBE_ALARM_RECEIVER);
        // Matches the PendingIntent of startAlarm: the probe action and request code 1.
        PendingIntent sender = PendingIntent.getBroadcast(a_context, 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) a_context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
	
	public void startSampling(Context a_context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(a_context);
        SharedPreferences.Editor editor = settings.edit();
        // get UUID
        String UUID = settings.getString(Constants.REG_USERID, "");
        // increment trigger
        int currentTrigger = settings.getInt(Constants.CURRENT_TRIGGER_ID, 0) + 1;
        long currentTime = System.currentTimeMillis(); // measured by counting milliseconds from a particular date, called EPOCH
        editor.putInt(Constants.CURRENT_TRIGGER_ID, currentTrigger);
        editor.putLong(Constants.LAST_SAMPLING_TIME_MILLIS, currentTime);
        // commit writes synchronously before the tasks start, so later rounds read the new ID.
        editor.commit();
        
    	// start upload task
    	Intent uploadIntent = new Intent(a_context, UploadStatsSocketTask.class);
    	uploadIntent.putExtra("UUID", UUID);
    	uploadIntent.putExtra(Constants.CURRENT_TRIGGER_ID, currentTrigger);
    	a_context.startService(uploadIntent);

        // Wall-clock time, matching RTC_WAKEUP below.
        long mNextTime = System.currentTimeMillis() + Constants.DOWNLOAD_WAIT_MILLIS;
        // start download task a minute later
        AlarmManager am = (AlarmManager)ApplicationContext.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent downloadIntent = new Intent(a_context, DownloadStatsSocketTask.class);
        downloadIntent.putExtra("UUID", UUID);
        downloadIntent.putExtra(Constants.CURRENT_TRIGGER_ID, currentTrigger);
        // One PendingIntent per trigger, with this round's extras, so a round neither replaces the
        // download of an earlier one nor runs with its stale extras.
        PendingIntent pi = PendingIntent.getService(ApplicationContext.getContext(), currentTrigger, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, mNextTime, pi);
    	
        // start connectivity task
        Intent connectionIntent = new Intent(a_context, ConnectionStatsTask.class);
        connectionIntent.putExtra("UUID", UUID);
        connectionIntent.putExtra(Constants.CURRENT_TRIGGER_ID, currentTrigger);
        a_context.startService(connectionIntent);
    	// sample each sensor in its own thread
        for (int sensorID : d_sensorsID)
        {
        	// An ESException here skips only this sensor; the others still run.
        	try {
				SenseTask senseTask = new SenseTask(UUID, currentTrigger, sensorID);
				// create a new thread and run the task
				new Thread(senseTask).start();
			} catch (ESException e) {
				e.printStackTrace();
			}
        }
	}
}
