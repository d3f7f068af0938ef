// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// starts a session when the stand-in TV's route is selected and ends it when it is unselected.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private final Context ctx;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> escoltes = new ArrayList<>();
    private CastSession actual;

    SessionManager(Context ctx) { this.ctx = ctx; }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> l, Class<T> cls) {
        // cls is ignored; the SDK only reports sessions of that class.
        escoltes.add((SessionManagerListener<CastSession>) l);
    }

    public CastSession getCurrentCastSession() { return actual; }

    /** Unselects the TV's route, which ends the session (on the main thread, as MediaRouter wants). */
    public void endCurrentSession(boolean stopCasting) {
        // stopCasting is ignored; in the SDK false keeps the receiver playing.
        h.post(() -> {
            if (actual == null) return;
            MediaRouter.getInstance(ctx).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
            acaba();
        });
    }

    /**
     * The link to the TV drops for a moment and comes back (as when Wi-Fi blinks): the session is
     * suspended, then resumed, and the TV sends its status again.
     */
    public void interromp() {
        CastSession s = actual;
        if (s == null) return;
        s.connectada = false;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(escoltes)) l.onSessionSuspended(s, 0);
        h.post(() -> {
            if (actual != s) return;
            s.connectada = true;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(escoltes)) l.onSessionResumed(s, true);
            s.getRemoteMediaClient().requestStatus();
        });
    }

    /** The route was selected: the TV answers a moment later. */
    void inicia(CastDevice aparell) {
        acaba();
        CastSession s = new CastSession(UUID.randomUUID().toString(), aparell);
        actual = s;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(escoltes)) l.onSessionStarting(s);
        h.post(() -> {
            if (actual != s) return;
            s.connectada = true;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(escoltes)) l.onSessionStarted(s, s.id);
        });
    }

    void acaba() {
        CastSession s = actual;
        if (s == null) return;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(escoltes)) l.onSessionEnding(s);
        actual = null;
        s.tanca();
        for (SessionManagerListener<CastSession> l : new ArrayList<>(escoltes)) l.onSessionEnded(s, 0);
    }
}
