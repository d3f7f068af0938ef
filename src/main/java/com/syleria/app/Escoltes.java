package com.syleria.app;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registre d'escoltes: quin dia, quina cançó, quant temps. Es desa a
 * SharedPreferences i buida() el lliura i l'esborra.
 */
final class Escoltes {
    private Escoltes() {}

    /**
     * Everything is stored as a single JSON array under key "l" in this file.
     */
    private static final String PREFS = "mfy_escoltes";
    private static final Object LOCK = new Object();
    private static final ArrayList<JSONObject> LLISTA = new ArrayList<>();
    /**
     * Loaded only once per process; after that LLISTA is the source of truth and desa() overwrites
     * the stored copy.
     */
    private static boolean carregat = false;

    private static String vid = null;
    /**
     * ultPos is -1 when there is no valid last sample; seq is the wall time the current listen
     * began and identifies it.
     */
    private static long seq = 0, ultPos = -1, ultAt = 0;
    private static JSONObject obert = null;
    private static int perDesar = 0;

    // Màxim d'entrades guardades; les més antigues es descarten.
    private static final int MAX = 800;

    /**
     * Months are zero-based in Calendar, so 1 is added; the result is unpadded, for example
     * "2024-3-7".
     */
    private static String dia(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(Calendar.YEAR) + "-"
                + (c.get(Calendar.MONTH) + 1) + "-"
                + c.get(Calendar.DAY_OF_MONTH);
    }

    private static void carrega(Context ctx) {
        if (carregat || ctx == null) return;
        carregat = true;
        try {
            String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("l", "");
            if (raw == null || raw.isEmpty()) return;
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++)
                LLISTA.add(a.getJSONObject(i));
        } catch (Throwable ignored) {}
    }

    static void desa(Context ctx) {
        if (ctx == null) return;
        String s;
        // Serialised and handed over under the lock, so two saves land in the order they were
        // taken; apply() writes to storage in the background, so the tic is not held up by it.
        synchronized (LOCK) {
            s = new JSONArray(LLISTA).toString(); perDesar = 0;
            try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("l", s).apply(); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * El tic periòdic del servei. Suma a l'entrada oberta l'avanç de posició
     * des del tic anterior, si és creïble respecte al temps de rellotge
     * passat; cada 10 sumes desa.
     */
    static void tic(Context ctx, boolean playing, String vid, long pos,
                    String titol, String artist) {
        long t = SystemClock.elapsedRealtime();
        long wall = System.currentTimeMillis();
        boolean toca = false;
        synchronized (LOCK) {
            carrega(ctx);

            // Sense cançó vàlida no comptem res.
            if (vid == null || vid.isEmpty() || "pending".equals(vid)) {
                ultPos = -1;
                return;
            }

            // Cançó nova (o encara no hem vist res)
            if (!vid.equals(Escoltes.vid)) {
                // The first tic for a song only sets the baseline; no time is counted until the
                // next tic.
                Escoltes.vid = vid; seq = wall;
                obert = null; ultPos = pos; ultAt = t;
                return;
            }

            // While paused, the baseline keeps moving so that resuming does not add the paused
            // time.
            if (ultPos < 0 || !playing) { ultPos = pos; ultAt = t; return; }
            long inc = pos - ultPos;
            long dt = t - ultAt;
            // Un salt enrere no compta.
            if (inc < 0) {
                // A jump from past 30 s back into the first 5 s counts as a replay and starts a
                // new entry with its own seq.
                if (pos < 5000 && ultPos > 30000) {
                    // Reinici de cançó de veritat: nova entrada, no prolonguis l'anterior.
                    seq = wall; obert = null;
                }
                ultPos = pos; ultAt = t; return;
            }
            // Sense avanç, o un salt endavant més gran que el temps passat, no compta.
            if (inc == 0 || inc > dt * 5 / 4 + 2000) { ultPos = pos; ultAt = t; return; }

            // Cada dia de cada cançó és una entrada pròpia.
            String di = dia(wall);
            // When midnight passes during a song, a new entry with the same seq is opened for the
            // new day.
            if (obert == null || !di.equals(obert.optString("dia"))) {
                obert = new JSONObject();
                try {
                    obert.put("s", seq); obert.put("v", vid);
                    obert.put("t", titol == null ? "" : titol);
                    obert.put("a", artist == null ? "" : artist);
                    obert.put("ms", 0L);
                    obert.put("dia", di);
                } catch (Throwable ignored) {}
                LLISTA.add(obert);
                while (LLISTA.size() > MAX) LLISTA.remove(0);
            }
            try {
                obert.put("ms", obert.optLong("ms") + inc);
                obert.put("ts", wall);
            } catch (Throwable ignored) {}
            ultPos = pos; ultAt = t;
            // Saved every 10 counted tics, so a crash loses at most that much.
            if (++perDesar >= 10) toca = true;
        }
        if (toca) desa(ctx);
    }

    /** Retorna totes les entrades en JSON i deixa la llista buida. */
    static String buida(Context ctx) {
        String s;
        synchronized (LOCK) {
            carrega(ctx);
            s = new JSONArray(LLISTA).toString();
            LLISTA.clear();
            // Dropped so the next tic opens a new entry instead of adding to one already handed
            // over.
            obert = null;
        }
        desa(ctx);
        return s;
    }
}
