// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.auth;

import android.content.Intent;

/** An auth failure the user can resolve by going through the Activity that getIntent() starts. */
public class UserRecoverableAuthException extends GoogleAuthException {
	private static final long serialVersionUID = 1L;
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
