// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/** A signed-in Google account. */
public class GoogleSignInAccount {
	private final String email;
	private final String idToken;

	GoogleSignInAccount(String email, String idToken) {
		this.email = email;
		this.idToken = idToken;
	}

	public Account getAccount() {
		return new Account(email, "com.google");
	}

	public String getEmail() {
		return email;
	}

	public String getIdToken() {
		return idToken;
	}
}
