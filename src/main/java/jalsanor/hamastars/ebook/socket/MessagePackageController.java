package jalsanor.hamastars.ebook.socket;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * 送出同步封包：hands a MessagePackage to the sync service (ServiceManager), which writes it to
 * the server as it is. The service listens for the broadcast Config.PackageName +
 * "SERVICE_RECEIVER" with the frame in the extra "MessagePackgaeByte" (spelt so in
 * ServiceManager). When the service is not running nothing receives it, and the package is
 * dropped, as a message to a closed connection is.
 */
public class MessagePackageController {
	static final String DEV = "MessagePackageController";

	public static void sendMessageToServer(Context context, MessagePackage messagePackage) {
		if (context == null || messagePackage == null) {
			Log.e(DEV, "sendMessageToServer without context or package");
			return;
		}
		// The package is still broadcast when the service is down, so this log line is the only
		// sign that it was lost.
		if (!ServiceManager.isRunning)
			Log.d(DEV, "sync service is not running; the package goes nowhere");

		Intent intent = new Intent(Config.PackageName + "SERVICE_RECEIVER");
		// only this app's own service may read the frame
		intent.setPackage(context.getPackageName());
		// The frame is serialised here, once, so the service gets bytes and never touches the
		// MessagePackage object.
		intent.putExtra("MessagePackgaeByte", messagePackage.ToBytes());
		context.sendBroadcast(intent);
	}
}
