package com.pelririo.nelkano.secondscreen;

import android.app.Application;

import com.pelririo.nelkano.webrtc.PeerObserverAdapter;
import com.pelririo.nelkano.webrtc.ReusableArgbVideoSource;
import com.pelririo.nelkano.webrtc.SimpleSdpObserver;
import com.pelririo.nelkano.webrtc.WebRtcRuntime;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Sends one emulated screen to an authenticated receiver over WebRTC. The offer, the answer and
 * the ICE candidates travel as "offer", "answer" and "ice" signals on the pairing channel; route
 * and touch messages use the "nelkano-screen" data channel. Frames go out at twice the source size
 * (SecondScreenVideoProfile) and at most 60 per second.
 */
final class LocalWebRtcSender implements AutoCloseable {
    interface Listener {
        void onDataReady();

        void onConnected();

        void onDisconnected();

        void onData(String text);
    }

    private static final String DATA_CHANNEL = "nelkano-screen";
    private static final int MAX_FPS = 60;

    private final LocalSignalChannel signaling;
    private final Listener listener;
    private final WebRtcRuntime runtime;
    private final VideoSource videoSource;
    private final VideoTrack videoTrack;
    private final ReusableArgbVideoSource frames;
    private final PeerConnection peerConnection;
    private final DataChannel dataChannel;
    private volatile boolean closed;

    LocalWebRtcSender(Application application, LocalSignalChannel signaling, int width, int height,
                      Listener listener) {
        this.signaling = signaling;
        this.listener = listener;
        SecondScreenVideoProfile profile = SecondScreenVideoProfile.forSource(width, height);
        runtime = new WebRtcRuntime(application);
        videoSource = runtime.factory().createVideoSource(false);
        videoTrack = runtime.factory().createVideoTrack("nelkano-second-screen", videoSource);
        frames = new ReusableArgbVideoSource(videoSource, profile.width, profile.height, MAX_FPS);
        // LAN only: host candidates are enough, so no STUN or TURN server is configured.
        PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(Collections.emptyList());
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = runtime.factory().createPeerConnection(configuration, new Observer());
        if (peerConnection == null) {
            runtime.close();
            throw new IllegalStateException("No se pudo crear PeerConnection");
        }
        RtpSender sender = peerConnection.addTrack(videoTrack, Collections.singletonList("nelkano-second-screen"));
        RtpParameters parameters = sender.getParameters();
        if (!parameters.encodings.isEmpty()) {
            parameters.encodings.get(0).minBitrateBps = profile.minBitrateBps;
            parameters.encodings.get(0).maxBitrateBps = profile.maxBitrateBps;
            parameters.encodings.get(0).maxFramerate = MAX_FPS;
            sender.setParameters(parameters);
        }
        peerConnection.setBitrate(profile.minBitrateBps, profile.startBitrateBps, profile.maxBitrateBps);
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        dataChannel = peerConnection.createDataChannel(DATA_CHANNEL, init);
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) { }

            @Override
            public void onStateChange() {
                if (!closed && dataChannel.state() == DataChannel.State.OPEN) listener.onDataReady();
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                if (!closed) listener.onData(new String(bytes, StandardCharsets.UTF_8));
            }
        });
        frames.start();
        createOffer();
    }

    private void createOffer() {
        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                if (closed) return;
                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        // Sent only once it is the local description, like the game link's offer.
                        if (!closed) signaling.send(new LocalSignal("offer").put("sdp", description.description));
                    }
                }, description);
            }
        }, new MediaConstraints());
    }

    /** Takes the receiver's "answer" and "ice" signals; others are ignored. */
    void handleSignal(LocalSignal signal) {
        if (closed || signal == null) return;
        if ("answer".equals(signal.type)) {
            peerConnection.setRemoteDescription(new SimpleSdpObserver(),
                    new SessionDescription(SessionDescription.Type.ANSWER, signal.string("sdp")));
        } else if ("ice".equals(signal.type) && !signal.string("candidate").isEmpty()) {
            peerConnection.addIceCandidate(new IceCandidate(signal.string("sdpMid"),
                    signal.integer("sdpMLineIndex", 0), signal.string("candidate")));
        }
    }

    boolean submitFrame(int[] pixels, int width, int height, long timestampNs) {
        return !closed && frames.submitFrame(pixels, width, height, timestampNs);
    }

    void sendData(String text) {
        if (closed || text == null || dataChannel.state() != DataChannel.State.OPEN) return;
        dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        frames.close();
        dataChannel.unregisterObserver();
        dataChannel.dispose();
        peerConnection.dispose();
        videoTrack.dispose();
        videoSource.dispose();
        runtime.close();
    }

    private final class Observer extends PeerObserverAdapter {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (closed || candidate == null) return;
            signaling.send(new LocalSignal("ice")
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp));
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            if (closed) return;
            if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                listener.onConnected();
            } else if (state == PeerConnection.PeerConnectionState.DISCONNECTED
                    || state == PeerConnection.PeerConnectionState.FAILED
                    || state == PeerConnection.PeerConnectionState.CLOSED) {
                listener.onDisconnected();
            }
        }
    }
}
