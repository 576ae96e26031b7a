// Stand-in for Play services' Identity; see the class comment.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

/** Stand-in for Play services' Identity entry point: hands out the stand-in AuthorizationClient. */
public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient();
    }
}
