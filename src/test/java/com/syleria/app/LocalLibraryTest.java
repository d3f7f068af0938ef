/*
 * Tests the plugin calls that list, read art for and retag songs in the device's media store. Each
 * test inserts rows straight into the audio content provider and then calls the page-facing
 * methods through a WebPage that obre opens and tanca closes. Songs are added with canco, which
 * turns the provider's row id into the plugin's local id through AudioBackgroundPlugin.localIdFor,
 * so every assertion compares ids in that form.
 */
package com.syleria.app;

import static com.syleria.app.FilesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.MediaStore;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

/** localAudioPermission, localAudioList, localAudioArt and localAudioSetTags. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {
    private WebPage page;

    @Before public void obre() throws Exception {
        page = WebPage.open();
    }

    @After public void tanca() { page.close(); }

    /** A song as the media scanner files it; returns its local id. */
    private String canco(String file, String title, long durMs, String flag, long added) {
        ContentValues v = new ContentValues();
        v.put("_display_name", file);
        v.put("title", title);
        v.put("artist", title.equals("Estiu") ? "Mar Blau" : "<unknown>");
        v.put("duration", durMs);
        v.put("date_added", added);
        if (flag != null) v.put(flag, 1);
        // The insert returns the new row's URI, whose last path segment is the numeric row id.
        String id = RuntimeEnvironment.getApplication().getContentResolver()
            .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v).getLastPathSegment();
        return AudioBackgroundPlugin.localIdFor(Long.parseLong(id));
    }

    @Test public void permissionAndList() throws Exception {
        String estiu = canco("estiu.mp3", "Estiu", 215600, null, 100);
        String grav = canco("gravacio 3.m4a", "<unknown>", 60000, null, 200);
        canco("curt.ogg", "Curt", 15000, null, 300);
        // These flagged rows, together with the 15 s curt.ogg, are absent from the two-item list
        // asserted below.
        for (String f : new String[]{"is_ringtone", "is_notification", "is_alarm"}) canco(f + ".ogg", "So", 30000, f, 300);

        // Without the permission, the call reports granted false and asks the activity for
        // READ_MEDIA_AUDIO, which the shadow records.
        assertFalse(dades(page, "localAudioPermission").getBoolean("granted"));
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, asked.requestedPermissions[0]);
        assertEquals("no_permis", error(page, "localAudioList"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // With ask false the call only reports the state, which is now granted.
        assertTrue(dades(page, "localAudioPermission", "ask", false).getBoolean("granted"));
        JSONArray items = dades(page, "localAudioList").getJSONArray("items");
        assertEquals(2, items.length());
        JSONObject g = items.getJSONObject(0), e = items.getJSONObject(1);   // newest first
        assertEquals(grav, g.getString("id"));
        // A title of "<unknown>" is reported as the file name, and an "<unknown>" artist is
        // reported as an empty string.
        assertEquals("gravacio 3.m4a", g.getString("title"));
        assertEquals("", g.getString("artist"));
        assertEquals(estiu, e.getString("id"));
        assertEquals("Estiu", e.getString("title"));
        // dur is in seconds: 215600 ms is reported as 216.
        assertEquals(216, e.getInt("dur"));
    }

    @Test public void artAndTags() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        String id = canco("estiu.mp3", "Estiu", 215600, null, 100);
        // a song without an embedded picture gets "", an id that is not local gets nothing
        JSONObject art = dades(page, "localAudioArt", "ids", new JSONArray().put(id).put("dQw4w9WgXcQ")).getJSONObject("art");
        // The map holds only the local id, so its JSON is exactly one key with an empty string.
        assertEquals("{\"" + id + "\":\"\"}", art.toString());

        // An empty artist is accepted, and the edited tags appear in the next list.
        assertTrue(dades(page, "localAudioSetTags", "id", id, "title", "Estiu (directe)", "artist", "").getBoolean("ok"));
        JSONObject e = dades(page, "localAudioList").getJSONArray("items").getJSONObject(0);
        assertEquals("Estiu (directe)", e.getString("title"));
        assertEquals("", e.getString("artist"));
        // "abc" is not a local id, so the call fails with code id_dolent.
        assertEquals("id_dolent", error(page, "localAudioSetTags", "id", "abc", "title", "x"));
    }
}
