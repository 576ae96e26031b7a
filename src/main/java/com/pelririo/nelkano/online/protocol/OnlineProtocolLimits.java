/*
 * Central caps read by OnlineProtocol, OnlineAppearance and OnlineVisualAsset when checking image
 * sizes, dimensions and message lengths.
 */
package com.pelririo.nelkano.online.protocol;

/** Size and dimension limits for the online protocol. */
public final class OnlineProtocolLimits {
    public static final int MAX_CONTROL_PAYLOAD_CHARS = 256 * 1024;
    public static final int MAX_GAME_PACKET_BYTES = 16 * 1024;

    public static final int MAX_SPRITE_WIDTH = 128;
    public static final int MAX_SPRITE_HEIGHT = 128;
    public static final int MAX_SPRITE_BASE64_CHARS = 128 * 1024;
    /**
     * Decoded caps are three quarters of the base64 caps, matching base64's four characters per
     * three bytes: 131,072 × 3/4 = 98,304, which is 96 KiB.
     */
    public static final int MAX_SPRITE_DECODED_BYTES = 96 * 1024;

    public static final int MAX_SCREEN_WIDTH = 320;
    public static final int MAX_SCREEN_HEIGHT = 240;
    public static final int MAX_SCREEN_BASE64_CHARS = 512 * 1024;
    public static final int MAX_SCREEN_DECODED_BYTES = 384 * 1024;

    public static final int MAX_CHARSET_WIDTH = 256;
    public static final int MAX_CHARSET_HEIGHT = 256;
    public static final int MAX_CHARSET_BASE64_CHARS = 256 * 1024;
    public static final int MAX_CHARSET_DECODED_BYTES = 192 * 1024;

    /**
     * 262,144 + 524,288 + 262,144 = 1,048,576 characters for a whole message.
     */
    public static final int MAX_MESSAGE_CHARS =
            MAX_CHARSET_BASE64_CHARS + MAX_SCREEN_BASE64_CHARS + (256 * 1024);

    private OnlineProtocolLimits() {
    }
}
