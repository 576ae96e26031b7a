// Stand-in for Play services' AuthorizationResult; see the class comment.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/**
 * Stand-in for Play services' AuthorizationResult. The stand-in grants at once, so a result never
 * needs a resolution (no account picker): it carries the access token.
 */
public final class AuthorizationResult {
    private final String accessToken;

    AuthorizationResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean hasResolution() {
        return false;
    }

    /** Null: there is never a consent screen to launch. */
    public PendingIntent getPendingIntent() {
        return null;
    }
}
