// Stand-in for the NewPipe extractor library (not served by any registry): builds the URL of a search.
package org.schabi.newpipe.extractor.linkhandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.ContentCountry;

public class SearchQueryHandlerFactory {
    /** contentFilter: "videos" or "music_songs" (the first one counts); sortFilter is not used. */
    public SearchQueryHandler fromQuery(String query, List<String> contentFilter, String sortFilter) {
        String filtre = contentFilter == null || contentFilter.isEmpty() ? "videos" : contentFilter.get(0);
        ContentCountry pais = NewPipe.getPreferredContentCountry();
        String url = "https://www.youtube.com/results?search_query=" + enc(query) + "&sp=" + enc(filtre)
                + (pais != null ? "&gl=" + enc(pais.getCountryCode()) : "");
        return new SearchQueryHandler(url);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
