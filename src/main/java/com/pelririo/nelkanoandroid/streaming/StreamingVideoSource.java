package com.pelririo.nelkanoandroid.streaming;

import com.pelririo.nelkano.webrtc.ReusableArgbVideoSource;

import org.webrtc.VideoSource;

/** Feeds ARGB frames of the configured size and rate into a WebRTC video source. */
public final class StreamingVideoSource {
    private final ReusableArgbVideoSource source;

    public StreamingVideoSource(VideoSource videoSource, StreamingConfig config) {
        source = new ReusableArgbVideoSource(videoSource, config.width, config.height, config.fps);
    }

    public void start() {
        source.start();
    }

    /** Frames of any size are scaled to the configured one; false when stopped or dropped. */
    public boolean submitFrame(int[] argbPixels, int width, int height, long timestampNs) {
        return source.submitFrame(argbPixels, width, height, timestampNs);
    }

    public long submittedFrames() {
        return source.submittedFrames();
    }

    public long droppedFrames() {
        return source.droppedFrames();
    }

    public long lastSubmittedTimestampNs() {
        return source.lastSubmittedTimestampNs();
    }

    public void stop() {
        source.close();
    }
}
