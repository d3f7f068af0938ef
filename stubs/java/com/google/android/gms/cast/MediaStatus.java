// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// the TV player's state at one moment, and why it is idle.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_ERROR = 4;

    private final int estat;
    private final int motiu;

    public MediaStatus(int playerState, int idleReason) {
        estat = playerState;
        motiu = idleReason;
    }

    public int getPlayerState() { return estat; }

    public int getIdleReason() { return motiu; }
}
