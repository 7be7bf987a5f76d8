/*
 * Asks a web service for the top connections inside a map area and hands the raw reply text to a
 * listener. execute is given the visible LatLngBounds. doInBackground posts them as bottom-left
 * and top-right corners, together with the user id, connection type, direction and network name
 * from default preferences and the TOP_N count. A progress dialog is scheduled on pre-execute but
 * shows only if the request is still running after five seconds, because onPostExecute cancels the
 * pending show before dismissing it. The listener gets null when the request fails.
 */
package org.dallarex.signaltracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.dallarex.signaltracker.utils.Constants;

public class FetchDataTask extends AsyncTask<Object, Void, String>
{      
    public interface FetchDataTaskListener {
    public void onFetchDataTaskComplete(String result);
  }
  private static final String TAG = "FetchDataTask";
  private final FetchDataTaskListener d_listener;
  private final Context d_context;
  private final ProgressDialog d_dialog;
  /**
   * Created with the task, so it posts to the looper of the constructing thread; the progress
   * runnable and its cancellation both go through it.
   */
  private final Handler handler = new Handler();
  
  public FetchDataTask(FetchDataTaskListener a_listener, Context a_context) {
      d_listener = a_listener;
      d_context = a_context;
      d_dialog = new ProgressDialog(a_context);
      d_dialog.setMessage("Downloading connectivity information...");
      d_dialog.setIndeterminate(false);
      // Not cancelable, so once shown it stays until onPostExecute dismisses it.
      d_dialog.setCancelable(false);
  }
  
  @Override
  protected void onPreExecute() {
      handler.postDelayed(progress, 5000);
  }

  @Override
  protected String doInBackground(Object... params){
      HttpClient httpclient = new DefaultHttpClient();
      try {
          // params[0] must be a LatLngBounds; any other type throws ClassCastException, which none
          // of the catches handle.
          LatLngBounds bounds = (LatLngBounds)params[0];
          String URL = "http://stats.example/SignalTracker/top_connections_mobile_v2.php";
          SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext());
          // Missing preferences fall back to these defaults, and each value is trimmed before it
          // is sent.
          String uuid = settings.getString(Constants.REG_USERID, "0");
          String connectionType = settings.getString("connectivity_type", "WiFi");
          String direction = settings.getString("connectivity_direction", "download");
          String networkName = settings.getString("network_name", "default");
          HttpPost httppost = new HttpPost(URL);
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
          nameValuePairs.add(new BasicNameValuePair("uuid", uuid.trim()));
          nameValuePairs.add(new BasicNameValuePair("connectivity", connectionType.trim()));
          nameValuePairs.add(new BasicNameValuePair("direction", direction.trim()));
          nameValuePairs.add(new BasicNameValuePair("network_name", networkName.trim()));
          nameValuePairs.add(new BasicNameValuePair("bl_longitude", Double.toString(bounds.southwest.longitude)));
          nameValuePairs.add(new BasicNameValuePair("bl_latitude", Double.toString(bounds.southwest.latitude)));
          nameValuePairs.add(new BasicNameValuePair("tr_longitude", Double.toString(bounds.northeast.longitude)));
          nameValuePairs.add(new BasicNameValuePair("tr_latitude", Double.toString(bounds.northeast.latitude)));
          nameValuePairs.add(new BasicNameValuePair("top_n", Integer.toString(Constants.TOP_N)));
          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
          HttpResponse response = httpclient.execute(httppost);
          InputStream is = response.getEntity().getContent();
          BufferedInputStream bis = new BufferedInputStream(is);
          ByteArrayBuffer baf = new ByteArrayBuffer(200);
          int current = 0;
          // Copies the response body byte by byte into a buffer that grows from 200 bytes; the
          // bytes are decoded with the platform default charset.
          while ((current = bis.read()) != -1) {
              baf.append((byte) current);
          }
          bis.close();
          return new String(baf.toByteArray());
      } catch (ClientProtocolException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          // Closes the connection, also when reading the response failed
          httpclient.getConnectionManager().shutdown();
      }
      // Reached only after a protocol or I/O error, so the listener receives null.
      return null;
  }
    
    
  @Override
  protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // Drops the pending show, so a request that finishes within five seconds never shows the
      // dialog.
      handler.removeCallbacks(progress);
      if (d_dialog != null && d_dialog.isShowing()) {
          // Errors from dismissing are ignored so that the listener is still called.
          try {
              d_dialog.dismiss();
          } catch (final Exception e) {
          }
      }
      d_listener.onFetchDataTaskComplete(result);
  }
  
  private final Runnable progress = new Runnable() {
      public void run() {
          try {
              d_dialog.show();
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
  };
}
