// Stand-in for Android's media provider (MediaStore, authority "media"), part of the host and absent under Robolectric: one files table as Android keeps it, files under external storage at RELATIVE_PATH/DISPLAY_NAME.
package com.syleria.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collections: content://media/VOLUME/downloads, .../images/media, .../audio/media, each with an
 * optional /ID. Rows have the MediaStore column names; rows still pending (is_pending=1) are left
 * out of collection queries, as Android leaves them out for other apps.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives only in memory, so every row is gone with the process, unlike the real
        // provider's database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, coll TEXT, _data TEXT,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " date_added INTEGER, _size INTEGER, title TEXT, artist TEXT, album TEXT, duration INTEGER,"
                + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0)");
        return true;
    }

    /** "downloads", "images" or "audio": the second path segment. */
    private static String coll(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 2) throw new IllegalArgumentException("Unknown URI: " + uri);
        String c = s.get(1);
        if (!c.equals("downloads") && !c.equals("images") && !c.equals("audio"))
            throw new IllegalArgumentException("Unknown URI: " + uri);
        return c;
    }

    /** The row id at the end of the URI, or -1 for the whole collection. */
    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    private static String where(Uri uri, String sel, boolean visibleOnly) {
        String w = "coll = ?";
        if (id(uri) >= 0) w += " AND _id = ?";
        else if (visibleOnly) w += " AND is_pending = 0";
        return sel == null || sel.isEmpty() ? w : w + " AND (" + sel + ")";
    }

    /** The values of where()'s own parameters, then the caller's selection arguments. */
    private static String[] args(Uri uri, String[] selArgs) {
        List<String> a = new ArrayList<>();
        a.add(coll(uri));
        if (id(uri) >= 0) a.add(String.valueOf(id(uri)));
        if (selArgs != null) a.addAll(Arrays.asList(selArgs));
        return a.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues in) {
        String c = coll(uri);
        ContentValues v = new ContentValues(in);
        String name = v.getAsString("_display_name");
        if (name == null) name = "file";
        String rel = v.getAsString("relative_path");
        if (rel == null) rel = c.equals("downloads") ? "Download" : c.equals("images") ? "Pictures" : "Music";
        if (!rel.endsWith("/")) rel += "/";
        // Like Android, a name taken in that folder becomes "name (1).ext", "name (2).ext"...
        File dir = new File(arrel(), rel);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File f = new File(dir, name);
        for (int n = 1; f.exists() || taken(f); n++) f = new File(dir, base + " (" + n + ")" + ext);
        v.put("_display_name", f.getName());
        v.put("relative_path", rel);
        v.put("_data", f.getAbsolutePath());
        v.put("coll", c);
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
        if (!v.containsKey("title")) v.put("title", dot > 0 ? base : name);
        long id = db.insertOrThrow("files", null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private boolean taken(File f) {
        try (Cursor c = db.query("files", new String[]{"_id"}, "_data = ?", new String[]{f.getAbsolutePath()}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    private static File arrel() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
        return db.query("files", projection, where(uri, sel, true), args(uri, args), null, null, sort);
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] args) {
        // Only the row changes here. A new _display_name or relative_path does not move the file,
        // as the real provider does.
        int n = db.update("files", values, where(uri, sel, false), args(uri, args));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        // Deleting always throws here. The real media provider removes the row and its file.
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = db.query("files", new String[]{"mime_type"}, where(uri, null, false), args(uri, null), null, null, null)) {
            return id(uri) >= 0 && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The row's file, opened in the asked mode ("w", "r", "rw"...); folders are made on write. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (id(uri) < 0) throw new FileNotFoundException("No item at " + uri);
        String path;
        try (Cursor c = db.query("files", new String[]{"_data"}, where(uri, null, false), args(uri, null), null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No item at " + uri);
            path = c.getString(0);
        }
        File f = new File(path);
        if (!mode.equals("r")) f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }
}
