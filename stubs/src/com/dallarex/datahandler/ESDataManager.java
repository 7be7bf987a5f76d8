// Replacement for the maker's data handling library (not served), written from this app's calls.
// The app only declares a field of this type.
package com.dallarex.datahandler;

public class ESDataManager {
}
