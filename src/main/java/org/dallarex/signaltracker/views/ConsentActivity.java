/*
 * Both buttons end the activity with a result for the caller, and only accept writes the consent
 * flag. Declining leaves the preferences as they were, so the flag stays unset.
 */
package org.dallarex.signaltracker.views;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import org.dallarex.signaltracker.R;
import org.dallarex.signaltracker.utils.Constants;

/**
 * Tells what is collected and why. Accepting stores the consent and returns RESULT_OK, declining
 * returns RESULT_CANCELED.
 */
public class ConsentActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consent);

		findViewById(R.id.consent_accept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit writes synchronously, so the flag is already stored when the caller
				// handles RESULT_OK.
				PreferenceManager.getDefaultSharedPreferences(ConsentActivity.this).edit()
						.putBoolean(Constants.CONSENT, true).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.consent_decline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
