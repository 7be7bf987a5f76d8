/*
 * Collects four trimmed form values and stops at the first empty one. Otherwise it builds a
 * Registration stamped with the current time, that time formatted locally, the default time-zone
 * ID and the device model. It saves the Registration to preferences and hands it back in the
 * result Intent.
 */
package org.dallarex.signaltracker.views;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.dallarex.signaltracker.R;
import org.dallarex.signaltracker.data.Registration;
import org.dallarex.signaltracker.utils.Constants;

/**
 * Asks for first name, last name, e-mail and password and returns them as a Registration with a
 * new random UUID. Back returns RESULT_CANCELED.
 */
public class RegistrationActivity extends SherlockActivity {

	private EditText[] d_fields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		// Preset so that leaving without a successful submit, for example by Back, reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		// Order matters: submit passes values[0] to values[3] to Registration as first name, last
		// name, e-mail and password.
		d_fields = new EditText[] {
				(EditText) findViewById(R.id.reg_first_name),
				(EditText) findViewById(R.id.reg_last_name),
				(EditText) findViewById(R.id.reg_email),
				(EditText) findViewById(R.id.reg_password) };

		findViewById(R.id.reg_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String[] values = new String[d_fields.length];
		for (int i = 0; i < d_fields.length; i++) {
			// The value is trimmed first, so a field holding only spaces counts as empty: " " in
			// the e-mail field stops the submit there and focuses that field.
			values[i] = d_fields[i].getText().toString().trim();
			// an empty field is refused on the form
			if (values[i].length() == 0) {
				d_fields[i].setError(getString(R.string.reg_required));
				d_fields[i].requestFocus();
				return;
			}
		}
		// One timestamp feeds both the millisecond value and its formatted text, so the two always
		// agree.
		long now = System.currentTimeMillis();
		Registration reg = new Registration(values[0], values[1], values[2], values[3],
				UUID.randomUUID().toString(), now, DateFormat.getDateTimeInstance().format(new Date(now)),
				TimeZone.getDefault().getID(), Build.MODEL);
		reg.saveToPrefs();

		Intent data = new Intent();
		data.putExtra(Constants.REGISTRATION_BUNDLE, reg);
		setResult(RESULT_OK, data);
		finish();
	}
}
