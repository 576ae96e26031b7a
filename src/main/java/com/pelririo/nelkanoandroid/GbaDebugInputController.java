/*
 * Plays back a scripted press-and-release schedule for the A button and holds auto-launch settings
 * that this class itself never reads. configureAutoPressA parses the schedule into sorted
 * millisecond windows and restarts timing. Callers then poll nextAutoPressAStateChange, which
 * reports only transitions, and resetAutoPressA restarts timing from now.
 */
package com.pelririo.nelkanoandroid;

import android.os.SystemClock;

import java.util.Arrays;

final class GbaDebugInputController {
    int autoLaunchDelayMs = 150;
    int autoPressAStartFrame;
    int autoPressAFrames;
    boolean autoRomLaunched;
    int autoRomLaunchAttempts;
    private long autoPressAStartedAtMs;
    private long[] autoPressAStartMs;
    private long[] autoPressAEndMs;
    private int autoPressAEventIndex;
    private boolean autoPressAWasPressed;
    private long lastAutoPressAElapsedMs;

    /**
     * Accepts comma-separated "startFrame:frameCount" entries at 60 frames per second. Entries
     * with fewer than two fields, a count of zero or less, or bad numbers are skipped, and null or
     * blank input clears the schedule. Example: "30:6" gives a window from 500 to 600 ms.
     */
    void configureAutoPressA(String events) {
        if (events == null || events.trim().isEmpty()) {
            autoPressAStartMs = null;
            autoPressAEndMs = null;
            resetAutoPressA();
            return;
        }
        String[] parts = events.split(",");
        long[] tempStart = new long[parts.length];
        long[] tempEnd = new long[parts.length];
        int count = 0;
        for (String entry : parts) {
            String clean = entry == null ? "" : entry.trim();
            if (clean.isEmpty()) {
                continue;
            }
            String[] fields = clean.split(":");
            if (fields.length < 2) {
                continue;
            }
            try {
                int startFrame = Math.max(0, Integer.parseInt(fields[0].trim()));
                int frameCount = Math.max(0, Integer.parseInt(fields[1].trim()));
                if (frameCount <= 0) {
                    continue;
                }
                long start = Math.round((startFrame * 1000.0) / 60.0);
                long end = start + Math.max(1L, Math.round((frameCount * 1000.0) / 60.0));
                int index = count;
                // Insertion sort on start time, so entries given out of order still play in time
                // order; equal starts keep their input order.
                while (index > 0 && tempStart[index - 1] > start) {
                    tempStart[index] = tempStart[index - 1];
                    tempEnd[index] = tempEnd[index - 1];
                    index--;
                }
                tempStart[index] = start;
                tempEnd[index] = end;
                count++;
            } catch (NumberFormatException ignored) {
                // Keep valid instrumentation usable even if one event is malformed.
            }
        }
        // Arrays stay null rather than empty when no entry was valid.
        autoPressAStartMs = count == 0 ? null : Arrays.copyOf(tempStart, count);
        autoPressAEndMs = count == 0 ? null : Arrays.copyOf(tempEnd, count);
        resetAutoPressA();
    }

    int autoPressAEventCount() {
        return autoPressAStartMs == null ? 0 : autoPressAStartMs.length;
    }

    /**
     * Returns TRUE when the press begins, FALSE when it ends and null when nothing changed,
     * measuring time since the last reset. The index only moves forward past ended windows.
     * Example: with a 500 to 600 ms window, a poll at 550 returns TRUE and a poll at 620 moves
     * past it and returns FALSE.
     */
    Boolean nextAutoPressAStateChange() {
        boolean pressed = false;
        if (autoPressAStartMs != null && autoPressAEndMs != null) {
            long elapsedMs = Math.max(0L, SystemClock.uptimeMillis() - autoPressAStartedAtMs);
            lastAutoPressAElapsedMs = elapsedMs;
            while (autoPressAEventIndex < autoPressAEndMs.length && elapsedMs >= autoPressAEndMs[autoPressAEventIndex]) {
                autoPressAEventIndex++;
            }
            pressed = autoPressAEventIndex < autoPressAStartMs.length
                    && elapsedMs >= autoPressAStartMs[autoPressAEventIndex]
                    && elapsedMs < autoPressAEndMs[autoPressAEventIndex];
        }
        if (pressed == autoPressAWasPressed) {
            return null;
        }
        autoPressAWasPressed = pressed;
        return pressed;
    }

    int autoPressAEventIndex() {
        return autoPressAEventIndex;
    }

    long lastAutoPressAElapsedMs() {
        return lastAutoPressAElapsedMs;
    }

    void resetAutoPressA() {
        autoPressAStartedAtMs = SystemClock.uptimeMillis();
        autoPressAEventIndex = 0;
        autoPressAWasPressed = false;
        lastAutoPressAElapsedMs = 0L;
    }
}
