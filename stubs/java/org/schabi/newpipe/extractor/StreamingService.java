// Stand-in for the NewPipe extractor library (not served by any registry): a service the app searches and extracts from.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

public abstract class StreamingService {
    public abstract SearchQueryHandlerFactory getSearchQHFactory();

    /** Fetches one of the service's URLs through NewPipe's Downloader and parses the JSON answer. */
    public abstract JSONObject getJson(String url) throws IOException;
}
