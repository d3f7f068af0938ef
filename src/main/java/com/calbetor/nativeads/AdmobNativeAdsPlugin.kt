/*
 * Shows Google Mobile Ads native ads as Android views laid over a Capacitor web view, each tied to
 * a page element id and placed from rectangles the page sends in CSS pixels. A small pool of
 * preloaded ads lets showNativeAd present an ad at once. Each pooled ad keeps its load time and
 * expires after a time-to-live, and a hidden slot can hand its ad back to the pool. The plugin's
 * own steps run on the UI thread through runOnUiThread or the web view's animation callback. Load
 * callbacks check per-element flags, so an ad hidden mid-load is pooled or destroyed rather than
 * shown. Overlays go transparent while a finger is down on the page, and each overlay can be
 * rendered into a PNG data URL that is sent to the page as an event.
 */
package com.calbetor.nativeads

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import java.io.ByteArrayOutputStream

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Every per-element map and set below is keyed by the page's elementId string.
 */
@CapacitorPlugin(name = "AdmobNativeAds")
class AdmobNativeAdsPlugin : Plugin() {

    /**
     * Set by initialize. When true, preloadNativeAd and showNativeAd both load
     * TEST_NATIVE_AD_UNIT_ID instead of the caller's ad unit id.
     */
    private var testMode = false
    /**
     * Makes hookTouches install the web view listener once. It is reset to false if installing
     * throws.
     */
    private var touchHooked = false
    /**
     * Set by a touch down on the web view or a vertical drag starting on an overlay, and cleared
     * on the web view's up or cancel. Clearing it does not restore alpha by itself; the next
     * positionContainer call for a slot does.
     */
    private var fingerDown = false
    /**
     * Holds the ad each element shows right now. Click handlers search it by identity to find
     * which element an ad belongs to after it has moved through the pool.
     */
    private val loadedAds = mutableMapOf<String, NativeAd>()
    /**
     * Holds one overlay per element. It is created on the first present and reused by later
     * presents for that element.
     */
    private val overlayContainers = mutableMapOf<String, FrameLayout>()
    /**
     * setAccent reads this to retint views, and the delayed snapshot reads it to check that its
     * view is still the current one.
     */
    private val adViews = mutableMapOf<String, NativeAdView>()
    /**
     * Lists elements whose own ad request is in flight. hideNativeAd uses it to tell whether a
     * result is still to arrive.
     */
    private val pendingLoads = mutableSetOf<String>()
    /**
     * Marks elements hidden while their load was running, so the arriving ad is not presented.
     */
    private val hiddenWhileLoading = mutableSetOf<String>()
    /**
     * Subset of hiddenWhileLoading whose late ad goes into the pool instead of being destroyed.
     */
    private val keepWhenLoaded = mutableSetOf<String>()
    /**
     * Holds the load time of each shown ad. A pooled ad keeps its original timestamp, so the TTL
     * counts from the load, not from when the ad was shown.
     */
    private val loadedAt = mutableMapOf<String, Long>()
    /**
     * Ads are added at the back and taken from the front, so showNativeAd always gets the oldest
     * fresh ad.
     */
    private val pool = ArrayDeque<Pair<NativeAd, Long>>()
    private val poolMax = 3
    /**
     * 50 minutes, i.e. 3,000,000 ms.
     */
    private val poolTtl = 50L * 60L * 1000L
    /**
     * Counts preloads in flight. It is added to the pool size when checking against poolMax.
     */
    private var poolLoading = 0
    private var accent: Int = Color.parseColor("#C6333B")

    /**
     * Resolves only after the SDK reports initialization done, not when the call arrives.
     */
    @PluginMethod
    fun initialize(call: PluginCall) {
        testMode = call.getBoolean("testMode", false) ?: false

        activity.runOnUiThread {
            MobileAds.initialize(context) {
                call.resolve()
            }
        }
    }

    /**
     * Destroys and drops expired ads. For example, an ad stored at t=0 survives a prune at
     * 3,000,000 ms and is dropped at 3,000,001 ms, since the test is strictly greater.
     */
    private fun poolPrune() {
        val now = System.currentTimeMillis()
        val it = pool.iterator()
        while (it.hasNext()) {
            val (ad, ts) = it.next()
            if (now - ts > poolTtl) {
                ad.destroy()
                it.remove()
            }
        }
    }

    /**
     * Prunes first, so a pool holding only expired ads counts as empty.
     */
    private fun poolFresh(): Boolean { poolPrune(); return pool.isNotEmpty() }

    private fun poolFull(): Boolean { poolPrune(); return pool.size >= poolMax }

    /**
     * When the pool is at poolMax, the incoming ad is destroyed rather than evicting an older one.
     */
    private fun poolPut(ad: NativeAd, ts: Long) {
        if (poolFull()) {
            ad.destroy()
            return
        }
        pool.addLast(ad to ts)
    }

    /**
     * Prunes before reporting, so count and ready never include expired ads.
     */
    private fun poolInfo(): JSObject {
        poolPrune()
        return JSObject().apply {
            put("ready", pool.isNotEmpty())
            put("count", pool.size)
            put("loading", poolLoading)
        }
    }

    @PluginMethod
    fun hasPreloaded(call: PluginCall) {
        call.resolve(poolInfo())
    }

    /**
     * Resolves at once with the pool state rather than waiting for the load. The result arrives
     * later as a nativeAdPreloaded or nativeAdPreloadFailed event.
     */
    @PluginMethod
    fun preloadNativeAd(call: PluginCall) {
        val rawId = call.getString("adUnitId")
            ?: return call.reject("adUnitId is required")
        val adUnitId = if (testMode) TEST_NATIVE_AD_UNIT_ID else rawId

        activity.runOnUiThread {
            poolPrune()
            // In-flight loads count toward the limit. With 2 ads pooled and 1 loading, no new
            // request starts and the call just reports the pool.
            if (pool.size + poolLoading >= poolMax) {
                call.resolve(poolInfo())
                return@runOnUiThread
            }
            poolLoading++
            var loaded: NativeAd? = null
            val loader = AdLoader.Builder(context, adUnitId)
                .forNativeAd { ad ->
                    loaded = ad
                    // Clamped at zero so the counter cannot go negative.
                    poolLoading = max(0, poolLoading - 1)
                    // The pool may have filled while this load ran, for example from a hide with
                    // keep, in which case poolPut destroys this ad.
                    poolPut(ad, System.currentTimeMillis())
                    notifyListeners("nativeAdPreloaded", poolInfo())
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        poolLoading = max(0, poolLoading - 1)
                        notifyListeners("nativeAdPreloadFailed", poolInfo())
                    }

                    // A pooled ad is clicked under the element that shows it now.
                    override fun onAdClicked() {
                        // While the ad is still pooled, no element holds it, so the click is not
                        // reported.
                        val id = loadedAds.entries.find { it.value === loaded }?.key ?: return
                        val pl = JSObject()
                        pl.put("elementId", id)
                        notifyListeners("nativeAdClicked", pl)
                    }
                })
                .build()
            loader.loadAd(AdRequest.Builder().build())
            call.resolve(poolInfo())
        }
    }

    @PluginMethod
    fun setAccent(call: PluginCall) {
        // A string that fails to parse is ignored and the previous accent stays.
        call.getString("accent")?.let {
            try {
                accent = Color.parseColor(it)
            } catch (e: Exception) {
            }
        }
        activity.runOnUiThread {
            // Only mid and row views get the pill. Views tagged card keep their layout's CTA
            // background.
            adViews.values.forEach { if (it.tag != "card") tintCta(it) }
            // Every view that has been laid out is snapshotted again, so the page's images show
            // the new color.
            adViews.forEach { (id, v) ->
                if (v.width > 0 && v.height > 0) snapshotNow(id, v)
            }
        }
        call.resolve()
    }

    @PluginMethod
    fun showNativeAd(call: PluginCall) {
        val elementId = call.getString("elementId")
        val rectDict = call.getObject("rect")
        val adUnitId = call.getString("adUnitId")
        val template = call.getString("template") ?: "card"
        val badge = call.getString("badge")
        val usePool = call.getBoolean("usePool", true) ?: true
        // These are CSS pixel sizes; a zero in either one means no snapshot is taken.
        val snapW = call.getDouble("w") ?: 0.0
        val snapH = call.getDouble("h") ?: 0.0
        // This runs before the required-field checks, so the accent changes even when the call is
        // then rejected.
        call.getString("accent")?.let { try { accent = Color.parseColor(it) } catch (e: Exception) {} }

        if (elementId == null) return call.reject("elementId is required")
        if (adUnitId == null) return call.reject("adUnitId is required")
        if (rectDict == null) return call.reject("rect is required")

        val resolvedAdUnitId = if (testMode) TEST_NATIVE_AD_UNIT_ID else adUnitId

        // Destroys any ad the element already shows, binds the new one into a freshly inflated
        // view and places it in the element's container. It then positions the container and tells
        // the page the headline and advertiser.
        fun present(ad: NativeAd) {
            loadedAds.remove(elementId)?.destroy()
            loadedAds[elementId] = ad
            pendingLoads.remove(elementId)

            // Any template other than mid or row falls back to the card layout.
            val layoutRes = when (template) {
                "mid" -> R.layout.native_ad_mid
                "row" -> R.layout.native_ad_row
                else -> R.layout.native_ad_card
            }
            // Inflated without a parent; addView below supplies match-parent layout params.
            val adView = activity.layoutInflater.inflate(layoutRes, null) as NativeAdView
            if (badge != null) adView.findViewById<TextView?>(R.id.ad_badge)?.text = badge
            bindNativeAd(adView, ad, template)
            // The card layout keeps its own CTA background; only mid and row get the accent pill,
            // here and in setAccent, which reads the template from the view's tag.
            adView.tag = template
            if (template != "card") tintCta(adView)

            adViews[elementId] = adView
            val container = overlayContainers[elementId] ?: createOverlayContainer(elementId)
            // Clears the previous ad view from a reused container.
            container.removeAllViews()
            container.addView(adView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            positionContainer(container, rectDict)
            // Touch tracking starts with the first ad shown.
            hookTouches()
            // Snapshots at once and again after 700 ms. The second one runs only if the element
            // still shows this same view, because a later present or removeSlot replaces or drops
            // the adViews entry.
            if (snapW > 0 && snapH > 0) {
                snapshot(elementId, adView, snapW, snapH)
                adView.postDelayed({
                    if (adViews[elementId] === adView) snapshot(elementId, adView, snapW, snapH)
                }, 700)
            }

            val payload = JSObject()
            payload.put("elementId", elementId)
            payload.put("headline", ad.headline)
            payload.put("advertiser", ad.advertiser)
            notifyListeners("nativeAdLoaded", payload)
        }

        activity.runOnUiThread {
            // Showing again clears any hide flag for this element, so the next ad that arrives for
            // it is presented.
            hiddenWhileLoading.remove(elementId)
            if (usePool && poolFresh()) {
                // The oldest ad comes out of the pool. Its clicks are still reported by the
                // preload listener, which looks the ad up in loadedAds.
                val (pooled, ts) = pool.removeFirst()
                // Keeps the pool timestamp, so removeSlot's TTL check still measures from the
                // original load.
                loadedAt[elementId] = ts
                present(pooled)
                val r = poolInfo()
                r.put("fromPool", true)
                call.resolve(r)
                return@runOnUiThread
            }
            var loaded: NativeAd? = null
            val loader = AdLoader.Builder(context, resolvedAdUnitId)
                .forNativeAd { ad ->
                    loaded = ad
                    // The element was hidden after this request started. The ad goes to the pool
                    // when keep was asked and is destroyed otherwise; either way it is never
                    // shown.
                    if (hiddenWhileLoading.remove(elementId)) {
                        pendingLoads.remove(elementId)
                        if (keepWhenLoaded.remove(elementId)) {
                            poolPut(ad, System.currentTimeMillis())
                        } else {
                            ad.destroy()
                        }
                        return@forNativeAd
                    }
                    loadedAt[elementId] = System.currentTimeMillis()
                    present(ad)
                }
                .withAdListener(object : AdListener() {
                    // Clears both flags so a later show for this element starts fresh.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        hiddenWhileLoading.remove(elementId)
                        pendingLoads.remove(elementId)
                        val pl = JSObject()
                        pl.put("elementId", elementId)
                        pl.put("errorCode", error.code)
                        pl.put("message", error.message)
                        notifyListeners("nativeAdFailedToLoad", pl)
                    }

                    // A kept ad may since have gone back to the pool and on to another element.
                    override fun onAdClicked() {
                        val pl = JSObject()
                        // Falls back to the requesting element when no element holds the ad now.
                        pl.put("elementId", loadedAds.entries.find { it.value === loaded }?.key ?: elementId)
                        notifyListeners("nativeAdClicked", pl)
                    }
                })
                .build()
            // Added before loadAd, so a hide that arrives before the result can flag it.
            pendingLoads.add(elementId)
            loader.loadAd(AdRequest.Builder().build())
            // Resolves before the ad arrives; the outcome is sent as nativeAdLoaded or
            // nativeAdFailedToLoad.
            call.resolve()
        }
    }

    /**
     * Declared with RETURN_NONE, so success sends no reply. Unknown element ids are skipped.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    fun updatePosition(call: PluginCall) {
        val elementId = call.getString("elementId")
        val rectDict = call.getObject("rect")
        if (elementId == null) return call.reject("elementId is required")
        if (rectDict == null) return call.reject("rect is required")
        activity.runOnUiThread {
            overlayContainers[elementId]?.let { container -> positionContainer(container, rectDict) }
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    fun updatePositions(call: PluginCall) {
        // Entries that are not objects or have no rect are skipped, and a missing elementId
        // becomes an empty string.
        val arr = call.getArray("items") ?: run { call.resolve(); return }
        val items = ArrayList<Pair<String, JSObject>>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("elementId", "")
            val rect = o.optJSONObject("rect") ?: continue
            items.add(id to JSObject.fromJSONObject(rect))
        }
        if (items.isEmpty()) return
        // All rectangles are applied together on the web view's next animation frame, so every
        // overlay moves in the same frame as the page.
        bridge.webView.postOnAnimation {
            for ((id, rect) in items) {
                overlayContainers[id]?.let { positionContainer(it, rect) }
            }
        }
    }

    @PluginMethod
    fun hideNativeAd(call: PluginCall) {
        val elementId = call.getString("elementId")
            ?: return call.reject("elementId is required")
        val keep = call.getBoolean("keep", false) ?: false
        activity.runOnUiThread {
            // Drops the live setting; positionContainer sets it again the next time the slot is
            // placed.
            liveWanted.remove(elementId)
            // A load still running is flagged, so its result is dropped or pooled when it arrives
            // and not shown after the hide.
            if (pendingLoads.contains(elementId)) {
                hiddenWhileLoading.add(elementId)
                if (keep) keepWhenLoaded.add(elementId)
            }
            // With keep, the current ad goes back to the pool if it is still within its TTL.
            removeSlot(elementId, keep)
        }
        call.resolve()
    }

    @PluginMethod
    fun removeAllNativeAds(call: PluginCall) {
        // Iterating pendingLoads here is fine because removeSlot, which removes from it, runs only
        // after this loop ends.
        activity.runOnUiThread {
            // Loads still running are marked hidden, so their results are destroyed on arrival;
            // keepWhenLoaded is cleared, so none of them get pooled.
            for (id in pendingLoads) hiddenWhileLoading.add(id)
            // Iterates over a copy because removeSlot removes entries from overlayContainers.
            for (id in overlayContainers.keys.toList()) removeSlot(id)
            keepWhenLoaded.clear()
        }
        call.resolve()
    }

    private fun tintCta(adView: NativeAdView) {
        val cta = adView.findViewById<Button?>(R.id.ad_cta) ?: return
        val pill = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is 15 dp in pixels; at a density of 2.75 it is 41.25 px.
            cornerRadius = 15f * context.resources.displayMetrics.density
            setColor(accent)
        }
        cta.background = pill
    }

    /**
     * Detaches the container from its parent and forgets the element's view and pending flag. The
     * ad is pooled when keep is set and it is younger than poolTtl, and destroyed otherwise.
     */
    private fun removeSlot(elementId: String, keep: Boolean = false) {
        overlayContainers.remove(elementId)?.let { container ->
            container.removeAllViews()
            (container.parent as? ViewGroup)?.removeView(container)
        }
        val ad = loadedAds.remove(elementId)
        // A missing timestamp becomes 0, which makes the ad's age exceed the TTL, so it is
        // destroyed.
        val ts = loadedAt.remove(elementId) ?: 0L
        if (ad != null) {
            if (keep && System.currentTimeMillis() - ts < poolTtl) poolPut(ad, ts) else ad.destroy()
        }
        adViews.remove(elementId)
        // Flags set by hideNativeAd stay in hiddenWhileLoading and keepWhenLoaded, so the late ad
        // is still handled.
        pendingLoads.remove(elementId)
    }

    private fun createOverlayContainer(elementId: String): FrameLayout {
        // A vertical drag that starts on the overlay sets fingerDown and fades out every overlay.
        val container = ScrollPassFrameLayout(context, bridge.webView).apply {
            onScrollStart = { fingerDown = true; applyAlphaAll() }
            clipChildren = true
        }
        (bridge.webView.parent as ViewGroup).addView(container, ViewGroup.LayoutParams(0, 0))
        overlayContainers[elementId] = container
        return container
    }

    /**
     * Converts CSS pixels to device pixels and offsets by the web view's position in its parent.
     * For example, at density 2 with the web view at top 100, rect y=50 h=200 and clipTop=80 give
     * y=200 and clipTopScreen=260. The default clipBottom (y+height=250) gives 600. The clip is
     * then rows 60 to 400 of a 400-px-high slot.
     */
    private fun positionContainer(container: FrameLayout, rectObj: JSObject) {
        val metrics = context.resources.displayMetrics
        val densityValue = metrics.density.toDouble()
        val wv = bridge.webView
        val vLeft = wv.left
        val vTop = wv.top
        val x = (rectObj.optDouble("x", 0.0) * densityValue).toInt() + vLeft
        val y = (rectObj.optDouble("y", 0.0) * densityValue).toInt() + vTop
        val width = (rectObj.optDouble("width", 0.0) * densityValue).toInt()
        val height = (rectObj.optDouble("height", 0.0) * densityValue).toInt()
        val clipTopScreen = (rectObj.optDouble("clipTop", rectObj.optDouble("y", 0.0)) * densityValue).toInt() + vTop
        // clipTop and clipBottom default to the slot's own top and bottom, which means no
        // clipping.
        val clipBottomScreen = (rectObj.optDouble("clipBottom", rectObj.optDouble("y", 0.0) + rectObj.optDouble("height", 0.0)) * densityValue).toInt() + vTop

        // A slot with no size, or one scrolled fully outside its clip range, is made invisible but
        // kept.
        if (width <= 0 || height <= 0 || clipBottomScreen - clipTopScreen <= 0) {
            if (container.visibility != View.INVISIBLE) container.visibility = View.INVISIBLE
            return
        }

        val currentLayoutParams = container.layoutParams
        // Layout params are written only on change, which avoids a relayout on every scroll
        // update.
        if (currentLayoutParams != null &&
            (currentLayoutParams.width != width || currentLayoutParams.height != height)) {
            currentLayoutParams.width = width
            currentLayoutParams.height = height
            container.layoutParams = currentLayoutParams
        }

        container.getChildAt(0)?.let { child ->
            if (child.translationY != 0f) child.translationY = 0f
        }

        // The container is placed through translation rather than layout.
        container.translationX = x.toFloat()
        container.translationY = y.toFloat()

        // Clip to the part of the slot that is visible inside the scrolling area
        val visibleTop = max(0, clipTopScreen - y)
        val visibleBottom = min(height, clipBottomScreen - y)
        val currentClip = container.clipBounds
        // Only a changed clip is written back.
        if (currentClip == null || currentClip.top != visibleTop || currentClip.bottom != visibleBottom || currentClip.right != width) {
            container.clipBounds = Rect(0, visibleTop, width, visibleBottom)
        }

        if (container.visibility != View.VISIBLE) container.visibility = View.VISIBLE

        // The container is looked up by identity to get its element id. A rect without "live"
        // counts as live.
        val slotId = overlayContainers.entries.find { it.value === container }?.key
        if (slotId != null) liveWanted[slotId] = if (rectObj.has("live")) rectObj.optBoolean("live", true) else true

        applyAlpha(container, slotId)
    }

    /**
     * Holds each element's live setting; false keeps that overlay transparent even when no finger
     * is down.
     */
    private val liveWanted = mutableMapOf<String, Boolean>()

    /**
     * Alpha is 0 while a finger is down or the slot is marked not live, and 1 otherwise. At alpha
     * 0, ScrollPassFrameLayout declines touch downs, so taps reach what lies beneath.
     */
    private fun applyAlpha(container: FrameLayout, slotId: String?) {
        val want = if (fingerDown || (slotId != null && liveWanted[slotId] == false)) 0f else 1f
        if (container.alpha == want) return
        container.alpha = want
    }

    private fun applyAlphaAll() {
        for ((slotId, container) in overlayContainers) applyAlpha(container, slotId)
    }

    private fun hookTouches() {
        if (touchHooked) return
        touchHooked = true
        try {
            // Returning false leaves the event for the web view to handle as usual; the listener
            // only records finger state.
            bridge.webView.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { fingerDown = true; applyAlphaAll() }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { fingerDown = false }
                }
                false
            }
        } catch (e: Exception) {
            touchHooked = false
        }
    }

    /**
     * Forces the view to the exact pixel size of the page slot before drawing. For example,
     * 320×100 CSS at density 3 gives a 960×300 bitmap. Any failure is swallowed, so no event is
     * sent for it.
     */
    private fun snapshot(elementId: String, adView: View, wCss: Double, hCss: Double) {
        try {
            val metrics = context.resources.displayMetrics
            val density = metrics.density.toDouble()
            val w = Math.round(wCss * density).toInt()
            val h = Math.round(hCss * density).toInt()
            if (w <= 0 || h <= 0) return
            if (adView.width != w || adView.height != h) {
                val ws = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY)
                val hs = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
                adView.measure(ws, hs)
                adView.layout(0, 0, w, h)
            }
            snapshotNow(elementId, adView)
        } catch (e: Throwable) {
        }
    }

    /**
     * Uses the view's current size and does nothing when it is not laid out.
     */
    private fun snapshotNow(elementId: String, adView: View) {
        val w = adView.width
        val h = adView.height
        if (w <= 0 || h <= 0) return
        var bitmap: Bitmap? = null
        // From API 28, the view is recorded into a Picture and rendered as a HARDWARE bitmap. That
        // bitmap is copied to ARGB_8888 because compress needs pixels the CPU can read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val pic = Picture()
                pic.beginRecording(w, h).also { adView.draw(it) }
                pic.endRecording()
                val hardware = Bitmap.createBitmap(pic, w, h, Bitmap.Config.HARDWARE)
                bitmap = hardware.copy(Bitmap.Config.ARGB_8888, false)
                hardware.recycle()
            } catch (e: Throwable) { bitmap = null }
        }
        // Falls back to drawing into a software canvas when the Picture path fails or the API
        // level is below 28.
        if (bitmap == null) {
            try {
                val softBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                adView.draw(Canvas(softBitmap))
                bitmap = softBitmap
            } catch (e: Throwable) { bitmap = null }
        }
        if (bitmap == null) {
            notifyListeners("nativeAdSnapshotFailed", JSObject().apply { put("elementId", elementId) })
            return
        }
        try {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect; the result goes to
            // the page as a data URL.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            bitmap.recycle()
            val base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            notifyListeners("nativeAdSnapshot", JSObject().apply {
                put("elementId", elementId)
                put("src", "data:image/png;base64,$base64")
            })
        } catch (e: Throwable) {
            notifyListeners("nativeAdSnapshotFailed", JSObject().apply { put("elementId", elementId) })
        }
    }

    // Hardware bitmaps can't be drawn into a software canvas, so copy them to ARGB_8888
    private fun softDrawable(d: Drawable?): Drawable? {
        // Below API 26 the HARDWARE config does not exist, so the drawable is returned unchanged.
        // Drawables that are not bitmaps are also returned as they are, and so is the original
        // when the copy throws.
        if (d == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return d
        return try {
            val bitmap = (d as? BitmapDrawable)?.bitmap
            if (bitmap != null && bitmap.config == Bitmap.Config.HARDWARE) BitmapDrawable(context.resources, bitmap.copy(Bitmap.Config.ARGB_8888, false)) else d
        } catch (e: Throwable) { d }
    }

    /**
     * Each layout must contain headline, body, CTA and icon views, which are looked up as
     * non-null. Media and image views are optional. Asset views are registered on the NativeAdView
     * before setNativeAd is called at the end.
     */
    private fun bindNativeAd(adView: NativeAdView, nativeAd: NativeAd, template: String = "card") {
        val headline = adView.findViewById<TextView>(R.id.ad_headline)
        val body = adView.findViewById<TextView>(R.id.ad_body)
        val cta = adView.findViewById<Button>(R.id.ad_cta)
        val icon = adView.findViewById<ImageView>(R.id.ad_icon)
        val media = adView.findViewById<MediaView>(R.id.ad_media)
        val adImage = adView.findViewById<ImageView>(R.id.ad_image)

        adView.headlineView = headline
        adView.bodyView = body
        adView.callToActionView = cta
        adView.iconView = icon
        if (media != null) adView.mediaView = media

        headline.text = nativeAd.headline
        // INVISIBLE keeps the line's space, so the layout does not shift.
        headline.visibility = if (nativeAd.headline == null) View.INVISIBLE else View.VISIBLE

        if (nativeAd.body == null) {
            // Row collapses a missing body, while the other templates keep its space.
            body.visibility = if (template == "row") View.GONE else View.INVISIBLE
        } else {
            body.text = nativeAd.body
            body.visibility = View.VISIBLE
        }

        if (nativeAd.callToAction == null) {
            cta.visibility = View.INVISIBLE
        } else {
            cta.text = nativeAd.callToAction
            cta.visibility = View.VISIBLE
        }

        // Without an icon, the first ad image is shown in the optional image view and registered
        // as the image asset.
        if (nativeAd.icon == null) {
            icon.visibility = View.GONE
            if (adImage != null) {
                val first = nativeAd.images.firstOrNull()
                if (first?.drawable != null) {
                    adImage.setImageDrawable(softDrawable(first.drawable))
                    adImage.visibility = View.VISIBLE
                    adView.imageView = adImage
                } else {
                    adImage.visibility = View.GONE
                }
            }
        } else {
            icon.setImageDrawable(softDrawable(nativeAd.icon?.drawable))
            icon.visibility = View.VISIBLE
            adImage?.visibility = View.GONE
        }

        adView.setNativeAd(nativeAd)
    }

    // Overlay that hands vertical drags over to the web view so the page keeps scrolling beneath the ad
    private class ScrollPassFrameLayout(
        ctx: Context,
        private val webView: View
    ) : FrameLayout(ctx) {

        /**
         * The plugin sets this to fade overlays out when a drag is handed to the web view.
         */
        var onScrollStart: (() -> Unit)? = null

        /**
         * The system's touch slop in pixels, which a vertical move must exceed before it counts as
         * a scroll.
         */
        private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        private var scrolling = false
        private var downX = 0f
        private var downY = 0f
        /**
         * A copy of the down event, replayed to the web view when a drag starts so it sees a
         * complete gesture.
         */
        private var downEv: MotionEvent? = null

        /**
         * Returns a copy shifted by this overlay's offset from the web view in the window, so
         * coordinates match the web view's frame. The caller must recycle it.
         */
        private fun toWebView(ev: MotionEvent): MotionEvent {
            val copy = MotionEvent.obtain(ev)
            val loc = IntArray(2)
            getLocationInWindow(loc)
            val wLoc = IntArray(2)
            webView.getLocationInWindow(wLoc)
            copy.offsetLocation((loc[0] - wLoc[0]).toFloat(), (loc[1] - wLoc[1]).toFloat())
            return copy
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val clip = clipBounds
                    // A down outside the visible clip band, or on a faded overlay, is declined so
                    // the touch can go to views beneath.
                    if (clip != null && !clip.contains(ev.x.toInt(), ev.y.toInt())) return false
                    if (alpha < 0.5f) return false
                    downEv?.recycle()
                    downEv = MotionEvent.obtain(ev)
                    downX = ev.x
                    downY = ev.y
                    scrolling = false
                    return super.dispatchTouchEvent(ev)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!scrolling) {
                        val dy = ev.y - downY
                        val dx = ev.x - downX
                        // The gesture becomes a scroll only when vertical travel exceeds the slop
                        // and the horizontal travel. For example, with a slop of 24, dy=30 and
                        // dx=10 starts a scroll, while dy=30 and dx=40 does not.
                        if (abs(dy) > slop && abs(dy) > abs(dx)) {
                            scrolling = true
                            onScrollStart?.invoke()
                            // Children receive a cancel so a button does not fire a click after
                            // the drag is handed off.
                            val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                            super.dispatchTouchEvent(cancel)
                            cancel.recycle()
                            downEv?.let {
                                val d = toWebView(it)
                                webView.dispatchTouchEvent(d)
                                d.recycle()
                            }
                        }
                    }
                    // Once scrolling, every move goes to the web view alone until up or cancel.
                    if (scrolling) {
                        val m = toWebView(ev)
                        webView.dispatchTouchEvent(m)
                        m.recycle()
                        return true
                    }
                    return super.dispatchTouchEvent(ev)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Ends the forwarded gesture in the web view and resets state for the next
                    // down.
                    if (scrolling) {
                        val u = toWebView(ev)
                        webView.dispatchTouchEvent(u)
                        u.recycle()
                        scrolling = false
                        downEv?.recycle()
                        downEv = null
                        return true
                    }
                    // A plain tap or horizontal gesture stays with the ad view, so the ad's own
                    // click handling works.
                    downEv?.recycle()
                    downEv = null
                    return super.dispatchTouchEvent(ev)
                }
                else -> return super.dispatchTouchEvent(ev)
            }
        }
    }

    companion object {
        /**
         * Used only when testMode is true.
         */
        private const val TEST_NATIVE_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"
    }
}
