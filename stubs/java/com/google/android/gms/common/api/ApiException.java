// Stand-in for Google Sign-In (Google Play services, which these machines lack): a failed
// Play-services call with its status code (12501: the user cancelled sign-in).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Play services takes a Status here.
     */
    public ApiException(int statusCode) {
        super(statusCode + ": " + (statusCode == 12501 ? "sign in cancelled" : "sign in failed"));
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
