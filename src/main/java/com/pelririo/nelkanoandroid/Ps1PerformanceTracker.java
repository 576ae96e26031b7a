/*
 * The caller reports per-frame durations for each hot-path stage; negative values count as zero.
 * Once at least one second has passed since the window began, the tracker logs frames per second
 * and per-frame averages in milliseconds, plus an otherMs share equal to the total minus the
 * listed stages, and then resets. Nothing accumulates while DEBUG is off for the tag, and each
 * window starts at the first frame recorded after logging is enabled.
 */
package com.pelririo.nelkanoandroid;

import android.util.Log;

import java.util.Locale;

/**
 * Accumulates PS1 hot path timings and emits one compact log line per second
 * while DEBUG logging is enabled for the tag.
 */
final class Ps1PerformanceTracker {
    private static final String TAG = "NelkanoPs1Perf";

    private long windowStartedNs;
    private long frames;
    private long coreNs;
    private long maintenanceNs;
    private long audioNs;
    private long videoNs;
    private long audioOutputNs;
    private long presentationNs;
    private long totalNs;

    void record(long coreNs,
                long maintenanceNs,
                long audioNs,
                long videoNs,
                long audioOutputNs,
                long presentationNs,
                long totalNs) {
        if (!Log.isLoggable(TAG, Log.DEBUG)) return;

        long now = System.nanoTime();
        // 0 marks a window that has not started.
        if (windowStartedNs == 0L) windowStartedNs = now;

        ++frames;
        this.coreNs += Math.max(0L, coreNs);
        this.maintenanceNs += Math.max(0L, maintenanceNs);
        this.audioNs += Math.max(0L, audioNs);
        this.videoNs += Math.max(0L, videoNs);
        this.audioOutputNs += Math.max(0L, audioOutputNs);
        this.presentationNs += Math.max(0L, presentationNs);
        this.totalNs += Math.max(0L, totalNs);

        long windowNs = now - windowStartedNs;
        if (windowNs < 1_000_000_000L) return;

        // Turns nanosecond sums into per-frame milliseconds: 60 frames with 300,000,000 ns of core
        // time give 300e6 / 60e6 = 5.00 ms.
        double div = Math.max(1L, frames) * 1_000_000.0;
        double accounted = (this.coreNs + this.maintenanceNs + this.audioNs + this.videoNs +
                this.audioOutputNs + this.presentationNs) / div;
        double total = this.totalNs / div;
        // The audio and video sums are logged as extractMs and copyMs.
        Log.d(TAG, String.format(Locale.ROOT,
                "hotpath fps=%.1f coreMs=%.2f maintenanceMs=%.2f extractMs=%.2f " +
                        "copyMs=%.2f audioOutMs=%.2f presentMs=%.2f otherMs=%.2f totalMs=%.2f",
                frames * 1_000_000_000.0 / windowNs,
                this.coreNs / div,
                this.maintenanceNs / div,
                this.audioNs / div,
                this.videoNs / div,
                this.audioOutputNs / div,
                this.presentationNs / div,
                Math.max(0.0, total - accounted),
                total));

        // The next window starts now, so any time past one second is not carried into it.
        windowStartedNs = now;
        frames = 0L;
        this.coreNs = 0L;
        this.maintenanceNs = 0L;
        this.audioNs = 0L;
        this.videoNs = 0L;
        this.audioOutputNs = 0L;
        this.presentationNs = 0L;
        this.totalNs = 0L;
    }
}
