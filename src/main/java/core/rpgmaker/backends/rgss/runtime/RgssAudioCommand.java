package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

/**
 * One audio request of the RGSS runtime. The file is null for commands without one; the duration
 * is the fade time of FADE_* commands in milliseconds.
 */
public record RgssAudioCommand(Kind kind, RgssAudioFileSummary file, int durationMs) {
    public enum Kind {
        PLAY_BGM, STOP_BGM, FADE_BGM,
        PLAY_BGS, STOP_BGS, FADE_BGS,
        PLAY_ME, STOP_ME, FADE_ME,
        PLAY_SE, STOP_SE
    }

    /** The form the older runtime queues: no fade time. */
    public RgssAudioCommand(Kind kind, RgssAudioFileSummary file) {
        this(kind, file, 0);
    }
}
