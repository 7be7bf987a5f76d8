/*
 * Measures upload throughput for one sampling trigger. onHandleIntent takes the trigger id, and
 * uploadTest sends a fixed amount of filler text to the measurement server, which answers with the
 * byte count it received and the time it took. Those two numbers give the rate and success ratio,
 * which are logged to DataLogger as TransferStatsData; a failed connect logs zeros instead.
 */
package org.dallarex.signaltracker;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dallarex.datahandler.except.DataHandlerException;
import com.dallarex.sensormanager.ESException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.dallarex.signaltracker.data.TransferStatsData;
import org.dallarex.signaltracker.utils.Constants;

public class UploadStatsSocketTask extends IntentService {
    private static final String TAG = "UploadStatsSocketTask";
    private String d_UUID;
    private int d_currentTrigger;

    public UploadStatsSocketTask() {
        super("UploadTask");
    }

    /**
     * Runs an upload throughput test for the trigger passed in the intent.
     * */
    @Override
    protected void onHandleIntent(Intent intent) {
        d_currentTrigger = intent.getIntExtra(Constants.CURRENT_TRIGGER_ID, -1);
        uploadTest();
    }

	private void uploadTest() {
		StringBuilder message = new StringBuilder();
		// One chunk is CHUNK_SIZE copies of 'a', sent NUM_OF_CHUNKS times.
		for (int i = 0; i < Constants.CHUNK_SIZE; i++) {
			message.append('a');
		}
		String msg = message.toString();
		SocketAddress serversocket = new InetSocketAddress("measure.example", Constants.TPUT_PORT);
		Socket uplinkclient = new Socket();
		PrintWriter out;
		BufferedReader in;
		try {
			uplinkclient.connect(serversocket);
			// A read that waits over 30 s for the server fails, so a silent server can't hold the worker.
			uplinkclient.setSoTimeout(30 * 1000);
			out = new PrintWriter(uplinkclient.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(uplinkclient.getInputStream()));
		} catch (IOException e) {
			// mark and exit
			TransferStatsData data = new TransferStatsData(d_currentTrigger);
			data.setSuccessRate(0.0);
			data.setAvgRateApp(0.0);
			try{
				DataLogger.getInstance().logUploadStats(data);
			}catch(ESException esex){
				esex.printStackTrace();
			}catch(DataHandlerException dex){
				dex.printStackTrace();
			}
			e.printStackTrace();
			try {
				uplinkclient.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}

		out.println(Constants.UPLOAD_TEST);
		// Chunks are written without separators, so they form one long line. The println after
		// them ends that line and flushes, then the end line tells the server the data is over.
		for (int count = 0; count < Constants.NUM_OF_CHUNKS; count++) {
			out.write(msg);
		}
		out.println();
		out.println("end");
		int totalBytes = 0;
		long totalTime = 0;
		try {
			// The server replies with two lines, bytes received then milliseconds. If either is
			// missing or not a number, parsing stops there, leaving both at zero or only the byte
			// count set.
			totalBytes = Integer.parseInt(in.readLine());
			totalTime = Long.parseLong(in.readLine());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Uses the server-measured time. For example, 51200 bytes in 4000 ms gives 51200 * 8 / 4.0
		// = 102400 bps. With no time, the rate is 0, as for a failed connect.
		double averageRate = totalTime > 0 ? (totalBytes * 8.0) / (totalTime/1000.0) : 0.0;
		// Ratio of bytes the server counted to bytes sent; for example 25600 of an expected 51200
		// gives 0.5.
		double successRate = (double) totalBytes / (Constants.NUM_OF_CHUNKS * Constants.CHUNK_SIZE);
		Log.d(TAG, "Overall throughput "+averageRate+" bps");
		// Cleanup
		try {
			in.close();
			out.close();
			uplinkclient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		TransferStatsData data = new TransferStatsData(d_currentTrigger);
		data.setSuccessRate(successRate);
		data.setAvgRateApp(averageRate);
		// log transfer info
		try{
			DataLogger.getInstance().logUploadStats(data);
		}catch(ESException esex){
			esex.printStackTrace();
		}catch(DataHandlerException dex){
			dex.printStackTrace();
		}		
	}
}
