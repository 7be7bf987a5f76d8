/*
 * Measures download throughput for one sampling trigger. onHandleIntent reads the trigger id from
 * the intent, then downloadTest asks the measurement server for a set number of chunks, counts the
 * characters it sends back and times the transfer. The rate and success ratio, or zeros when
 * connecting or reading fails, go to DataLogger as TransferStatsData for that trigger.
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

public class DownloadStatsSocketTask extends IntentService {
    private static final String TAG = "DownloadStatsSocketTask";
    private String d_UUID;
    private int d_currentTrigger;

    public DownloadStatsSocketTask() {
        super("DownloadStatsSocketTask");
    }

    /**
     * Runs a download throughput test for the trigger passed in the intent.
     * */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives trigger -1, and the stats are still logged under that id.
        d_currentTrigger = intent.getIntExtra(Constants.CURRENT_TRIGGER_ID, -1);
        downloadTest();
    }

	private void downloadTest() {
		SocketAddress serversocket = new InetSocketAddress("measure.example", Constants.TPUT_PORT);
		Socket downlink = new Socket();
		PrintWriter out;
		BufferedReader in;
		try {
			downlink.connect(serversocket);
			// A read that waits over 30 s for the server fails, so a silent server can't hold the worker.
			downlink.setSoTimeout(30 * 1000);
			out = new PrintWriter(downlink.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(downlink.getInputStream()));
		} catch (IOException e) {
			// mark and exit
			TransferStatsData data = new TransferStatsData(d_currentTrigger);
			data.setSuccessRate(0.0);
			data.setAvgRateApp(0.0);
			try{
				DataLogger.getInstance().logDownloadStats(data);
			}catch(ESException esex){
				esex.printStackTrace();
			}catch(DataHandlerException dex){
				dex.printStackTrace();
			}
			
			e.printStackTrace();
			try {
				downlink.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}

		// The three request lines go out in this order: test kind, chunk count, chunk size. The
		// writer flushes on each println.
		out.println(Constants.DOWNLOAD_TEST);
		// bursts - 50
		out.println(Constants.NUM_OF_CHUNKS);
		// message size
		out.println(Constants.CHUNK_SIZE);
		long startTime = System.currentTimeMillis();
		String inputline;
		int numRead = 0;
		int totalRead = 0;
		try {
			// Counts characters per line, without line ends, until the server sends an end line or
			// closes the stream; the end line itself is not counted.
			while ((inputline = in.readLine()) != null && !inputline.equals("end")) {
				numRead= inputline.length();
				totalRead += numRead;
			}
		} catch (IOException e) {
			// mark and exit
			TransferStatsData data = new TransferStatsData(d_currentTrigger);
			data.setSuccessRate(0.0);
			data.setAvgRateApp(0.0);
			try{
				DataLogger.getInstance().logDownloadStats(data);
			}catch(ESException esex){
				esex.printStackTrace();
			}catch(DataHandlerException dex){
				dex.printStackTrace();
			}
			e.printStackTrace();
			try {
				downlink.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		long xmissionTime = System.currentTimeMillis() - startTime;
		// Bits over seconds: for example 40000 characters in 2000 ms gives 320000 / 2.0 = 160000
		// bps. The time includes the wait for the first reply.
		double averageRate = (totalRead * 8.0) / (xmissionTime/1000.0);
		// Fraction of the requested characters received: with 50 chunks of 1000, receiving 40000
		// of the expected 50000 gives 0.8.
		double successRate = (double) totalRead / (Constants.NUM_OF_CHUNKS * Constants.CHUNK_SIZE);
		// Cleanup
		try {
			in.close();
			out.close();
			downlink.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		TransferStatsData data = new TransferStatsData(d_currentTrigger);
		data.setAvgRateApp(averageRate);
		data.setSuccessRate(successRate);
		Log.d(TAG, "Overall throughput "+averageRate + " success rate: "+successRate);
		// log transfer info
		try{
			DataLogger.getInstance().logDownloadStats(data);
		}catch(ESException esex){
			esex.printStackTrace();
		}catch(DataHandlerException dex){
			dex.printStackTrace();
		}
	}
}
