// Stand-in for the NewPipe extractor library (not served by any registry): a video found by a search.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final String uploaderUrl;
    private final long duration;

    /**
     * NewPipe's constructor takes serviceId, url, name and streamType instead.
     */
    public StreamInfoItem(String name, String url, String uploaderName, String uploaderUrl, long duration) {
        super(name, url);
        this.uploaderName = uploaderName;
        this.uploaderUrl = uploaderUrl;
        this.duration = duration;
    }

    public String getUploaderName() { return uploaderName; }
    public String getUploaderUrl() { return uploaderUrl; }
    /** Seconds. */
    public long getDuration() { return duration; }
}
