/*
 * Records the most recent presence seen from one peer and when it arrived; the presence is stored
 * as given, even when it is null.
 */
package com.pelririo.nelkano.online.protocol;

/** Last known player state known by this device. */
public final class OnlinePeer {
    public final String peerId;
    public final OnlinePresence presence;
    public final long lastSeenAtMs;

    public OnlinePeer(String peerId, OnlinePresence presence, long lastSeenAtMs) {
        this.peerId = peerId == null ? "" : peerId;
        this.presence = presence;
        this.lastSeenAtMs = lastSeenAtMs <= 0L ? System.currentTimeMillis() : lastSeenAtMs;
    }

    /**
     * The comparison is strictly greater, so a peer seen at 5000 with a max age of 5000 is still
     * fresh at 10000.
     */
    public boolean isStale(long nowMs, long maxAgeMs) {
        return nowMs - lastSeenAtMs > maxAgeMs;
    }
}
