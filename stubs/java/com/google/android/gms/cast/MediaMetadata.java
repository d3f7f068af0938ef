// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// the title, artist and images sent with a song.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";

    private final int tipus;
    private final Bundle valors = new Bundle();
    private final List<WebImage> imatges = new ArrayList<>();

    public MediaMetadata(int tipus) { this.tipus = tipus; }

    public void putString(String key, String value) { valors.putString(key, value); }

    public void addImage(WebImage img) { imatges.add(img); }
}
