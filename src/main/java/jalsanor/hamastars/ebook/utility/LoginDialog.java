package jalsanor.hamastars.ebook.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * 登入對話框
 *
 * Asks for account and password. OK puts them into GlobalSetting.Account / PassWord and sends
 * LOGIN_OK (what = 1) to the handler, which does the login (LoginThread); cancel sends
 * LOGIN_CANCEL (what = 2). NormalDialog builds the usual dialog with a title, CustomDialog one in
 * the app's own look; showLoginDialog shows the one built last (the usual one when none was
 * built). The account field starts with the account used last.
 */
public class LoginDialog {
	private static final String DEV = "LoginDialog";

	public static final int LOGIN_OK = 1;
	public static final int LOGIN_CANCEL = 2;

	private Context context;
	private Handler handler = null;
	private Dialog dialog = null;
	/**
	 * createFields replaces these fields. After a second dialog is built, confirm reads the fields
	 * of the one built last.
	 */
	private EditText accountField;
	private EditText passwordField;
	/** true once OK or cancel has answered, so the dialog answers once */
	private boolean answered = false;

	public LoginDialog(Context context) {
		this.context = context;
	}

	/** The handler that gets LOGIN_OK or LOGIN_CANCEL. */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Builds the usual login dialog.
	 *
	 * @param title the dialog's title; null gives the standard login title
	 */
	public void NormalDialog(String title) {
		LinearLayout fields = createFields();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title != null ? title : Utility.getString("loginTitle", "登入"));
		builder.setView(fields);
		builder.setCancelable(true);
		// No listener is given here. The button only exists once the dialog is shown, and a
		// builder listener would be followed by automatic dismissal even for an empty account.
		builder.setPositiveButton(Utility.getString("okMsg", "確定"), null);
		builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// The AlertDialog dismisses itself after this; dismissal does not call the cancel
				// listener, so LOGIN_CANCEL is sent once.
				cancel();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				// OK closes the dialog only when an account is given
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						confirm();
					}
				});
			}
		});
		setDialog(alertDialog);
	}

	/**
	 * Builds the login dialog in the app's own look: a title bar, the two fields and the two
	 * buttons, without the system's dialog frame.
	 */
	public void CustomDialog() {
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int padding = (int) (12 * ratio);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		TextView titleView = new TextView(context);
		titleView.setText(Utility.getString("loginTitle", "登入"));
		titleView.setTextSize(22f);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setTextColor(Color.WHITE);
		titleView.setBackgroundColor(Color.rgb(0x48, 0x86, 0xc8));
		titleView.setGravity(Gravity.CENTER);
		titleView.setPadding(padding, padding, padding, padding);
		layout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		layout.addView(createFields(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setPadding(padding, 0, padding, padding);
		Button cancelButton = new Button(context);
		cancelButton.setText(Utility.getString("cancelMsg", "取消"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
				// cancel() runs first so answered is set. dismiss() does not fire the cancel
				// listener, so only one LOGIN_CANCEL goes out.
				dismiss();
			}
		});
		Button okButton = new Button(context);
		okButton.setText(Utility.getString("okMsg", "確定"));
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm();
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		buttons.addView(cancelButton, buttonParams);
		buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Dialog customDialog = new Dialog(context);
		// The system title is removed; titleView above stands in for it.
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setContentView(layout);
		customDialog.setCancelable(true);
		setDialog(customDialog);
	}

	/**
	 * Shows the login dialog.
	 */
	public void showLoginDialog() {
		DebugMessage.functionLog(DEV, "showLoginDialog");
		if (dialog == null)
			NormalDialog(null);
		// Resetting lets a dialog shown again answer again. Without it, OK on a second showing
		// would send nothing.
		answered = false;
		dialog.show();
	}

	private void setDialog(Dialog newDialog) {
		dialog = newDialog;
		// The back key or a touch outside (both dialogs are cancelable) counts as cancel.
		// Dismissal after OK does not reach this listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				cancel();
			}
		});
	}

	private LinearLayout createFields() {
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int padding = (int) (12 * ratio);
		LinearLayout fields = new LinearLayout(context);
		fields.setOrientation(LinearLayout.VERTICAL);
		fields.setPadding(padding, padding, padding, padding);

		TextView accountLabel = new TextView(context);
		accountLabel.setText(Utility.getString("account", "帳號"));
		fields.addView(accountLabel);
		accountField = new EditText(context);
		accountField.setSingleLine(true);
		accountField.setInputType(InputType.TYPE_CLASS_TEXT);
		accountField.setText(lastAccount());
		fields.addView(accountField);

		TextView passwordLabel = new TextView(context);
		passwordLabel.setText(Utility.getString("password", "密碼"));
		fields.addView(passwordLabel);
		passwordField = new EditText(context);
		passwordField.setSingleLine(true);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		fields.addView(passwordField);
		return fields;
	}

	/** The account in use, else the one the last successful login saved. */
	private String lastAccount() {
		// The account in memory wins over the saved one; an empty one counts as unset.
		if (GlobalSetting.Account != null && !GlobalSetting.Account.equals(""))
			return GlobalSetting.Account;
		return context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).getString("Account", "");
	}

	private void confirm() {
		// The account is trimmed, but the password is taken as typed, so spaces in it are kept.
		String account = accountField.getText().toString().trim();
		String password = passwordField.getText().toString();
		// This is checked before answered, so an empty account keeps the dialog open and still
		// able to answer.
		if (account.equals("")) {
			new ToastMsg(context, Utility.getString("inputAccountMsg", "請輸入帳號"));
			return;
		}
		// This guards against a second tap arriving before the dialog is gone.
		if (answered)
			return;
		answered = true;
		// These are set before the message is sent, so the handler reads the new values.
		GlobalSetting.Account = account;
		GlobalSetting.PassWord = password;
		dismiss();
		if (handler != null)
			handler.sendEmptyMessage(LOGIN_OK);
	}

	private void cancel() {
		if (answered)
			return;
		answered = true;
		// Without a handler, cancel still marks the dialog answered, and a later OK does nothing
		// until the dialog is shown again.
		if (handler != null)
			handler.sendEmptyMessage(LOGIN_CANCEL);
	}

	private void dismiss() {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "dismiss", "Exception: " + e.toString());
		}
	}
}
