/*
 * Exercises the online session layer without a network. The first test wires two sessions to each
 * other through in-memory transport ends, exchanges presence and game packets, and checks the
 * session, sender and per-channel ordering rules. The second test feeds malformed packets to the
 * packet parser, and to a session inside a message envelope. The third checks where the projection
 * controller draws a remote player relative to the local one.
 */
package com.pelririo.nelkano.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelririo.nelkano.online.projection.OnlineProjectionController;
import com.pelririo.nelkano.online.projection.OnlineProjectionFrame;
import com.pelririo.nelkano.online.projection.RemoteAvatarKind;
import com.pelririo.nelkano.online.protocol.NelkanoGamePacket;
import com.pelririo.nelkano.online.protocol.OnlineActivity;
import com.pelririo.nelkano.online.protocol.OnlineIdentity;
import com.pelririo.nelkano.online.protocol.OnlineLocation;
import com.pelririo.nelkano.online.protocol.OnlinePeer;
import com.pelririo.nelkano.online.protocol.OnlinePresence;
import com.pelririo.nelkano.online.protocol.OnlineProtocolException;
import com.pelririo.nelkano.online.session.NelkanoOnlineSession;
import com.pelririo.nelkano.online.session.OnlineTransport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class NelkanoOnlineSessionTest {
    /** One end of a link: sends arrive at once; latest-value sends wait per channel for flush(). */
    private static final class End implements OnlineTransport {
        OnlineTransport.Listener remote;
        /**
         * Keyed by channel: a later sendLatest on the same channel replaces the queued packet,
         * while the map keeps the order in which channels first appeared. With sends of sequence 2
         * then 3 on "pos", flush delivers only 3.
         */
        final Map<String, byte[]> pendingLatest = new LinkedHashMap<>();

        @Override public boolean send(byte[] packet) { remote.onPacket(packet); return true; }
        @Override public boolean sendLatest(String channel, byte[] packet) { pendingLatest.put(channel, packet); return true; }
        @Override public boolean isOpen() { return true; }
        @Override public void close(String reason) { }

        /**
         * Hands every queued latest-value packet to the other side, then empties the queue, so a
         * second flush delivers nothing.
         */
        void flush() {
            for (byte[] packet : pendingLatest.values()) remote.onPacket(packet);
            pendingLatest.clear();
        }
    }

    private static final class Recorder implements NelkanoOnlineSession.Listener {
        final List<NelkanoGamePacket> packets = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        /**
         * Volatile and replaced whole on each callback, so the test thread sees the most recent
         * peer list.
         */
        volatile List<OnlinePeer> peers = Collections.emptyList();

        @Override public void onOnlineOpen() { }
        @Override public void onOnlineStateChanged(String state) { }
        @Override public void onOnlineError(String message) { errors.add(message); }
        @Override public void onOnlinePeersChanged(List<OnlinePeer> peers) { this.peers = peers; }
        @Override public void onOnlineClosed(String reason) { }
        @Override public void onOnlineGamePacket(NelkanoGamePacket packet) { packets.add(packet); }
    }

    /**
     * Both presences share every location value except the one taken from tileX, and that value is
     * in whole tiles, so two players can be set a known number of tiles apart on one row.
     */
    private static OnlinePresence presence(String peerId, int tileX) {
        return new OnlinePresence(new OnlineIdentity(peerId, peerId, "GBA", "Emerald", "abc123"),
                new OnlineLocation(0.5f, 0.5f, "emerald", 1, 4, tileX, 7, 2, 0.5f, 0.55f, -1, -1),
                null, new OnlineActivity("", false), 0L);
    }

    /**
     * Every packet belongs to game session "s1" and carries its own sequence as payload field n,
     * so a test can tell which copy arrived.
     */
    private static NelkanoGamePacket packet(String peer, String type, long sequence, String channel) {
        return new NelkanoGamePacket("s1", peer, type, sequence, channel, new JSONObject().put("n", sequence));
    }

    @Test
    public void twoSessionsExchangePresenceAndGamePacketsAndNewerUnsentPacketsReplaceOlder() {
        End a = new End();
        End b = new End();
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        NelkanoOnlineSession ana = new NelkanoOnlineSession(presence("ana", 3), ra);
        NelkanoOnlineSession bea = new NelkanoOnlineSession(presence("bea", 5), rb);
        // Each end hands its sends to the other session, which acts as that end's transport
        // listener, so ana and bea are cross-wired.
        a.remote = bea;
        b.remote = ana;
        // Each session is bound to "s1", given its transport, started and then told the link is
        // open, in that order.
        for (NelkanoOnlineSession s : new NelkanoOnlineSession[] {ana, bea}) {
            s.bindGameSession("s1");
            s.setTransport(s == ana ? a : b);
            s.start();
            s.onOpen();
        }
        try {
            // Flushing both ends delivers whatever latest-value sends were queued since opening,
            // and each side must then list the other as its peer.
            a.flush();
            b.flush();
            assertEquals("bea", ra.peers.get(0).peerId);
            assertEquals("ana", rb.peers.get(0).peerId);

            // An empty channel goes through send(), so the packet reaches bea at once without a
            // flush. A packet with a different session id, or with a sender other than the local
            // peer, returns false and is never delivered, which leaves one packet.
            assertTrue(ana.sendGamePacket(packet("ana", "chat", 1, "")));
            assertFalse(ana.sendGamePacket(new NelkanoGamePacket("s2", "ana", "chat", 2, "", null)));
            assertFalse(ana.sendGamePacket(packet("bea", "chat", 2, "")));
            assertEquals(1, rb.packets.size());
            assertEquals("chat", rb.packets.get(0).type);
            assertEquals(1, rb.packets.get(0).payload.getInt("n"));

            // Channel "pos" takes the latest-value path: sequence 3 replaces the unflushed 2, so
            // one flush adds just one packet, and that packet is sequence 3.
            assertTrue(ana.sendGamePacket(packet("ana", "move", 2, "pos")));
            assertTrue(ana.sendGamePacket(packet("ana", "move", 3, "pos")));
            a.flush();
            assertEquals(2, rb.packets.size());
            assertEquals(3L, rb.packets.get(1).sequence);
            // A late, older packet on the same channel is dropped by the receiver.
            ana.sendGamePacket(packet("ana", "move", 2, "pos"));
            a.flush();
            assertEquals(2, rb.packets.size());
        } finally {
            ana.close();
            bea.close();
        }
    }

    @Test
    public void oversizedOrMalformedPacketsAreRefused() {
        StringBuilder big = new StringBuilder();
        // About 17 KiB of text, enough that fromJson must refuse the payload as too large.
        for (int i = 0; i < 17 * 1024; i++) big.append('x');
        // Each entry breaks one rule of an otherwise valid packet: an oversized payload, a
        // non-numeric sequence, a type containing a space and punctuation, and an empty session
        // id.
        JSONObject[] bad = {
                packet("ana", "chat", 1, "").toJson().put("payload", new JSONObject().put("text", big)),
                packet("ana", "chat", 1, "").toJson().put("sequence", "one"),
                packet("ana", "chat", 1, "").toJson().put("type", "bad type!"),
                packet("ana", "chat", 1, "").toJson().put("sessionId", ""),
        };
        for (JSONObject json : bad) {
            try {
                NelkanoGamePacket.fromJson(json);
                fail("accepted " + json.toString().substring(0, 60));
            } catch (OnlineProtocolException expected) {
            }
        }
        // The session is started without a transport; the bad packet goes straight to onPacket as
        // if it had been received.
        Recorder rb = new Recorder();
        NelkanoOnlineSession bea = new NelkanoOnlineSession(presence("bea", 5), rb);
        bea.bindGameSession("s1");
        bea.start();
        try {
            // Wraps the empty-session-id packet in a game_packet envelope. The session must report
            // exactly one error and pass nothing to the listener.
            JSONObject message = new JSONObject().put("type", "game_packet").put("id", "m1").put("senderId", "ana")
                    .put("sentAtMs", System.currentTimeMillis()).put("payload", bad[3]);
            bea.onPacket(message.toString().getBytes(StandardCharsets.UTF_8));
            assertTrue(rb.packets.isEmpty());
            assertEquals(1, rb.errors.size());
        } finally {
            bea.close();
        }
    }

    @Test
    public void projectionPlacesARemoteAvatarTwoTilesRightOfTheLocalPlayer() {
        OnlineProjectionController controller = new OnlineProjectionController();
        OnlinePresence remote = presence("bea", 5);
        // Ana stands at tile 3 and bea at tile 5 with the same tileY of 7, so bea is drawn two
        // tiles to the right at the same foot height.
        OnlineProjectionFrame frame = controller.project(presence("ana", 3),
                Collections.singletonList(new OnlinePeer("bea", remote, remote.updatedAtMs)), 720, 480, 2f, 1000L);
        assertEquals(720f, frame.gameRect.width(), 0f);
        assertEquals(1, frame.avatars.size());
        assertEquals(RemoteAvatarKind.POKEMON, frame.avatars.get(0).kind);
        // Scale 3: a tile is 48 px; the local player stands at (360, 264).
        assertEquals(360f + 2 * 48f, frame.avatars.get(0).footX, 0.01f);
        assertEquals(264f, frame.avatars.get(0).footY, 0.01f);
    }
}
