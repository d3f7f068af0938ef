package com.syleria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import com.syleria.stubs.YoutubeStandIn;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host (Robolectric) as the launcher does, with the YouTube
 * stand-in serving two short songs, then sends each line of a file to the bridge as the web page
 * does and prints every reply and event. A line is {"pluginId", "methodName", "options"}; lines
 * starting with # are comments. Not a test: JUnit only gives Robolectric its sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // args[0] must name the message file; with no arguments this throws before anything
        // starts.
        System.setProperty("start.file", args[0]);
        // JUnit only builds the Robolectric sandbox, and the test takes no arguments, so main
        // passes the file path through a system property.
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("start.file")).toPath(), StandardCharsets.UTF_8);
        File songs = Files.createTempDirectory("songs").toFile();
        YoutubeStandIn.writeTone(new File(songs, "Joana Riu - Bossa Nova Sunrise.wav"), 3, 44100, 440);
        YoutubeStandIn.writeTone(new File(songs, "Rock Anthem.wav"), 3, 44100, 660);
        try (WebPage page = WebPage.open(songs)) {
            System.out.println("YouTube stand-in at " + page.youtube().base() + " serving " + YoutubeStandIn.idFor("Bossa Nova Sunrise")
                + " (Bossa Nova Sunrise) and " + YoutubeStandIn.idFor("Rock Anthem") + " (Rock Anthem)");
            // A reply over 400 characters is cut; one of 1000 prints its first 400 characters,
            // then "... (1000 chars)".
            page.echo = s -> System.out.println(s.length() > 400 ? s.substring(0, 400) + "... (" + s.length() + " chars)" : s);
            AudioService svc = page.service(AudioService.class);
            // svc is null if the app had not started AudioService within the 20 ms of looper time
            // open() runs.
            Notification n = svc == null ? null : shadowOf(svc).getLastForegroundNotification();
            System.out.println("started " + page.activity().getClass().getSimpleName() + " through "
                + page.activity().getIntent().getComponent().getShortClassName() + "; AudioService "
                + (n != null ? "running in the foreground, notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) : "not in the foreground"));
            for (String line : lines) {
                if (line.isBlank() || line.startsWith("#")) continue;
                JSONObject msg = new JSONObject(line);
                System.out.println("> " + line);
                String method = msg.getString("methodName");
                // addListener goes through listen(), which waits for no reply, so later messages
                // with that callbackId are kept as events.
                if ("addListener".equals(method)) {
                    page.listen(msg.getString("pluginId"), msg.getJSONObject("options").getString("eventName"));
                } else if (page.call(msg.getString("pluginId"), method, msg.optJSONObject("options")) == null) {
                    System.out.println("(no reply)");
                }
            }
            // Three seconds of looper time let events set off by the last lines arrive before the
            // page closes.
            page.run(3000);
        }
    }
}
