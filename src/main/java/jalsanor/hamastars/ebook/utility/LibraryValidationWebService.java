package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * 圖書館驗證
 *
 * The licence check of the library editions. doVerify asks the app's validation service
 * (SOAP, Config.HOST_URL + "webservice/validationservice.asmx", method LibraryValidation with the
 * package name and the device id) whether this app may be used. The service answers "true" for a
 * licensed app; any other answer, a fault or no answer at all is a refusal.
 * <ul>
 * <li>Granted: the preference "VALIDATION" (in Config.sharedPreferenceName) is set to the text
 * "true", so the check is not asked again, and verifyFinishHandler (when set) gets what = 1.</li>
 * <li>Refused: a message says so and the activity that asked is closed when it is dismissed;
 * verifyFinishHandler is not called, so nothing behind the check opens.</li>
 * </ul>
 */
public class LibraryValidationWebService {
	private static final String DEV = "LibraryValidationWebService";

	private static final String SERVICE_PATH = "webservice/validationservice.asmx";
	private static final String SERVICE_METHOD = "LibraryValidation";

	/** what of the message sent to verifyFinishHandler when the app may be used */
	public static final int VALIDATION_OK = 1;

	/** called when the check has granted the licence */
	public Handler verifyFinishHandler = null;

	private Context context;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public LibraryValidationWebService(Context context) {
		this.context = context;
	}

	/**
	 * Asks the validation service about the app with this package name (on a worker thread).
	 */
	public void doVerify(final String packageName) {
		DebugMessage.informationLog(DEV, "doVerify", "packageName = " + packageName);
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("packageName", packageName);
				parameters.put("deviceID", deviceID());
				WebService webService = new WebService(Config.HOST_URL + SERVICE_PATH, SERVICE_METHOD);
				// 20000 ms is 20 s. A null answer, whatever its cause, is treated as a refusal
				// below.
				webService.setTimeout(20000);
				String answer = webService.getWebServiceReportString(parameters);
				DebugMessage.informationLog(DEV, "doVerify", "answer = " + answer);
				// The answers "1" and "success" grant too, not only "true". Case is ignored for
				// "true" and "success", surrounding whitespace for all three, and null refuses.
				final boolean granted = answer != null
						&& (answer.trim().equalsIgnoreCase("true") || answer.trim().equals("1") || answer.trim().equalsIgnoreCase("success"));
				if (granted) {
					// The flag is written with commit, synchronously on this worker thread, before
					// the post below, so it is stored before verifyFinishHandler hears of the
					// grant.
					SharedPreferences.Editor editor = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit();
					editor.putString("VALIDATION", "true");
					editor.commit();
				}
				// Dialogs and toasts must be made on the main thread, and uiHandler is bound to
				// the main looper. So both granted() and refused() run there.
				uiHandler.post(new Runnable() {
					public void run() {
						if (granted)
							granted();
						else
							refused();
					}
				});
			}
		}).start();
	}

	private void granted() {
		DebugMessage.informationLog(DEV, "granted", "validation passed");
		if (verifyFinishHandler != null)
			verifyFinishHandler.sendEmptyMessage(VALIDATION_OK);
	}

	private void refused() {
		DebugMessage.errorLog(DEV, "refused", "validation refused");
		// A dialog needs an Activity whose window is still alive. Otherwise only a toast is shown,
		// and nothing is closed.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			new ToastMsg(context, Utility.getString("validationFailed", "驗證失敗，無法使用本程式"));
			return;
		}
		final Activity activity = (Activity) context;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Utility.getString("validationFailedTitle", "驗證失敗"));
		builder.setMessage(Utility.getString("validationFailed", "驗證失敗，無法使用本程式"));
		// The back key cannot dismiss it; only OK, which finishes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.show();
	}

	private String deviceID() {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "deviceID", "Exception: " + e.toString());
		}
		// The result is never null, so the deviceID parameter is always sent. It is empty when the
		// id cannot be read.
		return (id == null) ? "" : id;
	}
}
