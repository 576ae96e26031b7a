/*
 * Immutable snapshot of link metrics, with timings in milliseconds. It also has helpers that turn
 * the packet counters into rates over the time since connection. Null state strings become empty,
 * so readers need no null checks on them. Both rate helpers go through connectedForMs, which
 * reports zero until a connection time has been set.
 */
package com.pelririo.nelkanoandroid.multiplayer;

public final class GameLinkStats {
    public final long startedAtMs;
    public final long connectedAtMs;
    public final long connectMs;
    public final long sentPackets;
    public final long sentBytes;
    public final long receivedPackets;
    public final long receivedBytes;
    public final long lastRttMs;
    public final long rttP50Ms;
    public final long maxRttMs;
    public final long lastPacketDelayMs;
    public final long packetDelayP50Ms;
    public final long maxPacketDelayMs;
    public final long lastSentSequence;
    public final long lastReceivedSequence;
    public final long sequenceGaps;
    public final long firstPacketAtMs;
    public final long lastPacketAtMs;
    public final long invalidPackets;
    public final long signalingPolls;
    public final long signalingEvents;
    public final long bufferedBytes;
    public final String connectionState;
    public final String iceState;
    public final String localCandidateTypes;

    public GameLinkStats(
            final long startedAtMs,
            final long connectedAtMs,
            final long connectMs,
            final long sentPackets,
            final long sentBytes,
            final long receivedPackets,
            final long receivedBytes,
            final long lastRttMs,
            final long rttP50Ms,
            final long maxRttMs,
            final long lastPacketDelayMs,
            final long packetDelayP50Ms,
            final long maxPacketDelayMs,
            final long lastSentSequence,
            final long lastReceivedSequence,
            final long sequenceGaps,
            final long firstPacketAtMs,
            final long lastPacketAtMs,
            final long invalidPackets,
            final long signalingPolls,
            final long signalingEvents,
            final long bufferedBytes,
            final String connectionState,
            final String iceState,
            final String localCandidateTypes
    ) {
        this.startedAtMs = startedAtMs;
        this.connectedAtMs = connectedAtMs;
        this.connectMs = connectMs;
        this.sentPackets = sentPackets;
        this.sentBytes = sentBytes;
        this.receivedPackets = receivedPackets;
        this.receivedBytes = receivedBytes;
        this.lastRttMs = lastRttMs;
        this.rttP50Ms = rttP50Ms;
        this.maxRttMs = maxRttMs;
        this.lastPacketDelayMs = lastPacketDelayMs;
        this.packetDelayP50Ms = packetDelayP50Ms;
        this.maxPacketDelayMs = maxPacketDelayMs;
        this.lastSentSequence = lastSentSequence;
        this.lastReceivedSequence = lastReceivedSequence;
        this.sequenceGaps = sequenceGaps;
        this.firstPacketAtMs = firstPacketAtMs;
        this.lastPacketAtMs = lastPacketAtMs;
        this.invalidPackets = invalidPackets;
        this.signalingPolls = signalingPolls;
        this.signalingEvents = signalingEvents;
        this.bufferedBytes = bufferedBytes;
        this.connectionState = connectionState == null ? "" : connectionState;
        this.iceState = iceState == null ? "" : iceState;
        this.localCandidateTypes = localCandidateTypes == null ? "" : localCandidateTypes;
    }

    /**
     * Returns zero when connectedAtMs is unset (zero or negative). It also clamps to zero when
     * nowMs is earlier than connectedAtMs, for example after the clock steps backwards.
     */
    public long connectedForMs(final long nowMs) {
        if (connectedAtMs <= 0L) return 0L;
        return Math.max(0L, nowMs - connectedAtMs);
    }

    /**
     * Integer packets per second over the connected duration, truncated: 250 packets over 5_000 ms
     * gives 250 * 1000 / 5000 = 50, and 3 packets over 400 ms gives 7. A zero duration returns 0
     * instead of dividing by zero.
     */
    public long sentPacketsPerSecond(final long nowMs) {
        final long durationMs = connectedForMs(nowMs);
        if (durationMs <= 0L) return 0L;
        return sentPackets * 1000L / durationMs;
    }

    /**
     * Same calculation as sentPacketsPerSecond, applied to the received counter.
     */
    public long receivedPacketsPerSecond(final long nowMs) {
        final long durationMs = connectedForMs(nowMs);
        if (durationMs <= 0L) return 0L;
        return receivedPackets * 1000L / durationMs;
    }
}
