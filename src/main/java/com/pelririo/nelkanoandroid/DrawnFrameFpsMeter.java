/*
 * Computes frames per second only from draws that carry a newer upload counter. `setEnabled` opens
 * a measuring window, `frameDrawn` counts qualifying draws, and `sample` converts the count into
 * FPS once at least a second has passed, returning the previous value until then. All three
 * synchronize on the instance.
 */
package com.pelririo.nelkanoandroid;

/** Counts only frames with a newer upload counter; repeated redraws do not inflate FPS. */
final class DrawnFrameFpsMeter {
    private boolean enabled;
    private long windowStarted;
    private long lastUpload;
    private long frames;
    private double fps = Double.NaN;

    /**
     * Only a real state change resets the window, and `sample` returns NaN until the first full
     * second closes.
     */
    synchronized void setEnabled(boolean value, long now) {
        if (enabled == value) return;
        enabled = value; windowStarted = now; frames = 0; fps = Double.NaN;
    }

    synchronized void frameDrawn(long uploadUpdates) {
        // `lastUpload` advances even while disabled, so an old counter is not counted after
        // enabling.
        if (uploadUpdates <= lastUpload) return;
        lastUpload = uploadUpdates;
        if (enabled) frames++;
    }

    double sample(long now) {
        synchronized (this) {
            if (!enabled) return Double.NaN;
            long elapsed = now - windowStarted;
            // For example, 58 frames over 1.02e9 ns give about 56.9 FPS, and the window restarts.
            if (elapsed >= 1_000_000_000L) {
                fps = frames * 1_000_000_000.0 / elapsed; frames = 0; windowStarted = now;
            }
            return fps;
        }
    }
}
