// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Starts a sign-in and signs out. The sign-in Intent names what is asked for in its extras; whoever
 * answers it (the Play services app on a device, the test under Robolectric) returns the chosen
 * account in the result Intent's extras GoogleSignIn.EXTRA_EMAIL and GoogleSignIn.EXTRA_ID_TOKEN.
 */
public class GoogleSignInClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
	public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
	public static final String EXTRA_SCOPES = "scopes";

	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		this.context = context;
		this.options = options;
	}

	public Intent getSignInIntent() {
		ArrayList<String> scopes = new ArrayList<String>();
		for (Scope scope : options.scopes)
			scopes.add(scope.toString());
		Intent intent = new Intent(ACTION_SIGN_IN);
		intent.putExtra(EXTRA_REQUEST_EMAIL, options.emailRequested);
		intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
		intent.putStringArrayListExtra(EXTRA_SCOPES, scopes);
		return intent;
	}

	/** Forgets the signed-in account (and the access tokens given for it). */
	public Task<Void> signOut() {
		GoogleSignIn.preferences(context).edit().clear().commit();
		return Tasks.forResult(null);
	}
}
