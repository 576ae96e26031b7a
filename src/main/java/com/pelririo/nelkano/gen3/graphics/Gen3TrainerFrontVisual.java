/*
 * Holds one decoded sprite together with its source details, namely the ROM offsets of its table
 * and palette, its native size, its frame count and the confidence of the match. The context
 * fields fall back to empty strings, and confidence falls back to UNAVAILABLE, so no public field
 * is null.
 */
package com.pelririo.nelkano.gen3.graphics;

import com.pelririo.nelkano.migration.Gen3MigrationContext;

import java.util.Arrays;

public final class Gen3TrainerFrontVisual {
    public final String visualId;
    public final String romHash;
    public final String profileId;
    public final String family;
    public final int trainerPicId;
    public final int tableOffset;
    public final int paletteOffset;
    public final int sourceWidth;
    public final int sourceHeight;
    public final int frameCount;
    public final int width;
    public final int height;
    public final int[] argb;
    public final Gen3VisualConfidence confidence;

    Gen3TrainerFrontVisual(String visualId, Gen3MigrationContext context,
                           int trainerPicId, int tableOffset, int paletteOffset,
                           int sourceWidth, int sourceHeight, int frameCount,
                           int width, int height, int[] argb,
                           Gen3VisualConfidence confidence) {
        this.visualId = visualId == null ? "" : visualId;
        this.romHash = context == null ? "" : context.romHash;
        this.profileId = context == null ? "" : context.profileId;
        this.family = context == null ? "" : context.family;
        this.trainerPicId = trainerPicId;
        this.tableOffset = tableOffset;
        this.paletteOffset = paletteOffset;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.frameCount = frameCount;
        this.width = width;
        this.height = height;
        // The pixels are copied with Arrays.copyOf, so later writes to the caller's array do not
        // change this visual.
        this.argb = argb == null ? new int[0] : Arrays.copyOf(argb, argb.length);
        this.confidence = confidence == null ? Gen3VisualConfidence.UNAVAILABLE : confidence;
    }

    /**
     * A null visualId is stored as an empty string and so fails here. argb must hold exactly width
     * * height pixels, for example 128 * 256 = 32768.
     */
    public boolean valid() {
        return !visualId.isEmpty() && width > 0 && height > 0
                && argb.length == width * height && frameCount > 0;
    }
}
