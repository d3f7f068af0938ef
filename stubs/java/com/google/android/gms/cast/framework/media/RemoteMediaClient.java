// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// the stand-in TV's player. It "plays" the loaded stream by the clock (SystemClock, so a test's
// fake clock drives it), takes the duration from the stream's own WAV header, reports changes to
// its callbacks and progress to its listeners on the main looper, and goes idle (finished) at the end.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays by the clock, with no Cast receiver behind it. Load reads the stream only to get a WAV
 * duration, on a background thread. Unlike the Cast SDK, its commands return nothing rather than a
 * PendingResult, and Callback is an interface with only onStatusUpdated rather than an abstract
 * class with several hooks.
 */
public class RemoteMediaClient {
    public interface Callback { void onStatusUpdated(); }

    public interface ProgressListener { void onProgressUpdated(long progressMs, long durationMs); }

    private final Handler h = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<ProgressListener> oients = new ArrayList<>();
    private long interval = 1000;

    private String url;
    private int estat = MediaStatus.PLAYER_STATE_IDLE;
    private int motiu = MediaStatus.IDLE_REASON_NONE;
    private boolean autoplay;
    private long posBase, rellotgeBase, durada;
    private int carrega;   // load count, so a late answer for an older load is dropped

    public RemoteMediaClient() {}

    public void registerCallback(Callback cb) { callbacks.add(cb); }

    public void unregisterCallback(Callback cb) { callbacks.remove(cb); }

    /**
     * Returns nothing here, whereas the Cast SDK's addProgressListener returns a boolean.
     */
    public void addProgressListener(ProgressListener l, long periodMs) {
        oients.add(l);
        if (periodMs > 0) interval = Math.min(interval, periodMs);
    }

    public void removeProgressListener(ProgressListener l) { oients.remove(l); }

    /** The TV sends its current status again, unchanged. */
    public void requestStatus() { avisa(); }

    public void load(MediaLoadRequestData req) {
        h.removeCallbacks(tic);
        final int n = ++carrega;
        url = req.getMediaInfo().getContentId();
        autoplay = req.getAutoplay() == null || req.getAutoplay();
        posBase = Math.max(0, req.getCurrentTime());
        rellotgeBase = SystemClock.elapsedRealtime();
        durada = 0;
        posa(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        final String u = url;
        new Thread(() -> {
            long d;
            try { d = duradaDe(u); } catch (Exception e) { d = -1; }
            final long dur = d;
            h.post(() -> {
                if (n != carrega || estat != MediaStatus.PLAYER_STATE_BUFFERING) return;
                if (dur < 0) { posa(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR); return; }
                durada = dur;
                if (durada > 0) posBase = Math.min(posBase, durada);
                posa(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                        MediaStatus.IDLE_REASON_NONE);
            });
        }, "cast-tele").start();
    }

    public void play() {
        if (estat == MediaStatus.PLAYER_STATE_PAUSED) posa(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        else if (estat == MediaStatus.PLAYER_STATE_BUFFERING) autoplay = true;
    }

    public void pause() {
        if (estat == MediaStatus.PLAYER_STATE_PLAYING) posa(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        else if (estat == MediaStatus.PLAYER_STATE_BUFFERING) autoplay = false;
    }

    public void seek(MediaSeekOptions o) {
        if (estat == MediaStatus.PLAYER_STATE_IDLE) return;
        posBase = Math.max(0, durada > 0 ? Math.min(o.getPosition(), durada) : o.getPosition());
        rellotgeBase = SystemClock.elapsedRealtime();
        h.removeCallbacks(tic);
        if (estat == MediaStatus.PLAYER_STATE_PLAYING) h.postDelayed(tic, proper());
        avisa();
    }

    public long getApproximateStreamPosition() {
        if (estat != MediaStatus.PLAYER_STATE_PLAYING) return posBase;
        long p = posBase + SystemClock.elapsedRealtime() - rellotgeBase;
        return durada > 0 ? Math.min(p, durada) : p;
    }

    public long getStreamDuration() { return durada; }

    public boolean isPlaying() { return estat == MediaStatus.PLAYER_STATE_PLAYING; }

    public MediaStatus getMediaStatus() { return url == null ? null : new MediaStatus(estat, motiu); }

    /** The session ended: the TV stops, quietly. */
    public void atura() {
        h.removeCallbacks(tic);
        carrega++;
        posBase = getApproximateStreamPosition();
        estat = MediaStatus.PLAYER_STATE_IDLE;
        motiu = MediaStatus.IDLE_REASON_NONE;
    }

    private void posa(int nouEstat, int nouMotiu) {
        posBase = getApproximateStreamPosition();
        rellotgeBase = SystemClock.elapsedRealtime();
        estat = nouEstat;
        motiu = nouMotiu;
        h.removeCallbacks(tic);
        if (estat == MediaStatus.PLAYER_STATE_PLAYING) h.postDelayed(tic, proper());
        avisa();
    }

    private long proper() {
        return durada > 0 ? Math.max(1, Math.min(interval, durada - getApproximateStreamPosition())) : interval;
    }

    private final Runnable tic = new Runnable() {
        @Override public void run() {
            if (estat != MediaStatus.PLAYER_STATE_PLAYING) return;
            long pos = getApproximateStreamPosition();
            for (ProgressListener l : new ArrayList<>(oients)) l.onProgressUpdated(pos, durada);
            if (durada > 0 && pos >= durada) posa(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
            else h.postDelayed(this, proper());
        }
    };

    private void avisa() {
        for (Callback cb : new ArrayList<>(callbacks)) cb.onStatusUpdated();
    }

    /** Duration in ms from the WAV header (byte rate, data size or else Content-Length); 0 if not a WAV. */
    private static long duradaDe(String url) throws IOException {
        // The Cast SDK gets the duration from the receiver's media info; this stub reads a WAV
        // header, so any other format gives 0 and playback then never ends on its own.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream is = c.getInputStream(); DataInputStream in = new DataInputStream(is)) {
            byte[] cap = new byte[12];
            in.readFully(cap);
            if (!"RIFF".equals(new String(cap, 0, 4, StandardCharsets.US_ASCII))) return 0;
            long llegits = 12, byteRate = 0;
            while (true) {
                byte[] ch = new byte[8];
                in.readFully(ch);
                llegits += 8;
                String id = new String(ch, 0, 4, StandardCharsets.US_ASCII);
                long mida = le32(ch, 4);
                if (id.equals("data")) {
                    if (mida == 0 || mida == 0xFFFFFFFFL) mida = c.getContentLengthLong() - llegits;
                    return byteRate > 0 && mida > 0 ? mida * 1000 / byteRate : 0;
                }
                byte[] cos = new byte[(int) (mida + (mida & 1))];
                in.readFully(cos);
                llegits += cos.length;
                if (id.equals("fmt ")) byteRate = le32(cos, 8);
            }
        } finally {
            c.disconnect();
        }
    }

    private static long le32(byte[] b, int o) {
        return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24;
    }
}
