/*
 * Holds a remote peer's latest presence and the local time it was last heard from; isStale reports
 * when that age exceeds a timeout.
 */
package com.pelririo.nelkanoandroid.online;

public final class OnlinePeer {
    public final String peerId;
    public final OnlinePresenceState presence;
    public final long lastSeenAtMs;

    public OnlinePeer(String peerId, OnlinePresenceState presence, long lastSeenAtMs) {
        this.peerId = peerId == null ? "" : peerId;
        this.presence = presence;
        this.lastSeenAtMs = lastSeenAtMs <= 0L ? System.currentTimeMillis() : lastSeenAtMs;
    }

    public boolean isStale(long nowMs, long timeoutMs) {
        // Strictly greater: with lastSeen 1,000 and a timeout of 5,000, the peer is stale at 6,001
        // but not at 6,000.
        return nowMs - lastSeenAtMs > timeoutMs;
    }
}
