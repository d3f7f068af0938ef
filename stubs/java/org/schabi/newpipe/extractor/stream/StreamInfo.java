// Stand-in for the NewPipe extractor library (not served by any registry): the details of one video and its audio streams.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.StreamingService;

public class StreamInfo {
    private final String name;
    private final String uploaderName;
    private final long duration;
    private final List<AudioStream> audioStreams;

    private StreamInfo(String name, String uploaderName, long duration, List<AudioStream> audioStreams) {
        this.name = name;
        this.uploaderName = uploaderName;
        this.duration = duration;
        this.audioStreams = audioStreams;
    }

    /** url: a watch URL (…/watch?v=ID); the service answers {title, uploader, duration, audioStreams[{url, itag, bitrate, format}]}. */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        // Adds fmt=json so the server answers JSON; NewPipe's own extractor sends no such
        // parameter.
        JSONObject o = service.getJson(url + (url.contains("?") ? "&" : "?") + "fmt=json");
        List<AudioStream> streams = new ArrayList<>();
        JSONArray a = o.optJSONArray("audioStreams");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            if (s == null) continue;
            streams.add(new AudioStream(s.optString("url"), s.optInt("itag"), s.optInt("bitrate"),
                    MediaFormat.deSufix(s.optString("format"))));
        }
        return new StreamInfo(o.optString("title"), o.optString("uploader"), o.optLong("duration"), streams);
    }

    public String getName() { return name; }
    public String getUploaderName() { return uploaderName; }
    /** Seconds. */
    public long getDuration() { return duration; }
    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
