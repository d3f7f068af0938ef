/*
 * Drives the page's searchYouTube and checkVideo calls under Robolectric, with a page opened on a
 * temporary folder of generated WAV tones. One file is named "Artist - Title" and two have no
 * artist, and that difference decides which files count as songs. The tests check the music filter
 * and its fallback to videos, the limit option and the fields of one result. They also check that
 * a second checkVideo is answered with the YouTube connection closed, and the errors for a missing
 * id or an empty query.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syleria.stubs.YoutubeStandIn;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** searchYouTube and checkVideo through the page, against the YouTube stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeSearchTest {
    private static final String SUNRISE = "Bossa Nova Sunrise";
    private WebPage page;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("songs").toFile();
        // 3 seconds at 8000 Hz. The "Joana Riu - " prefix makes this the only file with an artist,
        // so it is the only song; its title is just the part after " - ".
        YoutubeStandIn.writeTone(new File(dir, "Joana Riu - " + SUNRISE + ".wav"), 3, 8000, 440);
        YoutubeStandIn.writeTone(new File(dir, "Bossa Night.wav"), 2, 8000, 550);
        YoutubeStandIn.writeTone(new File(dir, "Rock Anthem.wav"), 2, 8000, 660);
        page = WebPage.open(dir);
    }

    @After
    public void tearDown() {
        page.close();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.call("AudioBackground", method, options);
    }

    private JSONArray search(JSONObject options) throws Exception {
        JSONObject r = call("searchYouTube", options);
        assertTrue(r.toString(), r.getBoolean("success"));
        // items arrives as a JSON string inside data, so it is parsed a second time here.
        return new JSONArray(r.getJSONObject("data").getString("items"));
    }

    @Test
    public void searchFindsSongsFallsBackToVideosAndKeepsTheLimit() throws Exception {
        // Only the file that names its artist is a song; music=false finds both videos.
        JSONArray songs = search(new JSONObject().put("query", "bossa").put("music", true));
        // "bossa" matches "Joana Riu - Bossa Nova Sunrise" and "Bossa Night", but only the first
        // names an artist.
        assertEquals(1, songs.length());
        assertEquals(SUNRISE, songs.getJSONObject(0).getString("title"));
        JSONArray night = search(new JSONObject().put("query", "night").put("music", true)); // no song: videos
        assertEquals("Bossa Night", night.getJSONObject(0).getString("title"));
        JSONArray items = search(new JSONObject().put("query", "bossa").put("music", false));
        // Both "bossa" files are found as videos; "Rock Anthem" is not.
        assertEquals(2, items.length());
        JSONObject sunrise = null;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("title").equals(SUNRISE)) sunrise = items.getJSONObject(i);
            assertTrue(items.getJSONObject(i).getString("title").startsWith("Bossa"));
        }
        // The id depends only on the title, so the test can compute it without asking the server.
        String id = YoutubeStandIn.idFor(SUNRISE);
        assertEquals(id, sunrise.getString("videoId"));
        assertEquals("Joana Riu", sunrise.getString("channel"));
        assertTrue(sunrise.getString("channelId").startsWith("UC"));
        // From the WAV header: 3 × 8000 samples × 2 bytes = 48000 data bytes, divided by a byte
        // rate of 16000, gives 3.
        assertEquals(3, sunrise.getLong("duration"));
        assertTrue(sunrise.getString("thumbnail").contains(id));

        // limit 1 cuts the two "bossa" results down to one; no music option is given here.
        assertEquals(1, search(new JSONObject().put("query", "bossa").put("limit", 1)).length());
        // No file name contains "jazz", so the search still succeeds, with an empty list.
        assertEquals(0, search(new JSONObject().put("query", "jazz")).length());
    }

    @Test
    public void checkAnswersFreshThenFromTheExtractionCache() throws Exception {
        JSONObject options = new JSONObject().put("videoId", YoutubeStandIn.idFor(SUNRISE));
        for (int i = 0; i < 2; i++) {
            JSONObject d = call("checkVideo", options).getJSONObject("data");
            assertTrue(d.toString(), d.getBoolean("ok"));
            assertEquals(SUNRISE, d.getString("title"));
            assertEquals("Joana Riu", d.getString("uploader"));
            assertEquals(3, d.getLong("duration"));
            page.youtube().close();   // the second answer can only come from the cache
        }
    }

    @Test
    public void notFoundAndRejections() throws Exception {
        // The id has the usual 11-character shape, but no file's title hashes to it, so the call
        // succeeds with data.ok false.
        JSONObject d = call("checkVideo", new JSONObject().put("videoId", "zzzzzzzzzzz")).getJSONObject("data");
        assertFalse(d.getBoolean("ok"));

        // A missing videoId or an empty query fails the call itself (success false), rather than
        // returning ok false.
        JSONObject r = call("checkVideo", new JSONObject());
        assertFalse(r.getBoolean("success"));
        assertEquals("no videoId", r.getJSONObject("error").getString("message"));
        r = call("searchYouTube", new JSONObject().put("query", ""));
        assertFalse(r.getBoolean("success"));
        assertEquals("query buit", r.getJSONObject("error").getString("message"));
    }
}
