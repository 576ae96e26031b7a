/*
 * Runs one outgoing WebRTC broadcast. start() builds a peer connection whose video track is fed by
 * submitted frames and whose audio track is fed through StreamingAudioBridge. It then opens a
 * session with the signaling client, creates an offer, rewrites its SDP through
 * SdpCodecPreferences and sends it. The remote answer and remote ICE candidates arrive through
 * SignalingListener, and candidates that come before the answer is applied wait in a queue.
 * PeerObserver forwards local candidates and maps peer states to session states, while a 12 000 ms
 * timer reports an HTTP fallback when no connection forms. release() tears everything down, after
 * which start() can run again.
 */
package com.pelririo.nelkanoandroid.streaming;

import android.content.Context;
import android.util.Log;

import com.pelririo.nelkano.webrtc.PeerObserverAdapter;
import com.pelririo.nelkano.webrtc.SdpCodecPreferences;
import com.pelririo.nelkano.webrtc.WebRtcRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Callbacks from the signaling client and from WebRTC can run on threads other than the caller's.
 * For that reason each callback first checks the two volatile flags, and state changes take the
 * instance monitor.
 */
public final class WebRtcStreamingSession {
    private static final String TAG = "NelkanoWebRtc";
    /**
     * Delay before the fallback report. It restarts in full each time the timer is rescheduled:
     * after the answer is applied, on ICE CHECKING and on peer CONNECTING.
     */
    private static final long ICE_CONNECT_TIMEOUT_MS = 12000L;

    private final Context context;
    private final StreamingConfig config;
    private final StreamingIceConfig iceConfig;
    private final StreamingEventListener listener;
    /**
     * Kept across sessions and never cleared by release(). initializePeerConnection reconfigures
     * it for the configured rate and channels, and the audio device module pulls its capture
     * buffers from it.
     */
    private final StreamingAudioBridge audioBridge = new StreamingAudioBridge();
    /**
     * Not final because release() shuts it down and start() replaces it with a fresh executor for
     * the next session.
     */
    private ScheduledExecutorService iceTimeoutExecutor = newIceTimeoutExecutor();

    private static ScheduledExecutorService newIceTimeoutExecutor() {
        // The thread is a daemon, so a pending timeout alone never keeps the process from exiting.
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "nelkano-stream-ice-timeout");
            thread.setDaemon(true);
            return thread;
        });
    }

    private StreamingSignalingClient signalingClient;
    private StreamingSessionDescriptor descriptor;
    private WebRtcRuntime webRtcRuntime;
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule audioDeviceModule;
    private PeerConnection peerConnection;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private org.webrtc.VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private StreamingVideoSource streamingVideoSource;
    /**
     * Written in updateState, release() and nowhere else. Every read and write holds the monitor.
     * It is IDLE before the first start and again after each release.
     */
    private StreamingSessionState state = StreamingSessionState.IDLE;
    /**
     * Label reported in stats: "idle" after release, the last peer connection state name, or
     * "fallback-http" once the timer fires.
     */
    private String connectionState = "idle";
    /**
     * Set by stop() before anything else, so callbacks already in flight return early through
     * isClosed() even before release() runs.
     */
    private volatile boolean stopRequested;
    /**
     * Starts true, so callbacks are ignored until start() clears it. release() sets it again.
     */
    private volatile boolean closed = true;
    /**
     * Gate for remote candidates. It becomes true only after setRemoteDescription succeeds and is
     * reset by release().
     */
    private boolean remoteAnswerApplied;
    /**
     * Holds remote candidates in arrival order until the answer is applied. Access always holds
     * the monitor.
     */
    private final List<SignalIceCandidate> pendingRemoteCandidates = new ArrayList<>();
    /**
     * Starts at 0, so the first audio submission always logs. After that, logging happens at most
     * once per 2000 ms.
     */
    private long lastAudioStatsLogMs;
    /**
     * Null when no timer is pending. The timer task clears it itself when it runs.
     */
    private Future<?> iceTimeoutFuture;

    /**
     * Keeps the application context, so the session holds no reference to a short-lived context
     * the caller passes. A null ICE config falls back to StreamingIceConfig.fromBuildConfig().
     */
    public WebRtcStreamingSession(Context context,
                                  StreamingConfig config,
                                  StreamingIceConfig iceConfig,
                                  StreamingEventListener listener) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.iceConfig = iceConfig == null ? StreamingIceConfig.fromBuildConfig() : iceConfig;
        this.listener = listener;
    }

    /**
     * Blocks while the peer connection is built and createSession runs, then returns after
     * requesting the offer, which completes asynchronously. Calls while PREPARING,
     * WAITING_RECEIVER, CONNECTING or CONNECTED are ignored. Any exception sets ERROR and releases
     * everything, which leaves state IDLE.
     */
    public void start(StreamingSignalingClient signalingClient) {
        // An ERROR reported by a callback leaves all WebRTC objects in place, so they are disposed
        // before the new attempt.
        if (state() == StreamingSessionState.ERROR) {
            release();
        }
        synchronized (this) {
            if (state == StreamingSessionState.PREPARING
                    || state == StreamingSessionState.WAITING_RECEIVER
                    || state == StreamingSessionState.CONNECTING
                    || state == StreamingSessionState.CONNECTED) {
                return;
            }
            this.signalingClient = signalingClient;
            this.stopRequested = false;
            this.closed = false;
            // A previous release() shut this executor down, and a shut-down executor cannot
            // schedule the new session's ICE timeout.
            if (iceTimeoutExecutor.isShutdown()) {
                iceTimeoutExecutor = newIceTimeoutExecutor();
            }
        }
        updateState(StreamingSessionState.PREPARING, "Preparando emision");
        try {
            Log.d(TAG, "start: initialize peer connection");
            initializePeerConnection();
            Log.d(TAG, "start: peer connection initialized");
            // A stop() during initialization runs its own release() while objects may still be
            // created here. Releasing again disposes whatever was built after that teardown.
            if (isClosed()) {
                release();
                return;
            }
            Log.d(TAG, "start: create signaling session");
            StreamingSessionDescriptor sessionDescriptor = signalingClient.createSession(config, new SignalingListener());
            boolean stoppedDuringCreate;
            // The closed check and the descriptor write happen in one locked block. A concurrent
            // stop() therefore either sees the descriptor and closes the server session itself, or
            // is seen here and the session is closed below.
            synchronized (this) {
                stoppedDuringCreate = isClosed();
                descriptor = sessionDescriptor;
                Log.d(TAG, "start: descriptor=" + sessionDescriptor.sessionId);
                if (streamingVideoSource != null) {
                    // Video frames start flowing only once a server session exists. The field is
                    // null if a concurrent release already cleared it.
                    streamingVideoSource.start();
                }
            }
            // The server session was created after a stop, so it is closed with "closed" rather
            // than left open.
            if (stoppedDuringCreate) {
                signalingClient.closeSession(sessionDescriptor.sessionId, "closed");
            }
            if (isClosed()) {
                release();
                return;
            }
            Log.d(TAG, "start: create offer");
            createOffer();
        } catch (Exception exception) {
            Log.e(TAG, "start failed", exception);
            // A message-less exception gets a generic text, so the listener always receives
            // something to show.
            updateState(StreamingSessionState.ERROR, exception.getMessage() == null ? "No se pudo iniciar streaming" : exception.getMessage());
            release();
        }
    }

    /**
     * Closes the server session while the descriptor still exists, then tears down locally.
     * release() resets state to IDLE silently, and FINISHED is reported afterwards. A null reason
     * becomes "closed" for the server and a default text for the listener.
     */
    public void stop(String reason) {
        StreamingSignalingClient currentSignalingClient;
        StreamingSessionDescriptor currentDescriptor;
        synchronized (this) {
            // Flagged first so callbacks racing with this call see isClosed() and do nothing.
            stopRequested = true;
            currentSignalingClient = signalingClient;
            currentDescriptor = descriptor;
        }
        if (currentSignalingClient != null && currentDescriptor != null) {
            currentSignalingClient.closeSession(currentDescriptor.sessionId, reason == null ? "closed" : reason);
        }
        release();
        updateState(StreamingSessionState.FINISHED, reason == null ? "Emision finalizada" : reason);
    }

    /**
     * Lock-free read of two volatile flags, cheap enough for the top of every callback. It is true
     * before start, from stop() onward, and after release until the next start.
     */
    private boolean isClosed() {
        return closed || stopRequested;
    }

    /**
     * The same four states that make start() return without doing anything.
     */
    public synchronized boolean isActive() {
        return state == StreamingSessionState.PREPARING
                || state == StreamingSessionState.WAITING_RECEIVER
                || state == StreamingSessionState.CONNECTING
                || state == StreamingSessionState.CONNECTED;
    }

    public synchronized StreamingSessionState state() {
        return state;
    }

    public synchronized StreamingSessionDescriptor descriptor() {
        return descriptor;
    }

    /**
     * Built under the lock, so video counters and connectionState are read together. Video figures
     * are 0 when no video source exists, and audio figures come from the bridge, which release()
     * does not clear.
     */
    public synchronized StreamingStats stats() {
        return new StreamingStats(
                config.width,
                config.height,
                config.fps,
                config.videoBitrateKbps,
                config.audioSampleRateHz,
                config.audioChannelCount,
                streamingVideoSource == null ? 0L : streamingVideoSource.submittedFrames(),
                streamingVideoSource == null ? 0L : streamingVideoSource.droppedFrames(),
                audioBridge.submittedBuffers(),
                audioBridge.submittedBytes(),
                streamingVideoSource == null ? 0L : streamingVideoSource.lastSubmittedTimestampNs(),
                audioBridge.lastInjectedTimestampNs(),
                audioBridge.lastQueueDelayMs(),
                connectionState
        );
    }

    /**
     * Frames are silently dropped before start and after release, because the video source is null
     * then.
     */
    public synchronized void submitVideoFrame(int[] frame, int width, int height, long timestampNs) {
        if (streamingVideoSource != null) {
            streamingVideoSource.submitFrame(frame, width, height, timestampNs);
        }
    }

    /**
     * Feeds the bridge even when no session is active, then logs its counters if 2000 ms have
     * passed.
     */
    public synchronized void submitAudioPcm16(byte[] pcm16, int byteCount, int channelCount, long timestampNs) {
        audioBridge.submit(pcm16, byteCount, channelCount, timestampNs);
        logAudioStatsIfNeeded();
    }

    /**
     * Builds the pipeline in dependency order: audio module, runtime and factory, sources and
     * tracks, then the peer connection with both tracks attached. A null peer connection or any
     * library exception propagates to start(), which sets ERROR and releases.
     */
    private void initializePeerConnection() {
        Log.d(TAG, "initializePeerConnection");
        audioBridge.configure(config.audioSampleRateHz, config.audioChannelCount);
        // Input and output both use the configured sample rate, stereo is used when more than one
        // channel is configured, and hardware echo cancellation and noise suppression are off.
        // Each capture buffer the module requests is filled by the bridge with its capture
        // timestamp.
        audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setInputSampleRate(config.audioSampleRateHz)
                .setOutputSampleRate(config.audioSampleRateHz)
                .setUseStereoInput(config.audioChannelCount > 1)
                .setUseStereoOutput(config.audioChannelCount > 1)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .setAudioBufferCallback((audioBuffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs) ->
                        audioBridge.fillWebRtcBuffer(audioBuffer, captureTimeNs))
                .createAudioDeviceModule();
        audioDeviceModule.setAudioRecordEnabled(false);

        webRtcRuntime = new WebRtcRuntime(context, audioDeviceModule);
        factory = webRtcRuntime.factory();

        // Not a screencast source. StreamingVideoSource, built below from this source and the
        // config, pushes the frames into it.
        videoSource = factory.createVideoSource(false);
        videoTrack = factory.createVideoTrack("nelkano-video", videoSource);
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("nelkano-audio", audioSource);
        streamingVideoSource = new StreamingVideoSource(videoSource, config);

        List<PeerConnection.IceServer> iceServers = buildIceServers();
        Log.d(TAG, "ice-config " + iceConfig.summary());
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan gives each added track its own transceiver and sender, which
        // configureSenders then adjusts.
        rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // With forceRelay, ICE uses only relay candidates.
        if (iceConfig.forceRelay()) {
            rtcConfiguration.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
        }
        peerConnection = factory.createPeerConnection(rtcConfiguration, new PeerObserver());
        // createPeerConnection signals failure with null rather than an exception, so one is
        // thrown here for start() to report.
        if (peerConnection == null) {
            throw new IllegalStateException("No se pudo crear PeerConnection");
        }
        // Both tracks share one stream id, so the receiver can group them into a single stream.
        peerConnection.addTrack(videoTrack, Collections.singletonList("nelkano-stream"));
        peerConnection.addTrack(audioTrack, Collections.singletonList("nelkano-stream"));
        // Must follow addTrack, because the senders only exist once the tracks are added.
        configureSenders();
        Log.d(TAG, "audio-track added sampleRate=" + config.audioSampleRateHz
                + " channels=" + config.audioChannelCount
                + " module=JavaAudioDeviceModule audioRecordEnabled=false");
        Log.d(TAG, "initializePeerConnection done");
    }

    private List<PeerConnection.IceServer> buildIceServers() {
        return iceConfig.iceServers();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Caps the first encoding of each video sender at videoBitrateKbps × 1000 and the configured
     * fps; for example, 2500 kbps becomes 2 500 000 bps. Audio senders, senders without a track
     * and senders without encodings are skipped.
     */
    private void configureSenders() {
        PeerConnection currentPeerConnection = peerConnection;
        if (currentPeerConnection == null) {
            return;
        }
        List<RtpSender> senders = currentPeerConnection.getSenders();
        for (RtpSender sender : senders) {
            if (sender == null || sender.track() == null || !"video".equals(sender.track().kind())) {
                continue;
            }
            RtpParameters parameters = sender.getParameters();
            if (parameters == null || parameters.encodings == null || parameters.encodings.isEmpty()) {
                continue;
            }
            RtpParameters.Encoding encoding = parameters.encodings.get(0);
            encoding.maxBitrateBps = config.videoBitrateKbps * 1000;
            encoding.maxFramerate = config.fps;
            // Editing the fetched parameters changes nothing until they are passed back through
            // setParameters.
            sender.setParameters(parameters);
        }
    }

    /**
     * Asynchronous chain: create the offer, rewrite its SDP, set it as the local description, send
     * it and move to WAITING_RECEIVER. Each step returns quietly once closed. A failure only sets
     * ERROR, leaving teardown to a later start() or stop().
     */
    private void createOffer() {
        final PeerConnection currentPeerConnection = peerConnection;
        if (currentPeerConnection == null) {
            throw new IllegalStateException("PeerConnection no inicializado");
        }
        Log.d(TAG, "createOffer");
        MediaConstraints constraints = new MediaConstraints();
        // Send-only: the offer requests no incoming audio or video.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        currentPeerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                if (isClosed()) {
                    return;
                }
                Log.d(TAG, "offer created type=" + (sessionDescription == null ? "null" : sessionDescription.type));
                if (sessionDescription == null || sessionDescription.type == null || isBlank(sessionDescription.description)) {
                    updateState(StreamingSessionState.ERROR, "Offer WebRTC local invalida");
                    return;
                }
                // The rewritten SDP, not the library's original, is both set locally and sent, so
                // the two sides see the same description.
                final String preferredOfferSdp = SdpCodecPreferences.preferVideoCodec(
                        sessionDescription.description,
                        "H264",
                        "VP8"
                );
                if (isBlank(preferredOfferSdp)) {
                    updateState(StreamingSessionState.ERROR, "SDP local vacio al crear la offer");
                    return;
                }
                SessionDescription localOffer = new SessionDescription(sessionDescription.type, preferredOfferSdp);
                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        if (isClosed()) {
                            return;
                        }
                        Log.d(TAG, "local description set; sending offer");
                        try {
                            // If release() cleared the client or descriptor in the meantime,
                            // nothing is sent and the state stays as it was.
                            if (signalingClient != null && descriptor != null) {
                                signalingClient.sendOffer(descriptor.sessionId, new SignalSessionDescription("offer", preferredOfferSdp));
                                updateState(StreamingSessionState.WAITING_RECEIVER, "Esperando receptor");
                            }
                        } catch (Exception exception) {
                            updateState(StreamingSessionState.ERROR, exception.getMessage());
                        }
                    }

                    @Override
                    public void onSetFailure(String error) {
                        if (isClosed()) {
                            return;
                        }
                        Log.e(TAG, "setLocalDescription failed " + error);
                        updateState(StreamingSessionState.ERROR, error);
                    }
                }, localOffer);
            }

            @Override
            public void onCreateFailure(String error) {
                if (isClosed()) {
                    return;
                }
                Log.e(TAG, "createOffer failed " + error);
                updateState(StreamingSessionState.ERROR, error);
            }
        }, constraints);
    }

    /**
     * Validates the answer, reports CONNECTING, and sets it as the remote description. On success
     * it opens the candidate gate, flushes the queue and arms the timer. A null answer or a blank
     * type or SDP sets ERROR without touching the peer connection.
     */
    private void applyRemoteAnswer(SignalSessionDescription answer) {
        PeerConnection currentPeerConnection;
        synchronized (this) {
            currentPeerConnection = peerConnection;
        }
        if (isClosed() || currentPeerConnection == null) {
            return;
        }
        if (answer == null || isBlank(answer.type) || isBlank(answer.sdp)) {
            updateState(StreamingSessionState.ERROR, "Answer WebRTC remota invalida");
            return;
        }
        Log.d(TAG, "applyRemoteAnswer type=" + answer.type + " len=" + answer.sdp.length());
        Log.d(TAG, "answer received");
        // Reported before setRemoteDescription completes, so the listener learns of the answer
        // even if applying it then fails.
        updateState(
                StreamingSessionState.CONNECTING,
                "Answer remota recibida: type=" + answer.type + " sdpLen=" + answer.sdp.length()
        );
        // Always built as ANSWER; the received type text is only validated and logged.
        SessionDescription remoteAnswer = new SessionDescription(SessionDescription.Type.ANSWER, answer.sdp);
        currentPeerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                if (isClosed()) {
                    return;
                }
                Log.d(TAG, "remote description set");
                // The flag is set and the queue flushed in one locked block. applyRemoteCandidate
                // is synchronized, so it cannot add a candidate to the queue after the flush.
                synchronized (WebRtcStreamingSession.this) {
                    remoteAnswerApplied = true;
                    flushPendingRemoteCandidatesLocked();
                }
                // Arms the fallback timer now that the peer can start connecting with the remote
                // side.
                scheduleIceConnectTimeout();
                updateState(StreamingSessionState.CONNECTING, "Answer remoto aplicado");
            }

            @Override
            public void onSetFailure(String error) {
                if (isClosed()) {
                    return;
                }
                Log.e(TAG, "setRemoteDescription failed " + error);
                updateState(
                        StreamingSessionState.ERROR,
                        "Fallo aplicando answer remota: " + error
                                + " | type=" + answer.type
                                + " sdpLen=" + answer.sdp.length()
                );
            }
        }, remoteAnswer);
    }

    /**
     * Synchronized, so queueing and the gate check cannot interleave with the flush after the
     * answer. A null candidate, or a call before a peer connection exists, is dropped.
     */
    private synchronized void applyRemoteCandidate(SignalIceCandidate candidate) {
        if (isClosed()) {
            return;
        }
        if (peerConnection == null || candidate == null) {
            return;
        }
        // Candidates that arrive before the remote answer is applied are held until it is.
        if (!remoteAnswerApplied) {
            Log.d(TAG, "remote ICE queued mid=" + candidate.sdpMid + " index=" + candidate.sdpMLineIndex);
            pendingRemoteCandidates.add(candidate);
            return;
        }
        addRemoteCandidateLocked(candidate);
    }

    /**
     * Caller holds the monitor. The queue is copied and cleared before adding, so it is empty
     * after a flush, and candidates go in their arrival order.
     */
    private void flushPendingRemoteCandidatesLocked() {
        if (isClosed()) {
            return;
        }
        if (peerConnection == null || !remoteAnswerApplied || pendingRemoteCandidates.isEmpty()) {
            return;
        }
        List<SignalIceCandidate> queuedCandidates = new ArrayList<>(pendingRemoteCandidates);
        pendingRemoteCandidates.clear();
        for (int index = 0; index < queuedCandidates.size(); index++) {
            addRemoteCandidateLocked(queuedCandidates.get(index));
        }
    }

    /**
     * Caller holds the monitor. Candidates with a null or empty candidate string are dropped
     * without error.
     */
    private void addRemoteCandidateLocked(SignalIceCandidate candidate) {
        if (isClosed()) {
            return;
        }
        if (peerConnection == null || candidate == null || candidate.candidate == null || candidate.candidate.isEmpty()) {
            return;
        }
        Log.d(TAG, "remote ICE add mid=" + candidate.sdpMid + " index=" + candidate.sdpMLineIndex);
        peerConnection.addIceCandidate(new IceCandidate(
                candidate.sdpMid,
                candidate.sdpMLineIndex,
                candidate.candidate
        ));
    }

    // If the peer is not connected in time, report the HTTP fallback as active.
    private synchronized void scheduleIceConnectTimeout() {
        // A shut-down executor means release() has run or is running, so no timer is armed.
        if (isClosed() || iceTimeoutExecutor.isShutdown()) {
            return;
        }
        // A pending timer is cancelled first, so each call restarts the full 12 000 ms count
        // rather than stacking timers.
        cancelIceConnectTimeoutLocked();
        // schedule can still throw RejectedExecutionException if the executor shuts down between
        // the check and this call. The exception is swallowed and no timer is armed.
        try {
            // The task takes the monitor and rechecks, because a connection or stop may have
            // happened during the wait. It reports fallback only from CONNECTING or
            // WAITING_RECEIVER, so ERROR and other states stay unchanged.
            iceTimeoutFuture = iceTimeoutExecutor.schedule(() -> {
                synchronized (this) {
                    iceTimeoutFuture = null;
                    if (isClosed() || state == StreamingSessionState.CONNECTED) {
                        return;
                    }
                    if (state == StreamingSessionState.CONNECTING || state == StreamingSessionState.WAITING_RECEIVER) {
                        // Set before updateState, so the stats snapshot sent with the event
                        // already shows fallback-http.
                        connectionState = "fallback-http";
                        Log.d(TAG, "fallback active: ICE connect timeout after "
                                + ICE_CONNECT_TIMEOUT_MS + "ms");
                        updateState(
                                StreamingSessionState.WAITING_RECEIVER,
                                "WebRTC no conecto a tiempo; fallback HTTP activo"
                        );
                    }
                }
            }, ICE_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Caller holds the monitor. cancel(false) does not interrupt a task that has already started;
     * such a task waits for this monitor and then rechecks the state itself.
     */
    private void cancelIceConnectTimeoutLocked() {
        if (iceTimeoutFuture != null) {
            iceTimeoutFuture.cancel(false);
            iceTimeoutFuture = null;
        }
    }

    /**
     * Logs every transition and notifies the listener while holding the monitor, together with the
     * descriptor and a fresh stats() snapshot. stats() re-enters the same monitor, which Java
     * allows, so listener code runs under the session lock.
     */
    private synchronized void updateState(StreamingSessionState nextState, String message) {
        Log.d(TAG, "state=" + nextState + " message=" + message);
        state = nextState;
        if (listener != null) {
            listener.onStreamingStateChanged(state, descriptor, stats(), message);
        }
    }

    /**
     * Runs under the monitor through submitAudioPcm16. Using wall-clock time means a clock change
     * can shorten or stretch one interval.
     */
    private void logAudioStatsIfNeeded() {
        long now = System.currentTimeMillis();
        if (now - lastAudioStatsLogMs < 2000L) {
            return;
        }
        lastAudioStatsLogMs = now;
        Log.d(TAG, "audio-stats submittedBuffers=" + audioBridge.submittedBuffers()
                + " nonSilentBuffers=" + audioBridge.submittedNonSilentBuffers()
                + " submittedBytes=" + audioBridge.submittedBytes()
                + " injectedCallbacks=" + audioBridge.injectedCallbacks()
                + " injectedSourceBytes=" + audioBridge.injectedSourceBytes()
                + " injectedBytes=" + audioBridge.injectedBytes()
                + " underflowBytes=" + audioBridge.underflowBytes()
                + " droppedChunks=" + audioBridge.droppedChunks()
                + " queueDepth=" + audioBridge.lastQueueDepth()
                + " queueDelayMs=" + audioBridge.lastQueueDelayMs()
                + " state=" + connectionState);
    }

    /**
     * Moves every object into locals and clears the fields under the lock, then disposes outside
     * it, so callbacks fired during disposal find null fields and closed set. State drops to IDLE
     * without notifying the listener. A repeated call finds null fields and only shuts the
     * executor down again.
     */
    private void release() {
        Log.d(TAG, "release");
        final StreamingVideoSource localStreamingVideoSource;
        final PeerConnection localPeerConnection;
        final VideoTrack localVideoTrack;
        final AudioTrack localAudioTrack;
        final VideoSource localVideoSource;
        final AudioSource localAudioSource;
        final WebRtcRuntime localWebRtcRuntime;
        final JavaAudioDeviceModule localAudioDeviceModule;
        final ScheduledExecutorService localIceTimeoutExecutor;
        // Set before waiting for the lock, so callbacks arriving meanwhile return early.
        closed = true;
        synchronized (this) {
            cancelIceConnectTimeoutLocked();
            // Cleared because closed alone keeps isClosed() true until the next start().
            stopRequested = false;
            localStreamingVideoSource = streamingVideoSource;
            localPeerConnection = peerConnection;
            localVideoTrack = videoTrack;
            localAudioTrack = audioTrack;
            localVideoSource = videoSource;
            localAudioSource = audioSource;
            localWebRtcRuntime = webRtcRuntime;
            localAudioDeviceModule = audioDeviceModule;
            localIceTimeoutExecutor = iceTimeoutExecutor;

            streamingVideoSource = null;
            peerConnection = null;
            videoTrack = null;
            audioTrack = null;
            videoSource = null;
            audioSource = null;
            factory = null;
            webRtcRuntime = null;
            audioDeviceModule = null;
            signalingClient = null;
            descriptor = null;
            connectionState = "idle";
            remoteAnswerApplied = false;
            pendingRemoteCandidates.clear();
            state = StreamingSessionState.IDLE;
        }

        if (localStreamingVideoSource != null) {
            localStreamingVideoSource.stop();
        }
        if (localPeerConnection != null) {
            // The peer connection is disposed before the tracks and sources it still references.
            localPeerConnection.dispose();
        }
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
        }
        if (localVideoSource != null) {
            localVideoSource.dispose();
        }
        if (localAudioSource != null) {
            localAudioSource.dispose();
        }
        // The runtime is closed before the audio module it was built with is released.
        if (localWebRtcRuntime != null) {
            localWebRtcRuntime.close();
        }
        if (localAudioDeviceModule != null) {
            localAudioDeviceModule.release();
        }
        // shutdownNow drops any pending timeout; start() creates a new executor for the next
        // session.
        localIceTimeoutExecutor.shutdownNow();
    }

    /**
     * Every callback is ignored once the session is closed. The answer and candidates go to the
     * apply methods, a waiting receiver and errors become state changes, and a server-side close
     * runs stop().
     */
    private final class SignalingListener implements StreamingSignalingClient.Listener {
        @Override
        public void onRemoteAnswer(SignalSessionDescription answer) {
            if (isClosed()) {
                return;
            }
            applyRemoteAnswer(answer);
        }

        @Override
        public void onRemoteIceCandidate(SignalIceCandidate candidate) {
            if (isClosed()) {
                return;
            }
            applyRemoteCandidate(candidate);
        }

        @Override
        public void onReceiverWaiting() {
            if (isClosed()) {
                return;
            }
            Log.d(TAG, "receiver waiting");
            updateState(StreamingSessionState.WAITING_RECEIVER, "Esperando receptor");
        }

        @Override
        public void onSessionClosed(String reason) {
            if (isClosed()) {
                return;
            }
            Log.d(TAG, "signaling session closed " + reason);
            // stop() still asks the signaling client to close the session, even though the close
            // came from the server side.
            stop(reason == null ? "Sesion cerrada" : reason);
        }

        @Override
        public void onSignalingError(String message, Throwable cause) {
            if (isClosed()) {
                return;
            }
            Log.e(TAG, "signaling error " + message, cause);
            // Only sets ERROR; WebRTC objects stay until start() or stop() releases them.
            updateState(StreamingSessionState.ERROR, message == null ? "Error de se\u00f1alizacion" : message);
        }
    }

    /**
     * Only three callbacks affect the session: ICE connection changes, local candidates and
     * connection state changes. The others just log or do nothing.
     */
    private final class PeerObserver extends PeerObserverAdapter {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "peer signaling state " + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d(TAG, "peer ice connection state " + iceConnectionState);
            if (isClosed()) {
                return;
            }
            // CHECKING arms the fallback timer or restarts it if one is pending.
            if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
                scheduleIceConnectTimeout();
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "peer ice gathering state " + iceGatheringState);
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            if (isClosed()) {
                return;
            }
            try {
                // Each gathered local candidate is sent as soon as it appears. One gathered while
                // the client or descriptor is null is dropped and never resent.
                if (signalingClient != null && descriptor != null) {
                    signalingClient.sendIceCandidate(
                            descriptor.sessionId,
                            new SignalIceCandidate(
                                    iceCandidate.sdpMid,
                                    iceCandidate.sdpMLineIndex,
                                    iceCandidate.sdp
                            )
                    );
                }
            } catch (Exception exception) {
                // A send failure sets ERROR with the exception's message, which may be null.
                updateState(StreamingSessionState.ERROR, exception.getMessage());
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            Log.d(TAG, "peer connection state " + newState);
            if (isClosed()) {
                return;
            }
            // The name is recorded for stats even for states that cause no transition, such as
            // NEW.
            connectionState = newState == null ? "unknown" : newState.name();
            // A connection cancels the pending fallback timer before reporting CONNECTED.
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                synchronized (WebRtcStreamingSession.this) {
                    cancelIceConnectTimeoutLocked();
                }
                updateState(StreamingSessionState.CONNECTED, "Receptor conectado");
            } else if (newState == PeerConnection.PeerConnectionState.CONNECTING) {
                scheduleIceConnectTimeout();
                updateState(StreamingSessionState.CONNECTING, "Conectando");
            } else if (newState == PeerConnection.PeerConnectionState.FAILED
                    || newState == PeerConnection.PeerConnectionState.DISCONNECTED
                    || newState == PeerConnection.PeerConnectionState.CLOSED) {
                // FAILED, DISCONNECTED and CLOSED do not release anything or set ERROR. The
                // session returns to WAITING_RECEIVER and reports the HTTP fallback instead.
                synchronized (WebRtcStreamingSession.this) {
                    cancelIceConnectTimeoutLocked();
                }
                Log.d(TAG, "fallback active: peer state " + newState);
                updateState(
                        StreamingSessionState.WAITING_RECEIVER,
                        "WebRTC sin conexion directa; fallback HTTP activo"
                );
            }
        }
    }
}
