package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.syleria.stubs.YoutubeStandIn;
import java.io.File;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final String song = YoutubeStandIn.idFor("Wake Up");
    private WebPage page;
    private AlarmManager am;

    @Before
    public void open() throws Exception {
        YoutubeStandIn.writeTone(new File(tmp.getRoot(), "Wake Up.wav"), 2, 44100, 440);
        page = WebPage.open(tmp.getRoot());
        am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void close() {
        page.close();
    }

    /**
     * Fails with the full reply as the message when success is false; otherwise returns only its
     * data.
     */
    private JSONObject alarm(String method, JSONObject options) throws Exception {
        JSONObject r = page.call("AudioBackground", method, options);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    @Test
    public void savesReadsBackAndSchedulesTheNextDay() throws Exception {
        JSONObject set = alarm("setAlarm", new JSONObject().put("hour", 7).put("minute", 30)
            .put("days", "0,2,4").put("videoId", song).put("title", "Wake"));
        // next is the trigger time in epoch milliseconds; it must lie in the coming seven days.
        long next = set.getLong("next");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next);
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 7 * 86_400_000L);
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // The test expects days "0,2,4" to land on Monday, Wednesday or Friday.
        assertTrue("Mon, Wed or Fri: " + dow, dow == Calendar.MONDAY || dow == Calendar.WEDNESDAY || dow == Calendar.FRIDAY);

        JSONObject got = alarm("getAlarm", null);
        assertTrue(got.getBoolean("enabled"));
        assertEquals(7, got.getInt("hour"));
        assertEquals(30, got.getInt("minute"));
        assertEquals("0,2,4", got.getString("days"));
        assertEquals(song, got.getString("videoId"));
        assertEquals("Wake", got.getString("title"));
        assertEquals(next, got.getLong("next"));
        // getAlarm's next must equal the alarm actually handed to AlarmManager, not just a stored
        // value.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(next, scheduled.triggerAtTime);

        // boot reschedules the saved alarm
        am.cancel(scheduled.operation);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Robolectric only records the broadcast; run() lets WebPage hand it to the receivers
        // declared in the manifest.
        page.run(20);
        assertEquals(next, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

        // Turning the alarm off reports next as 0 and leaves nothing scheduled.
        assertEquals(0, alarm("setAlarm", new JSONObject().put("enabled", false)).getLong("next"));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void firesIntoPlaybackFromTheCacheWithoutNetwork() throws Exception {
        // Subscribed first; listen waits until the plugin thread has taken it, so the start event
        // cannot be missed.
        page.listen("AudioBackground", "nativePlaybackStarted");
        alarm("setAlarm", new JSONObject().put("hour", 6).put("minute", 0).put("videoId", song).put("title", "Wake"));
        Context ctx = RuntimeEnvironment.getApplication();
        // Polls for up to 20 s of fake time while the song downloads into the cache.
        assertTrue("cached", page.until(() -> AudioService.listCachedAudio(ctx).contains(song), 20_000));
        page.youtube().close();
        page.call("AudioBackground", "setNetState", new JSONObject().put("usable", false));

        // Sending the PendingIntent stands for AlarmManager firing; WebPage runs whatever it
        // starts while await waits.
        shadowOf(am).peekNextScheduledAlarm().operation.send();
        JSONObject started = page.await("nativePlaybackStarted", 10_000);
        assertNotNull("playback started", started);
        assertEquals(song, started.getString("videoId"));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Wake", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // No days were given, so the test expects the alarm to be switched off once it has fired.
        assertFalse("a one-shot alarm is switched off", alarm("getAlarm", null).getBoolean("enabled"));
    }
}
