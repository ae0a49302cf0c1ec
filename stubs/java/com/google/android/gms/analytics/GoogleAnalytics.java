// Stand-in for Google Analytics v4 (play-services-analytics; its implementation is not served): only the members this app calls.
package com.google.android.gms.analytics;

import android.content.Context;

/** Hands out trackers; hits are logged, not sent (no analytics service here). */
public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/** A tracker for the tracker configuration in the given xml resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker(configResId);
	}
}
