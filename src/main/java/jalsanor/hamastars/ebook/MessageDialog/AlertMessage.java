package jalsanor.hamastars.ebook.MessageDialog;

import android.app.AlertDialog;
import android.content.Context;

import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * 訊息視窗
 *
 * A message box with a title. The caller sets the title, calls createAlertDialog and then adds its
 * buttons to the builder that getAlertDialog returns and shows it, for example
 * <pre>
 * AlertMessage message = new AlertMessage(context);
 * message.setTitle("...");
 * message.createAlertDialog();
 * message.getAlertDialog().setPositiveButton("OK", listener);
 * message.getAlertDialog().show();
 * </pre>
 * release closes the dialog that the builder showed and drops the builder, so getAlertDialog
 * returns null until createAlertDialog is called again.
 */
public class AlertMessage {
	private static final String DEV = "AlertMessage";

	private Context context;
	private String title = "";
	private AlertBuilder builder = null;

	public AlertMessage(Context context) {
		this.context = context;
	}

	/**
	 * The title of the next dialog; a dialog already created takes it at once.
	 */
	public void setTitle(String title) {
		// A null title is kept as an empty one.
		this.title = (title == null) ? "" : title;
		if (builder != null)
			builder.setTitle(this.title);
	}

	/**
	 * Starts a new dialog with the current title. A dialog still shown from an earlier builder
	 * stays open until it is closed or released.
	 */
	public void createAlertDialog() {
		DebugMessage.functionLog(DEV, "createAlertDialog");
		// The dialog shown by the old builder is carried over, so release can still close it.
		AlertDialog shownDialog = (builder != null) ? builder.shownDialog : null;
		builder = new AlertBuilder(context);
		builder.shownDialog = shownDialog;
		builder.setTitle(title);
	}

	/**
	 * The builder of the current dialog, or null before createAlertDialog and after release.
	 */
	public AlertDialog.Builder getAlertDialog() {
		return builder;
	}

	/**
	 * Closes the dialog if it is still shown and forgets it.
	 */
	public void release() {
		DebugMessage.functionLog(DEV, "release");
		// Only the last dialog that was created is remembered. An earlier one replaced by a later
		// create is not closed here.
		if (builder != null && builder.shownDialog != null) {
			try {
				if (builder.shownDialog.isShowing())
					builder.shownDialog.dismiss();
			} catch (Exception e) {
				// The window of the dialog may already be gone with its activity.
				DebugMessage.errorLog(DEV, "release", "Exception: " + e.toString());
			}
		}
		// The builder is dropped even when dismiss failed.
		builder = null;
	}

	/**
	 * A builder that remembers the dialog it creates (show() creates it), so release can close it.
	 */
	private static class AlertBuilder extends AlertDialog.Builder {
		AlertDialog shownDialog = null;

		AlertBuilder(Context context) {
			super(context);
		}

		@Override
		public AlertDialog create() {
			// Builder.show() calls create(), so this catches dialogs made by show as well.
			shownDialog = super.create();
			return shownDialog;
		}
	}
}
