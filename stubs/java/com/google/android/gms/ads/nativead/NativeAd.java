// Stand-in for the Google Mobile Ads SDK (Google Play services, which these machines lack):
// a loaded native ad and its assets. destroy() lets go of the images; a destroyed ad takes no clicks.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) { this.drawable = drawable; }

        public Drawable getDrawable() { return drawable; }
    }

    private final String headline, body, callToAction, advertiser;
    private Image icon;
    private List<Image> images;
    private Runnable onClick;

    /**
     * Public constructor here; the SDK's NativeAd is abstract and only its loader makes one.
     */
    public NativeAd(String headline, String body, String callToAction, String advertiser,
                    Image icon, List<Image> images, Runnable onClick) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.icon = icon;
        this.images = new ArrayList<>(images);
        this.onClick = onClick;
    }

    public String getHeadline() { return headline; }

    public String getBody() { return body; }

    public String getCallToAction() { return callToAction; }

    public String getAdvertiser() { return advertiser; }

    public Image getIcon() { return icon; }

    public List<Image> getImages() { return images; }

    public void destroy() {
        icon = null;
        images = Collections.emptyList();
        onClick = null;
    }

    void clic() {
        if (onClick != null) onClick.run();
    }
}
