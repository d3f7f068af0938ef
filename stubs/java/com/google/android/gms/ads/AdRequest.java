// Stand-in for the Google Mobile Ads SDK (Google Play services, which these machines lack):
// an ad request. The plugin sends a plain one, so it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
