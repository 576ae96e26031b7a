/*
 * Runs a two-peer game link over WebRTC data channels, with the peers exchanging offer, answer,
 * ICE and close messages through a GameSignaling mailbox addressed by role. start() builds the
 * peer connection; the host creates a control channel and a game channel and sends an offer, while
 * the guest answers once a polled offer is applied and picks up the channels in onDataChannel. A
 * background thread polls signaling until the link has been connected for five seconds. Once the
 * game channel opens, a second thread pings over the control channel every 500 ms to measure round
 * trips. Game payloads are framed with GameLinkFrameCodec, and counters for sends, receipts,
 * delays and sequence gaps feed stats(); close() runs once, tells the other side, and hands the
 * native objects to a delayed cleanup thread.
 */
package com.pelririo.nelkanoandroid.multiplayer;

import android.content.Context;
import android.util.Log;

import com.pelririo.nelkanoandroid.streaming.SimpleSdpObserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

public final class WebRtcGameLinkSession implements GameLinkTransport {
    private static final String TAG = "NelkanoGameLink";
    /**
     * Labels are how the guest tells the two in-band channels apart in onDataChannel, so both
     * peers must use the same strings.
     */
    private static final String CONTROL_CHANNEL = "nelkano-control";
    private static final String GAME_CHANNEL = "nelkano-game";

    private final Context context;
    private final String localRole;
    private final String localTarget;
    private final String remoteTarget;
    private final GameSignaling signaling;
    private final Listener listener;
    /**
     * Kind stamped on every outgoing frame, and the main key for which incoming kinds acceptsKind
     * lets through.
     */
    private final byte defaultFrameKind;
    /**
     * Set at construction, not in start(), so connectMs counts from when the object was built.
     */
    private final long startedAtMs = System.currentTimeMillis();
    /**
     * Starts true so that start() can flip it to false; close() flips it back, and the loops and
     * callbacks check it to stop work after closing.
     */
    private final AtomicBoolean closed = new AtomicBoolean(true);

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel controlChannel;
    private DataChannel gameChannel;
    private Thread pollThread;
    /**
     * Highest signaling event id seen, passed to poll so handled events are not returned again;
     * every update takes a max, so it never moves backwards.
     */
    private volatile long cursor;
    /**
     * Last sequence number the channel accepted; read and written only in send().
     */
    private long sequence;
    private volatile long sentPackets;
    private volatile long sentBytes;
    private volatile long receivedPackets;
    private volatile long receivedBytes;
    private volatile long lastRttMs;
    private volatile long maxRttMs;
    private volatile long rttP50Ms;
    /**
     * Ring buffer of the last 64 RTT samples: recentRttIndex is the next slot to overwrite and
     * recentRttCount is how many slots hold data, up to 64.
     */
    private final long[] recentRtts = new long[64];
    private int recentRttIndex;
    private int recentRttCount;
    private volatile long lastPacketDelayMs;
    private volatile long packetDelayP50Ms;
    private volatile long maxPacketDelayMs;
    /**
     * Same ring scheme as recentRtts, for one-way packet delays.
     */
    private final long[] recentPacketDelays = new long[64];
    private int recentPacketDelayIndex;
    private int recentPacketDelayCount;
    private volatile long lastSentSequence;
    private volatile long lastReceivedSequence;
    private volatile long sequenceGaps;
    private volatile long connectedAtMs;
    private volatile long connectMs;
    private volatile long firstPacketAtMs;
    private volatile long lastPacketAtMs;
    private volatile long lastPingSentAtMs;
    private volatile long invalidPackets;
    private volatile long signalingPolls;
    private volatile long signalingEvents;
    private volatile long bufferedBytes;
    /**
     * Blocks a second remote description once one has been applied; set only in the success
     * callbacks of applyOffer and applyAnswer.
     */
    private volatile boolean remoteDescriptionApplied;
    /**
     * Holds either a PeerConnectionState name from PeerObserver or one of this class's own labels
     * such as offer-sent, whichever was written last.
     */
    private volatile String connectionState = "idle";
    private volatile String iceState = "idle";
    private volatile String localCandidateTypes = "";

    public WebRtcGameLinkSession(
            Context context,
            String role,
            GameSignaling signaling,
            Listener listener
    ) {
        this(context, role, signaling, listener, (byte) 1);
    }

    public WebRtcGameLinkSession(
            Context context,
            String role,
            GameSignaling signaling,
            Listener listener,
            byte defaultFrameKind
    ) {
        // Keeps only the application context, which outlives any single screen.
        this.context = context.getApplicationContext();
        this.localRole = normalizeRole(role);
        this.localTarget = localRole;
        // Signaling is addressed by role: each side polls its own role and sends to the other, so
        // a host sends to guest and a guest sends to host.
        this.remoteTarget = "host".equals(localTarget) ? "guest" : "host";
        this.signaling = signaling;
        this.listener = listener;
        this.defaultFrameKind = defaultFrameKind;
    }

    public void start() {
        // Succeeds only from the closed state, so a second start() while running is ignored; after
        // close() the same object can be started again.
        if (!closed.compareAndSet(true, false)) {
            return;
        }
        // Reset so that a restarted session can apply a fresh remote description and record a new
        // connect time.
        remoteDescriptionApplied = false;
        connectedAtMs = 0L;
        try {
            state("preparing");
            initializePeerConnection();
            // Only the host creates channels and makes an offer; the guest waits for the offer to
            // arrive through polling.
            if ("host".equals(localRole)) {
                createChannels();
                createOffer();
            }
            // Polling starts last, so the peer connection exists before any offer, answer or ICE
            // event is applied.
            startPolling();
        } catch (Exception e) {
            // A setup failure is reported and the session is then closed with reason error, which
            // also tries to notify the other side.
            error(e.getMessage() == null ? "No se pudo iniciar WebRTC" : e.getMessage());
            close("error");
        }
    }

    @Override
    public void close(String reason) {
        // The compare-and-set makes close idempotent: only the first caller proceeds, so onClosed
        // fires once per started session, and a session that was never started does nothing.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        String closeReason = reason == null ? "closed" : reason;
        Log.d(TAG, localRole + " close reason=" + closeReason + " state=" + connectionState + " ice=" + iceState);

        // Both notices go out before the fields are cleared, because sendControl reads
        // controlChannel and does nothing once it is null; the signaling send covers a control
        // channel that never opened, and its failures are ignored.
        sendControl("close:" + closeReason);
        try {
            signaling.send(remoteTarget, "close", new JSONObject().put("reason", closeReason));
        } catch (Exception ignored) {
        }
        // Interrupting ends the polling and ping loops at their next sleep; both loops also exit
        // on the closed flag.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        if (rttThread != null) {
            rttThread.interrupt();
        }
        // Desregistrar observers y disponer recursos
        final DataChannel delayedControlChannel = controlChannel;
        final DataChannel delayedGameChannel = gameChannel;
        final PeerConnection delayedPeerConnection = peerConnection;
        final PeerConnectionFactory delayedFactory = factory;
        
        // Set to null immediately to prevent new operations
        controlChannel = null;
        gameChannel = null;
        peerConnection = null;
        factory = null;
        
        // Dispose on a background thread after a short delay
        cleanupWebRtcAsync(
                delayedControlChannel,
                delayedGameChannel,
                delayedPeerConnection,
                delayedFactory
        );
        // onClosed runs on the thread that called close, which may be the polling thread, a
        // channel callback thread or an outside caller.
        if (listener != null) {
            listener.onClosed(closeReason);
        }
    }

    private void cleanupWebRtcAsync(
            DataChannel localControlChannel,
            DataChannel localGameChannel,
            PeerConnection localPeerConnection,
            PeerConnectionFactory localFactory
    ) {
        // The order is fixed: observers are removed first so no callback reaches this object, then
        // the channels are disposed, then the peer connection is closed and disposed, and the
        // factory that created it goes last, after a further 250 ms.
        Thread cleanup = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // If interrupted, the flag is restored and cleanup continues; the later sleep then
                // throws at once, so disposal still happens, only sooner.
                Thread.currentThread().interrupt();
            }
            // Unregister observers from the channels
            if (localControlChannel != null) {
                try {
                    localControlChannel.unregisterObserver();
                } catch (Exception ignored) {
                }
            }
            if (localGameChannel != null) {
                try {
                    localGameChannel.unregisterObserver();
                } catch (Exception ignored) {
                }
            }
            // Dispose of channels
            if (localControlChannel != null) {
                try {
                    localControlChannel.dispose();
                } catch (Exception ignored) {
                }
            }
            if (localGameChannel != null) {
                try {
                    localGameChannel.dispose();
                } catch (Exception ignored) {
                }
            }
            // Close and dispose the PeerConnection
            if (localPeerConnection != null) {
                try {
                    localPeerConnection.close();
                    localPeerConnection.dispose();
                } catch (Exception ignored) {
                }
            }
            // Short wait, then dispose the factory
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (localFactory != null) {
                try {
                    localFactory.dispose();
                } catch (Exception ignored) {
                }
            }
        }, "nelkano-webrtc-cleanup-" + localRole);
        // Daemon, so a pending cleanup does not keep the JVM from exiting.
        cleanup.setDaemon(true);
        cleanup.start();
    }

    @Override
    public boolean isOpen() {
        // Reads the field once into a local, so a concurrent close that nulls it cannot break the
        // checks that follow.
        DataChannel channel = gameChannel;
        return channel != null
                && channel.state() == DataChannel.State.OPEN
                && connectionUsable();
    }

    @Override
    public boolean send(byte[] payload) {
        DataChannel channel = gameChannel;
        // Null or empty payloads are rejected, as are sends before the game channel opens or after
        // either transport state has become terminal.
        if (payload == null || payload.length == 0 || channel == null
                || channel.state() != DataChannel.State.OPEN
                || !connectionUsable()) {
            return false;
        }
        // The sequence advances only when the channel accepts the frame: with sequence at 7, a
        // rejected send leaves it at 7, so the next attempt reuses 8 and the receiver sees no gap.
        long nextSequence = sequence + 1L;
        byte[] frame = GameLinkFrameCodec.encode(
                defaultFrameKind,
                nextSequence,
                System.currentTimeMillis(),
                payload
        );
        // Sent as a binary message; the result is whether the native channel queued it.
        boolean accepted = channel.send(new DataChannel.Buffer(ByteBuffer.wrap(frame), true));
        // Updated on every attempt, accepted or not, so stats can show the backlog.
        bufferedBytes = channel.bufferedAmount();
        if (accepted) {
            sequence = nextSequence;
            lastSentSequence = nextSequence;
            sentPackets += 1L;
            // Counts payload bytes, not the length of the encoded frame.
            sentBytes += payload.length;
        }
        return accepted;
    }

    @Override
    public GameLinkStats stats() {
        // Each volatile field is read separately, so the snapshot can mix values from slightly
        // different moments.
        return new GameLinkStats(
                startedAtMs,
                connectedAtMs,
                connectMs,
                sentPackets,
                sentBytes,
                receivedPackets,
                receivedBytes,
                lastRttMs,
                rttP50Ms,
                maxRttMs,
                lastPacketDelayMs,
                packetDelayP50Ms,
                maxPacketDelayMs,
                lastSentSequence,
                lastReceivedSequence,
                sequenceGaps,
                firstPacketAtMs,
                lastPacketAtMs,
                invalidPackets,
                signalingPolls,
                signalingEvents,
                bufferedBytes,
                connectionState,
                iceState,
                localCandidateTypes
        );
    }

    private void initializePeerConnection() {
        // Global WebRTC initialization runs on every start, before a new factory is built.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(buildIceServers());
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        Log.d(TAG, localRole + " ice-config forceRelay=false stun=stun:stun.l.google.com:19302 turn="
                + " turnUser=" + !blank("")
                + " transport=" + configuration.iceTransportsType);
        // PeerObserver receives ICE, connection-state and incoming data channel events for this
        // connection.
        peerConnection = factory.createPeerConnection(configuration, new PeerObserver());
        if (peerConnection == null) {
            throw new IllegalStateException("No se pudo crear PeerConnection");
        }
    }

    private void createChannels() {
        DataChannel.Init control = new DataChannel.Init();
        // Both channels are ordered; negotiated=false announces them in-band, which is what makes
        // the guest's onDataChannel fire with these labels.
        control.ordered = true;
        control.negotiated = false;
        DataChannel.Init game = new DataChannel.Init();
        game.ordered = true;
        game.negotiated = false;
        controlChannel = peerConnection.createDataChannel(CONTROL_CHANNEL, control);
        gameChannel = peerConnection.createDataChannel(GAME_CHANNEL, game);
        observeControl(controlChannel);
        observeGame(gameChannel);
    }

    private void createOffer() {
        MediaConstraints constraints = new MediaConstraints();
        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                // Late callbacks after close, or an empty SDP, are dropped; the offer reaches the
                // guest only after it has been set locally.
                if (closed.get() || description == null || blank(description.description)) {
                    return;
                }
                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        sendDescription(remoteTarget, "offer", description);
                        state("offer-sent");
                    }

                    @Override
                    public void onSetFailure(String errorMessage) {
                        error("Offer local fallida: " + errorMessage);
                    }
                }, description);
            }

            @Override
            public void onCreateFailure(String errorMessage) {
                error("No se pudo crear offer: " + errorMessage);
            }
        }, constraints);
    }

    private void createAnswer() {
        MediaConstraints constraints = new MediaConstraints();
        peerConnection.createAnswer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                // Guest-side mirror of createOffer: the answer goes to the host only after
                // setLocalDescription succeeds.
                if (closed.get() || description == null || blank(description.description)) {
                    return;
                }
                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        sendDescription(remoteTarget, "answer", description);
                        state("answer-sent");
                    }

                    @Override
                    public void onSetFailure(String errorMessage) {
                        error("Answer local fallida: " + errorMessage);
                    }
                }, description);
            }

            @Override
            public void onCreateFailure(String errorMessage) {
                error("No se pudo crear answer: " + errorMessage);
            }
        }, constraints);
    }

    private void applyOffer(JSONObject payload) {
        // Only a guest applies offers, and only until one has been applied successfully; a missing
        // sdp field is read as an empty string.
        if (!"guest".equals(localRole) || remoteDescriptionApplied) {
            return;
        }
        SessionDescription description = new SessionDescription(
                SessionDescription.Type.OFFER,
                payload.optString("sdp", ""));
        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                remoteDescriptionApplied = true;
                state("offer-applied");
                // The answer is created only after the remote offer is in place, which WebRTC
                // requires before answering.
                createAnswer();
            }

            @Override
            public void onSetFailure(String errorMessage) {
                error("Offer remota fallida: " + errorMessage);
            }
        }, description);
    }

    private void applyAnswer(JSONObject payload) {
        // Host counterpart: the first answer that applies successfully completes negotiation, and
        // later ones are ignored.
        if (!"host".equals(localRole) || remoteDescriptionApplied) {
            return;
        }
        SessionDescription description = new SessionDescription(
                SessionDescription.Type.ANSWER,
                payload.optString("sdp", ""));
        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                remoteDescriptionApplied = true;
                state("answer-applied");
            }

            @Override
            public void onSetFailure(String errorMessage) {
                error("Answer remota fallida: " + errorMessage);
            }
        }, description);
    }

    private void applyIce(JSONObject payload) {
        // After close the field is null, so ICE events still in a polled batch are dropped.
        if (peerConnection == null) {
            return;
        }
        String candidateSdp = payload.optString("candidate", "");
        if (blank(candidateSdp)) {
            return;
        }
        // A missing sdpMLineIndex defaults to 0.
        IceCandidate candidate = new IceCandidate(
                payload.optString("sdpMid", ""),
                payload.optInt("sdpMLineIndex", 0),
                candidateSdp);
        peerConnection.addIceCandidate(candidate);
    }

    private void startPolling() {
        pollThread = new Thread(() -> {
            while (!closed.get()) {
                try {
                    // Stop polling once the link has been connected for a while
                    if (connectedAtMs > 0 && System.currentTimeMillis() - connectedAtMs > 5_000L) {
                        // Five seconds after the game channel first opened, polling ends with
                        // state signaling-quiet; from then on, close notices from the peer arrive
                        // only over the control channel.
                        state("signaling-quiet");
                        return;
                    }
                    // Fetches events after cursor for this role; the cursor takes the larger of
                    // the result cursor and each event id.
                    GameSignaling.PollResult result = signaling.poll(localTarget, cursor);
                    signalingPolls += 1L;
                    cursor = Math.max(cursor, result.cursor);
                    signalingEvents += result.events.size();
                    for (GameSignaling.Event event : result.events) {
                        cursor = Math.max(cursor, event.id);
                        if ("offer".equals(event.type)) {
                            applyOffer(event.payload);
                        } else if ("answer".equals(event.type)) {
                            applyAnswer(event.payload);
                        } else if ("ice".equals(event.type)) {
                            applyIce(event.payload);
                        } else if ("close".equals(event.type)) {
                            // A close from the peer ends the loop at once, and the rest of the
                            // batch is skipped.
                            Log.d(TAG, localRole + " signaling close event id=" + event.id + " payload=" + event.payload);
                            close("remote closed");
                            return;
                        }
                    }
                    // Polls every 250 ms while negotiating.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // Any other failure sets state signaling-wait and retries after 700 ms instead
                    // of ending the loop.
                    Log.w(TAG, "poll failed", e);
                    state("signaling-wait");
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
        }, "nelkano-game-signaling-" + localRole);
        pollThread.start();
    }

    private void sendDescription(String target, String type, SessionDescription description) {
        try {
            JSONObject payload = new JSONObject();
            // The event type and the JSON type field carry the same string, offer or answer.
            payload.put("type", type);
            payload.put("sdp", description.description);
            signaling.send(target, type, payload);
        } catch (Exception e) {
            error("No se pudo enviar " + type + ": " + e.getMessage());
        }
    }

    private void sendIce(IceCandidate candidate) {
        try {
            JSONObject payload = new JSONObject();
            // The field names match what applyIce reads on the other side.
            payload.put("sdpMid", candidate.sdpMid);
            payload.put("sdpMLineIndex", candidate.sdpMLineIndex);
            payload.put("candidate", candidate.sdp);
            signaling.send(remoteTarget, "ice", payload);
        } catch (Exception e) {
            error("No se pudo enviar ICE: " + e.getMessage());
        }
    }

    private void observeControl(DataChannel channel) {
        if (channel == null) {
            return;
        }
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                // bufferedBytes is also written by send() for the game channel, so it holds
                // whichever channel reported last.
                bufferedBytes = channel.bufferedAmount();
            }

            @Override
            public void onStateChange() {
                if (channel.state() == DataChannel.State.OPEN) {
                    // Sends hello when the control channel opens; the message handler below
                    // ignores any text that is not ping, pong or close.
                    sendControl("hello");
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                String text = readText(buffer);
                // A ping is echoed back unchanged as a pong, so the returned timestamp is from the
                // sender's own clock and RTT needs no clock agreement between devices.
                if (text.startsWith("ping:")) {
                    sendControl("pong:" + text.substring(5));
                } else if (text.startsWith("pong:")) {
                    try {
                        // Example: ping:1000 answered and received at 1042 records an RTT of 42
                        // ms; negative values clamp to 0 and unparsable text is ignored.
                        long sentAt = Long.parseLong(text.substring(5));
                        recordRtt(Math.max(0L, System.currentTimeMillis() - sentAt));
                    } catch (NumberFormatException ignored) {
                    }
                } else if (text.startsWith("close:")) {
                    Log.d(TAG, localRole + " control close message=" + text);
                    // The peer's close closes this side too; this cannot loop, because close sends
                    // only while the channel is open and the flag blocks a second run on either
                    // side.
                    close("remote closed");
                }
            }
        });
    }

    private void observeGame(DataChannel channel) {
        if (channel == null) {
            return;
        }
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
                // State names become labels such as game-channel-open; these never match
                // terminalTransportState, which compares whole strings with FAILED or CLOSED.
                state("game-channel-" + channel.state().name().toLowerCase(Locale.ROOT));
                if (channel.state() == DataChannel.State.OPEN) {
                    long now = System.currentTimeMillis();
                    // Only the first open sets connectedAtMs and connectMs, and that time also
                    // starts the five-second countdown that ends signaling polling.
                    if (connectedAtMs == 0L) {
                        connectedAtMs = now;
                        connectMs = Math.max(0L, now - startedAtMs);
                    }
                    if (listener != null) {
                        listener.onOpen();
                    }
                    // One ping here, then the periodic 500 ms loop started next.
                    sendControl("ping:" + System.currentTimeMillis());
                    startRttPings();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                GameLinkFrameCodec.Decoded frame = GameLinkFrameCodec.decode(readBinary(buffer));
                // Frames that fail to decode, carry no payload or have a kind acceptsKind rejects
                // only raise invalidPackets.
                if (!frame.valid || frame.payload.length <= 0 || !acceptsKind(frame.kind)) {
                    invalidPackets += 1L;
                    return;
                }
                receivedPackets += 1L;
                receivedBytes += frame.payload.length;
                long now = System.currentTimeMillis();
                if (firstPacketAtMs == 0L) {
                    firstPacketAtMs = now;
                }
                lastPacketAtMs = now;
                // A gap is any sequence other than last plus one, counted once per jump: after 5,
                // receiving 9 counts one gap, and so does a repeat or a lower number; the first
                // packet is never counted.
                if (lastReceivedSequence > 0L && frame.sequence != lastReceivedSequence + 1L) {
                    sequenceGaps += 1L;
                }
                lastReceivedSequence = frame.sequence;
                // The timestamp comes from the sender's clock, so the delay includes any offset
                // between the two devices' clocks; a negative result is clamped to 0.
                long delay = Math.max(0L, now - frame.timestampMs);
                lastPacketDelayMs = delay;
                maxPacketDelayMs = Math.max(maxPacketDelayMs, delay);
                recordPacketDelay(delay);
                if (listener != null) {
                    // The listener gets only the payload, without the frame header.
                    listener.onPacket(frame.payload);
                }
            }
        });
    }

    /**
     * Synchronized so that index, count and median update together. The median is the upper middle
     * of the sorted window: delays 10, 40, 20, 30 sort to 10, 20, 30, 40, and count 4 picks index
     * 2, giving 30.
     */
    private synchronized void recordPacketDelay(long delayMs) {
        recentPacketDelays[recentPacketDelayIndex] = delayMs;
        recentPacketDelayIndex = (recentPacketDelayIndex + 1) % recentPacketDelays.length;
        if (recentPacketDelayCount < recentPacketDelays.length) {
            recentPacketDelayCount += 1;
        }
        long[] copy = Arrays.copyOf(recentPacketDelays, recentPacketDelayCount);
        Arrays.sort(copy);
        packetDelayP50Ms = copy[recentPacketDelayCount / 2];
    }

    private boolean acceptsKind(byte kind) {
        // With default kind 1 only kind 1 passes; any other default also accepts kinds 2 to 5, so
        // a default of 3 takes 2, 3, 4 and 5, and a default of 7 takes 7 plus 2 to 5.
        if (kind == defaultFrameKind) {
            return true;
        }
        if (defaultFrameKind == 1) {
            return false;
        }
        return kind == 2
                || kind == 3
                || kind == 4
                || kind == 5;
    }

    /**
     * Same window scheme as recordPacketDelay; after 64 samples each new one overwrites the
     * oldest, while maxRttMs keeps the highest value seen.
     */
    private synchronized void recordRtt(long rttMs) {
        lastRttMs = rttMs;
        maxRttMs = Math.max(maxRttMs, rttMs);
        recentRtts[recentRttIndex] = rttMs;
        recentRttIndex = (recentRttIndex + 1) % recentRtts.length;
        if (recentRttCount < recentRtts.length) {
            recentRttCount += 1;
        }
        long[] copy = Arrays.copyOf(recentRtts, recentRttCount);
        Arrays.sort(copy);
        rttP50Ms = copy[recentRttCount / 2];
    }

    /**
     * Started when the game channel opens; the isAlive check stops a second loop if OPEN is
     * reported again.
     */
    private Thread rttThread;

    private void startRttPings() {
        if (rttThread != null && rttThread.isAlive()) {
            return;
        }
        rttThread = new Thread(() -> {
            while (!closed.get()) {
                try {
                    DataChannel channel = controlChannel;
                    // Skips the ping while the control channel is not open, but keeps looping
                    // until close.
                    if (channel != null && channel.state() == DataChannel.State.OPEN) {
                        sendControl("ping:" + System.currentTimeMillis());
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "nelkano-game-rtt-" + localRole);
        rttThread.start();
    }

    private void sendControl(String text) {
        DataChannel channel = controlChannel;
        // Drops the text when the control channel is absent or not open, which is why close()
        // calls it before clearing the field.
        if (channel == null || channel.state() != DataChannel.State.OPEN) {
            return;
        }
        // false marks a text message, which readText decodes as UTF-8 on the receiving side.
        channel.send(new DataChannel.Buffer(
                ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)),
                false));
        if (text.startsWith("ping:")) {
            lastPingSentAtMs = System.currentTimeMillis();
        }
    }

    /**
     * Reads from the buffer's position to its limit and advances the position, so each buffer can
     * be read only once.
     */
    private static byte[] readBinary(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data;
        byte[] result = new byte[data.remaining()];
        data.get(result);
        return result;
    }

    private static String readText(DataChannel.Buffer buffer) {
        return new String(readBinary(buffer), StandardCharsets.UTF_8);
    }

    private List<PeerConnection.IceServer> buildIceServers() {
        // Adds the STUN entries, then a TURN entry only if TURN URLs parse to a non-empty list,
        // and falls back to a single STUN server if nothing was added.
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (String url : parseUrls("stun:stun.l.google.com:19302")) {
            servers.add(PeerConnection.IceServer.builder(url).createIceServer());
        }
        List<String> turnUrls = parseUrls("");
        if (!turnUrls.isEmpty()) {
            PeerConnection.IceServer.Builder turn = PeerConnection.IceServer.builder(turnUrls);
            if (!blank("")) {
                turn.setUsername("");
            }
            if (!blank("")) {
                turn.setPassword("");
            }
            servers.add(turn.createIceServer());
        }
        if (servers.isEmpty()) {
            servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        }
        return servers;
    }

    private static List<String> parseUrls(String value) {
        // Splits on commas, trimming each item and dropping blanks: " a , ,b" gives [a, b], and
        // null or blank input gives an empty immutable list.
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> urls = new ArrayList<>();
        for (String item : value.split(",")) {
            String url = item.trim();
            if (!url.isEmpty()) {
                urls.add(url);
            }
        }
        return urls;
    }

    private void state(String value) {
        // Every change, including ICE updates that pass the current value back in, is logged and
        // forwarded to the listener.
        connectionState = value == null ? "" : value;
        Log.d(TAG, localRole + " state=" + connectionState + " ice=" + iceState);
        if (listener != null) {
            listener.onState(connectionState);
        }
    }

    private void error(String value) {
        Log.w(TAG, localRole + " error=" + value);
        if (listener != null) {
            listener.onError(value == null ? "Error WebRTC" : value);
        }
    }

    private boolean connectionUsable() {
        if (closed.get()) {
            return false;
        }
        // Usable until closed or until either state is exactly FAILED or CLOSED, ignoring case.
        return !terminalTransportState(connectionState)
                && !terminalTransportState(iceState);
    }

    private static boolean terminalTransportState(String value) {
        if (value == null) {
            return false;
        }
        return "FAILED".equalsIgnoreCase(value) || "CLOSED".equalsIgnoreCase(value);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String normalizeRole(String value) {
        // Anything other than guest or invitado, in any case and including null, becomes host.
        return "guest".equalsIgnoreCase(value) || "invitado".equalsIgnoreCase(value)
                ? "guest"
                : "host";
    }

    private void rememberCandidateType(String candidateSdp) {
        if (candidateSdp == null) {
            return;
        }
        // Takes the token after typ in the candidate line, so "... typ srflx raddr ..." yields
        // srflx; the list grows as new types appear, such as host and then host,srflx, and repeats
        // are skipped.
        String[] parts = candidateSdp.split("\\s+");
        String type = "";
        for (int i = 0; i < parts.length - 1; i++) {
            if ("typ".equals(parts[i])) {
                type = parts[i + 1];
                break;
            }
        }
        if (type.isEmpty()) {
            return;
        }
        String current = localCandidateTypes == null ? "" : localCandidateTypes;
        for (String existing : current.split(",")) {
            if (type.equals(existing.trim())) {
                return;
            }
        }
        localCandidateTypes = current.isEmpty() ? type : current + "," + type;
    }

    private final class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // ICE state names feed connectionUsable; state(connectionState) re-sends the unchanged
            // connection state so the log and the listener see the new ICE value.
            iceState = newState == null ? "unknown" : newState.name();
            state(connectionState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            // Replaces any of this class's own labels with the PeerConnectionState name.
            connectionState = newState == null ? "unknown" : newState.name();
            state(connectionState);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, localRole + " ice-gathering=" + newState + " candidates=" + localCandidateTypes);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (closed.get() || candidate == null) {
                return;
            }
            // Each local candidate is recorded for stats and forwarded to the peer as soon as it
            // is gathered.
            rememberCandidateType(candidate.sdp);
            Log.d(TAG, localRole + " ice-candidate types=" + localCandidateTypes);
            sendIce(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            if (channel == null) {
                return;
            }
            // Fires on the guest for the host's in-band channels; the label decides which field
            // gets the channel, and any other label is ignored.
            if (CONTROL_CHANNEL.equals(channel.label())) {
                controlChannel = channel;
                observeControl(channel);
            } else if (GAME_CHANNEL.equals(channel.label())) {
                gameChannel = channel;
                observeGame(channel);
            }
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }
}
