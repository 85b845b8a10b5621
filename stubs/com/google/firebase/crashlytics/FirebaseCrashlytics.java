package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash-report service, which is not served here: only the members the app calls.
 * There is no report server, so each line goes to the device log instead.
 */
public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void log(String message) {
		Log.i("Crashlytics", message);
	}
}
