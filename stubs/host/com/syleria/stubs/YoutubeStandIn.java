// Stand-in for YouTube (which these machines cannot reach), for the NewPipe stand-in in stubs/java: a plain HTTP
// server on 127.0.0.1 that serves the WAV files of one folder as videos ("Artist - Title.wav": title Title, uploader
// Artist; "Title.wav": uploader "YouTube stand-in"; id idFor(Title)). Point the app at it with the system
// property syleria.youtube (or env SYLERIA_YOUTUBE) = base(). Run alone: java com.syleria.stubs.YoutubeStandIn DIR [PORT]
//   GET /results?search_query=Q&sp=videos|music_songs  -> {"items":[{videoId,title,uploader,channelId,duration}]}: every
//       file matching Q is a video, and one that names its artist is also a song
//   GET /watch?v=ID&fmt=json  -> {videoId,title,uploader,channelId,duration,audioStreams:[{url,itag,bitrate,format}]}, 404 if unknown
//   GET /videoplayback?id=ID&itag=N&expire=EPOCHSECS  -> the WAV bytes (Range supported), 403 once expired
package com.syleria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class YoutubeStandIn implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    // itag -> kbps of the streams each video offers (all carry the same WAV bytes)
    private static final int[][] STREAMS = {{139, 48}, {140, 128}};

    private final File carpeta;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "youtube-standin");
        t.setDaemon(true);
        return t;
    });

    public YoutubeStandIn(File dir) throws IOException {
        this(dir, 0);
    }

    public YoutubeStandIn(File dir, int port) throws IOException {
        carpeta = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serveix);
        server.setExecutor(executor);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The 11-char video id of a title: base64url of its SHA-1. */
    public static String idFor(String title) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(title.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(h).substring(0, 11);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveix(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.equals("/results")) {
                cerca(ex, q.getOrDefault("search_query", ""), q.getOrDefault("sp", "videos"));
            } else if (path.equals("/watch")) {
                File f = fitxer(q.get("v"));
                if (f == null) { ex.sendResponseHeaders(404, -1); return; }
                // /watch answers JSON with direct stream URLs here, whereas YouTube's watch page
                // is HTML.
                json(ex, video(f, true));
            } else if (path.equals("/videoplayback")) {
                File f = fitxer(q.get("id"));
                if (f == null) { ex.sendResponseHeaders(404, -1); return; }
                long expire = Long.parseLong(q.getOrDefault("expire", "0"));
                if (System.currentTimeMillis() / 1000 > expire) { ex.sendResponseHeaders(403, -1); return; }
                bytes(ex, Files.readAllBytes(f.toPath()));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (JSONException | NumberFormatException e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    private void cerca(HttpExchange ex, String query, String filtre) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // A file that names its artist ("Artist - Title.wav") is a song; every file is a video.
        boolean cancons = filtre.equals("music_songs");
        if (cancons || filtre.equals("videos")) {
            String[] paraules = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
            for (File f : wavs()) {
                String t = nom(f).toLowerCase(Locale.ROOT);
                boolean totes = !cancons || !titol(f).equals(nom(f));
                // Every space-separated query word must appear as a substring of the file name.
                // YouTube's search ranks results and can return videos missing some of the words.
                for (String p : paraules) if (!t.contains(p)) totes = false;
                if (totes) items.put(video(f, false));
            }
        }
        json(ex, new JSONObject().put("items", items));
    }

    private JSONObject video(File f, boolean ambStreams) throws IOException, JSONException {
        String titol = titol(f);
        String id = idFor(titol);
        String nom = nom(f);
        int g = nom.indexOf(" - ");
        String uploader = g > 0 ? nom.substring(0, g) : "YouTube stand-in";
        JSONObject o = new JSONObject().put("videoId", id).put("title", titol).put("uploader", uploader)
                .put("channelId", "UC" + idFor("channel:" + uploader)).put("duration", durada(f));
        if (ambStreams) {
            long expire = System.currentTimeMillis() / 1000 + 3600;
            JSONArray a = new JSONArray();
            for (int[] s : STREAMS) {
                a.put(new JSONObject().put("url", base() + "/videoplayback?id=" + id + "&itag=" + s[0] + "&expire=" + expire)
                        .put("itag", s[0]).put("bitrate", s[1]).put("format", "wav"));
            }
            o.put("audioStreams", a);
        }
        return o;
    }

    private File[] wavs() {
        File[] fs = carpeta.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".wav"));
        if (fs == null) return new File[0];
        Arrays.sort(fs);
        return fs;
    }

    private File fitxer(String id) {
        if (id == null) return null;
        // Ids come only from titles, so two files with the same title share an id and the first in
        // sorted order wins. Real YouTube ids do not depend on the title.
        for (File f : wavs()) if (idFor(titol(f)).equals(id)) return f;
        return null;
    }

    /** The file name without ".wav". */
    private static String nom(File f) {
        return f.getName().substring(0, f.getName().length() - 4);
    }

    /** The name after "Artist - ", if any. */
    private static String titol(File f) {
        String n = nom(f);
        int g = n.indexOf(" - ");
        return g > 0 ? n.substring(g + 3) : n;
    }

    /** Whole seconds, from the WAV header (byte rate of "fmt ", size of "data"). */
    private static long durada(File f) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        long dades = 0;
        for (int p = 12; p + 8 <= b.limit(); ) {
            String nom = new String(b.array(), p, 4, StandardCharsets.US_ASCII);
            int mida = b.getInt(p + 4);
            if (nom.equals("fmt ")) byteRate = b.getInt(p + 16);
            if (nom.equals("data")) dades = mida & 0xffffffffL;
            p += 8 + mida + (mida & 1);
        }
        return byteRate > 0 ? Math.round((double) dades / byteRate) : 0;
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static void bytes(HttpExchange ex, byte[] data) throws IOException {
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches()) {
                if (!m.group(1).isEmpty()) start = Integer.parseInt(m.group(1));
                else if (!m.group(2).isEmpty()) start = Math.max(0, data.length - Integer.parseInt(m.group(2)));  // bytes=-N: the last N
                if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(m.group(2)));
                if (start >= data.length) {
                    ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
        }
        ex.getResponseHeaders().add("Content-Type", "audio/wav");
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(end - start + 1));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, end - start + 1);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data, start, end - start + 1);
        } catch (IOException clientClosed) {
            // the player may close the connection early
        }
    }

    private static Map<String, String> params(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        return m;
    }

    /** Mono 16-bit PCM WAV with a sine tone at half scale. */
    public static File writeTone(File f, double secs, int rate, double hz) throws IOException {
        short[] s = new short[(int) Math.round(secs * rate)];
        for (int i = 0; i < s.length; i++) s[i] = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 0.5 * Short.MAX_VALUE);
        return escriu(f, s, rate);
    }

    /** Mono 16-bit PCM WAV click track: a loud 10 ms 2 kHz click on every beat, silence between. */
    public static File writeClicks(File f, double secs, int rate, double bpm) throws IOException {
        short[] s = new short[(int) Math.round(secs * rate)];
        double beat = 60.0 * rate / bpm;
        int clic = rate / 100;
        for (double t = 0; t < s.length; t += beat) {
            int p0 = (int) Math.round(t);
            for (int i = 0; i < clic && p0 + i < s.length; i++) {
                s[p0 + i] = (short) (Math.sin(2 * Math.PI * 2000 * i / rate) * 0.9 * Short.MAX_VALUE);
            }
        }
        return escriu(f, s, rate);
    }

    private static File escriu(File f, short[] s, int rate) throws IOException {
        int dataLen = s.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (short v : s) b.putShort(v);
        Files.write(f.toPath(), b.array());
        return f;
    }

    public static void main(String[] args) throws Exception {
        YoutubeStandIn s = new YoutubeStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.base());
    }
}
