/*
 * Carries either a player visual or a failure reason code from resolve(). The reason is never null
 * and is empty on success.
 */
package com.pelririo.nelkano.gen3.graphics;

public final class Gen3PlayerVisualResult {
    public final Gen3PlayerVisual visual;
    public final String failureReason;

    private Gen3PlayerVisualResult(Gen3PlayerVisual visual, String failureReason) {
        this.visual = visual;
        this.failureReason = failureReason == null ? "" : failureReason;
    }

    public static Gen3PlayerVisualResult success(Gen3PlayerVisual visual) {
        return new Gen3PlayerVisualResult(visual, "");
    }

    public static Gen3PlayerVisualResult failure(String reason) {
        return new Gen3PlayerVisualResult(null, reason);
    }

    /**
     * A success that wraps a visual failing its own check still reports false here.
     */
    public boolean valid() {
        return visual != null && visual.valid();
    }
}
