// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// what is sent to the TV: the stream's URL, its type and metadata.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String url;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;

    private MediaInfo(String url) { this.url = url; }

    public String getContentId() { return url; }

    public static class Builder {
        private final MediaInfo m;

        public Builder(String url) { m = new MediaInfo(url); }

        public Builder setStreamType(int t) { m.streamType = t; return this; }

        public Builder setContentType(String t) { m.contentType = t; return this; }

        public Builder setMetadata(MediaMetadata md) { m.metadata = md; return this; }

        public MediaInfo build() { return m; }
    }
}
