package com.pelririo.nelkanoandroid;

/** Reports readiness once all start conditions have held for 500 ms. */
final class CompatibilityStartGate {
    private long visibleSince = -1L;

    boolean ready(long now, boolean loaded, boolean resumed, boolean focused, boolean interactive) {
        if (!loaded || !resumed || !focused || !interactive) {
            // Any lost condition restarts the wait.
            visibleSince = -1L;
            return false;
        }
        // Conditions first met at 1000 ms make it ready at 1500 ms or later, usually on the second
        // 500 ms tick.
        if (visibleSince < 0L) visibleSince = now;
        return now - visibleSince >= 500L;
    }
}
