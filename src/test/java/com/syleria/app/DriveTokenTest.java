package com.syleria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** driveToken / driveClearToken on the stand-in sign-in service. */
@RunWith(RobolectricTestRunner.class)
public class DriveTokenTest {
    private WebPage page;

    @Before public void obre() throws Exception { page = WebPage.open(); }

    @After public void tanca() { page.close(); }

    /** Calls driveToken; a sign-in screen it opens is run as the host would and its result handed back. */
    private JSONObject driveToken(boolean interactive, boolean expectScreen) throws Exception {
        ShadowActivity app = shadowOf(page.activity());
        while (app.getNextStartedActivityForResult() != null) { } // what the app asked for at start (permissions)
        String id = page.send("AudioBackground", "driveToken", new JSONObject().put("interactive", interactive));
        page.until(() -> reply(id) != null || app.peekNextStartedActivityForResult() != null, 5000);
        ShadowActivity.IntentForResult started = app.getNextStartedActivityForResult();
        assertEquals(expectScreen, started != null);
        if (started != null) {
            assertEquals(SignInStandInActivity.class.getName(), started.intent.getComponent().getClassName());
            ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInStandInActivity.class, started.intent).setup().get());
            app.receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
        }
        page.until(() -> reply(id) != null, 5000);
        return reply(id);
    }

    private JSONObject reply(String id) {
        for (String s : page.scripts) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject m = new JSONObject(s.substring(28, s.length() - 1));
                if (id.equals(m.optString("callbackId"))) return m;
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(s, e);
            }
        }
        return null;
    }

    @Test public void noGoogleAccount() throws Exception {
        JSONObject r = driveToken(false, false);
        assertFalse(r.getBoolean("success"));
        assertEquals("need_consent", r.getJSONObject("error").getString("message"));
        r = driveToken(true, true);
        assertFalse(r.getBoolean("success"));
        assertEquals("cancelled", r.getJSONObject("error").getString("message"));
    }

    @Test public void signInSilentAndClear() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
            .addAccount(new Account("ana@example.com", "com.google"));
        JSONObject d = driveToken(true, true).getJSONObject("data");
        String token = d.getString("token");
        assertEquals("ana@example.com", d.getString("email"));
        assertFalse(token.isEmpty());

        d = driveToken(false, false).getJSONObject("data");
        assertEquals(token, d.getString("token"));

        assertTrue(page.call("AudioBackground", "driveClearToken", new JSONObject().put("token", token)).getBoolean("success"));
        String nou = driveToken(false, false).getJSONObject("data").getString("token");
        assertNotEquals(token, nou);
    }
}
