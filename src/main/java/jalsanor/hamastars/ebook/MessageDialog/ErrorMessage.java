package jalsanor.hamastars.ebook.MessageDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 錯誤訊息視窗
 *
 * An error message with one OK button. The reader keeps it in Controller.errorMessageDialog
 * (setErrorMessageDialog) and shows it with show(); its OK listener (ClickFunction.MessageOnly)
 * calls release, which closes the dialog.
 */
public class ErrorMessage {
	private static final String DEV = "ErrorMessage";

	private Context context;
	private String message;
	private DialogInterface.OnClickListener okListener;
	private AlertDialog dialog = null;

	/**
	 * @param message the error text
	 * @param okListener called by the OK button (null: OK only closes the dialog)
	 */
	public ErrorMessage(Context context, String message, DialogInterface.OnClickListener okListener) {
		this.context = context;
		this.message = (message == null) ? "" : message;
		this.okListener = okListener;
	}

	/**
	 * Shows the message; a second call while it is shown does nothing.
	 */
	public void show() {
		DebugMessage.functionLog(DEV, "show");
		// A shown message is not stacked a second time.
		if (dialog != null && dialog.isShowing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utility.getString("errorMsg", "錯誤"));
		builder.setMessage(message);
		// The back key and a touch outside do not close it; only OK does.
		builder.setCancelable(false);
		// With a null listener the button still closes the dialog.
		builder.setPositiveButton(Utility.getString("okMsg", "確定"), okListener);
		// show() creates and shows the dialog; it is kept so release can close it.
		dialog = builder.show();
	}

	/**
	 * Closes the message if it is still shown.
	 */
	public void release() {
		DebugMessage.functionLog(DEV, "release");
		if (dialog != null) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				DebugMessage.errorLog(DEV, "release", "Exception: " + e.toString());
			}
			// The dialog is forgotten even when dismiss threw, so the next show builds a new one.
			dialog = null;
		}
	}
}
