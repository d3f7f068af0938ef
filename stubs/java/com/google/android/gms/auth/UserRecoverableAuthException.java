// Stand-in for GoogleAuthUtil (Google Play services, which these machines lack): a token the
// user must first consent to; getIntent() opens the stand-in consent screen.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Real one extends GoogleAuthException.
 */
public class UserRecoverableAuthException extends Exception {
    private final Intent intent;

    public UserRecoverableAuthException(String msg, Intent intent) {
        super(msg);
        this.intent = intent;
    }

    public Intent getIntent() { return intent; }
}
