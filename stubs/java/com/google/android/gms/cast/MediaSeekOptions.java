// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// a seek request (position in ms).
package com.google.android.gms.cast;

public class MediaSeekOptions {
    private long posMs;

    private MediaSeekOptions() {}

    public long getPosition() { return posMs; }

    public static class Builder {
        private final MediaSeekOptions o = new MediaSeekOptions();

        public Builder setPosition(long posMs) { o.posMs = posMs; return this; }

        public MediaSeekOptions build() { return o; }
    }
}
