package com.syleria.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pont de control remot (Google Cast / Chromecast): posa cançons, play,
 * pause i seek a la tele a través de la sessió de Cast connectada.
 *
 * Tota la crida al SDK de Cast va tancada en try/catch (Throwable): sense
 * Play Services simplement no hi ha mai sessió de Cast.
 */
public class CastBridge {

    /**
     * Null when the Cast SDK could not start; every public method checks it, or the session,
     * before touching Cast.
     */
    private static CastContext castContext;
    private static CastSession session;
    private static SessionManagerListener<CastSession> listener;
    private static boolean iniciat = false;
    private static String ultimVid = "";
    /** The last status said the track had finished; its end is already signalled. */
    private static boolean acabada = false;

    private static void log(String s) {
        try { AudioService.dbgLogStatic("[CAST] " + s); } catch (Throwable ignored) {}
    }

    /** Hi ha Cast disponible en aquest mòbil? */
    public static boolean disponible(Context ctx) {
        try {
            init(ctx);
            return castContext != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Prepara el context i escolta les sessions de Cast. */
    public static void init(Context ctx) {
        // Set before the try, so a failed start is never retried and disponible() keeps returning
        // false for the rest of the process.
        if (iniciat) return;
        iniciat = true;
        try {
            // The application context is used so the shared instance holds no reference to the
            // Activity that called it.
            castContext = CastContext.getSharedInstance(ctx.getApplicationContext());
            listener = new SessionManagerListener<CastSession>() {
                public void onSessionStarted(CastSession s, String id) { enganxa(s); }
                public void onSessionResumed(CastSession s, boolean wasSuspended) { enganxa(s); }
                public void onSessionEnded(CastSession s, int err) { desenganxa(); }
                public void onSessionSuspended(CastSession s, int reason) { desenganxa(); }
                public void onSessionStartFailed(CastSession s, int err) { desenganxa(); }
                public void onSessionResumeFailed(CastSession s, int err) { desenganxa(); }
                public void onSessionStarting(CastSession s) {}
                public void onSessionEnding(CastSession s) {}
                public void onSessionResuming(CastSession s, String id) {}
            };
            castContext.getSessionManager().addSessionManagerListener(listener, CastSession.class);
            // Picks up a session that was already connected before the listener was added, since
            // no start event fires for it.
            session = castContext.getSessionManager().getCurrentCastSession();
            log("a punt");
        } catch (Throwable e) {
            // Sense Play Services l'app segueix sent una app de música normal.
            castContext = null;
            log("no disponible: " + e.getMessage());
        }
    }

    /**
     * The session may still be non-null while it is reconnecting, so isConnected() is what
     * decides.
     */
    public static boolean connectat() {
        try { return session != null && session.isConnected(); } catch (Throwable e) { return false; }
    }

    /** Posició aproximada on sona la tele. */
    public static long posicio() {
        try {
            RemoteMediaClient mc = session != null ? session.getRemoteMediaClient() : null;
            return mc != null ? mc.getApproximateStreamPosition() : 0;
        } catch (Throwable e) { return 0; }
    }

    /** Nom del dispositiu connectat, buit si no n'hi ha cap. */
    public static String aparell() {
        try {
            if (session != null && session.getCastDevice() != null)
                return session.getCastDevice().getFriendlyName();
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Obre el diàleg de tria de dispositius de Cast; si ja hi ha sessió
     * connectada, la tanca.
     */
    public static void obrePicker(final Activity act) {
        // The Cast SDK and MediaRouter are used on the main thread, so every call from the plugin
        // is posted there.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                init(act);
                if (castContext == null) {
                    AudioBackgroundPlugin.notifyCastState(false, "", false);
                    return;
                }
                // Si ja n'hi ha sessió, el toc del botó és per desconnectar.
                if (connectat()) {
                    // The button works as a toggle: with a connected session a tap disconnects and
                    // never opens the chooser.
                    castContext.getSessionManager().endCurrentSession(true);
                    return;
                }
                MediaRouteChooserDialog dlg = new MediaRouteChooserDialog(act,
                        androidx.appcompat.R.style.Theme_AppCompat_Dialog);
                dlg.setRouteSelector(castContext.getMergedSelector());
                dlg.show();
            } catch (Throwable e) { log("picker: " + e.getMessage()); }
        });
    }

    /**
     * Encén o apaga l'escaneig actiu de dispositius de Cast al router.
     */
    private static MediaRouter.Callback scanCb;
    public static void escaneja(final Context ctx, final boolean encendre) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                init(ctx);
                if (castContext == null) return;
                MediaRouter mr = MediaRouter.getInstance(ctx.getApplicationContext());
                if (encendre) {
                    // One empty callback is kept so that turning scanning off removes the same
                    // object that turned it on; its only job is to keep active scanning running.
                    if (scanCb == null) scanCb = new MediaRouter.Callback() {};
                    mr.addCallback(castContext.getMergedSelector(), scanCb,
                            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                } else if (scanCb != null) {
                    mr.removeCallback(scanCb);
                }
            } catch (Throwable e) { log("escaneja: " + e.getMessage()); }
        });
    }

    /**
     * La llista de dispositius de Cast disponibles, en JSON, perquè la
     * dibuixi el JS.
     */
    public static org.json.JSONArray rutes(Context ctx) {
        org.json.JSONArray arr = new org.json.JSONArray();
        try {
            init(ctx);
            if (castContext == null) return arr;
            MediaRouter mr = MediaRouter.getInstance(ctx.getApplicationContext());
            MediaRouteSelector sel = castContext.getMergedSelector();
            // Only enabled routes matching the Cast selector are listed; the id sent here is what
            // tria() looks up later.
            for (MediaRouter.RouteInfo r : mr.getRoutes()) {
                // Fora la ruta per defecte i les de Bluetooth.
                if (r.isDefaultOrBluetooth()) continue;
                if (!r.isEnabled()) continue;
                if (!r.matchesSelector(sel)) continue;
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("id", r.getId());
                o.put("name", r.getName());
                o.put("desc", r.getDescription() != null ? r.getDescription() : "");
                o.put("selected", r.isSelected());
                arr.put(o);
            }
        } catch (Throwable e) { log("rutes: " + e.getMessage()); }
        return arr;
    }

    /** Tria el dispositiu amb aquest id (de la llista que ha mostrat el JS). */
    public static void tria(final Context ctx, final String id) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                MediaRouter mr = MediaRouter.getInstance(ctx.getApplicationContext());
                for (MediaRouter.RouteInfo r : mr.getRoutes()) {
                    // An id that no longer matches any route is silently ignored.
                    if (r.getId().equals(id)) { mr.selectRoute(r); return; }
                }
            } catch (Throwable e) { log("tria: " + e.getMessage()); }
        });
    }

    /**
     * Torna la música al mòbil: tanca la sessió de Cast i desselecciona la
     * ruta actual del router.
     */
    public static void aquiMateix(final Context ctx) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Ending the session alone leaves the route selected, so the route is also
                // unselected afterwards.
                atura();
                MediaRouter mr = MediaRouter.getInstance(ctx.getApplicationContext());
                mr.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            } catch (Throwable ignored) {}
        });
    }

    /** Talla la sessió de Cast. */
    public static void atura() {
        try {
            if (castContext != null)
                castContext.getSessionManager().endCurrentSession(true);
        } catch (Throwable ignored) {}
    }

    /**
     * Called for both a new session and a resumed one, so it must be safe to run more than once.
     */
    private static void enganxa(CastSession s) {
        session = s;
        log("connectat a " + aparell());
        try {
            RemoteMediaClient mc = s.getRemoteMediaClient();
            if (mc != null) {
                // A single callback instance is reused so that desenganxa() can unregister exactly
                // what was registered.
                if (mediaCallback == null) {
                    // Cada canvi d'estat a la tele es reflecteix a l'estat local.
                    mediaCallback = new RemoteMediaClient.Callback() {
                        public void onStatusUpdated() { mira(); }
                    };
                }
                mc.registerCallback(mediaCallback);
                // Reports the position every 1000 ms; a zero duration, reported before the media
                // is known, leaves the stored duration alone. One listener, which desenganxa()
                // removes again.
                if (progressListener == null) {
                    progressListener = (pos, dur) -> {
                        AudioService.nativePositionMs = pos;
                        if (dur > 0) AudioService.nativeDurationMs = dur;
                    };
                }
                mc.addProgressListener(progressListener, 1000);
            }
        } catch (Throwable ignored) {}
        AudioBackgroundPlugin.notifyCastState(true, aparell(), true);
    }

    private static RemoteMediaClient.Callback mediaCallback;
    private static RemoteMediaClient.ProgressListener progressListener;

    /**
     * The callback and the progress listener are unregistered before the session is dropped,
     * because afterwards there is no client to remove them from.
     */
    private static void desenganxa() {
        log("desconnectat");
        try {
            if (session != null && mediaCallback != null) {
                RemoteMediaClient mc = session.getRemoteMediaClient();
                if (mc != null) { mc.unregisterCallback(mediaCallback); mc.removeProgressListener(progressListener); }
            }
        } catch (Throwable ignored) {}
        session = null;
        // Cleared so that the next connection does not treat the last song as already loaded.
        ultimVid = "";
        AudioBackgroundPlugin.notifyCastState(false, "", true);
    }

    /**
     * Mira com va la tele: posició, durada, si sona, i si la cançó s'ha
     * acabat.
     */
    private static void mira() {
        try {
            RemoteMediaClient mc = session != null ? session.getRemoteMediaClient() : null;
            if (mc == null) return;
            AudioService.nativePositionMs = mc.getApproximateStreamPosition();
            long dur = mc.getStreamDuration();
            if (dur > 0) AudioService.nativeDurationMs = dur;
            AudioService.nativeIsPlaying = mc.isPlaying();
            AudioBackgroundPlugin.currentIsPlaying = mc.isPlaying();

            // Una cançó s'ha acabat sola quan el reproductor és inactiu per
            // haver arribat al final, no quan està en pausa.
            MediaStatus st = mc.getMediaStatus();
            // A track that is idle because of a pause, an error or a new load is not counted; only
            // IDLE_REASON_FINISHED moves on to the next song, once: later updates that still say
            // finished (the TV resending its status) are the same end.
            boolean fi = st != null
                    && st.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                    && st.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED;
            if (fi && !acabada) {
                log("canco acabada a la tele");
                AudioBackgroundPlugin.notifyNativeCrossfade();
            }
            acabada = fi;
        } catch (Throwable ignored) {}
    }

    /** Posa una cançó a la tele: l'URL del seu àudio i les seves metadades. */
    public static void posa(String url, long posMs, String videoId,
                            String title, String artist, String thumb) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                RemoteMediaClient mc = session != null ? session.getRemoteMediaClient() : null;
                // Without a connected client or a URL, the request is dropped and local playback
                // state is left unchanged.
                if (mc == null || url == null || url.isEmpty()) return;

                MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                if (title != null) md.putString(MediaMetadata.KEY_TITLE, title);
                if (artist != null) md.putString(MediaMetadata.KEY_ARTIST, artist);
                if (thumb != null && !thumb.isEmpty()) {
                    try { md.addImage(new WebImage(Uri.parse(thumb))); } catch (Throwable ignored) {}
                }
                MediaInfo info = new MediaInfo.Builder(url)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType("audio/mp4")
                        .setMetadata(md)
                        .build();
                // A negative start position is clamped to 0; autoplay starts the track as soon as
                // it loads.
                mc.load(new MediaLoadRequestData.Builder()
                        .setMediaInfo(info)
                        .setAutoplay(true)
                        .setCurrentTime(Math.max(0, posMs))
                        .build());
                ultimVid = videoId != null ? videoId : "";
                // Marked as playing straight away instead of waiting for the first status update
                // from the TV.
                AudioService.nativeIsPlaying = true;
                AudioBackgroundPlugin.currentIsPlaying = true;
                log("posant a la tele: " + title);
            } catch (Throwable e) { log("posa: " + e.getMessage()); }
        });
    }

    public static void play() { ambClient(mc -> mc.play()); }
    public static void pause() { ambClient(mc -> mc.pause()); }
    public static void seek(long posMs) {
        ambClient(mc -> mc.seek(new MediaSeekOptions.Builder()
                .setPosition(Math.max(0, posMs)).build()));
    }

    private interface AmbClient { void fes(RemoteMediaClient mc); }

    /**
     * Every play, pause and seek goes through here so that each one runs on the main thread and
     * does nothing when no session is active.
     */
    private static void ambClient(AmbClient cb) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                RemoteMediaClient mc = session != null ? session.getRemoteMediaClient() : null;
                if (mc != null) cb.fes(mc);
            } catch (Throwable ignored) {}
        });
    }
}
