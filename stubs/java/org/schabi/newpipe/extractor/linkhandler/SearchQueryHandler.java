// Stand-in for the NewPipe extractor library (not served by any registry): one search, as a URL.
package org.schabi.newpipe.extractor.linkhandler;

public class SearchQueryHandler {
    private final String url;

    public SearchQueryHandler(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }
}
