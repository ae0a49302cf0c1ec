// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.common.api;

/** A failed Play services call, with its status code (for example 12501, sign-in cancelled). */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApiException(int statusCode, String message) {
		super(statusCode + ": " + message);
	}
}
