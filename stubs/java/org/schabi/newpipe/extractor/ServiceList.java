// Stand-in for the NewPipe extractor library (not served by any registry): the YouTube service only.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.services.youtube.YoutubeService;

public final class ServiceList {
    public static final YoutubeService YouTube = new YoutubeService();

    private ServiceList() {}
}
