// Replacement for the maker's data handling library (not served), written from this app's calls.
package com.dallarex.datahandler.except;

public class DataHandlerException extends Exception {

	public DataHandlerException(String a_message) {
		super(a_message);
	}
}
