/*
 * Immutable record of a decoded back sheet: the pixels, the table and palette offsets they were
 * found at, the frame counts, and the identity of the migration context. The pixel array is
 * copied, and a null one becomes empty.
 */
package com.pelririo.nelkano.gen3.graphics;

import com.pelririo.nelkano.migration.Gen3MigrationContext;

import java.util.Arrays;

public final class Gen3TrainerBackVisual {
    public final String visualId;
    public final String romHash;
    public final String profileId;
    public final String family;
    public final int trainerBackPicId;
    public final int tableOffset;
    public final int paletteOffset;
    public final int sourceFrameCount;
    public final int frameCount;
    public final int width;
    public final int height;
    public final int[] argb;
    public final Gen3VisualConfidence confidence;

    Gen3TrainerBackVisual(
            String visualId,
            Gen3MigrationContext context,
            int trainerBackPicId,
            int tableOffset,
            int paletteOffset,
            int sourceFrameCount,
            int frameCount,
            int width,
            int height,
            int[] argb,
            Gen3VisualConfidence confidence
    ) {
        // Null id, context and confidence fall back to empty strings and UNAVAILABLE.
        this.visualId = visualId == null ? "" : visualId;
        this.romHash = context == null ? "" : context.romHash;
        this.profileId = context == null ? "" : context.profileId;
        this.family = context == null ? "" : context.family;
        this.trainerBackPicId = trainerBackPicId;
        this.tableOffset = tableOffset;
        this.paletteOffset = paletteOffset;
        this.sourceFrameCount = sourceFrameCount;
        this.frameCount = frameCount;
        this.width = width;
        this.height = height;
        this.argb = argb == null ? new int[0] : Arrays.copyOf(argb, argb.length);
        this.confidence = confidence == null ? Gen3VisualConfidence.UNAVAILABLE : confidence;
    }

    /**
     * Accepts only the fixed layout the resolver produces, five 160-pixel cells in an 800 by 160
     * image. It also requires at least four source frames and a non-empty id.
     */
    public boolean valid() {
        return !visualId.isEmpty()
                && sourceFrameCount >= 4
                && frameCount == 5
                && width == 800
                && height == 160
                && argb.length == width * height;
    }
}
