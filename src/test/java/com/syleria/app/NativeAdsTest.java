/*
 * Drives the AdmobNativeAds plugin as the page does. It covers preloading into a pool, showing an
 * ad as an overlay view over the web view, moving, hiding and removing it, expiry of pooled ads,
 * and failed loads. The xhdpi qualifier gives density 2, so page rectangles double in view pixels.
 * obre registers listeners for the four events before initialize, so each test can await them with
 * a timeout after its calls.
 */
package com.syleria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.gms.ads.nativead.NativeAdView;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ad overlay plugin as the page uses it, on the stand-in ad service (density 2). */
@RunWith(RobolectricTestRunner.class)
// The plugin is instrumented so its System.currentTimeMillis follows the looper's clock (pool expiry).
@Config(qualifiers = "xhdpi", instrumentedPackages = "com.calbetor.nativeads")
public class NativeAdsTest {
    /**
     * The ad unit id the page passes. The loaded ad's headline contains it, which the pool test
     * uses to tie the shown ad to this unit.
     */
    private static final String U = "ca-app-pub-1234567890/987654321";
    private WebPage page;

    @Before public void obre() throws Exception {
        page = WebPage.open();
        for (String e : new String[]{"nativeAdPreloaded", "nativeAdLoaded", "nativeAdSnapshot", "nativeAdFailedToLoad"})
            page.listen("AdmobNativeAds", e);
        assertTrue(ads("initialize", "{testMode:false}").getBoolean("success"));
    }

    @After public void tanca() { page.close(); }

    private JSONObject ads(String method, String json) throws Exception {
        return page.call("AdmobNativeAds", method, new JSONObject(json));
    }

    /**
     * Builds showNativeAd options for element el, showing the card at x 10, y 100 with size
     * 300x250. The pool flag chooses whether a preloaded ad is taken.
     */
    private static JSONObject show(String el, boolean pool) throws Exception {
        return new JSONObject().put("elementId", el).put("adUnitId", U).put("usePool", pool).put("template", "card")
            .put("w", 300).put("h", 250).put("rect", new JSONObject("{x:10,y:100,width:300,height:250}"));
    }

    /** The overlay containers over the web view that hold an ad. */
    private ViewGroup overlay() {
        // Overlays are siblings of the web view in its parent. The one whose first child is a
        // NativeAdView is returned, and null means no ad is on screen.
        ViewGroup parent = (ViewGroup) page.bridge().getWebView().getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c instanceof ViewGroup && ((ViewGroup) c).getChildAt(0) instanceof NativeAdView) return (ViewGroup) c;
        }
        return null;
    }

    @Test public void poolPreloadTakeKeepExpiry() throws Exception {
        JSONObject r = ads("preloadNativeAd", "{adUnitId:'" + U + "'}").getJSONObject("data");
        // loading is 1 because one load has started. The preloaded event then reports a pool of
        // one.
        assertEquals(1, r.getInt("loading"));
        assertEquals(1, page.await("nativeAdPreloaded", 2000).getInt("count"));
        r = ads("hasPreloaded", "{}").getJSONObject("data");
        assertTrue(r.getBoolean("ready"));
        assertEquals(1, r.getInt("count"));

        // Taking the preloaded ad marks it fromPool and leaves the pool empty.
        r = page.call("AdmobNativeAds", "showNativeAd", show("a1", true)).getJSONObject("data");
        assertTrue(r.getBoolean("fromPool"));
        assertEquals(0, r.getInt("count"));
        assertTrue(page.await("nativeAdLoaded", 2000).getString("headline").contains(U));

        // keep true removes the overlay but puts the ad back in the pool, so the count returns to
        // 1.
        ads("hideNativeAd", "{elementId:'a1', keep:true}");
        assertNull(overlay());
        assertEquals(1, ads("hasPreloaded", "{}").getJSONObject("data").getInt("count"));

        // 50 minutes after its load the kept ad is stale and leaves the pool.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(51));
        r = ads("hasPreloaded", "{}").getJSONObject("data");
        assertFalse(r.getBoolean("ready"));
        assertEquals(0, r.getInt("count"));
    }

    @Test public void showPositionHide() throws Exception {
        assertTrue(page.call("AdmobNativeAds", "showNativeAd", show("a1", false)).getBoolean("success"));
        JSONObject ev = page.await("nativeAdLoaded", 2000);
        assertEquals("a1", ev.getString("elementId"));
        ViewGroup c = overlay();
        View wv = page.bridge().getWebView();
        // Translations are in view pixels. x 10 at density 2 gives 20 plus the web view's left, y
        // 100 gives 200 plus its top, and 300x250 becomes 600x500.
        assertEquals(20 + wv.getLeft(), c.getTranslationX(), 0.5);
        assertEquals(200 + wv.getTop(), c.getTranslationY(), 0.5);
        assertEquals(600, c.getLayoutParams().width);
        assertEquals(500, c.getLayoutParams().height);
        assertEquals(View.VISIBLE, c.getVisibility());
        TextView headline = c.findViewById(com.calbetor.nativeads.R.id.ad_headline);
        assertEquals(ev.getString("headline"), headline.getText().toString());
        // The snapshot is a PNG data URL. Its 22-character prefix "data:image/png;base64," is cut
        // off before decoding.
        String src = page.await("nativeAdSnapshot", 2000).getString("src");
        assertTrue(src.startsWith("data:image/png;base64,"));
        byte[] png = Base64.decode(src.substring(22), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] px = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(px, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        assertTrue("drawn, not one colour everywhere", Arrays.stream(px).distinct().count() > 1);

        // The updates go through send, and the page runs 50 ms before each check. A zero height
        // hides the overlay without removing it.
        page.send("AdmobNativeAds", "updatePosition", new JSONObject("{elementId:'a1', rect:{x:10,y:100,width:300,height:0}}"));
        page.run(50);
        assertEquals(View.INVISIBLE, c.getVisibility());
        page.send("AdmobNativeAds", "updatePosition", new JSONObject("{elementId:'a1', rect:{x:30,y:40,width:300,height:250}}"));
        page.run(50);
        assertEquals(View.VISIBLE, c.getVisibility());
        // y 40 at density 2 gives 80 plus the web view's top.
        assertEquals(80 + wv.getTop(), c.getTranslationY(), 0.5);

        ads("removeAllNativeAds", "{}");
        assertNull(overlay());

        // A reload of a shown ad that the page hides before the new ad arrives stays hidden.
        page.call("AdmobNativeAds", "showNativeAd", show("a1", false));
        assertNotNull(page.await("nativeAdLoaded", 2000));
        // A second show on a1 starts a reload, and hideNativeAd is sent right behind it without
        // waiting.
        page.send("AdmobNativeAds", "showNativeAd", show("a1", false));
        page.send("AdmobNativeAds", "hideNativeAd", new JSONObject("{elementId:'a1'}"));
        // The latch falls once the bridge executes a task queued after the two sends. With the 500
        // ms run that follows, this gives the reload time to finish before the checks.
        CountDownLatch taken = new CountDownLatch(1);
        page.bridge().execute(taken::countDown);
        assertTrue(taken.await(10, TimeUnit.SECONDS));
        page.run(500);
        // A zero timeout returns whatever event is already waiting, so null means the reload never
        // reported a load.
        assertNull(page.await("nativeAdLoaded", 0));
        assertNull(overlay());
    }

    @Test public void missingRectAndFailedLoad() throws Exception {
        // Without a rect the call itself fails and names the missing field.
        JSONObject r = ads("showNativeAd", "{elementId:'a1', adUnitId:'" + U + "'}");
        assertFalse(r.getBoolean("success"));
        assertEquals("rect is required", r.getJSONObject("error").getString("message"));

        // The unit 'bad' fails to load. The failure event carries the element id, error code 1 and
        // a message naming the unit, and no overlay is left behind.
        ads("showNativeAd", "{elementId:'a2', adUnitId:'bad', usePool:false, rect:{x:0,y:0,width:100,height:100}}");
        JSONObject ev = page.await("nativeAdFailedToLoad", 2000);
        assertEquals("a2", ev.getString("elementId"));
        assertEquals(1, ev.getInt("errorCode"));
        assertTrue(ev.getString("message").contains("bad"));
        assertNull(overlay());
    }
}
