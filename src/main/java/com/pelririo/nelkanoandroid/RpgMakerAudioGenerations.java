package com.pelririo.nelkanoandroid;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * A counter per RGSS audio channel. Each new play or stop takes the next generation; work started
 * for an older generation (an asynchronous prepare, a fade) sees the change and drops itself.
 */
final class RpgMakerAudioGenerations {
    enum Channel {
        BGM, BGS, ME
    }

    private final AtomicLongArray generations = new AtomicLongArray(Channel.values().length);

    long next(Channel channel) {
        return generations.incrementAndGet(channel.ordinal());
    }

    long current(Channel channel) {
        return generations.get(channel.ordinal());
    }

    /** Makes all pending audio work of every channel stale. */
    void invalidateAll() {
        for (Channel channel : Channel.values()) {
            generations.incrementAndGet(channel.ordinal());
        }
    }
}
