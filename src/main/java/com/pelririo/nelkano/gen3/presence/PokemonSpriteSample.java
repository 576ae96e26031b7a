/*
 * Holds a sprite image with a normalized foot anchor, tagged with an index for its source. The
 * constructor normalizes its input, and valid() reports whether the image can be drawn.
 */
package com.pelririo.nelkano.gen3.presence;

/**
 * Presence body sprite sample, kept separate from {@link PokemonPresenceSnapshot}.
 */
public final class PokemonSpriteSample {

    public final String encodedImage;
    public final int width;
    public final int height;
    public final float screenFootX;
    public final float screenFootY;
    public final int sourceIndex;

    public PokemonSpriteSample(String encodedImage, int width, int height,
                               float screenFootX, float screenFootY, int sourceIndex) {
        this.encodedImage = encodedImage == null ? "" : encodedImage;
        // Negative sizes become 0, and foot coordinates are clamped to 0..1; for example, 1.3
        // becomes 1.0 and -0.2 becomes 0.0.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.screenFootX = clamp01(screenFootX);
        this.screenFootY = clamp01(screenFootY);
        this.sourceIndex = sourceIndex;
    }

    public boolean valid() {
        // Only a non-empty image with both sizes positive counts as drawable.
        return !encodedImage.isEmpty() && width > 0 && height > 0;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
