// Stand-in for Google Sign-In (Google Play services, which these machines lack): an OAuth scope, by its URI.
package com.google.android.gms.common.api;

public class Scope {
    private final String uri;

    public Scope(String scopeUri) { this.uri = scopeUri; }

    @Override public String toString() { return uri; }
}
