/*
 * Drives the Cast calls of the AudioBackground plugin through the page: listing routes, selecting
 * the single TV, stopping, and bringing playback back to the phone. freshCast() clears static
 * fields of the media router, the cast context and CastBridge before and after each test, so each
 * test sees Cast start over. connect() selects the only route and waits for the castState event
 * reporting it. position() reads playback state through the plugin, and phonePlays() reads it from
 * the service's active player.
 */
package com.syleria.app;

import static com.syleria.app.NativePlaybackTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syleria.stubs.YoutubeStandIn;
import java.lang.reflect.Field;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cast through the page, with the stand-in TV of the Cast SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * TV is the name of the one route the tests expect; A is the id of the 3-second tone written
     * in setUp.
     */
    private static final String TV = "Sala TV", A = YoutubeStandIn.idFor("Bossa");
    private WebPage page;

    /** Robolectric keeps statics but resets the framework's MediaRouter: Cast starts afresh. */
    private static void freshCast() throws Exception {
        // Each row holds a class, a static field name and the value it is reset to: false for
        // iniciat, null for the rest.
        Object[][] fields = {{androidx.mediarouter.media.MediaRouter.class, "sGlobal", null},
            {com.google.android.gms.cast.framework.CastContext.class, "inst", null},
            {CastBridge.class, "iniciat", false}, {CastBridge.class, "castContext", null},
            {CastBridge.class, "session", null}, {CastBridge.class, "scanCb", null}};
        for (Object[] f : fields) {
            Field fd = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            fd.setAccessible(true);
            // A null target works here because every listed field is static.
            fd.set(null, f[2]);
        }
    }

    @Before
    public void setUp() throws Exception {
        freshCast();
        YoutubeStandIn.writeTone(tmp.newFile("Bossa.wav"), 3, 8000, 440);
        page = WebPage.open(tmp.getRoot());
        // Every test awaits castState, so it is registered before any call.
        page.listen("AudioBackground", "castState");
    }

    @After
    public void tearDown() throws Exception {
        page.close();
        freshCast();
    }

    private JSONObject connect() throws Exception {
        // Exactly one route is expected; the routes JSON is the failure message when the count
        // differs.
        JSONArray routes = call(page, "castRoutes").getJSONArray("routes");
        assertEquals(routes.toString(), 1, routes.length());
        JSONObject tv = routes.getJSONObject(0);
        call(page, "castSelect", "id", tv.getString("id"));
        JSONObject ev = page.await("castState", 5_000);
        assertTrue(ev.getBoolean("connected"));
        assertEquals(TV, ev.getString("device"));
        // changed is true on this first connection event.
        assertTrue(ev.getBoolean("changed"));
        return tv;
    }

    private JSONObject position() throws Exception { return call(page, "getNativePosition"); }

    private void playOnTheTv() throws Exception {
        call(page, "playNative", "videoId", A);
        assertNotNull(page.await("nativePlaybackStarted", 10_000));
        // Waits until the position reaches 1 s, so the pause and hand-back checks start from
        // playback that has moved.
        assertTrue(page.until(() -> AudioService.nativePositionMs >= 1000, 5_000));
    }

    private boolean phonePlays() {
        AudioService svc = page.service(AudioService.class);
        // Before the service exists, or with no active player, the phone counts as not playing.
        return svc != null && svc.jugadorActiu() != null && svc.jugadorActiu().isPlaying();
    }

    @Test
    public void theTvIsListedConnectsAndDisconnects() throws Exception {
        JSONObject a = call(page, "castAvailable");
        assertTrue(a.getBoolean("available"));
        assertFalse(a.getBoolean("connected"));

        JSONObject tv = connect();
        assertEquals(TV, tv.getString("name"));
        // The route object was read before castSelect, so it still reports selected as false.
        assertFalse(tv.getBoolean("selected"));
        assertTrue(tv.has("desc"));
        a = call(page, "castAvailable");
        assertTrue(a.getBoolean("connected"));
        assertEquals(TV, a.getString("device"));

        // castHere ends the session, and the following castState reports disconnected.
        call(page, "castHere");
        assertFalse(page.await("castState", 5_000).getBoolean("connected"));
        assertFalse(call(page, "castAvailable").getBoolean("connected"));
    }

    @Test
    public void stopWithoutSessionAndEmptySelectDoNothing() throws Exception {
        call(page, "castStop");
        call(page, "castSelect", "id", "");
        // Neither call may emit castState: with no session castStop has nothing to end, and an
        // empty id selects nothing.
        assertNull(page.await("castState", 2_000));
        JSONObject a = call(page, "castAvailable");
        assertTrue(a.getBoolean("available"));
        assertFalse(a.getBoolean("connected"));
    }

    @Test
    public void playbackGoesToTheTvAndComesBack() throws Exception {
        connect();
        page.listen("AudioBackground", "nativePlaybackStarted");
        page.listen("AudioBackground", "nativeCrossfade");
        playOnTheTv();
        JSONObject p = position();
        assertTrue(p.toString(), p.getBoolean("isPlaying"));
        assertEquals(A, p.getString("videoId"));
        // durationMs must match the 3-second tone within 50 ms.
        assertEquals(3000, p.getLong("durationMs"), 50);
        assertFalse("the phone stays quiet", phonePlays());

        call(page, "setPlaybackState", "state", "paused");
        // While paused, the reported position must stay the same across a second of run time.
        long held = position().getLong("positionMs");
        page.run(1000);
        p = position();
        assertFalse(p.getBoolean("isPlaying"));
        assertEquals(held, p.getLong("positionMs"));

        call(page, "setPlaybackState", "state", "playing");
        // The end of the track on the TV is reported as nativeCrossfade.
        assertNotNull("the TV reached the end", page.await("nativeCrossfade", 5_000));
        // The link blinks after the end: the status the TV sends again is no second end.
        com.google.android.gms.cast.framework.CastContext.getSharedInstance(page.activity()).getSessionManager().interromp();
        assertFalse(page.await("castState", 1_000).getBoolean("connected"));
        assertTrue(page.await("castState", 1_000).getBoolean("connected"));
        assertNull(page.await("nativeCrossfade", 1_000));

        playOnTheTv();
        // After at least 1 s on the TV, control returns to the phone. The phone must be playing
        // from roughly the same point, between 1000 and 2500 ms.
        call(page, "castHere");
        assertFalse(page.await("castState", 5_000).getBoolean("connected"));
        assertTrue(page.until(this::phonePlays, 5_000));
        p = position();
        long at = p.getLong("positionMs");
        assertTrue(p.toString(), p.getBoolean("isPlaying") && at >= 1000 && at < 2500);
    }
}
