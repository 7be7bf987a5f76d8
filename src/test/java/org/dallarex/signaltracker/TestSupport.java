/*
 * Resets the statics the app keeps per process, reads records back from the log directory, and
 * polls conditions that other threads make true. records parses every line of every log file as a
 * JSON envelope and returns the inner data of the records of one type. count wraps that lookup as
 * a condition, and waitFor runs the looper until the condition holds.
 */
package org.dallarex.signaltracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dallarex.sensormanager.ESSensorManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * What the tests share: a fresh process for each test (Robolectric keeps static fields between
 * tests), the records in the logger's local files, and waiting for work on other threads.
 */
public class TestSupport {

	/**
	 * Nulls the held singleton fields and restores showSplash, so every test starts with the same
	 * static state.
	 */
	public static void newProcess() throws Exception {
		clear(DataLogger.class, "d_logger");
		clear(ConnectionSensingService.class, "d_service");
		clear(ESSensorManager.class, "d_instance");
		ApplicationContext.showSplash = true;
	}

	/**
	 * Reflection reaches the private static field; the null target in set stands for the class
	 * itself, as the field is static.
	 */
	private static void clear(Class<?> a_class, String a_field) throws Exception {
		Field field = a_class.getDeclaredField(a_field);
		field.setAccessible(true);
		field.set(null, null);
	}

	public static File logDirectory() {
		return new File(ApplicationContext.getContext().getFilesDir(), "signal_tracker");
	}

	// The logged records of one type, each with its data parsed
	public static List<JSONObject> records(String a_type) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		File[] files = logDirectory().listFiles();
		// listFiles gives null when the directory does not exist, and that counts as no records.
		for (File file : files == null ? new File[0] : files) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				JSONObject record = new JSONObject(line);
				if (record.getString("data_type").equals(a_type)) {
					// The data field holds its JSON as a string, so it is parsed a second time.
					found.add(new JSONObject(record.getString("data")));
				}
			}
		}
		return found;
	}

	// Runs the main looper until the condition holds, for about ten seconds at most (in real
	// time: the clock that Robolectric gives the code stands still)
	public static void waitFor(BooleanSupplier a_condition) throws Exception {
		// The bound comes from 1000 tries, each an idle plus a 10 ms sleep. The condition is
		// checked once more after the loop, so the assertion fails only if it still does not hold.
		for (int i = 0; i < 1000 && !a_condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", a_condition.getAsBoolean());
	}

	public static BooleanSupplier count(String a_type, int a_count) {
		return () -> {
			try {
				return records(a_type).size() >= a_count;
			} catch (Exception e) {
				return false;
			}
		};
	}
}
