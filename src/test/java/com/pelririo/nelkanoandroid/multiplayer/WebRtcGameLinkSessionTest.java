/*
 * Connects two WebRtcGameLinkSession peers, with the roles host and invitado, through one
 * in-memory signaling relay. The test waits for both link transports to open, then sends a
 * four-byte frame from host to guest. Probe listeners record the open, the packets and the state
 * strings so the test thread can wait on them.
 */
package com.pelririo.nelkanoandroid.multiplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebRtcGameLinkSessionTest {
    /** An in-process relay: events sent to a role are kept in order and polled by cursor. */
    private static final class Relay {
        /**
         * Each event is {target role, type, payload}. Adds and reads both lock the list, so
         * senders and pollers on other threads see it consistently.
         */
        final List<Object[]> events = new ArrayList<>();

        GameSignaling side() {
            return new GameSignaling() {
                @Override
                public PollResult poll(String target, long cursor) {
                    List<Event> out = new ArrayList<>();
                    synchronized (events) {
                        for (int i = (int) cursor; i < events.size(); i++) {
                            Object[] e = events.get(i);
                            if (target.equals(e[0])) out.add(new Event(i + 1, (String) e[1], (JSONObject) e[2]));
                        }
                        return new PollResult(events.size(), out);
                    }
                }

                @Override
                public void send(String targetRole, String type, JSONObject payload) {
                    synchronized (events) {
                        events.add(new Object[] {targetRole, type, payload});
                    }
                }
            };
        }
    }

    private static final class Probe implements GameLinkTransport.Listener {
        final CountDownLatch open = new CountDownLatch(1);
        final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        final List<String> states = new ArrayList<>();

        @Override public void onOpen() { open.countDown(); }
        @Override public void onPacket(byte[] packet) { packets.add(packet); }
        /**
         * Synchronized so that the test can read states under the same lock while callbacks add to
         * it.
         */
        @Override public synchronized void onState(String state) { states.add(state); }
        @Override public void onError(String message) { }
        @Override public void onClosed(String reason) { }
    }

    @Test
    public void hostAndGuestConnectThroughSignalingAndCarryALinkFrame() throws Exception {
        Relay relay = new Relay();
        Probe hostProbe = new Probe();
        Probe guestProbe = new Probe();
        WebRtcGameLinkSession host = new WebRtcGameLinkSession(RuntimeEnvironment.getApplication(), "host", relay.side(), hostProbe);
        WebRtcGameLinkSession guest = new WebRtcGameLinkSession(RuntimeEnvironment.getApplication(), "invitado", relay.side(), guestProbe);
        host.start();
        guest.start();
        try {
            assertTrue(hostProbe.open.await(10, TimeUnit.SECONDS));
            assertTrue(guestProbe.open.await(10, TimeUnit.SECONDS));
            synchronized (hostProbe) {
                // The host reports offer-sent, which shows it made the offer.
                assertTrue(hostProbe.states.contains("offer-sent"));
            }
            byte[] frame = {1, 2, 3, 4};
            assertTrue(host.send(frame));
            assertArrayEquals(frame, guestProbe.packets.poll(5, TimeUnit.SECONDS));
            // The guest sees the first frame sent as sequence 1.
            assertTrue(guest.stats().lastReceivedSequence == 1L);
        } finally {
            // Both sessions are closed even when an assertion fails, so neither outlives the test.
            host.close("done");
            guest.close("done");
        }
    }
}
