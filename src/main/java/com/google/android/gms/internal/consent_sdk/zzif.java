/*
 * Keeps one default instance, built and registered with zzqm when the class loads, and serves it
 * through zza and zzc. Static access methods write the fields. The int in zze marks which value
 * zzf holds. zzd gathers presence bits for the other fields.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzif extends zzqm implements zzrr {
    private static final zzif zzb = new zzif();
    int zzd;
    int zze = 0;
    Object zzf;
    long zzg;
    private int zzh;

    static {
        zzqm.zzz(zzif.class, zzb);
    }

    private zzif() {}

    public static zzid zza() {
        return (zzid) zzb.zzp();
    }

    /**
     * getClass() throws NullPointerException on null before anything is stored, so zze becomes 38
     * only with a real zzhc in zzf.
     */
    static void access$7700(zzif message, zzhc value) {
        value.getClass();
        message.zzf = value;
        message.zze = 38;
    }

    @Override
    protected final Object zzb(int method, Object arg, Object extra) {
        // The code is shifted down by one: 1 gives the byte 1, 3 the info table, 4 a new instance,
        // 5 a new zzid and 6 the default instance. Code 2 and unknown codes reach throw null.
        switch (method - 1) {
            case 0: return (byte) 1;
            case 2: {
                Object[] info = {"", "", "", zzla.class, "", zzlz.class, zziw.class,
                        zzfa.class, zzkc.class, zzfo.class, zzic.class, zzfh.class, zzgg.class, zzjf.class, zzjo.class, zznp.class,
                        zzlo.class, zzok.class, "", zzoh.class, zzme.class, zzgr.class,
                        zznb.class, zzmx.class, zzfr.class, zzoo.class, zznu.class, zzhc.class};
                return zzw(zzb, "", info);
            }
            case 3: return new zzif();
            case 4: return new zzid(null);
            case 5: return zzb;
            default: throw null;
        }
    }

    static zzif zzc() {
        return zzb;
    }

    /**
     * Sets bit 1 of zzd along with the value.
     */
    static void access$8300(zzif message, long value) {
        message.zzd |= 1;
        message.zzg = value;
    }
}
