// Stand-in for the NewPipe extractor library (not served by any registry): one audio stream of a video.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class AudioStream {
    private final String content;
    private final int itag;
    private final int averageBitrate;
    private final MediaFormat format;

    public AudioStream(String content, int itag, int averageBitrate, MediaFormat format) {
        this.content = content;
        this.itag = itag;
        this.averageBitrate = averageBitrate;
        this.format = format;
    }

    /** The stream's URL. */
    public String getContent() { return content; }
    public int getItag() { return itag; }
    /** kbps. */
    public int getAverageBitrate() { return averageBitrate; }
    public MediaFormat getFormat() { return format; }
}
