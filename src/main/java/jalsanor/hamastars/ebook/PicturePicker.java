package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 選取圖片：the app's picture picker, started with &lt;package&gt;.ACTION_PICK (one picture: import a
 * picture, erase a picture) or &lt;package&gt;.ACTION_MULTIPLE_PICK (several: the 360-degree picture,
 * the picture scroll, the slideshow). The system's picker chooses the pictures, and what it chose
 * is handed back as this picker's result: one picture as the data, several as the ClipData
 * (Main.onActivityResult reads both).
 */
public class PicturePicker extends Activity {
	private static final int REQUEST_PICTURES = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// after a restart the system's picker is open already
		if (savedInstanceState != null)
			return;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Only an action ending in ".ACTION_MULTIPLE_PICK" asks for several pictures; any other
		// action, or none, picks one.
		if (getIntent().getAction() != null && getIntent().getAction().endsWith(".ACTION_MULTIPLE_PICK"))
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		try {
			startActivityForResult(Intent.createChooser(intent, Utility.getString("selectPicture", "選擇圖片")), REQUEST_PICTURES);
		} catch (ActivityNotFoundException e) {
			// When no app can pick pictures, the caller gets a cancel at once instead of an empty
			// screen.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data counts as cancelled.
		if (resultCode == RESULT_OK && data != null) {
			Intent result = new Intent();
			result.setData(data.getData());
			result.setClipData(data.getClipData());
			// Passes the read grant on, so the caller can open the picked content URIs.
			result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
