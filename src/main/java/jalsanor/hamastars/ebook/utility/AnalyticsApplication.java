/*
 * Sends Google Analytics screen views and events through one static Tracker, which is built lazily
 * from the app's tracker XML config on first use. Every recording call does nothing until
 * isGAEnabled is set true.
 */
package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jalsanor.hamastars.R;

public class AnalyticsApplication extends Application {

	private static Tracker tracker;
	public static boolean isGAEnabled = false;
	
	synchronized public Tracker getDefaultTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		return tracker;
	}
	
	/**
	 * The Context must be an Activity whose Application is this class, or the casts throw
	 * ClassCastException.
	 */
	public static void initial(Context cont)
	{
		Activity app = (Activity)cont;
		AnalyticsApplication tracker = (AnalyticsApplication) app.getApplication();
		AnalyticsApplication.tracker = tracker.getDefaultTracker();
	}
	
	public static void activityRecord(Context cont, String title)
	{
		// Checked before any tracker work, so with analytics off no Tracker is ever created.
		if (isGAEnabled == false)
			return;
		if (tracker == null)
		{
			initial(cont);
		}
		tracker.setScreenName(title);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public static void eventRecord(Context cont, String category, String action, String label, long value)
	{
		if (isGAEnabled == false)
			return;
		if (tracker == null)
		{
			initial(cont);
		}
		tracker.send(new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .setLabel(label)
        .setValue(value)
        .build());
	}
	
	public static void login(Context cont, String loginMsg)
	{
		// Category and action text come from Utility.getString with a key and a default, and the
		// event value is always 0.
		eventRecord(cont, Utility.getString("account",  "帳號"), Utility.getString("login",  "登入"), loginMsg, 0);
	}
	
	public static void loginCancel(Context cont)
	{
		eventRecord(cont, Utility.getString("account",  "帳號"), Utility.getString("cancelMsg",  "取消"), "", 0);
	}
}
