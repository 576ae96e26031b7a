/*
 * Bundles the four parts of one player's advertisement with an update time, substituting a default
 * for any null part so all four are non-null.
 */
package com.pelririo.nelkano.online.protocol;

/**
 * Everything one device advertises about its player, grouped into identity, location,
 * appearance and activity.
 */
public final class OnlinePresence {
    public final OnlineIdentity identity;
    public final OnlineLocation location;
    public final OnlineAppearance appearance;
    public final OnlineActivity activity;
    public final long updatedAtMs;

    public OnlinePresence(OnlineIdentity identity, OnlineLocation location, OnlineAppearance appearance,
            OnlineActivity activity, long updatedAtMs) {
        this.identity = identity == null ? new OnlineIdentity("", "", "", "", "") : identity;
        // The default location uses the same fallbacks as the presence parser: centre 0.5, screen
        // y 0.55, direction 2, and -1 for the map, tile and world fields.
        this.location = location == null ? new OnlineLocation(0.5f, 0.5f, "", -1, -1, -1, -1, 2,
                0.5f, 0.55f, -1, -1) : location;
        this.appearance = appearance == null ? new OnlineAppearance("", "", 0, 0, "", 0, 0) : appearance;
        this.activity = activity == null ? new OnlineActivity("", false) : activity;
        this.updatedAtMs = updatedAtMs <= 0L ? System.currentTimeMillis() : updatedAtMs;
    }

    /**
     * Returns a copy with a new status and the current time, keeping the battle-screen flag and
     * all other parts.
     */
    public OnlinePresence withStatus(String status) {
        return new OnlinePresence(identity, location, appearance,
                new OnlineActivity(status, activity.battleScreen), System.currentTimeMillis());
    }
}
