/*
 * Connects a Capacitor web layer to the native AudioService player and to several Android system
 * features. Many @PluginMethod handlers copy their arguments from the PluginCall into an Intent
 * with a com.syleria.app action, send it to AudioService through the local startService helper,
 * and resolve at once without waiting for the service. Events go the other way through the static
 * instance set in load: native code calls the static notify* methods, and these forward to
 * notifyListeners only while a plugin instance exists. Other handlers do the work directly,
 * including NewPipe-based YouTube lookups, APK self-update with a signature check, MediaStore
 * access to local songs, file sharing, Google Drive tokens, QR images, alarms and launcher icon
 * aliases. Shared state lives in static volatile fields and in SharedPreferences files that other
 * classes also read.
 */
package com.syleria.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * Plugin de Capacitor: pont entre la web i AudioService (reproductor natiu).
 * Les ordres arriben com a PluginCall i es passen al servei amb Intents.
 */
@CapacitorPlugin(name = "AudioBackground")
public class AudioBackgroundPlugin extends Plugin {

    /**
     * Name of the SharedPreferences file holding the "pendent" icon key. setAppIcon writes it,
     * getAppIcon reads it, and aplicaIconaPendent consumes it and removes it.
     */
    private static final String PREF_ICONA = "mfy_icona";

    /**
     * Set in load and cleared in handleOnDestroy. Every static notify* method copies it into a
     * local before the null check, so a concurrent clear cannot null it between the check and the
     * notifyListeners call.
     */
    private static AudioBackgroundPlugin instance;

    /**
     * Kept as a field so handleOnDestroy can unregister the same receiver object that load
     * registered.
     */
    private BroadcastReceiver mediaReceiver;

    // Estat de la cançó actual, actualitzat des de la web amb setCurrentSong
    public static volatile String currentVideoId = null;
    /**
     * Milliseconds reported by the web. setCurrentSong writes it only together with
     * currentVideoId, so it belongs to that id.
     */
    public static volatile long currentPositionMs = 0;
    /**
     * Volatile like the two fields above, so threads that read these statics see the latest write
     * from setCurrentSong.
     */
    public static volatile boolean currentIsPlaying = false;

    // videoId → streamUrl
    public static final ConcurrentHashMap<String, String> capturedStreamUrls = new ConcurrentHashMap<>();

    // Icona triable -> àlies d'activitat del manifest
    private static final String[][] ICONES = {{"auto", ".MainActivity"}, {"clasico", ".IconaClassica"},
            {"oscuro", ".IconaFosca"}, {"col_coral", ".IconaColCoral"}, {"col_coral_ple", ".IconaColCoralPle"},
            {"col_coral_linia", ".IconaColCoralLinia"}, {"col_naranja", ".IconaColNaranja"},
            {"col_naranja_ple", ".IconaColNaranjaPle"}, {"col_naranja_linia", ".IconaColNaranjaLinia"},
            {"col_amarillo", ".IconaColAmarillo"}, {"col_amarillo_ple", ".IconaColAmarilloPle"},
            {"col_amarillo_linia", ".IconaColAmarilloLinia"}, {"col_lima", ".IconaColLima"},
            {"col_lima_ple", ".IconaColLimaPle"}, {"col_lima_linia", ".IconaColLimaLinia"},
            {"col_menta", ".IconaColMenta"}, {"col_menta_ple", ".IconaColMentaPle"},
            {"col_menta_linia", ".IconaColMentaLinia"}, {"col_cian", ".IconaColCian"},
            {"col_cian_ple", ".IconaColCianPle"}, {"col_cian_linia", ".IconaColCianLinia"},
            {"col_celeste", ".IconaColCeleste"}, {"col_celeste_ple", ".IconaColCelestePle"},
            {"col_celeste_linia", ".IconaColCelesteLinia"}, {"col_azul", ".IconaColAzul"},
            {"col_azul_ple", ".IconaColAzulPle"}, {"col_azul_linia", ".IconaColAzulLinia"},
            {"col_lila", ".IconaColLila"}, {"col_lila_ple", ".IconaColLilaPle"},
            {"col_lila_linia", ".IconaColLilaLinia"}, {"col_rosa", ".IconaColRosa"},
            {"col_rosa_ple", ".IconaColRosaPle"}, {"col_rosa_linia", ".IconaColRosaLinia"},
            {"col_dorado", ".IconaColDorado"}, {"col_dorado_ple", ".IconaColDoradoPle"},
            {"col_dorado_linia", ".IconaColDoradoLinia"}, {"col_blanco", ".IconaColBlanco"},
            {"col_blanco_ple", ".IconaColBlancoPle"}, {"col_blanco_linia", ".IconaColBlancoLinia"},
            {"col_verde", ".IconaColVerde"}, {"col_verde_ple", ".IconaColVerdePle"},
            {"col_verde_linia", ".IconaColVerdeLinia"}, {"col_fucsia", ".IconaColFucsia"},
            {"col_fucsia_ple", ".IconaColFucsiaPle"}, {"col_fucsia_linia", ".IconaColFucsiaLinia"}};

    /**
     * Registers the media-button receiver and the network callback. handleOnDestroy unregisters
     * both.
     */
    @Override
    public void load() {
        // Published before any registration, so static notify* calls made by other classes reach
        // this plugin as soon as it is loaded.
        instance = this;
        // Turns the five app-private broadcast actions into one "mediaAction" web event. The
        // action names sent are play, pause, nexttrack, previoustrack and seekto, which match the
        // Media Session action names.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A broadcast without an action is dropped. An unrecognised action reaches the
                // default branch and also returns without notifying.
                if (action == null) return;
                JSObject data = new JSObject();
                switch (action) {
                    case "com.syleria.app.ACTION_PLAY":  data.put("action", "play"); break;
                    case "com.syleria.app.ACTION_PAUSE": data.put("action", "pause"); break;
                    case "com.syleria.app.ACTION_NEXT":  data.put("action", "nexttrack"); break;
                    case "com.syleria.app.ACTION_PREV":  data.put("action", "previoustrack"); break;
                    case "com.syleria.app.ACTION_SEEK_UI":
                        data.put("action", "seekto");
                        // Only the seek action carries a payload. A missing posMs extra yields 0,
                        // so the web seeks to the start.
                        data.put("posMs", intent.getLongExtra("posMs", 0));
                        break;
                    default: return;
                }
                notifyListeners("mediaAction", data);
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction("com.syleria.app.ACTION_PLAY");
        f.addAction("com.syleria.app.ACTION_PAUSE");
        f.addAction("com.syleria.app.ACTION_NEXT");
        f.addAction("com.syleria.app.ACTION_PREV");
        f.addAction("com.syleria.app.ACTION_SEEK_UI");
        // From Android 13 (TIRAMISU) a receiver registered at runtime must declare whether it is
        // exported. RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(mediaReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mediaReceiver, f);
        }
        // Avisa la web quan la xarxa canvia
        registraXarxa();
    }

    /**
     * Held so handleOnDestroy can unregister it. It stays null when registraXarxa returned early
     * or threw before assigning it.
     */
    private ConnectivityManager.NetworkCallback xarxaCb;
    /**
     * Listens to the system default network and reports every change as a "netChanged" event. A
     * null ConnectivityManager skips registration without logging, and any thrown error is only
     * logged as a warning, so load still completes.
     */
    private void registraXarxa() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            xarxaCb = new ConnectivityManager.NetworkCallback() {
                // A newly available default network is reported as usable straight away, without
                // checking its capabilities.
                @Override public void onAvailable(android.net.Network n) {
                    avisaXarxa(true);
                }
                @Override public void onLost(android.net.Network n) {
                    // Losing a network does not always mean losing connectivity. usable is true
                    // only when an active network exists and it is not the one just lost, for
                    // example when Wi-Fi drops and mobile data is already active. If
                    // getActiveNetwork throws, usable stays false.
                    boolean usable = false;
                    try { usable = cm.getActiveNetwork() != null && !n.equals(cm.getActiveNetwork()); } catch (Exception ignored) {}
                    avisaXarxa(usable);
                }
            };
            cm.registerDefaultNetworkCallback(xarxaCb);
        } catch (Throwable t) {
            android.util.Log.w("SYLERIA", "[XARXA] no s'ha pogut escoltar: " + t.getMessage());
        }
    }
    /**
     * Runs on the connectivity callback thread. The log line and the event both carry only the
     * single boolean.
     */
    private void avisaXarxa(boolean usable) {
        android.util.Log.d("SYLERIA", "[XARXA] " + (usable ? "torna" : "marxa"));
        JSObject d = new JSObject();
        d.put("usable", usable);
        notifyListeners("netChanged", d);
    }

    /**
     * Static entry point for native code. It sends an empty "appBackground" event, or does nothing
     * when no plugin is loaded.
     */
    public static void notifyAppBackground() {
        AudioBackgroundPlugin p = instance;
        if (p != null) p.notifyListeners("appBackground", new com.getcapacitor.JSObject());
    }

    /**
     * Counterpart of notifyAppBackground. It sends an empty "appForeground" event when a plugin
     * instance exists.
     */
    public static void notifyAppForeground() {
        AudioBackgroundPlugin p = instance;
        if (p != null) p.notifyListeners("appForeground", new com.getcapacitor.JSObject());
    }

    /**
     * Overload for callers without a queue position. It sends queueIdx -1.
     */
    public static void notifyNativePlaybackStarted(String videoId) {
        notifyNativePlaybackStarted(videoId, -1);
    }

    /**
     * A null id is sent as "", so the web receives a string in the videoId field.
     */
    public static void notifyNativePlaybackStarted(String videoId, int queueIdx) {
        AudioBackgroundPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        d.put("videoId", videoId == null ? "" : videoId);
        d.put("queueIdx", queueIdx);
        p.notifyListeners("nativePlaybackStarted", d);
    }

    /**
     * Forwards a free-form diagnostic string as the "bgDebug" event. info is put exactly as given.
     */
    public static void notifyDebugInfo(String info) {
        AudioBackgroundPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        d.put("info", info);
        p.notifyListeners("bgDebug", d);
    }

    /**
     * Sends the failure reason text to the web as "nativePlaybackFailed". It is a no-op when no
     * plugin is loaded.
     */
    public static void notifyNativePlaybackFailed(String reason) {
        AudioBackgroundPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        d.put("reason", reason);
        p.notifyListeners("nativePlaybackFailed", d);
    }

    /**
     * Sends an empty "nativeCrossfade" event. It carries no data about the tracks involved.
     */
    public static void notifyNativeCrossfade() {
        AudioBackgroundPlugin p = instance;
        if (p != null) p.notifyListeners("nativeCrossfade", new JSObject());
    }

    /**
     * Reports the end of speech output as "ttsDone". ok is passed through, and a null lang becomes
     * "".
     */
    public static void notifyTtsDone(boolean ok, String lang) {
        AudioBackgroundPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        d.put("ok", ok);
        d.put("lang", lang == null ? "" : lang);
        p.notifyListeners("ttsDone", d);
    }

    /**
     * Sends the bluetooth flag as the "audioRoute" event, unchanged.
     */
    public static void notifyAudioRoute(boolean bluetooth) {
        AudioBackgroundPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        d.put("bluetooth", bluetooth);
        p.notifyListeners("audioRoute", d);
    }

    /**
     * Sends the advance flag unchanged as the "sleepFired" event.
     */
    public static void notifySleepFired(boolean advance) {
        AudioBackgroundPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        d.put("advance", advance);
        p.notifyListeners("sleepFired", d);
    }

    // Esdeveniments de descàrrega: el nom de l'esdeveniment és el primer paràmetre.
    public static void notifyDownloadEvent(String quin, String videoId, String reason) {
        // Unlike the other notifiers, the event name comes from the caller, so one method serves
        // several download events. reason is added only when non-null, so listeners can test
        // whether the field is present.
        AudioBackgroundPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        d.put("videoId", videoId == null ? "" : videoId);
        if (reason != null) d.put("reason", reason);
        p.notifyListeners(quin, d);
    }

    /**
     * Sets MfyWebView's despert flag and returns the value read back through esDespert. The web
     * therefore sees the resulting state, not merely the requested one.
     */
    @PluginMethod
    public void setDespert(PluginCall call) {
        MfyWebView.setDespert(Boolean.TRUE.equals(call.getBoolean("on", false)));
        JSObject ret = new JSObject();
        ret.put("on", MfyWebView.esDespert());
        call.resolve(ret);
    }

    /**
     * Passes a sync configuration to JamSync.posa. refPos, atLocal and trim are read with
     * optDouble from the raw data and cast to long, so fractions from JavaScript are truncated:
     * refPos 1234.9 becomes 1234. A missing atLocal defaults to the current wall-clock time.
     */
    @PluginMethod
    public void setSync(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        boolean host = Boolean.TRUE.equals(call.getBoolean("host", false));
        String vid = call.getString("vid", null);
        JSONObject data = call.getData();
        long refPos = (long) data.optDouble("refPos", 0.0);
        long atLocal = (long) data.optDouble("atLocal", System.currentTimeMillis());
        long trim = (long) data.optDouble("trim", 0.0);
        // playing is read straight from the JSON data and defaults to false. The vid string may be
        // null.
        JamSync.posa(on, host, vid, refPos, atLocal, data.optBoolean("playing", false), trim);
        call.resolve();
    }

    // Estat del reproductor i estadístiques de sincronia; es llegeix al fil principal.
    @PluginMethod
    public void getSync(PluginCall call) {
        // Posted to the main looper because an ExoPlayer instance must be accessed from its
        // application thread. The call is resolved inside the posted task, so the web waits for
        // the main thread to run it.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSObject ret = new JSObject();
            try {
                AudioService svc = AudioService.inst;
                ExoPlayer player = svc != null ? svc.jugadorActiu() : null;
                // wall is sampled just before pos is read, so the web can pair the player position
                // with a wall-clock instant.
                long wall = System.currentTimeMillis();
                ret.put("pos", player != null ? player.getCurrentPosition() : -1L);
                ret.put("wall", wall);
                ret.put("playing", player != null && player.isPlaying());
                ret.put("vid", AudioService.nativeCurrentVideoId != null ? AudioService.nativeCurrentVideoId : "");
                ret.put("speed", player != null ? player.getPlaybackParameters().speed : 1.0);
                // Indexes 0 to 3 of JamSync.resum's result are returned as p50, p95, n and salts.
                // secs defaults to 30 and is passed to resum.
                long[] stats = JamSync.resum(call.getInt("secs", 30));
                ret.put("err", JamSync.errAra);
                ret.put("errAt", JamSync.errAt);
                ret.put("p50", stats[0]);
                ret.put("p95", stats[1]);
                ret.put("n", stats[2]);
                ret.put("salts", stats[3]);
                // target is -1 while JamSync is inactive; otherwise it is JamSync.objectiu().
                ret.put("target", JamSync.actiu() ? JamSync.objectiu() : -1L);
            } catch (Throwable t) {
                // A failure still resolves, with pos -1 plus whatever fields were put before the
                // error.
                ret.put("pos", -1);
            }
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setSkipViaApp(PluginCall call) {
        // Writes the static flag on AudioService directly instead of sending an Intent, so it
        // takes effect without starting the service. The resolved value is read back from the
        // field.
        AudioService.SKIP_VIA_APP = Boolean.TRUE.equals(call.getBoolean("on", false));
        JSObject ret = new JSObject();
        ret.put("on", AudioService.SKIP_VIA_APP);
        call.resolve(ret);
    }

    @PluginMethod
    public void updateMetadata(PluginCall call) {
        // The title falls back to a fixed default, and artist, artwork and videoId fall back to
        // "".
        String title = call.getString("title", "MusyH");
        String artist = call.getString("artist", "");
        String artwork = call.getString("artwork", "");
        String videoId = call.getString("videoId", "");
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_UPDATE");
        i.putExtra("title", title);
        i.putExtra("artist", artist);
        i.putExtra("artwork", artwork);
        JSObject data = call.getData();
        // Optional fields are attached only when the key is present in the call data. The Intent
        // therefore lacks an extra whenever the web omitted it, and its receiver can tell absence
        // apart from false or 0.
        if (data.has("isPlaying")) {
            i.putExtra("isPlaying", Boolean.TRUE.equals(call.getBoolean("isPlaying", false)));
        }
        if (data.has("position")) {
            // Read as int milliseconds and stored as a long extra. Duration below is handled the
            // same way.
            i.putExtra("position", (long) call.getInt("position", 0).intValue());
        }
        if (data.has("duration")) {
            i.putExtra("duration", (long) call.getInt("duration", 0).intValue());
        }
        // videoId is attached only when non-empty.
        if (videoId != null && !videoId.isEmpty()) i.putExtra("videoId", videoId);
        // The private startService helper below uses startForegroundService on Android 8 and
        // later.
        startService(i);
        call.resolve();
    }

    // Comprova si un vídeo té àudio reproduïble; primer mira la cache d'extraccions.
    @PluginMethod
    public void checkVideo(PluginCall call) {
        // Runs on a new thread because both the cache lookup and the extractor can block on I/O.
        // The PluginCall is resolved from that thread.
        String videoId = call.getString("videoId", "");
        if (videoId == null || videoId.isEmpty()) { call.reject("no videoId"); return; }
        new Thread(() -> {
            try {
                AudioService.setAppCtx(getContext());
                // Cache hit path: a stored extraction answers ok=true with its title, uploader and
                // duration, with no network request. Any exception in this block falls through to
                // a live extraction.
                JSONObject cached = AudioService.infoDeCache(videoId);
                if (cached != null) {
                    JSObject ret = new JSObject();
                    ret.put("ok", true);
                    ret.put("title", cached.optString("title", ""));
                    ret.put("uploader", cached.optString("uploader", ""));
                    ret.put("duration", cached.optLong("duration", 0L));
                    call.resolve(ret);
                    return;
                }
            } catch (Throwable ignored) {}
            try {
                // NewPipe is initialised on every call with Spanish localisation and country ES.
                // If that overload throws, the downloader-only init is tried, and a failure there
                // is ignored.
                NewPipe.init(NpeDownloader.getInstance(), new Localization("es", "ES"), new ContentCountry("ES"));
            } catch (Throwable t) {
                try { NewPipe.init(NpeDownloader.getInstance()); } catch (Exception ignored) {}
            }
            boolean ok = false;
            String title = "";
            String uploader = "";
            long duration = 0L;
            try {
                // Builds a standard watch URL from the id and fetches full stream info. This
                // network call is the slow part of checkVideo.
                StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=" + videoId);
                // Playable means at least one audio stream. A video with metadata but no audio
                // streams still returns its title, uploader and duration, with ok=false.
                boolean hasAudio = info != null && info.getAudioStreams() != null && !info.getAudioStreams().isEmpty();
                title = info != null && info.getName() != null ? info.getName() : "";
                if (info != null) duration = info.getDuration();
                if (info != null && info.getUploaderName() != null) uploader = info.getUploaderName();
                if (hasAudio) {
                    // Only extractions that have audio are stored through desaExtraccio, and a
                    // failure to store does not change ok.
                    try { AudioService.desaExtraccio(videoId, info); } catch (Throwable ignored) {}
                }
                ok = hasAudio;
            } catch (Exception ignored) {}
            JSObject ret = new JSObject();
            ret.put("ok", ok);
            ret.put("title", title);
            ret.put("uploader", uploader);
            ret.put("duration", duration);
            call.resolve(ret);
        }).start();
    }

    // Cerca a YouTube; amb music=true prova primer el filtre de cançons i, si no troba res, vídeos.
    @PluginMethod
    public void searchYouTube(PluginCall call) {
        String query = call.getString("query", "");
        // getInt is called twice, and a null result falls back to a limit of 15.
        int limit = call.getInt("limit", 15) != null ? call.getInt("limit", 15) : 15;
        boolean music = Boolean.TRUE.equals(call.getBoolean("music", false));
        // An empty query is rejected before any thread starts.
        if (query == null || query.isEmpty()) { call.reject("query buit"); return; }
        new Thread(() -> {
            try {
                // Same NewPipe initialisation and fallback as in checkVideo.
                NewPipe.init(NpeDownloader.getInstance(), new Localization("es", "ES"), new ContentCountry("ES"));
            } catch (Throwable t) {
                try { NewPipe.init(NpeDownloader.getInstance()); } catch (Exception ignored) {}
            }
            try {
                YoutubeService yt = ServiceList.YouTube;
                JSONArray items = new JSONArray();
                // With music=true the "music_songs" filter is tried first, and any error from it
                // becomes an empty array. An empty result from either cause falls through to the
                // "videos" filter. For example, a query with no song matches returns up to limit
                // video results instead.
                if (music) {
                    try {
                        items = ytSearchItems(yt, query, "music_songs", limit);
                    } catch (Exception e) {
                        items = new JSONArray();
                    }
                }
                if (items.length() == 0) items = ytSearchItems(yt, query, "videos", limit);
                JSObject ret = new JSObject();
                // Items are returned as a JSON string rather than a JS array, so the web has to
                // parse them.
                ret.put("items", items.toString());
                call.resolve(ret);
            } catch (Exception e) {
                // Only an error from the final search, or from building the response, rejects the
                // call.
                call.reject("search error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Runs one search with a single content filter and an empty sort filter, then keeps up to
     * limit stream items in result order. Channels, playlists and other non-stream items are
     * skipped, as are items without a recognisable video id, and none of these count toward limit.
     * The thumbnail URL is built from the id rather than taken from the result.
     */
    private JSONArray ytSearchItems(StreamingService service, String query, String filter, int limit) throws Exception {
        SearchInfo info = SearchInfo.getInfo(service,
                service.getSearchQHFactory().fromQuery(query, Collections.singletonList(filter), ""));
        JSONArray out = new JSONArray();
        int count = 0;
        for (InfoItem item : info.getRelatedItems()) {
            // The limit check comes before the type filter, while count grows only for items
            // actually added.
            if (count >= limit) break;
            if (!(item instanceof StreamInfoItem)) continue;
            StreamInfoItem si = (StreamInfoItem) item;
            String vid = extractVideoId(si.getUrl());
            if (vid == null) continue;
            JSONObject o = new JSONObject();
            o.put("videoId", vid);
            o.put("title", si.getName() != null ? si.getName() : "");
            o.put("channel", si.getUploaderName() != null ? si.getUploaderName() : "");
            o.put("channelId", extractChannelId(si.getUploaderUrl()));
            o.put("duration", si.getDuration());
            // Built from vid with the fixed mqdefault size, so every item gets a thumbnail URL.
            o.put("thumbnail", "https://i.ytimg.com/vi/" + vid + "/mqdefault.jpg");
            out.put(o);
            count++;
        }
        return out;
    }

    private static String extractVideoId(String url) {
        if (url == null) return null;
        try {
            int p = url.indexOf("v=");
            if (p >= 0) {
                String rest = url.substring(p + 2);
                int amp = rest.indexOf('&');
                // The test is amp > 0, so an "&" directly after "v=" makes the whole remainder the
                // result.
                return amp > 0 ? rest.substring(0, amp) : rest;
            }
            int q = url.indexOf("youtu.be/");
            if (q >= 0) {
                String rest = url.substring(q + 9);
                int qm = rest.indexOf('?');
                return qm > 0 ? rest.substring(0, qm) : rest;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Returns the path segment after "/channel/", so ".../channel/UCxyz/videos" gives "UCxyz". A
     * null URL, or a URL without that segment, gives "" rather than null, so the JSON field holds
     * a string.
     */
    private static String extractChannelId(String url) {
        if (url == null) return "";
        int p = url.indexOf("/channel/");
        if (p >= 0) {
            String rest = url.substring(p + 9);
            int slash = rest.indexOf('/');
            return slash > 0 ? rest.substring(0, slash) : rest;
        }
        return "";
    }

    @PluginMethod
    public void downloadSong(PluginCall call) {
        // The download itself is left to AudioService through ACTION_DOWNLOAD. The call resolves
        // as soon as the Intent is sent and carries no download result.
        String videoId = call.getString("videoId", "");
        if (videoId == null || videoId.isEmpty()) { call.reject("videoId buit"); return; }
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_DOWNLOAD");
        i.putExtra("videoId", videoId);
        i.putExtra("title", call.getString("title", ""));
        i.putExtra("artist", call.getString("artist", ""));
        i.putExtra("image", call.getString("image", ""));
        startService(i);
        call.resolve();
    }

    // Descarrega l'APK d'actualització (fins a 4 intents, reprenent amb Range) i obre l'instal·lador.
    @PluginMethod
    public void downloadAndInstallApk(PluginCall call) {
        // An empty url is rejected before any permission check or thread.
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) { call.reject("url_buida"); return; }
        // On Android 8 and later, installing an APK needs this app's "install unknown apps"
        // permission. Without it, the settings screen for this package opens and the call is
        // rejected with need_permission, so the web has to call again once the user has granted
        // it. If the check itself throws, the download goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                    Intent i = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + getContext().getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                    call.reject("need_permission");
                    return;
                }
            } catch (Exception ignored) {}
        }
        new Thread(() -> {
            // Fixed file name in cacheDir. Any leftover from an earlier run is deleted first, so
            // resuming only happens between this call's own attempts.
            File apk = new File(getContext().getCacheDir(), "syleria-update.apk");
            try {
                if (apk.exists()) apk.delete();
            } catch (Exception ignored) {}
            // error stays non-null until an attempt succeeds. total keeps the full size learnt
            // from Content-Length across attempts, so later attempts can resume and check
            // completeness.
            String error = "error";
            long total = -1L;
            // Up to four attempts. The waits before attempts 2, 3 and 4 are 2, 4 and 6 seconds,
            // and each of those attempts is announced by an apkDownloadProgress event with a retry
            // field.
            for (int attempt = 1; attempt <= 4; attempt++) {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    if (attempt > 1) {
                        JSObject r = new JSObject();
                        r.put("retry", attempt);
                        notifyListeners("apkDownloadProgress", r);
                        try { Thread.sleep((attempt - 1) * 2000L); } catch (InterruptedException ignored) {}
                    }
                    // have is the number of bytes already on disk from a previous attempt. A
                    // non-zero value turns this attempt into a Range resume.
                    long have = apk.exists() ? apk.length() : 0L;
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // Requests an uncompressed body so that Content-Length and byte offsets count
                    // the file's own bytes, which the Range resume depends on.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    boolean resuming = have > 0L;
                    if (resuming) conn.setRequestProperty("Range", "bytes=" + have + "-");
                    int code = conn.getResponseCode();
                    // 416 amb el fitxer ja sencer: no queda res per baixar
                    if (code == 416 && total > 0L && have >= total) {
                        error = null;
                        break;
                    }
                    // Any other status, including a 416 with no known total, fails this attempt.
                    if (code != 200 && code != 206) throw new IOException("http_" + code);
                    // A 200 answer to a Range request means the whole file was sent again, so the
                    // file is rewritten from zero instead of appended.
                    boolean append = code == 206 && resuming;
                    if (!append) have = 0L;
                    long len = -1L;
                    try { len = Long.parseLong(conn.getHeaderField("Content-Length")); } catch (Exception ignored) {}
                    // For a 206, Content-Length is only the remaining part, so the total is have +
                    // len. Example: 3000000 bytes on disk and a 206 with Content-Length 7000000
                    // give a total of 10000000.
                    if (len > 0L) total = append ? have + len : len;
                    in = conn.getInputStream();
                    out = new FileOutputStream(apk, append);
                    byte[] buf = new byte[16384];
                    int lastPct = -1;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        have += n;
                        if (total > 0L) {
                            // Capped at 99 while downloading; 100 is sent only after the installer
                            // starts. Example: have 5000000 of 10000000 gives 50. An event goes
                            // out only when the integer percent changes, so there are at most 100
                            // progress events per attempt.
                            int pct = (int) Math.min(99L, 100L * have / total);
                            if (pct != lastPct) {
                                JSObject r = new JSObject();
                                r.put("percent", pct);
                                notifyListeners("apkDownloadProgress", r);
                                lastPct = pct;
                            }
                        }
                    }
                    // Closed here, and again harmlessly in finally, so that apk.length() below
                    // counts every written byte.
                    out.flush();
                    out.close();
                    // A stream that ends early without an exception is still a failure when fewer
                    // than total bytes are on disk. The partial file is kept for the next attempt
                    // to resume.
                    if (total > 0L && apk.length() < total) {
                        throw new IOException("incomplet " + apk.length() + "/" + total);
                    }
                    // Files under 1000000 bytes fail whatever the headers said, so a small body
                    // returned with status 200, such as an HTML page, also counts as an error.
                    if (apk.length() < 1000000L) throw new IOException("massa_petit " + apk.length());
                    error = null;
                    break;
                } catch (Exception e) {
                    // The partial file is kept. The message, or the class name when the message is
                    // null, is logged through logUpd and becomes the rejection reason if this was
                    // the last attempt.
                    error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    logUpd("[UPD] intent " + attempt + "/4 ha fallat: " + error
                            + " (tinc " + (apk.exists() ? apk.length() : 0L) + " de " + total + ")");
                } finally {
                    // Each attempt closes its own streams and connection, whatever the outcome.
                    if (out != null) { try { out.close(); } catch (Exception ignored) {} }
                    if (in != null) { try { in.close(); } catch (Exception ignored) {} }
                    if (conn != null) { try { conn.disconnect(); } catch (Exception ignored) {} }
                }
            }
            // After the loop, error is null only if some attempt succeeded.
            if (error != null) { call.reject(error); return; }
            // The downloaded package must pass apkDeLaMateixaApp before the installer opens. On a
            // mismatch the file is deleted and the call is rejected with "signatura".
            if (!apkDeLaMateixaApp(apk)) {
                logUpd("[UPD] l'APK no és d'aquesta app o no té la mateixa signatura");
                try { apk.delete(); } catch (Exception ignored) {}
                call.reject("signatura");
                return;
            }
            try {
                logUpd("[UPD] descarregada sencera: " + apk.length() + " bytes");
                // The authority is the package name plus ".fileprovider" and has to match the
                // provider declared for the app; getUriForFile throws otherwise, and the call is
                // rejected.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK allows the activity to start from a non-activity context on this
                // background thread. READ_URI_PERMISSION lets the installer read the cached file
                // through the content URI.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(install);
                JSObject r = new JSObject();
                r.put("percent", 100);
                notifyListeners("apkDownloadProgress", r);
                // Resolves once the installer has been launched. Whether the user actually
                // installs is not reported.
                call.resolve();
            } catch (Exception e) {
                logUpd("[UPD] no s'ha pogut obrir l'instal\u00b7lador: " + e.getMessage());
                call.reject(e.getMessage() == null ? "error" : e.getMessage());
            }
        }).start();
    }

    // L'APK ha de ser del mateix paquet i estar signat amb el certificat de l'app instal·lada.
    private boolean apkDeLaMateixaApp(File apk) {
        // Reads the signers of the archive and of the installed app, then requires the same
        // package name and that every signer of the installed app appears among the archive's
        // accepted signers. On Android 9 and later a single-signer archive contributes its whole
        // certificate history, so an APK signed with a rotated key whose lineage lists the old key
        // still matches. With several signers, the current signers are compared. Any exception
        // returns false.
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            PackageInfo arxiu;
            Signature[] propies;
            Signature[] admeses;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                arxiu = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo propi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (arxiu == null || arxiu.signingInfo == null || propi.signingInfo == null) return false;
                propies = propi.signingInfo.getApkContentsSigners();
                admeses = arxiu.signingInfo.hasMultipleSigners()
                        ? arxiu.signingInfo.getApkContentsSigners()
                        : arxiu.signingInfo.getSigningCertificateHistory();
            } else {
                arxiu = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo propi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (arxiu == null) return false;
                propies = propi.signatures;
                admeses = arxiu.signatures;
            }
            // An empty or null list of own signers fails the check; otherwise containsAll on an
            // empty list would accept any archive.
            if (!pkg.equals(arxiu.packageName) || propies == null || propies.length == 0 || admeses == null) return false;
            // Signature.equals compares certificate bytes, so containment here compares
            // certificates, not object identity.
            return Arrays.asList(admeses).containsAll(Arrays.asList(propies));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes to logcat and appends to syleria_debug.log, which getDebugLog reads. A failure in
     * either one is ignored, and the other still runs.
     */
    private void logUpd(String msg) {
        try { Log.d("SYLERIA", msg); } catch (Throwable ignored) {}
        try {
            File f = new File(getContext().getFilesDir(), "syleria_debug.log");
            // Opened in append mode, and each line is prefixed with the current Date's toString.
            // getDebugLog returns only the tail of this file, and clearDebugLog deletes it.
            try (FileWriter w = new FileWriter(f, true)) { w.write(new Date() + " " + msg + "\n"); }
        } catch (Throwable ignored) {}
    }

    @PluginMethod
    public void cancelDownloads(PluginCall call) {
        // Resolves as soon as ACTION_CANCEL_DOWNLOADS has been sent to the service.
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_CANCEL_DOWNLOADS");
        startService(i);
        call.resolve();
    }

    @PluginMethod
    public void notifyNews(PluginCall call) {
        // Posts one news notification. Every outcome resolves, including a missing
        // NotificationManager or an exception, so the web gets no error signal.
        try {
            String title = call.getString("title", "MusyH");
            String body = call.getString("body", "");
            Context ctx = getContext();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) { call.resolve(); return; }
            // Channels exist only from Android 8. Creating the same channel id again does not
            // duplicate it and refreshes its name and description from the current strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("syleria_news",
                        ctx.getString(R.string.notif_news), NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(ctx.getString(R.string.notif_news_desc));
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(ctx, AppActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 4321 serves as both the PendingIntent request code and the notification id. Each new
            // notice therefore replaces the previous one, and FLAG_UPDATE_CURRENT updates the
            // existing tap intent in place.
            PendingIntent pi = PendingIntent.getActivity(ctx, 4321, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(4321, new NotificationCompat.Builder(ctx, "syleria_news")
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build());
            call.resolve();
        } catch (Exception e) {
            call.resolve();
        }
    }

    @PluginMethod
    public void setAlarm(PluginCall call) {
        // Saves the settings first, then reschedules from what was saved. enabled defaults to
        // true, and reschedule's boolean is returned as exact.
        try {
            boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
            // hour and minute default to 8 and 0. days, videoId and the display fields default to
            // "".
            AlarmReceiver.save(getContext(), enabled, call.getInt("hour", 8), call.getInt("minute", 0),
                    call.getString("days", ""), call.getString("videoId", ""), call.getString("title", ""),
                    call.getString("artist", ""), call.getString("image", ""));
            boolean exact = AlarmReceiver.reschedule(getContext());
            String videoId = call.getString("videoId", "");
            // Deixa l'àudio de l'alarma a la cache per endavant
            if (enabled && videoId != null && !videoId.isEmpty()) {
                // Pre-caching is best effort: a failure to start the service is ignored, and the
                // alarm is still reported as set.
                try {
                    Intent i = new Intent(getContext(), AudioService.class);
                    i.setAction("com.syleria.app.ACTION_CACHE_AUDIO");
                    i.putExtra("videoId", videoId);
                    startService(i);
                } catch (Throwable ignored) {}
            }
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("exact", exact);
            // next is read after rescheduling, so it reflects the settings just saved.
            ret.put("next", AlarmReceiver.nextTime(getContext()));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    @PluginMethod
    public void getAlarm(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Reads the stored fields from AlarmReceiver's preferences under its short keys (on,
            // h, m, days, vid, title, artist, image). The hour and minute defaults are the same 8
            // and 0 that setAlarm uses.
            SharedPreferences p = AlarmReceiver.prefs(getContext());
            ret.put("enabled", p.getBoolean("on", false));
            ret.put("hour", p.getInt("h", 8));
            ret.put("minute", p.getInt("m", 0));
            ret.put("days", p.getString("days", ""));
            ret.put("videoId", p.getString("vid", ""));
            ret.put("title", p.getString("title", ""));
            ret.put("artist", p.getString("artist", ""));
            ret.put("image", p.getString("image", ""));
            ret.put("next", AlarmReceiver.nextTime(getContext()));
            // canExact stays true below Android 12, where no special access exists for exact
            // alarms, and also when the check throws.
            boolean canExact = true;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    if (am != null && !am.canScheduleExactAlarms()) canExact = false;
                }
            } catch (Throwable ignored) {}
            ret.put("canExact", canExact);
        } catch (Exception e) {
            // On failure only enabled=false is added, on top of any fields put before the error.
            ret.put("enabled", false);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        try {
            // Acts only on Android 12 and later, where the exact-alarm access screen exists.
            // Errors are swallowed and the call resolves regardless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent i = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                        Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
        } catch (Throwable ignored) {}
        call.resolve();
    }

    // ── Temporitzador d'apagada: el compte el porta el servei natiu ────
    @PluginMethod
    public void setSleepTimer(PluginCall call) {
        // minutes and mode default to 0 when absent or null.
        Integer min = call.getInt("minutes", 0);
        Integer mode = call.getInt("mode", 0);
        // ms té la precedència sobre minuts
        Double msD = call.getDouble("ms", 0.0);
        // Example: minutes 15 with no ms gives 900000 ms, while ms 90000 together with minutes 15
        // gives 90000. A zero or negative ms falls back to minutes.
        long ms = (msD != null && msD > 0) ? msD.longValue() : ((min != null ? min : 0) * 60000L);
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SLEEP_TIMER");
        // minutes is sent as well, widened to long, next to the computed ms.
        i.putExtra("minutes", (long)(min != null ? min : 0));
        i.putExtra("ms", ms);
        i.putExtra("mode", mode != null ? mode : 0);
        startService(i);
        call.resolve();
    }

    // ── Cast ────────────────────────────────────────────────────────────────
    @PluginMethod
    public void castAvailable(PluginCall call) {
        try {
            // CastBridge is queried on the UI thread. If getActivity() is null, runOnUiThread
            // throws, and the catch resolves with everything false and an empty device.
            getActivity().runOnUiThread(() -> {
                JSObject r = new JSObject();
                boolean disp = false;
                // An availability error reports false, but connected and device are still read.
                try { disp = CastBridge.disponible(getContext()); } catch (Throwable ignored) {}
                r.put("available", disp);
                r.put("connected", CastBridge.connectat());
                r.put("device", CastBridge.aparell());
                call.resolve(r);
            });
        } catch (Throwable t) {
            JSObject r = new JSObject();
            r.put("available", false); r.put("connected", false); r.put("device", "");
            call.resolve(r);
        }
    }

    // Obre el selector d'aparells. El resultat arriba per castState.
    @PluginMethod
    public void castOpen(PluginCall call) {
        // Errors opening the picker are swallowed, and the call resolves right away.
        try { CastBridge.obrePicker(getActivity()); } catch (Throwable ignored) {}
        call.resolve();
    }

    // Obre el panell de sortida multimèdia del sistema; si no hi és, els ajustos de Bluetooth.
    @PluginMethod
    public void openOutputPanel(PluginCall call) {
        try {
            // A device without the media output panel makes startActivity throw, which is what
            // selects the Bluetooth settings fallback. Both paths resolve the call.
            Intent i = new Intent("com.android.settings.panel.action.MEDIA_OUTPUT");
            i.putExtra("package_name", getContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
            return;
        } catch (Throwable e) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Throwable ignored) {}
            call.resolve();
        }
    }

    // Nom de la sortida Bluetooth activa; buit per a l'altaveu del mòbil o auriculars de cable/USB.
    public static String sortidaActual(Context ctx) {
        // Scans the outputs twice. The first pass returns the product name of any Bluetooth A2DP
        // or SCO device, or "Bluetooth" when the name is null. Only if none is found does the
        // second pass look for wired or USB headsets, so Bluetooth takes priority over wired
        // outputs.
        try {
            android.media.AudioManager am = (android.media.AudioManager)
                ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return "";
            for (android.media.AudioDeviceInfo d : am.getDevices(
                    android.media.AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    CharSequence n = d.getProductName();
                    return n != null ? n.toString() : "Bluetooth";
                }
            }
            for (android.media.AudioDeviceInfo d : am.getDevices(
                    android.media.AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == android.media.AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return "";
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    @PluginMethod
    public void audioOutput(PluginCall call) {
        // Returns the local output name together with CastBridge's connection flag and device
        // name. An error from sortidaActual gives an empty name.
        JSObject r = new JSObject();
        try { r.put("name", sortidaActual(getContext())); } catch (Throwable t) { r.put("name", ""); }
        r.put("cast", CastBridge.connectat());
        r.put("device", CastBridge.aparell());
        call.resolve(r);
    }

    @PluginMethod
    public void castRoutes(PluginCall call) {
        // Starts a route scan, then waits 1400 ms on the main thread before reading the routes, so
        // discovery has time to find devices. The scan is left running here; castScanStop turns it
        // off.
        try {
            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            CastBridge.escaneja(getContext(), true);
            h.postDelayed(() -> {
                JSObject r = new JSObject();
                try { r.put("routes", CastBridge.rutes(getContext())); } catch (Throwable ignored) {}
                r.put("connected", CastBridge.connectat());
                r.put("device", CastBridge.aparell());
                r.put("output", sortidaActual(getContext()));
                call.resolve(r);
            }, 1400);
        } catch (Throwable t) {
            // On failure only an empty routes array is returned, with no connected or device
            // fields.
            JSObject r = new JSObject();
            r.put("routes", new org.json.JSONArray());
            call.resolve(r);
        }
    }

    @PluginMethod
    public void castSelect(PluginCall call) {
        // An empty id resolves without doing anything, and errors from CastBridge.tria are
        // swallowed.
        String id = call.getString("id", "");
        if (id == null || id.isEmpty()) { call.resolve(); return; }
        try { CastBridge.tria(getContext(), id); } catch (Throwable ignored) {}
        call.resolve();
    }

    // Torna la reproducció al mòbil.
    @PluginMethod
    public void castHere(PluginCall call) {
        // Errors are swallowed, and the call resolves either way.
        try { CastBridge.aquiMateix(getContext()); } catch (Throwable ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void castScanStop(PluginCall call) {
        // Stops the scan that castRoutes started.
        try { CastBridge.escaneja(getContext(), false); } catch (Throwable ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void castStop(PluginCall call) {
        // Errors from CastBridge.atura are swallowed, and the call resolves either way.
        try { CastBridge.atura(); } catch (Throwable ignored) {}
        call.resolve();
    }

    /** Avisa la web quan canvia l'estat del cast. */
    public static void notifyCastState(boolean connected, String device, boolean changed) {
        // Sends connected, device and changed as the "castState" event. A null device is sent as
        // "".
        AudioBackgroundPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        d.put("connected", connected);
        d.put("device", device == null ? "" : device);
        d.put("changed", changed);
        p.notifyListeners("castState", d);
    }

    // Publica l'arbre de navegació per al cotxe.
    @PluginMethod
    public void setAutoTree(PluginCall call) {
        // The tree is sent as an opaque JSON string. An empty or missing value is forwarded as "".
        String json = call.getString("json", "");
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_AUTO_TREE");
        i.putExtra("json", json);
        startService(i);
        call.resolve();
    }

    // ── Veu (TTS) al servei natiu ──
    @PluginMethod
    public void speak(PluginCall call) {
        // lang defaults to "en". The call resolves once the Intent is sent; completion of speech
        // is not reported through it.
        String text = call.getString("text", "");
        String lang = call.getString("lang", "en");
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SPEAK");
        i.putExtra("text", text);
        i.putExtra("lang", lang);
        startService(i);
        call.resolve();
    }
    @PluginMethod
    public void stopSpeak(PluginCall call) {
        // Resolves once ACTION_SPEAK_STOP has been sent.
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SPEAK_STOP");
        startService(i);
        call.resolve();
    }

    // ── Control del reproductor natiu (ExoPlayer) via Intents al AudioService ──

    @PluginMethod
    public void seekNative(PluginCall call) {
        // positionMs is read as int milliseconds and sent as a long extra; null becomes 0.
        Integer pos = call.getInt("positionMs", 0);
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SEEK");
        i.putExtra("positionMs", (long)(pos != null ? pos : 0));
        startService(i);
        call.resolve();
    }

    @PluginMethod
    public void setCrossfade(PluginCall call) {
        // enabled and pro default to false, and secs defaults to 5.
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SET_CROSSFADE");
        i.putExtra("enabled", Boolean.TRUE.equals(call.getBoolean("enabled", false)));
        Integer secs = call.getInt("secs", 5);
        i.putExtra("secs", secs != null ? secs : 5);
        i.putExtra("pro", Boolean.TRUE.equals(call.getBoolean("pro", false)));
        startService(i);
        call.resolve();
    }

    /** Anàlisi desada de cada id: {id: {bpm, db, ona}}; s'ometen els que no en tenen. */
    @PluginMethod
    public void getTrackAnalysis(PluginCall call) {
        // Builds a map keyed by video id. For each id the stored analysis and wave are read. Ids
        // with neither are left out, while an id with only one gets 0, 0.0 or "" for the missing
        // part. The string "null", which String.valueOf yields for JSON nulls, is skipped.
        JSObject out = new JSObject();
        try {
            com.getcapacitor.JSArray ids = call.getArray("ids");
            if (ids != null) {
                for (Object o : ids.toList()) {
                    String vid = String.valueOf(o);
                    if (vid == null || vid.isEmpty() || "null".equals(vid)) continue;
                    AudioService.Analisi a = AudioService.analisiDe(getContext(), vid);
                    String ona = AudioService.onaDe(getContext(), vid);
                    if (a == null && ona.isEmpty()) continue;
                    JSObject e = new JSObject();
                    e.put("bpm", a != null ? a.bpm : 0);
                    e.put("db", a != null ? a.db : 0.0);
                    e.put("ona", ona);
                    out.put(vid, e);
                }
            }
        } catch (Exception e) {
            // Any exception rejects the whole call, and entries already collected are discarded.
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
            return;
        }
        call.resolve(out);
    }

    @PluginMethod
    public void setTransitions(PluginCall call) {
        // pairs is forwarded as an opaque string, "" when absent.
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SET_TRANSITIONS");
        i.putExtra("pairs", call.getString("pairs", ""));
        startService(i);
        call.resolve();
    }

    @PluginMethod
    public void setNormalize(PluginCall call) {
        // on defaults to false and is sent as a boolean extra.
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SET_NORMALIZE");
        i.putExtra("on", Boolean.TRUE.equals(call.getBoolean("on", false)));
        startService(i);
        call.resolve();
    }

    // La web informa si la xarxa és usable.
    @PluginMethod
    public void setNetState(PluginCall call) {
        // Calls AudioService statically instead of sending an Intent, so the service is not
        // started. usable defaults to true when absent.
        try { AudioService.setNetDesDeJs(Boolean.TRUE.equals(call.getBoolean("usable", true))); }
        catch (Throwable t) {}
        call.resolve();
    }

    // Cua completa al reproductor natiu.
    @PluginMethod
    public void setNativeQueue(PluginCall call) {
        // The queue array is serialised to JSON text, or "[]" when missing. Errors are ignored,
        // and the call resolves either way.
        try {
            com.getcapacitor.JSArray queue = call.getArray("queue");
            boolean ro = Boolean.TRUE.equals(call.getBoolean("repeatOne", false));
            Intent i = new Intent(getContext(), AudioService.class);
            i.setAction("com.syleria.app.ACTION_SET_QUEUE");
            i.putExtra("queueJson", queue != null ? queue.toString() : "[]");
            i.putExtra("repeatOne", ro);
            startService(i);
        } catch (Exception e) {}
        call.resolve();
    }

    @PluginMethod
    public void setPlaybackState(PluginCall call) {
        // Any state other than exactly "playing", including a missing one, becomes pause. These
        // action strings are the same ones the receiver in load listens for, but here they go to
        // AudioService directly.
        boolean play = "playing".equals(call.getString("state", "paused"));
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction(play ? "com.syleria.app.ACTION_PLAY" : "com.syleria.app.ACTION_PAUSE");
        startService(i);
        call.resolve();
    }

    @PluginMethod
    public void playNative(PluginCall call) {
        // positionMs defaults to 0, and an empty videoId is rejected.
        String videoId = call.getString("videoId", "");
        int posMs = call.getInt("positionMs", 0);
        if (videoId == null || videoId.isEmpty()) { call.reject("videoId buit"); return; }
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_PLAY_NATIVE");
        i.putExtra("videoId", videoId);
        i.putExtra("positionMs", (long)posMs);
        // nextVideoId is attached only when non-empty.
        String nxt = call.getString("nextVideoId", null);
        if (nxt != null && !nxt.isEmpty()) i.putExtra("nextVideoId", nxt);
        startService(i);
        call.resolve();
    }

    // Reprodueix directament una URL de flux
    @PluginMethod
    public void playNativeWithUrl(PluginCall call) {
        // Uses the same ACTION_PLAY_NATIVE as playNative but sends streamUrl instead of videoId,
        // so the Intent carries no id.
        String streamUrl = call.getString("streamUrl", "");
        int posMs = call.getInt("positionMs", 0);
        if (streamUrl == null || streamUrl.isEmpty()) { call.reject("streamUrl buit"); return; }
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_PLAY_NATIVE");
        i.putExtra("streamUrl", streamUrl);
        i.putExtra("positionMs", (long)posMs);
        startService(i);
        call.resolve();
    }

    @PluginMethod
    public void prefetchNative(PluginCall call) {
        // An empty id resolves silently, whereas playNative rejects it.
        String videoId = call.getString("videoId", "");
        if (videoId == null || videoId.isEmpty()) { call.resolve(); return; }
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_PREFETCH");
        i.putExtra("videoId", videoId);
        startService(i);
        call.resolve();
    }

    @PluginMethod
    public void setCurrentSong(PluginCall call) {
        String videoId = call.getString("videoId", "");
        int posMs = call.getInt("positionMs", 0);
        boolean playing = Boolean.TRUE.equals(call.getBoolean("isPlaying", false));
        // Un id buit o "pending" no sobreescriu la cançó actual
        if (videoId != null && !videoId.isEmpty() && !"pending".equals(videoId)) {
            currentVideoId = videoId;
            currentPositionMs = posMs;
        }
        // The playing flag is updated even when the id is empty or "pending" and the other two
        // fields are left as they were.
        currentIsPlaying = playing;
        call.resolve();
    }

    @PluginMethod
    public void stopNative(PluginCall call) {
        // Resolves once ACTION_STOP_NATIVE has been sent.
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_STOP_NATIVE");
        startService(i);
        call.resolve();
    }

    @PluginMethod
    public void getLastError(PluginCall call) {
        // A null error from AudioService is returned as "".
        JSObject ret = new JSObject();
        ret.put("error", AudioService.lastExoPlayerError != null ? AudioService.lastExoPlayerError : "");
        call.resolve(ret);
    }

    @PluginMethod
    public void drainListenLog(PluginCall call) {
        JSObject ret = new JSObject();
        // The value from Escoltes.buida is returned as items. Any error returns the string "[]".
        try { ret.put("items", Escoltes.buida(getContext())); } catch (Throwable t) { ret.put("items", "[]"); }
        call.resolve(ret);
    }

    @PluginMethod
    public void getNativePosition(PluginCall call) {
        // Snapshot of AudioService's static fields, read one at a time without locking, so the
        // values may come from slightly different moments. Null strings become "".
        JSObject ret = new JSObject();
        ret.put("positionMs", AudioService.nativePositionMs);
        ret.put("durationMs", AudioService.nativeDurationMs);
        ret.put("audioKbps", AudioService.nativeAudioKbps);
        ret.put("isPlaying", AudioService.nativeIsPlaying);
        ret.put("videoId", AudioService.nativeCurrentVideoId != null ? AudioService.nativeCurrentVideoId : "");
        ret.put("active", AudioService.exoSessionActive);
        ret.put("queueIdx", AudioService.getNativeQueueIdx());
        ret.put("title", AudioService.currentTitleS != null ? AudioService.currentTitleS : "");
        ret.put("artist", AudioService.currentArtistS != null ? AudioService.currentArtistS : "");
        ret.put("artwork", AudioService.currentArtworkS != null ? AudioService.currentArtworkS : "");
        call.resolve(ret);
    }

    // Última cançó, posició i instant desats pel reproductor natiu.
    @PluginMethod
    public void getLastPlayback(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Reads the "mfy_audio_state" preferences under the keys vid, pos and at. The defaults
            // are "", 0 and 0, and the same defaults are returned if reading throws.
            android.content.SharedPreferences p = getContext().getSharedPreferences("mfy_audio_state", android.content.Context.MODE_PRIVATE);
            ret.put("videoId", p.getString("vid", ""));
            ret.put("positionMs", p.getLong("pos", 0));
            ret.put("at", p.getLong("at", 0));
        } catch (Exception e) { ret.put("videoId", ""); ret.put("positionMs", 0); ret.put("at", 0); }
        call.resolve(ret);
    }

    @PluginMethod
    public void getCachedAudio(PluginCall call) {
        // Ids amb àudio a la cache, separats per comes
        JSObject ret = new JSObject();
        try {
            // The wifi field is really isUnmeteredNetwork(): an unmetered mobile network also
            // reports true, and a metered Wi-Fi network reports false.
            ret.put("ids", android.text.TextUtils.join(",", AudioService.listCachedAudio(getContext())));
            ret.put("wifi", isUnmeteredNetwork());
        } catch (Exception e) {
            ret.put("ids", "");
            ret.put("wifi", false);
        }
        call.resolve(ret);
    }

    /** Esborra tota la cache d'àudio natiu. */
    @PluginMethod
    public void clearAudioCache(PluginCall call) {
        // Errors are ignored, and the call resolves either way.
        try { AudioService.clearAudioCache(getContext()); } catch (Exception ignored) {}
        call.resolve();
    }

    // Xarxa amb Internet i sense cost; si no es pot saber, es tracta com a amb cost.
    private boolean isUnmeteredNetwork() {
        // Requires both INTERNET and NOT_METERED on the active network. Each null along the way
        // returns false.
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null) return false;
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Throwable t) { return false; }
    }

    // ── Descàrregues ────────────────────────────────────────────

    @PluginMethod
    public void getDownloadedSongs(PluginCall call) {
        // Returns downloads/meta.json as raw text without parsing it. A missing or unreadable file
        // gives "{}", so the web always receives a string.
        JSObject ret = new JSObject();
        try {
            java.io.File meta = new java.io.File(getContext().getFilesDir(), "downloads/meta.json");
            if (meta.exists()) {
                String json = new String(java.nio.file.Files.readAllBytes(meta.toPath()), "UTF-8");
                ret.put("songs", json);
            } else {
                ret.put("songs", "{}");
            }
        } catch (Exception e) { ret.put("songs", "{}"); }
        call.resolve(ret);
    }

    @PluginMethod
    public void deleteDownload(PluginCall call) {
        // The deletion runs synchronously. Afterwards downloadDeleted goes to every listener, not
        // only to this caller. An empty id does nothing.
        String videoId = call.getString("videoId", "");
        if (videoId != null && !videoId.isEmpty()) {
            AudioService.deleteDownloadedSong(getContext(), videoId);
            JSObject evt = new JSObject(); evt.put("videoId", videoId);
            notifyListeners("downloadDeleted", evt);
        }
        call.resolve();
    }

    // --- Biblioteca local: un id local és "_LF" + MediaStore._ID en 8 dígits,
    // o "_LG" + el _ID en base 36 (8 caràcters) quan no hi cap en decimal.
    public static boolean isLocalId(String id) {
        // Requires exactly 11 characters: the 3-character prefix plus 8. The prefix decides the
        // check: decimal digits for _LF, letters and digits for _LG.
        if (id == null || id.length() != 11) return false;
        if (id.startsWith("_LF")) return id.substring(3).matches("\\d{8}");
        // Both cases are accepted here, and Long.parseLong with radix 36 reads upper and lower
        // case the same way.
        if (id.startsWith("_LG")) return id.substring(3).matches("[0-9a-zA-Z]{8}");
        return false;
    }

    /**
     * Turns a local id back into a MediaStore audio content URI. Example: "_LF00001234" gives
     * .../audio/media/1234, and "_LG0000002s" parses base 36 (2×36+28) to .../media/100. Non-local
     * ids and parse failures give null.
     */
    public static String localUriFor(String id) {
        if (!isLocalId(id)) return null;
        try {
            long mediaId = id.startsWith("_LG") ? Long.parseLong(id.substring(3), 36)
                                                : Long.parseLong(id.substring(3));
            return "content://media/external/audio/media/" + mediaId;
        } catch (Exception e) { return null; }
    }

    // MediaStore._ID -> id local, o null si no hi cap.
    public static String localIdFor(long mediaId) {
        // Ids from 0 to 99999999 use the 8-digit decimal form, so 1234 gives "_LF00001234". Larger
        // ids use base 36 left-padded with zeros: 100000000 is "1njchs" and gives "_LG001njchs". A
        // base-36 form longer than 8 characters returns null.
        String id;
        if (mediaId >= 0 && mediaId <= 99999999L) {
            id = String.format(java.util.Locale.US, "_LF%08d", mediaId);
        } else {
            String b36 = Long.toString(mediaId, 36);
            if (b36.length() > 8) return null;
            StringBuilder sb = new StringBuilder("_LG");
            for (int i = b36.length(); i < 8; i++) sb.append('0');
            id = sb.append(b36).toString();
        }
        // The final check also catches negative ids. They take the base-36 path, and the "-" in,
        // for example, "_LG000000-5" fails the pattern, so null is returned.
        return isLocalId(id) ? id : null;
    }

    private static String permisAudio() {
        // Android 13 replaced broad storage reads with per-media-type permissions. Older versions
        // need READ_EXTERNAL_STORAGE for the same MediaStore reads.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            ? android.Manifest.permission.READ_MEDIA_AUDIO
            : android.Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    // Estat del permís d'àudio; amb ask=true també el demana.
    @PluginMethod
    public void localAudioPermission(PluginCall call) {
        // granted reports the state before any request. The request's outcome is not awaited, so
        // the web has to query again later to see a grant. ask defaults to true, and the request
        // needs an attached activity.
        try {
            String perm = permisAudio();
            boolean ok = androidx.core.content.ContextCompat
                .checkSelfPermission(getContext(), perm) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (!ok && Boolean.TRUE.equals(call.getBoolean("ask", true)) && getActivity() != null) {
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
                    new String[]{ perm }, 7731);
            }
            JSObject ret = new JSObject();
            ret.put("granted", ok);
            call.resolve(ret);
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("granted", false);
            call.resolve(ret);
        }
    }

    // Llista les cançons del telèfon (sense tons, notificacions ni alarmes), fins a 3000.
    @PluginMethod
    public void localAudioList(PluginCall call) {
        try {
            String perm = permisAudio();
            // Rejects with no_permis instead of returning an empty list, so the web can tell a
            // denial apart from having no songs.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), perm)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                call.reject("no_permis");
                return;
            }
            String[] cols = { android.provider.MediaStore.Audio.Media._ID,
                              android.provider.MediaStore.Audio.Media.TITLE,
                              android.provider.MediaStore.Audio.Media.ARTIST,
                              android.provider.MediaStore.Audio.Media.ALBUM,
                              android.provider.MediaStore.Audio.Media.DURATION,
                              android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                              android.provider.MediaStore.Audio.Media.DATE_ADDED };
            // Leaves out clips of 15 seconds or less and anything flagged as a ringtone,
            // notification or alarm.
            String sel = android.provider.MediaStore.Audio.Media.DURATION + " > 15000"
                + " AND " + android.provider.MediaStore.Audio.Media.IS_RINGTONE + " = 0"
                + " AND " + android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " = 0"
                + " AND " + android.provider.MediaStore.Audio.Media.IS_ALARM + " = 0";
            JSArray lst = new JSArray();
            // Newest additions come first, because the query sorts by DATE_ADDED descending.
            android.database.Cursor c = getContext().getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                cols, sel, null,
                android.provider.MediaStore.Audio.Media.DATE_ADDED + " DESC");
            if (c != null) {
                try {
                    int iId = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID);
                    int iT = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.TITLE);
                    int iAr = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ARTIST);
                    int iAl = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM);
                    int iDu = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DURATION);
                    int iFi = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DISPLAY_NAME);
                    // Stops at 3000 listed items. Skipped rows do not count, because the check
                    // uses the list length.
                    while (c.moveToNext() && lst.length() < 3000) {
                        long mid = c.getLong(iId);
                        String t  = c.getString(iT);
                        String df = c.getString(iFi);
                        // Sense títol (o <unknown>) -> nom del fitxer.
                        if (t == null || t.trim().isEmpty()) t = df;
                        // A row with neither a title nor a file name is skipped.
                        if (t == null) continue;
                        // Matches "unknown" or "<unknown>" in any case, with optional surrounding
                        // spaces, which is how MediaStore marks missing tags. Such titles fall
                        // back to the file name, and such artists become "".
                        java.util.regex.Pattern rx = java.util.regex.Pattern.compile("(?i)\\s*<?unknown>?\\s*");
                        // When the file name is null, an "unknown" title is kept as it is.
                        if (rx.matcher(t).matches() && df != null) t = df;
                        String ar = c.getString(iAr);
                        if (ar != null && rx.matcher(ar).matches()) ar = "";
                        // A row whose MediaStore id cannot be encoded as a local id is skipped.
                        String id = localIdFor(mid);
                        if (id == null) continue;
                        JSObject o = new JSObject();
                        o.put("id", id);
                        o.put("title", t);
                        o.put("artist", ar != null ? ar : "");
                        o.put("album", c.getString(iAl) != null ? c.getString(iAl) : "");
                        // Milliseconds are rounded to whole seconds: 185499 gives 185, and 185500
                        // gives 186.
                        o.put("dur", Math.round(c.getLong(iDu) / 1000.0));
                        o.put("file", df != null ? df : "");
                        lst.put(o);
                    }
                } finally { try { c.close(); } catch (Exception ignore) {} }
            }
            JSObject ret = new JSObject();
            ret.put("items", lst);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    // Portades incrustades dels ids locals (com a molt 40), en JPEG base64; "" si no n'hi ha.
    @PluginMethod
    public void localAudioArt(PluginCall call) {
        // ids is captured before the thread starts. Reading and re-encoding the images then runs
        // off the calling thread, and the call resolves with a map from id to data URL.
        final com.getcapacitor.JSArray ids = call.getArray("ids");
        new Thread(() -> {
            JSObject art = new JSObject();
            try {
                int count = 0;
                for (Object o : (ids == null ? new java.util.ArrayList<>() : ids.toList())) {
                    // The counter grows for every entry, invalid ids included, so the limit of 40
                    // counts entries, not images.
                    if (++count > 40) break;
                    String id = String.valueOf(o);
                    String uri = localUriFor(id);
                    // A non-local id is skipped with no map entry, whereas a local id without art
                    // gets "".
                    if (uri == null) { continue; }
                    android.media.MediaMetadataRetriever mr = new android.media.MediaMetadataRetriever();
                    try {
                        mr.setDataSource(getContext(), android.net.Uri.parse(uri));
                        byte[] bytes = mr.getEmbeddedPicture();
                        // An embedded picture under 200 bytes is treated as absent.
                        if (bytes == null || bytes.length < 200) { art.put(id, ""); continue; }
                        // Descodificar amb mostreig fins a ≤480px d'amplada
                        android.graphics.BitmapFactory.Options mides = new android.graphics.BitmapFactory.Options();
                        // The first pass reads only the image dimensions and allocates no pixels.
                        mides.inJustDecodeBounds = true;
                        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, mides);
                        // The sample size doubles until the width divided by it is at most 480.
                        // Example: 2000 px wide tries 1 (2000), 2 (1000), 4 (500) and stops at 8
                        // (250).
                        int max = 480, sample = 1;
                        while (mides.outWidth / sample > max) sample *= 2;
                        android.graphics.BitmapFactory.Options mostreig = new android.graphics.BitmapFactory.Options();
                        mostreig.inSampleSize = sample;
                        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, mostreig);
                        if (bmp == null) { art.put(id, ""); continue; }
                        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                        // Re-encoded as JPEG at quality 80 whatever the source format, and the
                        // bitmap is recycled straight away to free its pixels.
                        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, bos);
                        bmp.recycle();
                        // NO_WRAP keeps the base64 on one line, so the data URL can be used as it
                        // is.
                        art.put(id, "data:image/jpeg;base64," + android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP));
                    } catch (Throwable ignore) {
                        // A failure for one id stores "" for it and moves on to the next.
                        art.put(id, "");
                    } finally {
                        // Releases the retriever's native resources after each id.
                        try { mr.release(); } catch (Throwable ignore) {}
                    }
                }
            } catch (Throwable ignore) {}
            // If the outer loop fails, the call still resolves with whatever entries were
            // gathered.
            JSObject ret = new JSObject();
            ret.put("art", art);
            call.resolve(ret);
        }).start();
    }

    // Reescriu títol i/o artista d'una cançó local a MediaStore.
    @PluginMethod
    public void localAudioSetTags(PluginCall call) {
        // Only a non-blank title is written, but any non-null artist is, so artist "" clears the
        // artist while title "" is ignored. When nothing would be written, or the update throws,
        // the call resolves with ok=false instead of rejecting.
        try {
            String id = call.getString("id", "");
            String uri = localUriFor(id);
            if (uri == null) { call.reject("id_dolent"); return; }
            android.content.ContentValues cv = new android.content.ContentValues();
            String t = call.getString("title", null);
            String ar = call.getString("artist", null);
            if (t != null && !t.trim().isEmpty()) cv.put(android.provider.MediaStore.Audio.Media.TITLE, t);
            if (ar != null) cv.put(android.provider.MediaStore.Audio.Media.ARTIST, ar);
            if (cv.size() == 0) { call.resolve(new JSObject().put("ok", false)); return; }   // res a escriure
            // ok is true when the update changed at least one row. On Android 10 and later,
            // editing another app's media can need user consent; that refusal arrives as an
            // exception and becomes ok=false.
            int files = getContext().getContentResolver().update(Uri.parse(uri), cv, null, null);
            call.resolve(new JSObject().put("ok", files > 0));
        } catch (Throwable e) {
            call.resolve(new JSObject().put("ok", false));
        }
    }

    // ── Còpia de seguretat local ──────────────────
    // Desa el fitxer a Download/ (MediaStore a Android >= 10). Si abans d'Android 10
    // no s'hi pot escriure, el comparteix des de cacheDir amb FileProvider.
    @PluginMethod
    public void saveTextFile(PluginCall call) {
        String mime;
        String fname;
        byte[] data;
        try {
            String name = call.getString("name", "syleria.txt");
            String text = call.getString("text", "");
            mime = call.getString("mime", "text/plain");
            fname = (name == null || name.trim().isEmpty()) ? "syleria.txt" : name;
            // Each run of the characters \ / : * ? " < > | becomes one space, then the ends are
            // trimmed, so "a/b:c.txt" becomes "a b c.txt".
            fname = fname.replaceAll("[\\\\/:*?\"<>|]+", " ").trim();
            String b64 = call.getString("base64", null);   // contingut binari en lloc del text
            // When "base64" is present it replaces "text" entirely.
            if (b64 != null && !b64.isEmpty()) data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            else data = (text == null ? "" : text).getBytes("UTF-8");
            // From Android 10 a Downloads row is inserted with IS_PENDING=1, written, and then set
            // to 0, so other apps do not see the file while it is half-written.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fname);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
                android.content.ContentResolver cr = getContext().getContentResolver();
                android.net.Uri uri = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) { call.reject("no_uri"); return; }
                try (java.io.OutputStream os = cr.openOutputStream(uri)) { os.write(data); }
                cv.clear(); cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                cr.update(uri, cv, null, null);
                JSObject ret = new JSObject(); ret.put("name", fname); ret.put("uri", uri.toString());
                call.resolve(ret); return;
            }
            // Before Android 10 the public Download folder is written directly. A null dir, a
            // failed mkdirs or a write error drops out of this block into the share fallback
            // below.
            java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                try {
                    if (dir.exists() || dir.mkdirs()) {
                        java.io.File f = new java.io.File(dir, fname);
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
                        JSObject ret = new JSObject(); ret.put("name", fname); ret.put("uri", f.getAbsolutePath());
                        call.resolve(ret); return;
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // An error outside that inner write, such as bad base64 or a failure on the Android 10
            // path, rejects without trying the share fallback.
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
            return;
        }
        // Alternativa: compartir el fitxer
        try {
            // Reached only below Android 10 when the Download write did not happen. The file goes
            // to cache/share and a chooser opens; shared=true tells the web that no saved path
            // exists.
            java.io.File dir = new java.io.File(getContext().getCacheDir(), "share");
            if (!dir.exists()) dir.mkdirs();
            java.io.File f = new java.io.File(dir, fname);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
            android.net.Uri u = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(android.content.Intent.EXTRA_STREAM, u);
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            android.content.Intent chooser = android.content.Intent.createChooser(send, fname);
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            JSObject ret = new JSObject(); ret.put("name", fname); ret.put("shared", true);
            call.resolve(ret);
        } catch (Exception e2) {
            call.reject(e2.getMessage() != null ? e2.getMessage() : "error");
        }
    }

    // ── Compartir un fitxer (base64) amb qualsevol app via ACTION_SEND ──
    @PluginMethod
    public void shareFile(PluginCall call) {
        // Writes the decoded bytes to cache/share under the cleaned name, replacing any earlier
        // file with that name. It then offers the file through a chooser titled with text, which
        // defaults to the file name.
        try {
            String b64 = call.getString("base64", "");
            if (b64 == null || b64.isEmpty()) { call.reject("sense_fitxer"); return; }
            byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            String name = call.getString("name", "musyh.xlsx");
            String fname = (name == null || name.trim().isEmpty()) ? "musyh.xlsx" : name;
            fname = fname.replaceAll("[\\\\/:*?\"<>|]+", " ").trim();
            String mime = call.getString("mime", "application/octet-stream");
            java.io.File dir = new java.io.File(getContext().getCacheDir(), "share");
            if (!dir.exists()) dir.mkdirs();
            java.io.File f = new java.io.File(dir, fname);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
            android.net.Uri u = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(android.content.Intent.EXTRA_STREAM, u);
            send.putExtra(android.content.Intent.EXTRA_SUBJECT, fname);
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            android.content.Intent chooser = android.content.Intent.createChooser(send,
                call.getString("text", fname));
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    // ── Google Drive: token OAuth2 del dispositiu (GoogleAuthUtil) amb l'abast drive.file.
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file";

    @PluginMethod
    public void driveToken(PluginCall call) {
        try {
            // The fast path applies when the last signed-in account already holds the drive.file
            // scope: it goes straight to fetching a token, with consent allowed. Otherwise, unless
            // interactive is false, the sign-in screen opens and driveSignInResult continues the
            // flow.
            com.google.android.gms.common.api.Scope scope =
                new com.google.android.gms.common.api.Scope(DRIVE_SCOPE);
            com.google.android.gms.auth.api.signin.GoogleSignInAccount acc =
                com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(getContext());
            if (acc != null && acc.getAccount() != null &&
                    com.google.android.gms.auth.api.signin.GoogleSignIn.hasPermissions(acc, scope)) {
                driveFetchToken(call, acc.getAccount(), true);
                return;
            }
            // Sense compte amb permís: cal el selector d'inici de sessió.
            if (!call.getBoolean("interactive", true)) { call.reject("need_consent"); return; }
            com.google.android.gms.auth.api.signin.GoogleSignInOptions gso =
                new com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(
                    com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().requestScopes(scope).build();
            com.google.android.gms.auth.api.signin.GoogleSignInClient cli =
                com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(getActivity(), gso);
            // startActivityForResult keeps the PluginCall saved, so the callback named here
            // receives it.
            startActivityForResult(call, cli.getSignInIntent(), "driveSignInResult");
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    @com.getcapacitor.annotation.ActivityCallback
    private void driveSignInResult(PluginCall call, androidx.activity.result.ActivityResult res) {
        // A null call means there is no pending request to answer.
        if (call == null) return;
        try {
            com.google.android.gms.tasks.Task<com.google.android.gms.auth.api.signin.GoogleSignInAccount> task =
                com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(res.getData());
            com.google.android.gms.auth.api.signin.GoogleSignInAccount acc =
                task.getResult(com.google.android.gms.common.api.ApiException.class);
            if (acc == null || acc.getAccount() == null) { call.reject("no_account"); return; }
            driveFetchToken(call, acc.getAccount(), true);
        } catch (com.google.android.gms.common.api.ApiException e) {
            // Status 12501 becomes "cancelled", and other codes become "signin_<code>". The
            // numeric code is also passed as the rejection's code.
            call.reject(e.getStatusCode() == 12501 ? "cancelled" : "signin_" + e.getStatusCode(),
                String.valueOf(e.getStatusCode()));
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    @com.getcapacitor.annotation.ActivityCallback
    private void driveConsentResult(PluginCall call, androidx.activity.result.ActivityResult res) {
        // Returns from the consent screen that driveFetchToken opened. The account is read again
        // from the last signed-in account, and the token is fetched with consent disallowed, so a
        // second consent request rejects with need_consent instead of looping.
        if (call == null) return;
        if (res.getResultCode() != android.app.Activity.RESULT_OK) { call.reject("cancelled"); return; }
        android.accounts.Account acc = null;
        try {
            com.google.android.gms.auth.api.signin.GoogleSignInAccount la =
                com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(getContext());
            if (la != null) acc = la.getAccount();
        } catch (Exception ignore) {}
        if (acc == null) { call.reject("no_account"); return; }
        driveFetchToken(call, acc, false);
    }

    private void driveFetchToken(PluginCall call, android.accounts.Account acc, boolean allowConsent) {
        // GoogleAuthUtil.getToken blocks on the network, so it runs on a new thread. When the
        // scope needs approval, the exception carries a consent Intent, which is launched on the
        // UI thread if consent is allowed and the call is interactive.
        new Thread(() -> {
            try {
                String token = com.google.android.gms.auth.GoogleAuthUtil.getToken(getContext(), acc, "oauth2:" + DRIVE_SCOPE);
                JSObject ret = new JSObject();
                ret.put("token", token);
                // email is the Account's name, which for these accounts is the address.
                ret.put("email", acc.name);
                call.resolve(ret);
            } catch (com.google.android.gms.auth.UserRecoverableAuthException e) {
                if (!allowConsent || !call.getBoolean("interactive", true) || e.getIntent() == null) {
                    call.reject("need_consent");
                    return;
                }
                android.content.Intent intent = e.getIntent();
                getActivity().runOnUiThread(() -> startActivityForResult(call, intent, "driveConsentResult"));
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "token_error");
            }
        }).start();
    }

    @PluginMethod
    public void driveClearToken(PluginCall call) {
        String token = call.getString("token", "");
        // clearToken also does I/O, so it runs on a thread. An empty token, or any error, still
        // resolves the call.
        new Thread(() -> {
            try {
                if (token != null && !token.isEmpty())
                    com.google.android.gms.auth.GoogleAuthUtil.clearToken(getContext(), token);
            } catch (Exception ignore) {}
            call.resolve();
        }).start();
    }

    // Comparteix una imatge PNG (base64) des de cache/share.
    @PluginMethod
    public void shareImage(PluginCall call) {
        try {
            String b64 = call.getString("base64", "");
            if (b64 == null || b64.isEmpty()) { call.reject("sense_imatge"); return; }
            byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            java.io.File dir = new java.io.File(getContext().getCacheDir(), "share");
            if (!dir.exists()) dir.mkdirs();
            String name = call.getString("name", "syleria-top.png");
            // A name that does not end in ".png" is replaced by the default. Then every character
            // other than letters, digits, dot, underscore and hyphen is removed, so "mi top.png"
            // becomes "mitop.png".
            name = (name != null && name.endsWith(".png")) ? name : "syleria-top.png";
            name = name.replaceAll("[^A-Za-z0-9._-]", "");
            java.io.File f = new java.io.File(dir, name);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
            android.net.Uri u = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(android.content.Intent.EXTRA_STREAM, u);
            String title = call.getString("text", "");
            // EXTRA_TEXT is set only for a non-empty text, and the same text titles the chooser.
            if (title != null && !title.isEmpty()) send.putExtra(android.content.Intent.EXTRA_TEXT, title);
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            android.content.Intent chooser = android.content.Intent.createChooser(send, title);
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    // Desa una imatge PNG a la galeria (Pictures/MusyH) i en retorna l'uri.
    @PluginMethod
    public void saveImage(PluginCall call) {
        try {
            String b64 = call.getString("base64", "");
            if (b64 == null || b64.isEmpty()) { call.reject("sense_imatge"); return; }
            byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            String name = call.getString("name", "syleria.png");
            // Same name rules as shareImage, then fname inserts the current milliseconds before
            // ".png", so "top.png" becomes "top-<millis>.png" and repeated saves do not overwrite
            // each other.
            name = (name != null && name.endsWith(".png")) ? name : "syleria.png";
            name = name.replaceAll("[^A-Za-z0-9._-]", "");
            String fname = name.substring(0, name.length() - 4) + "-" + System.currentTimeMillis() + ".png";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fname);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // RELATIVE_PATH places the file under Pictures/MusyH; this column exists only from
                // Android 10.
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_PICTURES + "/MusyH");
                android.net.Uri uri = getContext().getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) { call.reject("no_uri"); return; }
                try (java.io.OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                    if (os == null) { call.reject("no_stream"); return; }
                    os.write(data);
                }
                JSObject ret = new JSObject();
                ret.put("uri", uri.toString());
                call.resolve(ret);
            } else {
                // Before Android 10 the file is written into the public Pictures/MusyH folder and
                // passed to the media scanner so the gallery lists it. A scan failure is ignored.
                java.io.File dir = new java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES), "MusyH");
                if (!dir.exists()) dir.mkdirs();
                java.io.File f = new java.io.File(dir, fname);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
                try {
                    android.media.MediaScannerConnection.scanFile(getContext(),
                        new String[]{ f.getAbsolutePath() }, null, null);
                } catch (Exception ignored) {}
                JSObject ret = new JSObject();
                ret.put("uri", android.net.Uri.fromFile(f).toString());
                call.resolve(ret);
            }
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    // ── Equalitzador natiu ──
    @PluginMethod
    public void setEq(PluginCall call) {
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SET_EQ");
        i.putExtra("preset", call.getString("preset", "off"));
        com.getcapacitor.JSArray bands = call.getArray("bands");
        // bands is sent as a JSON array string, and only when present. bass, loud and virt default
        // to 0.
        if (bands != null) i.putExtra("bands", bands.toString());
        Integer bass = call.getInt("bass", 0);
        Integer loud = call.getInt("loud", 0);
        Integer virt = call.getInt("virt", 0);
        i.putExtra("bass", bass != null ? bass : 0);
        i.putExtra("loud", loud != null ? loud : 0);
        i.putExtra("virt", virt != null ? virt : 0);
        startService(i);
        call.resolve();
    }

    @PluginMethod
    public void setSpeed(PluginCall call) {
        // speed defaults to 1.0 and is sent as a float extra.
        float sp = call.getFloat("speed", 1.0f);
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_SET_SPEED");
        i.putExtra("speed", sp);
        startService(i);
        call.resolve();
    }

    // Demana al servei natiu que desi l'àudio d'un videoId a la cache; només en xarxa sense cost.
    @PluginMethod
    public void cacheAudio(PluginCall call) {
        // Refusals resolve with queued=false and a reason instead of rejecting, so callers have to
        // check queued.
        JSObject ret = new JSObject();
        String videoId = call.getString("videoId", "");
        if (videoId == null || videoId.isEmpty()) {
            ret.put("queued", false); ret.put("reason", "sense_video"); call.resolve(ret); return;
        }
        if (!isUnmeteredNetwork()) {
            ret.put("queued", false); ret.put("reason", "dades_mobils"); call.resolve(ret); return;
        }
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("com.syleria.app.ACTION_CACHE_AUDIO");
        i.putExtra("videoId", videoId);
        startService(i);
        ret.put("queued", true);
        call.resolve(ret);
    }

    // ── Dictat per veu amb el RecognizerIntent del sistema ──
    @PluginMethod
    public void listenVoice(PluginCall call) {
        try {
            // Asks the system recogniser for up to 3 free-form results. A given lang sets both the
            // recognition language and the language preference. If no activity handles the Intent,
            // the call resolves with ok=false and no_dictat; otherwise veuResultat receives the
            // result.
            Intent intent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            String lang = call.getString("lang", "");
            if (lang != null && !lang.isEmpty()) {
                intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            }
            String prompt = call.getString("prompt", "");
            if (prompt != null && !prompt.isEmpty()) {
                intent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, prompt);
            }
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                JSObject none = new JSObject(); none.put("ok", false); none.put("reason", "no_dictat"); call.resolve(none); return;
            }
            startActivityForResult(call, intent, "veuResultat");
        } catch (Exception e) {
            JSObject err = new JSObject(); err.put("ok", false); err.put("reason", "error"); call.resolve(err);
        }
    }

    @com.getcapacitor.annotation.ActivityCallback
    private void veuResultat(PluginCall call, androidx.activity.result.ActivityResult res) {
        // The first result becomes text, and all results joined with "|" go in alt. Every path
        // resolves with ok true or false and a reason, so the call is never rejected.
        if (call == null) return;
        try {
            if (res.getResultCode() == android.app.Activity.RESULT_OK && res.getData() != null) {
                java.util.ArrayList<String> results = res.getData().getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) {
                    JSObject ret = new JSObject(); ret.put("ok", true); ret.put("text", results.get(0));
                    ret.put("alt", android.text.TextUtils.join("|", results));  // totes les alternatives
                    call.resolve(ret); return;
                }
                JSObject ret = new JSObject(); ret.put("ok", false); ret.put("reason", "sense_text"); call.resolve(ret);
                return;
            }
            JSObject ret = new JSObject(); ret.put("ok", false); ret.put("reason", "cancelat"); call.resolve(ret);
        } catch (Exception e) {
            JSObject err = new JSObject(); err.put("ok", false); err.put("reason", "error"); call.resolve(err);
        }
    }

    // Genera un codi QR i el retorna com a PNG en base64.
    @PluginMethod
    public void makeQr(PluginCall call) {
        try {
            String text = call.getString("text", "");
            int size = call.getInt("size", 720);
            if (text == null || text.isEmpty()) { call.reject("sense_text"); return; }
            // size is clamped to 200–1400 px, so 100 becomes 200 and 2000 becomes 1400.
            if (size < 200) size = 200;
            if (size > 1400) size = 1400;

            java.util.Map<com.google.zxing.EncodeHintType, Object> hints = new java.util.HashMap<>();
            // UTF-8 lets non-ASCII text encode correctly. Error correction level M and a 2-module
            // margin are fixed.
            hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION,
                com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
            hints.put(com.google.zxing.EncodeHintType.MARGIN, 2);

            com.google.zxing.common.BitMatrix bm = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size, hints);
            // The writer scales the code, and the matrix is at least size × size; its actual width
            // and height are used from here on.
            int w = bm.getWidth(), h = bm.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                int off = y * w;
                // Each module becomes an opaque black or opaque white ARGB pixel, row by row.
                for (int x = 0; x < w; x++) px[off + x] = bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, w, 0, 0, w, h);

            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // PNG is lossless, so the quality value is ignored. The base64 has no "data:" prefix,
            // unlike localAudioArt's output.
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, baos);
            String png = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);

            JSObject ret = new JSObject();
            ret.put("png", png);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    // ── Icona de l'app: es desa com a pendent i s'aplica amb aplicaIconaPendent ──
    private static ComponentName iconaComp(Context ctx, String alias) {
        // ICONES holds aliases as relative names starting with ".", so the full class name is the
        // package name plus the alias.
        return new ComponentName(ctx.getPackageName(), ctx.getPackageName() + alias);
    }

    private static String aliasDe(String icon) {
        // Linear lookup of an icon key in ICONES. null marks an unknown key, which setAppIcon
        // rejects.
        for (String[] ic : ICONES) {
            if (ic[0].equals(icon)) return ic[1];
        }
        return null;
    }

    private static String iconaActiva(Context ctx) {
        // Returns the first ICONES key whose alias is explicitly enabled, or "auto" when its alias
        // is still in the manifest default state. Because "auto" is checked first, an untouched
        // .MainActivity reports "auto" even if another alias is enabled. With no match, "auto" is
        // returned as well.
        PackageManager pm = ctx.getPackageManager();
        for (String[] ic : ICONES) {
            int state = pm.getComponentEnabledSetting(iconaComp(ctx, ic[1]));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && "auto".equals(ic[0]))) {
                return ic[0];
            }
        }
        return "auto";
    }

    public static void aplicaIconaPendent(Context ctx) {
        try {
            // Reads and removes the pending key before switching anything, so a failed switch is
            // not retried on later calls. Unknown keys, or the icon that is already active, change
            // nothing.
            SharedPreferences sp = ctx.getSharedPreferences(PREF_ICONA, Context.MODE_PRIVATE);
            String pending = sp.getString("pendent", "");
            if (pending == null || pending.isEmpty()) return;
            sp.edit().remove("pendent").apply();
            String alias = aliasDe(pending);
            if (alias == null || pending.equals(iconaActiva(ctx))) return;
            PackageManager pm = ctx.getPackageManager();
            // The chosen alias is enabled before all the others are disabled, so the launcher
            // entries are never all disabled at once. DONT_KILL_APP keeps the process alive during
            // each change.
            pm.setComponentEnabledSetting(iconaComp(ctx, alias),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            for (String[] ic : ICONES) {
                if (!ic[1].equals(alias)) {
                    pm.setComponentEnabledSetting(iconaComp(ctx, ic[1]),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
            Log.d("SYLERIA", "[ICONA] posada: " + pending);
        } catch (Exception e) {
            Log.w("SYLERIA", "[ICONA] no s'ha pogut canviar: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getAppIcon(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // A pending choice is reported ahead of the active alias, so the web sees its
            // selection before it is applied.
            String pending = getContext().getSharedPreferences(PREF_ICONA, Context.MODE_PRIVATE).getString("pendent", "");
            ret.put("icon", pending == null || pending.isEmpty() ? iconaActiva(getContext()) : pending);
        } catch (Exception e) {
            ret.put("icon", "auto");
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void setAppIcon(PluginCall call) {
        // Only stores the choice after checking that the key is known; the launcher alias changes
        // later, in aplicaIconaPendent.
        String icon = call.getString("icon", "auto");
        if (aliasDe(icon) == null) {
            call.reject("icona desconeguda: " + icon);
            return;
        }
        try {
            getContext().getSharedPreferences(PREF_ICONA, Context.MODE_PRIVATE).edit().putString("pendent", icon).apply();
            JSObject ret = new JSObject();
            ret.put("icon", icon);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("no s'ha pogut desar la icona: " + e.getMessage());
        }
    }

    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        // Window flags have to be changed on the UI thread. The call resolves before that change
        // runs.
        boolean enable = Boolean.TRUE.equals(call.getBoolean("enable", false));
        getActivity().runOnUiThread(() -> {
            try {
                if (enable) {
                    getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
                getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {}
        });
        call.resolve();
    }

    // Últims 4096 caràcters del log de depuració.
    @PluginMethod
    public void getDebugLog(PluginCall call) {
        try {
            // The whole file is read into memory and only its tail is returned. A missing file
            // gives a placeholder text, and errors come back as log text instead of a rejection.
            File f = new File(getContext().getFilesDir(), "syleria_debug.log");
            JSObject ret = new JSObject();
            if (f.exists()) {
                String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                ret.put("log", s.length() > 4096 ? s.substring(s.length() - 4096) : s);
            } else {
                ret.put("log", "(cap log encara)");
            }
            call.resolve(ret);
        } catch (Exception e) {
            call.resolve(new JSObject().put("log", "Error: " + e.getMessage()));
        }
    }

    @PluginMethod
    public void clearDebugLog(PluginCall call) {
        try {
            // Deleting the file is enough, because logUpd recreates it on its next append.
            File f = new File(getContext().getFilesDir(), "syleria_debug.log");
            if (f.exists()) f.delete();
        } catch (Exception ignored) {}
        call.resolve();
    }

    private void startService(Intent intent) {
        // From Android 8 an app in the background cannot use startService, so
        // startForegroundService is used. The started service then has to call startForeground
        // within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
            return;
        }
        getContext().startService(intent);
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing the instance turns later static notifications into no-ops.
        instance = null;
        // The unregister call is wrapped because unregisterReceiver throws when the receiver is
        // not registered.
        if (mediaReceiver != null) {
            try { getContext().unregisterReceiver(mediaReceiver); } catch (Exception ignored) {}
        }
        // Unregisters the callback from the same ConnectivityManager service that registraXarxa
        // used. Errors, including a null service, are ignored.
        if (xarxaCb != null) {
            try {
                ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(xarxaCb);
            } catch (Exception ignored) {}
        }
    }

}
