/*
 * Robolectric tests for MainActivity's account, friends, online play, cable link, streaming and
 * game-migration flows, run against the NelkanoGameServer stub that ensureStarted returns. The
 * random tag goes into every email, so accounts differ between test instances that share the
 * server. Several tests run two activities in one JVM, and each launch is recorded so that @After
 * pauses, stops and destroys it. Views are found by text, hint or content description under
 * root(), which uses the latest dialog only when that dialog belongs to the given activity.
 * Actions are followed by idle(), which advances the main looper by 400 ms, and asynchronous
 * results are polled with waitFor.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import core.rpgmaker.backends.rgss.RgssTestFiles;

import com.pelririo.nelkano.migration.Gen3MigrationContext;
import com.pelririo.nelkano.migration.PokemonGen3MigrationSnapshot;
import com.pelririo.nelkano.migration.PokemonGen3RamMigrationReader;
import com.pelririo.nelkano.migration.PokemonGen3ReturnWriter;
import com.pelririo.nelkano.webrtc.PeerObserverAdapter;
import com.pelririo.nelkano.webrtc.SimpleSdpObserver;
import com.pelririo.nelkanoandroid.streaming.StreamingIceConfig;
import com.pelririo.nelkanoandroid.streaming.StreamingSessionDescriptor;
import com.pelririo.nelkanoandroid.streaming.StreamingSessionState;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import nelkano.stubs.NelkanoGameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/** Account, friends and playing together, through MainActivity against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySocialTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Eight characters of a random UUID, put into the email addresses so each test's accounts
     * differ from those of other tests on the same server.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Controllers of the activities launched in this test, torn down in launch order afterwards.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @After
    public void closeActivities() {
        // Each controller is taken through pause, stop and destroy.
        for (ActivityController<?> controller : launched) controller.pause().stop().destroy();
    }

    @Test
    public void logsInWithTheServersRefusalFirstEditsTheProfileLogsOutAndEntersAsGuest() throws Exception {
        NelkanoGameServer.ensureStarted().addUser("Ana", "ana-" + tag + "@mail.example", "secret-ana");
        MainActivity activity = launch().get();
        logIn(activity, "ana-" + tag + "@mail.example", "wrong-password");
        // The toast carries the server's refusal text as it was received.
        waitFor(() -> "Could not log in to Nelkano: Email o contrasena incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.hasNelkanoAccount());

        logIn(activity, "ana-" + tag + "@mail.example", "secret-ana");
        waitFor(() -> activity.bottomNav.isShown());
        assertEquals("Ana", activity.nelkanoAccountName);

        openFriends(activity);
        click(activity, "Edit profile");
        waitFor(() -> find(activity.content, "Save profile") != null);
        // The profile editor's name field is found by its hint and starts out with the current
        // account name.
        EditText name = input(activity, "Visible username");
        assertEquals("Ana", name.getText().toString());
        name.setText("Ana Maria");
        input(activity, "Status").setText("On route 101");
        click(activity, "Save profile");
        // The save goes to the server; success is confirmed by the toast, and then the new status
        // must show on the page and the new name in nelkanoAccountName.
        waitFor(() -> "Profile saved.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNotNull(find(activity.content, "On route 101"));
        assertEquals("Ana Maria", activity.nelkanoAccountName);

        activity.bottomNav.getChildAt(3).performClick();
        idle();
        click(activity, "Close session");
        assertFalse(activity.hasNelkanoAccount());
        // The default "?" would be returned if the key were absent, so this proves that logging
        // out stored an empty token.
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("nelkano-token", "?"));
        assertNotNull(find(activity.content, "Not connected"));
        activity.bottomNav.getChildAt(0).performClick();
        activity.bottomNav.getChildAt(3).performClick();
        idle();
        click(activity, "Login");
        click(activity, "Continue as guest");
        assertTrue(activity.nelkanoGuestMode);
        assertFalse(activity.hasNelkanoAccount());
    }

    @Test
    public void aFriendFoundBySearchIsRequestedAcceptedByTheOtherAccountAndRemoved() throws Exception {
        NelkanoGameServer server = NelkanoGameServer.ensureStarted();
        server.addUser("Ana", "ana-" + tag + "@mail.example", "secret-ana");
        server.addUser("Bea", "bea-" + tag + "@mail.example", "secret-bea");
        // Two activities run side by side in one JVM, one per account.
        MainActivity ana = launch().get();
        MainActivity bea = launch().get();
        logIn(ana, "ana-" + tag + "@mail.example", "secret-ana");
        logIn(bea, "bea-" + tag + "@mail.example", "secret-bea");
        waitFor(() -> ana.bottomNav.isShown() && bea.bottomNav.isShown());

        openFriends(ana);
        // Typing part of Bea's email is enough for the search; the wait covers the server round
        // trip before Add appears.
        input(ana, "Search user").setText("bea-" + tag);
        waitFor(() -> find(ana.content, "Add") != null);
        click(ana, "Add");
        // After the request is sent, Ana's row for Bea offers Cancel.
        waitFor(() -> find(ana.content, "Cancel") != null);

        openFriends(bea);
        // Bea's Friends page shows the incoming request with Accept; accepting it turns the row
        // into a friend row with Remove and Ana's name.
        waitFor(() -> find(bea.content, "Accept") != null);
        click(bea, "Accept");
        waitFor(() -> find(bea.content, "Remove") != null);
        assertNotNull(find(bea.content, "Ana"));

        openFriends(ana);
        waitFor(() -> find(ana.content, "Remove") != null);
        click(ana, "Remove");
        // Removal is done when Ana's page shows no Remove and her friends list has stopped
        // loading; Bea's page, once reopened, must show no friend either.
        waitFor(() -> find(ana.content, "Remove") == null && !ana.nelkanoFriendsLoading);
        openFriends(bea);
        waitFor(() -> !bea.nelkanoFriendsLoading && find(bea.content, "Remove") == null);
    }

    @Test
    public void twoInstancesPlayingEmeraldConnectOnlineAndEachShowsTheOthersAvatar() throws Exception {
        MainActivity[] pair = friends();
        MainActivity ana = pair[0];
        MainActivity bea = pair[1];
        // A ROM with an empty game code gets no online layer: the support check fails and the
        // player offers no Nelkano Online entry.
        play(ana, gbaRom("plain.gba", "PLAIN GAME", ""), null);
        assertFalse(ana.supportsNelkanoOnlineLayer());
        assertNull(find(ana.content, "Nelkano Online"));

        File emerald = gbaRom("emerald.gba", "POKEMON EMER", "BPEE");
        // Both players start from states on the same map at tileX 10 and 12, so each side can tell
        // the other by its reported position.
        play(ana, emerald, emeraldState(10, 8, null));
        play(bea, emerald, emeraldState(12, 8, null));
        connectOnline(ana, 0);
        connectOnline(bea, 1);
        // Each side's first peer must report the other's tileX: Ana sees 12 and Bea sees 10.
        waitFor(() -> !ana.nelkanoOnline.peers().isEmpty() && !bea.nelkanoOnline.peers().isEmpty()
                && ana.nelkanoOnline.peers().get(0).presence.location.tileX == 12
                && bea.nelkanoOnline.peers().get(0).presence.location.tileX == 10);
        // Bea chose role index 1 in connectOnline, which is reported here as guest.
        assertEquals("guest", bea.nelkanoOnline.role());
        assertEquals(View.VISIBLE, ana.onlineOverlayView.getVisibility());
        // The overlay's drawn text, read from the canvas record, must include the other player's
        // name.
        assertTrue(drawing(ana.onlineOverlayView), drawing(ana.onlineOverlayView).contains("Bea"));
        assertTrue(drawing(bea.onlineOverlayView), drawing(bea.onlineOverlayView).contains("Ana"));
        ana.stopNelkanoOnline();
        bea.stopNelkanoOnline();
    }

    @Test
    public void theGbaCableLinkCarriesLinkRecordsBothWaysBetweenTwoInstances() throws Exception {
        MainActivity[] pair = friends();
        File rom = gbaRom("link.gba", "LINK GAME", "");
        // Both instances run the same ROM and open the cable-link dialog; the second spinner picks
        // the player index, 0 for the first instance and 1 for the second.
        for (int i = 0; i < 2; i++) {
            play(pair[i], rom, null);
            emulatorSettings(pair[i]);
            click(pair[i], "Cable link");
            View dialog = root(pair[i]);
            // Connect is waited on until it is enabled before the player index is chosen.
            waitFor(() -> find(dialog, "Connect").isEnabled());
            spinners(dialog)[1].setSelection(i);
            click(pair[i], "Connect");
        }
        // Each side must have received at least one link record, as parsed from the native debug
        // summary.
        waitFor(() -> linkRecordsIn(pair[0]) > 0 && linkRecordsIn(pair[1]) > 0);
        // The second instance reports itself as player 1 of 2.
        assertTrue(GbaNative.debugLinkSummary(pair[1].gbaHandle).contains("player=1/2"));
        for (MainActivity activity : pair) activity.stopGbaCableLink();
    }

    @Test
    public void aStreamStartsOnceRecordAudioIsGrantedAndAReceiverPeerGetsItsFrames() throws Exception {
        NelkanoGameServer server = NelkanoGameServer.ensureStarted();
        server.addUser("Ana", "ana-" + tag + "@mail.example", "secret-ana");
        MainActivity activity = launch().get();
        logIn(activity, "ana-" + tag + "@mail.example", "secret-ana");
        waitFor(() -> activity.bottomNav.isShown());
        play(activity, gbaRom("stream.gba", "STREAM GAME", ""), null);
        emulatorSettings(activity);
        click(activity, "Streaming");
        click(activity, "Start stream");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Starting the stream first asks for RECORD_AUDIO, and the session stays IDLE while that
        // request is pending.
        assertEquals(StreamingSessionState.IDLE, activity.streamingCoordinator.state());

        // The grant is recorded and the result callback is called by hand; only then does the app
        // create the session.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // WAITING_RECEIVER means a session exists, and the stub server must list that session as
        // active.
        waitFor(() -> activity.streamingCoordinator.state() == StreamingSessionState.WAITING_RECEIVER);
        StreamingSessionDescriptor session = activity.streamingCoordinator.descriptor();
        assertEquals("active", server.streamSessionStatus(session.sessionId));

        AtomicLong frames = new AtomicLong();
        PeerConnection receiver = receive(activity.nelkanoToken, session.sessionId, frames);
        // CONNECTED plus at least one counted frame shows that video reached the receiver peer.
        waitFor(() -> activity.streamingCoordinator.state() == StreamingSessionState.CONNECTED && frames.get() > 0);
        click(activity, "Stop stream");
        // Stopping the stream must also end the session on the server.
        waitFor(() -> "ended".equals(server.streamSessionStatus(session.sessionId)));
        receiver.dispose();
    }

    @Test
    public void pokemonNelkanoTakesThePartyToTheGamesSaveAndTheReturnWritesItBackIntoTheGbaGame() throws Exception {
        NelkanoGameServer.ensureStarted().addUser("Ana", "ana-" + tag + "@mail.example", "secret-ana");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        logIn(activity, "ana-" + tag + "@mail.example", "secret-ana");
        waitFor(() -> activity.bottomNav.isShown());
        // The zipped project is imported first; its library entry's folder is where the session
        // file is expected.
        pick(activity, nelkanoGame());
        waitFor(() -> activity.library.size() == 1);
        RomEntry game = activity.library.get(0);
        // Then emerald.gba is played from a state whose party has two members.
        play(activity, gbaRom("emerald.gba", "POKEMON EMER", "BPEE"),
                emeraldState(10, 8, new JSONArray().put(pokemon(26L, 252, "Treeko", 12)).put(pokemon(77L, 25, "Pika", 30))));

        click(activity, "Nelkano Online");
        click(activity, "Pok\u00e9mon Nelkano");
        // The menu entry starts RpgMakerActivity; started() drains the activity's started intents
        // to find that one.
        Intent rpgMaker = started(activity, RpgMakerActivity.class);
        // By this point, the app must have written the party into Save/nelkano_session.json inside
        // the imported game.
        JSONObject session = new JSONObject(new String(Files.readAllBytes(
                new File(game.path, "Save/nelkano_session.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(session.toString(), session.toString().contains("Treeko") && session.toString().contains("Pika"));

        // In the game, the return button asks its script (NelkanoBridge.prepare_return_data, Game.save) to
        // write Save/nelkano_return.json and answer "ready"; the RGSS stand-in runs no Ruby, so the test
        // writes that file and goes on as the engine's "ready" does.
        ActivityController<RpgMakerActivity> process = Robolectric.buildActivity(RpgMakerActivity.class, rpgMaker).setup();
        launched.add(process);
        RpgMakerActivity nelkano = process.get();
        // It is ready once its runtime root is set and the return button's label is shown.
        waitFor(() -> nelkano.rpgMakerRuntimeRoot != null && find(root(nelkano), "Volver al juego GBA de origen") != null);
        File back = new File(nelkano.rpgMakerRuntimeRoot, "Save/nelkano_return.json");
        back.getParentFile().mkdirs();
        // The return file, schema 2, holds one member: species 253, nicknamed Grovyle, at level
        // 16, in place of the two-member party.
        Files.write(back.toPath(), new JSONObject().put("schemaVersion", 2).put("party", new JSONArray().put(pokemon(26L, 253, "Grovyle", 16)))
                .toString().getBytes(StandardCharsets.UTF_8));
        // returnToOriginGba starts MainActivity, and that intent is caught from RpgMakerActivity's
        // started list.
        nelkano.returnToOriginGba();
        Intent[] returned = new Intent[1];
        waitFor(() -> (returned[0] = started(nelkano, MainActivity.class)) != null);
        // newIntent delivers the intent to the first activity, which then shows the player again.
        controller.newIntent(returned[0]);
        waitFor(() -> activity.currentPage == UiPage.PLAYER && activity.gbaHandle != 0L);
        // The party is read back from the running emulator: 0x40000 bytes from 0x02000000 and
        // 0x8000 bytes from 0x03000000, the same sizes emeraldState lays out.
        PokemonGen3MigrationSnapshot party = PokemonGen3RamMigrationReader.extract(
                GbaNative.readMemory(activity.gbaHandle, 0x02000000, 0x40000),
                GbaNative.readMemory(activity.gbaHandle, 0x03000000, 0x8000), Gen3MigrationContext.family("emerald")).snapshot;
        assertEquals(1, party.party.size());
        assertEquals("Grovyle", party.party.get(0).nickname);
        assertEquals(16, party.party.get(0).level);
    }

    @Test
    public void aGuestIsSentToLogInForOnlinePlayAndTheCableLinkAndCannotStream() throws Exception {
        MainActivity activity = launch().get();
        click(activity, "Continue as guest");
        play(activity, gbaRom("emerald.gba", "POKEMON EMER", "BPEE"), null);
        // For a guest, Nelkano Online shows a login prompt instead of the connect dialog, and
        // Continue as guest leaves it.
        click(activity, "Nelkano Online");
        assertNull(find(root(activity), "Connect online layer"));
        click(activity, "Continue as guest");
        emulatorSettings(activity);
        // The cable-link entry likewise offers no Connect to a guest.
        click(activity, "Cable link");
        assertNull(find(root(activity), "Connect"));
        click(activity, "Continue as guest");
        emulatorSettings(activity);
        click(activity, "Streaming");
        click(activity, "Start stream");
        // Streaming is refused with a toast before any permission is requested, and the session
        // stays IDLE.
        assertEquals("Log in to your Nelkano account before streaming.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(StreamingSessionState.IDLE, activity.streamingCoordinator.state());
    }

    // ---- the user's steps ----

    /** The last activity started (of those the app asked for) that is of the given class. */
    private static Intent started(Activity activity, Class<?> type) {
        Intent found = null;
        // getNextStartedActivity removes each intent from the queue, so the loop drains it; the
        // last match wins, and later calls no longer see these intents.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) found = intent;
        }
        return found;
    }

    /** An RPG Maker XP project named Pokemon Nelkano, zipped. */
    private File nelkanoGame() throws Exception {
        File zip = new File(temp.getRoot(), "Pokemon_Nelkano.zip");
        // The zip holds two entries under one project folder: Game.ini with CRLF line ends, and
        // Scripts.rxdata built by RgssTestFiles from the three given strings.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("Pokemon Nelkano/Game.ini"));
            out.write("[Game]\r\nTitle=Pokemon Nelkano\r\n".getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new java.util.zip.ZipEntry("Pokemon Nelkano/Data/Scripts.rxdata"));
            out.write(RgssTestFiles.scripts(new String[] {"1", "Main", "$scene = nil\n"}));
        }
        return zip;
    }

    /** A receiver peer (the web page's part): answers the app's offer through the stand-in and counts frames. */
    private static PeerConnection receive(String token, String sessionId, AtomicLong frames) throws Exception {
        String signaling = "https://app.example/api/app/stream/signaling";
        JSONArray[] events = new JSONArray[1];
        // Polls the receiver's event feed from the start until it holds at least two events; the
        // code below reads an offer from the first and a sender ICE candidate from the second.
        waitFor(() -> (events[0] = http(signaling + "/events?sessionId=" + sessionId + "&since=0&target=receiver",
                token, null).optJSONArray("events")).length() >= 2);
        List<IceCandidate> candidates = new CopyOnWriteArrayList<>();
        // The WebRTC library's global initialization runs before any factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
        // The connection uses the app's ICE servers; its observer stores local candidates and
        // counts each frame of any video track it receives.
        PeerConnection receiver = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(StreamingIceConfig.fromBuildConfig().iceServers()),
                new PeerObserverAdapter() {
                    @Override public void onIceCandidate(IceCandidate candidate) { candidates.add(candidate); }

                    @Override public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] streams) {
                        if (rtpReceiver.track() instanceof VideoTrack) {
                            ((VideoTrack) rtpReceiver.track()).addSink(frame -> frames.incrementAndGet());
                        }
                    }
                });
        SessionDescription[] answer = new SessionDescription[1];
        // The answer can be created only after the remote offer is set, and it is stored only once
        // it is also set locally; each step runs inside the previous step's success callback.
        receiver.setRemoteDescription(new SimpleSdpObserver() {
            @Override public void onSetSuccess() {
                receiver.createAnswer(new SimpleSdpObserver() {
                    @Override public void onCreateSuccess(SessionDescription description) {
                        receiver.setLocalDescription(new SimpleSdpObserver() {
                            @Override public void onSetSuccess() { answer[0] = description; }
                        }, description);
                    }
                }, new MediaConstraints());
            }
        }, new SessionDescription(SessionDescription.Type.OFFER,
                events[0].getJSONObject(0).getJSONObject("payload").getJSONObject("offer").getString("sdp")));
        // Sending waits for both the answer and at least one local candidate, since the reply
        // carries the first candidate.
        waitFor(() -> answer[0] != null && !candidates.isEmpty());
        JSONObject sender = events[0].getJSONObject(1).getJSONObject("payload").getJSONObject("candidate");
        // sdpMid may be absent from the sender's candidate; optString then gives an empty string.
        receiver.addIceCandidate(new IceCandidate(sender.optString("sdpMid"), sender.getInt("sdpMLineIndex"), sender.getString("candidate")));
        IceCandidate mine = candidates.get(0);
        // The answer is posted to the android target for the same session, with one receiver
        // candidate attached.
        http(signaling + "/event", token, new JSONObject().put("type", "answer").put("target", "android")
                .put("sessionId", sessionId).put("payload", new JSONObject()
                        .put("answer", new JSONObject().put("type", "answer").put("sdp", answer[0].description))
                        .put("candidates", new JSONArray().put(new JSONObject().put("sdpMid", mine.sdpMid)
                                .put("sdpMLineIndex", mine.sdpMLineIndex).put("candidate", mine.sdp)))));
        return receiver;
    }

    private static JSONObject http(String url, String token, JSONObject body) {
        // A GET request unless a body is given, in which case it becomes a JSON POST; every
        // request carries the bearer token.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Status 300 and up reads the error stream, so the server's JSON error is returned
            // instead of thrown.
            try (InputStream in = conn.getResponseCode() < 300 ? conn.getInputStream() : conn.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure, including a missing error body or invalid JSON, becomes an unchecked
            // exception, which the BooleanSupplier lambdas of waitFor can let through.
            throw new IllegalStateException(e);
        }
    }

    /** The player bar's settings button, the one before "back". */
    private static void emulatorSettings(MainActivity activity) {
        // The label showing the ROM name sits two levels below the bar, and the bar's
        // second-to-last child is the settings button.
        ViewGroup bar = (ViewGroup) find(activity.content, activity.currentRomName).getParent().getParent();
        bar.getChildAt(bar.getChildCount() - 2).performClick();
        idle();
    }

    private static long linkRecordsIn(MainActivity activity) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("received_records=(\\d+)")
                .matcher(GbaNative.debugLinkSummary(activity.gbaHandle));
        // Returns the number after received_records=, or 0 while the summary has none.
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    /** Two instances, logged in as two accounts that are friends. */
    private MainActivity[] friends() throws Exception {
        NelkanoGameServer server = NelkanoGameServer.ensureStarted();
        server.addUser("Ana", "ana-" + tag + "@mail.example", "secret-ana");
        // Bea's uid from addUser is the target of Ana's request; the friendship is made through
        // both clients' API calls rather than the UI, and Bea accepts her first incoming request.
        int beaUid = server.addUser("Bea", "bea-" + tag + "@mail.example", "secret-bea");
        MainActivity ana = launch().get();
        MainActivity bea = launch().get();
        logIn(ana, "ana-" + tag + "@mail.example", "secret-ana");
        logIn(bea, "bea-" + tag + "@mail.example", "secret-bea");
        waitFor(() -> ana.bottomNav.isShown() && bea.bottomNav.isShown());
        ana.client().friendAction("/api/nelkano/friends/request", beaUid);
        bea.client().friendAction("/api/nelkano/friends/accept",
                bea.client().friends().getJSONArray("incoming").getJSONObject(0).getInt("friendshipId"));
        return new MainActivity[] {ana, bea};
    }

    /** Imports the ROM through the file picker and plays it, from the state in slot 1 when one is given. */
    private static void play(MainActivity activity, File rom, byte[] state) throws Exception {
        pick(activity, rom);
        // The file name without its extension is the library label: emerald.gba gives emerald.
        String name = rom.getName().substring(0, rom.getName().lastIndexOf('.'));
        waitFor(() -> find(activity.content, name) != null);
        if (state == null) {
            click(activity, name);
            click(activity, "Play");
        } else {
            // The state arrives in the game's folder (as a Drive download would put it); the Saves tab plays it.
            RomEntry entry = activity.library.get(0);
            // The state goes into slot 1 of the entry's state folder as a .gbastate file.
            File slot = new File(activity.stateDirFor(entry), "slot-1.gbastate");
            slot.getParentFile().mkdirs();
            Files.write(slot.toPath(), state);
            // The save-state index is invalidated so the Saves page lists the new file.
            activity.invalidateSaveStateIndex();
            activity.bottomNav.getChildAt(2).performClick();
            waitFor(() -> find(activity.content, name) != null);
            click(activity, name);
        }
        // The player is ready when the page is PLAYER and the native handle is non-zero.
        waitFor(() -> activity.currentPage == UiPage.PLAYER && activity.gbaHandle != 0L);
    }

    /** "Add file" on the Library page, then the document picker's answer. */
    private static void pick(MainActivity activity, File file) {
        // Returns without waiting for the import; callers wait for the game's label to show.
        activity.bottomNav.getChildAt(1).performClick();
        idle();
        click(activity, "Add file");
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Opens Nelkano Online from the player, picks the friend and a role (0 host, 1 guest) and connects. */
    private static void connectOnline(MainActivity activity, int role) throws Exception {
        click(activity, "Nelkano Online");
        View dialog = root(activity);
        // Connect online layer is waited on until enabled, then the second spinner sets the role.
        waitFor(() -> find(dialog, "Connect online layer").isEnabled());
        spinners(dialog)[1].setSelection(role);
        click(activity, "Connect online layer");
    }

    private static android.widget.Spinner[] spinners(View view) {
        java.util.List<android.widget.Spinner> out = new java.util.ArrayList<>();
        collect(view, out);
        return out.toArray(new android.widget.Spinner[0]);
    }

    private static void collect(View view, java.util.List<android.widget.Spinner> out) {
        // Spinners are gathered in depth-first order, so index 1 is the second one in the layout.
        if (view instanceof android.widget.Spinner) out.add((android.widget.Spinner) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private File gbaRom(String name, String title, String code) throws Exception {
        // A 1 KB image with the title at 0xA0 and the game code at 0xAC, all other bytes zero; an
        // empty code leaves its bytes zero.
        byte[] bytes = new byte[0x400];
        System.arraycopy(title.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0xA0, title.length());
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0xAC, code.length());
        File rom = new File(temp.getRoot(), name);
        Files.write(rom.toPath(), bytes);
        return rom;
    }

    /**
     * A GBA state as the migration reads one (GbaStateMemorySnapshot: "GBSA", version 26, two empty
     * strings, header blocks, EWRAM at 16755, IWRAM at 278899): gSaveBlock1Ptr (IWRAM 0x5D8C) points at
     * 0x02001000, where the player stands on map 0:9; gSaveBlock2Ptr (0x5D90) at 0x02000100, trainer
     * "MAY"; a given party is written as the game keeps it.
     */
    private static byte[] emeraldState(int tileX, int tileY, JSONArray party) throws Exception {
        // Worked offsets: EWRAM starts at byte 16755 and IWRAM at 16755 + 0x40000 = 278899, so the
        // state is 278899 + 0x8000 = 311667 bytes long.
        int ewram = 16755;
        int iwram = ewram + 0x40000;
        byte[] ram = new byte[0x40000];
        // A given party is written by PokemonGen3ReturnWriter into a zeroed EWRAM copy, which is
        // then copied into place.
        if (party != null) {
            PokemonGen3ReturnWriter.apply(ram, Gen3MigrationContext.family("emerald"),
                    new JSONObject().put("party", party).toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] state = new byte[iwram + 0x8000];
        System.arraycopy(ram, 0, state, ewram, ram.length);
        // All fields are little-endian: the magic and version at 0 and 4. The first IWRAM pointer,
        // 0x02001000, minus the EWRAM base 0x02000000 gives offset 0x1000, where tileX, tileY and
        // the map byte go. The second pointer, 0x02000100, gives offset 0x100 for the name bytes
        // and the int at 0x10A.
        java.nio.ByteBuffer.wrap(state).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0, 0x41534247).putInt(4, 26)
                .putInt(iwram + 0x5D8C, 0x02001000).putShort(ewram + 0x1000, (short) tileX)
                .putShort(ewram + 0x1002, (short) tileY).put(ewram + 0x1005, (byte) 9)
                .putInt(iwram + 0x5D90, 0x02000100).put(ewram + 0x100, (byte) 199).put(ewram + 0x101, (byte) 187)
                .put(ewram + 0x102, (byte) 211).put(ewram + 0x103, (byte) 0xFF).putInt(ewram + 0x10A, 0x0BADF00D);
        return state;
    }

    private static JSONObject pokemon(long pid, int national, String nick, int level) {
        // Fixed fields for one party member; experience is level cubed, so 12 gives 1728 and 30
        // gives 27000.
        return new JSONObject()
                .put("personality", pid).put("originalTrainerId", 0x0BADF00DL).put("nationalSpecies", national)
                .put("nickname", nick).put("originalTrainerName", "MAY").put("level", level)
                .put("experience", level * level * level).put("heldItem", 0).put("friendship", 70)
                .put("abilitySlot", 0).put("currentHp", 20).put("moves", new JSONArray("[33,45,0,0]"))
                .put("movePp", new JSONArray("[35,40,0,0]")).put("movePpUps", new JSONArray("[0,0,0,0]"))
                .put("ivs", new JSONArray("[1,2,3,4,5,6]")).put("evs", new JSONArray("[0,0,0,0,0,0]"))
                .put("stats", new JSONArray("[25,12,13,14,15,16]"));
    }

    /** The texts the view draws, as Robolectric's canvas records them. */
    private static String drawing(View view) {
        // Each bitmap side is at least 1, because createBitmap rejects zero, which an unmeasured
        // view would give.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder texts = new StringBuilder();
        // Every text the canvas shadow recorded, each followed by '|'.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        return texts.toString();
    }


    private ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Recorded in launched so @After tears it down.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    private static void logIn(MainActivity activity, String email, String password) {
        // The login fields are found by their placeholder hints.
        input(activity, "tu@email.com").setText(email);
        input(activity, "********").setText(password);
        click(activity, "Log in");
    }

    private static void openFriends(MainActivity activity) {
        activity.bottomNav.getChildAt(1).performClick();
        idle();
        click(activity, "Friends");
    }

    private static EditText input(Activity activity, String hint) {
        EditText found = (EditText) find(root(activity), hint);
        assertNotNull(hint, found);
        return found;
    }

    /** The activity's showing dialog, else its own window. */
    private static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may belong to another activity in the same test, so its context is
        // unwrapped through ContextWrapper layers to find its owner.
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != activity) owner = ((ContextWrapper) owner).getBaseContext();
        // The dialog is used only when it is owned by this activity and still showing; otherwise
        // the activity's own window is searched.
        return owner == activity && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void click(Activity activity, String label) {
        View view = find(root(activity), label);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    /** The last view on screen showing the label (text, hint or description). */
    private static View find(View view, String label) {
        if (!view.isShown()) return null;
        // A content description, a TextView's text, or an EditText's hint must equal the label
        // exactly; the last match in depth-first order wins.
        View found = label.contentEquals(String.valueOf(view.getContentDescription())) ? view : null;
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || (view instanceof EditText && label.contentEquals(String.valueOf(((TextView) view).getHint()))))) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), label);
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of a 25 ms sleep plus idle(), returning as soon as the condition holds.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
            idle();
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        // Advances the main looper's clock by 400 ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
