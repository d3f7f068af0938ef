package com.syleria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;
import com.syleria.stubs.YoutubeStandIn;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page's part, under Robolectric as the host: starts the app as the launcher does, sends
 * Capacitor messages to the bridge as the page's JavaScript does, and keeps every reply and event
 * that comes back. Services the app starts, and its own activities started for a result, are run
 * here as Android would run them.
 */
public final class WebPage implements AutoCloseable {
    /**
     * Replies and events reach the page as scripts of exactly this shape; receive() parses only
     * those.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Static because the shadow WebView has no reference to a page; one page at a time, and
     * close() clears it.
     */
    private static volatile WebPage current;

    /** What the page answers to a script that expects a value, by a part of that script. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Every script the app evaluated in the page, in order. */
    public final Deque<String> scripts = new java.util.concurrent.ConcurrentLinkedDeque<>();
    /** Called with each reply and each event as it arrives (the start runner prints them). */
    public volatile Consumer<String> echo;

    private final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    private final Map<String, String> listeners = new ConcurrentHashMap<>();
    private final Map<String, Deque<JSONObject>> events = new ConcurrentHashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new ConcurrentHashMap<>();
    private ActivityController<? extends BridgeActivity> controller;
    private YoutubeStandIn youtube;
    /**
     * callbackIds start at 1 and are never reused within a page, so each reply belongs to one
     * caller.
     */
    private int nextId = 1;
    private int startId = 1;
    /**
     * Count of recorded broadcasts already delivered; the recorded list only grows, so each is
     * delivered once.
     */
    private int broadcasts = 0;

    /** Starts the app through its launcher entry (the .MainActivity alias) and returns the page. */
    public static WebPage open() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Gives code that asks which WebView package is current an answer under Robolectric.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Android's media provider, which Robolectric lacks
        Robolectric.setupContentProvider(com.syleria.stubs.MediaStoreStandIn.class, "media");
        // a new process: FileProvider's static cache holds no folders of an earlier test
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        WebPage page = new WebPage();
        current = page;
        Context ctx = RuntimeEnvironment.getApplication();
        // The launch intent names the alias; the class to build is its targetActivity, else the
        // activity itself.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        ActivityInfo info = ctx.getPackageManager().getActivityInfo(launch.getComponent(), 0);
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        Class<? extends BridgeActivity> cls = Class.forName(target).asSubclass(BridgeActivity.class);
        page.controller = Robolectric.buildActivity(cls, launch).setup();
        // Twenty milliseconds, so services started while the activity was created are hosted
        // before the page is returned.
        page.run(20);
        return page;
    }

    /** Starts the YouTube stand-in on the WAVs of that folder, points the app at it and opens the page; close() stops it. */
    public static WebPage open(File songs) throws Exception {
        YoutubeStandIn youtube = new YoutubeStandIn(songs);
        System.setProperty("syleria.youtube", youtube.base());
        WebPage page = open();
        page.youtube = youtube;
        return page;
    }

    /** The YouTube stand-in open(File) started (closing it early is fine), or null. */
    public YoutubeStandIn youtube() { return youtube; }

    /** A call's options from key/value pairs: options("videoId", id, "positionMs", 0). */
    public static JSONObject options(Object... kv) throws org.json.JSONException {
        JSONObject o = new JSONObject();
        // kv alternates key and value: an odd count throws ArrayIndexOutOfBoundsException, and a
        // key that is not a String throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    public ActivityController<? extends BridgeActivity> controller() { return controller; }

    public BridgeActivity activity() { return controller.get(); }

    public Bridge bridge() { return activity().getBridge(); }

    /** The running instance of a service the app started, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    /** Sends one message as the page does; returns its callbackId. */
    public String send(String pluginId, String method, JSONObject options) throws Exception {
        String id = String.valueOf(nextId++);
        JSONObject msg = new JSONObject()
            .put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
            .put("options", options == null ? new JSONObject() : options).put("type", "message");
        // Marks this callbackId as a subscription, so its later messages count as events, not
        // replies; options must not be null here.
        if ("addListener".equals(method)) listeners.put(id, options.getString("eventName"));
        MessageHandler handler = (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(msg.toString());
        return id;
    }

    /** Calls a plugin method and waits (fake time) for its reply: {success, data | error}. Null if none came. */
    public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        String id = send(pluginId, method, options);
        // Up to 60 s of looper time; remove() leaves no stale reply, and a reply that never came
        // gives null.
        until(() -> replies.containsKey(id), 60_000);
        return replies.remove(id);
    }

    /** Subscribes to an event and waits until the plugin thread has taken the subscription. */
    public void listen(String pluginId, String event) throws Exception {
        send(pluginId, "addListener", new JSONObject().put("eventName", event));
        java.util.concurrent.CountDownLatch taken = new java.util.concurrent.CountDownLatch(1);
        // The bridge runs its tasks in order, so once this one runs the queued addListener has
        // been handled.
        bridge().execute(taken::countDown);
        taken.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The next event of that name (its data), waiting up to fakeMs; null if none came. */
    public JSONObject await(String event, long fakeMs) {
        // Created here as well so a waiter and receive() share one queue; receive() appends under
        // its lock, so reading locks it too.
        Deque<JSONObject> q = events.computeIfAbsent(event, k -> new ArrayDeque<>());
        until(() -> !q.isEmpty(), fakeMs);
        synchronized (q) { return q.pollFirst(); }
    }

    /** Drops the events of that name received so far. */
    public void forget(String event) {
        // A later await() or event makes a fresh queue.
        events.remove(event);
    }

    /** Lets the app run for fakeMs of the looper's clock. */
    public void run(long fakeMs) {
        until(() -> false, fakeMs);
    }

    /**
     * Idles the main looper in 10 ms steps, with a short real sleep so background threads (HTTP,
     * plugin thread) move on, until the condition holds or fakeMs have passed.
     */
    public boolean until(BooleanSupplier condition, long fakeMs) {
        // A real-time cap of 60 s, so a condition that never holds cannot hang a run however large
        // fakeMs is.
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        // Each pass moves the looper 10 ms. With fakeMs 25 the condition is checked at t = 0, 10,
        // 20 and 30, and the looper moves 30 ms in all.
        for (long t = 0; ; t += 10) {
            // Host first, so the condition sees what the hosted services and activities did on
            // this pass.
            hostServices();
            if (condition.getAsBoolean()) return true;
            if (t >= fakeMs || System.nanoTime() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets background threads post to the looper; an interrupt ends the
            // wait as unmet and keeps the flag set.
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
    }

    /**
     * Runs the services the app started or stopped, and the activities of its own that it started
     * for a result, handing that result back; hands each broadcast to the receivers the manifest
     * declares for it (Robolectric delivers only to receivers registered at run time).
     */
    @SuppressWarnings("unchecked")
    private void hostServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        try {
            // Robolectric only records them: the page's activity waits for its result
            Field f = ShadowInstrumentation.class.getDeclaredField("startedActivitiesForResults");
            f.setAccessible(true);
            List<ShadowActivity.IntentForResult> asked =
                (List<ShadowActivity.IntentForResult>) f.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            Context ctx = RuntimeEnvironment.getApplication();
            // Iterates a copy, because handled requests are removed from the recorded list inside
            // the loop.
            for (ShadowActivity.IntentForResult r : new java.util.ArrayList<>(asked)) {
                android.content.pm.ResolveInfo ri = ctx.getPackageManager().resolveActivity(r.intent, 0);
                // Requests for another app's activities stay recorded; only the app's own are run
                // here.
                if (ri == null || !ri.activityInfo.packageName.equals(ctx.getPackageName())) continue;
                asked.remove(r);
                ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), r.intent).setup();
                // The screen has run through setup(); whatever result it set by then goes straight
                // back to the page's activity.
                shadowOf(activity()).receiveResult(r.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
                screen.destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        java.util.List<Intent> sent = app.getBroadcastIntents();
        while (broadcasts < sent.size()) {
            Intent b = sent.get(broadcasts++);
            Context ctx = RuntimeEnvironment.getApplication();
            // A new receiver instance for each broadcast, as with receivers declared in the
            // manifest.
            for (android.content.pm.ResolveInfo r : ctx.getPackageManager().queryBroadcastReceivers(b, 0)) {
                try {
                    ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(ctx, b);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Intent i;
        while ((i = app.getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            // One controller per service class: a second start reuses it and only calls
            // onStartCommand again.
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, c);
            }
            c.withIntent(i).startCommand(0, startId++);
        }
        // Stops are handled after starts, so a service started and stopped on one pass ends
        // destroyed.
        while ((i = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        // ConcurrentHashMap lets entries be removed while its entries are iterated.
        for (Map.Entry<String, ServiceController<? extends Service>> e : services.entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
            }
        }
    }

    static void onScript(String script, ValueCallback<String> callback) {
        WebPage page = current;
        if (page != null) page.receive(script, callback);
    }

    private void receive(String script, ValueCallback<String> callback) {
        scripts.add(script);
        if (script.startsWith(FROM_NATIVE) && script.endsWith(")")) {
            try {
                JSONObject msg = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                String id = msg.optString("callbackId");
                // A callbackId from a subscription marks an event; anything else is a reply, kept
                // until call() takes it.
                String event = listeners.get(id);
                if (event != null) {
                    JSONObject data = msg.optJSONObject("data");
                    Deque<JSONObject> q = events.computeIfAbsent(event, k -> new ArrayDeque<>());
                    // An event without data is queued as an empty object, so await() returns null
                    // only when nothing came.
                    synchronized (q) { q.add(data == null ? new JSONObject() : data); }
                    if (echo != null) echo.accept("event " + event + " " + data);
                } else {
                    replies.put(id, msg);
                    if (echo != null) echo.accept("reply " + msg.optString("methodName") + " " + msg);
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(script, e);
            }
        }
        if (callback != null) {
            String answer = "null";
            // When several keys occur in the script, the one iterated last wins, and map order
            // decides which that is.
            for (Map.Entry<String, String> a : answers.entrySet()) {
                if (script.contains(a.getKey())) answer = a.getValue();
            }
            String value = answer;
            // The callback runs on a later turn of the main looper, after evaluateJavascript has
            // returned.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    @Override
    public void close() {
        try {
            if (controller != null) controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // an activity the test already finished
        }
        // Lets services react to the activity going away before they are destroyed.
        run(20);
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        // After this, scripts from a leftover WebView reach no page.
        current = null;
        if (youtube != null) {
            youtube.close();
            System.clearProperty("syleria.youtube");
        }
    }
}
