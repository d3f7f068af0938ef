/*
 * Checks the browse tree the page hands to AudioService through setAutoTree, as a media browser
 * client sees it. open() writes two tone files, loads the tree JSON, then binds a
 * MediaBrowserCompat straight to the binder the service returns, so subscriptions reach the real
 * service under Robolectric. close() undoes both in reverse order. load() subscribes to one parent
 * id and collects the delivered children in a shared map, and assertTree() walks the root and the
 * favourites folder through it. The tests then resend bad JSON, restart the service, and play ids
 * through the media session to see which siblings follow.
 */
package com.syleria.app;

import static com.syleria.app.WebPage.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import androidx.media.MediaBrowserServiceCompat;
import com.syleria.stubs.YoutubeStandIn;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The car's browse tree: served to a media browser client, played from, kept when bad json comes. */
@RunWith(RobolectricTestRunner.class)
public class AutoTreeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Ids are derived from the titles the tone files are named after in open(). TREE lists A
     * before B, so B is the last playable sibling in the folder.
     */
    private static final String A = YoutubeStandIn.idFor("Bossa"), B = YoutubeStandIn.idFor("Rock");
    /**
     * The root "top" holds one folder "fav" with two leaves. assertTree() expects the folder to
     * come out browsable and the leaves playable.
     */
    private static final String TREE = "{\"id\":\"top\",\"title\":\"Music\",\"children\":[{\"id\":\"fav\",\"title\":\"Favourites\","
        + "\"children\":[{\"id\":\"" + A + "\",\"title\":\"Bossa\"},{\"id\":\"" + B + "\",\"title\":\"Rock\"}]}]}";
    private WebPage page;
    private MediaBrowserCompat browser;
    /**
     * Keyed by parent id. It is written from the subscription callback while the test thread polls
     * it, hence the concurrent map.
     */
    private final Map<String, List<MediaBrowserCompat.MediaItem>> children = new ConcurrentHashMap<>();

    @Before
    public void open() throws Exception {
        YoutubeStandIn.writeTone(tmp.newFile("Bossa.wav"), 2, 44100, 440);
        YoutubeStandIn.writeTone(tmp.newFile("Rock.wav"), 2, 44100, 660);
        page = WebPage.open(tmp.getRoot());
        // Listening starts here so playFromMediaIdQueuesThePlayableSiblings can await
        // nativePlaybackStarted events.
        page.listen("AudioBackground", "nativePlaybackStarted");
        assertTrue(page.call("AudioBackground", "setAutoTree", options("json", TREE)).getBoolean("success"));
        // Gives the call's follow-up work 50 ms to settle before the browser connects.
        page.run(50);
        // the car binds to the service as a media browser
        Context ctx = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(ctx, AudioService.class);
        // Robolectric does not route bindService to a running service. The binder AudioService
        // returns for the browser service interface is therefore registered as the answer for this
        // component; without it connect() would never complete.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(cn,
            page.service(AudioService.class).onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(ctx, cn, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect() completes asynchronously, and setup fails if no connection is reported within
        // 2 seconds.
        assertTrue("connected", page.until(browser::isConnected, 2_000));
    }

    @After
    public void close() {
        // Browser first, then page: the reverse of the order open() set them up in.
        browser.disconnect();
        page.close();
    }

    /**
     * Subscribes to one parent, waits up to 2 seconds for its children, then unsubscribes. The old
     * entry is removed first so a list left by an earlier load() cannot satisfy the wait;
     * assertTree() run a second time after bad JSON therefore checks a fresh list.
     */
    private List<MediaBrowserCompat.MediaItem> load(String id) {
        children.remove(id);
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.put(parentId, items);
            }
        });
        page.until(() -> children.containsKey(id), 2_000);
        // Unsubscribing keeps later tree pushes from overwriting the entry once it has been read.
        browser.unsubscribe(id);
        return children.get(id);
    }

    /**
     * The full expected shape of TREE: the root id, one browsable folder, and its two children in
     * JSON order, with titles and the playable flag carried over.
     */
    private void assertTree() {
        assertEquals("top", browser.getRoot());
        List<MediaBrowserCompat.MediaItem> top = load("top");
        assertEquals(1, top.size());
        assertEquals("fav", top.get(0).getMediaId());
        assertTrue(top.get(0).isBrowsable());
        List<MediaBrowserCompat.MediaItem> fav = load("fav");
        assertEquals(2, fav.size());
        assertEquals(A, fav.get(0).getMediaId());
        assertEquals("Rock", String.valueOf(fav.get(1).getDescription().getTitle()));
        assertTrue(fav.get(1).isPlayable());
    }

    @Test
    public void treeServedAndKeptWhenBadJsonComes() throws Exception {
        assertTree();
        // The outcome of the invalid JSON call is not checked. Only the effect is: the previous
        // tree must still pass assertTree(), and the log must have gained an [AUTO] line.
        page.call("AudioBackground", "setAutoTree", options("json", "no json"));
        page.run(50);
        assertTree();
        String log = page.call("AudioBackground", "getDebugLog", options()).getJSONObject("data").getString("log");
        assertTrue(log, log.contains("[AUTO]"));
        // a restarted service serves the same tree
        ServiceController<AudioService> again = Robolectric.buildService(AudioService.class).create();
        assertEquals("top", again.get().onGetRoot("car", 10042, null).getRootId());
        again.destroy();
    }

    /**
     * The car's playFromMediaId. Under Robolectric a session controller's binder reaches no system
     * server, so the command enters the session where the system would hand it over.
     */
    private void carPlays(String id) throws Exception {
        // The framework MediaSession behind the service's sessio field is the object the dispatch
        // method belongs to.
        MediaSession s = (MediaSession) page.service(AudioService.class).sessio.getMediaSession();
        // The method is not public, so it is looked up by its exact parameter types and opened
        // with setAccessible. If the platform signature differs, getDeclaredMethod throws.
        Method m = MediaSession.class.getDeclaredMethod("dispatchPlayFromMediaId",
            MediaSessionManager.RemoteUserInfo.class, String.class, Bundle.class);
        m.setAccessible(true);
        // The caller info carries a car client package, pid 4242 and uid 10042, the same uid
        // onGetRoot received in the other test.
        m.invoke(s, new MediaSessionManager.RemoteUserInfo("com.google.android.projection.gearhead", 4242, 10042), id, null);
    }

    @Test
    public void playFromMediaIdQueuesThePlayableSiblings() throws Exception {
        // B is the last leaf of fav, so nothing is queued after it and the 3-second wait for
        // another start must time out.
        carPlays(B);
        JSONObject ev = page.await("nativePlaybackStarted", 10_000);
        assertNotNull(ev);
        assertEquals(B, ev.getString("videoId"));
        assertNull("nothing follows the last one", page.await("nativePlaybackStarted", 3_000));

        carPlays(A);
        // Playing A from the same folder queues its playable sibling B behind it. B then starts on
        // its own after A, at queue index 1.
        assertEquals(A, page.await("nativePlaybackStarted", 10_000).getString("videoId"));
        ev = page.await("nativePlaybackStarted", 4_000);
        assertNotNull("B follows A", ev);
        assertEquals(B, ev.getString("videoId"));
        assertEquals(1, ev.getInt("queueIdx"));
    }
}
