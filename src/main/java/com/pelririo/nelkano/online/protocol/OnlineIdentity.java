/*
 * Holds who a player is and which game they have loaded, replacing each null string with an empty
 * one. Lengths are not limited here; the presence parser enforces those limits before it builds an
 * instance.
 */
package com.pelririo.nelkano.online.protocol;

/** Player identity and currently loaded game metadata. */
public final class OnlineIdentity {
    public final String peerId;
    public final String displayName;
    public final String system;
    public final String romName;
    public final String romHash;

    public OnlineIdentity(String peerId, String displayName, String system, String romName, String romHash) {
        this.peerId = safe(peerId);
        this.displayName = safe(displayName);
        this.system = safe(system);
        this.romName = safe(romName);
        this.romHash = safe(romHash);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
