// Stand-in for the Google Mobile Ads SDK (Google Play services, which these machines lack):
// the ad loader, backed by a stand-in ad service inside the app. A unit id of the form
// ca-app-pub-<digits>/<digits> gets a plain native ad made for that unit; any other id is an
// invalid request (code 1). Either answer comes on the main thread, after loadAd returns.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Collections;

public class AdLoader {
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final String unitId;
    private final NativeAd.OnNativeAdLoadedListener onLoaded;
    private final AdListener listener;

    private AdLoader(String unitId, NativeAd.OnNativeAdLoadedListener onLoaded, AdListener listener) {
        this.unitId = unitId;
        this.onLoaded = onLoaded;
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (unitId == null || !unitId.matches("ca-app-pub-\\d+/\\d+")) {
                if (listener != null) listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                    "Invalid request: ad unit id '" + unitId + "' is not of the form ca-app-pub-<digits>/<digits>"));
                return;
            }
            // A solid color per unit for the placeholder icon and image.
            int h = unitId.hashCode();
            int color = Color.rgb(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f));
            NativeAd ad = new NativeAd(
                "Ad for " + unitId,
                "A stand-in native ad served for unit " + unitId + ".",
                "Open",
                "Stand-in ads",
                new NativeAd.Image(new ColorDrawable(color)),
                Collections.singletonList(new NativeAd.Image(new ColorDrawable(color))),
                () -> { if (listener != null) listener.onAdClicked(); });
            if (onLoaded != null) onLoaded.onNativeAdLoaded(ad);
        });
    }

    public static class Builder {
        private final String unitId;
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener listener;

        /**
         * The context is ignored in this stub, unlike the SDK's builder.
         */
        public Builder(Context context, String adUnitId) {
            this.unitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener l) {
            onLoaded = l;
            return this;
        }

        public Builder withAdListener(AdListener l) {
            listener = l;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(unitId, onLoaded, listener);
        }
    }
}
