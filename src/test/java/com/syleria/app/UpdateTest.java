/*
 * Tests the app's update download under Robolectric. A local HttpServer serves 1,200,000 random
 * bytes and breaks off its first answer halfway, so the app must resume with a Range request,
 * check the archive's signature against the installed app's and then start the installer. Setup
 * gives the app's own package the certificate "a1b2c3". baixa makes the package parser report the
 * downloaded file with a chosen certificate, then calls the page. rangs holds each request's Range
 * header in arrival order and is shared by the server thread and the assertions.
 */
package com.syleria.app;

import static com.syleria.app.FilesTest.*;
import static com.syleria.app.WebPage.options;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** downloadAndInstallApk from 127.0.0.1: cut once and resumed with Range, then checked and installed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] apk = new byte[1_200_000];
    /**
     * A Vector because the server thread adds while the test thread reads; a request with no Range
     * header is recorded as "null" through String.valueOf.
     */
    private final List<String> rangs = new Vector<>();
    private HttpServer server;
    private WebPage page;

    @Before public void obre() throws Exception {
        new Random(7).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/musyh.apk", ex -> {
            String r = ex.getRequestHeaders().getFirst("Range");
            rangs.add(String.valueOf(r));
            // Every non-digit is removed, so "bytes=600000-" gives 600000 and no header gives 0.
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            ex.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
            OutputStream out = ex.getResponseBody();
            // The first request declares 1,200,000 bytes but writes only apk.length / 2 = 600000.
            // Later requests write from 'from' to the end, so a resume at 600000 sends the other
            // 600000.
            out.write(apk, from, (rangs.size() == 1 ? apk.length / 2 : apk.length) - from);
            out.flush();
            // Only the first request sees a size of 1, so only it is cut short.
            if (rangs.size() == 1) throw new IOException("the first answer breaks off halfway: the server drops the connection");
            out.close();
        });
        server.start();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signant("a1b2c3");
        page = WebPage.open();
        // Drops activities started while the page opened, so the later getNextStartedActivity can
        // only be the installer.
        shadowOf(app).clearNextStartedActivities();
    }

    @After public void tanca() { page.close(); server.stop(0); }

    private static SigningInfo signant(String cert) {
        SigningInfo s = new SigningInfo();
        shadowOf(s).setSignatures(new Signature[]{new Signature(cert)});
        return s;
    }

    /** Downloads an archive that the host's package parser reads as com.syleria.app signed with cert. */
    private JSONObject baixa(String cert) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.syleria.app";
        info.signingInfo = signant(cert);
        // The shadow keys the fake archive info by this path, so it applies only if the app saves
        // its download as syleria-update.apk in the cache directory.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "syleria-update.apk").getPath(), info);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/musyh.apk";
        return page.call("AudioBackground", "downloadAndInstallApk", options("url", url));
    }

    @Test public void matchingApkResumesAndOpensInstaller() throws Exception {
        page.listen("AudioBackground", "apkDownloadProgress");
        JSONObject r = baixa("a1b2c3");
        assertTrue(r.toString(), r.getBoolean("success"));
        // One plain request, then a resume at byte 600000, half of 1,200,000.
        assertEquals(Arrays.asList("null", "bytes=600000-"), rangs);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // The installer's content URI must yield exactly the served bytes, which shows the two
            // halves were joined in order.
            assertArrayEquals(apk, in.readAllBytes());
        }
        JSONObject ev, last = null;
        while ((ev = page.await("apkDownloadProgress", 100)) != null) last = ev;
        assertEquals(100, last.getInt("percent"));
    }

    @Test public void foreignApkAndNoUrl() throws Exception {
        // With rangs already holding one entry, the first real request sees size 2, so the server
        // sends the whole file uncut.
        rangs.add("no cut");
        // The archive is signed "ffee00" but the installed app has "a1b2c3", so the call fails
        // with "signatura".
        assertEquals("signatura", baixa("ffee00").getJSONObject("error").getString("message"));
        assertEquals("url_buida", error(page, "downloadAndInstallApk"));
        // Neither failed call may start the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
