// Stand-in for Play services' AuthorizationClient; see the class comment.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' AuthorizationClient: every request is granted with the stand-in
 * access token (system property nelkano.stubs.googleAccessToken, default
 * "nelkano-stand-in-token"), the one the Google Drive stand-in server accepts.
 */
public final class AuthorizationClient {
    public static final String DEFAULT_ACCESS_TOKEN = "nelkano-stand-in-token";

    AuthorizationClient() {
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (request == null) return Tasks.forException(new IllegalArgumentException("request must not be null"));
        return Tasks.forResult(new AuthorizationResult(accessToken()));
    }

    /** The result an account-picker round trip would hand back: the same grant. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        return new AuthorizationResult(accessToken());
    }

    static String accessToken() {
        return System.getProperty("nelkano.stubs.googleAccessToken", DEFAULT_ACCESS_TOKEN);
    }
}
