// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}
