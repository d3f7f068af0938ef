/*
 * Tests the native queue in AudioService that the page hands over with setNativeQueue. It covers
 * auto-advance, repeat one, crossfade between two players, both sleep timer modes, and playback
 * speed. A lasts 3 s and B and C last 2 s, all WAV tones in a temporary folder. queue titles each
 * entry "T" plus its id, so a reported title shows it came from the queue. started awaits the next
 * playback start within a time budget and checks its id and queue index, so each test reads as a
 * chain of expected starts.
 */
package com.syleria.app;

import static com.syleria.app.NativePlaybackTest.call;
import static com.syleria.app.WebPage.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.ExoPlayer;
import com.syleria.stubs.YoutubeStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native queue the page hands over: auto-advance, crossfade, sleep timer, speed. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private static final String A = YoutubeStandIn.idFor("A"), B = YoutubeStandIn.idFor("B"), C = YoutubeStandIn.idFor("C");
    private WebPage page;

    @Before
    public void open() throws Exception {
        YoutubeStandIn.writeTone(tmp.newFile("A.wav"), 3, 44100, 440);
        YoutubeStandIn.writeTone(tmp.newFile("B.wav"), 2, 44100, 550);
        YoutubeStandIn.writeTone(tmp.newFile("C.wav"), 2, 44100, 660);
        page = WebPage.open(tmp.getRoot());
        for (String e : new String[]{"nativePlaybackStarted", "nativeCrossfade", "sleepFired"}) page.listen("AudioBackground", e);
    }

    @After
    public void close() {
        page.close();
    }

    /**
     * Each call replaces the whole queue, and with no ids it sends an empty array.
     */
    private void queue(boolean repeatOne, String... ids) throws Exception {
        JSONArray q = new JSONArray();
        for (String id : ids) q.put(options("videoId", id, "title", "T" + id));
        call(page, "setNativeQueue", "queue", q, "repeatOne", repeatOne);
    }

    /**
     * fakeMs is how long to wait; a null event means nothing started in that time.
     */
    private void started(String id, int idx, long fakeMs) throws Exception {
        JSONObject ev = page.await("nativePlaybackStarted", fakeMs);
        assertNotNull("started " + id, ev);
        assertEquals(id, ev.getString("videoId"));
        assertEquals(idx, ev.getInt("queueIdx"));
    }

    private AudioService service() { return page.service(AudioService.class); }

    @Test
    public void autoAdvanceRepeatOneAndEmptyQueue() throws Exception {
        queue(false, A, B, C);
        call(page, "playNative", "videoId", A);
        started(A, 0, 10_000);
        // A lasts 3 s, so B must follow within 6 s at index 1.
        started(B, 1, 6_000);
        assertEquals(1, call(page, "getNativePosition").getInt("queueIdx"));
        // The title comes from the queue entry, not from the audio file.
        assertEquals("T" + B, call(page, "getNativePosition").getString("title"));

        // Setting repeatOne while B plays makes B's end start B again at index 1.
        queue(true, A, B, C);
        started(B, 1, 6_000); // B again, not C
        queue(false);
        // With an empty queue nothing starts within 4 s, the index becomes -1, and the page still
        // receives nativeCrossfade when the song ends.
        assertNull("an empty queue stops the advance", page.await("nativePlaybackStarted", 4_000));
        assertEquals(-1, call(page, "getNativePosition").getInt("queueIdx"));
        assertNotNull("the page is told the song is over", page.await("nativeCrossfade", 100));
    }

    @Test
    public void crossfadeStartsTheNextSongOnASecondPlayer() throws Exception {
        // A 2-second crossfade, which is shorter than A's 3 s.
        call(page, "setCrossfade", "enabled", true, "secs", 2);
        queue(false, A, B);
        call(page, "playNative", "videoId", A);
        started(A, 0, 10_000);
        // Kept to compare with the player in front once B takes over.
        ExoPlayer a = service().jugadorActiu();
        assertNotNull("fade starts near the end of A", page.await("nativeCrossfade", 3_000));
        assertTrue(service().enTransicio());
        started(B, 1, 2_000); // past the middle of the fade
        ExoPlayer b = service().jugadorActiu();
        assertNotSame(a, b);
        assertTrue("A still heard while B plays", a.isPlaying() && b.isPlaying());
        // Halfway through the fade, A has dropped below 0.6 and B has risen above 0.4.
        assertTrue(a.getVolume() < 0.6f && b.getVolume() > 0.4f);
        // until polls for up to 2 s. Once the transition ends, A has stopped and B is at full
        // volume.
        assertTrue(page.until(() -> !service().enTransicio(), 2_000));
        assertFalse(a.isPlaying());
        assertEquals(1f, b.getVolume(), 0f);
    }

    @Test
    public void sleepTimerPausesNowOrAtTheSongsEndAndCancels() throws Exception {
        queue(false, A, B);
        call(page, "playNative", "videoId", A);
        started(A, 0, 10_000);
        // The default mode pauses after 1000 ms, and the fired event has advance false.
        call(page, "setSleepTimer", "ms", 1000);
        JSONObject fired = page.await("sleepFired", 1_500);
        assertNotNull(fired);
        assertFalse(fired.getBoolean("advance"));
        assertFalse(call(page, "getNativePosition").getBoolean("isPlaying"));

        call(page, "seekNative", "positionMs", 0);
        call(page, "setPlaybackState", "state", "playing");
        // Mode 1 waits for the song's end: playback continues past 500 ms and then fires with
        // advance true, and B does not start.
        call(page, "setSleepTimer", "ms", 500, "mode", 1);
        page.run(1000);
        assertTrue("still playing after the time", call(page, "getNativePosition").getBoolean("isPlaying"));
        fired = page.await("sleepFired", 4_000);
        assertNotNull(fired);
        assertTrue("the song ended", fired.getBoolean("advance"));
        assertNull("B does not follow", page.await("nativePlaybackStarted", 500));

        call(page, "playNative", "videoId", A);
        started(A, 0, 10_000);
        call(page, "setSleepTimer", "ms", 500);
        // minutes 0 cancels the pending 500 ms timer.
        call(page, "setSleepTimer", "minutes", 0);
        assertNull("cancelled", page.await("sleepFired", 1_000));
        assertTrue(call(page, "getNativePosition").getBoolean("isPlaying"));
    }

    @Test
    public void speedReachesThePlayerAndGetSync() throws Exception {
        // A speed set before playback still applies. queueIdx is -1 because no queue was set.
        call(page, "setSpeed", "speed", 1.5);
        call(page, "playNative", "videoId", A);
        started(A, -1, 10_000);
        assertEquals(1.5, call(page, "getSync").getDouble("speed"), 0.001);
        long p0 = service().jugadorActiu().getCurrentPosition();
        page.run(1000);
        long moved = service().jugadorActiu().getCurrentPosition() - p0;
        // At 1.5x, 1000 ms of run should move the position about 1500 ms, and the check allows
        // slack down to 1200.
        assertTrue("1.5x: " + moved, moved > 1200);
    }
}
