// Stand-in for the Google Mobile Ads SDK (Google Play services, which these machines lack):
// the ad events an AdLoader reports (failed load, click).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdClicked() {}
}
