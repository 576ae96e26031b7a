/*
 * Carries game packets between a host and a guest over the signaling channel rather than a direct
 * link. Outgoing bytes are Base64-wrapped in JSON relay-data messages and sent in order on one
 * daemon thread. Each send is either reliable with retries, or a per-stream latest value that
 * replaces any unsent one. A poll thread started by start() fetches events for the local role,
 * hands decoded payloads to the listener and adapts its rate to recent traffic. It closes the
 * session on a remote close or a minute of peer silence, and close stops both threads once and
 * notifies the peer.
 */
package com.pelririo.nelkanoandroid.multiplayer;

import android.util.Base64;
import android.util.Log;

import com.pelririo.nelkano.online.session.OnlineTransport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class HttpPollingGameLinkSession implements GameLinkTransport {
    private static final String TAG = "NelkanoGameLink";
    private static final String TYPE_DATA = "relay-data";
    private static final String TYPE_CLOSE = "relay-close";
    private static final long IDLE_POLL_INTERVAL_MS = 150L;
    private static final long ACTIVE_POLL_INTERVAL_MS = 50L;
    private static final long ACTIVE_POLL_WINDOW_MS = 750L;
    /**
     * The silence timeout starts counting only after at least one packet has arrived.
     */
    static final long PEER_SILENCE_TIMEOUT_MS = 60_000L;
    private static final long[] SEND_RETRY_DELAYS_MS = {250L, 500L, 1_000L};
    /**
     * Reliable sends get one try plus one retry per delay: 4 attempts, with 250, 500 and 1_000 ms
     * pauses between them. Replaceable sends get a single attempt, because a newer value
     * supersedes them anyway.
     */
    private static final int RELIABLE_SEND_ATTEMPTS = 1 + SEND_RETRY_DELAYS_MS.length;
    private static final int REPLACEABLE_SEND_ATTEMPTS = 1;

    private final String localTarget;
    private final String remoteTarget;
    private final String localRole;
    private final GameSignaling signaling;
    private final OnlineTransport.Listener listener;
    private final ExecutorService sendExecutor;
    private final long startedAtMs = System.currentTimeMillis();
    /**
     * Starts true, so send, sendLatest and close all return early until start() runs.
     */
    private final AtomicBoolean closed = new AtomicBoolean(true);
    /**
     * Keeps at most one latest-value drain task queued or running at a time.
     */
    private final AtomicBoolean latestSendScheduled = new AtomicBoolean(false);
    private final AtomicLong latestEnqueueOrder = new AtomicLong();
    /**
     * Holds one pending payload per stream name; a new sendLatest on the same stream replaces the
     * unsent one.
     */
    private final ConcurrentHashMap<String, LatestPayload> latestPayloads = new ConcurrentHashMap<>();
    private Thread pollThread;
    private volatile long cursor;
    /**
     * Read and written only inside sendPacket, which runs only on the single send thread.
     */
    private long sequence;
    private volatile String state = "idle";
    private volatile long connectedAtMs;
    private volatile long lastPacketAtMs;
    private volatile long lastLocalActivityAtMs;
    private volatile long firstPacketAtMs;
    private volatile long sentPackets;
    private volatile long sentBytes;
    private volatile long receivedPackets;
    private volatile long receivedBytes;
    private volatile long sequenceGaps;
    private volatile long lastSentSequence;
    private volatile long lastReceivedSequence;
    private volatile long invalidPackets;
    private volatile long signalingPolls;
    private volatile long signalingEvents;

    public HttpPollingGameLinkSession(
            final String role,
            final GameSignaling signaling,
            final OnlineTransport.Listener listener
    ) {
        this(role, signaling, listener, 0L);
    }

    public HttpPollingGameLinkSession(
            final String role,
            final GameSignaling signaling,
            final OnlineTransport.Listener listener,
            final long initialCursor
    ) {
        this.localRole = normalizeRole(role);
        this.localTarget = localRole;
        // Any role other than guest is treated as host, and the remote target is always the
        // opposite role.
        this.remoteTarget = "host".equals(localTarget) ? "guest" : "host";
        this.signaling = signaling;
        this.listener = listener;
        cursor = Math.max(0L, initialCursor);
        // One thread runs every send in submission order, so reliable and latest sends share one
        // sequence counter without locking.
        sendExecutor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(
                    runnable,
                    "nelkano-game-http-send-" + localRole
            );
            thread.setDaemon(true);
            return thread;
        });
    }

    public void start() {
        // Proceeds only while closed is true and flips it to false, so two concurrent calls cannot
        // start two poll threads.
        if (!closed.compareAndSet(true, false)) return;
        // Marks when polling began, not when the peer was first heard from; the silence timeout
        // uses lastPacketAtMs instead.
        connectedAtMs = System.currentTimeMillis();
        lastLocalActivityAtMs = connectedAtMs;
        setState("http-open");
        if (listener != null) listener.onOpen();
        pollThread = new Thread(this::pollLoop, "nelkano-game-http-relay-" + localRole);
        pollThread.start();
    }

    @Override
    public boolean isOpen() {
        return !closed.get();
    }

    @Override
    public boolean send(final byte[] payload) {
        if (payload == null || payload.length == 0 || closed.get()) return false;
        // The copy is taken before queuing, so later changes to the caller's array do not alter
        // the queued bytes.
        final byte[] copy = payload.clone();
        lastLocalActivityAtMs = System.currentTimeMillis();
        try {
            // True means queued, not delivered; a send that fails every attempt is only logged.
            sendExecutor.execute(() -> sendPacket(copy, RELIABLE_SEND_ATTEMPTS));
            return true;
        } catch (final RejectedExecutionException ex) {
            return false;
        }
    }

    @Override
    public boolean sendLatest(final byte[] payload) {
        return sendLatest("default", payload);
    }

    @Override
    public boolean sendLatest(final String stream, final byte[] payload) {
        if (payload == null || payload.length == 0 || closed.get()) return false;
        // Recording local activity shortens the poll interval while this side is sending.
        lastLocalActivityAtMs = System.currentTimeMillis();
        final LatestPayload latest = new LatestPayload(
                latestEnqueueOrder.incrementAndGet(),
                payload.clone()
        );
        // A null stream shares the default slot.
        latestPayloads.put(stream == null ? "default" : stream, latest);
        scheduleLatestSend();
        return true;
    }

    @Override
    public void close(final String reason) {
        if (!closed.compareAndSet(false, true)) return;
        final String safeReason = reason == null ? "closed" : reason;
        // The close notice goes out on its own thread, so close never waits on the network, even
        // when called from the poll thread; any failure is dropped.
        new Thread(() -> {
            try {
                signaling.send(remoteTarget, TYPE_CLOSE, new JSONObject()
                        .put("reason", safeReason));
            } catch (final Exception ignored) {
            }
        }, "nelkano-game-http-close-" + localRole).start();
        if (pollThread != null) pollThread.interrupt();
        // shutdownNow interrupts a send that is pausing between retries and discards queued sends.
        sendExecutor.shutdownNow();
        latestPayloads.clear();
        if (listener != null) listener.onClosed(safeReason);
    }

    @Override
    public GameLinkStats stats() {
        // connectMs is the time from construction to start().
        final long connectMs = connectedAtMs > 0L
                ? Math.max(0L, connectedAtMs - startedAtMs)
                : 0L;
        // The RTT, delay and buffered-byte fields are zero because this transport measures none of
        // them; the ICE fields report http and relay.
        return new GameLinkStats(
                startedAtMs,
                connectedAtMs,
                connectMs,
                sentPackets,
                sentBytes,
                receivedPackets,
                receivedBytes,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                lastSentSequence,
                lastReceivedSequence,
                sequenceGaps,
                firstPacketAtMs,
                lastPacketAtMs,
                invalidPackets,
                signalingPolls,
                signalingEvents,
                0L,
                state,
                "http",
                "relay"
        );
    }

    private void pollLoop() {
        while (!closed.get()) {
            // Checked before polling, so a session that has gone quiet closes without another
            // round trip.
            if (peerSilenceTimedOut()) {
                close("remote timed out");
                return;
            }
            try {
                final GameSignaling.PollResult result =
                        signaling.poll(localTarget, cursor);
                signalingPolls++;
                // The cursor only moves forward, taking the larger of the server cursor and each
                // event id, so the next poll skips events already handled.
                cursor = Math.max(cursor, result.cursor);
                signalingEvents += result.events.size();
                for (final GameSignaling.Event event : result.events) {
                    cursor = Math.max(cursor, event.id);
                    if (TYPE_DATA.equals(event.type)) {
                        handleData(event.payload);
                    } else if (TYPE_CLOSE.equals(event.type)) {
                        // Events after a close in the same batch are not processed.
                        close("remote closed");
                        return;
                    }
                }
                if (peerSilenceTimedOut()) {
                    close("remote timed out");
                    return;
                }
                // A successful poll clears the wait state left by an earlier failure.
                if ("http-wait".equals(state)) setState("http-open");
                Thread.sleep(pollIntervalMs(
                        System.currentTimeMillis(),
                        lastPacketAtMs,
                        lastLocalActivityAtMs
                ));
            } catch (final InterruptedException ignored) {
                // Restores the interrupt flag set by close() and leaves the loop.
                Thread.currentThread().interrupt();
                return;
            } catch (final Exception ex) {
                Log.w(TAG, localRole + " http poll failed", ex);
                // Any poll error reports a waiting state and backs off 800 ms; the loop keeps
                // running until closed.
                setState("http-wait");
                try {
                    Thread.sleep(800L);
                } catch (final InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private boolean peerSilenceTimedOut() {
        return peerSilenceTimedOut(System.currentTimeMillis(), lastPacketAtMs);
    }

    /**
     * Never times out before a first packet arrives. Example: last packet at 10_000 and now 70_000
     * gives 60_000, which reaches the limit and times out.
     */
    static boolean peerSilenceTimedOut(final long nowMs, final long lastPacketAtMs) {
        return lastPacketAtMs > 0L
                && nowMs - lastPacketAtMs >= PEER_SILENCE_TIMEOUT_MS;
    }

    static long pollIntervalMs(
            final long nowMs,
            final long lastPacketAtMs,
            final long lastLocalActivityAtMs
    ) {
        // Polls every 50 ms within 750 ms of the latest received packet or local send, otherwise
        // every 150 ms. With activity at 400 and now 1_000, the gap is 600 ms and the result is
        // 50; at now 1_200 the gap is 800 ms and the result is 150. With no activity yet, both
        // times are zero and the idle rate applies.
        final long lastActiveAtMs = Math.max(lastPacketAtMs, lastLocalActivityAtMs);
        return lastActiveAtMs > 0L
                && nowMs - lastActiveAtMs <= ACTIVE_POLL_WINDOW_MS
                ? ACTIVE_POLL_INTERVAL_MS
                : IDLE_POLL_INTERVAL_MS;
    }

    private void handleData(final JSONObject packet) {
        try {
            // A missing sequence reads as 0, and a missing body decodes to an empty array, which
            // counts as invalid.
            final long incomingSequence = packet.optLong("sequence", 0L);
            final byte[] payload = Base64.decode(
                    packet.optString("body", ""),
                    Base64.DEFAULT
            );
            if (payload.length == 0) {
                invalidPackets++;
                return;
            }
            receivedPackets++;
            receivedBytes += payload.length;
            final long nowMs = System.currentTimeMillis();
            if (firstPacketAtMs == 0L) firstPacketAtMs = nowMs;
            lastPacketAtMs = nowMs;
            // A gap is any sequence other than the previous one plus one, counted once per packet
            // rather than per missing number. After 5, receiving 8 adds one gap, and a repeated 5
            // also adds one; the very first packet never counts.
            if (lastReceivedSequence > 0L
                    && incomingSequence != lastReceivedSequence + 1L) {
                sequenceGaps++;
            }
            lastReceivedSequence = incomingSequence;
            if (listener != null) listener.onPacket(payload);
        } catch (final Exception ignored) {
            // Malformed Base64 and any exception thrown by the listener end up here and count as
            // invalid.
            invalidPackets++;
        }
    }

    private void scheduleLatestSend() {
        // If a drain is already queued, it picks up the new entry, or its finally block
        // reschedules one that does.
        if (closed.get() || !latestSendScheduled.compareAndSet(false, true)) return;
        try {
            sendExecutor.execute(this::sendLatestPayload);
        } catch (final RejectedExecutionException ex) {
            // Clears the flag when the executor is shut down, so the guard does not stay set.
            latestSendScheduled.set(false);
        }
    }

    private void sendLatestPayload() {
        try {
            final Map<String, LatestPayload> drained = new LinkedHashMap<>(latestPayloads);
            // Remove only the entries taken here; newer replacements stay queued.
            for (final Map.Entry<String, LatestPayload> entry : drained.entrySet()) {
                latestPayloads.remove(entry.getKey(), entry.getValue());
            }
            // Streams are sent in the order their current values were enqueued.
            for (final LatestPayload latest : orderedLatestPayloads(drained)) {
                if (closed.get()) return;
                sendPacket(latest.payload, REPLACEABLE_SEND_ATTEMPTS);
            }
        } finally {
            latestSendScheduled.set(false);
            // Entries added while this drain ran trigger another drain, so no latest value is left
            // waiting after the flag resets.
            if (!latestPayloads.isEmpty()) scheduleLatestSend();
        }
    }

    static List<LatestPayload> orderedLatestPayloads(
            final Map<String, LatestPayload> payloads
    ) {
        final List<LatestPayload> ordered = new ArrayList<>(payloads.values());
        // Sorting by enqueue order makes the send order independent of the map's iteration order.
        ordered.sort(Comparator.comparingLong(payload -> payload.order));
        return ordered;
    }

    private boolean sendPacket(final byte[] payload, final int maxAttempts) {
        if (closed.get()) return false;
        // The sequence advances only after a successful send. Every retry of this packet carries
        // the same number, and a packet that fails all attempts leaves its number for the next
        // packet.
        final long nextSequence = sequence + 1L;
        final JSONObject packet;
        try {
            packet = new JSONObject()
                    .put("sequence", nextSequence)
                    .put("timestampMs", System.currentTimeMillis())
                    .put("body", Base64.encodeToString(payload, Base64.NO_WRAP));
        } catch (final Exception ex) {
            error("Could not encode HTTP relay packet");
            return false;
        }
        // Makes at least one attempt, even when maxAttempts is zero or negative.
        final int attempts = Math.max(1, maxAttempts);
        for (int attempt = 0; attempt < attempts; attempt++) {
            if (closed.get()) return false;
            try {
                signaling.send(remoteTarget, TYPE_DATA, packet);
                sequence = nextSequence;
                lastSentSequence = nextSequence;
                sentPackets++;
                sentBytes += payload.length;
                if ("http-wait".equals(state)) setState("http-open");
                return true;
            } catch (final Exception ex) {
                if (closed.get()) return false;
                Log.w(
                        TAG,
                        localRole + " http send failed attempt=" + (attempt + 1),
                        ex
                );
                if (!"http-wait".equals(state)) setState("http-wait");
                // There is no pause after the last attempt, and a pause cut short by close ends
                // the send.
                if (attempt + 1 < attempts && !sleepBeforeRetry(attempt)) return false;
            }
        }
        return false;
    }

    private boolean sleepBeforeRetry(final int attempt) {
        // Attempt 0 waits 250 ms, attempt 1 waits 500 ms and attempt 2 waits 1_000 ms; any higher
        // index reuses the last delay.
        final long delayMs = SEND_RETRY_DELAYS_MS[
                Math.min(attempt, SEND_RETRY_DELAYS_MS.length - 1)
        ];
        try {
            Thread.sleep(delayMs);
            // Returns false if the session closed during the pause, so no further attempt is made.
            return !closed.get();
        } catch (final InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void setState(final String nextState) {
        final String safeState = nextState == null ? "" : nextState;
        // The listener hears only real changes, so repeated failures do not emit repeated
        // http-wait states.
        if (safeState.equals(state)) return;
        state = safeState;
        if (listener != null) listener.onState(state);
    }

    private void error(final String message) {
        // Errors after close are not reported.
        if (closed.get()) return;
        Log.w(TAG, localRole + " error=" + message);
        if (listener != null) {
            listener.onError(message == null ? "HTTP relay error" : message);
        }
    }

    private static String normalizeRole(final String role) {
        return "guest".equalsIgnoreCase(role) ? "guest" : "host";
    }

    /**
     * A pending replaceable payload, paired with the counter value that orders it among streams.
     */
    static final class LatestPayload {
        final long order;
        final byte[] payload;

        LatestPayload(final long order, final byte[] payload) {
            this.order = order;
            this.payload = payload == null ? new byte[0] : payload;
        }
    }
}
