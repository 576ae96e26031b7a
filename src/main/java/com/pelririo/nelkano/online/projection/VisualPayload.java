/*
 * Immutable copy of a peer's appearance data: a sprite image and a screen image, each a base64 PNG
 * string with its width and height. It also holds a visual id, an animation frame and a moving
 * flag. Null strings become empty, so readers can call isEmpty on them directly.
 */
package com.pelririo.nelkano.online.projection;

import com.pelririo.nelkano.online.protocol.OnlineAppearance;

public final class VisualPayload {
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
     * Fills the extra fields with an empty id, frame 0 and not moving.
     */
    public VisualPayload(String spritePngBase64, int spriteWidth, int spriteHeight, String screenPngBase64, int screenWidth, int screenHeight) {
        this(spritePngBase64, spriteWidth, spriteHeight, screenPngBase64, screenWidth, screenHeight, "", 0, false);
    }

    public VisualPayload(String spritePngBase64, int spriteWidth, int spriteHeight, String screenPngBase64, int screenWidth, int screenHeight, String visualId, int animationFrame, boolean moving) {
        this.spritePngBase64 = safe(spritePngBase64);
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
        this.screenPngBase64 = safe(screenPngBase64);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.visualId = safe(visualId);
        this.animationFrame = animationFrame;
        this.moving = moving;
    }

    /**
     * A null appearance is replaced with a placeholder of empty strings and zeros, so every peer
     * gets a payload.
     */
    static VisualPayload from(OnlineAppearance appearance) {
        OnlineAppearance safe = appearance == null ? new OnlineAppearance("", "", 0, 0, "", 0, 0) : appearance;
        return new VisualPayload(safe.spritePngBase64, safe.spriteWidth, safe.spriteHeight, safe.screenPngBase64, safe.screenWidth, safe.screenHeight, safe.visualId, safe.animationFrame, safe.moving);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
