// Stand-in for Google Sign-In (Google Play services, which these machines lack): a signed-in
// Google account of the device and the scopes it granted.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.Set;

public class GoogleSignInAccount {
    private final Account account;
    final Set<String> scopes;

    GoogleSignInAccount(String email, Set<String> scopes) {
        this.account = new Account(email, GoogleSignIn.ACCOUNT_TYPE);
        this.scopes = scopes;
    }

    public Account getAccount() { return account; }
}
