/*
 * Runs one online session over an OnlineTransport. It turns outgoing presence, game packets and
 * visual assets into UTF-8 JSON messages, and decodes incoming ones for a Listener. Between start
 * and close it keeps a peer table fed by presence messages, a bounded set of seen message ids and
 * the last game sequence per peer and channel, all guarded by one lock. When the transport opens,
 * a heartbeat is scheduled at a 1.5-second interval. It re-sends the local presence and prunes
 * peers against a 60-second timeout. Call bindGameSession before start; closing drops the
 * transport, so a restarted session needs setTransport again.
 */
package com.pelririo.nelkano.online.session;

import com.pelririo.nelkano.online.protocol.NelkanoGamePacket;
import com.pelririo.nelkano.online.protocol.OnlineMessage;
import com.pelririo.nelkano.online.protocol.OnlinePeer;
import com.pelririo.nelkano.online.protocol.OnlinePresence;
import com.pelririo.nelkano.online.protocol.OnlineProtocol;
import com.pelririo.nelkano.online.protocol.OnlineVisualAsset;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NelkanoOnlineSession implements OnlineTransport.Listener {
    public interface Listener {
        void onOnlineOpen();
        void onOnlineStateChanged(String state);
        void onOnlineError(String message);
        void onOnlinePeersChanged(List<OnlinePeer> peers);
        void onOnlineClosed(String reason);
        default void onOnlineGamePacket(NelkanoGamePacket packet) {}
        default void onOnlineVisualAsset(com.pelririo.nelkano.online.protocol.OnlineVisualAsset asset) {}
    }

    /**
     * Heartbeat period; each run re-sends the local presence and prunes stale peers.
     */
    public static final long PRESENCE_INTERVAL_MS = 1_500L;
    /**
     * Passed to OnlinePeer.isStale when pruning the peer table.
     */
    public static final long PEER_TIMEOUT_MS = 60_000L;
    /**
     * Cap on remembered ids; past it the oldest is evicted, so an id repeated after 512 newer ones
     * is accepted again.
     */
    private static final int MAX_RECENT_MESSAGE_IDS = 512;
    /**
     * With start at 10,000, a message stamped 8,000 is accepted and one stamped 7,999 is dropped.
     */
    private static final long SESSION_HISTORY_TOLERANCE_MS = 2_000L;

    /**
     * Guards peers, recentMessageIds, lastGameSequences, heartbeat, scheduler and schedulerClosed.
     */
    private final Object lock = new Object();
    private final Listener listener;
    private final NelkanoClock clock;
    /**
     * Read and written under lock after construction; an owned scheduler is replaced after close.
     */
    private NelkanoScheduler scheduler;
    /**
     * True after finishClose closed an owned scheduler; onOpen then builds a fresh one.
     */
    private boolean schedulerClosed;
    /**
     * When true, finishClose closes the scheduler; a caller-supplied non-null scheduler is never
     * closed here.
     */
    private final boolean ownsScheduler;
    private final Map<String, OnlinePeer> peers = new LinkedHashMap<>();
    private final Set<String> recentMessageIds = new LinkedHashSet<>();
    private final Map<String, Long> lastGameSequences = new LinkedHashMap<>();
    /**
     * Starts true, so the session is inactive until start; every send and callback path checks it
     * first.
     */
    private final AtomicBoolean closed = new AtomicBoolean(true);
    /**
     * Makes onOnlineClosed fire once per run; start resets it.
     */
    private final AtomicBoolean closedNotified = new AtomicBoolean(false);
    /**
     * Empty until bindGameSession; while empty, sendGamePacket returns false for every packet.
     */
    private volatile String gameSessionId = "";

    private volatile OnlineTransport transport;
    private volatile OnlinePresence localPresence;
    private final String localPeerId;
    private volatile long startedAtMs;
    /**
     * Non-null only while a heartbeat is scheduled; onOpen uses this to avoid scheduling a second
     * one.
     */
    private Cancellable heartbeat;

    private NelkanoOnlineSession(
            OnlinePresence localPresence,
            Listener listener,
            NelkanoClock clock,
            NelkanoScheduler scheduler,
            boolean ownsScheduler) {
        this.localPresence = localPresence;
        // Fixed for the object's lifetime; a null presence or empty peer id gets a generated
        // "peer-" id instead.
        this.localPeerId = localPresence != null && !localPresence.identity.peerId.isEmpty()
            ? localPresence.identity.peerId : "peer-" + OnlineMessage.nextId();
        this.listener = listener;
        this.clock = clock == null ? System::currentTimeMillis : clock;
        this.scheduler = scheduler == null ? new ExecutorNelkanoScheduler() : scheduler;
        // A null scheduler is replaced by an owned executor, whatever the flag says.
        this.ownsScheduler = ownsScheduler || scheduler == null;
    }

    public NelkanoOnlineSession(OnlinePresence localPresence, Listener listener) {
        this(localPresence, listener, System::currentTimeMillis, new ExecutorNelkanoScheduler(), true);
    }

    /**
     * The caller keeps ownership of a non-null scheduler, so close leaves it running.
     */
    public NelkanoOnlineSession(
            OnlinePresence localPresence, Listener listener, NelkanoClock clock, NelkanoScheduler scheduler) {
        this(localPresence, listener, clock, scheduler, false);
    }

    public void setTransport(OnlineTransport transport) { this.transport = transport; }

    /** Binds game frames to the lifetime of this session; it must be bound before start(). */
    public void bindGameSession(String sessionId) {
        // Only allowed while closed, so a running session cannot change the session its game
        // frames belong to.
        if (!closed.get()) throw new IllegalStateException("cannot bind a running online session");
        String value = sessionId == null ? "" : sessionId.trim();
        // The id is trimmed first, so "  abc " binds "abc", while blank or over-128-character ids
        // are rejected.
        if (value.isEmpty() || value.length() > 128) throw new IllegalArgumentException("invalid game session id");
        gameSessionId = value;
    }

    public void start() {
        // A second start while running is a no-op.
        if (!closed.compareAndSet(true, false)) return;
        startedAtMs = clock.nowMillis();
        closedNotified.set(false);
        // Clears the previous run's peers, seen ids and sequences so the new run begins empty.
        synchronized (lock) {
            peers.clear();
            recentMessageIds.clear();
            lastGameSequences.clear();
        }
    }

    public void close() { finishClose(true, "online closed"); }

    public String localPeerId() { return localPeerId; }

    public List<OnlinePeer> peers() {
        synchronized (lock) { return new ArrayList<>(peers.values()); }
    }

    public void updatePresence(OnlinePresence presence) {
        // Ignored while closed; otherwise it is stored for later heartbeats and sent at once.
        if (presence == null || closed.get()) return;
        localPresence = presence;
        sendPresence(presence);
    }

    /** Sends a game packet that belongs to the bound session and to the local peer. */
    public boolean sendGamePacket(NelkanoGamePacket packet) {
        // Returns false, sending nothing, unless the packet carries the bound session id and this
        // session's peer id.
        if (packet == null || gameSessionId.isEmpty() || !gameSessionId.equals(packet.sessionId)
                || !localPeerId.equals(packet.peerId)) return false;
        OnlineMessage message = message("game_packet", packet.toJson());
        // Replaceable packets go through the per-channel latest-value path.
        if (packet.replacesOlderUnsentPacket()) {
            return sendLatest(packet.replacementChannel(), message);
        }
        return send(message);
    }

    public boolean sendVisualAsset(com.pelririo.nelkano.online.protocol.OnlineVisualAsset asset) {
        if (asset == null || !localPeerId.equals(asset.peerId)) return false;
        return send(message("visual_asset", asset.toJson()));
    }

    private OnlineMessage message(String type, JSONObject payload) {
        return new OnlineMessage(type, OnlineMessage.nextId(), localPeerId, clock.nowMillis(), payload);
    }

    private boolean send(OnlineMessage message) {
        // Reads the volatile transport once, so a concurrent finishClose setting it to null cannot
        // slip in between the check and the send.
        OnlineTransport t = transport;
        return !closed.get() && t != null && t.isOpen()
            && t.send(message.toJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean sendLatest(String channel, OnlineMessage message) {
        OnlineTransport t = transport;
        return !closed.get() && t != null && t.isOpen()
                && t.sendLatest(channel, message.toJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean sendPresence(OnlinePresence presence) {
        OnlineTransport t = transport;
        if (closed.get() || t == null || !t.isOpen() || presence == null) return false;
        OnlineMessage message = new OnlineMessage(
            "presence", OnlineMessage.nextId(), localPeerId, clock.nowMillis(),
            OnlineProtocol.presenceToLegacyJson(presence));
        // The fixed "presence" channel lets a newer presence replace an older unsent one.
        return t.sendLatest("presence", message.toJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override public void onOpen() {
        // After close, a late open from the transport is ignored.
        if (closed.get()) return;
        if (listener != null) listener.onOnlineOpen();
        sendPresence(localPresence);
        // Scheduling happens at most once per run, so repeated onOpen calls do not stack
        // heartbeats.
        synchronized (lock) {
            if (heartbeat == null) {
                // A scheduler closed by a previous close cannot take new tasks, so an owned one is
                // rebuilt.
                if (ownsScheduler && schedulerClosed) {
                    scheduler = new ExecutorNelkanoScheduler();
                    schedulerClosed = false;
                }
                heartbeat = scheduler.repeat(PRESENCE_INTERVAL_MS, this::heartbeat);
            }
        }
    }

    @Override public void onPacket(byte[] packet) {
        if (closed.get()) return;
        OnlineMessage message;
        try {
            String text = new String(packet == null ? new byte[0] : packet, StandardCharsets.UTF_8);
            message = OnlineMessage.fromJson(text);
            // Own echoes and already seen messages are ignored.
            if (localPeerId.equals(message.senderId) || isDuplicate(message.id)) return;
            // Presence is dispatched before the session filter because acceptPresence applies that
            // filter to the presence's own updatedAtMs.
            if ("presence".equals(message.type)) {
                acceptPresence(message);
                return;
            }
            if (!isFromCurrentSession(message)) return;
            dispatchControl(message);
        } catch (Exception error) {
            if (listener != null) listener.onOnlineError(error.getMessage() == null
                ? "Invalid online message" : error.getMessage());
        }
    }

    @Override public void onState(String state) {
        if (!closed.get() && listener != null) listener.onOnlineStateChanged(state);
    }

    @Override public void onError(String message) {
        if (!closed.get() && listener != null) listener.onOnlineError(message);
    }

    @Override public void onClosed(String reason) {
        // The transport has already closed, so finishClose is told not to close it again.
        finishClose(false, reason == null ? "online closed" : reason);
    }

    private void acceptPresence(OnlineMessage message) {
        OnlinePresence presence = OnlineProtocol.presenceFromLegacyJson(message.payload);
        // Drops a presence claiming another peer's id, or one updated before the session window.
        if (!message.senderId.equals(presence.identity.peerId)
                || !isFromCurrentSession(presence.updatedAtMs)) return;
        boolean changed;
        synchronized (lock) {
            long now = clock.nowMillis();
            boolean precedenceChanged = false;
            OnlinePeer old = peers.get(presence.identity.peerId);
            // Only a strictly newer updatedAtMs replaces the stored presence; with 5,000 stored,
            // an incoming 5,000 only refreshes the last-seen time.
            if (old == null || old.presence == null || presence.updatedAtMs > old.presence.updatedAtMs) {
                peers.put(presence.identity.peerId, new OnlinePeer(presence.identity.peerId, presence, now));
                precedenceChanged = true;
            } else {
                // Keep the newer stored presence; only refresh the last-seen time.
                peers.put(presence.identity.peerId,
                    new OnlinePeer(presence.identity.peerId, old.presence, now));
            }
            // The non-short-circuit | makes pruning run even when the presence changed; a bare
            // last-seen refresh alone does not notify.
            changed = precedenceChanged | prunePeersLocked(now);
        }
        // Listeners are called outside the lock.
        if (changed) notifyPeers();
    }

    private void dispatchControl(OnlineMessage message) {
        // With no listener, game packets and assets are dropped before validation, so no sequence
        // is recorded.
        if (listener == null) return;
        if ("game_packet".equals(message.type)) {
            NelkanoGamePacket packet = NelkanoGamePacket.fromJson(message.payload);
            // Exceptions thrown here are caught in onPacket and reported through onOnlineError.
            if (!message.senderId.equals(packet.peerId)) {
                throw new IllegalArgumentException("Nelkano game packet sender mismatch");
            }
            if (!gameSessionId.equals(packet.sessionId)) {
                throw new IllegalArgumentException("Nelkano game packet session mismatch");
            }
            synchronized (lock) {
                String channel = packet.replacesOlderUnsentPacket()
                    ? packet.replacementChannel() : packet.type;
                // Replaceable packets are keyed by their replacement channel, others by their
                // type, each per sending peer.
                String key = packet.peerId + "\n" + channel;
                Long last = lastGameSequences.get(key);
                // Sequences must strictly increase per key: with last 7, an incoming 7 or 5 is
                // dropped and 8 is stored. Checking and storing in one lock hold stops two copies
                // passing together.
                if (last != null && packet.sequence <= last) return;
                lastGameSequences.put(key, packet.sequence);
            }
            listener.onOnlineGamePacket(packet);
        } else if ("visual_asset".equals(message.type)) {
            com.pelririo.nelkano.online.protocol.OnlineVisualAsset asset =
                com.pelririo.nelkano.online.protocol.OnlineVisualAsset.fromJson(message.payload);
            if (!message.senderId.equals(asset.peerId)) {
                throw new IllegalArgumentException("visual asset sender mismatch");
            }
            listener.onOnlineVisualAsset(asset);
        }
    }

    private boolean isDuplicate(String id) {
        synchronized (lock) {
            // add returns false for a known id; a repeat does not move it to the newest position.
            if (!recentMessageIds.add(id)) return true;
            if (recentMessageIds.size() > MAX_RECENT_MESSAGE_IDS) {
                // The set keeps insertion order, so the first element is the oldest id.
                recentMessageIds.remove(recentMessageIds.iterator().next());
            }
            return false;
        }
    }

    private boolean isFromCurrentSession(OnlineMessage message) {
        return isFromCurrentSession(message.sentAtMs);
    }

    private boolean isFromCurrentSession(long sentAtMs) {
        return sentAtMs >= startedAtMs - SESSION_HISTORY_TOLERANCE_MS;
    }

    private void heartbeat() {
        // A run may already be in flight when close cancels the heartbeat.
        if (closed.get()) return;
        sendPresence(localPresence);
        boolean changed;
        synchronized (lock) {
            changed = prunePeersLocked(clock.nowMillis());
        }
        if (changed) notifyPeers();
    }

    /**
     * Caller must hold lock; stale keys are collected first because removing during iteration of
     * the entry set would throw ConcurrentModificationException.
     */
    private boolean prunePeersLocked(long now) {
        List<String> stale = new ArrayList<>();
        for (Map.Entry<String, OnlinePeer> entry : peers.entrySet()) {
            if (entry.getValue().isStale(now, PEER_TIMEOUT_MS)) stale.add(entry.getKey());
        }
        boolean changed = false;
        for (String id : stale) changed |= peers.remove(id) != null;
        return changed;
    }

    private void finishClose(boolean closeTransport, String reason) {
        // Only the first caller tears down; later calls go straight to notifyClosed.
        if (closed.compareAndSet(false, true)) {
            Cancellable task;
            OnlineTransport current;
            NelkanoScheduler owned = null;
            // State is taken under the lock, while cancel, callbacks and the closing of transport
            // and scheduler run outside it.
            synchronized (lock) {
                task = heartbeat;
                heartbeat = null;
                if (ownsScheduler && !schedulerClosed) {
                    owned = scheduler;
                    schedulerClosed = true;
                }
                peers.clear();
                recentMessageIds.clear();
                current = transport;
                transport = null;
            }
            if (task != null) task.cancel();
            // The peer table was just cleared, so the listener receives an empty list.
            notifyPeers();
            if (closeTransport && current != null) current.close(reason);
            if (owned != null) owned.close();
        }
        // Also runs for a never-started session, whose close still reports onOnlineClosed once.
        notifyClosed(reason);
    }

    private void notifyPeers() {
        // Passes the copy from peers(), taken under the lock.
        if (listener != null) listener.onOnlinePeersChanged(peers());
    }

    private void notifyClosed(String reason) {
        if (listener != null && closedNotified.compareAndSet(false, true)) {
            listener.onOnlineClosed(reason);
        }
    }
}
