/*
 * Holds the images and animation state a player advertises, normalising input rather than
 * rejecting it: null strings become empty and every number is clamped into its protocol range.
 * OnlinePresence groups one of these with identity, location and activity, and OnlineProtocol
 * writes and reads its fields as presence JSON.
 */
package com.pelririo.nelkano.online.protocol;

/** Visual assets and animation state advertised by a player. */
public final class OnlineAppearance {
    public final String avatarColor;
    public final String spritePngBase64;
    public final int spriteWidth;
    public final int spriteHeight;
    public final String screenPngBase64;
    public final int screenWidth;
    public final int screenHeight;
    public final String visualId;
    public final int animationFrame;
    public final boolean moving;

    /**
     * Shorter form for callers without animation data: the visual id is empty, the frame is 0 and
     * the player is not moving.
     */
    public OnlineAppearance(String avatarColor, String spritePngBase64, int spriteWidth, int spriteHeight,
            String screenPngBase64, int screenWidth, int screenHeight) {
        this(avatarColor, spritePngBase64, spriteWidth, spriteHeight, screenPngBase64, screenWidth, screenHeight,
                "", 0, false);
    }

    public OnlineAppearance(String avatarColor, String spritePngBase64, int spriteWidth, int spriteHeight,
            String screenPngBase64, int screenWidth, int screenHeight, String visualId, int animationFrame,
            boolean moving) {
        this.avatarColor = safe(avatarColor);
        this.spritePngBase64 = safe(spritePngBase64);
        // Clamping means a width of 200 becomes 128 and -3 becomes 0. The base64 strings
        // themselves are not decoded or checked here.
        this.spriteWidth = clamp(spriteWidth, 0, OnlineProtocolLimits.MAX_SPRITE_WIDTH);
        this.spriteHeight = clamp(spriteHeight, 0, OnlineProtocolLimits.MAX_SPRITE_HEIGHT);
        this.screenPngBase64 = safe(screenPngBase64);
        this.screenWidth = clamp(screenWidth, 0, OnlineProtocolLimits.MAX_SCREEN_WIDTH);
        this.screenHeight = clamp(screenHeight, 0, OnlineProtocolLimits.MAX_SCREEN_HEIGHT);
        this.visualId = safe(visualId);
        // Frames are limited to 0 through 7, so 9 is stored as 7, which matches the range the
        // presence parser accepts.
        this.animationFrame = clamp(animationFrame, 0, 7);
        this.moving = moving;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
