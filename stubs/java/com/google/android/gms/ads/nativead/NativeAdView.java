// Stand-in for the Google Mobile Ads SDK (Google Play services, which these machines lack):
// the frame a native ad is shown in. setNativeAd fills the media view with the ad's first image
// and makes a tap on any registered asset view count as a click on the ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, iconView, imageView;
    private MediaView mediaView;

    public NativeAdView(Context context) { super(context); }

    public NativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View v) { headlineView = v; }

    public View getBodyView() { return bodyView; }
    public void setBodyView(View v) { bodyView = v; }

    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View v) { callToActionView = v; }

    public View getIconView() { return iconView; }
    public void setIconView(View v) { iconView = v; }

    public View getImageView() { return imageView; }
    public void setImageView(View v) { imageView = v; }

    public MediaView getMediaView() { return mediaView; }
    public void setMediaView(MediaView v) { mediaView = v; }

    public void setNativeAd(NativeAd ad) {
        if (mediaView != null) {
            mediaView.removeAllViews();
            // Only the first image is shown; the SDK's MediaView shows the ad's MediaContent,
            // video included.
            if (!ad.getImages().isEmpty() && ad.getImages().get(0).getDrawable() != null) {
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageDrawable(ad.getImages().get(0).getDrawable());
                mediaView.addView(iv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        View.OnClickListener clic = v -> ad.clic();
        for (View v : new View[]{headlineView, bodyView, callToActionView, iconView, imageView}) {
            if (v != null) v.setOnClickListener(clic);
        }
    }
}
