// Stand-in for the NewPipe extractor library (not served by any registry): the container of an audio stream.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    M4A("m4a", "audio/mp4"),
    WEBMA("webm", "audio/webm"),
    WAV("wav", "audio/wav");

    private final String suffix;
    private final String mimeType;

    MediaFormat(String suffix, String mimeType) {
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    public String getSuffix() { return suffix; }
    public String getMimeType() { return mimeType; }

    /** The format with that suffix, or null. */
    public static MediaFormat deSufix(String suffix) {
        for (MediaFormat f : values()) if (f.suffix.equalsIgnoreCase(suffix)) return f;
        return null;
    }
}
