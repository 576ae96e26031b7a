package com.pelririo.nelkano.translation;

import java.io.InterruptedIOException;

/** Cooperative cancellation and progress reporting for long-running work. */
public interface TaskMonitor {
    /**
     * Never cancelled and ignores progress, but check() still throws if the thread is interrupted.
     */
    TaskMonitor NONE = new TaskMonitor() {};

    default boolean cancelled() { return false; }

    /**
     * Throws InterruptedIOException so work already declaring IOException stops without extra
     * handling.
     */
    default void check() throws InterruptedIOException {
        if (cancelled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Cancelled");
        }
    }

    /** Reports work completed out of a total. */
    default void progress(String label, long completed, long total) {}
}
