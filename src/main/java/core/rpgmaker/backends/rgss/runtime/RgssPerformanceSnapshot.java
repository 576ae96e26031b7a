/*
 * Holds one immutable set of RGSS runtime measurements: running totals such as frame count,
 * per-stage nanosecond times, pixel counts and render calls, plus percentile and maximum timings
 * that describe a recent window rather than a sum. The two shorter constructors chain to the
 * fifteen-argument one and set every omitted field to zero. Callers take snapshots over time and
 * call delta on the newer one to get per-interval figures, and empty gives the all-zero starting
 * point.
 */
package core.rpgmaker.backends.rgss.runtime;

/** Cumulative RGSS runtime performance measurements. */
public final class RgssPerformanceSnapshot {
    public final long frames;
    public final long resumeNanos;
    public final long captureNanos;
    public final long audioNanos;
    public final long framebufferPixels;
    public final long inputNanos;
    /**
     * The P95 and max fields are not running sums, so delta passes them through from the newer
     * snapshot instead of subtracting them.
     */
    public final long resumeP95Nanos;
    public final long captureP95Nanos;
    public final long audioP95Nanos;
    public final long resumeMaxNanos;
    public final long renderSyncNanos;
    public final long jniCopyNanos;
    public final long renderCalls;
    public final long unchangedFrames;
    public final long copiedFramebufferPixels;

    /**
     * In the five-value form, input time and the percentile, max and render/copy fields all become
     * zero.
     */
    public RgssPerformanceSnapshot(long frames, long resumeNanos, long captureNanos,
                                   long audioNanos, long framebufferPixels) {
        this(frames, resumeNanos, captureNanos, audioNanos, framebufferPixels, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * In the ten-value form, the render-sync, JNI copy, render-call, unchanged-frame and
     * copied-pixel fields become zero.
     */
    public RgssPerformanceSnapshot(long frames, long resumeNanos, long captureNanos, long audioNanos,
                                   long framebufferPixels, long inputNanos, long resumeP95Nanos,
                                   long captureP95Nanos, long audioP95Nanos, long resumeMaxNanos) {
        this(frames, resumeNanos, captureNanos, audioNanos, framebufferPixels, inputNanos,
                resumeP95Nanos, captureP95Nanos, audioP95Nanos, resumeMaxNanos,
                0L, 0L, 0L, 0L, 0L);
    }

    public RgssPerformanceSnapshot(long frames, long resumeNanos, long captureNanos, long audioNanos,
                                   long framebufferPixels, long inputNanos, long resumeP95Nanos,
                                   long captureP95Nanos, long audioP95Nanos, long resumeMaxNanos,
                                   long renderSyncNanos, long jniCopyNanos, long renderCalls,
                                   long unchangedFrames, long copiedFramebufferPixels) {
        this.frames = frames; this.resumeNanos = resumeNanos; this.captureNanos = captureNanos;
        this.audioNanos = audioNanos; this.framebufferPixels = framebufferPixels;
        this.inputNanos = inputNanos; this.resumeP95Nanos = resumeP95Nanos;
        this.captureP95Nanos = captureP95Nanos; this.audioP95Nanos = audioP95Nanos;
        this.resumeMaxNanos = resumeMaxNanos; this.renderSyncNanos = renderSyncNanos;
        this.jniCopyNanos = jniCopyNanos; this.renderCalls = renderCalls;
        this.unchangedFrames = unchangedFrames; this.copiedFramebufferPixels = copiedFramebufferPixels;
    }

    public static RgssPerformanceSnapshot empty() {
        return new RgssPerformanceSnapshot(0L, 0L, 0L, 0L, 0L);
    }

    /** Cumulative fields are differenced; percentile/max fields are copied from the newer endpoint. */
    public RgssPerformanceSnapshot delta(RgssPerformanceSnapshot earlier) {
        // A null baseline, or any cumulative field smaller than in earlier, means the counters
        // restarted or the arguments are in the wrong order, so the newer snapshot is returned
        // whole rather than producing negative values. The percentile and max fields are not
        // checked here.
        if (earlier == null || frames < earlier.frames || resumeNanos < earlier.resumeNanos
                || captureNanos < earlier.captureNanos || audioNanos < earlier.audioNanos
                || framebufferPixels < earlier.framebufferPixels || inputNanos < earlier.inputNanos
                || renderSyncNanos < earlier.renderSyncNanos || jniCopyNanos < earlier.jniCopyNanos
                || renderCalls < earlier.renderCalls || unchangedFrames < earlier.unchangedFrames
                || copiedFramebufferPixels < earlier.copiedFramebufferPixels) {
            return this;
        }
        // Each cumulative field is newer minus earlier. For example, frames 180 against 120 gives
        // 60, and resumeNanos 9,000,000 against 6,000,000 gives 3,000,000.
        return new RgssPerformanceSnapshot(frames - earlier.frames, resumeNanos - earlier.resumeNanos,
                captureNanos - earlier.captureNanos, audioNanos - earlier.audioNanos,
                framebufferPixels - earlier.framebufferPixels, inputNanos - earlier.inputNanos,
                resumeP95Nanos, captureP95Nanos, audioP95Nanos, resumeMaxNanos,
                renderSyncNanos - earlier.renderSyncNanos, jniCopyNanos - earlier.jniCopyNanos,
                renderCalls - earlier.renderCalls, unchangedFrames - earlier.unchangedFrames,
                copiedFramebufferPixels - earlier.copiedFramebufferPixels);
    }
}
