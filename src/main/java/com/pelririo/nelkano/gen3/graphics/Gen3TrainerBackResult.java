/*
 * Carries either a trainer back visual or a failure reason code. The reason is never null and is
 * empty on success.
 */
package com.pelririo.nelkano.gen3.graphics;

public final class Gen3TrainerBackResult {
    public final Gen3TrainerBackVisual visual;
    public final String failureReason;

    private Gen3TrainerBackResult(Gen3TrainerBackVisual visual, String failureReason) {
        this.visual = visual;
        this.failureReason = failureReason == null ? "" : failureReason;
    }

    public static Gen3TrainerBackResult success(Gen3TrainerBackVisual visual) {
        return new Gen3TrainerBackResult(visual, "");
    }

    public static Gen3TrainerBackResult failure(String reason) {
        return new Gen3TrainerBackResult(null, reason);
    }

    /**
     * False on failure, and also when the wrapped visual fails its own size and frame checks.
     */
    public boolean valid() {
        return visual != null && visual.valid();
    }
}
