// Stand-in for the NewPipe extractor library (not served by any registry): one HTTP request for the Downloader.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;
import org.schabi.newpipe.extractor.localization.Localization;

/**
 * Keeps the five fields as passed; unlike NewPipe's Request, there is no builder.
 */
public class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;
    private final Localization localization;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend, Localization localization) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.dataToSend = dataToSend;
        this.localization = localization;
    }

    public String httpMethod() { return httpMethod; }
    public String url() { return url; }
    public Map<String, List<String>> headers() { return headers; }
    public byte[] dataToSend() { return dataToSend; }
    public Localization localization() { return localization; }
}
