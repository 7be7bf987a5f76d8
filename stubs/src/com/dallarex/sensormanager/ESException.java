// Replacement for the maker's sensing library (not served), written from this app's calls.
package com.dallarex.sensormanager;

public class ESException extends Exception {

	public ESException(String a_message) {
		super(a_message);
	}
}
