// Stand-in for the Google Cast SDK (part of Google Play services, which these machines lack):
// told when a session with the stand-in TV starts, is suspended, resumes and ends.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);

    void onSessionSuspended(T session, int reason);

    void onSessionResumed(T session, boolean wasSuspended);
}
