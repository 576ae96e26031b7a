/*
 * Drives the app's own HTTP clients against a locally started game server in two end-to-end flows.
 * The first flow logs two new users in, makes them friends, and pairs them into one game session.
 * It then relays a packet from host to guest through two polling link sessions. Last, it closes
 * the session through a preferences-backed lease and checks that the server stops relaying. The
 * second flow uploads an error report with a temporary state file and reads back what the server
 * recorded. Each step relies on server state left by the previous call, so the order inside each
 * test matters.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelririo.nelkano.online.session.OnlineTransport;
import com.pelririo.nelkanoandroid.multiplayer.HttpPollingGameLinkSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nelkano.stubs.NelkanoGameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The project's own clients against the game-server stand-in at https://app.example. */
@RunWith(RobolectricTestRunner.class)
public class NelkanoGameServerClientsTest {
    private static final String BASE = "https://app.example";

    /** The request MainActivityAccountAuthFeature.loginNelkanoAccount makes. */
    private static String login(String email, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + "/api/nelkano/auth/login").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("email", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // Error statuses put their body on the error stream, so the stream is chosen by code;
        // either body must be JSON or the constructor throws before the status check.
        JSONObject root = new JSONObject(NelkanoMultiplayerClient.readFully(code < 300 ? conn.getInputStream() : conn.getErrorStream()));
        // For example a 401 whose body has no message field fails as "HTTP 401"; the
        // wrong-password check below relies on the server's own message instead.
        if (code >= 300) throw new IOException(root.optString("message", "HTTP " + code));
        return root.getString("token");
    }

    @Test
    public void friendsPairIntoAGameSessionAndRelayThroughIt() throws Exception {
        NelkanoGameServer server = NelkanoGameServer.ensureStarted();
        // An eight-character random prefix keeps the emails unique, so repeated runs against an
        // already started server don't collide with earlier accounts.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        int anaUid = server.addUser("Ana", "ana-" + tag + "@mail.example", "secret-ana");
        int beaUid = server.addUser("Bea", "bea-" + tag + "@mail.example", "secret-bea");
        try {
            login("ana-" + tag + "@mail.example", "wrong-password");
            fail("wrong password accepted");
        } catch (IOException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("incorrect"));
        }
        NelkanoMultiplayerClient ana = new NelkanoMultiplayerClient(BASE, login("ana-" + tag + "@mail.example", "secret-ana"), "dev-a");
        NelkanoMultiplayerClient bea = new NelkanoMultiplayerClient(BASE, login("bea-" + tag + "@mail.example", "secret-bea"), "dev-b");

        // Friend request: found by search, sent, then accepted by the other side.
        int found = ana.searchFriends("bea-" + tag).getJSONArray("users").getJSONObject(0).getInt("uid");
        assertEquals(beaUid, found);
        ana.friendAction("/api/nelkano/friends/request", found);
        // Bea's account is new, so her first incoming entry is Ana's request; accept takes its
        // friendshipId, not the uid.
        JSONObject incoming = bea.friends().getJSONArray("incoming").getJSONObject(0);
        assertEquals(anaUid, incoming.getInt("uid"));
        bea.friendAction("/api/nelkano/friends/accept", incoming.getInt("friendshipId"));
        assertEquals(beaUid, ana.friends().getJSONArray("friends").getJSONObject(0).getInt("uid"));

        // Pairing: the first request waits, the matching one from the friend pairs both.
        NelkanoGameSession waiting = NelkanoGameSession.fromJson(
                ana.connectGameSession(beaUid, "host", "GBA", "ONLINE_LAYER", "abc"), "host", beaUid);
        // Ana asks first with last argument "abc", when no matching request from Bea is pending.
        assertFalse(waiting.ready);
        // A request with a different last argument must not pair with Ana's waiting one.
        assertFalse(NelkanoGameSession.fromJson(
                bea.connectGameSession(anaUid, "guest", "GBA", "ONLINE_LAYER", "other-rom"), "guest", anaUid).ready);
        NelkanoGameSession guest = NelkanoGameSession.fromJson(
                bea.connectGameSession(anaUid, "guest", "GBA", "ONLINE_LAYER", "abc"), "guest", anaUid);
        // Ana asks again because her first response predates the pairing that Bea's matching
        // request completed.
        NelkanoGameSession host = NelkanoGameSession.fromJson(
                ana.connectGameSession(beaUid, "host", "GBA", "ONLINE_LAYER", "abc"), "host", beaUid);
        assertTrue(guest.ready && host.ready && guest.hasCompatibleRoles());
        assertEquals(host.sessionId, guest.sessionId);
        assertEquals("host", guest.peerRole);

        NelkanoServerSessionLease lease = NelkanoServerSessionLease.forPreferences(
                RuntimeEnvironment.getApplication().getSharedPreferences("lease", Context.MODE_PRIVATE),
                NelkanoServerSessionLease.ONLINE_LAYER, "ana");
        // The session id is kept in the "lease" preferences so closeRemembered can end it later.
        lease.remember(host.sessionId);

        // The HTTP relay transport carries a packet from host to guest through the server.
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // With a null queue the host's listener drops packets; only the guest's listener collects
        // them.
        OnlineTransport.Listener quiet = listener(null);
        // Each link gets the cursor from its own pairing response.
        HttpPollingGameLinkSession hostLink = new HttpPollingGameLinkSession("host",
                new NelkanoGameSignalingAdapter(ana, host.sessionId), quiet, host.cursor);
        HttpPollingGameLinkSession guestLink = new HttpPollingGameLinkSession("guest",
                new NelkanoGameSignalingAdapter(bea, guest.sessionId), listener(received), guest.cursor);
        hostLink.start();
        guestLink.start();
        try {
            assertTrue(hostLink.send(new byte[] {7, 8, 9}));
            // poll returns null after ten seconds without a packet, which fails the comparison
            // instead of hanging the test.
            assertArrayEquals(new byte[] {7, 8, 9}, received.poll(10, TimeUnit.SECONDS));
        } finally {
            // Closed in finally so both links stop polling even when an assertion above fails.
            hostLink.close("done");
            guestLink.close("done");
        }

        // Closes the remembered session through Ana's client; afterwards the lease is empty and
        // Bea's poll on that session must fail with the server's not-found message.
        assertTrue(lease.closeRemembered(ana::closeGameSession));
        assertEquals("", lease.remembered());
        try {
            bea.pollSignals(guest.sessionId, "guest", 0);
            fail("ended session still relays");
        } catch (IOException ended) {
            assertTrue(ended.getMessage().contains("no encontrada"));
        }
    }

    @Test
    public void anErrorReportUploadsItsStateAndMetadata() throws Exception {
        NelkanoGameServer server = NelkanoGameServer.ensureStarted();
        // A full UUID makes the reporter's email unique on a server that may already hold users.
        String email = "rep-" + UUID.randomUUID() + "@mail.example";
        server.addUser("Rep", email, "secret-rep");
        File state = File.createTempFile("slot1", ".state");
        // The file holds 4096 zero bytes; only its length is checked on the server side.
        Files.write(state.toPath(), new byte[4096]);
        JSONObject response = NelkanoErrorReportClient.submit(BASE, login(email, "secret-rep"),
                new JSONObject().put("game", "Test"), state, null);
        assertTrue(response.optBoolean("ok"));
        // Other tests may have submitted reports before, so the newest one is read from the end of
        // the list.
        JSONObject report = server.errorReports().get(server.errorReports().size() - 1);
        assertEquals(4096, report.getInt("stateBytes"));
        assertEquals("Test", report.getJSONObject("metadata").getString("game"));
    }

    /**
     * Builds a listener that queues each packet when given a queue and ignores every other
     * callback.
     */
    private static OnlineTransport.Listener listener(LinkedBlockingQueue<byte[]> packets) {
        return new OnlineTransport.Listener() {
            @Override public void onOpen() { }
            @Override public void onPacket(byte[] packet) { if (packets != null) packets.add(packet); }
            @Override public void onState(String state) { }
            @Override public void onError(String message) { }
            @Override public void onClosed(String reason) { }
        };
    }
}
