package com.syleria.app;

/**
 * Analitzador de pista 100% local: s'alimenta amb carrecs PCM i en treu
 * (sense xarxa):
 *
 *  • l'ONA: una cadena de caracters (un per punt) on cada altura codifica
 *    l'energia RMS local de la pista;
 *  • el BPM: estimacio per autocorrelacio de l'ONADA D'ENERGIA (el flux
 *    reduit a temps), amb correccio d'octaveig (dobles/meitats).
 *
 * Funcionament: cada 512 mostres (~11.6 ms a 44.1k ~ 86 Hz) es guarda un valor
 * d'energia. L'autocorrelacio d'aquesta sequencia mostra els pics repetits amb
 * el periode de la pulsacio dominant. Quan l'evidencia es massa feble, es
 * retorna 0.
 */
public final class TrackAnalyzer {

    /** Mostres per frame d'energia (44100/512 = 86.1 frames per segon). */
    public static final int FRAME = 512;
    /** Frames d'energia que fan un punt d'ona. */
    private static final int PER_PUNT = 43;
    /** Rang de BPM considerat. */
    public static final double BPM_MIN = 60.0;
    public static final double BPM_MAX = 200.0;
    /** Tope de frames d'energia guardats (~2 min a 44.1k). */
    private static final int MAX_FRAMES = 10320;
    /** Tope de punts d'ona guardats (~15 min a 44.1k). */
    private static final int MAX_ONA = 1800;

    /** Camp d'energia del carril flux (un float per frame de {@link #FRAME}). */
    private float[] energia = new float[1024];
    private int nFrames;
    /** Acumulador parcial del frame en curs. */
    private final float[] buf = new float[FRAME];
    private int buffN;

    private String id;        // null = analitzador aturat / buidat
    private int sampleRate;

    /** Punts d'ona (energia mitjana per punt) que creix amb la reproduccio. */
    private float[] ona = new float[512];
    private int nOna;
    private double onaAcum;   // acumulador del punt en curs
    private int onaN;

    private long nMostres;               // per al nivell dBFS de la pista sencera
    private double sumaQuadrats;

    /** Marca de desat; es posa a false a cada reset. */
    public boolean desat;

    /**
     * Comença una analisi nova per a la pista {@code id}: buida l'estat.
     * Un sampleRate <= 0 es tracta com 44100.
     */
    public void reset(String id, int sampleRate) {
        // Clears the counters only; the arrays are reused, and old values beyond the new counts
        // are never read.
        this.id = id;
        this.sampleRate = sampleRate > 0 ? sampleRate : 44100;
        this.nFrames = 0;
        this.buffN = 0;
        this.nMostres = 0L;
        this.sumaQuadrats = 0d;
        this.nOna = 0;
        this.onaAcum = 0d;
        this.onaN = 0;
        this.desat = false;
    }

    /** ID de l'estat en curs (null = aturat). */
    public String trackId() { return id; }

    /** L'ona ha arribat al seu tope (pista llarga; ja no mostrem mes punts). */
    public boolean ple() { return nOna >= MAX_ONA; }

    /** Hi ha prou historia (~20 s) per publicar un BPM estable. */
    public boolean prou() { return nFrames >= framesPerSegon() * 20; }

    /**
     * Entrada flux: mostres PCM float mono.
     */
    public void feed(float[] samples, int n) {
        if (id == null || nOna >= MAX_ONA) return;
        for (int i = 0; i < n; i++) {
            float x = samples[i];
            sumaQuadrats += (double) x * x;
            nMostres++;
            buf[buffN++] = x;
            if (buffN == FRAME) {
                buffN = 0;
                // mitjana d'energia del frame SENCER (mai mostreig: FRAME fix)
                double s = 0d;
                for (int k = 0; k < FRAME; k++) s += (double) buf[k] * buf[k];
                tros((float) (s / FRAME));
                // Once the waveform is full, further input is ignored, including the remainder of
                // this buffer.
                if (nOna >= MAX_ONA) return;
            }
        }
    }

    /**
     * Entrada PCM 16 bits amb {@code mescla} mostres intercalades per
     * posicio (1 = mono directe, 2 = mitjana d'estereo), que es fan
     * mitjana a mono.
     */
    public void feedPcm16(short[] mostres, int len, int mescla) {
        if (id == null || mescla <= 0 || nOna >= MAX_ONA) return;
        // A trailing incomplete group of fewer than mescla values is dropped.
        for (int i = 0; i + mescla <= len; i += mescla) {
            int sum = 0;
            // Summing into an int cannot overflow for small mescla. Dividing by 32768 maps to [-1,
            // 1); for example, stereo 16384 and -16384 gives 0.
            for (int k = 0; k < mescla; k++) sum += mostres[i + k];
            float x = (float) sum / mescla / 32768f;
            sumaQuadrats += (double) x * x;
            nMostres++;
            buf[buffN++] = x;
            if (buffN == FRAME) {
                buffN = 0;
                double s = 0d;
                for (int k = 0; k < FRAME; k++) s += (double) buf[k] * buf[k];
                tros((float) (s / FRAME));
                if (nOna >= MAX_ONA) return;
            }
        }
    }

    /** Atura l'analisi: deixa d'acceptar mostres. */
    public void atura() {
        // The accumulated waveform, energy and level stay readable after stopping.
        id = null;
    }

    /** Canvia la frequencia de mostreig si es valida (> 0). */
    public void setSampleRate(int sampleRate) {
        if (sampleRate > 0) this.sampleRate = sampleRate;
    }

    /** Durada aproximada de l'ona en segons. */
    public double segons() {
        // At 44100 Hz, a point spans 43 / 86.13, which is about 0.5 s.
        return nOna * (PER_PUNT / framesPerSegon());
    }

    /** Avanca un frame d'energia: guarda l'energia per al bpm i alimenta l'ona. */
    private void tros(float energia) {
        // Energy storage stops at MAX_FRAMES (about 120 s at 44.1 kHz), but the waveform keeps
        // growing, so the BPM only sees the start of the track.
        if (nFrames < MAX_FRAMES) afegirEnergia(energia);
        onaAcum += energia;
        onaN++;
        if (onaN >= PER_PUNT) {
            afegirOna((float) (onaAcum / onaN));
            onaAcum = 0d;
            onaN = 0;
        }
    }

    private void afegirEnergia(float energia) {
        if (nFrames == this.energia.length) {
            // Capacity doubles up to the cap, so the array is grown at most a few times.
            float[] nou = new float[Math.min(MAX_FRAMES, this.energia.length * 2)];
            System.arraycopy(this.energia, 0, nou, 0, nFrames);
            this.energia = nou;
        }
        if (nFrames < this.energia.length) this.energia[nFrames++] = energia;
    }

    private void afegirOna(float valor) {
        if (nOna == ona.length) {
            float[] nou = new float[Math.min(MAX_ONA, ona.length * 2)];
            System.arraycopy(ona, 0, nou, 0, nOna);
            ona = nou;
        }
        if (nOna < ona.length) ona[nOna++] = valor;
    }

    /** Punts d'ona acumulats. */
    public int puntsOna() { return nOna; }

    /**
     * L'ona com a text (un caracter per punt, 64 nivells a partir de '0').
     * Normalitzada al punt maxim de la pista. "" si no hi ha res.
     */
    public String onaText() {
        float[] punts = ona;
        int n = Math.min(nOna, punts.length);
        if (n <= 0) return "";
        float max = 0f;
        for (int i = 0; i < n; i++) if (punts[i] > max) max = punts[i];
        if (max <= 0f) return "";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // RMS^0.25: compressio de dinamica visual, no percentual.
            double v = Math.sqrt(Math.sqrt(punts[i] / max));
            int nivell = (int) Math.round(v * 63d); // 0..63 → caracters '0'..'o'
            if (nivell < 0) nivell = 0;
            if (nivell > 63) nivell = 63;
            sb.append((char) ('0' + nivell));
        }
        return sb.toString();
    }

    private double framesPerSegon() {
        return sampleRate / (double) FRAME;
    }

    /** Nivell RMS de la pista sencera en dB (0.0 si encara no n'hi ha). */
    public float nivellDb() {
        // Below 1000 samples, 0 is returned as "no value", which cannot be told apart from a true
        // 0 dBFS.
        if (nMostres < 1000L) return 0f; // massa poques mostres: res
        double rms = Math.sqrt(sumaQuadrats / nMostres);
        // Near-silence is clamped to -90 dB instead of heading towards log10(0). A full-scale sine
        // has an RMS of about 0.707, which is about -3 dB.
        return rms <= 1e-7
                ? -90f
                : (float) (20d * Math.log10(rms));
    }

    /**
     * BPM estimat o 0 (historia massa curta o evidencia massa feble:
     * l'analisi no assegura res).
     */
    public int bpm() {
        double b = bpmExacte();
        return b <= 0d ? 0 : (int) Math.round(b);
    }

    /** BPM amb decimal. */
    public double bpmExacte() {
        if (!prou()) return 0d;
        final double fps = framesPerSegon();
        float[] e = energia;
        final int n = Math.min(nFrames, e.length);
        if (n < 2) return 0d;
        // Flux reduit a temps: transitori = salt d'energia nomes.
        double[] f = new double[n];
        double fluxMitja = 0d;
        for (int i = 1; i < n; i++) {
            // Log-energy difference, so a jump is measured as a ratio and a loud and a quiet
            // passage with the same relative rise score the same; the 1e-9 keeps silent frames
            // away from log(0). Only rises are kept.
            double d = Math.log(e[i] + 1e-9) - Math.log(e[i - 1] + 1e-9);
            f[i] = d > 0 ? d : 0;
            fluxMitja += f[i];
        }
        fluxMitja /= Math.max(1, n - 1);
        for (int i = 0; i < n; i++) {
            // Subtracting the mean positive flux and clipping at zero leaves only rises above the
            // typical rise, so steady growth does not lift every lag equally.
            f[i] -= fluxMitja; // traiem la pujada de volum global
            if (f[i] < 0) f[i] = 0;
        }
        // At 44100 Hz, fps is about 86.13, so lagMin is floor(25.8) = 25 and lagMax is ceil(86.1)
        // = 87 frames.
        int lagMin = (int) Math.floor(fps * 60d / BPM_MAX);
        int lagMax = (int) Math.ceil(fps * 60d / BPM_MIN);
        // The history must be longer than the slowest period plus two, and the fastest period must
        // be at least 2 frames; otherwise no BPM is given.
        if (lagMax >= n - 2 || lagMin < 2) return 0d;
        // Autocorrelacio per lag, dividida pel nombre de parells.
        double[] r = new double[lagMax + 1];
        double millor = -1d;
        int lag = -1;
        for (int k = lagMin; k <= lagMax; k++) {
            double s = 0d;
            for (int i = k; i < n; i++) s += f[i] * f[i - k];
            // Dividing by the number of pairs (n - k) stops long lags from scoring lower just
            // because they have fewer products.
            r[k] = s / (n - k);
        }
        // Correccio d'octaveig: un periode repetit a 2T o 3T tambe sona.
        double[] e2 = new double[lagMax + 1];
        double suma = 0d;
        for (int k = lagMin; k <= lagMax; k++) {
            double v = r[k];
            // Half of r(2k) and a quarter of r(3k) are added, so a true period, whose multiples
            // also correlate, beats a lone spike. Multiples past lagMax add nothing.
            if (k * 2 <= lagMax) v += 0.5 * r[k * 2];
            if (k * 3 <= lagMax) v += 0.25 * r[k * 3];
            e2[k] = v;
            suma += v;
            if (v > millor) { millor = v; lag = k; }
        }
        double mitja = suma / (lagMax - lagMin + 1);
        if (lag < 0 || mitja <= 0d) return 0d;
        // Ratio of the best folded score to the mean over the whole lag range; a flat
        // autocorrelation gives about 1 and is rejected below CONFIANCA_MIN.
        double confianca = millor / mitja; // pic vs mitjana del senyal
        if (confianca < CONFIANCA_MIN) return 0d; // no hi ha compas detectable
        // Interpolacio parabolica sobre e2 per afinar el lag.
        double lagFi = lag;
        // The parabola through the peak and its two neighbours needs both neighbours, so edge lags
        // are left unrefined. A shift outside (-1, 1) is discarded.
        if (lag > lagMin && lag < lagMax) {
            double a = e2[lag - 1], b = e2[lag], c = e2[lag + 1];
            double den = a - 2 * b + c;
            if (Math.abs(den) > 1e-12) {
                double delta = 0.5 * (a - c) / den;
                if (delta > -1 && delta < 1) lagFi += delta;
            }
        }
        // Octave folding: for example, 35 BPM becomes 70, and 190 becomes 95. The result ends up
        // in 70..180 unless the doubling or halving steps over that band.
        double bpm = fps * 60d / lagFi;
        while (bpm < 70d) bpm *= 2d;
        while (bpm > 180d) bpm /= 2d;
        return bpm < BPM_MIN || bpm > BPM_MAX
                ? 0d
                : bpm;
    }

    /** Minim per tenir pic net i no soroll. */
    private static final double CONFIANCA_MIN = 1.55;
}
