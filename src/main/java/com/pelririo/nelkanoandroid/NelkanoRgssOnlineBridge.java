/*
 * Relays game packets between the online session and the RGSS scene once per frame. enqueue, which
 * may run on another thread, buffers incoming packets in one of two places: a FIFO of reliable
 * packets, or a map that keeps only the newest packet per replacement channel. The two are capped
 * together at 256. beforeFrame configures the scene from the coordinator, resets the Ruby side
 * when the session id changes and pushes up to 16 buffered packets; afterFrame drains what the
 * scene wrote and sends it through the session.
 */
package com.pelririo.nelkanoandroid;

import android.util.Log;

import com.pelririo.nelkano.online.protocol.NelkanoGamePacket;
import com.pelririo.nelkano.online.session.NelkanoOnlineSession;

import core.rpgmaker.backends.rgss.runtime.RgssXpPlayableScene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public final class NelkanoRgssOnlineBridge {
    private static final int MAX_PENDING = 256;
    private static final int MAX_DELIVERY_PER_FRAME = 16;

    private final ConcurrentLinkedQueue<NelkanoGamePacket> incomingReliable =
            new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<String, NelkanoGamePacket> incomingLatest =
            new ConcurrentHashMap<>();
    private volatile boolean attached;
    /**
     * Last session id given to the Ruby side; detach(true) resets it and empties both buffers.
     */
    private volatile String activeSessionId = "";

    public void attach() {
        attached = true;
    }

    public void detach(boolean clearSession) {
        attached = false;
        if (clearSession) {
            incomingReliable.clear();
            incomingLatest.clear();
            activeSessionId = "";
        }
    }

    public boolean attached() {
        return attached;
    }

    public void enqueue(NelkanoGamePacket packet) {
        if (packet == null) return;
        // Reliable packets make room first, and dropOldestPending evicts the lowest-sequence
        // replaceable packet before it touches the queue head.
        if (!packet.replacesOlderUnsentPacket()) {
            while (pendingCount() >= MAX_PENDING) {
                dropOldestPending();
            }
            incomingReliable.offer(packet);
            return;
        }
        // Overwriting an existing channel does not grow the count, so trimming only follows a new
        // channel; it may evict the packet just stored if its sequence is the lowest.
        incomingLatest.put(packet.replacementChannel(), packet);
        while (pendingCount() > MAX_PENDING) {
            dropOldestPending();
        }
    }

    public void beforeFrame(
            RgssXpPlayableScene scene,
            NelkanoOnlineConnectionCoordinator coordinator
    ) throws IOException {
        if (scene == null) return;
        final NelkanoOnlineSession session = coordinator == null
                ? null
                : coordinator.session();
        // When disabled, the scene is still configured, with false flags and empty strings, and
        // buffered packets stay queued.
        final boolean enabled = attached && session != null;
        final String sessionId = enabled ? coordinator.sessionId() : "";
        // Resetting before configuring the new id discards Ruby-side state and outgoing messages
        // left from the previous session.
        if (enabled && !sessionId.equals(activeSessionId)) {
            resetRubySession(scene);
            activeSessionId = sessionId;
        }
        scene.configureExternalNetwork(
                enabled,
                enabled,
                enabled ? coordinator.role() : "",
                enabled ? coordinator.localPeerId() : "",
                sessionId);

        int delivered = 0;
        // Reliable packets use the budget first: with 20 queued, 16 go out and the map waits; with
        // 5 queued, up to 11 replaceable packets follow in ascending sequence.
        while (enabled && delivered < MAX_DELIVERY_PER_FRAME) {
            final NelkanoGamePacket packet = incomingReliable.poll();
            if (packet == null) break;
            scene.pushExternalMessage(packet.toJson().toString());
            delivered++;
        }
        if (!enabled || delivered >= MAX_DELIVERY_PER_FRAME
                || incomingLatest.isEmpty()) return;
        final List<Map.Entry<String, NelkanoGamePacket>> pending =
                new ArrayList<>(incomingLatest.entrySet());
        pending.sort(Comparator.comparingLong(
                entry -> entry.getValue().sequence));
        for (final Map.Entry<String, NelkanoGamePacket> entry : pending) {
            if (delivered >= MAX_DELIVERY_PER_FRAME) break;
            // Removes only if the entry still holds this packet; if enqueue replaced it meanwhile,
            // the newer packet waits for a later frame without using budget.
            if (!incomingLatest.remove(entry.getKey(), entry.getValue())) {
                continue;
            }
            scene.pushExternalMessage(
                    entry.getValue().toJson().toString());
            delivered++;
        }
    }

    private void resetRubySession(RgssXpPlayableScene scene) throws IOException {
        scene.configureExternalNetwork(false, false, "", "", "");
        try {
            final String script =
                    "NelkanoOnline.stop('android_session_changed')"
                            + " if defined?(NelkanoOnline)"
                            + " && NelkanoOnline.active?; "
                            + "ExternalNetwork.poll_messages"
                            + " if defined?(ExternalNetwork); true";
            scene.evaluate(script);
        } finally {
            // Drained and dropped even when evaluate throws, so messages from the old session are
            // never sent under the new one.
            scene.drainExternalMessages();
        }
    }

    public void afterFrame(
            RgssXpPlayableScene scene,
            NelkanoOnlineConnectionCoordinator coordinator
    ) {
        if (scene == null || coordinator == null || !attached) return;
        final NelkanoOnlineSession session = coordinator.session();
        if (session == null) return;
        // Each message is parsed and sent on its own; parse failures and rejected sends are logged
        // and the loop continues.
        for (final String encoded : scene.drainExternalMessages()) {
            try {
                final NelkanoGamePacket packet = NelkanoGamePacket.fromJson(
                        new JSONObject(encoded));
                if (!session.sendGamePacket(packet)) {
                    Log.w("NelkanoRGSSOnline",
                            "rejected outgoing packet type=" + packet.type);
                }
            } catch (Exception error) {
                Log.w("NelkanoRGSSOnline",
                        "invalid outgoing game packet", error);
            }
        }
    }

    private int pendingCount() {
        return incomingReliable.size() + incomingLatest.size();
    }

    private void dropOldestPending() {
        final Map.Entry<String, NelkanoGamePacket> oldest =
                incomingLatest.entrySet().stream()
                .min(Comparator.comparingLong(
                        entry -> entry.getValue().sequence))
                .orElse(null);
        if (oldest != null) {
            incomingLatest.remove(oldest.getKey(), oldest.getValue());
        } else {
            incomingReliable.poll();
        }
    }

    int pendingCountForTest() {
        return pendingCount();
    }

    String activeSessionIdForTest() {
        return activeSessionId;
    }
}
