/*
 * Owns at most one WebRTC streaming session at a time and forwards emulator video and audio frames
 * to it. Every public method synchronizes on the coordinator, while the slow session start and
 * stop calls run on two separate single-thread daemon executors so callers do not wait for them.
 * The session field is swapped under the lock before that work is queued, so state queries and
 * frame submissions see the new or cleared session at once. The stored config is handed to each
 * session when it is created.
 */
package com.pelririo.nelkanoandroid.streaming;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EmulatorStreamingCoordinator {
    private final Context context;
    private final StreamingEventListener listener;
    private final ExecutorService startExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nelkano-stream-start");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService stopExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nelkano-stream-stop");
        thread.setDaemon(true);
        return thread;
    });

    private WebRtcStreamingSession session;
    private StreamingConfig config = StreamingConfig.defaultConfig();

    public EmulatorStreamingCoordinator(Context context, StreamingEventListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public synchronized void start(StreamingSignalingClient signalingClient) {
        start(signalingClient, StreamingIceConfig.fromBuildConfig());
    }

    public synchronized void start(StreamingSignalingClient signalingClient, StreamingIceConfig iceConfig) {
        // An existing session that is no longer active does not block a restart; the field is
        // simply replaced by a new one.
        if (session != null && session.isActive()) return;
        WebRtcStreamingSession createdSession = new WebRtcStreamingSession(context, config, iceConfig, listener);
        session = createdSession;
        startExecutor.execute(() -> createdSession.start(signalingClient));
    }

    public synchronized void stop(String reason) {
        if (session == null) return;
        WebRtcStreamingSession activeSession = session;
        // Clearing the field first makes frames and queries stop reaching the old session
        // immediately, and lets start create a new one while the stop is still queued.
        session = null;
        stopExecutor.execute(() -> activeSession.stop(reason));
    }

    public synchronized boolean isActive() {
        return session != null && session.isActive();
    }

    public synchronized StreamingSessionState state() {
        return session == null ? StreamingSessionState.IDLE : session.state();
    }

    public synchronized StreamingSessionDescriptor descriptor() {
        return session == null ? null : session.descriptor();
    }

    public synchronized StreamingStats stats() {
        // With no session, stats reports the configured format with all counters at zero and the
        // "idle" label.
        if (session != null) return session.stats();
        return new StreamingStats(
                config.width,
                config.height,
                config.fps,
                config.videoBitrateKbps,
                config.audioSampleRateHz,
                config.audioChannelCount,
                0L, 0L, 0L, 0L, 0L, 0L, 0L,
                "idle"
        );
    }

    public synchronized StreamingConfig config() {
        return config;
    }

    public synchronized void updateConfig(StreamingConfig nextConfig) {
        if (nextConfig == null) return;
        // Only sessions created after this call use the new config; a running session keeps the
        // one it was built with.
        config = nextConfig;
    }

    public synchronized void onVideoFrame(int[] argbPixels, int width, int height, long emulatorTimestampMs) {
        if (session != null) session.submitVideoFrame(argbPixels, width, height, emulatorTimestampMs);
    }

    public synchronized void onAudioFrame(byte[] interleavedPcm16, int frameCount, int channelCount, long emulatorTimestampMs) {
        if (session != null) session.submitAudioPcm16(interleavedPcm16, interleavedPcm16 == null ? 0 : interleavedPcm16.length, channelCount, emulatorTimestampMs);
    }
}
