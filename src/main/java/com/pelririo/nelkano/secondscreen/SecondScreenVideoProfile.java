/*
 * Picks the output size and encoder bitrate range for the second screen. The source is doubled in
 * each dimension, and the doubled pixel count selects one of two bitrate tiers. Fields are
 * immutable and set only through forSource.
 */
package com.pelririo.nelkano.secondscreen;

/** Double-size video profile with bitrates chosen by output resolution. */
final class SecondScreenVideoProfile {
    final int width;
    final int height;
    final int minBitrateBps;
    final int startBitrateBps;
    final int maxBitrateBps;

    private SecondScreenVideoProfile(int width, int height, int minBitrateBps, int startBitrateBps, int maxBitrateBps) {
        this.width = width;
        this.height = height;
        this.minBitrateBps = minBitrateBps;
        this.startBitrateBps = startBitrateBps;
        this.maxBitrateBps = maxBitrateBps;
    }

    static SecondScreenVideoProfile forSource(int sourceWidth, int sourceHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) throw new IllegalArgumentException("source size");
        int width = sourceWidth * 2;
        int height = sourceHeight * 2;
        int pixels = width * height;
        // The threshold is 384*512 = 196,608 pixels. A 256x192 source doubles to 512x384, exactly
        // 196,608, so it gets the 8/12/16 Mbps tier. Anything larger gets 10/16/24 Mbps.
        if (pixels <= 384 * 512) return new SecondScreenVideoProfile(width, height, 8_000_000, 12_000_000, 16_000_000);
        return new SecondScreenVideoProfile(width, height, 10_000_000, 16_000_000, 24_000_000);
    }
}
