/*
 * A Handler subclass whose handleMessage reads the message's what code but takes no action on it.
 */
package jalsanor.hamastars.ebook.utility;

import android.os.Handler;
import android.os.Message;

public class MyHandler extends Handler {
	private final int LOGIN_OK = 1;
	private final int LOGIN_CANCEL = 2;

	@Override
	public void handleMessage(Message msg) {
		int what = msg.what;
	}
	
}
