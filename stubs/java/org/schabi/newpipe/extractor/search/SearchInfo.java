// Stand-in for the NewPipe extractor library (not served by any registry): the results of one search.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class SearchInfo {
    private final List<InfoItem> relatedItems;

    private SearchInfo(List<InfoItem> relatedItems) {
        this.relatedItems = relatedItems;
    }

    /** Asks the service for the handler's URL; each item {videoId, title, uploader, channelId, duration} becomes a StreamInfoItem. */
    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler handler) throws IOException {
        JSONArray items = service.getJson(handler.getUrl()).optJSONArray("items");
        List<InfoItem> out = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            out.add(new StreamInfoItem(o.optString("title"),
                    "https://www.youtube.com/watch?v=" + o.optString("videoId"),
                    o.optString("uploader"),
                    "https://www.youtube.com/channel/" + o.optString("channelId"),
                    o.optLong("duration")));
        }
        return new SearchInfo(out);
    }

    public List<InfoItem> getRelatedItems() { return relatedItems; }
}
