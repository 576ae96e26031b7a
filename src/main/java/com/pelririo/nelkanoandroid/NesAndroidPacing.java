/*
 * Gives NES and Famicom a frame period of 16,639,357 ns, the rounded 89,342/5,369,318 of a second;
 * other systems get the caller's fallback.
 */
package com.pelririo.nelkanoandroid;

final class NesAndroidPacing {
    private static final long FRAME_NANOS =
            Math.round(1_000_000_000.0d * 89_342.0d / 5_369_318.0d);

    private NesAndroidPacing() {
    }

    static long frameNanosFor(ActiveSystem system, long fallbackNanos) {
        return system == ActiveSystem.NES || system == ActiveSystem.FAMICOM
                ? FRAME_NANOS
                : fallbackNanos;
    }
}
