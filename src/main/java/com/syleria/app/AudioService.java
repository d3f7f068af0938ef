/*
 * Runs a foreground media browser service that plays songs through two ExoPlayer instances and
 * mirrors their state into static volatile fields, a MediaSession and a media notification.
 * Intents reaching onStartCommand are dispatched by action name; each playback request resolves
 * its source on a worker pool and posts back to the main looper, where only the newest request
 * starts, either on the local player or on the TV through CastBridge. Sources are tried as a local
 * URI, a downloaded file, a captured or cached stream URL, and finally a NewPipe extraction that
 * is saved as a JSON file. A 500 ms tick on the main handler polls the position, starts a
 * crossfade on the idle player when the time left fits the fade, and follows the Cast session.
 * When the active player reports its end, the service chooses sleep, repeat, the next queue entry
 * or a hand-off to the web, in that order.
 */
package com.syleria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/**
 * Servei de música en primer pla: ExoPlayer (dos jugadors, per al crossfade), sessió multimèdia,
 * notificació, cua nativa, temporitzador, arbre d'Android Auto i traspàs al Cast.
 * El so (EQ, normalització, anàlisi, ruta, veu) és cosa de So; descàrregues i cache, de Descarregues.
 * Tot el que toca els jugadors corre al fil principal; la xarxa, en fils a part.
 */
public class AudioService extends MediaBrowserServiceCompat {
    /**
     * Prefix for intent actions. onStartCommand strips it, so prefixed and bare action names both
     * reach ordre. aWeb and pi add it back on outgoing intents.
     */
    private static final String A = "com.syleria.app.";
    private static final String CANAL = "syleria_playback";
    /**
     * Shared by startForeground and refresca, so each update replaces the one foreground
     * notification.
     */
    private static final int NOTIF_ID = 1201;
    /**
     * Tick period for position polling and fade checks, and the gap between crossfade volume
     * steps; a fade also lasts at least one step.
     */
    private static final int TIC_MS = 500, PAS_FADE_MS = 50;

    // ── Estat que llegeixen la resta de parts ──
    static volatile AudioService inst;
    /**
     * Written by this service on the main thread and read from other threads, hence volatile.
     * exoSessionActive means a song has started natively or on Cast; nativePreparing covers the
     * gap between a request and the first sound.
     */
    static volatile boolean exoSessionActive, nativeIsPlaying, nativePreparing;
    static volatile String nativeCurrentVideoId;
    /**
     * Milliseconds, refreshed by the tick and by sonaJa; when a song ends, the position is set
     * equal to the duration.
     */
    static volatile long nativePositionMs, nativeDurationMs;
    /**
     * Taken from the source's itag table value or from the decoder format; 0 when neither is
     * known.
     */
    static volatile int nativeAudioKbps;
    static volatile String currentTitleS, currentArtistS, currentArtworkS;
    /**
     * Cleared by each demana and set by falla.
     */
    static volatile String lastExoPlayerError;
    /** Amb això, next/prev de la notificació van a la web en lloc de la cua nativa. */
    static volatile boolean SKIP_VIA_APP = false;
    /** La web diu si la xarxa és usable (setNetState). */
    static volatile boolean netUsable = true;
    /**
     * Speed applied at every load; ACTION_SET_SPEED keeps it at 0.1 or above. miraFade divides
     * media time by it to get wall time.
     */
    private static volatile float velBase = 1f;
    /**
     * Position of the current song in cua, or -1 when the song is outside the native queue;
     * seguentIdx and salta only use the queue when it is 0 or above.
     */
    private static volatile int cuaIdx = -1;
    /**
     * Application context for the static cache and log helpers, which return null or skip file
     * work while it is unset.
     */
    private static volatile Context appCtx;

    /** Anàlisi desada d'una pista (la llegeix getTrackAnalysis). */
    public static class Analisi { public int bpm; public double db; }

    /** Una cançó a punt per sonar: d'on surt i com es diu. */
    static final class Font {
        /**
         * The text fields start empty, so posaMeta and the notification code need no null checks.
         * uri and origen are always set together by de; origen is only a label for the log.
         */
        String vid = "", uri, titol = "", artista = "", art = "", origen;
        /**
         * 0 when unknown, in which case sonaJa falls back to the decoder's bitrate.
         */
        int kbps;
        /**
         * Returns this so creation and setup chain in one expression.
         */
        Font de(String u, String o) { uri = u; origen = o; return this; }
    }

    /**
     * Main-looper handler. Player calls, ticks, fade steps, the sleep timer and posted worker
     * results all run through it, which keeps player state on one thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Runs source resolution and prefetch off the main thread; shut down in onDestroy.
     */
    private final ExecutorService fils = Executors.newCachedThreadPool();
    So so;
    /**
     * Its token is what this browser service exposes; its callback is botons, run on h.
     */
    MediaSessionCompat sessio;

    // Dos jugadors: actiu és el que se sent; l'altre entra durant el crossfade.
    private final ExoPlayer[] jug = new ExoPlayer[2];
    /**
     * Source loaded in each slot; null once the slot is stopped or released, and many paths check
     * this before acting.
     */
    private final Font[] peca = new Font[2];
    /**
     * Per-slot fade factor from 0 to 1, multiplied into the volume by aplicaVolums.
     */
    private final float[] fade = {1f, 1f};
    /**
     * Set by every load. The first playing event on the active slot clears it and runs sonaJa, so
     * each load is announced once.
     */
    private final boolean[] esperaInici = new boolean[2];
    /**
     * Slot (0 or 1) that is heard; canvia flips it halfway through a crossfade.
     */
    private int actiu = 0;
    /**
     * atura also bumps it, so a request still resolving when playback stops is dropped.
     */
    private int gen;                 // cada petició nova invalida les que encara es resolen
    /**
     * Written by the prefetch callback; miraFade uses it only when its vid matches the next queue
     * entry.
     */
    private Font seguent;            // la propera, ja resolta (per al crossfade)

    // Cua nativa, crossfade i transicions
    private JSONArray cua = new JSONArray();
    /**
     * cfPro selects the cosine/sine equal-power curve in pasFade instead of a linear one.
     */
    private boolean repeatOne, cfOn, cfPro;
    /**
     * Fade length used when no transition pair matches and cfOn is set.
     */
    private int cfSecs = 5;
    /**
     * JSON array of {from, to, secs}; segonsFade uses the first pair that matches.
     */
    private JSONArray parells = new JSONArray();
    /**
     * enTransicio is true while both players sound; canviat records whether canvia has already
     * made the incoming player active.
     */
    private boolean enTransicio, canviat;
    /**
     * Uptime at which the current fade started, and its length in ms.
     */
    private long fadeIni, fadeMs;
    /**
     * Queue index of the incoming song, copied to cuaIdx at the switch.
     */
    private int fadeIdx;

    // Temporitzador d'apagada
    private int dormMode;
    /**
     * When a mode-1 timer expires during local native playback, it sets this flag instead of
     * pausing; fiDeCanco then stops at the song end, clears the flag and reports the sleep.
     */
    private boolean dormAlFinal;

    // Cast
    private boolean enCast, castSona;
    /**
     * Source sent to the TV; played locally from the extrapolated position if the Cast link drops.
     */
    private Font fontCast;
    /**
     * Last known TV position and the uptime at which it was read; miraCast adds the elapsed time
     * while castSona is set.
     */
    private long posCast, posCastAt;

    // El que diu la web quan és ella qui sona
    private boolean paginaSona;
    /**
     * Position reported by the web while it plays; the session uses it only when nadiu is false.
     */
    private long posPagina;

    /**
     * Loaded from auto_tree.json in onCreate and replaced by posaArbre; null until a valid tree
     * exists.
     */
    private JSONObject arbre;        // arbre d'Android Auto

    // ── Cicle de vida ──

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets other parts reach the running service; onDestroy clears it.
        inst = this;
        setAppCtx(this);
        // Static fields outlive a destroyed instance, so speed and queue index are reset on each
        // creation.
        velBase = 1f;
        cuaIdx = -1;
        // Notification channels exist from API 26; IMPORTANCE_LOW keeps the media notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CANAL, "Reproducció", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
        sessio = new MediaSessionCompat(this, "Syleria");
        // Callbacks run on h, the main thread, like all other player work.
        sessio.setCallback(botons, h);
        sessio.setActive(true);
        setSessionToken(sessio.getSessionToken());
        so = new So(this);
        // A missing or unparsable tree file is ignored; the root then stays "root" with no
        // children.
        try { arbre = new JSONObject(llegeix(fitxerArbre())); } catch (Exception ignored) {}
        // Publishes an initial paused state with empty metadata.
        actualitzaSessio();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Called on every start command, before the action is handled, so a service started for
        // the foreground posts its notification promptly.
        primerPla();
        String a = i != null ? i.getAction() : null;
        if (a != null) {
            // Any failure in an action is logged and swallowed, so one bad intent does not end the
            // service.
            try { ordre(i, a.startsWith(A) ? a.substring(A.length()) : a); }
            catch (Throwable t) { dbgLogStatic("[SVC] " + a + ": " + t); }
        }
        // Not sticky: if the process dies, the system does not restart the service with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void ordre(Intent i, String a) throws Exception {
        switch (a) {
            case "ACTION_PLAY_NATIVE": juga(i); break;
            // When native playback holds the song, play and pause act on the player; otherwise the
            // web is playing and only the shown state changes.
            case "ACTION_PLAY": if (nadiu()) represa(); else { paginaSona = true; refresca(); } break;
            case "ACTION_PAUSE": if (nadiu()) pausa(); else { paginaSona = false; refresca(); } break;
            case "ACTION_SEEK": busca(i.getLongExtra("positionMs", 0)); break;
            case "ACTION_STOP_NATIVE": atura(); break;
            case "ACTION_UPDATE": actualitza(i); break;
            case "ACTION_PREFETCH": prefetch(i.getStringExtra("videoId")); break;
            case "ACTION_SET_QUEUE":
                // A missing extra becomes an empty queue; malformed JSON throws up to
                // onStartCommand, which logs it.
                posaCua(new JSONArray(nn(i.getStringExtra("queueJson"), "[]")), i.getBooleanExtra("repeatOne", false));
                break;
            case "ACTION_SET_CROSSFADE":
                cfOn = i.getBooleanExtra("enabled", false);
                cfSecs = i.getIntExtra("secs", 5);
                cfPro = i.getBooleanExtra("pro", false);
                break;
            case "ACTION_SET_TRANSITIONS":
                // Malformed pairs clear every transition instead of keeping the old set.
                try { parells = new JSONArray(nn(i.getStringExtra("pairs"), "[]")); } catch (Exception e) { parells = new JSONArray(); }
                break;
            case "ACTION_SET_SPEED":
                // The 0.1 floor avoids zero or negative speed; both players get the new speed,
                // including one that is fading in.
                velBase = Math.max(0.1f, i.getFloatExtra("speed", 1f));
                for (ExoPlayer p : jug) if (p != null) p.setPlaybackParameters(new PlaybackParameters(velBase));
                break;
            case "ACTION_SLEEP_TIMER": dorm(i.getLongExtra("ms", 0), i.getLongExtra("minutes", 0), i.getIntExtra("mode", 0)); break;
            case "ACTION_AUTO_TREE": posaArbre(i.getStringExtra("json")); break;
            case "ACTION_BOTO": boto(i.getStringExtra("b")); break;
            // Unhandled actions go to so.tracta first, and to Descarregues only when it returns
            // false.
            default: if (!so.tracta(i)) Descarregues.tracta(this, i);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so other code stops reaching this instance during teardown.
        inst = null;
        // Drops pending ticks, fade steps, the sleep timer and results already posted, before the
        // players are released.
        h.removeCallbacksAndMessages(null);
        for (int s = 0; s < 2; s++) allibera(s);
        exoSessionActive = nativeIsPlaying = nativePreparing = false;
        try { so.allibera(); } catch (Throwable ignored) {}
        sessio.release();
        // Stops new work and interrupts resolutions that are still running.
        fils.shutdownNow();
        super.onDestroy();
    }

    // ── Reproducció ──

    /** El reproductor natiu té la cançó (sonant, en pausa, preparant-se o a la tele). */
    private boolean nadiu() { return exoSessionActive || nativePreparing; }

    /**
     * Null before the first load and after atura.
     */
    ExoPlayer jugadorActiu() { return jug[actiu]; }

    boolean enTransicio() { return enTransicio; }

    static float velocitatBase() { return velBase; }

    static int getNativeQueueIdx() { return cuaIdx; }

    private void juga(Intent i) {
        String vid = nn(i.getStringExtra("videoId"), "");
        String url = i.getStringExtra("streamUrl");
        // Needs an id or a direct stream URL; with neither, the intent is ignored.
        if (vid.isEmpty() && (url == null || url.isEmpty())) return;
        JSONObject meta = new JSONObject();
        // Copies only the title, artist and artwork extras that are present, so posaMeta keeps
        // resolved names for the missing ones.
        try {
            for (String k : new String[]{"title", "artist", "artwork"})
                if (i.getStringExtra(k) != null) meta.put(k, i.getStringExtra(k));
        } catch (Exception ignored) {}
        // indexDe gives -1 for a song outside the current queue, which keeps queue advance off for
        // it.
        demana(vid, url, i.getLongExtra("positionMs", 0), meta, indexDe(vid));
        String nxt = i.getStringExtra("nextVideoId");
        // Resolves the following song now, so it can be used for a crossfade without waiting.
        if (nxt != null && !nxt.isEmpty()) prefetch(nxt);
    }

    /** Resol la font en un fil i, al principal, la fa sonar (o l'envia a la tele). */
    private void demana(String vid, String url, long pos, JSONObject meta, int idx) {
        // Each request takes a new generation, and its posted result runs only if no newer request
        // or stop came in meanwhile. Example: request A gets 5, request B gets 6 before A
        // resolves, so A's post sees 5 != 6 and does nothing.
        final int g = ++gen;
        nativePreparing = true;
        lastExoPlayerError = null;
        // Set at request time, so sonaJa reports the queue position of the song being prepared.
        cuaIdx = idx;
        // Read once, so the choice between TV and phone matches the way the source was resolved.
        final boolean cast = CastBridge.connectat();
        dbgLogStatic("[EXO] demana " + (vid.isEmpty() ? url : vid) + " @" + pos + (cast ? " (tele)" : ""));
        fils.execute(() -> {
            try {
                Font f;
                // A direct URL skips resolution and gets its kbps from its itag parameter (0 if
                // unknown). With Cast, local and downloaded sources are skipped and deXarxa is
                // used directly.
                if (url != null && !url.isEmpty()) { f = new Font().de(url, "url"); f.vid = vid; f.kbps = kbpsItag(url); }
                else if (cast) { f = new Font(); f.vid = vid; deXarxa(this, f); }
                else f = font(this, vid);
                // Names passed by the caller override those from the cache or the extraction.
                posaMeta(f, meta);
                h.post(() -> { if (g == gen) { if (cast) aLaTele(f, pos); else sona(f, pos); } });
            } catch (Throwable e) {
                // When an exception has no message, the class name is reported.
                String m = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                h.post(() -> { if (g == gen) falla(m); });
            }
        });
    }

    private ExoPlayer jugador(int s) {
        // Created lazily per slot and reused until allibera releases it.
        if (jug[s] != null) return jug[s];
        // The slot's processor from so goes into the audio sink, or none when it is null; it is
        // fixed for the life of the player.
        AudioProcessor proc = so.processador(s);
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(Context c, boolean flt, boolean params) {
                return new DefaultAudioSink.Builder(c)
                        .setAudioProcessors(proc != null ? new AudioProcessor[]{proc} : new AudioProcessor[0]).build();
            }
        };
        // The false flag tells ExoPlayer not to handle audio focus itself. WAKE_MODE_NETWORK holds
        // the CPU and Wi-Fi locks during playback.
        ExoPlayer p = new ExoPlayer.Builder(this, rf)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        // The listener is bound to slot s and compares it with actiu at call time, because slots
        // swap roles.
        p.addListener(oient(s));
        return jug[s] = p;
    }

    /** Posa la font al jugador s, a punt de sonar des de pos. */
    private void carrega(int s, Font f, long pos) {
        ExoPlayer p = jugador(s);
        // The slot's previous piece gets so.fi before it is replaced, so each so.inici is paired
        // with one so.fi.
        if (peca[s] != null) so.fi(s);
        peca[s] = f;
        // Negative positions are clamped to 0.
        p.setMediaItem(MediaItem.fromUri(f.uri), Math.max(0, pos));
        p.setPlaybackParameters(new PlaybackParameters(velBase));
        so.inici(s, f.vid, p);
        p.prepare();
        // Armed after prepare, so the listener runs sonaJa on the first real playback of this
        // load.
        esperaInici[s] = true;
    }

    private void sona(Font f, long pos) {
        // A new song on the active slot ends any running fade first, silencing the other player.
        if (enTransicio) tallaFade();
        enCast = false;
        carrega(actiu, f, pos);
        // Back to full, since an earlier fade may have left this slot lower.
        fade[actiu] = 1f;
        aplicaVolums();
        jug[actiu].play();
        arrencaTic();
    }

    /** Ha començat a sonar la cançó del jugador s: estat, avís a la web, notificació. */
    private void sonaJa(int s) {
        Font f = peca[s];
        ExoPlayer p = jug[s];
        exoSessionActive = true;
        nativeIsPlaying = true;
        nativePreparing = false;
        nativeCurrentVideoId = f.vid;
        // Before the duration is known, getDuration returns C.TIME_UNSET, which is negative; it is
        // clamped to 0 and the tick fills in the real value later.
        nativeDurationMs = Math.max(0, p.getDuration());
        nativePositionMs = p.getCurrentPosition();
        Format fmt = p.getAudioFormat();
        // The source's kbps wins. Otherwise the decoder bitrate in bits per second is divided by
        // 1000 (160000 gives 160), or 0 is used.
        nativeAudioKbps = f.kbps > 0 ? f.kbps : (fmt != null && fmt.bitrate > 0 ? fmt.bitrate / 1000 : 0);
        currentTitleS = f.titol; currentArtistS = f.artista; currentArtworkS = f.art;
        dbgLogStatic("[EXO] sona " + f.vid + " (" + f.origen + ") idx=" + cuaIdx);
        AudioBackgroundPlugin.notifyNativePlaybackStarted(f.vid, cuaIdx);
        refresca();
        // Prefetches the next queue entry, so seguent is ready before the fade window opens.
        int i = seguentIdx();
        if (i >= 0) prefetch(vidDe(cua.opt(i)));
    }

    private Player.Listener oient(int s) {
        return new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean sonant) {
                // A slot that is not active (fading in or out) never drives the shared state.
                if (s != actiu) return;
                // The first playing event after a load announces the song; later events only
                // mirror play and pause.
                if (sonant && esperaInici[s]) { esperaInici[s] = false; sonaJa(s); return; }
                // Skipped on Cast, where the local player is paused and CastBridge owns the state.
                if (!enCast && exoSessionActive) { nativeIsPlaying = sonant; refresca(); }
            }
            @Override public void onPlaybackStateChanged(int st) {
                // Only the active slot's end counts; a null peca means the slot was stopped or
                // released.
                if (st == Player.STATE_ENDED && s == actiu && peca[s] != null) fiDeCanco();
            }
            @Override public void onPlayerError(PlaybackException e) {
                String m = e.getErrorCodeName() + ": " + e.getMessage();
                // An error on the active slot ends playback. An error on the incoming player
                // during a fade only cancels the fade, and the outgoing song keeps playing.
                if (s == actiu) falla(m);
                else if (enTransicio) { dbgLogStatic("[EXO] la següent falla: " + m); tallaFade(); }
            }
        };
    }

    private void falla(String motiu) {
        if (enTransicio) tallaFade();
        ExoPlayer p = jug[actiu];
        // stop keeps the player instance so the next load can reuse it.
        if (p != null) p.stop();
        lastExoPlayerError = motiu;
        nativePreparing = nativeIsPlaying = exoSessionActive = false;
        esperaInici[actiu] = false;
        dbgLogStatic("[EXO] error: " + motiu);
        AudioBackgroundPlugin.notifyNativePlaybackFailed(motiu);
        refresca();
    }

    /** La cançó del jugador actiu s'ha acabat: dormir, repetir, la següent de la cua o avisar la web. */
    private void fiDeCanco() {
        // If the outgoing player ends before the fade completes, the switch is finished at once.
        if (enTransicio) { acabaFade(); return; }
        Font f = peca[actiu];
        nativeIsPlaying = false;
        // Leaves the reported progress at the end of the song.
        nativePositionMs = nativeDurationMs;
        // Order of precedence: sleep-at-end, then repeat-one, then the next queue entry, then a
        // hand-off to the web only when there is no native queue. At the last queue entry nothing
        // more starts.
        if (dormAlFinal) {
            dormAlFinal = false;
            AudioBackgroundPlugin.notifySleepFired(true);
        } else if (repeatOne) {
            sona(f, 0);
        } else if (seguentIdx() >= 0) {
            segueixCua(seguentIdx());
        } else if (cuaIdx < 0) {
            AudioBackgroundPlugin.notifyNativeCrossfade(); // sense cua nativa: la web tria la següent
        }
        refresca();
    }

    void pausa() {
        // Pausing mid-fade first completes the switch, so only the incoming player remains and is
        // paused.
        if (enTransicio) acabaFade();
        if (enCast) { CastBridge.pause(); castSona = false; nativeIsPlaying = false; }
        else if (jug[actiu] != null) jug[actiu].pause();
        refresca();
    }

    private void represa() {
        if (enCast) { CastBridge.play(); castSona = true; nativeIsPlaying = true; refresca(); return; }
        ExoPlayer p = jug[actiu];
        // Nothing to resume before the first load or after atura.
        if (p == null || peca[actiu] == null) return;
        // A finished song starts again from the beginning on play.
        if (p.getPlaybackState() == Player.STATE_ENDED) p.seekTo(0);
        p.play();
        arrencaTic();
    }

    private void busca(long pos) {
        // On Cast, the extrapolation base is reset to the sought position.
        if (enCast) { CastBridge.seek(pos); posCast = pos; posCastAt = SystemClock.uptimeMillis(); nativePositionMs = pos; return; }
        // Seeking mid-fade commits to the incoming song and seeks within it.
        if (enTransicio) acabaFade();
        ExoPlayer p = jug[actiu];
        if (p == null || peca[actiu] == null) return;
        p.seekTo(Math.max(0, pos));
        // Read back after seekTo.
        nativePositionMs = p.getCurrentPosition();
        refresca();
    }

    private void atura() {
        // Invalidates any request still resolving, so it cannot start playback after the stop.
        gen++;
        if (enTransicio) tallaFade();
        for (int s = 0; s < 2; s++) allibera(s);
        exoSessionActive = nativeIsPlaying = nativePreparing = false;
        enCast = false;
        cuaIdx = -1;
        dbgLogStatic("[EXO] aturat");
        refresca();
    }

    private void allibera(int s) {
        if (jug[s] == null) return;
        if (peca[s] != null) so.fi(s);
        peca[s] = null;
        esperaInici[s] = false;
        jug[s].release();
        jug[s] = null;
    }

    /** Volum de cada jugador: fade x normalització. */
    void aplicaVolums() {
        for (int s = 0; s < 2; s++) {
            if (jug[s] == null) continue;
            // Empty slots use a gain of 1.
            float g = peca[s] != null ? so.guany(peca[s].vid) : 1f;
            // Capped at 1 because setVolume takes 0 to 1. Fade 0.5 with gain 1.4 gives 0.7; fade 1
            // with gain 1.4 gives 1.
            jug[s].setVolume(Math.min(1f, fade[s] * g));
        }
    }

    // ── Cua, crossfade, temporitzador ──

    private void posaCua(JSONArray q, boolean ro) {
        cua = q;
        repeatOne = ro;
        // Finds the current song again in the new queue by id; -1 when nothing plays natively or
        // the song is not listed.
        cuaIdx = nadiu() ? indexDe(nativeCurrentVideoId) : -1;
    }

    private int indexDe(String vid) {
        if (vid == null) return -1;
        // The first match wins, so a song listed twice maps to its first position.
        for (int i = 0; i < cua.length(); i++) if (vid.equals(vidDe(cua.opt(i)))) return i;
        return -1;
    }

    /**
     * There is no wrap-around. With 4 entries, cuaIdx 2 gives 3 and cuaIdx 3 gives -1.
     */
    private int seguentIdx() { return cuaIdx >= 0 && cuaIdx + 1 < cua.length() ? cuaIdx + 1 : -1; }

    private static String vidDe(Object o) {
        // Entries are either objects with a videoId or plain ids; any other value is turned into a
        // string.
        return o instanceof JSONObject ? ((JSONObject) o).optString("videoId", "") : String.valueOf(o);
    }

    private void segueixCua(int i) {
        Object o = cua.opt(i);
        // Entries that are not objects play without metadata.
        demana(vidDe(o), null, 0, o instanceof JSONObject ? (JSONObject) o : new JSONObject(), i);
    }

    /** Next/prev del sistema: a la cua nativa, o a la web. */
    private void salta(int d) {
        // The native queue handles a skip only when skips are not routed to the web, native
        // playback holds the song, and the song is in the queue.
        if (!SKIP_VIA_APP && nadiu() && cuaIdx >= 0) {
            int i = cuaIdx + d;
            // Going forward past the end does nothing; going back before the start restarts the
            // current song.
            if (i >= 0 && i < cua.length()) segueixCua(i);
            else if (d < 0) busca(0);
            return;
        }
        aWeb(d > 0 ? "ACTION_NEXT" : "ACTION_PREV", -1);
    }

    /** Durada del fos d'una cançó a l'altra: la parella de la web si n'hi ha, si no el crossfade. */
    private int segonsFade(String de, String a) {
        for (int i = 0; i < parells.length(); i++) {
            JSONObject p = parells.optJSONObject(i);
            // The first pair matching both ids wins. A matching pair with secs 0 disables the fade
            // for that change even when crossfade is on.
            if (p != null && de.equals(p.optString("from")) && a.equals(p.optString("to"))) return p.optInt("secs", 0);
        }
        return cfOn ? cfSecs : 0;
    }

    /** Al tic: si toca, la següent arrenca al segon jugador i comença el fos. */
    private void miraFade() {
        int i = seguentIdx();
        ExoPlayer p = jug[actiu];
        Font f = peca[actiu];
        // No fade while one is running, on repeat-one, with sleep-at-end armed, at the end of the
        // queue, or while paused.
        if (enTransicio || repeatOne || dormAlFinal || i < 0 || p == null || f == null || !p.isPlaying()) return;
        String nv = vidDe(cua.opt(i));
        long ms = segonsFade(f.vid, nv) * 1000L;
        // Media time left divided by speed gives real time left; 12000 ms left at speed 1.5 gives
        // 8000 ms.
        long queda = (long) ((p.getDuration() - p.getCurrentPosition()) / velBase);
        Font n = seguent;
        // Starts only once the time left is within the fade length and the prefetched source is
        // for the next entry; an unknown duration (0 or less) skips the fade.
        if (ms <= 0 || p.getDuration() <= 0 || queda > ms || n == null || !n.vid.equals(nv)) return;
        Object o = cua.opt(i);
        // Queue metadata overrides names from the prefetch.
        if (o instanceof JSONObject) posaMeta(n, (JSONObject) o);
        int b = 1 - actiu;
        carrega(b, n, 0);
        fade[b] = 0f;
        aplicaVolums();
        jug[b].play();
        enTransicio = true;
        canviat = false;
        fadeIni = SystemClock.uptimeMillis();
        // The fade lasts the real time left, not the configured length, so it ends together with
        // the outgoing song. With a 5 s fade and 4700 ms left at this tick, the fade takes 4700
        // ms; it is never shorter than one step.
        fadeMs = Math.max(PAS_FADE_MS, queda);
        fadeIdx = i;
        dbgLogStatic("[EXO] crossfade " + f.vid + " -> " + nv + " " + fadeMs + " ms");
        AudioBackgroundPlugin.notifyNativeCrossfade();
        h.post(pasFade);
    }

    private final Runnable pasFade = new Runnable() {
        @Override public void run() {
            // Progress t runs from 0 to 1 over fadeMs. It comes from the uptime clock, so a late
            // step catches up instead of stretching the fade.
            double t = Math.min(1, (SystemClock.uptimeMillis() - fadeIni) / (double) fadeMs);
            // Before the switch the outgoing player is actiu; after it, the outgoing player is the
            // other slot.
            int surt = canviat ? 1 - actiu : actiu;
            // With the equal-power curve, both players are at about 0.707 when t is 0.5, instead
            // of 0.5 each in linear mode.
            fade[surt] = (float) (cfPro ? Math.cos(t * Math.PI / 2) : 1 - t);
            fade[1 - surt] = (float) (cfPro ? Math.sin(t * Math.PI / 2) : t);
            aplicaVolums();
            // At the halfway point the incoming song becomes active and is announced.
            if (!canviat && t >= 0.5) canvia();
            if (t >= 1) acabaFade(); else h.postDelayed(this, PAS_FADE_MS);
        }
    };

    /** A mig fos, la que entra passa a ser l'activa. */
    private void canvia() {
        canviat = true;
        actiu = 1 - actiu;
        cuaIdx = fadeIdx;
        // The incoming slot's own first playing event came while it was inactive and was ignored.
        // Clearing the flag stops that event's leftover state from announcing the song again on a
        // later play.
        esperaInici[actiu] = false;
        sonaJa(actiu);
    }

    private void acabaFade() {
        h.removeCallbacks(pasFade);
        // Fades cut short by an end, a pause or a seek still finish with the incoming song active.
        if (!canviat) canvia();
        int surt = 1 - actiu;
        if (jug[surt] != null) jug[surt].stop();
        if (peca[surt] != null) so.fi(surt);
        peca[surt] = null;
        fade[actiu] = 1f;
        enTransicio = false;
        aplicaVolums();
    }

    /** Talla el fos: la que no és activa calla i l'activa torna al volum ple. */
    private void tallaFade() {
        h.removeCallbacks(pasFade);
        int altre = 1 - actiu;
        // Whichever slot is active now stays; if the switch already happened, the old song is the
        // one stopped.
        if (jug[altre] != null) jug[altre].stop();
        if (peca[altre] != null) so.fi(altre);
        peca[altre] = null;
        esperaInici[altre] = false;
        fade[actiu] = 1f;
        enTransicio = false;
        aplicaVolums();
    }

    private final Runnable dormir = () -> {
        // In mode 1, during local native playback, the service waits for the song to end;
        // otherwise it pauses now and reports the sleep.
        if (dormMode == 1 && nativeIsPlaying && !enCast) { dormAlFinal = true; return; }
        pausa();
        AudioBackgroundPlugin.notifySleepFired(false);
    };

    private void dorm(long ms, long minuts, int mode) {
        // A new request always replaces the old timer and disarms sleep-at-end.
        h.removeCallbacks(dormir);
        dormAlFinal = false;
        // ms takes precedence over minutes: ms 0 with minutes 15 gives 900000 ms. A result of 0 or
        // less only cancels.
        long t = ms > 0 ? ms : minuts * 60000L;
        dormMode = mode;
        if (t > 0) h.postDelayed(dormir, t);
        dbgLogStatic("[DORM] " + (t > 0 ? t + " ms, mode " + mode : "cancel·lat"));
    }

    /** Prepara la font d'una cançó per endavant (i n'omple la cache d'extraccions). */
    private void prefetch(String vid) {
        if (vid == null || vid.isEmpty()) return;
        fils.execute(() -> {
            try {
                // Uses the full source order, so a downloaded song prefetches its local file.
                Font f = font(this, vid);
                // Assigned on the main thread, where miraFade reads it; a failure leaves the
                // previous value in place.
                h.post(() -> seguent = f);
            } catch (Throwable e) { Log.d("SYLERIA", "[EXO] prefetch " + vid + ": " + e.getMessage()); }
        });
    }

    // ── Tic periòdic ──

    private final Runnable tic = new Runnable() {
        @Override public void run() {
            // On Cast the position comes from CastBridge, not from the player.
            if (enCast) miraCast();
            else if (exoSessionActive && jug[actiu] != null && peca[actiu] != null) {
                ExoPlayer p = jug[actiu];
                nativePositionMs = p.getCurrentPosition();
                nativeIsPlaying = p.isPlaying();
                if (p.getDuration() > 0) nativeDurationMs = p.getDuration();
                miraFade();
            }
            String v = nativeCurrentVideoId;
            if (exoSessionActive && v != null && !v.isEmpty()) {
                // Runs every tick while a song id is set, playing or paused.
                Escoltes.tic(AudioService.this, nativeIsPlaying, v, nativePositionMs, currentTitleS, currentArtistS);
                // Saves the last id, position and wall-clock time on every tick.
                getSharedPreferences("mfy_audio_state", MODE_PRIVATE).edit().putString("vid", v)
                        .putLong("pos", nativePositionMs).putLong("at", System.currentTimeMillis()).apply();
            }
            // Reschedules itself only while something is active or preparing; otherwise it waits
            // for arrencaTic.
            if (exoSessionActive || enCast || nativePreparing) h.postDelayed(this, TIC_MS);
        }
    };

    /**
     * Removing first keeps at most one tick pending.
     */
    private void arrencaTic() { h.removeCallbacks(tic); h.postDelayed(tic, TIC_MS); }

    // ── Cast ──

    private void aLaTele(Font f, long pos) {
        if (enTransicio) tallaFade();
        // The local player is paused, so only the TV sounds.
        if (jug[actiu] != null) jug[actiu].pause();
        CastBridge.posa(f.uri, pos, f.vid, f.titol, f.artista, f.art);
        fontCast = f;
        enCast = castSona = true;
        posCast = pos;
        posCastAt = SystemClock.uptimeMillis();
        // Counts as a native session, so controls are applied here rather than only forwarded to
        // the web.
        exoSessionActive = nativeIsPlaying = true;
        nativePreparing = false;
        nativeCurrentVideoId = f.vid;
        nativePositionMs = pos;
        nativeAudioKbps = f.kbps;
        currentTitleS = f.titol; currentArtistS = f.artista; currentArtworkS = f.art;
        dbgLogStatic("[CAST] a la tele: " + f.vid);
        AudioBackgroundPlugin.notifyNativePlaybackStarted(f.vid, cuaIdx);
        refresca();
        arrencaTic();
    }

    /** Mentre sona a la tele; si la sessió s'acaba (castHere), la cançó segueix al mòbil. */
    private void miraCast() {
        long ara = SystemClock.uptimeMillis();
        if (CastBridge.connectat()) {
            posCast = CastBridge.posicio();
            posCastAt = ara;
            // pausa and represa keep nativeIsPlaying in step with the TV, so castSona follows it.
            castSona = nativeIsPlaying;
            return;
        }
        // Once disconnected, the position is extrapolated: 60000 ms read 1500 ms ago while playing
        // gives 61500.
        long pos = posCast + (castSona ? ara - posCastAt : 0);
        dbgLogStatic("[CAST] torna al mòbil @" + pos);
        enCast = false;
        sona(fontCast, pos);
    }

    // ── Sessió, notificació, botons ──

    private final MediaSessionCompat.Callback botons = new MediaSessionCompat.Callback() {
        // Play, pause and seek are always sent to the web, and also applied natively when native
        // playback holds the song.
        @Override public void onPlay() { aWeb("ACTION_PLAY", -1); if (nadiu()) represa(); }
        @Override public void onPause() { aWeb("ACTION_PAUSE", -1); if (nadiu()) pausa(); }
        @Override public void onSkipToNext() { salta(1); }
        @Override public void onSkipToPrevious() { salta(-1); }
        @Override public void onSeekTo(long pos) { aWeb("ACTION_SEEK_UI", pos); if (nadiu()) busca(pos); }
        @Override public void onPlayFromMediaId(String id, Bundle extras) { jugaDeLArbre(id); }
    };

    private void boto(String b) {
        // Notification buttons arrive as ACTION_BOTO intents and take the same path as
        // media-session buttons.
        if ("play".equals(b)) botons.onPlay();
        else if ("pause".equals(b)) botons.onPause();
        else if ("next".equals(b)) botons.onSkipToNext();
        else if ("prev".equals(b)) botons.onSkipToPrevious();
    }

    /** Difusió dins del paquet que el receptor del plugin passa a la web com a mediaAction. */
    private void aWeb(String accio, long posMs) {
        // setPackage keeps the broadcast inside this app.
        Intent i = new Intent(A + accio).setPackage(getPackageName());
        // A negative posMs means no position extra.
        if (posMs >= 0) i.putExtra("posMs", posMs);
        sendBroadcast(i);
    }

    private void actualitza(Intent i) {
        String v = i.getStringExtra("videoId");
        // Metadata is applied when the web plays, or when the update names the native song or no
        // song, so updates for another track cannot overwrite native titles.
        if (!nadiu() || v == null || v.equals(nativeCurrentVideoId)) {
            currentTitleS = i.getStringExtra("title");
            currentArtistS = i.getStringExtra("artist");
            currentArtworkS = i.getStringExtra("artwork");
        }
        if (!nadiu()) {
            // The web's play state, position and duration count only while native playback does
            // not hold the song.
            if (i.hasExtra("isPlaying")) paginaSona = i.getBooleanExtra("isPlaying", false);
            if (i.hasExtra("position")) posPagina = i.getLongExtra("position", 0);
            if (i.hasExtra("duration")) nativeDurationMs = i.getLongExtra("duration", 0);
        }
        refresca();
    }

    private boolean sonaAra() { return nadiu() ? nativeIsPlaying : paginaSona; }

    private void actualitzaSessio() {
        // Speed 0 while paused, so controllers do not advance the position.
        boolean sona = sonaAra();
        sessio.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(sona ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        nadiu() ? nativePositionMs : posPagina, sona ? velBase : 0f)
                .build());
        sessio.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, nn(nativeCurrentVideoId, ""))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, nn(currentTitleS, ""))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nn(currentArtistS, ""))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, nn(currentArtworkS, ""))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, nativeDurationMs)
                .build());
    }

    /**
     * Request codes 1 to 3 keep the three button intents apart, since they differ only in extras
     * and PendingIntent matching ignores extras.
     */
    private PendingIntent pi(String b, int rq) {
        Intent i = new Intent(this, AudioService.class).setAction(A + "ACTION_BOTO").putExtra("b", b);
        return PendingIntent.getService(this, rq, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notificacio() {
        boolean sona = sonaAra();
        // SINGLE_TOP reuses an AppActivity already on top instead of stacking another.
        PendingIntent obre = PendingIntent.getActivity(this, 0,
                new Intent(this, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String t = currentTitleS;
        // The compact view shows all three actions, indices 0 to 2 in the order they are added.
        return new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(t != null && !t.isEmpty() ? t : "Syleria")
                .setContentText(nn(currentArtistS, ""))
                .setContentIntent(obre)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Anterior", pi("prev", 1))
                .addAction(sona ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        sona ? "Pausa" : "Reprodueix", pi(sona ? "pause" : "play", 2))
                .addAction(android.R.drawable.ic_media_next, "Següent", pi("next", 3))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(sessio.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    private void primerPla() {
        Notification n = notificacio();
        // From API 29 the media-playback foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIF_ID, n);
    }

    /** Sessió i notificació al dia amb l'estat. */
    private void refresca() {
        actualitzaSessio();
        // A failed notification post is ignored; the session state has already been updated.
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_ID, notificacio()); }
        catch (Throwable ignored) {}
    }

    // ── Android Auto ──

    private File fitxerArbre() { return new File(getFilesDir(), "auto_tree.json"); }

    private void posaArbre(String json) {
        try {
            // Invalid JSON throws before arbre or the file changes.
            JSONObject a = new JSONObject(json);
            arbre = a;
            Files.write(fitxerArbre().toPath(), json.getBytes(StandardCharsets.UTF_8));
            // Tells connected browsers that the root's children changed.
            notifyChildrenChanged(a.optString("id", "root"));
        } catch (Exception e) {
            dbgLogStatic("[AUTO] arbre no vàlid, es manté l'anterior: " + e.getMessage());
        }
    }

    @Override
    public BrowserRoot onGetRoot(String client, int uid, Bundle hints) {
        // The root id is the tree's id, or "root" when there is no tree or no id.
        return new BrowserRoot(arbre != null ? arbre.optString("id", "root") : "root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> l = new ArrayList<>();
        // An unknown parent id, or no tree, gives an empty list.
        JSONObject n = arbre != null ? node(arbre, parentId) : null;
        JSONArray fills = n != null ? n.optJSONArray("children") : null;
        for (int i = 0; fills != null && i < fills.length(); i++) {
            JSONObject c = fills.optJSONObject(i);
            if (c == null) continue;
            String art = c.optString("art", "");
            MediaDescriptionCompat d = new MediaDescriptionCompat.Builder().setMediaId(c.optString("id"))
                    .setTitle(c.optString("title")).setSubtitle(c.optString("subtitle", null))
                    .setIconUri(art.isEmpty() ? null : Uri.parse(art)).build();
            // A node with a children key is browsable even if the array is empty; other nodes are
            // playable, with their id as the media id.
            l.add(new MediaBrowserCompat.MediaItem(d, c.has("children")
                    ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(l);
    }

    private static JSONObject node(JSONObject n, String id) {
        // Depth-first search that returns the first node with this id, n itself included.
        if (id.equals(n.optString("id"))) return n;
        JSONArray f = n.optJSONArray("children");
        for (int i = 0; f != null && i < f.length(); i++) {
            JSONObject c = f.optJSONObject(i), r = c != null ? node(c, id) : null;
            if (r != null) return r;
        }
        return null;
    }

    private static JSONObject pare(JSONObject n, String id) {
        JSONArray f = n.optJSONArray("children");
        for (int i = 0; f != null && i < f.length(); i++) {
            JSONObject c = f.optJSONObject(i);
            if (c == null) continue;
            // Returns the parent of a playable node with this id. Browsable nodes with the same id
            // are not matched, but the search still goes into them.
            if (id.equals(c.optString("id")) && !c.has("children")) return n;
            JSONObject r = pare(c, id);
            if (r != null) return r;
        }
        return null;
    }

    /** Des del cotxe: sona natiu, amb els germans que es poden reproduir com a cua. */
    private void jugaDeLArbre(String id) {
        if (id == null || id.isEmpty()) return;
        JSONObject p = arbre != null ? pare(arbre, id) : null;
        JSONArray q = new JSONArray();
        JSONArray f = p != null ? p.optJSONArray("children") : null;
        try {
            for (int i = 0; f != null && i < f.length(); i++) {
                JSONObject c = f.optJSONObject(i);
                // Only playable siblings form the queue, in tree order; subtitle becomes the
                // artist and art becomes the artwork.
                if (c == null || c.has("children")) continue;
                q.put(new JSONObject().put("videoId", c.optString("id")).put("title", c.optString("title"))
                        .put("artist", c.optString("subtitle")).put("artwork", c.optString("art")));
            }
        } catch (Exception ignored) {}
        // When the id has no parent in the tree, a one-song queue holding just the id is used.
        if (q.length() == 0) q.put(new JSONObject(java.util.Collections.singletonMap("videoId", id)));
        // Keeps the current repeat-one setting.
        posaCua(q, repeatOne);
        int i = indexDe(id);
        // indexDe finds the first sibling with this id and passes its entry as metadata.
        demana(id, null, 0, q.optJSONObject(i), i);
    }

    // ── Fonts i cache d'extraccions ──

    /** La primera font que té la cançó: local, descarregada o a la cache, i si no, la xarxa. */
    static Font font(Context ctx, String vid) throws Exception {
        Font f = new Font();
        f.vid = vid;
        String u = AudioBackgroundPlugin.localUriFor(vid);
        if (u != null) return f.de(u, "local");
        File fl = Descarregues.local(ctx, vid);
        if (fl != null) {
            JSONObject c = infoDeCache(vid);
            // Downloaded files take their names from the extraction cache when an entry exists.
            if (c != null) { f.titol = c.optString("title"); f.artista = c.optString("uploader"); }
            return f.de(Uri.fromFile(fl).toString(), "fitxer");
        }
        // Offline, a song that is neither local nor downloaded fails here before any network
        // attempt; the message then reaches falla.
        if (!netUsable) throw new Exception("sense xarxa: " + vid + " no està descarregada ni a la cache");
        return deXarxa(ctx, f);
    }

    /** URL capturada, cache d'extraccions vigent o NewPipe, en aquest ordre. */
    private static Font deXarxa(Context ctx, Font f) throws Exception {
        // Gives the cache helpers a context even when this runs from a static caller.
        setAppCtx(ctx);
        JSONObject c = infoDeCache(f.vid);
        String cap = AudioBackgroundPlugin.capturedStreamUrls.get(f.vid);
        // A URL counts only while its expire time is still ahead.
        if (cap != null && vigent(cap)) {
            f.kbps = kbpsItag(cap);
            f.de(cap, "capturada");
        } else if (c != null && vigent(c.optString("url"))) {
            f.kbps = c.optInt("kbps");
            f.de(c.optString("url"), "cache");
        } else {
            // NewPipe is initialised once per process; if the call with localization throws, it is
            // retried with the downloader only.
            if (NewPipe.getDownloader() == null) {
                try { NewPipe.init(NpeDownloader.getInstance(), new Localization("es", "ES"), new ContentCountry("ES")); }
                catch (Throwable t) { NewPipe.init(NpeDownloader.getInstance()); }
            }
            StreamInfo info;
            // Extraction errors are rethrown with the id, which falla then reports.
            try { info = StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=" + f.vid); }
            catch (Exception e) { throw new Exception("no s'ha pogut extreure " + f.vid + ": " + e.getMessage()); }
            c = entrada(info);
            // An extraction without a usable audio stream is not cached.
            if (c.optString("url").isEmpty()) throw new Exception("sense àudio: " + f.vid + " has no audio stream");
            // Fresh extractions go to the cache, so later requests before the URL expires skip
            // NewPipe.
            desa(f.vid, c);
            f.kbps = c.optInt("kbps");
            f.de(c.optString("url"), "newpipe");
        }
        // Names come from the cache entry or the new extraction; a captured URL also takes cached
        // names when an entry exists.
        if (c != null) { f.titol = c.optString("title"); f.artista = c.optString("uploader"); }
        return f;
    }

    /**
     * Skips local sources and always goes through deXarxa; throws when resolution fails.
     */
    static String resolStreamUrl(Context ctx, String videoId) throws Exception {
        Font f = new Font();
        f.vid = videoId;
        return deXarxa(ctx, f).uri;
    }

    private static void posaMeta(Font f, JSONObject m) {
        // Missing or empty keys keep the current value.
        if (m == null) return;
        if (!m.optString("title").isEmpty()) f.titol = m.optString("title");
        if (!m.optString("artist").isEmpty()) f.artista = m.optString("artist");
        if (!m.optString("artwork").isEmpty()) f.art = m.optString("artwork");
    }

    static void setAppCtx(Context ctx) {
        // Prefers the application context, so the static field holds no service or activity.
        if (ctx != null) appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    private static File fitxerCache(String id) {
        File d = new File(appCtx.getFilesDir(), "extraccions");
        d.mkdirs();
        // Characters other than letters, digits, _ and - become _; "a/b.c" gives "a_b_c.json".
        return new File(d, id.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }

    /** {title, uploader, duration (s), url, itag, kbps, at} de l'última extracció, o null. */
    static JSONObject infoDeCache(String id) {
        if (appCtx == null || id == null) return null;
        try {
            File f = fitxerCache(id);
            // A missing, unreadable or malformed file all give null.
            return f.exists() ? new JSONObject(llegeix(f)) : null;
        } catch (Exception e) { return null; }
    }

    static void desaExtraccio(String id, StreamInfo info) {
        if (appCtx == null || id == null || info == null) return;
        // Failures are logged and never thrown to the caller.
        try { desa(id, entrada(info)); } catch (Exception e) { dbgLogStatic("[EXTR] " + id + ": " + e.getMessage()); }
    }

    private static void desa(String id, JSONObject e) throws Exception {
        Files.write(fitxerCache(id).toPath(), e.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** L'entrada de cache d'una extracció, amb el millor flux d'àudio. */
    private static JSONObject entrada(StreamInfo info) throws Exception {
        AudioStream millor = null;
        long punts = -1;
        if (info.getAudioStreams() != null) {
            for (AudioStream a : info.getAudioStreams()) {
                // The rank is the higher of the URL's itag rank and the stream's own itag rank.
                int r = Math.max(audioItagScore(a.getContent()), rang(a.getItag()));
                // Rank dominates and bitrate breaks ties: rank 8 at 160 kbps scores 800160 and
                // beats rank 7 at 300 kbps, which scores 700300; an unknown bitrate counts as 0.
                long p = r * 100000L + Math.max(0, a.getAverageBitrate());
                // Streams without a URL are never chosen; on equal scores the earlier stream
                // stays.
                if (a.getContent() != null && p > punts) { punts = p; millor = a; }
            }
        }
        JSONObject o = new JSONObject().put("title", nn(info.getName(), "")).put("uploader", nn(info.getUploaderName(), ""))
                .put("duration", info.getDuration()).put("at", System.currentTimeMillis());
        // Without a chosen stream no url key is written, and deXarxa treats that as no audio.
        if (millor != null) {
            int kb = millor.getAverageBitrate();
            o.put("url", millor.getContent()).put("itag", millor.getItag())
                    .put("kbps", kb > 0 ? kb : Math.max(kbpsItag(millor.getContent()), kbpsDe(millor.getItag())));
        }
        return o;
    }

    /** Un URL amb expire= ja passat no serveix per sonar. */
    static boolean vigent(String url) {
        if (url == null || url.isEmpty()) return false;
        String e = param(url, "expire");
        // expire is compared as epoch seconds, and a URL is fresh only with more than 30 s left. A
        // missing or unparsable expire counts as fresh.
        try { return e == null || Long.parseLong(e) * 1000L > System.currentTimeMillis() + 30_000L; }
        catch (NumberFormatException x) { return true; }
    }

    private static String param(String url, String k) {
        int q = url.indexOf('?');
        if (q < 0) return null;
        // Returns the raw, not URL-decoded value of the first matching key. The whole "k=" must
        // lead the pair, so "xexpire=" does not match "expire".
        for (String kv : url.substring(q + 1).split("&")) if (kv.startsWith(k + "=")) return kv.substring(k.length() + 1);
        return null;
    }

    // itag -> {rang, kbps}: més rang, millor àudio (els muxats costen més bytes pel mateix so)
    private static final int[][] ITAGS = {{141, 9, 256}, {251, 8, 160}, {140, 7, 128}, {171, 6, 128},
            {22, 5, 192}, {250, 4, 70}, {18, 3, 96}, {249, 2, 50}, {139, 1, 48}};

    /**
     * Unknown itags get rank 0, and kbpsDe gives them 0 too.
     */
    private static int rang(int itag) { for (int[] t : ITAGS) if (t[0] == itag) return t[1]; return 0; }

    private static int kbpsDe(int itag) { for (int[] t : ITAGS) if (t[0] == itag) return t[2]; return 0; }

    private static int itagDe(String url) {
        String s = url != null ? param(url, "itag") : null;
        // -1 when the parameter is missing or not a number; -1 matches no table row, so rank and
        // kbps become 0.
        try { return s != null ? Integer.parseInt(s) : -1; } catch (NumberFormatException e) { return -1; }
    }

    /** Qualitat d'àudio de l'itag d'un URL de flux; 0 sense itag o amb un de desconegut. */
    static int audioItagScore(String url) { return rang(itagDe(url)); }

    private static int kbpsItag(String url) { return kbpsDe(itagDe(url)); }

    // ── Xarxa, log i delegats ──

    static void setNetDesDeJs(boolean usable) {
        // Read by font before it tries the network.
        netUsable = usable;
        Log.d("SYLERIA", "[XARXA] usable=" + usable);
    }

    /** Al logcat, a files/syleria_debug.log (getDebugLog) i a la web (bgDebug). */
    static void dbgLogStatic(String msg) {
        Log.d("SYLERIA", msg);
        Context c = appCtx;
        if (c != null) {
            File f = new File(c.getFilesDir(), "syleria_debug.log");
            // Appends one dated line per message; write failures are ignored.
            try (FileWriter w = new FileWriter(f, true)) { w.write(new Date() + " " + msg + "\n"); } catch (Throwable ignored) {}
        }
        // Forwarding failures are ignored, so logging never throws.
        try { AudioBackgroundPlugin.notifyDebugInfo(msg); } catch (Throwable ignored) {}
    }

    /**
     * Thin static entry points that forward to So and Descarregues.
     */
    static Analisi analisiDe(Context ctx, String id) { return So.analisiDe(ctx, id); }

    static String onaDe(Context ctx, String id) { return So.onaDe(ctx, id); }

    static List<String> listCachedAudio(Context ctx) { return Descarregues.listCachedAudio(ctx); }

    static void clearAudioCache(Context ctx) { Descarregues.clearAudioCache(ctx); }

    static void deleteDownloadedSong(Context ctx, String id) { Descarregues.deleteDownloadedSong(ctx, id); }

    /**
     * Reads the whole file as UTF-8; throws if it is missing.
     */
    static String llegeix(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String nn(String s, String d) { return s != null ? s : d; }
}
