// Stand-in for the Google Mobile Ads SDK (Google Play services, which these machines lack):
// the SDK's start-up. There is no ad service to reach, so it is ready at once and says so on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        /**
         * No InitializationStatus passed, unlike the SDK.
         */
        void onInitializationComplete();
    }

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }
}
