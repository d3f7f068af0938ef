// Stand-in for Google Sign-In (Google Play services, which these machines lack): the sign-in
// client, whose intent opens the stand-in sign-in activity with the requested scopes.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInStandInActivity.class)
            .putStringArrayListExtra(SignInStandInActivity.EXTRA_SCOPES, options.scopes);
    }
}
