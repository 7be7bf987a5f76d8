// Replacement for the maker's data handling library (not served), written from this app's calls.
package com.dallarex.datahandler.loggertypes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dallarex.dataformatter.DataFormatter;
import com.dallarex.datahandler.except.DataHandlerException;
import com.dallarex.sensormanager.ESException;
import com.dallarex.sensormanager.data.SensorData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each logged record as a line in a local file under getLocalStorageDirectoryName(). A file
 * takes records for getFileLifeMillis(), then it is closed. Every getTransferAlarmLengthMillis()
 * the closed files are posted, off the main thread, to getDataPostURL(); a file is deleted once
 * the answer is getSuccessfulPostResponse().
 */
public abstract class AbstractAsyncTransferLogger {

	private static final String TAG = "AsyncTransferLogger";
	private static final int TIMEOUT_MILLIS = 30 * 1000;

	protected final Context context;
	private final File d_directory;
	private final Handler d_handler = new Handler(Looper.getMainLooper());
	private File d_openFile;
	private long d_openedAt;
	private int d_fileCount;

	private final Runnable d_transferAlarm = new Runnable() {
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					transfer();
				}
			}).start();
			d_handler.postDelayed(this, getTransferAlarmLengthMillis());
		}
	};

	public AbstractAsyncTransferLogger(Context a_context) throws DataHandlerException, ESException {
		context = a_context;
		d_directory = new File(context.getFilesDir(), getLocalStorageDirectoryName());
		if (!d_directory.isDirectory() && !d_directory.mkdirs()) {
			throw new DataHandlerException("Cannot create " + d_directory);
		}
		d_handler.postDelayed(d_transferAlarm, getTransferAlarmLengthMillis());
	}

	protected abstract long getFileLifeMillis();

	protected abstract long getTransferAlarmLengthMillis();

	protected abstract String getDataPostURL();

	protected abstract HashMap<String, String> getPostParameters();

	protected abstract String getSuccessfulPostResponse();

	protected abstract String getLocalStorageDirectoryName();

	protected abstract String getUniqueUserId();

	protected abstract boolean shouldPrintLogMessages();

	protected abstract String getDeviceId();

	public void logSensorData(SensorData a_data) {
		logSensorData(a_data, DataFormatter.getJSONFormatter(context, a_data.getSensorType()));
	}

	public void logSensorData(SensorData a_data, DataFormatter a_formatter) {
		String data = a_formatter.toString(a_data);
		if (data != null) {
			log("sensor-" + a_data.getSensorType(), data);
		}
	}

	public synchronized void log(String a_dataName, String a_data) {
		long now = SystemClock.elapsedRealtime();
		try {
			JSONObject record = new JSONObject();
			record.put("user_id", getUniqueUserId());
			record.put("device_id", getDeviceId());
			record.put("data_type", a_dataName);
			record.put("data", a_data);
			if (d_openFile == null || isClosed(now)) {
				d_openFile = new File(d_directory, System.currentTimeMillis() + "-" + (d_fileCount++) + ".log");
				d_openedAt = now;
			}
			FileWriter writer = new FileWriter(d_openFile, true);
			writer.write(record.toString() + "\n");
			writer.close();
			print("Logged " + a_dataName + " to " + d_openFile.getName());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean isClosed(long a_now) {
		return a_now - d_openedAt >= getFileLifeMillis();
	}

	// The files that take no more records
	private synchronized List<File> closedFiles() {
		List<File> closed = new ArrayList<File>();
		File[] files = d_directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.equals(d_openFile) || isClosed(SystemClock.elapsedRealtime())) {
					closed.add(file);
				}
			}
		}
		return closed;
	}

	private void transfer() {
		for (File file : closedFiles()) {
			try {
				String answer = post(readFile(file));
				if (getSuccessfulPostResponse().equals(answer.trim())) {
					file.delete();
					print("Sent " + file.getName());
				} else {
					print("Kept " + file.getName() + ", the server answered: " + answer);
				}
			} catch (IOException e) {
				print("Kept " + file.getName() + ", no answer: " + e);
			}
		}
	}

	private String post(String a_records) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : getPostParameters().entrySet()) {
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
		}
		body.append("data=").append(URLEncoder.encode(a_records, "UTF-8"));

		HttpURLConnection connection = (HttpURLConnection) new URL(getDataPostURL()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		try {
			boolean ok = connection.getResponseCode() < 400;
			return new String(readAll(ok ? connection.getInputStream() : connection.getErrorStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static String readFile(File a_file) throws IOException {
		return new String(readAll(new FileInputStream(a_file)), "UTF-8");
	}

	private static byte[] readAll(InputStream a_in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = a_in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		a_in.close();
		return bytes.toByteArray();
	}

	private void print(String a_message) {
		if (shouldPrintLogMessages()) {
			Log.d(TAG, a_message);
		}
	}
}
