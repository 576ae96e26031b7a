/*
 * Holds a player's status text and battle-screen flag, storing a null status as an empty string.
 */
package com.pelririo.nelkano.online.protocol;

/** Player activity state. */
public final class OnlineActivity {
    public final String status;
    public final boolean battleScreen;

    public OnlineActivity(String status, boolean battleScreen) {
        this.status = status == null ? "" : status;
        this.battleScreen = battleScreen;
    }
}
