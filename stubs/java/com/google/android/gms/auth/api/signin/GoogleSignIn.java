// Stand-in for Google Sign-In (Google Play services, which these machines lack): a stand-in
// sign-in service over the device's Google accounts (AccountManager, type com.google). The
// signed-in account and its granted scopes live in this stand-in's SharedPreferences; no real
// credential is kept.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    private static final int CANCELLED = 12501;

    private GoogleSignIn() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("gms_signin_standin", Context.MODE_PRIVATE);
    }

    /** Signs in email with these scopes added to what it granted before (the sign-in activity). */
    static void desa(Context ctx, String email, List<String> scopes) {
        SharedPreferences p = prefs(ctx);
        Set<String> granted = new HashSet<>();
        if (email.equals(p.getString("account", null))) granted.addAll(p.getStringSet("scopes", new HashSet<>()));
        granted.addAll(scopes);
        p.edit().putString("account", email).putStringSet("scopes", granted).apply();
    }

    /** The device's Google account of that name, or null once it has been removed. */
    static Account compte(Context ctx, String email) {
        for (Account a : AccountManager.get(ctx).getAccountsByType(ACCOUNT_TYPE)) {
            if (a.name.equals(email)) return a;
        }
        return null;
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String email = p.getString("account", null);
        if (email == null || compte(ctx, email) == null) return null;
        return new GoogleSignInAccount(email, new HashSet<>(p.getStringSet("scopes", new HashSet<>())));
    }

    public static boolean hasPermissions(GoogleSignInAccount acc, Scope scope) {
        return acc != null && acc.scopes.contains(scope.toString());
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_ACCOUNT);
        List<String> scopes = data == null ? null : data.getStringArrayListExtra(SignInStandInActivity.EXTRA_SCOPES);
        if (email == null) return new Task<>(null, new ApiException(CANCELLED));
        return new Task<>(new GoogleSignInAccount(email, new HashSet<>(scopes == null ? List.of() : scopes)), null);
    }
}
