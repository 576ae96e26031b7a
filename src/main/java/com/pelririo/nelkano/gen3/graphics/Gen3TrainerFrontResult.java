/*
 * Carries the outcome of a trainer front lookup: either a visual or a reason code. success stores
 * an empty reason, and failure stores a null visual. failureReason is never null.
 */
package com.pelririo.nelkano.gen3.graphics;

public final class Gen3TrainerFrontResult {
    public final Gen3TrainerFrontVisual visual;
    public final String failureReason;

    private Gen3TrainerFrontResult(Gen3TrainerFrontVisual visual, String failureReason) {
        this.visual = visual;
        this.failureReason = failureReason == null ? "" : failureReason;
    }

    public static Gen3TrainerFrontResult success(Gen3TrainerFrontVisual visual) {
        return new Gen3TrainerFrontResult(visual, "");
    }

    public static Gen3TrainerFrontResult failure(String reason) {
        return new Gen3TrainerFrontResult(null, reason);
    }

    /**
     * Also requires the visual's own consistency check, so a result holding an inconsistent visual
     * is not valid.
     */
    public boolean valid() {
        return visual != null && visual.valid();
    }
}
