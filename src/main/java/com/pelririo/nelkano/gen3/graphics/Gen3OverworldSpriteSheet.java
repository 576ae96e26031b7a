/*
 * Holds one sprite sheet as ARGB pixels in a grid of 4 by 4 equal frames. It also keeps the
 * graphics id and table offset it came from and the frame size found in the source. The pixel
 * array is copied on construction, and valid() checks that it exactly fills the grid.
 */
package com.pelririo.nelkano.gen3.graphics;

import java.util.Arrays;

public final class Gen3OverworldSpriteSheet {
    public final int frameWidth;
    public final int frameHeight;
    public final int graphicsId;
    public final int tableOffset;
    public final int sourceFrameWidth;
    public final int sourceFrameHeight;
    public final int[] argb;

    Gen3OverworldSpriteSheet(
            int frameWidth,
            int frameHeight,
            int graphicsId,
            int tableOffset,
            int sourceFrameWidth,
            int sourceFrameHeight,
            int[] argb
    ) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.graphicsId = graphicsId;
        this.tableOffset = tableOffset;
        this.sourceFrameWidth = sourceFrameWidth;
        this.sourceFrameHeight = sourceFrameHeight;
        // A null array becomes empty, so valid() then fails for any positive frame size.
        this.argb = argb == null ? new int[0] : Arrays.copyOf(argb, argb.length);
    }

    public int width() {
        return frameWidth * 4;
    }

    public int height() {
        return frameHeight * 4;
    }

    public boolean valid() {
        // Example: 16 by 32 frames give a 64 by 128 sheet, so exactly 8192 pixels are required.
        return frameWidth > 0 && frameHeight > 0 && argb.length == width() * height();
    }
}
