// Stand-in for Google Analytics v4 (play-services-analytics; its implementation is not served): only the members this app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

/** Adds the current screen name to each hit and writes the hit to the log. */
public class Tracker {
	private static final String TAG = "GAv4";
	private final int configResId;
	private String screenName;

	Tracker(int configResId) {
		this.configResId = configResId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> params = new HashMap<String, String>(hit);
		if (screenName != null)
			params.put("&cd", screenName);
		// Only logged, never sent; the real Tracker queues each hit for dispatch to Google
		// Analytics.
		Log.i(TAG, "tracker 0x" + Integer.toHexString(configResId) + " hit " + params);
	}
}
