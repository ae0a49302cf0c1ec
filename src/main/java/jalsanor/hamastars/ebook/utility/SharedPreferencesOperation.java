package jalsanor.hamastars.ebook.utility;

import android.content.Context;
import android.content.SharedPreferences;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * Values kept in the app's preferences file (Config.sharedPreferenceName).
 */
public class SharedPreferencesOperation {

	private static final String VALIDATION_DATE_KEY = "ValidationDate";

	/**
	 * The expiry date last returned by the validation service, or "" when none was saved.
	 */
	public static String loadValidationDate(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		// An absent key and a saved empty string both give "", so the two cannot be told apart
		// here.
		return sp.getString(VALIDATION_DATE_KEY, "");
	}

	/**
	 * Saves the expiry date as the service returned it (a null answer removes the saved date).
	 */
	public static void saveValidationDate(Context context, String date) {
		SharedPreferences sp = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (date == null)
			editor.remove(VALIDATION_DATE_KEY);
		else
			editor.putString(VALIDATION_DATE_KEY, date);
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		editor.commit();
	}
}
