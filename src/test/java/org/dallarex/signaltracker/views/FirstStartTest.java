/*
 * Tests the first start. MainActivity starts the consent screen and then the registration screen
 * for a result. The helpers replay Android's steps by hand: take main's next started-for-result
 * intent, stop main, run the started activity, then feed its result back to main. Accepting
 * consent and completing registration leads to the map, with the registration stored in
 * preferences without the password and one registration record logged under the same UUID.
 * Declining consent finishes main.
 */
package org.dallarex.signaltracker.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.List;

import org.dallarex.signaltracker.R;
import org.dallarex.signaltracker.TestSupport;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
	}

	// Runs the activity that main started for a result and lets the test act on it
	static Activity runStarted(ActivityController<MainActivity> a_main, Class<?> a_expected) {
		// If main started nothing for a result, started is null and the next line throws.
		IntentForResult started = shadowOf(a_main.get()).getNextStartedActivityForResult();
		assertEquals(a_expected.getName(), started.intent.getComponent().getClassName());
		// Main is paused and stopped first, so that the restart in returnFrom is a valid lifecycle
		// step.
		a_main.pause().stop();
		// Built from the very intent main sent, so its extras reach the started activity.
		return Robolectric.buildActivity(a_expected.asSubclass(Activity.class), started.intent).setup().get();
	}

	// As Android does when the started activity finishes: onRestart, onStart, the result, onResume
	static void returnFrom(ActivityController<MainActivity> a_main, Activity a_finished) {
		assertTrue(a_finished.isFinishing());
		a_main.restart();
		// receiveResult matches the request by the Intent that main sent, which is why the
		// finished activity's own getIntent is passed.
		shadowOf(a_main.get()).receiveResult(a_finished.getIntent(), shadowOf(a_finished).getResultCode(),
				shadowOf(a_finished).getResultIntent());
		a_main.resume();
	}

	static void fill(Activity a_activity, String... a_values) {
		// The ids follow the form's order; four values are required, or indexing a_values fails.
		int[] ids = { R.id.reg_first_name, R.id.reg_last_name, R.id.reg_email, R.id.reg_password };
		for (int i = 0; i < ids.length; i++) {
			((EditText) a_activity.findViewById(ids[i])).setText(a_values[i]);
		}
		// The click runs submit synchronously, so the result is already set when performClick
		// returns.
		a_activity.findViewById(R.id.reg_submit).performClick();
	}

	@Test
	public void consentThenRegistrationOpensTheMap() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Activity consent = runStarted(main, ConsentActivity.class);
		consent.findViewById(R.id.consent_accept).performClick();
		returnFrom(main, consent);

		Activity registration = runStarted(main, RegistrationActivity.class);
		// Every field is non-empty, so submit passes its check and finishes with RESULT_OK.
		fill(registration, "Ada", "Lovelace", "ada@example.org", "secret");
		returnFrom(main, registration);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main.get());
		assertTrue(settings.getBoolean("registration", false));
		assertEquals("Ada", settings.getString("first_name", null));
		// The password typed on the form must not be kept in preferences.
		assertFalse(settings.contains("password"));
		String uuid = settings.getString("UUID", null);
		assertNotNull(uuid);
		List<JSONObject> logged = TestSupport.records("registration");
		assertEquals(1, logged.size());
		assertEquals(uuid, logged.get(0).getString("UUID"));
		assertEquals("ada@example.org", logged.get(0).getString("email"));

		// the map screen, and no form a second time
		assertNotNull(main.get().findViewById(R.id.map_switch_connectivity));
		assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void anEmptyFieldIsRefused() {
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// A single space trims to empty, so the e-mail field is refused and the activity stays
		// open.
		fill(registration, "Ada", "Lovelace", " ", "secret");
		assertFalse(registration.isFinishing());
		assertNotNull(((EditText) registration.findViewById(R.id.reg_email)).getError());
	}

	@Test
	public void decliningConsentClosesTheApp() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Activity consent = runStarted(main, ConsentActivity.class);
		consent.findViewById(R.id.consent_decline).performClick();
		returnFrom(main, consent);
		// A RESULT_CANCELED from consent makes main finish itself.
		assertTrue(main.get().isFinishing());
	}
}
