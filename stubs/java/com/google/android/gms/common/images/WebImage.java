// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// an image of a song's metadata, by its address.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri url;

    public WebImage(Uri url) { this.url = url; }
}
