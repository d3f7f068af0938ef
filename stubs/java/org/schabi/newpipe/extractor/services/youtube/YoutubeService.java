// Stand-in for the NewPipe extractor library (not served by any registry): YouTube, reached at the base URL that
// the system property syleria.youtube (or env SYLERIA_YOUTUBE) gives, "https://www.youtube.com" when unset.
package org.schabi.newpipe.extractor.services.youtube;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

/**
 * Offers only search URLs and getJson, which NewPipe's YoutubeService lacks. getJson sends a GET
 * through the registered Downloader and throws IOException for any status but 200 or a body that
 * is not JSON.
 */
public class YoutubeService extends StreamingService {
    private static final String YOUTUBE = "https://www.youtube.com";
    private final SearchQueryHandlerFactory searchFactory = new SearchQueryHandlerFactory();

    @Override
    public SearchQueryHandlerFactory getSearchQHFactory() {
        return searchFactory;
    }

    @Override
    public JSONObject getJson(String url) throws IOException {
        Downloader d = NewPipe.getDownloader();
        if (d == null) throw new IOException("NewPipe.init was not called");
        String real = url.startsWith(YOUTUBE) ? base() + url.substring(YOUTUBE.length()) : url;
        Map<String, List<String>> headers = Collections.singletonMap("Accept", Collections.singletonList("application/json"));
        Response r = d.execute(new Request("GET", real, headers, null, NewPipe.getPreferredLocalization()));
        if (r.responseCode() != 200) throw new IOException("HTTP " + r.responseCode() + " for " + url);
        try {
            return new JSONObject(r.responseBody());
        } catch (JSONException e) {
            throw new IOException("not JSON: " + url, e);
        }
    }

    private static String base() {
        String b = System.getProperty("syleria.youtube");
        if (b == null || b.isEmpty()) b = System.getenv("SYLERIA_YOUTUBE");
        if (b == null || b.isEmpty()) return YOUTUBE;
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }
}
