// Stand-in for org.webrtc.PeerConnection (WebRTC's Android library cannot run on this JVM).
// A working in-process replacement: each connection's SDP names it (a=ice-ufrag:<id>) and so do
// its host candidates ("ufrag <id>"). Two connections of this process that have set each other's
// descriptions and received each other's candidates (through whatever signaling the caller uses)
// connect: the ICE and connection states go CHECKING/CONNECTING then CONNECTED, data channels of
// the same label pair up and open, sent tracks appear on the other side (onAddTrack) and carry
// their frames and PCM. A connection whose remote peer is not in this process stays connecting and
// fails after FAIL_AFTER_MS. Callbacks run on one signaling thread, in order.
package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    static final ScheduledExecutorService SIGNALING_THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-stand-in-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final long FAIL_AFTER_MS = 10_000L;
    private static final Map<String, PeerConnection> LIVE = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private final String id;
    private final PeerConnectionFactory factory;
    private final RTCConfiguration configuration;
    private volatile Observer observer;
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<RtpReceiver> receivers = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile String remotePeerId;
    private volatile boolean remoteCandidateReceived;
    private volatile boolean gathered;
    private volatile boolean closed;
    private volatile PeerConnection connectedPeer;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.id = "nk" + IDS.incrementAndGet() + "x" + Long.toHexString(System.nanoTime() & 0xFFFFFFL);
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
        LIVE.put(id, this);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        DataChannel channel = new DataChannel(this, label, init);
        channels.add(channel);
        PeerConnection peer = connectedPeer;
        if (peer != null) {
            SIGNALING_THREAD.execute(() -> {
                if (pairChannel(channel, peer)) {
                    channel.changeState(DataChannel.State.OPEN);
                    channel.remote.changeState(DataChannel.State.OPEN);
                }
            });
        }
        return channel;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // Returns null when closed or given no track, whereas WebRTC's addTrack throws
        // IllegalStateException when it fails.
        if (closed || track == null) return null;
        RtpSender sender = new RtpSender(track, streamIds == null ? Collections.emptyList() : new ArrayList<>(streamIds));
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    /** Bitrate hints; an in-process link has no bandwidth to estimate, so they are only kept. */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        return !closed;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    /**
     * The constraints are ignored here, unlike WebRTC, where keys such as OfferToReceiveAudio
     * shape the offer; the SDP lists only this side's senders and a data section.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING_THREAD.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING_THREAD.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed.");
            } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        SIGNALING_THREAD.execute(() -> {
            String error = checkDescription(description, true);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            localDescription = description;
            changeSignaling(description.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            progress();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        SIGNALING_THREAD.execute(() -> {
            String error = checkDescription(description, false);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            remoteDescription = description;
            remotePeerId = attribute(description.description, "a=ice-ufrag:");
            changeSignaling(description.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            // Remote tracks come from the senders of the in-process peer named by the ufrag, not
            // from the SDP's m= lines, so a peer outside this process yields no onAddTrack,
            // whereas WebRTC reports tracks from the description itself.
            addRemoteTracks();
            sdpObserver.onSetSuccess();
            progress();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null || candidate.sdp == null) return false;
        // Returns true before the candidate is looked at; on the signaling thread a candidate that
        // arrives with no remote description is dropped silently, whereas WebRTC's addIceCandidate
        // returns false in that case.
        SIGNALING_THREAD.execute(() -> {
            if (closed || remoteDescription == null) return;
            String owner = candidateUfrag(candidate.sdp);
            if (owner != null && owner.equals(remotePeerId)) remoteCandidateReceived = true;
            if (localDescription != null && iceState == IceConnectionState.NEW) {
                changeIce(IceConnectionState.CHECKING);
                changeConnection(PeerConnectionState.CONNECTING);
                SIGNALING_THREAD.schedule(this::failIfNotConnected, FAIL_AFTER_MS, TimeUnit.MILLISECONDS);
            }
            progress();
        });
        return true;
    }

    public void close() {
        if (closed) return;
        closed = true;
        LIVE.remove(id);
        // States are set directly, so no callback reports CLOSED, whereas WebRTC's close reports
        // the signaling change to CLOSED to the observer.
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        stopAudio();
        for (RtpSender sender : senders) unlink(sender.track());
        for (DataChannel channel : channels) channel.close();
        PeerConnection peer = connectedPeer;
        connectedPeer = null;
        if (peer != null) {
            for (RtpSender sender : peer.senders) unlink(sender.track());
            SIGNALING_THREAD.execute(() -> peer.remoteGone(this));
        }
    }

    public void dispose() {
        close();
        observer = null;
    }

    private void remoteGone(PeerConnection peer) {
        if (closed || connectedPeer != peer) return;
        connectedPeer = null;
        stopAudio();
        changeIce(IceConnectionState.DISCONNECTED);
        changeConnection(PeerConnectionState.DISCONNECTED);
    }

    private String checkDescription(SessionDescription description, boolean local) {
        if (closed) return "PeerConnection is closed.";
        if (description == null || description.type == null || description.description == null
                || !description.description.startsWith("v=0")) {
            return "Failed to parse SessionDescription.";
        }
        if (local && !id.equals(attribute(description.description, "a=ice-ufrag:"))) {
            return "Failed to apply the description: ICE ufrag does not match this connection.";
        }
        boolean offer = description.type == SessionDescription.Type.OFFER;
        boolean answer = description.type == SessionDescription.Type.ANSWER;
        SignalingState expected = local
                ? (offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER)
                : (offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER);
        if ((!offer && !answer) || signalingState != expected) {
            return "Called in wrong state: " + signalingState;
        }
        return null;
    }

    private String buildSdp() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(Math.abs(id.hashCode())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=ice-ufrag:").append(id).append("\r\n");
        int mid = 0;
        for (RtpSender sender : senders) {
            MediaStreamTrack track = sender.track();
            String stream = sender.getStreams().isEmpty() ? "-" : sender.getStreams().get(0);
            if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())) {
                // Codecs are fixed: each video section offers VP8 and H264 and each audio section
                // opus, whatever the codec factories hold, and no fingerprint or ice-pwd lines are
                // written as WebRTC would write them.
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\n")
                        .append("a=mid:").append(mid++).append("\r\n")
                        .append("a=sendrecv\r\n")
                        .append("a=msid:").append(stream).append(' ').append(track.id()).append("\r\n")
                        .append("a=rtpmap:96 VP8/90000\r\n")
                        .append("a=rtpmap:98 H264/90000\r\n");
            } else {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                        .append("a=mid:").append(mid++).append("\r\n")
                        .append("a=sendrecv\r\n")
                        .append("a=msid:").append(stream).append(' ').append(track.id()).append("\r\n")
                        .append("a=rtpmap:111 opus/48000/2\r\n");
            }
        }
        boolean remoteHasData = remoteDescription != null
                && remoteDescription.description.contains("m=application");
        if (!channels.isEmpty() || remoteHasData) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")
                    .append("a=mid:").append(mid).append("\r\n");
        }
        return sdp.toString();
    }

    private void gatherCandidates() {
        if (gathered) return;
        gathered = true;
        Observer current = observer;
        if (current == null) return;
        current.onIceGatheringChange(IceGatheringState.GATHERING);
        // No TURN server exists here, so a relay-only configuration gathers nothing.
        if (configuration == null || configuration.iceTransportsType != IceTransportsType.RELAY) {
            // Gathering yields at most one loopback host candidate, unlike WebRTC's scan of real
            // interfaces; the port lies in 40000..59999, e.g. a hashCode of -12345 gives -12345 %
            // 20000 = -12345, abs 12345, port 52345.
            int port = 40000 + Math.abs(id.hashCode() % 20000);
            current.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + port + " typ host generation 0 ufrag " + id));
        }
        current.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void addRemoteTracks() {
        PeerConnection peer = remotePeerId == null ? null : LIVE.get(remotePeerId);
        if (peer == null) return;
        for (RtpSender sender : peer.senders) {
            MediaStreamTrack source = sender.track();
            boolean known = false;
            for (RtpReceiver receiver : receivers) {
                if (receiver.track().id().equals(source.id())) known = true;
            }
            if (known) continue;
            MediaStreamTrack mirror = MediaStreamTrack.VIDEO_TRACK_KIND.equals(source.kind())
                    ? new VideoTrack(source.id()) : new AudioTrack(source.id());
            RtpReceiver receiver = new RtpReceiver(mirror);
            receivers.add(receiver);
            MediaStream stream = new MediaStream(sender.getStreams().isEmpty() ? "-" : sender.getStreams().get(0));
            if (mirror instanceof VideoTrack) stream.videoTracks.add((VideoTrack) mirror);
            else stream.audioTracks.add((AudioTrack) mirror);
            Observer current = observer;
            if (current != null) current.onAddTrack(receiver, new MediaStream[] {stream});
        }
    }

    private boolean ready() {
        return !closed && localDescription != null && remoteDescription != null && remoteCandidateReceived;
    }

    private void progress() {
        // Connects only when both sides hold local and remote descriptions, each has received a
        // candidate carrying the other's ufrag, and each side's remote ufrag names the other; no
        // network check runs, unlike WebRTC's ICE connectivity checks.
        if (!ready() || connectedPeer != null) return;
        PeerConnection peer = LIVE.get(remotePeerId);
        if (peer == null || !peer.ready() || !id.equals(peer.remotePeerId) || peer.connectedPeer != null) return;
        connectedPeer = peer;
        peer.connectedPeer = this;
        for (PeerConnection side : new PeerConnection[] {this, peer}) {
            side.changeIce(IceConnectionState.CONNECTED);
            side.changeConnection(PeerConnectionState.CONNECTED);
        }
        linkMedia(this, peer);
        linkMedia(peer, this);
        List<DataChannel> opened = new ArrayList<>();
        for (DataChannel channel : channels) if (pairChannel(channel, peer)) opened.add(channel);
        for (DataChannel channel : peer.channels) if (channel.remote == null && pairChannel(channel, this)) opened.add(channel);
        for (DataChannel channel : opened) {
            channel.changeState(DataChannel.State.OPEN);
            channel.remote.changeState(DataChannel.State.OPEN);
        }
    }

    /** Finds or makes the other side's channel, announcing an in-band one through onDataChannel. */
    private static boolean pairChannel(DataChannel channel, PeerConnection peer) {
        if (channel.remote != null || channel.state() == DataChannel.State.CLOSED) return false;
        DataChannel counterpart = null;
        if (channel.init.negotiated) {
            for (DataChannel candidate : peer.channels) {
                if (candidate.init.negotiated && candidate.init.id == channel.init.id && candidate.remote == null) {
                    counterpart = candidate;
                }
            }
            if (counterpart == null) return false;
        } else {
            counterpart = new DataChannel(peer, channel.label(), channel.init);
            peer.channels.add(counterpart);
        }
        channel.remote = counterpart;
        counterpart.remote = channel;
        if (!channel.init.negotiated) {
            Observer peerObserver = peer.observer;
            if (peerObserver != null) peerObserver.onDataChannel(counterpart);
        }
        return true;
    }

    private static void linkMedia(PeerConnection from, PeerConnection to) {
        for (RtpSender sender : from.senders) {
            MediaStreamTrack track = sender.track();
            for (RtpReceiver receiver : to.receivers) {
                MediaStreamTrack mirror = receiver.track();
                if (!mirror.id().equals(track.id())) continue;
                if (track instanceof VideoTrack && mirror instanceof VideoTrack) {
                    ((VideoTrack) track).remoteTracks.add((VideoTrack) mirror);
                } else if (track instanceof AudioTrack && mirror instanceof AudioTrack) {
                    ((AudioTrack) track).remoteTracks.add((AudioTrack) mirror);
                    if (from.factory.audioDeviceModule instanceof JavaAudioDeviceModule) {
                        JavaAudioDeviceModule module = (JavaAudioDeviceModule) from.factory.audioDeviceModule;
                        AudioTrack audio = (AudioTrack) track;
                        module.startCapture(pcm -> audio.deliver(pcm, module.sampleRate(), module.channels()));
                    }
                }
            }
        }
    }

    private static void unlink(MediaStreamTrack track) {
        if (track instanceof VideoTrack) ((VideoTrack) track).remoteTracks.clear();
        if (track instanceof AudioTrack) ((AudioTrack) track).remoteTracks.clear();
    }

    private void stopAudio() {
        if (factory.audioDeviceModule instanceof JavaAudioDeviceModule) {
            ((JavaAudioDeviceModule) factory.audioDeviceModule).stopCapture();
        }
    }

    private void failIfNotConnected() {
        if (closed || connectedPeer != null || iceState == IceConnectionState.CONNECTED) return;
        changeIce(IceConnectionState.FAILED);
        changeConnection(PeerConnectionState.FAILED);
    }

    private void changeSignaling(SignalingState next) {
        signalingState = next;
        Observer current = observer;
        if (current != null) current.onSignalingChange(next);
    }

    private void changeIce(IceConnectionState next) {
        if (iceState == next || closed) return;
        iceState = next;
        Observer current = observer;
        if (current != null) current.onIceConnectionChange(next);
    }

    private void changeConnection(PeerConnectionState next) {
        if (connectionState == next || closed) return;
        connectionState = next;
        Observer current = observer;
        if (current != null) current.onConnectionChange(next);
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\\r?\\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return null;
    }

    private static String candidateUfrag(String candidate) {
        String[] parts = candidate.trim().split("\\s+");
        for (int i = 0; i < parts.length - 1; i++) {
            if ("ufrag".equals(parts[i])) return parts[i + 1];
        }
        return null;
    }
}
