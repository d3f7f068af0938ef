/*
 * Hosts the Capacitor web view and keeps its audio running while the app is in the background or
 * the screen is off. onCreate registers the plugin, hooks network requests to record audio stream
 * URLs per video, and recovers from renderer crashes by recreating the activity. It also starts
 * AudioService, asks for permissions, holds a wake lock and listens for screen-off. On screen-off,
 * playback is handed to AudioService's native player, using the video id and position that
 * AudioBackgroundPlugin publishes in static fields. Lifecycle callbacks keep resuming the web
 * view, and a 1.5 s keep-alive loop runs while paused.
 */
package com.syleria.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

public class AppActivity extends BridgeActivity {

    /**
     * Partial wake lock taken in onCreate and released only in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private Handler keepAliveHandler;
    private Runnable keepAliveRunnable;
    /**
     * Interval in milliseconds between keep-alive ticks while paused.
     */
    private static final int KEEPALIVE_MS = 1500;
    private BroadcastReceiver screenReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the bridge that super.onCreate builds includes the
        // plugin.
        registerPlugin(AudioBackgroundPlugin.class);
        super.onCreate(savedInstanceState);
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                // Lets the page start audio without a tap, as when it resumes playback after
                // coming back.
                wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
                }
                // Subclasses the bridge client so each page request is inspected for stream URLs
                // and then handled as before by the superclass.
                wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        captureYouTubeStreamUrl(request.getUrl().toString());
                        return super.shouldInterceptRequest(view, request);
                    }
                });
                // Service-worker requests are inspected too. Returning null lets each request load
                // normally.
                ServiceWorkerController.getInstance()
                    .setServiceWorkerClient(new ServiceWorkerClient() {
                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                            captureYouTubeStreamUrl(request.getUrl().toString());
                            return null;
                        }
                    });
            }
        } catch (Exception ignored) {}
        try {
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view,
                                                   RenderProcessGoneDetail detail) {
                    Log.w("SYLERIA", "[WEBVIEW] el proces de la pagina ha mort; es refa la pantalla sense parar la musica");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try { recreate(); } catch (Exception ignored) {}
                    });
                    // Returning true tells WebView the crash was handled, so the app process is
                    // not killed. recreate is posted to the main thread to rebuild the screen
                    // while AudioService keeps playing.
                    return true;
                }
            });
        } catch (Exception ignored) {}
        startAudioService();
        requestNotificationPermission();
        requestBatteryOptimizationExemption();
        acquireWakeLock();
        keepAliveHandler = new Handler(Looper.getMainLooper());
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
                String vid = AudioBackgroundPlugin.currentVideoId;
                long pos = AudioBackgroundPlugin.currentPositionMs;
                boolean playing = AudioBackgroundPlugin.currentIsPlaying;
                Log.d("SYLERIA", "[SCREEN_OFF] videoId=" + vid + " playing=" + playing + " exoActive=" + AudioService.exoSessionActive + " nativePlaying=" + AudioService.nativeIsPlaying + " nativePreparing=" + AudioService.nativePreparing);
                // Skip if ExoPlayer active (covers foreground & background), native playing, or preparing
                if (!playing || vid == null || vid.isEmpty() || AudioService.exoSessionActive
                        || AudioService.nativeIsPlaying || AudioService.nativePreparing) {
                    Log.w("SYLERIA", "[SCREEN_OFF] Skip: playing=" + playing + " videoId=" + vid + " exoActive=" + AudioService.exoSessionActive);
                    return;
                }
                try {
                    Intent i = new Intent(ctx, AudioService.class);
                    i.setAction("com.syleria.app.ACTION_PLAY_NATIVE");
                    i.putExtra("videoId", vid);
                    // The page's last reported position is passed so native playback continues
                    // where the page was.
                    i.putExtra("positionMs", pos);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
                    else ctx.startService(i);
                    Log.d("SYLERIA", "[SCREEN_OFF] Handoff enviat: " + vid + " @ " + pos);
                } catch (Exception e) {
                    Log.e("SYLERIA", "[SCREEN_OFF] Error startForegroundService: " + e.getMessage());
                }
            }
        };
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // AndroidX: botó/gest d'enrere centralitzat
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleAppBack();
            }
        });
    }

    /** Retorn: el JS decideix (tancar modal/pagina/tab); si diu exit, a background. */
    private void handleAppBack() {
        // The script returns the page's _navBack result as a string, or 'exit'. evaluateJavascript
        // gives it back JSON-quoted, such as "handled" in quotes, hence the contains check.
        // Anything else, including null, sends the task to the background instead of finishing the
        // activity.
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                String js = "(function(){ try { if (window._navBack) { return String(window._navBack()); } } catch(e) {} return 'exit'; })();";
                wv.evaluateJavascript(js, result -> {
                    if (result == null || !result.contains("handled")) {
                        try { moveTaskToBack(true); } catch (Exception ignored) {}
                    }
                });
                return;
            }
        } catch (Exception ignored) {}
        moveTaskToBack(true);
    }

    /**
     * Records the best stream URL for the current video. Example: a URL with "itag=140&mime=..."
     * gives rest "140&mime=...", so amp is 3 and itag is 140, which is in the audio range. A URL
     * without '&' after the itag parses the whole remainder. A URL replaces the stored one only if
     * AudioService.audioItagScore rates it higher. Any parse failure is swallowed.
     */
    private static void captureYouTubeStreamUrl(String url) {
        try {
            if (!url.contains(".googlevideo.com/videoplayback")) return;
            int itagIdx = url.indexOf("itag=");
            if (itagIdx < 0) return;
            String rest = url.substring(itagIdx + 5);
            int amp = rest.indexOf('&');
            int itag = Integer.parseInt(amp > 0 ? rest.substring(0, amp) : rest);
            // Itags d'àudio (DASH) + itags muxats (MP4) que contenen tant
            // àudio com vídeo.
            boolean audio = (itag >= 139 && itag <= 141) || (itag >= 249 && itag <= 251) || (itag == 171);
            boolean muxed = (itag == 18) || (itag == 22);
            if (!audio && !muxed) return;
            String vid = AudioBackgroundPlugin.currentVideoId;
            // Without a current video id the URL cannot be filed under a key, so it is dropped.
            if (vid == null || vid.isEmpty()) return;
            String previous = AudioBackgroundPlugin.capturedStreamUrls.get(vid);
            if (previous != null && AudioService.audioItagScore(url) <= AudioService.audioItagScore(previous)) return;
            AudioBackgroundPlugin.capturedStreamUrls.put(vid, url);
            Log.d("SYLERIA", "[CAPTURE] OK itag=" + itag + " " + vid);
        } catch (Exception ignored) {}
    }

    /**
     * WebView.onResume and resumeTimers undo the pausing that lifecycle callbacks apply, so page
     * scripts and playback keep running.
     */
    private void resumeWebView() {
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) { wv.onResume(); wv.resumeTimers(); }
        } catch (Exception ignored) {}
    }

    private void startKeepAlive() {
        // Stopping first ensures only one self-reposting chain exists.
        stopKeepAlive();
        keepAliveRunnable = new Runnable() {
            @Override public void run() {
                // Keepalive, però no si ExoPlayer està actiu
                // Keepalive but SKIP if ExoPlayer active
                if (!AudioService.exoSessionActive) {
                    resumeWebView();
                    try {
                        WebView wv = getBridge().getWebView();
                        if (wv != null) {
                            wv.evaluateJavascript(
                                "(function(){ try { if(window._keepAlive) window._keepAlive(); } catch(e){} })();",
                                null);
                        }
                    } catch (Exception ignored) {}
                }
                // Reposts even while the ExoPlayer session is active; it only skips the work, so
                // the loop carries on once the session ends.
                keepAliveHandler.postDelayed(this, KEEPALIVE_MS);
            }
        };
        keepAliveHandler.post(keepAliveRunnable);
    }

    private void stopKeepAlive() {
        if (keepAliveHandler != null && keepAliveRunnable != null) {
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
            keepAliveRunnable = null;
        }
    }

    /**
     * Acquired with no timeout, so the CPU stays awake until onDestroy releases it.
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // PARTIAL_WAKE_LOCK keeps CPU running, allows screen to turn off
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Syleria:AudioWakeLock");
                wakeLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Notification permission is a runtime request only from Android 13; 4411 is just the request
     * code.
     */
    private void requestNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4411);
                }
            }
        } catch (Exception ignored) {}
    }

    private void requestBatteryOptimizationExemption() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The system exemption prompt is opened only while the app is still subject to battery
        // optimization.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Resumes the web view both before and after super.onPause, so it is running again after the
     * superclass pauses it. The keep-alive loop then keeps it running while the activity is
     * paused.
     */
    @Override
    public void onPause() {
        AudioBackgroundPlugin.notifyAppBackground();
        // PRIMER: forçar reanudació ABANS de super
        // FIRST: force resume before super
        resumeWebView();
        super.onPause();
        // RE-ECHAR tot i que Capacitor hagi pausat
        // re-kick after Capacitor also paused
        resumeWebView();
        // Sempre keepalive en background
        // Keepalive always on in background
        startKeepAlive();
    }

    @Override
    public void onResume() {
        // The loop stops before anything else, because foreground needs no keep-alive ticks.
        stopKeepAlive();
        super.onResume();
        resumeWebView();
        AudioBackgroundPlugin.notifyAppForeground();
        // avisa la UI que l'app torna a primer pla
        try {
            WebView wv = getBridge().getWebView();
            // The page's foreground hook runs 400 ms later, after resume and the plugin's
            // foreground notice.
            if (wv != null) new Handler(Looper.getMainLooper()).postDelayed(() ->
                wv.evaluateJavascript("(function(){ try { if (window._onAppForeground) window._onAppForeground(); } catch(e){} })();", null), 400);
        } catch (Exception ignored) {}
    }

    /**
     * Same before-and-after resume as onPause. A pending icon change is then applied while the
     * activity is no longer visible.
     */
    @Override
    public void onStop() {
        resumeWebView();
        super.onStop();
        resumeWebView();
        // reaplicar la icona pendent
        AudioBackgroundPlugin.aplicaIconaPendent(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            resumeWebView();
        }
    }

    /**
     * Routes the legacy back callback through the same JavaScript-decided path as the dispatcher
     * callback.
     */
    @Override
    public void onBackPressed() {
        handleAppBack();
    }

    @Override
    public void onDestroy() {
        stopKeepAlive();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (screenReceiver != null) {
            try { unregisterReceiver(screenReceiver); } catch (Exception ignored) {}
        }
        // NO parar el servei si ExoPlayer reproduint (seria parar l'audio en fons)
        // NOT stop service if ExoPlayer playing (would kill background audio)
        boolean exoPlaying = AudioService.exoSessionActive
                && (AudioService.nativeIsPlaying || AudioService.nativePreparing);
        // During a configuration change such as rotation the activity is rebuilt, so the service
        // is left running.
        if (!isChangingConfigurations() && !exoPlaying) {
            stopAudioService();
        }
        super.onDestroy();
    }

    /**
     * Started with no action; AudioService handles such a start, and from Android O it must be a
     * foreground service start.
     */
    private void startAudioService() {
        try {
            Intent svc = new Intent(this, AudioService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
        } catch (Exception ignored) {}
    }

    private void stopAudioService() {
        try {
            stopService(new Intent(this, AudioService.class));
        } catch (Exception ignored) {}
    }
}
