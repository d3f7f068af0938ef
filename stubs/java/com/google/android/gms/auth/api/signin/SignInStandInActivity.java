// Stand-in for Google Sign-In (Google Play services, which these machines lack): the sign-in
// and consent screen. It signs in the device's first Google account (or the one named by
// EXTRA_ACCOUNT, for consent) with the requested scopes and answers RESULT_OK with the account
// and scopes as extras; with no such account it answers RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SignInStandInActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_SCOPES = "scopes";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String demanat = getIntent().getStringExtra(EXTRA_ACCOUNT);
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        if (scopes == null) scopes = new ArrayList<>();
        Account acc = null;
        if (demanat != null) {
            acc = GoogleSignIn.compte(this, demanat);
        } else {
            Account[] comptes = AccountManager.get(this).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE);
            if (comptes.length > 0) acc = comptes[0];
        }
        if (acc == null) {
            setResult(RESULT_CANCELED);
        } else {
            GoogleSignIn.desa(this, acc.name, scopes);
            setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_ACCOUNT, acc.name)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes));
        }
        finish();
    }
}
