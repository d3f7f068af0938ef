// Stand-in for GoogleAuthUtil (Google Play services, which these machines lack): OAuth2 access
// tokens from a stand-in token service. A signed-in account that granted the scope gets a random
// token (the same one until it is cleared); otherwise consent is needed. Tokens live in the
// stand-in's SharedPreferences and grant nothing anywhere.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("gms_signin_standin", Context.MODE_PRIVATE);
    }

    /** scope is "oauth2:" followed by space-separated scope URIs. */
    public static synchronized String getToken(Context ctx, Account account, String scope) throws UserRecoverableAuthException {
        // Runs on any thread here; the real getToken throws IllegalStateException on the main
        // thread.
        SharedPreferences p = prefs(ctx);
        ArrayList<String> demanats = new ArrayList<>(Arrays.asList(scope.replaceFirst("^oauth2:", "").trim().split("\\s+")));
        Set<String> granted = p.getStringSet("scopes", null);
        if (!account.name.equals(p.getString("account", null)) || granted == null || !granted.containsAll(demanats)) {
            Intent consent = new Intent(ctx, SignInStandInActivity.class)
                .putExtra(SignInStandInActivity.EXTRA_ACCOUNT, account.name)
                .putStringArrayListExtra(SignInStandInActivity.EXTRA_SCOPES, demanats);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        String clau = "token|" + account.name + "|" + scope;
        String token = p.getString(clau, null);
        if (token == null) {
            byte[] b = new byte[24];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder("standin-");
            for (byte x : b) sb.append(String.format("%02x", x));
            token = sb.toString();
            p.edit().putString(clau, token).commit();
        }
        return token;
    }

    public static synchronized void clearToken(Context ctx, String token) {
        SharedPreferences p = prefs(ctx);
        SharedPreferences.Editor ed = p.edit();
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (e.getKey().startsWith("token|") && token.equals(e.getValue())) ed.remove(e.getKey());
        }
        ed.commit();
    }
}
