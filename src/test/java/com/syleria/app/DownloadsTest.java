/*
 * Exercises downloading, deleting, cancelling and caching songs through the AudioBackground
 * plugin, and offline playback of what was stored. The tone files are written once into a static
 * temp folder shared by all tests. Each test opens a page over that folder with an unmetered
 * network and the page's net state set usable. Results are read back through getDownloadedSongs,
 * the downloads folder under the app's files dir, and the plugin's events. The offline checks
 * close the source returned by page.youtube() before playing, so the audio can only come from the
 * local copy.
 */
package com.syleria.app;

import static com.syleria.app.FilesTest.dades;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.syleria.stubs.YoutubeStandIn;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Downloads, audio cache and offline playback, through the plugin as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Static, so the tones are written on the first setUp only and reused by later tests in the
     * same JVM.
     */
    private static File wavs;
    private static final String A = YoutubeStandIn.idFor("Bossa"), B = YoutubeStandIn.idFor("Bolero");
    private WebPage page;
    private Context ctx;

    @Before
    public void obre() throws Exception {
        if (wavs == null) {
            wavs = Files.createTempDirectory("yt").toFile();
            // Files are named artist - title, matching the title and artist that downloadSong is
            // given below.
            YoutubeStandIn.writeTone(new File(wavs, "X - Bossa.wav"), 4, 22050, 440);
            YoutubeStandIn.writeTone(new File(wavs, "Y - Bolero.wav"), 4, 22050, 330);
        }
        ctx = RuntimeEnvironment.getApplication();
        // Unmetered by default; the cache test switches to metered first.
        xarxa(true);
        page = WebPage.open(wavs);
        // All five events are registered before any call, so none that arrives early is missed.
        for (String e : new String[] {"downloadDone", "downloadFailed", "downloadDeleted",
                "nativePlaybackStarted", "nativePlaybackFailed"}) page.listen("AudioBackground", e);
        dades(page, "setNetState", "usable", true);
    }

    @After
    public void tanca() {
        page.close();
    }

    private JSONObject songs() throws Exception {
        // getDownloadedSongs returns its map as a JSON string keyed by videoId, so it is parsed a
        // second time.
        return new JSONObject(dades(page, "getDownloadedSongs").getString("songs"));
    }

    private File carpeta() { return new File(ctx.getFilesDir(), "downloads"); }

    /**
     * Sets the active network's capabilities: internet always, and not-metered only when senseCost
     * is true. Without that flag, cacheAudio answers dades_mobils.
     */
    private void xarxa(boolean senseCost) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (senseCost) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void descarregaEsDesaIEsReprodueixSenseXarxaIEsborra() throws Exception {
        dades(page, "downloadSong", "videoId", A, "title", "Bossa", "artist", "X");
        assertEquals(A, page.await("downloadDone", 20_000).getString("videoId"));
        JSONObject s = songs().getJSONObject(A);
        assertEquals("Bossa", s.getString("title"));
        assertEquals("X", s.getString("artist"));
        File f = new File(carpeta(), s.getString("file"));
        // The stored file must be exactly as large as the source tone file.
        assertEquals(Files.size(new File(wavs, "X - Bossa.wav").toPath()), f.length());

        // With the source closed, a start can only come from the downloaded file.
        page.youtube().close();
        dades(page, "playNative", "videoId", A);
        assertEquals(A, page.await("nativePlaybackStarted", 10_000).getString("videoId"));
        dades(page, "stopNative");

        dades(page, "deleteDownload", "videoId", A);
        assertEquals(A, page.await("downloadDeleted", 2_000).getString("videoId"));
        assertFalse(songs().has(A));
        assertFalse(f.exists());
    }

    @Test
    public void descarreguesQueFallen() throws Exception {
        // An empty options object fails at once with the message videoId buit; no event is
        // involved.
        JSONObject r = page.call("AudioBackground", "downloadSong", new JSONObject());
        assertFalse(r.optBoolean("success"));
        assertEquals("videoId buit", r.getJSONObject("error").getString("message"));

        // An id with no matching tone fails later through downloadFailed, with a non-empty reason,
        // and leaves no entry behind.
        dades(page, "downloadSong", "videoId", "zzzzzzzzzzz", "title", "Cap");
        JSONObject ev = page.await("downloadFailed", 20_000);
        assertEquals("zzzzzzzzzzz", ev.getString("videoId"));
        assertFalse(ev.optString("reason").isEmpty());
        assertFalse(songs().has("zzzzzzzzzzz"));
    }

    @Test
    public void cancelaLaQueCorreILesQueEsperen() throws Exception {
        // B comes slowly (a captured URL to a server sending 1 KB every 20 ms), A waits.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server accepts one connection and announces 9,000,000 bytes but sends 1000 every
            // 20 ms. A full transfer would take 180 s, so B is surely still running when the
            // cancel comes.
            new Thread(() -> {
                try (Socket s = ss.accept(); OutputStream o = s.getOutputStream()) {
                    o.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 9000000\r\n\r\n".getBytes());
                    for (int i = 0; i < 9000; i++, Thread.sleep(20)) o.write(new byte[1000]);
                } catch (Exception ignored) { }
            }).start();
            // The captured URL sends B's download to the local server; expire is one hour ahead,
            // in epoch seconds.
            AudioBackgroundPlugin.capturedStreamUrls.put(B, "http://127.0.0.1:" + ss.getLocalPort()
                    + "/videoplayback?id=" + B + "&itag=140&expire=" + (System.currentTimeMillis() / 1000 + 3600));
            // Sent in order B then A, so A is queued behind the slow B.
            page.send("AudioBackground", "downloadSong", new JSONObject().put("videoId", B).put("title", "Bolero"));
            page.send("AudioBackground", "downloadSong", new JSONObject().put("videoId", A).put("title", "Bossa"));
            // B's .part file in the downloads folder growing past zero bytes shows the transfer
            // has started.
            assertTrue("B running", page.until(() -> new File(carpeta(), B + ".part").length() > 0, 10_000));
            dades(page, "cancelDownloads");
            List<String> cancelats = new ArrayList<>();
            // Collects up to two failures and stops early once 5 s pass with none; each failure
            // must carry the reason cancelat.
            for (JSONObject ev; cancelats.size() < 2 && (ev = page.await("downloadFailed", 5_000)) != null; ) {
                assertEquals("cancelat", ev.getString("reason"));
                cancelats.add(ev.getString("videoId"));
            }
            assertTrue(cancelats.toString(), cancelats.contains(A) && cancelats.contains(B));
        } finally {
            // Removed in finally so the entry does not stay in the static map for later tests.
            AudioBackgroundPlugin.capturedStreamUrls.remove(B);
        }
        assertNull(page.await("downloadDone", 1_000));
        // Neither song was recorded, and no file, partial or finished, is left in the folder; a
        // missing folder counts as empty.
        assertEquals("{}", songs().toString());
        String[] resten = carpeta().list();
        assertEquals("[]", Arrays.toString(resten == null ? new String[0] : resten));
    }

    @Test
    public void cacheNomesSenseCostIServeixSenseXarxa() throws Exception {
        // On a metered network cacheAudio declines instead of queueing.
        xarxa(false);
        JSONObject r = dades(page, "cacheAudio", "videoId", A);
        assertFalse(r.getBoolean("queued"));
        assertEquals("dades_mobils", r.getString("reason"));

        xarxa(true);
        assertTrue(dades(page, "cacheAudio", "videoId", A).getBoolean("queued"));
        // Caching runs in the background, so the test waits until AudioService lists A among the
        // cached ids.
        assertTrue("cached", page.until(() -> AudioService.listCachedAudio(ctx).contains(A), 20_000));
        JSONObject c = dades(page, "getCachedAudio");
        // With one cached song, ids is just its id; after clearAudioCache it is the empty string.
        assertEquals(A, c.getString("ids"));
        assertTrue(c.getBoolean("wifi"));

        page.youtube().close();
        // Marking the net unusable, on top of closing the source, checks that playback falls back
        // to the cache.
        dades(page, "setNetState", "usable", false);
        dades(page, "playNative", "videoId", A);
        assertEquals(A, page.await("nativePlaybackStarted", 10_000).getString("videoId"));
        dades(page, "stopNative");

        dades(page, "clearAudioCache");
        assertEquals("", dades(page, "getCachedAudio").getString("ids"));
    }
}
