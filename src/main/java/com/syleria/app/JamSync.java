package com.syleria.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Arrays;

/**
 * Sincronitza el reproductor local amb una posició de referència (posició i
 * hora de rellotge). Cada 100 ms mesura l'error: els errors petits es
 * corregeixen ajustant lleugerament la velocitat, i els grans amb un salt
 * (seekTo) el guany del qual s'aprèn després de cada salt.
 */
public final class JamSync {
    private JamSync() {}

    private static volatile boolean on = false;
    private static volatile String vid;
    private static volatile long refPos = 0L;   // posició de referència...
    private static volatile long refWall = 0L;  // ...a aquesta hora de rellotge
    private static volatile boolean sonant = false;
    private static volatile boolean nomesVelocitat = false; // només corregir amb velocitat, sense salts
    private static volatile long trimMs = 0L;   // desplaçament que es resta de l'objectiu
    private static long ultimSalt = 0;
    private static float velAra = 1f;

    private static Handler mainHandler;
    private static Runnable tic;

    public static synchronized void posa(boolean on, boolean nomesVel, String vid, long refPos,
                                  long refWall, boolean sonant, long trimMs) {
        // All fields are written before the timer starts, so the first step sees a consistent
        // reference.
        JamSync.on = on; JamSync.nomesVelocitat = nomesVel; JamSync.vid = vid; JamSync.refPos = refPos;
        JamSync.sonant = sonant; JamSync.trimMs = trimMs;
        JamSync.refWall = refWall;
        if (on) arrenca(); else para();
    }

    public static boolean actiu() { return on; }

    private static void arrenca() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        // Only one tic loop at a time; a repeated posa() just updates the reference.
        if (tic != null) return;
        tic = new Runnable() {
            @Override public void run() {
                try { pas(); } catch (Throwable ignored) {}
                // The loop ends on its own when on turns false or para() clears or replaces tic.
                if (on && tic == this) mainHandler.postDelayed(this, 100);
            }
        };
        mainHandler.post(tic);
    }

    private static void para() {
        if (mainHandler != null && tic != null) mainHandler.removeCallbacks(tic);
        tic = null;
        corregint = false;
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        // Posted so the speed is reset on the main thread, where the player is used.
        mainHandler.post(() -> posaVelocitat(1f));
    }

    private static boolean corregint = false;

    /** On hauríem de ser ara segons la referència; quieta si no sona. */
    public static long objectiu() {
        long pos;
        if (!sonant) {
            pos = refPos;
        } else {
            // The wall clock is used because refWall comes from the reference; for example, refPos
            // 10000 with 2500 ms elapsed and trim 100 gives 12400.
            pos = refPos + (System.currentTimeMillis() - refWall);
        }
        return pos - trimMs;
    }

    /** Últim error mesurat (ms), quan es va mesurar, i nombre de salts fets. */
    public static volatile long errAra = 0, errAt = 0;
    public static volatile int salts = 0;
    // Avanç après per a cada tipus de salt (0: amb buffer, 1: sense buffer, 2: anàvem per davant).
    private static final long[] avanc = {60, 1200, 1200};
    private static int tipusSalt = 0;
    private static long saltObjectiu = -1;
    private static long tornaASonar = -1;

    // Històric de l'error per a resum().
    private static final long[] hist = new long[600]; // 60 s a 10 mostres per segon
    private static int histN = 0, histI = 0;

    private static void pas() {
        AudioService svc = AudioService.inst;
        ExoPlayer p = svc != null ? svc.jugadorActiu() : null;
        if (p == null || !on || vid == null) return;
        // Només corregim si sona la mateixa cançó que la referència.
        if (!vid.equals(AudioService.nativeCurrentVideoId) || !sonant || !p.isPlaying()) {
            // Leaves the speed untouched during a transition so the crossfade keeps control of the
            // player.
            if (velAra != 1f && !svc.enTransicio()) posaVelocitat(1f);
            corregint = false;
            return;
        }
        // Durant el crossfade no es mesura.
        if (svc.enTransicio()) { corregint = false; return; }

        long ara = SystemClock.elapsedRealtime();
        long posAra = p.getCurrentPosition();
        long objectiu = objectiu();
        long error = posAra - objectiu;
        errAra = error; errAt = System.currentTimeMillis();
        // A ring buffer holding the last 600 samples; histN stops growing at 600.
        hist[histI] = error; histI = (histI + 1) % hist.length;
        if (histN < hist.length) histN++;

        // Després d'un salt, un cop torna a sonar 400 ms, s'ajusta l'avanç
        // d'aquest tipus de salt segons l'error que queda.
        if (saltObjectiu >= 0) {
            if (tornaASonar < 0) tornaASonar = ara;
            // Measurement is paused until the player has been playing for 400 ms after a seek, so
            // seek latency does not count as error.
            if (ara - tornaASonar < 400) return;
            // Learns 70% of the remaining error, limited to 0–4000 ms; for example, an advance of
            // 1200 with a −300 error becomes 1410.
            avanc[tipusSalt] = Math.max(0, Math.min(4000,
                    avanc[tipusSalt] - (long) (error * 0.7)));
            saltObjectiu = -1; tornaASonar = -1;
        }

        // Si anem endarrere però ja tenim prou buffer davant l'objectiu, val més saltar.
        long bufAra = 0; try { bufAra = p.getBufferedPosition(); } catch (Throwable ignored) {}
        // Running more than 150 ms behind with over 1.5 s buffered ahead of the target means a
        // seek can land at once, so it is taken even below the 400 ms threshold.
        boolean saltAmbBuffer = !nomesVelocitat && error < -150 && bufAra > objectiu + 1500;
        if (Math.abs(error) > 400 || saltAmbBuffer) {
            // In speed-only mode a large error is not corrected; the normal speed is restored
            // instead.
            if (nomesVelocitat) { if (velAra != 1f) posaVelocitat(1f); return; }
            // At most one seek every 1500 ms, so the player can settle before the next one.
            if (ara - ultimSalt < 1500) return;
            ultimSalt = ara; salts++;
            int tipus;
            if (error > 0) tipus = 2;              // anàvem per davant
            else if (bufAra > objectiu + 1500) tipus = 0;  // endarrere, amb buffer
            else tipus = 1;                        // endarrere, sense buffer
            // The chosen type is stored so the learning step after the seek updates the right
            // advance value.
            long desti = objectiu + avanc[tipusSalt = tipus];
            saltObjectiu = Math.max(0, desti); tornaASonar = -1;
            posaVelocitat(1f);
            try { p.seekTo(saltObjectiu); } catch (Throwable ignored) {}
            corregint = false;
            return;
        }

        // Correction starts at 8 ms and continues until the error drops below 3 ms; this gap keeps
        // the speed from flickering on and off.
        if (corregint || Math.abs(error) >= 8) {
            if (corregint && Math.abs(error) < 3) { corregint = false; posaVelocitat(1f); return; }
            corregint = true;
            // error>0 = vas per davant: fre suau, màxim un 3 %.
            float v = 1f - error / 1200f;
            if (v > 1.03f) v = 1.03f; if (v < 0.97f) v = 0.97f;
            float actual = velAra; // factor de correcció aplicat ara al reproductor
            try {
                // The player's speed includes the base speed, so it is divided out to compare
                // correction factors only.
                actual = p.getPlaybackParameters().speed / Math.max(0.1f, AudioService.velocitatBase());
            } catch (Throwable ignored) {}
            if (Math.abs(v - actual) > 0.002f) posaVelocitat(v);
        } else if (velAra != 1f) posaVelocitat(1f);
    }

    /**
     * The correction is always applied on top of the base speed; velAra keeps only the correction
     * factor.
     */
    private static void posaVelocitat(float v) {
        AudioService svc = AudioService.inst;
        ExoPlayer p = svc != null ? svc.jugadorActiu() : null;
        velAra = v;
        if (p != null) {
            try { p.setPlaybackParameters(new PlaybackParameters(v * AudioService.velocitatBase())); }
            catch (Throwable ignored) {}
        }
    }

    /** {mediana, p95, mostres, salts} de l'error absolut dels últims segons, en ms. */
    public static synchronized long[] resum(int segons) {
        // Asking for at least 1 second; when there are no samples yet, n is 0 and zeros are
        // returned.
        int n = Math.min(histN, Math.max(1, segons * 10));
        if (n == 0) return new long[]{0, 0, 0, salts};
        long[] v = new long[n];
        // Walks backwards from the newest sample, wrapping around the ring.
        for (int i = 0; i < n; i++) v[i] = Math.abs(hist[(histI - 1 - i + hist.length) % hist.length]);
        Arrays.sort(v);
        return new long[]{v[n / 2], v[Math.min(n - 1, (int) Math.floor(n * 0.95))], n, salts};
    }
}
