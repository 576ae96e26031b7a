/*
 * Carries an immutable snapshot of a session's configured video and audio format, plus its frame
 * and audio counters, last timestamps, audio queue delay and connection state.
 * StreamingEventListener receives one with each state change. Every value is stored exactly as
 * given, except connectionState.
 */
package com.pelririo.nelkanoandroid.streaming;

/** A snapshot of a session's configuration and counters. */
public final class StreamingStats {
    public final int configuredWidth;
    public final int configuredHeight;
    public final int configuredFps;
    public final int configuredVideoBitrateKbps;
    public final int configuredAudioSampleRateHz;
    public final int configuredAudioChannelCount;
    /**
     * The configured fields repeat the session's StreamingConfig; the fields from here on are
     * counters and readings taken when the snapshot is built.
     */
    public final long submittedVideoFrames;
    public final long droppedVideoFrames;
    public final long submittedAudioBuffers;
    public final long audioBytes;
    public final long lastVideoTimestampNs;
    public final long lastAudioTimestampNs;
    public final long lastAudioQueueDelayMs;
    public final String connectionState;

    public StreamingStats(int configuredWidth, int configuredHeight, int configuredFps,
                          int configuredVideoBitrateKbps, int configuredAudioSampleRateHz,
                          int configuredAudioChannelCount, long submittedVideoFrames,
                          long droppedVideoFrames, long submittedAudioBuffers, long audioBytes,
                          long lastVideoTimestampNs, long lastAudioTimestampNs,
                          long lastAudioQueueDelayMs, String connectionState) {
        this.configuredWidth = configuredWidth;
        this.configuredHeight = configuredHeight;
        this.configuredFps = configuredFps;
        this.configuredVideoBitrateKbps = configuredVideoBitrateKbps;
        this.configuredAudioSampleRateHz = configuredAudioSampleRateHz;
        this.configuredAudioChannelCount = configuredAudioChannelCount;
        this.submittedVideoFrames = submittedVideoFrames;
        this.droppedVideoFrames = droppedVideoFrames;
        this.submittedAudioBuffers = submittedAudioBuffers;
        this.audioBytes = audioBytes;
        this.lastVideoTimestampNs = lastVideoTimestampNs;
        this.lastAudioTimestampNs = lastAudioTimestampNs;
        this.lastAudioQueueDelayMs = lastAudioQueueDelayMs;
        // A null state becomes an empty string, so readers never get null from this field.
        this.connectionState = connectionState == null ? "" : connectionState;
    }
}
