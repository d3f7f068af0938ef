/*
 * Tests native playback in AudioService, driven through the AudioBackground plugin as the page
 * does. Setup writes four-second WAV tones into a temporary folder passed to WebPage.open. The
 * file name "Joana - Bossa" yields the artist Joana and the title Bossa, as the first test
 * asserts. The tests cover play, pause, seek, stop, the listen log, failure paths, the screen-off
 * handover, and how AudioService.font picks a source. close resets process-wide state that the
 * tests change, so later tests start clean.
 */
package com.syleria.app;

import static com.syleria.app.FilesTest.dades;
import static com.syleria.app.WebPage.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import com.syleria.stubs.YoutubeStandIn;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Native playback of one song through the plugin, as the page drives it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NativePlaybackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The ids come from YoutubeStandIn.idFor on the titles used in the file names below.
     */
    private static final String A = YoutubeStandIn.idFor("Bossa"), B = YoutubeStandIn.idFor("Rock");
    private WebPage page;

    @Before
    public void open() throws Exception {
        YoutubeStandIn.writeTone(tmp.newFile("Joana - Bossa.wav"), 4, 44100, 440);
        YoutubeStandIn.writeTone(tmp.newFile("Rock.wav"), 4, 44100, 660);
        page = WebPage.open(tmp.getRoot());
        page.listen("AudioBackground", "nativePlaybackStarted");
        page.listen("AudioBackground", "nativePlaybackFailed");
    }

    @After
    public void close() {
        page.close();
        // Both the net flag and capturedStreamUrls are static, so without this reset they would
        // carry into the next test in the same process.
        AudioService.setNetDesDeJs(true);
        AudioBackgroundPlugin.capturedStreamUrls.clear();
    }

    /** The reply's data (the call must succeed), once the service has taken the intent. */
    static JSONObject call(WebPage page, String method, Object... kv) throws Exception {
        JSONObject data = dades(page, method, kv);
        page.run(50); // the service takes the intent
        return data;
    }

    private JSONObject position() throws Exception { return call(page, "getNativePosition"); }

    @Test
    public void playPauseSeekLastPlaybackListenLogAndStop() throws Exception {
        call(page, "drainListenLog"); // the listen log is process-wide: drop what earlier tests heard
        call(page, "playNative", "videoId", A);
        JSONObject started = page.await("nativePlaybackStarted", 10_000);
        assertNotNull("started", started);
        assertEquals(A, started.getString("videoId"));
        JSONObject p = position();
        // The message shows the whole reply if either flag is false.
        assertTrue(p.toString(), p.getBoolean("active") && p.getBoolean("isPlaying"));
        assertEquals(A, p.getString("videoId"));
        assertEquals("Bossa", p.getString("title"));
        assertEquals("Joana", p.getString("artist"));
        // Within 50 ms of 4000, matching the four-second tone.
        assertEquals(4000, p.getLong("durationMs"), 50);
        assertEquals(128, p.getInt("audioKbps")); // itag 140, the best the stand-in offers
        long p0 = p.getLong("positionMs");
        page.run(1500);
        // 1500 ms of run must add at least 1000 ms, which leaves 500 ms of slack for the player
        // starting up.
        assertTrue("position grows", position().getLong("positionMs") >= p0 + 1000);

        call(page, "setPlaybackState", "state", "paused");
        page.run(600);
        assertFalse(position().getBoolean("isPlaying"));
        // The seek happens while paused, so the position should hold at 3000 within 60 ms.
        call(page, "seekNative", "positionMs", 3000);
        page.run(600);
        assertEquals(3000, position().getLong("positionMs"), 60);
        // getLastPlayback keeps the song and the paused position.
        JSONObject last = call(page, "getLastPlayback");
        assertEquals(A, last.getString("videoId"));
        assertEquals(3000, last.getLong("positionMs"), 60);

        // items is a JSON string, parsed a second time here. Each entry holds v, the video id, and
        // ms, the time heard. Draining empties the log, so the next drain gives "[]".
        JSONArray heard = new JSONArray(call(page, "drainListenLog").getString("items"));
        assertEquals(heard.toString(), 1, heard.length());
        assertEquals(A, heard.getJSONObject(0).getString("v"));
        assertTrue(heard.toString(), heard.getJSONObject(0).getLong("ms") >= 500);
        assertEquals("[]", call(page, "drainListenLog").getString("items"));

        call(page, "stopNative");
        // After stopNative the position reports active false.
        assertFalse(position().getBoolean("active"));
    }

    @Test
    public void unknownSongEmptyIdAndNoNetworkFail() throws Exception {
        // An id the source cannot resolve fails with a non-empty reason, and getLastError returns
        // the same text.
        call(page, "playNative", "videoId", "zzzzzzzzzzz");
        JSONObject failed = page.await("nativePlaybackFailed", 10_000);
        assertNotNull("failed", failed);
        assertFalse(failed.getString("reason").isEmpty());
        assertEquals(failed.getString("reason"), call(page, "getLastError").getString("error"));
        assertFalse(position().getBoolean("active"));

        // Options without a videoId make the call itself fail rather than send an event.
        JSONObject r = page.call("AudioBackground", "playNative", options());
        assertFalse(r.getBoolean("success"));
        assertEquals("videoId buit", r.getJSONObject("error").getString("message"));

        // With the net marked unusable, the failure comes within 500 ms and its reason mentions
        // "sense xarxa".
        call(page, "setNetState", "usable", false);
        call(page, "playNative", "videoId", B);
        failed = page.await("nativePlaybackFailed", 500);
        assertNotNull("fails at once offline", failed);
        assertTrue(failed.getString("reason"), failed.getString("reason").contains("sense xarxa"));
    }

    @Test
    public void screenOffHandsThePageSongToNativePlayback() throws Exception {
        // The page reports that B is playing at 2000 ms. The screen-off broadcast makes native
        // playback take over from there, and the check allows up to 800 ms of drift.
        call(page, "setCurrentSong", "videoId", B, "positionMs", 2000, "isPlaying", true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JSONObject started = page.await("nativePlaybackStarted", 10_000);
        assertNotNull("started", started);
        assertEquals(B, started.getString("videoId"));
        long pos = position().getLong("positionMs");
        assertTrue("from about 2000: " + pos, pos >= 2000 && pos < 2800);
    }

    @Test
    public void itagRankingAndSourceOrder() throws Exception {
        String u = "https://r1.googlevideo.com/videoplayback?expire=99&itag=";
        // Ordered from the highest score down, and each must score strictly above the next. 139
        // still scores above 0, while an unlisted itag or a URL with no itag scores 0.
        int[] best = {141, 251, 140, 171, 22, 250, 18, 249, 139};
        for (int i = 1; i < best.length; i++)
            assertTrue(best[i - 1] + " over " + best[i], AudioService.audioItagScore(u + best[i - 1]) > AudioService.audioItagScore(u + best[i]));
        assertTrue(AudioService.audioItagScore(u + 139) > 0);
        assertEquals(0, AudioService.audioItagScore(u + 999));
        assertEquals(0, AudioService.audioItagScore("https://r1.googlevideo.com/videoplayback?id=1"));

        Context ctx = RuntimeEnvironment.getApplication();
        AudioService.setAppCtx(ctx);
        // With nothing cached, the first lookup reports origen "newpipe" and picks itag 140. It
        // also writes the result to the extraction cache, so a second lookup reports "cache".
        AudioService.Font f = AudioService.font(ctx, A);
        assertEquals("newpipe", f.origen);
        assertTrue(f.uri, f.uri.contains("itag=140"));
        assertEquals("Bossa", AudioService.infoDeCache(A).getString("title"));
        assertEquals("cache", AudioService.font(ctx, A).origen);

        String captured = page.youtube().base() + "/videoplayback?id=" + A + "&itag=251";
        // A captured URL is preferred to the cache. When it carries expire=1000 it counts as
        // expired, and the cache is used again.
        AudioBackgroundPlugin.capturedStreamUrls.put(A, captured);
        assertEquals(captured, AudioService.font(ctx, A).uri);
        AudioBackgroundPlugin.capturedStreamUrls.put(A, captured + "&expire=1000"); // expired
        assertEquals("cache", AudioService.font(ctx, A).origen);
        AudioBackgroundPlugin.capturedStreamUrls.clear();
        // Cache entries are JSON files under filesDir/extraccions. Rewriting the stored url's
        // expire to 1000 makes the entry expired, so font resolves again.
        File entry = new File(ctx.getFilesDir(), "extraccions/" + A + ".json");
        JSONObject e = AudioService.infoDeCache(A);
        Files.write(entry.toPath(), e.put("url", e.getString("url").replaceAll("expire=\\d+", "expire=1000")).toString().getBytes());
        assertEquals("expired cache entry", "newpipe", AudioService.font(ctx, A).origen);

        // A file at cacheDir/audio/<id>.audio takes priority as "fitxer". A local id such as
        // "_LF00000042" maps to media store row 42.
        File cached = new File(ctx.getCacheDir(), "audio/" + A + ".audio");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        assertEquals("fitxer", AudioService.font(ctx, A).origen);
        assertEquals("content://media/external/audio/media/42", AudioService.font(ctx, "_LF00000042").uri);

        // With the net off, the cached file is still chosen.
        AudioService.setNetDesDeJs(false);
        assertEquals("fitxer", AudioService.font(ctx, A).origen);
    }
}
