package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private WebPage page;

    @Before
    public void open() throws Exception {
        page = WebPage.open();
    }

    @After
    public void close() {
        page.close();
    }

    @Test
    public void startsThroughTheLauncherAliasWithItsPluginsAndService() throws Exception {
        assertTrue(page.activity() instanceof AppActivity);
        // The intent keeps the alias, while the running class is the alias's target, which
        // WebPage.open resolves.
        assertEquals(".MainActivity", page.activity().getIntent().getComponent().getShortClassName());
        AudioService svc = page.service(AudioService.class);
        assertNotNull("AudioService started", svc);
        assertNotNull("in the foreground", shadowOf(svc).getLastForegroundNotification());

        JSONObject alarm = page.call("AudioBackground", "getAlarm", null);
        assertTrue(alarm.toString(), alarm.getBoolean("success"));
        // With no alarm saved, getAlarm reports hour 8.
        assertEquals(8, alarm.getJSONObject("data").getInt("hour"));
        // registered from assets/capacitor.plugins.json
        JSONObject ads = page.call("AdmobNativeAds", "hasPreloaded", null);
        assertTrue(ads.toString(), ads.getBoolean("success"));
    }

    @Test
    public void lifecycleAndBack() throws Exception {
        page.listen("AudioBackground", "appBackground");
        page.listen("AudioBackground", "appForeground");
        page.controller().pause();
        assertNotNull(page.await("appBackground", 1000));
        // Cleared so only scripts from the next 1.6 s count toward the keep-alive check.
        page.scripts.clear();
        page.run(1600);
        assertTrue("keep-alive", page.scripts.stream().anyMatch(s -> s.contains("_keepAlive")));

        page.controller().resume();
        assertNotNull(page.await("appForeground", 1000));
        page.scripts.clear();
        page.run(500);
        assertTrue(page.scripts.stream().anyMatch(s -> s.contains("_onAppForeground")));
        page.scripts.clear();
        page.run(1600);
        // Over the same window, the keep-alive script must be absent once the app is in the
        // foreground.
        assertFalse("no keep-alive in the foreground", page.scripts.stream().anyMatch(s -> s.contains("_keepAlive")));

        // WebPage answers any script containing _navBack with this JSON string, posting it to the
        // main looper.
        page.answers.put("_navBack", "\"handled\"");
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        // Lets the posted answer reach the activity; "handled" keeps the task, and "exit" moves it
        // to the back.
        page.run(50);
        assertFalse(shadowOf(page.activity()).isTaskMovedToBack());
        page.answers.put("_navBack", "\"exit\"");
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        page.run(50);
        assertTrue(shadowOf(page.activity()).isTaskMovedToBack());
    }
}
