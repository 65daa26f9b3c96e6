/*
 * Stand-in for the Flurry analytics SDK, which is not served as a plain jar with these calls.
 * It keeps the key and the count of open sessions and logs them; it sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static String apiKey;
	private static int openSessions;

	/**
	 * Only stores and logs the key, whereas Flurry's init sets up its analytics agent.
	 */
	public static void init(Context context, String key) {
		apiKey = key;
		Log.i(TAG, "init with key " + key);
	}

	public static void onStartSession(Context context) {
		openSessions++;
		Log.i(TAG, "session started for key " + apiKey + ", open sessions: " + openSessions);
	}

	public static void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
		Log.i(TAG, "session ended for key " + apiKey + ", open sessions: " + openSessions);
	}
}
