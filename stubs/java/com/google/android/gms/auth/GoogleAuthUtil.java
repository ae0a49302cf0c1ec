// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.auth;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

/**
 * OAuth access tokens for the signed-in account (google-api-client-android's GoogleAccountCredential
 * calls these). A token is made up the first time an account asks for a scope and kept with the
 * signed-in account, so it is given again until clearToken or a sign-out. An account that is not
 * signed in must sign in first.
 */
public final class GoogleAuthUtil {
	private static final String TOKEN_KEY = "token:";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		SharedPreferences preferences = context.getSharedPreferences(GoogleSignIn.PREFERENCES, Context.MODE_PRIVATE);
		if (accountName == null || !accountName.equals(preferences.getString(GoogleSignIn.EXTRA_EMAIL, null)))
			throw new UserRecoverableAuthException("NeedPermission", new Intent(GoogleSignInClient.ACTION_SIGN_IN));
		String key = TOKEN_KEY + accountName + " " + scope;
		String token = preferences.getString(key, null);
		if (token == null) {
			// Made up locally; the real GoogleAuthUtil gets the access token from Google's
			// servers.
			token = "ya29." + UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, token).commit();
		}
		return token;
	}

	/** Forgets a token, so that the next getToken gives a new one. */
	public static void clearToken(Context context, String token) throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
		SharedPreferences preferences = context.getSharedPreferences(GoogleSignIn.PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
			if (entry.getKey().startsWith(TOKEN_KEY) && entry.getValue().equals(token))
				editor.remove(entry.getKey());
		editor.commit();
	}
}
