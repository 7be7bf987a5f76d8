/*
 * Carries a user's registration details between Android components as a Parcelable. It can mark
 * the device as registered in the default shared preferences and can serialize the details to
 * JSON. Instances come from the nine-argument constructor or are rebuilt from a Parcel through
 * CREATOR. writeToParcel and the Parcel constructor must handle the same fields in the same order
 * and with the same types, or every later field is misread. The getters return the stored fields
 * unchanged.
 */
package org.dallarex.signaltracker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.dallarex.signaltracker.ApplicationContext;
import org.dallarex.signaltracker.utils.Constants;

public class Registration implements Parcelable {
	
	private String d_UUID;
	
	private long d_regTimeMillis;
	private String d_regTimeHuman;
	private int d_regTimeDay;
	private String d_regTimezone;

	private String d_firstName;
	private String d_lastName;
	private String d_email;
	private String d_password;
	
	private String d_model;
	
	public Registration(String a_firstName, String a_lastName, String a_email, String a_password, String a_UUID, long a_regTimeMillis,
			String a_regTimeHuman, String a_regTimezone, String a_model) {
		d_firstName = a_firstName;
		d_lastName = a_lastName;
		d_email = a_email;
		d_password = a_password;
		d_UUID = a_UUID;
		d_regTimeMillis = a_regTimeMillis;
		d_regTimeHuman = a_regTimeHuman;
		d_regTimezone = a_regTimezone;
		d_model = a_model;
	}
	
	/**
	 * No file descriptors are written into the parcel, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	// Marks the user as registered, so MainActivity's onStart does not open the form again
	public void saveToPrefs() {
		// The flag is stored under Constants.REGISTRATION, and ApplicationContext.getContext must
		// already return a context when this runs. commit writes synchronously and returns a
		// success flag, which is not used here.
		PreferenceManager.getDefaultSharedPreferences(ApplicationContext.getContext()).edit()
				.putBoolean(Constants.REGISTRATION, true).commit();
	}
	
	@Override
	public void writeToParcel(Parcel a_parcel, int a_flags) {
		// This order is the parcel layout: four strings, then the UUID string, a long, a string,
		// an int and two strings. The Parcel constructor below reads in exactly this sequence.
		a_parcel.writeString(d_firstName);
		a_parcel.writeString(d_lastName);
		a_parcel.writeString(d_email);
		a_parcel.writeString(d_password);
		a_parcel.writeString(d_UUID);
		a_parcel.writeLong(d_regTimeMillis);
		a_parcel.writeString(d_regTimeHuman);
		a_parcel.writeInt(d_regTimeDay);
		a_parcel.writeString(d_regTimezone);
		a_parcel.writeString(d_model);
	}

	/**
	 * Android calls CREATOR to rebuild a Registration from a Parcel, for example one taken out of
	 * an Intent or Bundle. newArray only allocates an empty typed array.
	 */
	public static final Parcelable.Creator<Registration> CREATOR = new Parcelable.Creator<Registration>() {
	    public Registration createFromParcel(Parcel in) {
	        return new Registration(in);
	    }

	    public Registration[] newArray(int size) {
	        return new Registration[size];
	    }
	};
	
	/**
	 * Reads back in the order writeToParcel wrote. A new field must be added at the same position
	 * in both methods.
	 */
	public Registration(Parcel a_in) {
		d_firstName = a_in.readString();
		d_lastName = a_in.readString();
		d_email = a_in.readString();
		d_password = a_in.readString();
		d_UUID = a_in.readString();
		d_regTimeMillis = a_in.readLong();
		d_regTimeHuman = a_in.readString();
		d_regTimeDay = a_in.readInt();
		d_regTimezone = a_in.readString();
		d_model = a_in.readString();
	}
	
	public String getFirstName() {
		return d_firstName;
	}
	
	public String getLastName() {
		return d_lastName;
	}
	
	public String getEmail() {
		return d_email;
	}
	
	public String getPassword() {
		return d_password;
	}
	
	public String getUUID() {
		return d_UUID;
	}
	
	public long getRegTimeMillis() {
		return d_regTimeMillis;
	}
	
	public String getRegTimeHuman() {
		return d_regTimeHuman;
	}
	
	public int getRegTimeDay() {
		return d_regTimeDay;
	}
	
	public String getRegTimezone() {
		return d_regTimezone;
	}
	
	public String getModel() {
		return d_model;
	}
	
	/**
	 * Keys come from Constants, so the UUID is stored under REG_USERID, whose value is "UUID". A
	 * null string leaves its key out of the object, and a JSONException makes the method return
	 * null.
	 */
	public JSONObject toJSON() {
		JSONObject data;
		try {
			data = new JSONObject();
			data.put(Constants.REG_FIRST_NAME, d_firstName);
			data.put(Constants.REG_LAST_NAME, d_lastName);
			data.put(Constants.REG_EMAIL, d_email);
			data.put(Constants.REG_PASSWORD, d_password);

			data.put(Constants.REG_TIME_MILLIS, d_regTimeMillis);
			data.put(Constants.REG_TIME_HUMAN, d_regTimeHuman);
			data.put(Constants.REG_TIME_ZONE, d_regTimezone);

			data.put(Constants.REG_USERID, d_UUID);
			data.put(Constants.REG_MODEL, d_model);
		} catch (JSONException e) {
			data = null;
		}
		return data;
	}
	
}
