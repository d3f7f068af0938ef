// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// the shared Cast entry point. It publishes one stand-in TV ("Sala TV") to the real androidx
// MediaRouter through a MediaRouteProvider; selecting that route starts a CastSession.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

public class CastContext {
    static final String CATEGORIA = "com.google.android.gms.cast.CATEGORY_CAST";
    static final String NOM_TELE = "Sala TV";

    private static CastContext inst;

    private final SessionManager sessions;
    private final MediaRouteSelector selector =
            new MediaRouteSelector.Builder().addControlCategory(CATEGORIA).build();

    /** Must be called on the main thread (MediaRouter's rule). */
    public static synchronized CastContext getSharedInstance(Context ctx) {
        // No OptionsProvider is read here; the SDK throws at this call if the manifest names none.
        if (inst == null) inst = new CastContext(ctx.getApplicationContext());
        return inst;
    }

    private CastContext(Context app) {
        sessions = new SessionManager(app);
        MediaRouter.getInstance(app).addProvider(new Tele(app, sessions));
    }

    public SessionManager getSessionManager() { return sessions; }

    public MediaRouteSelector getMergedSelector() { return selector; }

    /** The stand-in TV, always found: one remote playback route in the Cast category. */
    private static class Tele extends MediaRouteProvider {
        private final SessionManager sessions;

        Tele(Context ctx, SessionManager sessions) {
            super(ctx);
            this.sessions = sessions;
            IntentFilter f = new IntentFilter();
            f.addCategory(CATEGORIA);
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder("sala-tv", NOM_TELE)
                            .setDescription("Stand-in Cast TV")
                            .addControlFilter(f)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                            .setEnabled(true)
                            .build())
                    .build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override public void onSelect() { sessions.inicia(new CastDevice(NOM_TELE)); }

                @Override public void onUnselect(int reason) { sessions.acaba(); }
            };
        }
    }
}
