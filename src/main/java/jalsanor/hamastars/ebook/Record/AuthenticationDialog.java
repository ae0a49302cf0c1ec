/*
 * Asks for an account and password when a practice ends, then closes the current RecordOperation
 * one of two ways. initial takes the operation from Main.controller and shows a dialog that cannot
 * be cancelled. Each button first dismisses the dialog through release, then closeRecord ends the
 * practice and writes it to the book folder. Only the upload path with a non-empty account also
 * sends the XML, on a background thread, and reports the result in a toast on the UI thread.
 */
package jalsanor.hamastars.ebook.Record;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

/**
 * 操作記錄的身分確認：練習結束時(Controller.endRecord)詢問帳號與密碼，把這次的操作記錄送到伺服器。
 *
 * 「上傳」：the practice is closed (RecordOperation.recordAtFinalNewOP), the account and password
 * go into Record_A (LoginID, PassWord), the record is saved in the book folder and sent with SOAP
 * {Config.SyncExamWebService} InsertDCExamByString, parameter doc = RecordOperation.getXmlString();
 * the answer "Error..." is a failure. 「取消」：the record is closed and only saved in the book
 * folder. The fields start with the logged-in account.
 */
public class AuthenticationDialog {
	private static final String DEV = "AuthenticationDialog";
	/**
	 * Used for the views, the dialog and the toasts; upload results are only shown when it is an
	 * Activity.
	 */
	private Context context;

	/** 對話框；initial 建立，release 清除 */
	public AlertDialog.Builder builder = null;
	/**
	 * The shown dialog, kept so release can dismiss it.
	 */
	private AlertDialog dialog = null;

	public AuthenticationDialog(Context context) {
		this.context = context;
	}

	public void initial() {
		// The operation is captured once as final, so both buttons close the record that was
		// current when the dialog opened, even if the controller's field changes later.
		final RecordOperation recordOperation = (Main.controller != null) ? Main.controller.recordOperation : null;
		// Without a controller or a record, no dialog appears and nothing is saved.
		if (recordOperation == null) {
			DebugMessage.errorLog(DEV, "initial", "沒有操作記錄");
			return;
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp converted to pixels; at density 2 this gives 32 px at the sides and 16 px on top.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding / 2, padding, 0);

		TextView accountLabel = new TextView(context);
		accountLabel.setText(Utility.getString("account", "帳號"));
		layout.addView(accountLabel);
		final EditText accountEdit = new EditText(context);
		accountEdit.setSingleLine(true);
		accountEdit.setText(GlobalSetting.Account);
		layout.addView(accountEdit);

		TextView passwordLabel = new TextView(context);
		passwordLabel.setText(Utility.getString("password", "密碼"));
		layout.addView(passwordLabel);
		final EditText passwordEdit = new EditText(context);
		passwordEdit.setSingleLine(true);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setText(GlobalSetting.PassWord);
		layout.addView(passwordEdit);

		builder = new AlertDialog.Builder(context);
		builder.setTitle(Utility.getString("uploadOperationRecord", "上傳操作記錄"));
		builder.setView(layout);
		// With cancel disabled, the dialog can only be left through a button, and both buttons
		// close and save the record.
		builder.setCancelable(false);
		builder.setPositiveButton(Utility.getString("upload", "上傳"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The account is trimmed, but the password is taken exactly as typed.
				String account = accountEdit.getText().toString().trim();
				String password = passwordEdit.getText().toString();
				// The dialog is dismissed before saving and uploading, so it does not stay on
				// screen during that work.
				release();
				// An empty account still closes and saves the record, but without LoginID or
				// PassWord and with no upload.
				if (account.equals("")) {
					new ToastMsg(context, Utility.getString("noAccount", "請輸入帳號"));
					closeRecord(recordOperation, null, null);
					return;
				}
				closeRecord(recordOperation, account, password);
				// getXmlString runs after closeRecord, so the uploaded XML carries the closing
				// step, EndTime, Status 1 and the account.
				upload(recordOperation.getXmlString());
			}
		});
		builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				release();
				closeRecord(recordOperation, null, null);
				new ToastMsg(context, Utility.getString("recordSaved", "操作記錄已儲存"));
			}
		});
		dialog = builder.show();
	}

	/**
	 * 結束這次練習並存檔；有帳號時記在 Record_A
	 */
	private void closeRecord(RecordOperation recordOperation, String account, String password) {
		// The closing step, EndTime and Status are recorded first, then the account is stored and
		// finally the file is written.
		recordOperation.recordAtFinalNewOP();
		if (account != null) {
			// Index 0 is the single practice map that RecordOperation.clean puts into Record_A.
			HashMap<String, String> practice = recordOperation.Record_A_array.get(0).get("Record_A_Dictionary");
			practice.put("LoginID", account);
			practice.put("PassWord", password);
		}
		recordOperation.saveRecord();
	}

	private void upload(final String xml) {
		// The SOAP call runs on its own thread because Android does not allow network access on
		// the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				WebService webService = new WebService(Config.SyncExamWebService, "InsertDCExamByString");
				String answer = webService.getWebServiceReportString("doc", xml);
				DebugMessage.informationLog(DEV, "upload", "answer=" + answer);
				// A null answer or one starting with "Error" counts as a failure; any other answer
				// counts as success.
				final boolean isSuccess = answer != null && !answer.startsWith("Error");
				// Toasts must be shown on the UI thread, so the result is posted through the
				// activity; with any other context nothing is shown.
				if (context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isSuccess)
								new ToastMsg(context, Utility.getString("uploadSuccess", "上傳成功"));
							else
								new ToastMsg(context, Utility.getString("uploadFailed", "上傳失敗"));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Can be called more than once: the null and isShowing checks skip the dismiss, and both
	 * references are dropped each time.
	 */
	public void release() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
		builder = null;
	}
}
