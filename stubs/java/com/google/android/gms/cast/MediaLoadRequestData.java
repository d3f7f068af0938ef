// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// a load request: the song, whether it starts at once, and where.
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaInfo info;
    private boolean autoplay = true;
    private long posMs;

    private MediaLoadRequestData() {}

    public MediaInfo getMediaInfo() { return info; }

    public Boolean getAutoplay() { return autoplay; }

    public long getCurrentTime() { return posMs; }

    public static class Builder {
        private final MediaLoadRequestData d = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo info) { d.info = info; return this; }

        public Builder setAutoplay(Boolean autoplay) { d.autoplay = autoplay == null || autoplay; return this; }

        public Builder setCurrentTime(long posMs) { d.posMs = posMs; return this; }

        public MediaLoadRequestData build() { return d; }
    }
}
