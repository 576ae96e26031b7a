/*
 * Immutable budget presets plus a constructor that rejects any budget below 1. MOBILE allows 8 MiB
 * per resource (8 << 20), 100,000 text units, 20,000 descendants and 256 MiB expanded; DESKTOP
 * raises these to 64 MiB, 500,000, 150,000 and 1 GiB.
 */
package com.pelririo.nelkano.translation.analysis;

/** Analysis budgets for mobile and desktop execution. */
public final class AnalysisLimits {
    public static final AnalysisLimits MOBILE = new AnalysisLimits(8 << 20, 100_000, 20_000, 256L << 20);
    public static final AnalysisLimits DESKTOP = new AnalysisLimits(64 << 20, 500_000, 150_000, 1024L << 20);

    public final int resourceBytes;
    public final int textUnits;
    public final int descendants;
    public final long expandedBytes;

    public AnalysisLimits(int resourceBytes, int textUnits, int descendants, long expandedBytes) {
        if (resourceBytes < 1 || textUnits < 1 || descendants < 1 || expandedBytes < 1) {
            throw new IllegalArgumentException("Positive analysis budgets required");
        }
        this.resourceBytes = resourceBytes; this.textUnits = textUnits;
        this.descendants = descendants; this.expandedBytes = expandedBytes;
    }
}
