/*
 * Checks that a logged record stays on disk while the server refuses the user ID, and is sent and
 * deleted once a valid ID is set. The test advances the main looper in 15-minute steps to make a
 * transfer due. It then waits in real time, because the transfer runs on other threads, until
 * either the refusal is logged or the file disappears.
 */
package org.dallarex.signaltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.dallarex.signaltracker.data.TransferStatsData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import replacements.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
public class DataUploadTest {

	/**
	 * True once the transfer logger has logged the server's error answer, which marks the refused
	 * attempt as finished.
	 */
	private static boolean refused() {
		return ShadowLog.getLogsForTag("AsyncTransferLogger").stream()
				.anyMatch(log -> log.msg.endsWith("the server answered: error"));
	}

	@Test
	public void recordsReachTheServerOnceTheTransferTimeHasPassed() throws Exception {
		TestSupport.newProcess();
		ReplacementServers servers = ReplacementServers.start();
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
			// a user ID that the server refuses
			settings.edit().putString("UUID", "not a user").commit();
			// One record gives exactly one local file, which the rest of the test follows.
			DataLogger.getInstance().logUploadStats(new TransferStatsData(3));
			File[] files = TestSupport.logDirectory().listFiles();
			assertEquals(1, files.length);

			// the file stays for the next transfer
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
			TestSupport.waitFor(DataUploadTest::refused);
			assertTrue(files[0].exists());

			String uuid = UUID.randomUUID().toString();
			settings.edit().putString("UUID", uuid).commit();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
			TestSupport.waitFor(() -> !files[0].exists());
			// The replacement server files uploads under a directory named by the user ID, so this
			// listing holds only what arrived for the new ID.
			File[] received = new File(ReplacementServers.UPLOADS, uuid).listFiles();
			assertEquals(1, received.length);
			String upload = new String(Files.readAllBytes(received[0].toPath()), "UTF-8");
			assertTrue(upload.contains("\"data_type\":\"upload-stats\"") && upload.contains("triggerID"));
		} finally {
			servers.stop();
		}
	}
}
