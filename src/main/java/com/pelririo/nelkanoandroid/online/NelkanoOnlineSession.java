/*
 * Keeps a peer-to-peer presence session over a GameLinkTransport. Outgoing presence, challenge,
 * battle and trade messages become UTF-8 JSON packets, and incoming packets are parsed, filtered,
 * then either folded into a peer table or passed to the Listener. The owner calls setTransport and
 * start; the transport's onOpen then sends a first presence and starts a background thread that
 * rebroadcasts presence every 1.5 s, prunes silent peers and reports the peer list. The peer map
 * is shared by transport callbacks, that thread and callers, so every access to it synchronizes on
 * the map itself. close, called directly or through onClosed, drops the transport, stops the
 * thread and reports an empty peer list.
 */
package com.pelririo.nelkanoandroid.online;

import com.pelririo.nelkanoandroid.multiplayer.GameLinkTransport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NelkanoOnlineSession implements GameLinkTransport.Listener {
    /**
     * onOnlinePeersChanged is called from the presence thread as well as from transport callbacks
     * and close, each time with a fresh copy of the peer list.
     */
    public interface Listener {
        void onOnlineOpen();
        void onOnlinePeersChanged(List<OnlinePeer> peers);
        void onOnlineChallenge(OnlineMessage message);
        void onOnlineBattle(OnlineMessage message);
        void onOnlineTrade(OnlineMessage message);
        void onOnlineStateChanged(String message);
        void onOnlineError(String message);
        void onOnlineClosed(String reason);
    }

    /**
     * Pause between presence broadcasts; with the 5 s timeout below, a peer is dropped after
     * missing about three broadcasts in a row.
     */
    private static final long PRESENCE_INTERVAL_MS = 1500L;
    // Peers not heard from for longer than this are dropped from the list.
    private static final long PEER_TIMEOUT_MS = 5000L;

    /**
     * Keyed by peer id; because this is a LinkedHashMap, replacing an existing entry keeps its
     * place, so the reported list stays in first-seen order.
     */
    private final Map<String, OnlinePeer> peers = new LinkedHashMap<>();
    private final Listener listener;
    /**
     * Starts true, so the presence loop does not run until start() has cleared it; the
     * compareAndSet in close makes teardown run only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(true);
    private final String localPeerId;
    /**
     * Used to reject presence snapshots stamped before this session existed.
     */
    private final long createdAtMs = System.currentTimeMillis();
    /**
     * Volatile because close and the presence thread read or swap these fields from other threads.
     */
    private volatile GameLinkTransport transport;
    private volatile OnlinePresenceState localPresence;
    private Thread presenceThread;

    public NelkanoOnlineSession(OnlinePresenceState localPresence, Listener listener) {
        this.localPresence = localPresence;
        // The id from the given presence wins; without one, a random "peer-" id is made. Either
        // way it becomes the sender id on every outgoing message and the filter for our own
        // echoes.
        this.localPeerId = localPresence != null && !localPresence.peerId.isEmpty()
                ? localPresence.peerId
                : "peer-" + OnlineMessage.nextId();
        this.listener = listener;
    }

    public void setTransport(GameLinkTransport transport) {
        this.transport = transport;
    }

    public void start() {
        closed.set(false);
    }

    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        GameLinkTransport activeTransport = transport;
        transport = null;
        if (activeTransport != null) {
            activeTransport.close("online closed");
        }
        if (presenceThread != null) {
            presenceThread.interrupt();
        }
        synchronized (peers) {
            peers.clear();
        }
        notifyPeers();
    }

    public String localPeerId() {
        return localPeerId;
    }

    public List<OnlinePeer> peers() {
        synchronized (peers) {
            return new ArrayList<>(peers.values());
        }
    }
    /**
     * Stores the new snapshot for the loop's next broadcast and also sends it at once; a null
     * presence is ignored.
     */
    public void updatePresence(OnlinePresenceState presence) {
        if (presence == null) {
            return;
        }
        localPresence = presence;
        send(OnlineMessage.presence(localPeerId, presence));
    }

    public boolean sendChallenge(String kind) {
        JSONObject payload = new JSONObject();
        try {
            // A null kind is sent as "battle".
            payload.put("kind", kind == null ? "battle" : kind);
        } catch (Exception ignored) {
        }
        return send(new OnlineMessage(OnlineMessage.TYPE_CHALLENGE, OnlineMessage.nextId(), localPeerId,
                System.currentTimeMillis(), payload));
    }

    public boolean sendChallengeResponse(String challengeId, boolean accepted) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("challengeId", challengeId == null ? "" : challengeId);
            payload.put("accepted", accepted);
        } catch (Exception ignored) {
        }
        return send(new OnlineMessage(OnlineMessage.TYPE_CHALLENGE_RESPONSE, OnlineMessage.nextId(), localPeerId,
                System.currentTimeMillis(), payload));
    }

    public boolean sendBattle(JSONObject payload) {
        return send(new OnlineMessage(OnlineMessage.TYPE_BATTLE, OnlineMessage.nextId(), localPeerId,
                System.currentTimeMillis(), payload));
    }

    public boolean sendTrade(JSONObject payload) {
        return send(new OnlineMessage(OnlineMessage.TYPE_TRADE, OnlineMessage.nextId(), localPeerId,
                System.currentTimeMillis(), payload));
    }

    /**
     * Returns false when there is no transport or it is not open; otherwise returns what the
     * transport's send reports.
     */
    private boolean send(OnlineMessage message) {
        GameLinkTransport activeTransport = transport;
        if (activeTransport == null || !activeTransport.isOpen()) {
            return false;
        }
        byte[] packet = message.toJson().toString().getBytes(StandardCharsets.UTF_8);
        return activeTransport.send(packet);
    }

    @Override
    public void onOpen() {
        if (listener != null) {
            listener.onOnlineOpen();
        }
        // Sends a presence right away so peers see us before the first loop tick.
        send(OnlineMessage.presence(localPeerId, localPresence));
        startPresenceLoop();
    }

    @Override
    public void onPacket(byte[] packet) {
        try {
            OnlineMessage message = OnlineMessage.fromJson(new String(packet, StandardCharsets.UTF_8));
            // Packets carrying our own sender id are echoes and are dropped.
            if (localPeerId.equals(message.senderId)) {
                return;
            }
            if (OnlineMessage.TYPE_PRESENCE.equals(message.type)) {
                OnlinePresenceState presence = OnlinePresenceState.fromJson(message.payload);
                // The payload's peer id is preferred, falling back to the envelope's sender id.
                String peerId = presence.peerId.isEmpty() ? message.senderId : presence.peerId;
                // Ignore presence snapshots older than this session (with a 2 s grace).
                if (presence.updatedAtMs < createdAtMs - 2_000L) {
                    // For a session created at 10,000 ms, a snapshot stamped 7,999 is dropped and
                    // one stamped 8,000 is kept. A missing stamp was already replaced by the
                    // receiver's clock during parsing, so such a snapshot always passes.
                    return;
                }
                synchronized (peers) {
                    OnlinePeer previous = peers.get(peerId);
                    if (previous != null && previous.presence != null) {
                        // An older sender timestamp is dropped as reordered. A repeat of the same
                        // snapshot still refreshes the last-seen time.
                        if (presence.updatedAtMs < previous.presence.updatedAtMs) {
                            return;
                        }
                    }
                    // Each accepted presence resets lastSeenAtMs from the local clock. The prune
                    // here also clears peers that went silent between loop ticks.
                    peers.put(peerId, new OnlinePeer(peerId, presence, System.currentTimeMillis()));
                    prunePeersLocked();
                }
                // The listener is notified after the lock is released.
                notifyPeers();
                return;
            }
            // Challenges and their responses share one callback; the listener tells them apart by
            // message type.
            if (OnlineMessage.TYPE_CHALLENGE.equals(message.type)
                    || OnlineMessage.TYPE_CHALLENGE_RESPONSE.equals(message.type)) {
                if (listener != null) {
                    listener.onOnlineChallenge(message);
                }
                return;
            }
            if (OnlineMessage.TYPE_BATTLE.equals(message.type)) {
                if (listener != null) {
                    listener.onOnlineBattle(message);
                }
                return;
            }
            // Trade is the last known type; messages of any other type fall through with no
            // effect.
            if (OnlineMessage.TYPE_TRADE.equals(message.type)) {
                if (listener != null) {
                    listener.onOnlineTrade(message);
                }
            }
        } catch (Exception error) {
            // Parse failures and exceptions thrown by the listener callbacks above both end up
            // here and are reported as errors instead of propagating to the transport.
            if (listener != null) {
                listener.onOnlineError(error.getMessage() == null ? "Invalid online message" : error.getMessage());
            }
        }
    }

    @Override
    public void onState(String state) {
        if (listener != null) {
            listener.onOnlineStateChanged(state);
        }
    }

    @Override
    public void onError(String error) {
        if (listener != null) {
            listener.onOnlineError(error);
        }
    }

    @Override
    public void onClosed(String reason) {
        // close runs first, so the peer table is already empty and the transport dropped when the
        // listener hears of the closure; a repeated close from here returns early.
        close();
        if (listener != null) {
            listener.onOnlineClosed(reason);
        }
    }

    private void startPresenceLoop() {
        // Only one presence thread at a time; a thread that is still alive is kept.
        if (presenceThread != null && presenceThread.isAlive()) {
            return;
        }
        presenceThread = new Thread(() -> {
            // Exits when close sets the flag or interrupts the sleep.
            while (!closed.get()) {
                try {
                    send(OnlineMessage.presence(localPeerId, localPresence));
                    synchronized (peers) {
                        prunePeersLocked();
                    }
                    notifyPeers();
                    Thread.sleep(PRESENCE_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }, "nelkano-online-presence");
        presenceThread.start();
    }

    /**
     * The caller must hold the peers lock. Stale keys are collected first and removed afterwards,
     * since removing while iterating the entry set would throw ConcurrentModificationException.
     */
    private void prunePeersLocked() {
        long now = System.currentTimeMillis();
        List<String> stale = new ArrayList<>();
        for (Map.Entry<String, OnlinePeer> entry : peers.entrySet()) {
            if (entry.getValue().isStale(now, PEER_TIMEOUT_MS)) {
                stale.add(entry.getKey());
            }
        }
        for (String peerId : stale) {
            peers.remove(peerId);
        }
    }

    /**
     * Passes a copy made under the lock, so the listener can keep or iterate it without touching
     * the shared map.
     */
    private void notifyPeers() {
        if (listener != null) {
            listener.onOnlinePeersChanged(peers());
        }
    }
}
