/*
 * Drives the sampling cycle through broadcasts and services. The probe broadcast runs one round
 * for a registered user: it advances current_triggerID, starts the upload and connection tasks and
 * schedules a download alarm, while boot schedules the repeating probe. The throughput tasks are
 * run directly against the replacement server, against no server and against a stalling server,
 * and their records are read back from the log files. Connection snapshots and the connectivity
 * watcher are checked with shadowed WiFi, telephony and connectivity managers. setUp resets the
 * process statics before every test.
 */
package org.dallarex.signaltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import replacements.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
public class SamplingTest {

	/**
	 * The probe's broadcast action: tests send it directly and also match it against scheduled
	 * alarms and sent broadcasts.
	 */
	private static final String PROBE = "com.dallarex.signaltracker.PROBE_ALARM_RECEIVER";
	private Application d_app;
	private SharedPreferences d_settings;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		d_app = RuntimeEnvironment.getApplication();
		d_settings = PreferenceManager.getDefaultSharedPreferences(d_app);
	}

	private void register() {
		// Consent, registration and a UUID are set together; anUnregisteredAppRunsNoRound shows
		// that consent alone runs no round.
		d_settings.edit().putBoolean("consent", true).putBoolean("registration", true).putString("UUID", "user-1").commit();
	}

	private AlarmManager alarms() {
		return d_app.getSystemService(AlarmManager.class);
	}

	@Test
	public void theProbeRunsOneRoundForARegisteredUser() throws Exception {
		register();
		d_app.sendBroadcast(new Intent(PROBE));
		// The broadcast reaches its receiver only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, d_settings.getInt("current_triggerID", 0));
		// The test expects the upload task to be started before the connection snapshot, and
		// getNextStartedService returns them in that order.
		Intent upload = shadowOf(d_app).getNextStartedService();
		assertEquals(UploadStatsSocketTask.class.getName(), upload.getComponent().getClassName());
		assertEquals(1, upload.getIntExtra("current_triggerID", -1));
		assertEquals(ConnectionStatsTask.class.getName(), shadowOf(d_app).getNextStartedService().getComponent().getClassName());
		ScheduledAlarm download = shadowOf(alarms()).getNextScheduledAlarm();
		// The download alarm is expected one minute after the round's last_sample, with up to a
		// second of difference allowed.
		assertEquals(d_settings.getLong("last_sample", 0) + 60000, download.getTriggerAtMs(), 1000);
		assertEquals(DownloadStatsSocketTask.class.getName(), shadowOf(download.operation).getSavedIntent().getComponent().getClassName());

		// Each listed sensor must log one record tagged with this round's trigger 1; the records
		// are written on other threads, so each one is awaited.
		for (int sensor : new int[] { 5001, 5003, 5004, 5010 }) {
			TestSupport.waitFor(TestSupport.count("sensor-" + sensor, 1));
			assertEquals(1, TestSupport.records("sensor-" + sensor).get(0).getInt("triggerID"));
		}
	}

	@Test
	public void eachRoundSchedulesADownloadForItsOwnTrigger() {
		register();
		List<Integer> triggers = new ArrayList<Integer>();
		// Two rounds give triggers 1 and 2, and each round's download alarm carries its own
		// trigger, so both must still be scheduled afterwards.
		for (int round = 0; round < 2; round++) {
			d_app.sendBroadcast(new Intent(PROBE));
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			triggers.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("current_triggerID", -1));
		}
		// Sorted so the check does not depend on the order in which the shadow lists its alarms.
		Collections.sort(triggers);
		assertEquals(List.of(1, 2), triggers);
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries the probe action, or null if
	 * none is scheduled.
	 */
	private ScheduledAlarm probeAlarm() {
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			if (PROBE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void bootSchedulesTheProbeAndCancelAlarmRemovesIt() {
		register();
		d_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, d_settings.getInt("current_triggerID", 0));
		// The repeating interval must be 15 minutes, that is 900000 ms.
		assertEquals(15 * 60 * 1000, probeAlarm().getIntervalMs());

		ProbeAlarmReceiver.cancelAlarm(d_app);
		assertNull(probeAlarm());
	}

	@Test
	public void anUnregisteredAppRunsNoRound() {
		// Consent without the registration flag: no round may run, so the trigger stays 0 and no
		// service is started.
		d_settings.edit().putBoolean("consent", true).commit();
		d_app.sendBroadcast(new Intent(PROBE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, d_settings.getInt("current_triggerID", 0));
		assertNull(shadowOf(d_app).getNextStartedService());
	}

	// Runs a throughput test as Android does and waits for its record
	private JSONObject throughputTest(Class<? extends android.app.IntentService> a_task, String a_type) throws Exception {
		// Trigger 7 is arbitrary, but the record must carry it back as triggerID.
		Intent intent = new Intent(d_app, a_task).putExtra("current_triggerID", 7);
		// create followed by startCommand runs onStartCommand, which hands the intent to the
		// IntentService's worker thread; the record therefore appears later and is awaited.
		Robolectric.buildIntentService(a_task, intent).create().startCommand(0, 1);
		TestSupport.waitFor(TestSupport.count(a_type, 1));
		JSONObject record = TestSupport.records(a_type).get(0);
		assertEquals(7, record.getInt("triggerID"));
		return record;
	}

	@Test
	public void throughputTestsAgainstTheServer() throws Exception {
		ReplacementServers servers = ReplacementServers.start();
		try {
			for (Object[] test : new Object[][] { { UploadStatsSocketTask.class, "upload-stats" },
					{ DownloadStatsSocketTask.class, "download-stats" } }) {
				@SuppressWarnings("unchecked")
				JSONObject record = throughputTest((Class<? extends android.app.IntentService>) test[0], (String) test[1]);
				// Against the replacement server every transfer succeeds, so success_rate is
				// exactly 1.0 and avg_rate is positive.
				assertEquals(1.0, record.getDouble("success_rate"), 0);
				assertTrue(record.getDouble("avg_rate") > 0);
			}
		} finally {
			servers.stop();
		}
	}

	@Test
	public void throughputTestsWithNoServerLogZeroRates() throws Exception {
		// No server is started here, so the connections fail, yet each task must still log a
		// record, with zero rates.
		for (JSONObject record : new JSONObject[] { throughputTest(UploadStatsSocketTask.class, "upload-stats"),
				throughputTest(DownloadStatsSocketTask.class, "download-stats") }) {
			assertEquals(0.0, record.getDouble("success_rate"), 0);
			assertEquals(0.0, record.getDouble("avg_rate"), 0);
		}
	}

	// The server takes each connection, hangs up at once on the first and stays silent for 40 s
	// on the others
	@Test
	public void throughputTestsAgainstAFailingServerLogZeroRates() throws Exception {
		// Listens on loopback port 5001 with a backlog of 50.
		ServerSocket server = new ServerSocket(5001, 50, InetAddress.getLoopbackAddress());
		AtomicInteger accepted = new AtomicInteger();
		Thread acceptor = new Thread(() -> {
			while (true) {
				try (Socket client = server.accept()) {
					// The first accepted client is closed at once; every later one is held for 40
					// s before try-with-resources closes it.
					Thread.sleep(accepted.incrementAndGet() == 1 ? 0 : 40000);
				} catch (Exception e) {
					// Closing the server socket makes accept throw and interrupting makes sleep
					// throw; either one ends the loop.
					return; // the test is over
				}
			}
		});
		acceptor.start();
		try {
			// Only the first connection made by any of these tasks meets the immediate hang-up;
			// every later one, from the same or a following task, meets the silent server.
			for (Class<? extends android.app.IntentService> task : List.of(UploadStatsSocketTask.class, UploadStatsSocketTask.class,
					DownloadStatsSocketTask.class)) {
				long start = System.currentTimeMillis();
				Robolectric.buildIntentService(task, new Intent(d_app, task)).create().startCommand(0, 1);
				// the task gave up by itself, before the server hung up
				assertTrue(System.currentTimeMillis() - start < 40000);
			}
		} finally {
			// The socket is closed before the interrupt so that accept throws and the acceptor
			// returns; join makes sure no acceptor thread outlives the test.
			server.close();
			acceptor.interrupt();
			acceptor.join();
		}
		// The records are written off the test thread, so all three are awaited before each is
		// checked for zero rates.
		TestSupport.waitFor(() -> TestSupport.count("upload-stats", 2).getAsBoolean() && TestSupport.count("download-stats", 1).getAsBoolean());
		for (String type : new String[] { "upload-stats", "download-stats" }) {
			for (JSONObject record : TestSupport.records(type)) {
				assertEquals(0.0, record.getDouble("success_rate"), 0);
				assertEquals(0.0, record.getDouble("avg_rate"), 0);
			}
		}
	}

	/**
	 * Runs one connection snapshot with the given trigger ID, the way Android starts the service.
	 */
	private void snapshot(int a_trigger) {
		Robolectric.buildIntentService(ConnectionStatsTask.class,
				new Intent(d_app, ConnectionStatsTask.class).putExtra("current_triggerID", a_trigger)).create().startCommand(0, 1);
	}

	private void activeNetwork(int a_type) {
		// A negative type means no active network (a null NetworkInfo); any other value means a
		// connected network of that type.
		shadowOf(d_app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(a_type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, a_type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void theConnectionSnapshotLogsTheActiveNetwork() throws Exception {
		activeNetwork(-1);
		snapshot(1);

		WifiManager wifi = d_app.getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setRssi(-55);
		shadowOf(info).setLinkSpeed(54);
		shadowOf(wifi).setConnectionInfo(info);
		WifiConfiguration config = new WifiConfiguration();
		// The configured SSID is quoted, and the record's wifi_SSID is expected to keep the
		// quotes.
		config.SSID = "\"HomeNet\"";
		config.status = WifiConfiguration.Status.CURRENT;
		// Status CURRENT marks this configuration as the network the device is on.
		wifi.addNetwork(config);
		activeNetwork(ConnectivityManager.TYPE_WIFI);
		snapshot(2);
		TestSupport.waitFor(TestSupport.count("connection-active", 1));
		JSONObject record = TestSupport.records("connection-active").get(0);
		// the snapshot without a network logged nothing
		assertEquals(2, record.getInt("triggerID"));
		assertEquals("\"HomeNet\"", record.getString("wifi_SSID"));
		assertEquals("00:11:22:33:44:55", record.getString("wifi_BSSID"));
		assertEquals(-55, record.getInt("wifi_RSSI"));
		assertEquals(54, record.getInt("wifi_rate"));

		TelephonyManager telephony = d_app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setNetworkOperatorName("Operator One");
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// One LTE cell with an RSRP of -95; the record's signal_strength is expected to equal that
		// RSRP.
		shadowOf(telephony).setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder()
				.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()));
		activeNetwork(ConnectivityManager.TYPE_MOBILE);
		snapshot(3);
		TestSupport.waitFor(TestSupport.count("connection-active", 2));
		record = TestSupport.records("connection-active").get(1);
		assertEquals("Operator One", record.getString("network_name"));
		assertEquals(TelephonyManager.NETWORK_TYPE_LTE, record.getInt("mobile_connection_type"));
		assertEquals(-95, record.getInt("signal_strength"));
	}

	@Test
	public void theConnectionWatchLogsEventsAndProbesAtMostEveryTwoMinutes() throws Exception {
		Robolectric.buildService(ConnectionSensingService.class).create();
		TelephonyManager telephony = d_app.getSystemService(TelephonyManager.class);
		int[][] events = { // data state, last probe moved back by seconds, probes sent by then
				{ TelephonyManager.DATA_DISCONNECTED, 0, 0 },
				{ TelephonyManager.DATA_CONNECTED, 0, 1 },
				{ TelephonyManager.DATA_CONNECTED, 110, 1 },
				{ TelephonyManager.DATA_CONNECTED, 121, 2 } };
		for (int i = 0; i < events.length; i++) {
			// -1 means nothing has stored last_sample yet, so there is nothing to move back. Each
			// row moves the stored value back from wherever it stands, so the shifts add up from
			// row to row.
			long lastSample = d_settings.getLong("last_sample", -1);
			if (lastSample != -1) {
				d_settings.edit().putLong("last_sample", lastSample - events[i][1] * 1000L).commit();
			}
			shadowOf(telephony).setDataState(events[i][0]);
			d_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			List<JSONObject> logged = TestSupport.records("sensor-5011");
			assertEquals(i + 1, logged.size());
			assertEquals(events[i][0], logged.get(i).getInt("network_type"));
			int probes = 0;
			// Counts probes among all broadcasts sent so far, so the expected figure in the table
			// is cumulative.
			for (Intent sent : shadowOf(d_app).getBroadcastIntents()) {
				probes += PROBE.equals(sent.getAction()) ? 1 : 0;
			}
			assertEquals(events[i][2], probes);
		}
	}
}
