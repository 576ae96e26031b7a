/*
 * Holds where a player is, both as normalised 0–1 coordinates and as map, tile and world-pixel
 * numbers, and repairs bad input instead of rejecting it. Map group, map number and tile fields
 * are stored as given, and only OnlineProtocol's parser checks their ranges.
 */
package com.pelririo.nelkano.online.protocol;

/** Location and coordinates advertised by a player. */
public final class OnlineLocation {
    public final float x;
    public final float y;
    public final String game;
    public final int mapGroup;
    public final int mapNumber;
    public final int tileX;
    public final int tileY;
    public final int direction;
    public final float playerScreenX;
    public final float playerScreenY;
    public final int worldPixelX;
    public final int worldPixelY;

    public OnlineLocation(float x, float y, String game, int mapGroup, int mapNumber, int tileX, int tileY,
            int direction, float playerScreenX, float playerScreenY, int worldPixelX, int worldPixelY) {
        this.x = clamp01(x, 0.5f);
        this.y = clamp01(y, 0.5f);
        this.game = game == null ? "" : game;
        this.mapGroup = mapGroup;
        this.mapNumber = mapNumber;
        this.tileX = tileX;
        this.tileY = tileY;
        this.direction = sanitizeDirection(direction);
        this.playerScreenX = clamp01(playerScreenX, 0.5f);
        // Vertical screen position falls back to 0.55 rather than 0.5, the same default the
        // presence parser uses.
        this.playerScreenY = clamp01(playerScreenY, 0.55f);
        this.worldPixelX = sanitizeWorldPixel(worldPixelX);
        this.worldPixelY = sanitizeWorldPixel(worldPixelY);
    }

    /**
     * Non-finite input returns the fallback, and anything else is clamped to 0..1, so 1.3 becomes
     * 1.0 and -0.2 becomes 0.
     */
    private static float clamp01(float value, float fallback) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return fallback;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Any negative becomes -1 and large values are capped, so -5 gives -1 and 9000 gives 8191.
     */
    private static int sanitizeWorldPixel(int value) {
        return value < 0 ? -1 : Math.min(8191, value);
    }

    /**
     * Only 1 through 4 pass; anything else, such as 0, becomes 2.
     */
    private static int sanitizeDirection(int value) {
        return value >= 1 && value <= 4 ? value : 2;
    }
}
