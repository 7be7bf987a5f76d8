/*
 * Tests the map screen of a consented, registered user; the replacement servers start before each
 * test and stop after it. Map fetches follow camera moves or the connectivity switch and are
 * answered after a 2 s delay, either with markers or with a toast. fetchAfter advances the looper
 * by that delay, then polls in real time until one of the two changes. Other tests cover the
 * splash, the help pages, the marker popups, place search through a geocoder shadow, the lifetime
 * of the location listener and the state kept across a destroy.
 */
package org.dallarex.signaltracker.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.dallarex.signaltracker.ConnectionSensingService;
import org.dallarex.signaltracker.R;
import org.dallarex.signaltracker.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacements.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * The marker tests expect the replacement server to return connections around this camera
	 * target.
	 */
	private static final LatLng LONDON = new LatLng(51.5235, -0.1335);
	private Context d_app;
	private ReplacementServers d_servers;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		d_app = RuntimeEnvironment.getApplication();
		d_servers = ReplacementServers.start();
	}

	@After
	public void tearDown() throws Exception {
		// d_servers is null when a test has already stopped the servers itself, so they are not
		// stopped twice.
		if (d_servers != null) {
			d_servers.stop();
		}
	}

	private SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(d_app);
	}

	// A consented, registered user opens the app
	private ActivityController<MainActivity> start() {
		// With consent and registration set, MainActivity opens the map directly; the test then
		// expects the operator name to be stored as network_name.
		settings().edit().putBoolean("consent", true).putBoolean("registration", true).putString("UUID", "user-1").commit();
		shadowOf(d_app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Operator One");
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static GoogleMap map(MainActivity a_activity) {
		return ((SupportMapFragment) a_activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static List<String> titles(GoogleMap a_map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : a_map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		// Sorted so the lists compare without depending on marker order; duplicates stay, so a
		// highlighted connection appears twice.
		Collections.sort(titles);
		return titles;
	}

	// Does what the user did, then waits the 2 s and for the answer: new markers or a toast
	private static void fetchAfter(GoogleMap a_map, Runnable a_action) throws Exception {
		List<String> before = titles(a_map);
		// The toast count and the titles are taken before the action, so only a change that
		// follows it ends the wait.
		int toasts = ShadowToast.shownToastCount();
		a_action.run();
		// The fetch goes out only after the looper's clock has passed the 2 s; its answer arrives
		// on another thread, so waitFor then polls in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts || !titles(a_map).equals(before));
	}

	private static void moveTo(GoogleMap a_map, LatLng a_target) throws Exception {
		// Moves the camera to the target at zoom 15, which starts a fetch.
		fetchAfter(a_map, () -> a_map.animateCamera(CameraUpdateFactory.newLatLngZoom(a_target, 15)));
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static Marker marker(GoogleMap a_map, String a_title) {
		for (Marker marker : a_map.getMarkers()) {
			if (marker.getTitle().equals(a_title)) {
				return marker;
			}
		}
		return null;
	}

	@Test
	public void startShowsTheSplashOnceAndSchedulesSampling() {
		// Stored camera values that start must restore: latitude 51.5, longitude -0.12, zoom 12.
		settings().edit().putFloat("restore_latitude", 51.5f).putFloat("restore_longitude", -0.12f).putFloat("restore_zoom", 12).commit();
		MainActivity main = start().get();

		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Advancing the main looper by 5 s closes the splash, so its dismissal is timed on that
		// looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(splash.isShowing());

		AlarmManager alarms = d_app.getSystemService(AlarmManager.class);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertEquals(ConnectionSensingService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals("Operator One", settings().getString("network_name", null));
		assertEquals(-0.12, map(main).getCameraPosition().target.longitude, 1e-6);
		assertEquals(12f, map(main).getCameraPosition().zoom, 0);

		// once per process
		Robolectric.buildActivity(MainActivity.class).setup();
		// The latest dialog is still the first splash, so the second start showed none.
		assertTrue(ShadowDialog.getLatestDialog() == splash);
	}

	@Test
	public void aCameraMoveShowsTheBestConnectionsInView() throws Exception {
		GoogleMap map = map(start().get());
		moveTo(map, LONDON);
		// three WiFi download connections in view, the best one highlighted by a second marker
		assertEquals(List.of("CafeNet", "Library-WiFi", "Library-WiFi", "UCL-Guest"), titles(map));
		// shown once by itself after the first load
		assertNotNull(latestPopup());
	}

	@Test
	public void noDataAndServerErrorsGiveTheirToasts() throws Exception {
		GoogleMap map = map(start().get());
		// A place where the replacement server has no connections, which gives the no-data toast.
		moveTo(map, new LatLng(10, -30));
		assertEquals(d_app.getString(R.string.upload_map_no_data), ShadowToast.getTextOfLatestToast());

		// With the servers stopped, the fetch fails and gives the error toast; d_servers is nulled
		// so that tearDown does not stop them again.
		d_servers.stop();
		d_servers = null;
		moveTo(map, LONDON);
		assertTrue(ShadowToast.showedToast(d_app.getString(R.string.upload_map_error)));
	}

	@Test
	public void theSwitchShowsMobileConnections() throws Exception {
		MainActivity main = start().get();
		GoogleMap map = map(main);
		moveTo(map, LONDON);
		fetchAfter(map, () -> main.findViewById(R.id.map_switch_connectivity).performClick());
		// The switch sets connectivity_type to 3G and fetches mobile connections.
		assertEquals("3G", settings().getString("connectivity_type", null));
		// Operator One's two connections; only the one with a rate is highlighted
		assertEquals(List.of("Operator One", "Operator One", "Operator One"), titles(map));
	}

	/**
	 * The phone's geocoder: Robolectric's own shadow answers only the listener form of the call,
	 * and only on the Geocoder that a test holds, so this one answers the form the app calls.
	 */
	@Implements(Geocoder.class)
	public static class PlacesShadow {
		/**
		 * Static list that the test fills before searching; getFromLocationName reads from it.
		 */
		static final List<Address> PLACES = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocationName(String a_name, int a_maxResults) {
			List<Address> found = new ArrayList<Address>();
			for (Address place : PLACES) {
				// Matches the locality ignoring case and stops adding at a_maxResults; no match
				// gives an empty list.
				if (place.getLocality().equalsIgnoreCase(a_name) && found.size() < a_maxResults) {
					found.add(place);
				}
			}
			return found;
		}
	}

	@Test
	@Config(shadows = PlacesShadow.class)
	public void aSearchedPlaceMovesTheCamera() throws Exception {
		MainActivity main = start().get();
		Address paris = new Address(Locale.FRANCE);
		paris.setLocality("Paris");
		paris.setLatitude(48.8566);
		paris.setLongitude(2.3522);
		PlacesShadow.PLACES.add(paris);
		EditText search = (EditText) main.findViewById(R.id.et_location);
		search.setText("Paris");
		// Sends the search IME action; the camera move that follows is awaited.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.waitFor(() -> map(main).getCameraPosition().target.latitude == 48.8566);
		assertEquals(2.3522, map(main).getCameraPosition().target.longitude, 1e-6);
		// A found place is shown at zoom 10.
		assertEquals(10f, map(main).getCameraPosition().zoom, 0);

		search.setText("Nowhere");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An unknown name finds nothing, and the app shows this toast instead.
		TestSupport.waitFor(() -> "No Location found".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aMarkerClickShowsItsDetails() throws Exception {
		MainActivity main = start().get();
		moveTo(map(main), LONDON);

		assertTrue(map(main).clickMarker(marker(map(main), "UCL-Guest")));
		View popup = latestPopup().getContentView();
		assertEquals("UCL-Guest", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
		// A connection with an address shows it, and one without shows "unknown"; the quality bar
		// gives 80 for this connection and 100 for the next.
		assertEquals("Address: Gower Street, London\n", ((TextView) popup.findViewById(R.id.popup_text)).getText().toString());
		assertEquals(80, ((ProgressBar) popup.findViewById(R.id.popup_qualityBar)).getProgress());

		map(main).clickMarker(marker(map(main), "Library-WiFi"));
		popup = latestPopup().getContentView();
		assertEquals("Address: unknown\n", ((TextView) popup.findViewById(R.id.popup_text)).getText().toString());
		assertEquals(100, ((ProgressBar) popup.findViewById(R.id.popup_qualityBar)).getProgress());

		fetchAfter(map(main), () -> main.findViewById(R.id.map_switch_connectivity).performClick());
		for (Marker marker : map(main).getMarkers()) {
			// Clicks the mobile marker whose snippet names that street; its popup must hide the
			// quality bar and show the no-connectivity text.
			if (marker.getSnippet().contains("Tottenham")) {
				map(main).clickMarker(marker);
			}
		}
		popup = latestPopup().getContentView();
		assertEquals("No connectivity in this area!", ((TextView) popup.findViewById(R.id.popup_qualityText)).getText().toString());
		assertEquals(View.GONE, popup.findViewById(R.id.popup_qualityBar).getVisibility());
	}

	@Test
	public void theInfoItemOpensHelpWithFourPages() {
		MainActivity main = start().get();
		shadowOf(main).clickMenuItem(R.id.menu_info);
		PopupWindow help = latestPopup();
		View view = help.getContentView();
		TextView top = (TextView) view.findViewById(R.id.popup_text_1);
		String[] pages = d_app.getResources().getStringArray(R.array.helpTopArray);
		assertEquals(pages[0], top.getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.popup_previous).getVisibility());

		// Three clicks from page 0 reach page 3, the last of four, where next is hidden; previous
		// is hidden on page 0.
		for (int i = 0; i < 3; i++) {
			view.findViewById(R.id.popup_next).performClick();
		}
		assertEquals(pages[3], top.getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.popup_next).getVisibility());
		view.findViewById(R.id.popup_previous).performClick();
		assertEquals(pages[2], top.getText().toString());
		view.findViewById(R.id.popup_dismiss).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void theNetworkLocationListenerLastsFromResumeToPause() {
		ActivityController<MainActivity> main = start();
		LocationManager locations = d_app.getSystemService(LocationManager.class);
		// Pausing and resuming checks that the listener is removed and then added again, leaving
		// exactly one.
		main.pause().resume();
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		main.pause();
		assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void destroyKeepsTheMarkersAndCameraForTheNextStart() throws Exception {
		ActivityController<MainActivity> first = start();
		moveTo(map(first.get()), LONDON);
		// Destroy stores the camera target in preferences, where restore_longitude is read back as
		// a float.
		first.pause().stop().destroy();
		assertEquals(-0.1335f, settings().getFloat("restore_longitude", 0), 1e-6);

		// the next start restores the camera; with the server gone the cached markers still show
		d_servers.stop();
		d_servers = null;
		GoogleMap map = map(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(51.5235, map.getCameraPosition().target.latitude, 1e-4);
		// The restored screen shows no markers until a camera move asks for them.
		assertNull(marker(map, "UCL-Guest"));
		moveTo(map, LONDON);
		assertNotNull(marker(map, "UCL-Guest"));
	}
}
