/*
 * Runs one whole streaming session under Robolectric. A user is created on the test game server
 * and logged in. An EmulatorStreamingCoordinator then starts with an HTTP polling signaling client
 * and the server's ICE config. A receiver peer built in the test takes the offer and candidate
 * from the signaling events and posts back an answer. Once the session is CONNECTED, the test
 * feeds video and audio, waits until the receiver's sinks see both, stops the session and checks
 * that the server marks it ended.
 */
package com.pelririo.nelkanoandroid.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelririo.nelkano.webrtc.PeerObserverAdapter;
import com.pelririo.nelkano.webrtc.SimpleSdpObserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import nelkano.stubs.NelkanoGameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/** A streaming session against the server stand-in, watched by a receiver peer made here. */
@RunWith(RobolectricTestRunner.class)
public class WebRtcStreamingSessionTest {
    /**
     * Base of the signaling endpoints: the coordinator's client gets it, and the receiver side of
     * the test calls its /events and /event paths directly.
     */
    private static final String SIGNALING = "https://app.example/api/app/stream/signaling";

    /**
     * Sends one request, with an optional bearer token and an optional JSON body, and parses the
     * reply as JSON. Statuses of 300 and up are read from the error stream, so those bodies are
     * parsed too.
     */
    private static JSONObject http(String method, String url, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        try (InputStream in = code < 300 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
        }
    }

    /**
     * Checks the condition every 50 ms for up to 15 seconds, then fails naming what it waited for.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50L);
        }
    }

    @Test
    public void sessionOffersConnectsToAReceiverDeliversVideoAndAudioAndEndsOnTheServer() throws Exception {
        NelkanoGameServer server = NelkanoGameServer.ensureStarted();
        // The UUID makes the account's email unique to this run.
        String email = "streamer-" + UUID.randomUUID() + "@mail.example";
        server.addUser("Streamer", email, "secret-stream");
        String token = http("POST", "https://app.example/api/nelkano/auth/login", null,
                new JSONObject().put("email", email).put("password", "secret-stream")).getString("token");

        // Copy-on-write list, because the coordinator's listener can add states while await reads
        // them.
        List<StreamingSessionState> states = new CopyOnWriteArrayList<>();
        EmulatorStreamingCoordinator coordinator = new EmulatorStreamingCoordinator(
                RuntimeEnvironment.getApplication(), (state, descriptor, stats, message) -> states.add(state));
        coordinator.start(new HttpPollingStreamingSignalingClient(SIGNALING, token, new JSONObject().put("id", "dev")),
                StreamingIceConfig.fromEndpointJson(http("GET", "https://app.example/api/nelkano/stream/ice-config", token, null)));
        // WAITING_RECEIVER comes once the offer is out; by then the descriptor carries the session
        // id and a six-digit pin.
        await("offer sent", () -> states.contains(StreamingSessionState.WAITING_RECEIVER));
        StreamingSessionDescriptor descriptor = coordinator.descriptor();
        assertTrue(descriptor.pin.matches("\\d{6}"));
        assertEquals("active", server.streamSessionStatus(descriptor.sessionId));

        // The receiver reads the offer and the sender's candidate from the server.
        String events = SIGNALING + "/events?sessionId=" + descriptor.sessionId + "&since=0&target=receiver";
        // One-element arrays hold values written inside lambdas and callbacks, which can only
        // capture effectively final locals.
        JSONArray[] received = new JSONArray[1];
        // At least two events are needed. The reads by index below take the offer first and the
        // sender's ICE candidate second.
        await("offer and candidate", () -> {
            try {
                received[0] = http("GET", events, token, null).getJSONArray("events");
                return received[0].length() >= 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("offer", received[0].getJSONObject(0).getString("type"));

        AtomicLong frames = new AtomicLong();
        AtomicLong audioBytes = new AtomicLong();
        List<IceCandidate> receiverCandidates = new CopyOnWriteArrayList<>();
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
        // The receiver takes its ICE servers from the build config, not from the server's reply,
        // and collects its own candidates for the answer.
        PeerConnection receiver = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(StreamingIceConfig.fromBuildConfig().iceServers()),
                new PeerObserverAdapter() {
                    @Override public void onIceCandidate(IceCandidate candidate) { receiverCandidates.add(candidate); }

                    // Video sinks count frames. Audio sinks add a buffer's remaining size only
                    // when it holds a nonzero byte, so silent buffers do not count as received
                    // audio.
                    @Override public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] streams) {
                        if (rtpReceiver.track() instanceof VideoTrack) {
                            ((VideoTrack) rtpReceiver.track()).addSink(frame -> frames.incrementAndGet());
                        } else {
                            ((AudioTrack) rtpReceiver.track()).addSink((data, bits, rate, channels, count, ts) -> {
                                for (int i = data.position(); i < data.limit(); i++) {
                                    if (data.get(i) != 0) { audioBytes.addAndGet(data.remaining()); return; }
                                }
                            });
                        }
                    }
                });
        String offerSdp = received[0].getJSONObject(0).getJSONObject("payload").getJSONObject("offer").getString("sdp");
        SessionDescription[] answer = new SessionDescription[1];
        // Sets the remote offer, then creates the answer, then sets it as the local description,
        // each step starting from the previous one's success callback. answer[0] is set only after
        // the local description is applied.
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
        }, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
        // The answer is posted only once it exists and the receiver has a candidate, because the
        // post carries both.
        await("answer and receiver candidate", () -> answer[0] != null && !receiverCandidates.isEmpty());
        JSONObject sender = received[0].getJSONObject(1).getJSONObject("payload").getJSONObject("candidate");
        // optString gives an empty string when sdpMid is absent, while getInt and getString throw
        // on a missing index or candidate line.
        receiver.addIceCandidate(new IceCandidate(sender.optString("sdpMid"), sender.getInt("sdpMLineIndex"), sender.getString("candidate")));
        IceCandidate mine = receiverCandidates.get(0);
        // Only the receiver's first candidate goes with the answer.
        http("POST", SIGNALING + "/event", token, new JSONObject().put("type", "answer").put("target", "android")
                .put("sessionId", descriptor.sessionId).put("payload", new JSONObject()
                        .put("answer", new JSONObject().put("type", "answer").put("sdp", answer[0].description))
                        .put("candidates", new JSONArray().put(new JSONObject().put("sdpMid", mine.sdpMid)
                                .put("sdpMLineIndex", mine.sdpMLineIndex).put("candidate", mine.sdp)))));
        await("connected", () -> coordinator.state() == StreamingSessionState.CONNECTED);

        // Test media: a 160 by 144 frame of one opaque colour, and a 1920-byte PCM buffer whose
        // even bytes run from 1 to 50 and are never zero, so the receiver's nonzero check can
        // pass.
        int[] pixels = new int[160 * 144];
        java.util.Arrays.fill(pixels, 0xFF3366CC);
        byte[] pcm = new byte[1920];
        for (int i = 0; i < pcm.length; i += 2) pcm[i] = (byte) (i % 50 + 1);
        // Ten video and audio frames, 40 ms apart, each stamped with the current nanoTime.
        for (int i = 0; i < 10; i++) {
            coordinator.onVideoFrame(pixels, 160, 144, System.nanoTime());
            coordinator.onAudioFrame(pcm, 48000, 2, System.nanoTime());
            Thread.sleep(40L);
        }
        await("frames and audio at the receiver", () -> frames.get() > 0 && audioBytes.get() > 0);
        assertTrue(coordinator.stats().submittedVideoFrames > 0);

        // stop has to end the session on the server too; the receiver peer belongs to the test, so
        // it is disposed separately afterwards.
        coordinator.stop("done");
        await("session ended on the server", () -> "ended".equals(server.streamSessionStatus(descriptor.sessionId)));
        receiver.dispose();
    }
}
