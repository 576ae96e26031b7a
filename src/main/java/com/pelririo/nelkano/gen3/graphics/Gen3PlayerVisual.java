/*
 * Packages a resolved sprite sheet with the identity of the context it was resolved for, a
 * content-derived id, the requested variant and how the graphics id was confirmed. Every sheet
 * field is copied, the pixel array included, so later changes to the sheet do not reach this
 * object.
 */
package com.pelririo.nelkano.gen3.graphics;

import java.util.Arrays;

public final class Gen3PlayerVisual {
    public final String visualId;
    public final String romHash;
    public final String profileId;
    public final String family;
    public final int graphicsId;
    public final Gen3VisualVariant variant;
    public final Gen3VisualConfidence confidence;
    public final int frameWidth;
    public final int frameHeight;
    public final int columns;
    public final int rows;
    public final int tableOffset;
    public final int sourceFrameWidth;
    public final int sourceFrameHeight;
    public final int[] argb;

    Gen3PlayerVisual(
            String visualId,
            Gen3VisualContext context,
            Gen3OverworldSpriteSheet sheet,
            Gen3VisualVariant variant,
            Gen3VisualConfidence confidence
    ) {
        // Null id, context, variant and confidence fall back to empty strings, OTHER and
        // UNAVAILABLE. The sheet has no fallback and must not be null, since its fields are read
        // directly.
        this.visualId = visualId == null ? "" : visualId;
        this.romHash = context == null ? "" : context.romHash;
        this.profileId = context == null ? "" : context.profileId;
        this.family = context == null ? "" : context.family;
        this.graphicsId = sheet.graphicsId;
        this.variant = variant == null ? Gen3VisualVariant.OTHER : variant;
        this.confidence = confidence == null ? Gen3VisualConfidence.UNAVAILABLE : confidence;
        this.frameWidth = sheet.frameWidth;
        this.frameHeight = sheet.frameHeight;
        // Fixed at four by four to match the grid that the sheet's own width() and height()
        // assume.
        this.columns = 4;
        this.rows = 4;
        this.tableOffset = sheet.tableOffset;
        this.sourceFrameWidth = sheet.sourceFrameWidth;
        this.sourceFrameHeight = sheet.sourceFrameHeight;
        this.argb = Arrays.copyOf(sheet.argb, sheet.argb.length);
    }

    public int width() {
        return frameWidth * columns;
    }

    public int height() {
        return frameHeight * rows;
    }

    public boolean valid() {
        // Unlike the sheet's check, this one does not require positive frame sizes, and an empty
        // id fails it.
        return !visualId.isEmpty() && argb.length == width() * height();
    }
}
