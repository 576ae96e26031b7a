/*
 * Formats FPS overlay text from a state code and frame rates. compact gives a short two-line form
 * showing a single rate, and format gives an English or Spanish line with both screens' rates.
 * Rates that are non-finite or negative are never shown as numbers.
 */
package com.pelririo.nelkanoandroid;

import java.util.Locale;

/** Pure FPS overlay text contract; display availability is the caller-owned state. */
final class N3dsFpsMeterText {
    private N3dsFpsMeterText() {}

    // State codes: 2 = measured, 3 = unavailable, 4 = unverified; anything else is still measuring.
    static String compact(int state, double fps) {
        // Locale.ROOT keeps a dot as the decimal separator on any device locale.
        return state == 2 && Double.isFinite(fps) && fps >= 0.0
                ? String.format(Locale.ROOT, "%.1f\nFPS", fps) : "—\nFPS";
    }

    /**
     * Shows the higher rate, so 29.9 and 60.0 give "60.0\nFPS"; invalid rates force state 4 and
     * the dash.
     */
    static String compact(int state, double top, double bottom) {
        if (!Double.isFinite(top) || !Double.isFinite(bottom) || top < 0 || bottom < 0) {
            return compact(4, Double.NaN);
        }
        return compact(state, Math.max(top, bottom));
    }

    static String format(boolean spanish, int state, double top, double bottom) {
        if (state == 2 && Double.isFinite(top)
                && Double.isFinite(bottom)
                && top >= 0 && bottom >= 0) {
            String text = spanish
                    ? "Sup %.1f FPS · Inf %.1f FPS"
                    : "Top %.1f FPS · Bottom %.1f FPS";
            return String.format(Locale.ROOT, text, top, bottom);
        }
        if (state == 3) {
            return spanish ? "FPS no disponibles" : "FPS unavailable";
        }
        // State 2 reaches here only with invalid rates, so it is reported as unverified rather
        // than as measured.
        if (state == 4
                || state == 2) {
            return spanish ? "FPS sin verificar" : "FPS unverified";
        }
        return spanish ? "Midiendo FPS…" : "Measuring FPS…";
    }
}
