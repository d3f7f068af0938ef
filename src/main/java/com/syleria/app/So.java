package com.syleria.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.exoplayer.ExoPlayer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import org.json.JSONArray;

/**
 * El so d'AudioService: efectes (EQ) a la sessió de cada reproductor, anàlisi de pista
 * (TrackAnalyzer alimentat amb el PCM), normalització de volum, ruta Bluetooth i veu (TTS).
 */
final class So {
    private static final String TAG = "So";
    static final String PREFS = "mfy_analisi";
    /** Nivell objectiu de la normalització (dB RMS, el que mesura TrackAnalyzer.nivellDb). */
    static final double OBJECTIU_DB = -14.0;

    private final AudioService svc;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager am;

    // ── EQ: ajustos desats (es tornen a aplicar a cada inici) i efectes de cada slot ──
    String preset = "off";
    double[] bandes;                 // guanys en dB; null = preset per nom
    int bass, loud, virt;
    final ExoPlayer[] jug = new ExoPlayer[2];
    private final int[] sessio = new int[2];
    final Equalizer[] eq = new Equalizer[2];
    final BassBoost[] bb = new BassBoost[2];
    final LoudnessEnhancer[] le = new LoudnessEnhancer[2];
    final Virtualizer[] vz = new Virtualizer[2];

    // ── Anàlisi: un analitzador per slot, alimentat des del fil de reproducció ──
    private final TrackAnalyzer[] an = {new TrackAnalyzer(), new TrackAnalyzer()};
    private final String[] ids = new String[2];
    private final int[] rate = {44100, 44100};
    private final Proc[] procs = {new Proc(0), new Proc(1)};

    boolean normalitza;

    // ── Veu ──
    private TextToSpeech tts;
    private boolean ttsLlest;
    private String pendentText, pendentLang;
    private String parlant, parlantLang;   // utterance en curs
    private int nUtt;

    So(AudioService svc) {
        this.svc = svc;
        am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        am.registerAudioDeviceCallback(ruta, main);
    }

    AudioProcessor processador(int slot) { return procs[slot]; }

    /** Comença una cançó al slot: analitzador de nou, efectes a la sessió del reproductor. */
    void inici(int slot, String videoId, ExoPlayer p) {
        jug[slot] = p;
        ids[slot] = videoId;
        synchronized (an[slot]) { an[slot].reset(videoId, rate[slot]); }
        aplica(slot);
    }

    /** La cançó del slot ha acabat o s'ha canviat: desa la seva anàlisi si en té prou. */
    void fi(int slot) {
        TrackAnalyzer a = an[slot];
        synchronized (a) {
            if (ids[slot] != null && a.prou()) desa(ids[slot], a);
            a.atura();
        }
        ids[slot] = null;
    }

    /** Factor de volum de la normalització (1 = tal com sona). */
    float guany(String videoId) {
        if (!normalitza || videoId == null) return 1f;
        AudioService.Analisi a = analisiDe(svc, videoId);
        if (a == null) return 1f;
        // Only turned down: the player's volume stops at 1.0, so a song quieter than the target
        // plays as it is (a factor above 1 would be clipped by the player anyway).
        return (float) Math.min(1.0, Math.pow(10, (OBJECTIU_DB - a.db) / 20));
    }

    boolean tracta(Intent i) {
        String act = i.getAction();
        if (act == null) return false;
        switch (act) {
            case "com.syleria.app.ACTION_SET_EQ":
                preset = i.getStringExtra("preset") != null ? i.getStringExtra("preset") : "off";
                bandes = dB(i.getStringExtra("bands"));
                bass = i.getIntExtra("bass", 0);
                loud = i.getIntExtra("loud", 0);
                virt = i.getIntExtra("virt", 0);
                aplica(0);
                aplica(1);
                return true;
            case "com.syleria.app.ACTION_SET_NORMALIZE":
                normalitza = i.getBooleanExtra("on", false);
                svc.aplicaVolums();
                return true;
            case "com.syleria.app.ACTION_SPEAK":
                parla(i.getStringExtra("text"), i.getStringExtra("lang") != null ? i.getStringExtra("lang") : "en");
                return true;
            case "com.syleria.app.ACTION_SPEAK_STOP":
                calla();
                return true;
            default:
                return false;
        }
    }

    void allibera() {
        am.unregisterAudioDeviceCallback(ruta);
        treuEfectes(0);
        treuEfectes(1);
        if (tts != null) tts.shutdown();
        tts = null;
    }

    // ── Anàlisi desada: "bpm|db|ona" per videoId ──

    private void desa(String id, TrackAnalyzer a) {
        svc.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(id, a.bpm() + "|" + a.nivellDb() + "|" + a.onaText()).apply();
    }

    private static String[] llegeix(Context ctx, String id) {
        String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(id, null);
        return s == null ? null : s.split("\\|", 3);
    }

    static AudioService.Analisi analisiDe(Context ctx, String id) {
        String[] v = llegeix(ctx, id);
        if (v == null) return null;
        AudioService.Analisi a = new AudioService.Analisi();
        a.bpm = Integer.parseInt(v[0]);
        a.db = Double.parseDouble(v[1]);
        return a;
    }

    static String onaDe(Context ctx, String id) {
        String[] v = llegeix(ctx, id);
        return v == null ? "" : v[2];
    }

    /** Passa el PCM sense tocar-lo i n'alimenta l'analitzador del seu slot (fil de reproducció). */
    private final class Proc extends BaseAudioProcessor {
        final int slot;
        int canals = 1;
        short[] tmp = new short[0];

        Proc(int slot) { this.slot = slot; }

        @Override
        protected AudioFormat onConfigure(AudioFormat f) {
            if (f.encoding != C.ENCODING_PCM_16BIT) return AudioFormat.NOT_SET; // inactiu: passa tal qual
            canals = f.channelCount;
            rate[slot] = f.sampleRate;
            synchronized (an[slot]) { an[slot].setSampleRate(f.sampleRate); }
            return f;
        }

        @Override
        public void queueInput(ByteBuffer in) {
            int n = in.remaining();
            if (n == 0) return;
            int k = n / 2;
            if (tmp.length < k) tmp = new short[k];
            in.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(tmp, 0, k);
            TrackAnalyzer a = an[slot];
            synchronized (a) {
                a.feedPcm16(tmp, k, canals);
                // desat la primera vegada que n'hi ha prou; fi() la torna a desar amb tota la cançó
                if (!a.desat && a.trackId() != null && a.prou()) {
                    a.desat = true;
                    desa(a.trackId(), a);
                }
            }
            replaceOutputBuffer(n).put(in).flip();
        }
    }

    // ── Efectes ──

    private static double[] dB(String json) {
        if (json == null) return null;
        try {
            JSONArray a = new JSONArray(json);
            double[] r = new double[a.length()];
            for (int k = 0; k < r.length; k++) r[k] = a.optDouble(k, 0);
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    /** Aplica els ajustos desats als efectes de la sessió del reproductor del slot. */
    private void aplica(int s) {
        ExoPlayer p = jug[s];
        if (p == null) return;
        int ses = p.getAudioSessionId();
        if (ses != sessio[s]) { treuEfectes(s); sessio[s] = ses; }
        boolean on = !"off".equalsIgnoreCase(preset);
        prova(() -> {
            if (on && eq[s] == null) eq[s] = new Equalizer(0, ses);
            if (eq[s] == null) return;
            if (on && bandes != null) {
                short[] r = eq[s].getBandLevelRange();
                for (short b = 0; b < Math.min(bandes.length, eq[s].getNumberOfBands()); b++) {
                    int mb = (int) Math.round(bandes[b] * 100); // dB -> millibels
                    if (r[0] < r[1]) mb = Math.max(r[0], Math.min(r[1], mb));
                    eq[s].setBandLevel(b, (short) mb);
                }
            } else if (on) {
                for (short k = 0; k < eq[s].getNumberOfPresets(); k++)
                    if (preset.equalsIgnoreCase(eq[s].getPresetName(k))) eq[s].usePreset(k);
            }
            eq[s].setEnabled(on);
        });
        int b = on ? bass : 0, l = on ? loud : 0, v = on ? virt : 0;
        prova(() -> {
            if (b > 0 && bb[s] == null) bb[s] = new BassBoost(0, ses);
            if (bb[s] == null) return;
            if (b > 0) bb[s].setStrength((short) Math.min(b, 1000));
            bb[s].setEnabled(b > 0);
        });
        prova(() -> {
            if (l > 0 && le[s] == null) le[s] = new LoudnessEnhancer(ses);
            if (le[s] == null) return;
            if (l > 0) le[s].setTargetGain(l);
            le[s].setEnabled(l > 0);
        });
        prova(() -> {
            if (v > 0 && vz[s] == null) vz[s] = new Virtualizer(0, ses);
            if (vz[s] == null) return;
            if (v > 0) vz[s].setStrength((short) Math.min(v, 1000));
            vz[s].setEnabled(v > 0);
        });
    }

    private static void prova(Runnable r) {
        try { r.run(); } catch (RuntimeException e) { Log.w(TAG, "efecte: " + e); }
    }

    private void treuEfectes(int s) {
        if (eq[s] != null) eq[s].release();
        if (bb[s] != null) bb[s].release();
        if (le[s] != null) le[s].release();
        if (vz[s] != null) vz[s].release();
        eq[s] = null; bb[s] = null; le[s] = null; vz[s] = null;
    }

    // ── Ruta d'àudio ──

    private static boolean bluetooth(AudioDeviceInfo[] ds) {
        for (AudioDeviceInfo d : ds) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
        }
        return false;
    }

    private final AudioDeviceCallback ruta = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] ds) {
            if (bluetooth(ds)) AudioBackgroundPlugin.notifyAudioRoute(true);
        }

        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] ds) {
            if (!bluetooth(ds)) return;
            boolean queda = bluetooth(am.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
            AudioBackgroundPlugin.notifyAudioRoute(queda);
        }
    };

    // ── Veu (TTS) ──

    private void parla(String text, String lang) {
        pendentText = text != null ? text : "";
        pendentLang = lang;
        if (tts == null) {
            tts = new TextToSpeech(svc, st -> {
                ttsLlest = st == TextToSpeech.SUCCESS;
                if (ttsLlest) {
                    tts.setOnUtteranceProgressListener(progres);
                    engega();
                } else {
                    tts = null;
                    if (pendentText != null) AudioBackgroundPlugin.notifyTtsDone(false, pendentLang);
                    pendentText = null;
                }
            });
        } else if (ttsLlest) {
            engega();
        }
    }

    private void engega() {
        String text = pendentText, lang = pendentLang;
        if (text == null) return;
        pendentText = null;
        int r = tts.setLanguage(Locale.forLanguageTag(lang.replace('_', '-')));
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            AudioBackgroundPlugin.notifyTtsDone(false, lang);
            return;
        }
        parlant = "u" + (++nUtt);
        parlantLang = lang;
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, parlant) != TextToSpeech.SUCCESS) acaba(parlant, false);
    }

    private void acaba(String utt, boolean ok) {
        if (!utt.equals(parlant)) return; // una anterior, ja substituïda
        parlant = null;
        AudioBackgroundPlugin.notifyTtsDone(ok, parlantLang);
    }

    private void calla() {
        pendentText = null;
        if (tts != null && ttsLlest) tts.stop();
        parlant = null;
    }

    private final UtteranceProgressListener progres = new UtteranceProgressListener() {
        @Override public void onStart(String id) { }
        @Override public void onDone(String id) { main.post(() -> acaba(id, true)); }
        @Override public void onError(String id) { main.post(() -> acaba(id, false)); }
    };
}
