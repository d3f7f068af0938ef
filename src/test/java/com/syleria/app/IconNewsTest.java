/*
 * Covers the plugin's smaller calls: the app icon alias, the news notification, keeping the screen
 * on, the debug log, voice input, settings screens, and switches kept in static fields. Several of
 * these write statics of AudioService, MfyWebView and AudioBackgroundPlugin that outlive a test,
 * so settingsAndNetwork resets them before it ends. estat() reads an activity alias's enabled
 * state by its suffix. page.controller() drives the activity lifecycle where a call only takes
 * effect on stop or destroy.
 */
package com.syleria.app;

import static android.content.pm.PackageManager.*;
import static com.syleria.app.FilesTest.*;
import static com.syleria.app.WebPage.options;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** App icon, news, keepScreenOn, debug log, voice, settings screens and the small settings calls. */
@RunWith(RobolectricTestRunner.class)
public class IconNewsTest {
    private WebPage page;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void obre() throws Exception {
        page = WebPage.open();
        shadowOf(app).clearNextStartedActivities();
    }

    @After public void tanca() { page.close(); }

    private int estat(String alias) {
        // The alias's full name is the package name plus the suffix. A component never changed
        // reads COMPONENT_ENABLED_STATE_DEFAULT.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + alias));
    }

    @Test public void appIcon() throws Exception {
        // With no choice made, the icon reads auto.
        assertEquals("auto", dades(page, "getAppIcon").getString("icon"));
        dades(page, "setAppIcon", "icon", "col_menta");
        assertEquals("col_menta", dades(page, "getAppIcon").getString("icon"));
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, estat(".IconaColMenta"));   // applied only on stop
        // Stopping swaps the components: the chosen alias becomes enabled and MainActivity
        // disabled.
        page.controller().pause().stop();
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, estat(".IconaColMenta"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, estat(".MainActivity"));
        // An unknown icon fails with a message that names it.
        assertEquals("icona desconeguda: xyz", error(page, "setAppIcon", "icon", "xyz"));
    }

    @Test public void notifyNews() throws Exception {
        dades(page, "notifyNews", "title", "Nova versió", "body", "Llistes");
        var nm = app.getSystemService(NotificationManager.class);
        // The news notification is posted under id 4321 on a channel named Novetats, and tapping
        // it opens AppActivity.
        var n = shadowOf(nm).getNotification(4321);
        assertEquals("Novetats", nm.getNotificationChannel(n.getChannelId()).getName());
        assertEquals("Llistes", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void screenAndDebugLog() throws Exception {
        for (boolean on : new boolean[]{true, false}) {
            dades(page, "keepScreenOn", "enable", on);
            // 20 ms of run time pass before the window flag is read.
            page.run(20);
            assertEquals(on, (page.activity().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
        // The static logger is given the app context; a line written through it must then show in
        // getDebugLog.
        AudioService.setAppCtx(app);
        AudioService.dbgLogStatic("[PROVA] línia");
        assertTrue(dades(page, "getDebugLog").getString("log").contains("[PROVA] línia"));
        dades(page, "clearDebugLog");
        // An empty log reads back as (cap log encara).
        assertEquals("(cap log encara)", dades(page, "getDebugLog").getString("log"));
    }

    @Test public void settingsAndNetwork() throws Exception {
        page.listen("AudioBackground", "netChanged");   // handled before the calls below
        assertTrue(dades(page, "setDespert", "on", true).getBoolean("on") && MfyWebView.esDespert());
        assertTrue(dades(page, "setSkipViaApp", "on", true).getBoolean("on") && AudioService.SKIP_VIA_APP);
        dades(page, "setCurrentSong", "videoId", "dQw4w9WgXcQ", "positionMs", 61000, "isPlaying", true);
        // After a second call with videoId pending, the id and position keep the first call's
        // values, while currentIsPlaying reads false.
        dades(page, "setCurrentSong", "videoId", "pending", "positionMs", 5);
        assertEquals("dQw4w9WgXcQ", AudioBackgroundPlugin.currentVideoId);
        assertEquals(61000, AudioBackgroundPlugin.currentPositionMs);
        assertFalse(AudioBackgroundPlugin.currentIsPlaying);
        dades(page, "setNetState", "usable", false);
        assertFalse(AudioService.netUsable);

        var cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The plugin's registered callbacks are invoked directly. Network 7 becomes available,
        // then is lost with no active network info, and each change must reach the page as
        // netChanged.
        for (ConnectivityManager.NetworkCallback cb : cm.getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(7));
        assertTrue(page.await("netChanged", 1000).getBoolean("usable"));
        cm.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : cm.getNetworkCallbacks()) cb.onLost(ShadowNetwork.newInstance(7));
        assertFalse(page.await("netChanged", 1000).getBoolean("usable"));
        // back as the page found them: these switches are statics that outlive this test
        dades(page, "setDespert", "on", false);
        dades(page, "setSkipViaApp", "on", false);
        dades(page, "setNetState", "usable", true);
        AudioBackgroundPlugin.currentVideoId = null;
        // The plugin goes with its page: no network callback outlives it.
        page.controller().pause().stop().destroy();
        assertTrue(cm.getNetworkCallbacks().isEmpty());
    }

    @Test public void voiceAndScreens() throws Exception {
        // With no speech recognizer installed, listenVoice still succeeds and gives reason
        // no_dictat.
        assertEquals("no_dictat", dades(page, "listenVoice").getString("reason"));
        var rec = new ComponentName("com.example.veu", "Dictat");
        var f = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity with a RECOGNIZE_SPEECH filter in the default category makes a recognizer
        // resolvable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(rec);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(rec, f);
        // send returns the callback id, which is used below to find the script carrying the
        // result.
        String id = page.send("AudioBackground", "listenVoice", options("lang", "ca-ES"));
        var act = shadowOf(page.activity());
        assertTrue(page.until(() -> act.peekNextStartedActivityForResult() != null, 2000));
        Intent asked = act.getNextStartedActivityForResult().intent;
        // The result holds two alternatives; the page must receive them joined with | as alt.
        act.receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
            RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("bon dia", "bo dia"))));
        String veu = "\"callbackId\":\"" + id + "\"";
        assertTrue(page.until(() -> page.scripts.stream().anyMatch(s -> s.contains(veu) && s.contains("\"alt\":\"bon dia|bo dia\"")), 2000));

        dades(page, "openOutputPanel");
        // The output panel is opened for this app's package.
        assertEquals("com.syleria.app", shadowOf(app).getNextStartedActivity().getStringExtra("package_name"));
        dades(page, "openExactAlarmSettings");
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(app).getNextStartedActivity().getAction());
        // audioOutput reports an empty name here.
        assertEquals("", dades(page, "audioOutput").getString("name"));
    }
}
