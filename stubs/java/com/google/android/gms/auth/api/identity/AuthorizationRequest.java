// Stand-in for Play services' AuthorizationRequest; see the class comment.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' AuthorizationRequest: the scopes the app asks the user to grant. */
public final class AuthorizationRequest {
    final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Scope> scopes = new ArrayList<>();

        public Builder setRequestedScopes(List<Scope> scopes) {
            this.scopes = scopes == null ? new ArrayList<>() : new ArrayList<>(scopes);
            return this;
        }

        public AuthorizationRequest build() {
            if (scopes.isEmpty()) throw new IllegalArgumentException("requestedScopes cannot be null or empty");
            return new AuthorizationRequest(scopes);
        }
    }
}
