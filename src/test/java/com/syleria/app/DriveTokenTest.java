/*
 * Checks the driveToken and driveClearToken calls of the AudioBackground plugin against accounts
 * added through Robolectric's AccountManager shadow. With no Google account, the silent call needs
 * consent and the interactive one ends cancelled. With an account, a silent call returns the token
 * the interactive call got, until driveClearToken drops it; after that a different token is
 * issued.
 */
package com.syleria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** driveToken / driveClearToken on the stand-in sign-in service. */
@RunWith(RobolectricTestRunner.class)
public class DriveTokenTest {
    private WebPage page;

    @Before public void obre() throws Exception { page = WebPage.open(); }

    @After public void tanca() { page.close(); }

    /** Calls driveToken; the page's host runs a sign-in screen it opens and hands its result back. */
    private JSONObject driveToken(boolean interactive) throws Exception {
        return page.call("AudioBackground", "driveToken", new JSONObject().put("interactive", interactive));
    }

    @Test public void noGoogleAccount() throws Exception {
        JSONObject r = driveToken(false);
        assertFalse(r.getBoolean("success"));
        assertEquals("need_consent", r.getJSONObject("error").getString("message"));
        r = driveToken(true);
        assertFalse(r.getBoolean("success"));
        assertEquals("cancelled", r.getJSONObject("error").getString("message"));
    }

    @Test public void signInSilentAndClear() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
            .addAccount(new Account("ana@example.com", "com.google"));
        JSONObject d = driveToken(true).getJSONObject("data");
        String token = d.getString("token");
        assertEquals("ana@example.com", d.getString("email"));
        assertFalse(token.isEmpty());

        d = driveToken(false).getJSONObject("data");
        assertEquals(token, d.getString("token"));

        // Clearing the token makes the next silent call fetch a new one rather than return the old
        // one.
        assertTrue(page.call("AudioBackground", "driveClearToken", new JSONObject().put("token", token)).getBoolean("success"));
        String nou = driveToken(false).getJSONObject("data").getString("token");
        assertNotEquals(token, nou);
    }
}
