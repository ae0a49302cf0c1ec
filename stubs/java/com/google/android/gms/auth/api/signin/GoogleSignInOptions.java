// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.common.api.Scope;

/** What a sign-in asks for: the e-mail address, an ID token for a server, extra scopes. */
public class GoogleSignInOptions {
	/**
	 * Asks for nothing here; the real DEFAULT_SIGN_IN already requests the user ID and basic
	 * profile.
	 */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, new ArrayList<Scope>());

	final boolean emailRequested;
	final String serverClientId;
	final List<Scope> scopes;

	private GoogleSignInOptions(boolean emailRequested, String serverClientId, List<Scope> scopes) {
		this.emailRequested = emailRequested;
		this.serverClientId = serverClientId;
		this.scopes = scopes;
	}

	public static final class Builder {
		private boolean emailRequested;
		private String serverClientId;
		private final List<Scope> scopes;

		public Builder(GoogleSignInOptions options) {
			emailRequested = options.emailRequested;
			serverClientId = options.serverClientId;
			scopes = new ArrayList<Scope>(options.scopes);
		}

		public Builder requestEmail() {
			emailRequested = true;
			return this;
		}

		public Builder requestIdToken(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			this.scopes.add(scope);
			this.scopes.addAll(Arrays.asList(scopes));
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(emailRequested, serverClientId, new ArrayList<Scope>(scopes));
		}
	}
}
