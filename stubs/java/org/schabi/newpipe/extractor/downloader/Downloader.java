// Stand-in for the NewPipe extractor library (not served by any registry): the HTTP client the app hands to NewPipe.init.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
