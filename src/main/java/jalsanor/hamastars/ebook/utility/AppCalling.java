package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * 呼叫其他應用程式
 */
public class AppCalling {
	private static final String DEV = "AppCalling";

	/**
	 * Starts the installed app with the given package name (for example "la.droid.qr" for the QR
	 * code scanner). When it is not installed, its page in the app store is opened so that the user
	 * can install it; without a store a toast says so.
	 */
	public static void startApp(Activity activity, String packageName) {
		DebugMessage.informationLog(DEV, "startApp", "packageName = " + packageName);
		// Null when the package is not installed or has no launcher activity; both cases go on to
		// the store page.
		Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			try {
				activity.startActivity(launchIntent);
				return;
			} catch (ActivityNotFoundException e) {
				DebugMessage.errorLog(DEV, "startApp", "ActivityNotFoundException: " + e.toString());
			}
		}

		// not installed: the store page of the app
		Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		try {
			activity.startActivity(storeIntent);
			return;
		} catch (ActivityNotFoundException e) {
			DebugMessage.errorLog(DEV, "startApp", "no app store: " + e.toString());
		}
		// The store's web page is the last try, for devices with a browser but no store app. The
		// toast appears only when this also fails.
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		try {
			activity.startActivity(webIntent);
		} catch (ActivityNotFoundException e) {
			DebugMessage.errorLog(DEV, "startApp", "no browser: " + e.toString());
			new ToastMsg(activity, Utility.getString("appNotInstalled", "尚未安裝此應用程式"));
		}
	}
}
