/*
 * Tests the file, share, image and QR calls of the AudioBackground plugin. It also holds the
 * static helpers other tests import: dades() for calls that must succeed and error() for calls
 * that must fail. Shared files are read back through the content resolver. The share calls are
 * checked by taking the chooser Robolectric recorded and opening the stream of the ACTION_SEND it
 * wraps. obre() clears recorded activity starts so enviat() sees only the current test's.
 */
package com.syleria.app;

import static com.syleria.app.WebPage.options;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.*;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** saveTextFile, shareFile, shareImage, saveImage and makeQr. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private WebPage page;

    @Before public void obre() throws Exception {
        page = WebPage.open();
        shadowOf(app()).clearNextStartedActivities();
    }

    @After public void tanca() { page.close(); }

    /** The reply's data; the call must succeed. */
    static JSONObject dades(WebPage page, String method, Object... kv) throws Exception {
        // Returns the data object, or null if the reply has none. The assertion message holds the
        // method and the whole reply.
        JSONObject r = page.call("AudioBackground", method, options(kv));
        assertTrue(method + " " + r, r != null && r.optBoolean("success"));
        return r.optJSONObject("data");
    }

    static String error(WebPage page, String method, Object... kv) throws Exception {
        // A reply without an error object makes getJSONObject throw, which fails the test too.
        JSONObject r = page.call("AudioBackground", method, options(kv));
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    static String llegeix(Uri uri) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            // Reads the whole stream as UTF-8 text.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The chooser's ACTION_SEND; its stream reads back "a;b" through the FileProvider. */
    private Intent enviat() throws Exception {
        // The started activity is the chooser, and the ACTION_SEND is its EXTRA_INTENT.
        Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.syleria.app.fileprovider", u.getAuthority());
        assertEquals("a;b", llegeix(u));
        return send;
    }

    @Test public void saveTextFile() throws Exception {
        JSONObject d = dades(page, "saveTextFile", "name", "llista:a/b?.txt", "text", "hola");
        // The characters : / and ? are each replaced by a space, so llista:a/b?.txt is saved as
        // llista a b .txt.
        assertEquals("llista a b .txt", d.getString("name"));
        assertEquals("hola", llegeix(Uri.parse(d.getString("uri"))));
        // When base64 is given, its decoded bytes are saved instead of text: the file reads bin,
        // not no.
        d = dades(page, "saveTextFile", "name", "c.bin", "text", "no", "base64", Base64.encodeToString("bin".getBytes(), 0));
        assertEquals("bin", llegeix(Uri.parse(d.getString("uri"))));
    }

    @Test public void shareFileAndImage() throws Exception {
        String b64 = Base64.encodeToString("a;b".getBytes(), 0);
        dades(page, "shareFile", "base64", b64, "name", "top.csv", "mime", "text/csv");
        assertEquals("text/csv", enviat().getType());
        dades(page, "shareImage", "base64", b64, "name", "el top.png", "text", "Top");
        Intent send = enviat();
        assertEquals("Top", send.getStringExtra(Intent.EXTRA_TEXT));
        // The space is dropped from the shared image name: el top.png becomes eltop.png under
        // share/.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/share/eltop.png"));
        // A call with no data, or with empty base64, fails with its own message.
        assertEquals("sense_fitxer", error(page, "shareFile"));
        assertEquals("sense_imatge", error(page, "shareImage", "base64", ""));
    }

    @Test public void saveImage() throws Exception {
        String b64 = Base64.encodeToString("png".getBytes(), 0);
        String u1 = dades(page, "saveImage", "base64", b64, "name", "top.png").getString("uri");
        // A short pause between the two saves of the same name, which must come back with
        // different URIs.
        page.run(5);
        assertNotEquals(u1, dades(page, "saveImage", "base64", b64, "name", "top.png").getString("uri"));
        try (Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_display_name", "relative_path"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // Stored names get a numeric suffix, as in top-<digits>.png, inside the app's folder
            // under Pictures.
            assertTrue(c.getString(0).matches("top-\\d+\\.png"));
            assertEquals("Pictures/MusyH/", c.getString(1));
        }
    }

    @Test public void makeQr() throws Exception {
        // Each pair is a requested size and the expected width: 100 is raised to 200, and 5000 is
        // lowered to 1400.
        for (int[] mida : new int[][]{{100, 200}, {5000, 1400}}) {
            String png = dades(page, "makeQr", "text", "https://musyh.app/j/42", "size", mida[0]).getString("png");
            var img = ImageIO.read(new ByteArrayInputStream(Base64.decode(png, 0)));
            int w = img.getWidth();
            assertEquals(mida[1], w);
            // The image is square, so its width serves for both sides; ZXing must decode the
            // original text from it.
            var src = new RGBLuminanceSource(w, w, img.getRGB(0, 0, w, w, null, 0, w));
            assertEquals("https://musyh.app/j/42", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText());
        }
        assertEquals("sense_text", error(page, "makeQr", "text", ""));
    }
}
