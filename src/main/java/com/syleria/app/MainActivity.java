/*
 * Hosts the Capacitor web app and keeps its audio alive when the app is in the background or the
 * screen is off. onCreate registers the audio plugin, tunes the WebView, and hooks both page and
 * Service Worker requests so that googlevideo stream URLs are recorded for the current video. It
 * then starts AudioService, asks for permissions, takes a wake lock and listens for screen-off. On
 * screen-off it reads the playback state that AudioBackgroundPlugin publishes in static fields
 * and, if no native engine is busy, asks AudioService to continue from the same position. onPause
 * starts a repeating keep-alive that onResume stops, and onDestroy releases everything.
 */
package com.syleria.app;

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
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /**
     * Period of the keep-alive loop in milliseconds; each tick reposts itself after this delay, so
     * it fires about every 1.5 s.
     */
    private static final int KEEPALIVE_MS = 1500;

    /**
     * Bound to the main looper because WebView methods must be called on the UI thread; it is
     * created in onCreate, before any onPause can start the loop.
     */
    private Handler keepAliveHandler;
    /**
     * The scheduled keep-alive task, or null when the loop is stopped; stopKeepAlive needs this
     * exact instance to remove it.
     */
    private Runnable keepAliveRunnable;
    /**
     * Partial wake lock taken once in onCreate with no timeout and released only in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver screenReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the Capacitor bridge is built
        // there and loads the registered plugins.
        registerPlugin(AudioBackgroundPlugin.class);
        super.onCreate(savedInstanceState);

        // Any failure while configuring the WebView is swallowed, so the service, permissions and
        // receivers below are still set up.
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                // Lets the page's JS start or resume playback without a user tap.
                wv.getSettings().setMediaPlaybackRequiresUserGesture(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The false argument keeps the renderer at important priority even while the
                    // WebView is not visible.
                    wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
                }

                // Capturar URLs de googlevideo.com/videoplayback del WebView
                wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(
                            WebView view, WebResourceRequest request) {
                        // Each page request passes through the capture filter first; calling super
                        // keeps the bridge's normal handling, such as serving local app assets.
                        captureYouTubeStreamUrl(request.getUrl().toString());
                        return super.shouldInterceptRequest(view, request);
                    }
                });

                // Interceptar también las peticiones del Service Worker
                ServiceWorkerController.getInstance()
                    .setServiceWorkerClient(new ServiceWorkerClient() {
                        @Override
                        public WebResourceResponse shouldInterceptRequest(
                                WebResourceRequest request) {
                            // Service Worker fetches do not go through the WebViewClient, so the
                            // same capture has to run here as well.
                            captureYouTubeStreamUrl(request.getUrl().toString());
                            return null; // null = continuar con la petición normal
                        }
                    });
            }
        } catch (Exception ignored) {}

        startAudioService();
        requestNotificationPermission();
        requestBatteryOptimizationExemption();
        acquireWakeLock();

        keepAliveHandler = new Handler(Looper.getMainLooper());

        // Handoff de audio al apagar pantalla.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter only matches SCREEN_OFF; this check guards against any other action.
                if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;

                // The static playback fields are read once into locals, so the check and the
                // intent below use the same values.
                String videoId   = AudioBackgroundPlugin.currentVideoId;
                long   positionMs = AudioBackgroundPlugin.currentPositionMs;
                boolean playing  = AudioBackgroundPlugin.currentIsPlaying;
                Log.d("SYLERIA", "[SCREEN_OFF] videoId=" + videoId
                    + " playing=" + playing
                    + " exoActive=" + AudioService.exoSessionActive
                    + " nativePlaying=" + AudioService.nativeIsPlaying
                    + " nativePreparing=" + AudioService.nativePreparing);

                // Handoff solo si hay vídeo en marcha y ningún motor nativo
                // está ya reproduciendo o preparándose.
                if (!playing || videoId == null || videoId.isEmpty()
                        || AudioService.exoSessionActive
                        || AudioService.nativeIsPlaying || AudioService.nativePreparing) {
                    Log.w("SYLERIA", "[SCREEN_OFF] Skip: playing=" + playing
                        + " videoId=" + videoId
                        + " exoActive=" + AudioService.exoSessionActive);
                    return;
                }

                // Se lanza como foreground service en Android 8+.
                try {
                    // The service receives the video id and position; for example, videoId "abc"
                    // with positionMs 83000 asks for native playback from 1:23.
                    Intent svc = new Intent(context, AudioService.class);
                    svc.setAction("com.syleria.app.ACTION_PLAY_NATIVE");
                    svc.putExtra("videoId", videoId);
                    svc.putExtra("positionMs", positionMs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A service started this way must call startForeground within a few
                        // seconds.
                        context.startForegroundService(svc);
                    } else {
                        context.startService(svc);
                    }
                    Log.d("SYLERIA", "[SCREEN_OFF] Handoff enviat: " + videoId + " @ " + positionMs + "ms");
                } catch (Exception e) {
                    // On failure the error is only logged, and web playback carries on unchanged.
                    Log.e("SYLERIA", "[SCREEN_OFF] Error startForegroundService: " + e.getMessage());
                }
            }
        };
        // Registered at runtime because SCREEN_OFF is not delivered to receivers declared in the
        // manifest.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // The callback is enabled (true) and tied to this activity's lifecycle, so every back
        // press is routed to handleAppBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleAppBack();
            }
        });
    }

    /**
     * Delega al JS (_navBack); si no lo gestiona, la app pasa a segundo plano
     * con moveTaskToBack.
     */
    private void handleAppBack() {
        // evaluateJavascript returns the JS result JSON-encoded, so a return of "handled" arrives
        // with quotes; contains() matches it where equals() would not. Any other value, such as
        // 'exit', null, or a page without _navBack, sends the task to the background.
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                webView.evaluateJavascript(
                    "(function(){ try { if (window._navBack) { return String(window._navBack()); } } catch(e) {} return 'exit'; })();",
                    result -> {
                        if (result == null || !result.contains("handled")) {
                            try { moveTaskToBack(true); } catch (Exception ignored) {}
                        }
                    }
                );
                // The callback runs asynchronously, so return here to avoid moving the task back
                // before JS has answered.
                return;
            }
        } catch (Exception ignored) {}
        // Reached when there is no WebView or the lookup threw; there is no JS to ask, so the app
        // goes to the background.
        moveTaskToBack(true);
    }

    // ── Captura de URLs de googlevideo.com interceptadas por WebView ─────────

    /**
     * Captura una URL de googlevideo.com/videoplayback de audio o de vídeo
     * progresivo y la guarda para el vídeo actual si puntúa mejor que la previa.
     */
    private static void captureYouTubeStreamUrl(String url) {
        try {
            // WebView calls this from its network threads, not the UI thread, once for every
            // request, so non-matching URLs return at once.
            if (!url.contains(".googlevideo.com/videoplayback")) return;
            int idx = url.indexOf("itag=");
            if (idx < 0) return;
            // In "...videoplayback?itag=251&mime=..." idx+5 points at "251" and end at the next
            // '&'. If itag is the last parameter, end is -1 and the rest of the string is taken. A
            // non-numeric value throws and is swallowed below.
            int end = url.indexOf('&', idx + 5);
            int itag = Integer.parseInt(end > 0 ? url.substring(idx + 5, end) : url.substring(idx + 5));
            // itag 139–141, 171 and 249–251 count as audio-only streams, and 18 and 22 as
            // progressive streams carrying both audio and video; all other itags are ignored.
            boolean isAudio = (itag >= 139 && itag <= 141) ||
                              (itag >= 249 && itag <= 251) || itag == 171;
            boolean isProgressive = (itag == 18 || itag == 22);
            if (!isAudio && !isProgressive) return;
            // The URL is filed under whichever video id JS last published, so a request that lands
            // right after a track change is stored under the new id.
            String vid = AudioBackgroundPlugin.currentVideoId;
            if (vid == null || vid.isEmpty()) return;
            // Guardar la mejor URL vista según audioItagScore
            String prev = AudioBackgroundPlugin.capturedStreamUrls.get(vid);
            // The URL is replaced only on a strictly higher score, so on a tie the first URL
            // captured for the video is kept.
            if (prev == null || AudioService.audioItagScore(url) > AudioService.audioItagScore(prev)) {
                AudioBackgroundPlugin.capturedStreamUrls.put(vid, url);
                Log.d("SYLERIA", "[CAPTURE] OK itag=" + itag + " " + vid);
            }
        } catch (Exception ignored) {}
    }

    // ── WebView lifecycle control ─────────────────────────────────────────────

    private void resumeWebView() {
        // Re-enables the WebView and its JS timers; it is called around each lifecycle step that
        // may have paused them.
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
            }
        }
        catch (Exception ignored) {}
    }

    private void startKeepAlive() {
        // Cancels any earlier loop first, so a repeated onPause never leaves two loops ticking.
        stopKeepAlive();
        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                // While an ExoPlayer session is active the native side owns the audio and the
                // WebView is not nudged, but the loop keeps rescheduling so it takes over again
                // when that session ends.
                if (!AudioService.exoSessionActive) {
                    resumeWebView();
                    // Avisar al JS para que mantenga vivo su bucle
                    try {
                        WebView wv = getBridge().getWebView();
                        if (wv != null) wv.evaluateJavascript("(function(){ try { if(window._keepAlive) window._keepAlive(); } catch(e){} })();", null);
                    } catch (Exception ignored) {}
                }
                // The task reschedules itself indefinitely; only stopKeepAlive removes it.
                keepAliveHandler.postDelayed(this, KEEPALIVE_MS);
            }
        };
        // The first tick runs right away rather than after KEEPALIVE_MS.
        keepAliveHandler.post(keepAliveRunnable);
    }

    private void stopKeepAlive() {
        if (keepAliveHandler != null && keepAliveRunnable != null) {
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
            keepAliveRunnable = null;
        }
    }

    // ── Permisos ─────────────────────────────────────────────────────────────

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // A partial lock keeps the CPU running while the screen is off.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Syleria:AudioWakeLock");
                wakeLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    private void requestNotificationPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions there
            // is nothing to request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 4411 is the request code that identifies this request in a permission result
                    // callback.
                    requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 4411);
                }
            }
        } catch (Exception ignored) {}
    }

    private void requestBatteryOptimizationExemption() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The system dialog opens only while the app is not yet exempt, so once the user grants it
        // later launches skip the prompt.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception ignored) {}
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onPause() {
        // The plugin is told about the background first, then the WebView is resumed both before
        // and after super.onPause, in case the base class pauses it.
        AudioBackgroundPlugin.notifyAppBackground();
        resumeWebView();
        super.onPause();
        resumeWebView();
        startKeepAlive();
    }

    @Override
    public void onResume() {
        // The loop stops before super.onResume because the app is visible again and no longer
        // needs the nudges.
        stopKeepAlive();
        super.onResume();
        resumeWebView();
        AudioBackgroundPlugin.notifyAppForeground();
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                // Pequeño retardo antes de avisar al JS de la vuelta a primer plano
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                    wv.evaluateJavascript(
                        "(function(){ try { if (window._onAppForeground) window._onAppForeground(); } catch(e){} })();",
                        null
                    )
                , 400);
            }
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onStop() {
        // As in onPause, the WebView is resumed on both sides of super.onStop, so that stopping
        // the activity does not leave it paused.
        resumeWebView();
        super.onStop();
        resumeWebView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus, for example to a system dialog, also triggers a resume.
        super.onWindowFocusChanged(hasFocus);
        // Al perder el foco, mantener el WebView activo.
        if (!hasFocus) resumeWebView();
    }

    /**
     * super is not called, so a press arriving here is handled once by handleAppBack and not
     * passed on to the dispatcher as well.
     */
    @Override
    public void onBackPressed() {
        // Misma lógica que el OnBackPressedCallback.
        handleAppBack();
    }

    @Override
    public void onDestroy() {
        stopKeepAlive();
        // isHeld is checked because releasing a wake lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (screenReceiver != null) {
            try { unregisterReceiver(screenReceiver); } catch (Exception ignored) {}
        }
        // Stopping the service here also ends any native playback that a screen-off handoff
        // started.
        stopAudioService();
        super.onDestroy();
    }

    // ── AudioService ─────────────────────────────────────────────────────────

    private void startAudioService() {
        // From Android 8 the service is started as a foreground service, which must promote itself
        // with a notification shortly after it starts.
        try {
            Intent serviceIntent = new Intent(this, AudioService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception ignored) {}
    }

    private void stopAudioService() {
        try {
            stopService(new Intent(this, AudioService.class));
        } catch (Exception ignored) {}
    }
}
