/*
 * Shows a map of measured connection quality and controls the app's startup gates. onStart runs
 * the gates in order: consent first, then registration, then one-time initialization and map
 * setup. onResume and onPause connect and release location services, but only after the map has
 * been drawn. Moving the camera schedules a delayed fetch for the visible bounds, and the fetched
 * JSON is turned into colored marker options in a per-type cache. That cache, saved to preferences
 * in onDestroy and read back in onCreate, is then drawn for the selected connectivity type.
 * Tapping a marker opens a popup built from the JSON stored in its snippet.
 */
package org.dallarex.signaltracker.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.dallarex.datahandler.except.DataHandlerException;
import com.dallarex.sensormanager.ESException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.droidparts.widget.ClearableEditText;
import org.jraf.android.backport.switchwidget.Switch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dallarex.signaltracker.ApplicationContext;
import org.dallarex.signaltracker.DataLogger;
import org.dallarex.signaltracker.FetchDataTask;
import org.dallarex.signaltracker.ProbeAlarmReceiver;
import org.dallarex.signaltracker.R;
import org.dallarex.signaltracker.data.Registration;
import org.dallarex.signaltracker.utils.Constants;
import org.dallarex.signaltracker.utils.ExtendedMarkerOptions;
import org.dallarex.signaltracker.utils.ExtendedMarkerOptionsList;

/**
 * Serves as its own Play services connection callback, fused location listener, marker and camera
 * listener, and receiver of fetch results, so every one of these callbacks lands on this instance
 * and shares its fields.
 */
public class MainActivity extends SherlockFragmentActivity implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener,
		FetchDataTask.FetchDataTaskListener {

	private static final String TAG = "MainActivity";
	public static String MAP_CENTER = "mapCenter";
	/**
	 * Set only at the end of setupMap; onResume and onPause check it so they never touch
	 * d_locationClient or the network listener before setupMap has created them.
	 */
	private boolean d_drawn = false;
	/**
	 * Set at the end of continueInitialization, so the splash, alarm and operator-name steps run
	 * once per instance even though onStart runs on every return to the activity.
	 */
	private boolean d_initialized = false;

	// Delayed data fetch after the map camera moves
	private final Handler handler = new Handler();
	/**
	 * Posted by onCameraChange with a delay and removed again on each new camera move, so only the
	 * last move in a burst triggers a fetch.
	 */
	private Runnable dataFetcher = new Runnable() {
		@Override
		public void run() {
			getJSONMapInfo();
		}
	};

	/*
	 * Google Maps
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Created in setupMap, connected in onResume and disconnected in onPause; its onConnected
	 * callback is what starts periodic updates.
	 */
	private LocationClient d_locationClient;
	private LocationRequest d_locationRequest;
	private LocationSource.OnLocationChangedListener d_locationListener;
	/**
	 * Created anew on each onResume and registered with the network provider; onPause removes this
	 * same instance, so the field must not be replaced in between.
	 */
	private android.location.LocationListener d_networkLocationListener;
	private GoogleMap d_map; // Might be null if Google Play services APK is not
	// available.
	private PopupWindow d_popupDescrition;
	/**
	 * Static, so the loaded help texts and the page index outlive this activity instance; onStart
	 * reloads them whenever the map is about to be drawn.
	 */
	private static String[] d_helpTopTexts;
	private static String[] d_helpBottomTexts;
	/**
	 * Index of the current help page, shared by the Next and Previous handlers; it selects the
	 * same entry from the top texts, bottom texts and images.
	 */
	private static int d_helpCounter;
	/**
	 * Holds a TypedArray that must be recycled before it is replaced, which onStart does before
	 * obtaining a new one.
	 */
	private static TypedArray d_helpImgs;

	// Marker management -> Extended options per connectivity type
	protected Dialog d_splashDialog;
	/**
	 * Cache of marker options keyed by connectivity type ("WiFi" or "3G"); fetch results are added
	 * here, showMarkers draws from it, and it persists across launches through preferences.
	 */
	private ExtendedMarkerOptionsList d_liveMarkerOptions;

	/**
	 * Markers currently on the map for each connectivity type, kept so showMarkers can remove them
	 * before drawing a new set.
	 */
	private Hashtable<String, ArrayList<Marker>> d_liveMarkers;
	private Hashtable<String, ArrayList<Circle>> d_liveCircles;

	/**
	 * Only restores the marker cache here; the map and location objects are created later in
	 * onStart, after consent and registration.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read markers cache from preferences file
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String cachedMarkers = settings.getString(Constants.MARKER_CACHE, "");
		// With no cached JSON, an empty list is created so later put and get calls on
		// d_liveMarkerOptions have an object to use.
		if (cachedMarkers != "") {
			 loadFromPersistent(cachedMarkers);
		} else {
			// Init marker cache set
			d_liveMarkerOptions = new ExtendedMarkerOptionsList();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start for this activity.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Both flags default to false, so a first launch always goes to the consent screen first.
		boolean consent = settings.getBoolean(Constants.CONSENT, false);
		boolean registration = settings.getBoolean(Constants.REGISTRATION, false);
		// Each branch starts an activity for a result and returns without drawing the map, so a
		// later onStart has to get past these checks before any map setup happens.
		if (!consent) { // Must show consent dialog, followed by registration
			startActivityForResult(new Intent(this, ConsentActivity.class), Constants.ConsentActivityCode);
		} else if (!registration) { // Consent was already given, must show
			// 'please register'
			startActivityForResult(new Intent(this, RegistrationActivity.class), Constants.RegistrationActivityCode);
		} else {
			if (!d_initialized)
				continueInitialization();

			// Map setup runs once per instance; a later onStart after d_drawn is true skips help
			// loading and camera restore.
			if (!d_drawn) {
				// Retrieve help strings once
				d_helpTopTexts = ApplicationContext.getContext().getResources().getStringArray(R.array.helpTopArray);
				d_helpBottomTexts = ApplicationContext.getContext().getResources().getStringArray(R.array.helpBottomArray);
				// Releases the previous TypedArray, which the static field may still hold from an
				// earlier instance.
				if (d_helpImgs != null)
					d_helpImgs.recycle();
				d_helpImgs = ApplicationContext.getContext().getResources().obtainTypedArray(R.array.helpImagesArray);
				d_helpCounter = 0;

				// Setup and draw map
				setupMap();

				// Confirm map is rendered
				if (d_map == null) {
					// Takes the map from the layout that setupMap has just inflated; getMap may
					// return null, and the restore step below checks for that.
					d_map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
				}

				// Restore previous camera location
				if (d_map != null) {
					CameraPosition position = d_map.getCameraPosition();
					if (position != null) {
						LatLng ll = position.target;
						// A target longitude of exactly 0.0 is treated as a camera that has not
						// been placed yet. The position saved in onDestroy is then restored; if
						// nothing was saved, the defaults move the camera to (0, 0) at zoom 0.
						if ((ll != null) && (ll.longitude == 0.0)) {
							double lat = settings.getFloat("restore_latitude", 0f);
							double lon = settings.getFloat("restore_longitude", 0f);
							double zoom = settings.getFloat("restore_zoom", 0f);
							LatLng ll2 = new LatLng(lat, lon);
							d_map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll2, (float) zoom));
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing until setupMap has run. Connecting the location client leads to onConnected,
	 * which requests periodic updates.
	 */
	@Override
	protected void onResume() {
		if (d_drawn) {
			d_locationClient.connect();

			// Workaround location listener, enable local (network) location when
			// Google Play location cache is not updated properly
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Its callbacks are empty; registering it keeps the network provider active while the
			// activity is in the foreground.
			d_networkLocationListener = new android.location.LocationListener() {
				// This needs to stay - we need a location manager and
				// listener
				// Otherwise the Google Play location services won't show your
				// location

				@Override
				public void onLocationChanged(final Location location) {
					// Do nothing
				}

				@Override
				public void onProviderDisabled(String provider) {
					// Do nothing
				}

				@Override
				public void onProviderEnabled(String provider) {
					// Do nothing
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					// Do nothing
				}
			};

			// Removed again in onPause
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, d_networkLocationListener);

			// Looks up the map again in case onStart could not get it while the fragment was not
			// ready.
			if (d_map == null) {
				d_map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			}
			// Map listeners and the my-location layer are enabled only when Play services reports
			// success; otherwise servicesConnected has already shown an error dialog.
			if (servicesConnected()) {
				// Handle marker selection
				d_map.setOnMarkerClickListener(this);

				// Enable my location
				d_map.setMyLocationEnabled(true);
				d_map.getUiSettings().setMyLocationButtonEnabled(true);

				// Handle map moves
				// For async download of markers
				d_map.setOnCameraChangeListener(this);

			}
		}
		// super.onResume runs after the work above.
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Reverses onResume: the popup is closed, updates are removed, the my-location layer is
		// turned off and both location sources are released.
		if (d_drawn) {
			if (d_popupDescrition != null)
				d_popupDescrition.dismiss();
			// removeLocationUpdates needs a connected client, so updates are stopped only when the
			// connect from onResume has finished.
			if (d_locationClient.isConnected()) {
				stopPeriodicUpdates();
			}

			if (servicesConnected()) {
				d_map.setMyLocationEnabled(false);
			}

			d_locationClient.disconnect();
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(d_networkLocationListener);
		}

		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results from the consent and registration screens started in onStart; other
		// request codes are ignored.
		switch (requestCode) {

		case Constants.ConsentActivityCode: {
			// Declining consent closes the app. An OK result does nothing here, so moving on to
			// registration depends on the flags that onStart reads.
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
		}

		case Constants.RegistrationActivityCode: {
			if (resultCode != RESULT_OK) {
				finish();
			} else {
				// The registration activity returns its data as a Parcelable under
				// REGISTRATION_BUNDLE.
				Registration reg = data.getParcelableExtra(Constants.REGISTRATION_BUNDLE);

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(Constants.REG_FIRST_NAME, reg.getFirstName());
				editor.putString(Constants.REG_LAST_NAME, reg.getLastName());
				editor.putString(Constants.REG_EMAIL, reg.getEmail());
				editor.putString(Constants.REG_USERID, reg.getUUID());
				editor.putLong(Constants.REG_TIME_MILLIS, reg.getRegTimeMillis());
				editor.putString(Constants.REG_TIME_HUMAN, reg.getRegTimeHuman());
				editor.putString(Constants.REG_TIME_ZONE, reg.getRegTimezone());
				editor.putString(Constants.REG_MODEL, reg.getModel());
				// Setting this flag lets onStart skip the registration screen from now on. It is
				// committed before logging, so a logging failure does not undo the registration.
				editor.putBoolean(Constants.REGISTRATION, true);
				editor.commit();
				// Logging exceptions are only printed, and the stored registration above stays in
				// place.
				try {
					// Log the registration
					DataLogger logger = DataLogger.getInstance();
					logger.logRegistration(reg);
				} catch (ESException e) {
					e.printStackTrace();
				} catch (DataHandlerException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * One-time startup work, run from onStart once consent and registration are both present.
	 */
	private void continueInitialization() {
		// Show splash screen
		if (ApplicationContext.showSplash) {
			// The flag lives on ApplicationContext and is cleared before the splash is shown, so
			// the splash appears once per process even if this activity is recreated.
			ApplicationContext.showSplash = false;
			showSplashScreen();
			// Dismisses the splash after SPLASH_DELAY_MILLIS; removeSplashScreen does nothing if
			// the dialog is already gone.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removeSplashScreen();
				}
			}, Constants.SPLASH_DELAY_MILLIS);
		}

		// Enable automatic alarm scheduler for sensing
		ProbeAlarmReceiver.startAlarm(ApplicationContext.getContext());

		// Get operator name
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The operator name is stored only on the first run; later runs keep the first value even
		// if the operator changes.
		if (!settings.contains("network_name")) {
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperatorName = manager.getNetworkOperatorName();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("network_name", networkOperatorName);
			editor.commit();
		}

		d_initialized = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.menu_options, menu);
		return true;
	}

	/**
	 * Inflates the map layout and creates the location request, the location client, the marker
	 * tables and the search and switch controls; onResume and onPause rely on these objects once
	 * d_drawn is true.
	 */
	private void setupMap() {
		setContentView(R.layout.map_overlay);

		// -- Google Maps
		// Location request
		d_locationRequest = LocationRequest.create();

		// Set the update interval
		// Notify if poss 5 second interval
		d_locationRequest.setInterval(Constants.MAP_UPDATE_INTERVAL_MILLIS);

		// Use high accuracy
		d_locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Set the fastest update interval to 1 second
		d_locationRequest.setFastestInterval(Constants.MAP_FAST_INTERVAL_CEILING_MILLIS);

		// This activity handles both the connection callbacks and the failure callbacks.
		d_locationClient = new LocationClient(ApplicationContext.getContext(), this, this);

		// Init liveMarkers
		d_liveMarkers = new Hashtable<String, ArrayList<Marker>>();
		d_liveCircles = new Hashtable<String, ArrayList<Circle>>();

		final ClearableEditText etLocation = (ClearableEditText) findViewById(R.id.et_location);
		etLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Only the keyboard's search action is handled; any other action returns false so
				// the default handling still applies.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String strLocation = etLocation.getText().toString();
					if (strLocation != null && !strLocation.equals("")) {
						new GeocoderTask().execute(strLocation);
					}
					InputMethodManager mgr = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(etLocation.getWindowToken(), 0);
					result = true;
					// Fetches for the current bounds at once; the geocoder's later camera move
					// then starts the delayed fetch for the new area.
					getJSONMapInfo();
				}
				return result;
			}
		});
		// prevent the keyboard from displaying on startup
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Switch swConnectivityType = (Switch) findViewById(R.id.map_switch_connectivity);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext());
		// "WiFi" is the default, so on a first run the switch starts checked.
		String connectivityType = settings.getString("connectivity_type", "WiFi");
		if (connectivityType.equals("WiFi")) {
			swConnectivityType.setChecked(true);
		} else {
			swConnectivityType.setChecked(false);
		}
		swConnectivityType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext());
				SharedPreferences.Editor editor = settings.edit();
				// Checked means "WiFi" and unchecked means "3G"; these strings are also the keys
				// into the marker cache.
				if (isChecked) {
					editor.putString("connectivity_type", "WiFi");
				} else {
					editor.putString("connectivity_type", "3G");
				}
				editor.commit();
				// Refresh data
				getJSONMapInfo();
			}
		});

		// Set last, after every object that onResume and onPause use has been created.
		d_drawn = true;
	}

	/**
	 * Full-screen dialog that cannot be cancelled, so only removeSplashScreen closes it.
	 */
	protected void showSplashScreen() {
		d_splashDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		d_splashDialog.setContentView(R.layout.splash_screen);
		d_splashDialog.setCancelable(false);
		d_splashDialog.show();
	}

	/**
	 * Clears the field after dismissing, so a second call does nothing.
	 */
	public void removeSplashScreen() {
		if (d_splashDialog != null && d_splashDialog.isShowing()) {
			d_splashDialog.dismiss();
			d_splashDialog = null;
		}
	}

	/**
	 * Saves the marker cache and the camera position; onCreate and onStart read them back on the
	 * next launch.
	 */
	@Override
	protected void onDestroy() {
		// Save marker cache and map current position
		saveToPersistent();

		// Coordinates and zoom are stored as floats, so restoring gives float precision, not the
		// original doubles.
		if (d_map != null) {
			CameraPosition position = d_map.getCameraPosition();
			double longitude = position.target.longitude;
			double latitude = position.target.latitude;
			double zoom = position.zoom;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("restore_longitude", (float) longitude);
			editor.putFloat("restore_latitude", (float) latitude);
			editor.putFloat("restore_zoom", (float) zoom);
			editor.commit();
		}
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the user's current state
		super.onSaveInstanceState(outState);

		// Adds a fixed entry so the saved bundle always holds at least one key.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	}

	/**
	 * Shows the Play services error dialog for a failed connection, using the request code that
	 * onConnectionFailed also uses for its resolution intent.
	 */
	private void showErrorDialog(int errorCode) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this,
				CONNECTION_FAILURE_RESOLUTION_REQUEST);
		if (errorDialog != null) {
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			errorFragment.setDialog(errorDialog);
			errorFragment.show(getSupportFragmentManager(), "Google Play Service ");
		}
	}

	/**
	 * Wraps a ready-made Dialog so the fragment manager can show it; setDialog must be called
	 * before show, or onCreateDialog returns null.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog = null;

		public ErrorDialogFragment() {
			super();
		}

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}

	/**
	 * Verify that Google Play services is available before making a request.
	 * 
	 * @return true if Google Play services is available, otherwise false
	 */
	private boolean servicesConnected() {
		// Returns false, and shows the error dialog, each time it is called while Play services is
		// unavailable. It is called from onResume, onPause and both update methods, so one outage
		// can show several dialogs.
		boolean result = false;
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ApplicationContext.getContext());
		// If Google Play services is available
		if (resultCode == ConnectionResult.SUCCESS) {
			// In debug mode, log the status
			Log.d("Location Updates", "Google Play services is available.");
			// Continue
			result = true;
		} else {
			// Get the error dialog from Google Play services
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
			// If Google Play services can provide an error dialog
			if (errorDialog != null) {
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				errorFragment.setDialog(errorDialog);
				errorFragment.show(getSupportFragmentManager(), "LocationSample");
			}
		}
		return result;
	}

	/**
	 * In response to a request to start updates, send a request to Location
	 * Services
	 */
	private void startPeriodicUpdates() {
		// Requests updates at the interval, priority and fastest interval set in setupMap, with
		// this activity as the listener.
		if (servicesConnected()) {
			d_locationClient.requestLocationUpdates(d_locationRequest, this);
		}
	}

	/**
	 * In response to a request to stop updates, send a request to Location
	 * Services
	 */
	private void stopPeriodicUpdates() {
		if (servicesConnected()) {
			d_locationClient.removeLocationUpdates(this);
		}
	}

	/**
	 * Passes each fused location to d_locationListener when one is set; otherwise the update is
	 * dropped.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (d_locationListener != null) {
			d_locationListener.onLocationChanged(location);
		}
	}

	/**
	 * When Google Play services offers a resolution, its activity is started with
	 * CONNECTION_FAILURE_RESOLUTION_REQUEST; otherwise only the error dialog is shown.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			// If no resolution is available, display a dialog to the user with
			// the error.
			showErrorDialog(connectionResult.getErrorCode());
		}
	}

	/**
	 * Called after connect() in onResume succeeds; this is the only place periodic updates start.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		startPeriodicUpdates();
	}

	@Override
	public void onDisconnected() {
		stopPeriodicUpdates();
	}

	/**
	 * Shows the help popup, starting at its first page.
	 */
	public void showHelp() {

		// Reset help counter
		d_helpCounter = 0;

		// First dismiss existing popup
		if (d_popupDescrition != null) {
			// Only one popup exists at a time, because help and marker popups share
			// d_popupDescrition.
			d_popupDescrition.dismiss();
		}

		// Build up popup
		// Get a layout inflator
		LayoutInflater inflater = (LayoutInflater) ApplicationContext.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflate the view out of the pop_add (layout file)
		View popUpDescriptionView = inflater.inflate(R.layout.popup_help, null);
		// Create the popUp window
		// Make it as big as needed to fit the text view
		d_popupDescrition = new PopupWindow(popUpDescriptionView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// These views are final so the Next and Previous handlers can update the same popup in
		// place instead of creating a new one.
		final TextView textOne = (TextView) popUpDescriptionView.findViewById(R.id.popup_text_1);
		final TextView textTwo = (TextView) popUpDescriptionView.findViewById(R.id.popup_text_2);
		final ImageView image = (ImageView) popUpDescriptionView.findViewById(R.id.help_image);
		// An empty string hides its text view, so a page can show only one of the two texts.
		String stringOne = d_helpTopTexts[d_helpCounter];
		String stringTwo = d_helpBottomTexts[d_helpCounter];
		if (!stringOne.equals("")) {
			textOne.setVisibility(View.VISIBLE);
			textOne.setText(d_helpTopTexts[d_helpCounter]);
		} else {
			textOne.setVisibility(View.GONE);
		}

		if (!stringTwo.equals("")) {
			textTwo.setVisibility(View.VISIBLE);
			textTwo.setText(d_helpBottomTexts[d_helpCounter]);
		} else {
			textTwo.setVisibility(View.GONE);
		}
		image.setImageResource(d_helpImgs.getResourceId(d_helpCounter, -1));

		Button btnDismiss = (Button) popUpDescriptionView.findViewById(R.id.popup_dismiss);
		btnDismiss.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				d_popupDescrition.dismiss();
			}
		});

		final Button btnNext = (Button) popUpDescriptionView.findViewById(R.id.popup_next);

		final Button btnPrevious = (Button) popUpDescriptionView.findViewById(R.id.popup_previous);
		// The first page has no Previous button; Next starts out visible.
		btnPrevious.setVisibility(View.GONE);

		btnNext.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Page indices run from 0 to 3: moving Next from page 2 sets the counter to 3,
				// which hides Next and shows Previous.
				d_helpCounter++;
				if (d_helpCounter < 3) {
					btnNext.setVisibility(View.VISIBLE);
				} else {
					btnNext.setVisibility(View.GONE);
				}
				if (d_helpCounter > 0) {
					btnPrevious.setVisibility(View.VISIBLE);
				} else {
					btnPrevious.setVisibility(View.GONE);
				}

				// Update view
				textOne.setText(d_helpTopTexts[d_helpCounter]);
				if (!d_helpTopTexts[d_helpCounter].equals("")) {
					textOne.setVisibility(View.VISIBLE);
				} else {
					textOne.setVisibility(View.GONE);
				}
				textTwo.setText(d_helpBottomTexts[d_helpCounter]);
				if (!d_helpBottomTexts[d_helpCounter].equals("")) {
					textTwo.setVisibility(View.VISIBLE);
				} else {
					textTwo.setVisibility(View.GONE);
				}
				image.setImageResource(d_helpImgs.getResourceId(d_helpCounter, -1));
				// Page 0 draws its image without adjusting view bounds; every other page keeps the
				// image's aspect ratio.
				if (d_helpCounter == 0) {
					image.setAdjustViewBounds(false);
				} else {
					image.setAdjustViewBounds(true);
				}
			}
		});

		btnPrevious.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Mirrors the Next handler: from page 1 the counter goes to 0, which hides
				// Previous and shows Next again.
				d_helpCounter--;
				if (d_helpCounter < 3) {
					btnNext.setVisibility(View.VISIBLE);
				} else {
					btnNext.setVisibility(View.GONE);
				}
				if (d_helpCounter > 0) {
					btnPrevious.setVisibility(View.VISIBLE);
				} else {
					btnPrevious.setVisibility(View.GONE);
				}

				// Update view
				textOne.setText(d_helpTopTexts[d_helpCounter]);
				if (!d_helpTopTexts[d_helpCounter].equals("")) {
					textOne.setVisibility(View.VISIBLE);
				} else {
					textOne.setVisibility(View.GONE);
				}
				textTwo.setText(d_helpBottomTexts[d_helpCounter]);
				if (!d_helpBottomTexts[d_helpCounter].equals("")) {
					textTwo.setVisibility(View.VISIBLE);
				} else {
					textTwo.setVisibility(View.GONE);
				}
				image.setImageResource(d_helpImgs.getResourceId(d_helpCounter, -1));
				if (d_helpCounter == 0) {
					image.setAdjustViewBounds(false);
				} else {
					image.setAdjustViewBounds(true);
				}
			}
		});
		// Show the popUp at the specified location
		d_popupDescrition.showAtLocation(findViewById(R.id.container), Gravity.CENTER, 0, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_info:
			// Show help popup window
			showHelp();
			break;
		}
		// Returns true for every item, including ones not handled here.
		return true;
	}

	/**
	 * Writes the whole marker cache as one JSON string under MARKER_CACHE; a serialization error
	 * is only printed and leaves the earlier saved value in place.
	 */
	public void saveToPersistent() {
		try {
			String liveMarkers = d_liveMarkerOptions.toJSON().toString();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constants.MARKER_CACHE, liveMarkers);
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the cache with one parsed from the given JSON string, as read in onCreate.
	 */
	public void loadFromPersistent(String a_cachedMarkersString) {
		try {
			d_liveMarkerOptions = ExtendedMarkerOptionsList.fromJSON(a_cachedMarkersString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes each marker and circle of the given type from the map and empties its list while
	 * keeping the list in the table; a type with no entry is skipped.
	 */
	private void removeMarkersCircles(String type) {
		// Remove all markers and clear marker list
		ArrayList<Marker> markers = d_liveMarkers.get(type);
		ArrayList<Circle> circles = d_liveCircles.get(type);
		if (markers != null) {
			for (Marker m : markers) {
				m.remove();
			}
			d_liveMarkers.get(type).clear();
		}
		// Remove all circles and clear circle list
		if (circles != null) {
			for (Circle c : circles) {
				c.remove();
			}
			d_liveCircles.get(type).clear();
		}
	}

	/**
	 * Draws the cached markers of one type that fall inside the given bounds, then adds a
	 * highlight for the one with the highest hue.
	 */
	private void showMarkers(String a_type, LatLngBounds a_bounds) {
		Log.d(TAG, "showMarkers");
		// Clear existing
		removeMarkersCircles("WiFi");
		removeMarkersCircles("3G");
		ArrayList<ExtendedMarkerOptions> MOs = d_liveMarkerOptions.get(a_type);

		if (MOs != null) {
			float topHueValue = 0;
			MarkerOptions topMarker = null;
			int numPlotted = 0;
			for (int i = 0; i < MOs.size(); i++) {
				ExtendedMarkerOptions emo = MOs.get(i);
				// Get properties for Google API
				double lat = emo.getLat();
				double lon = emo.getLon();
				LatLng position = new LatLng(lat, lon);

				// Is marker within visible zone?
				if (a_bounds.contains(position)) {

					// Get properties for Google API
					float hueValue = emo.getHue();
					String snippet = emo.getSnippet();
					String title = emo.getTitle();
					BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(hueValue);
					// With the 3G type, a hue of 0 (the lowest quality after clamping in
					// onFetchDataTaskComplete) gets a delete icon instead of a colored pin.
					if (hueValue == 0 && a_type.equalsIgnoreCase("3G")) {
						icon = BitmapDescriptorFactory.fromResource(android.R.drawable.ic_delete);
					}
					MarkerOptions marker = new MarkerOptions().position(position).snippet(snippet)
							.title(title).icon(icon);

					// Mark highest marker, if any
					if (topHueValue < hueValue) {
						topHueValue = hueValue;
						topMarker = marker;
					}

					// Put marker if on map view
					if (!d_liveMarkers.containsKey(a_type)) {
						d_liveMarkers.put(a_type, new ArrayList<Marker>());
					}

					d_liveMarkers.get(a_type).add(d_map.addMarker(marker));
					numPlotted++;
				}
			}
			// A toast is shown when no cached point lies inside the view, and the method returns
			// before the highlight step.
			if (numPlotted == 0) {
				Toast.makeText(ApplicationContext.getContext(), R.string.upload_map_no_data, Toast.LENGTH_LONG).show();
				return;
			}

			// Highlight the highest value marker
			if (topHueValue > 0 && topMarker != null) {
				topMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_top));
				topMarker.anchor(0.5f, 0.5f);
				d_liveMarkers.get(a_type).add(d_map.addMarker(topMarker));
			}
		} else {
			Toast.makeText(ApplicationContext.getContext(), R.string.upload_map_no_data, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the typed place name off the main thread and moves the camera to the first match.
	 */
	private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

		@Override
		protected List<Address> doInBackground(String... locationName) {
			// Creating an instance of Geocoder class
			Geocoder geocoder = new Geocoder(getBaseContext());
			List<Address> addresses = null;

			try {
				// Getting a maximum of 3 Address that matches the input text
				addresses = geocoder.getFromLocationName(locationName[0], 3);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return addresses;
		}

		@Override
		protected void onPostExecute(List<Address> addresses) {
			if (addresses == null || addresses.size() == 0) {
				Toast.makeText(getBaseContext(), "No Location found", Toast.LENGTH_SHORT).show();
			} else {
				// Get Address from top (first) result
				Address address = addresses.get(0);
				LatLng latlong = new LatLng(address.getLatitude(), address.getLongitude());

				// Get already set map zoom factor
				double zoom = d_map.getCameraPosition().zoom;

				// Min zoom indicator
				if (zoom < 10) {
					zoom = 10;
				}

				// Move camera to marker, incl zoom
				d_map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, (float) zoom));
			}
		}
	}

	/**
	 * Fetches data for the visible region; any missing map, projection, region or bounds ends the
	 * call with no fetch.
	 */
	private void getJSONMapInfo() {

		if (d_map == null)
			return;

		Projection projection = d_map.getProjection();

		if (projection == null)
			return;

		VisibleRegion region = projection.getVisibleRegion();

		if (region == null)
			return;

		LatLngBounds bounds = region.latLngBounds;

		if (bounds == null)
			return;

		// This activity is passed as both context and listener, so the result arrives in
		// onFetchDataTaskComplete.
		new FetchDataTask(this, this).execute(bounds);
	}

	/**
	 * The snippet of each marker holds the JSON object it was built from, and this method parses
	 * it back to fill the popup. Returning true consumes the click; on a JSON error it returns
	 * false and the popup is not shown.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Destroy any other popup
		if (d_popupDescrition != null) {
			d_popupDescrition.dismiss();
		}

		// Get a layout inflator
		LayoutInflater inflater = (LayoutInflater) ApplicationContext.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflate the view out of the pop_add (layout file)
		View popUpDescriptionView = inflater.inflate(R.layout.popup, null);
		// Create the popUp window
		// Make it as big as needed to fit the text view
		d_popupDescrition = new PopupWindow(popUpDescriptionView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Extract data from Json
		try {
			String info = marker.getSnippet();
			JSONObject jObject = new JSONObject(info);
			Double avgRate = jObject.getDouble("avg_rate");
			String address = jObject.getString("address");
			jObject.getBoolean("network_open");
			info = "";
			// An empty address is shown as "Address: unknown".
			if (address != null){
				if(address.equals("")){
					info += "Address: unknown"+'\n';
				} else {
					info += "Address: " + address + '\n';
				}
			}

			final String description = marker.getTitle();
			// Set title
			TextView titlePopup = (TextView) popUpDescriptionView.findViewById(R.id.popup_title);
			// Set text
			TextView textPopup = (TextView) popUpDescriptionView.findViewById(R.id.popup_text);
			TextView textQuality = (TextView) popUpDescriptionView.findViewById(R.id.popup_qualityText);
			ProgressBar qualityBar = (ProgressBar) popUpDescriptionView.findViewById(R.id.popup_qualityBar);
			textPopup.setText(info);
			titlePopup.setText(description);

			// Quality estimation
			// Show unknown
			if (avgRate < 0) {
				qualityBar.setVisibility(View.GONE);
				textQuality.setText("Quality indicator unavailable");
			}

			// Show connection quality
			if (avgRate == 0) {
				qualityBar.setVisibility(View.GONE);
				textQuality.setText("No connectivity in this area!");
			} else {
				// Scales the rate to a percentage of TOP_CONN_QUALITY: a rate of half that
				// constant gives 50, and anything above it is capped at 100.
				avgRate = 100 * (avgRate / Constants.TOP_CONN_QUALITY);
				if (avgRate > 100)
					avgRate = 100.0;
				qualityBar.setProgress(avgRate.intValue());
			}
			Button btnDismiss = (Button) popUpDescriptionView.findViewById(R.id.popup_dismiss);
			btnDismiss.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					d_popupDescrition.dismiss();
				}
			});
			// Show the popUp at the specified location
			d_popupDescrition.showAtLocation(findViewById(R.id.container), Gravity.CENTER, 0, 0);
			return true;
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/*
	 * Updating data while moving the Google map
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		// Removing the pending run first makes this a debounce: moves at 0 s and 1.5 s lead to a
		// single fetch at 3.5 s.
		handler.removeCallbacks(dataFetcher);
		handler.postDelayed(dataFetcher, 2000);
	}

	/**
	 * Adds the fetched points to the cache under the current connectivity type, shows help once,
	 * then redraws. showMarkers runs even when nothing was fetched, so cached points are still
	 * drawn.
	 */
	@Override
	public void onFetchDataTaskComplete(String rawJSON) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext());
		String connectivityType = settings.getString("connectivity_type", "WiFi");
		// An empty array is a normal "no data" result and stays silent; null gets the error toast.
		if (rawJSON == null || rawJSON.equals("[]")) {
			if (rawJSON == null) {
				Toast.makeText(ApplicationContext.getContext(), R.string.upload_map_error, Toast.LENGTH_LONG).show();
			}
		} else {
			// Check if map view has precedence
			if (d_map == null) {
				// The map may still be unset if it was not ready in onStart or onResume.
				d_map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			}
			try {
				JSONArray data = new JSONArray(rawJSON);

				// Loop through all markers
				for (int i = 0; i < data.length(); i++) {
					try {
						JSONObject obj = (JSONObject) data.get(i);
						double latitude = obj.getDouble("latitude");
						double longitude = obj.getDouble("longitude");
						double avgRate = obj.getDouble("avg_rate");
						String NWname;
						 // The name comes from "wifi_SSID" when that key is present, otherwise
						 // from "network_name"; it is passed along with the raw object text that
						 // onMarkerClick parses later.
						 if (obj.has("wifi_SSID")) {
						 NWname = obj.getString("wifi_SSID");
						 } else {
							 NWname = obj.getString("network_name");
						 }
						// Make sure marker is displayed
						if (latitude != 0 && longitude != 0) {
							// Maps the rate onto hue 0 to 240: a rate of half of TOP_CONN_QUALITY
							// gives 120, a rate above it is clamped to 240, and a negative rate is
							// clamped to 0.
							float hueValue = 240 * ((float) avgRate / Constants.TOP_CONN_QUALITY);
							Log.d(TAG, "Hue: " + hueValue + " for rate " + avgRate);
							if (hueValue > 240) {
								hueValue = 240;
							}
							if (hueValue < 0) {
								hueValue = 0;
							}
							// store marker under the current connectivity type
							d_liveMarkerOptions.put(connectivityType, new ExtendedMarkerOptions(hueValue, latitude,
									longitude, obj.toString(), NWname));
						}
					} catch (JSONException e) {
						// A bad element is skipped, and the rest of the array is still processed.
						e.printStackTrace();
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ApplicationContext.getContext(), R.string.upload_map_error, Toast.LENGTH_LONG).show();
			}
		}
		// New user? Show welcome message
		boolean helpDisplayed = settings.getBoolean("help_displayed", false);
		// The help popup opens after the first completed fetch, whether or not it returned data,
		// and the stored flag stops it from opening again.
		if (!helpDisplayed) {

			showHelp();

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("help_displayed", true);
			editor.commit();
		}

		// Update view
		LatLngBounds bounds = d_map.getProjection().getVisibleRegion().latLngBounds;
		showMarkers(connectivityType, bounds);
	}
}
