package com.pelririo.nelkanoandroid.streaming;

/** Video size, rate and bitrate, and the PCM format a streaming session is built with. */
public final class StreamingConfig {
    public final int width;
    public final int height;
    public final int fps;
    public final int videoBitrateKbps;
    public final int audioSampleRateHz;
    public final int audioChannelCount;
    public final boolean stopOnBackground;

    public StreamingConfig(int width, int height, int fps, int videoBitrateKbps,
                           int audioSampleRateHz, int audioChannelCount, boolean stopOnBackground) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBitrateKbps = videoBitrateKbps;
        this.audioSampleRateHz = audioSampleRateHz;
        this.audioChannelCount = audioChannelCount;
        this.stopOnBackground = stopOnBackground;
    }

    /** 640x360 at 30 FPS and 2500 kbps, 48 kHz stereo, stopped when the app goes to background. */
    public static StreamingConfig defaultConfig() {
        return new StreamingConfig(640, 360, 30, 2500, 48000, 2, true);
    }
}
