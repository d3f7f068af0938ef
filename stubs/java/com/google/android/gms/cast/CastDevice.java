// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// the Cast device a session is connected to (here the stand-in TV).
package com.google.android.gms.cast;

public class CastDevice {
    private final String nom;

    public CastDevice(String nom) { this.nom = nom; }

    public String getFriendlyName() { return nom; }
}
