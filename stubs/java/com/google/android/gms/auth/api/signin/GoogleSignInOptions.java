// Stand-in for Google Sign-In (Google Play services, which these machines lack): what a sign-in
// asks for, here just the scopes (the email always comes with the account).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>());

    final ArrayList<String> scopes;

    private GoogleSignInOptions(ArrayList<String> scopes) { this.scopes = scopes; }

    public static class Builder {
        private final ArrayList<String> scopes;

        public Builder(GoogleSignInOptions base) { scopes = new ArrayList<>(base.scopes); }

        /**
         * No-op here; the real builder requests the email scope.
         */
        public Builder requestEmail() { return this; }

        public Builder requestScopes(Scope scope) {
            if (!scopes.contains(scope.toString())) scopes.add(scope.toString());
            return this;
        }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes); }
    }
}
