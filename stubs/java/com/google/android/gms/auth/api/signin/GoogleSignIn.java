// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Reads the account out of a sign-in result and keeps it (in the app's SharedPreferences
 * "com.google.android.gms.signin") until GoogleSignInClient.signOut(), so that
 * getLastSignedInAccount returns it.
 */
public final class GoogleSignIn {
	private static final String TAG = "GoogleSignIn";
	/** Result Intent extras that carry the chosen account. */
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_ID_TOKEN = "idToken";
	/** Also read by GoogleAuthUtil. */
	public static final String PREFERENCES = "com.google.android.gms.signin";
	private static final int SIGN_IN_CANCELLED = 12501;

	private static Context applicationContext;

	private GoogleSignIn() {
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		applicationContext = activity.getApplicationContext();
		return new GoogleSignInClient(applicationContext, options);
	}

	/** The account in a sign-in result; a result without one (cancelled) fails with ApiException 12501. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
		if (email == null || email.isEmpty())
			return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"));
		String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
		// Unlike Play services, which keeps the account whether or not a client was made, this
		// stub keeps it only after getClient has run in this process.
		if (applicationContext != null)
			preferences(applicationContext).edit().putString(EXTRA_EMAIL, email).putString(EXTRA_ID_TOKEN, idToken).commit();
		else
			Log.w(TAG, "no client was made, so the account is not kept");
		return Tasks.forResult(new GoogleSignInAccount(email, idToken));
	}

	/** The account kept from the last sign-in, or null after a sign-out. */
	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		SharedPreferences preferences = preferences(context);
		String email = preferences.getString(EXTRA_EMAIL, null);
		if (email == null)
			return null;
		return new GoogleSignInAccount(email, preferences.getString(EXTRA_ID_TOKEN, null));
	}
}
