// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// a connection to the stand-in TV, with its player.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    final String id;
    private final CastDevice aparell;
    private final RemoteMediaClient client = new RemoteMediaClient();
    boolean connectada;

    CastSession(String id, CastDevice aparell) {
        this.id = id;
        this.aparell = aparell;
    }

    public boolean isConnected() { return connectada; }

    public CastDevice getCastDevice() { return aparell; }

    /**
     * Never null, unlike the SDK's when not connected.
     */
    public RemoteMediaClient getRemoteMediaClient() { return client; }

    void tanca() {
        connectada = false;
        client.atura();
    }
}
