package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' OAuth scope (Play services are not on Maven Central): the scope's
 * URI, as the app names it when it asks for Google Drive access.
 */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        if (scopeUri == null || scopeUri.trim().isEmpty()) throw new IllegalArgumentException("scopeUri must not be empty");
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
