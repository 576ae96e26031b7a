/*
 * Computes the output size for a screen mode and stacking flag, copies the two row-major screen
 * buffers into one output buffer, and maps a touch on that buffer back to bottom-screen
 * coordinates. compose and mapBottomTouch both use width and height, so they place the bottom
 * screen at the same spot.
 */
package com.pelririo.nelkanoandroid;

import java.util.Arrays;

/** Exact oriented 3DS coordinates. Top: 400x240, bottom: 320x240. */
final class N3dsDisplayLayout {
    static final int TOP_WIDTH = 400, BOTTOM_WIDTH = 320, SCREEN_HEIGHT = 240;
    static final int TOP_PIXELS = TOP_WIDTH * SCREEN_HEIGHT;
    static final int BOTTOM_PIXELS = BOTTOM_WIDTH * SCREEN_HEIGHT;

    private N3dsDisplayLayout() {}

    /**
     * Side by side, both screens need 720 columns; stacked needs only 400 because the bottom
     * screen is centred under the top. stacked has no effect in TOP or BOTTOM mode.
     */
    static int width(NdsScreenMode mode, boolean stacked) {
        if (mode == NdsScreenMode.BOTTOM) return BOTTOM_WIDTH;
        if (mode == NdsScreenMode.TOP || stacked) return TOP_WIDTH;
        return TOP_WIDTH + BOTTOM_WIDTH;
    }

    static int height(NdsScreenMode mode, boolean stacked) {
        // Only stacked BOTH mode is two screens tall, 480 rows.
        return mode == NdsScreenMode.BOTH && stacked ? SCREEN_HEIGHT * 2 : SCREEN_HEIGHT;
    }

    static int pixelCount(NdsScreenMode mode, boolean stacked) {
        return width(mode, stacked) * height(mode, stacked);
    }

    static void compose(int[] top, int[] bottom, int[] output,
                        NdsScreenMode mode, boolean stacked) {
        // Null or undersized buffers leave output untouched, with no error.
        if (top == null || bottom == null || output == null
                || top.length < TOP_PIXELS || bottom.length < BOTTOM_PIXELS
                || output.length < pixelCount(mode, stacked)) {
            return;
        }
        if (mode == NdsScreenMode.TOP) {
            System.arraycopy(top, 0, output, 0, TOP_PIXELS);
            return;
        }
        if (mode == NdsScreenMode.BOTTOM) {
            System.arraycopy(bottom, 0, output, 0, BOTTOM_PIXELS);
            return;
        }
        if (!stacked) {
            // Side by side: top screen on the left, bottom screen on the right.
            for (int y=0;y<SCREEN_HEIGHT;y++) {
                System.arraycopy(top, y*TOP_WIDTH, output,
                        y*(TOP_WIDTH+BOTTOM_WIDTH), TOP_WIDTH);
                System.arraycopy(bottom, y*BOTTOM_WIDTH, output,
                        y*(TOP_WIDTH+BOTTOM_WIDTH)+TOP_WIDTH, BOTTOM_WIDTH);
            }
            return;
        }
        // Stacked: top screen above, bottom screen centred below on a black band.
        System.arraycopy(top, 0, output, 0, TOP_PIXELS);
        // The whole lower band, 96000 pixels, is filled with opaque black first, so the 40-pixel
        // margins on each side of the bottom screen stay black.
        Arrays.fill(output, TOP_PIXELS, TOP_PIXELS * 2, 0xff000000);
        for (int y=0;y<SCREEN_HEIGHT;y++) {
            // The offset is (400-320)/2 = 40, so bottom row 0 starts at index 96040.
            System.arraycopy(bottom, y*BOTTOM_WIDTH, output,
                    TOP_PIXELS+y*TOP_WIDTH+((TOP_WIDTH-BOTTOM_WIDTH)/2),
                    BOTTOM_WIDTH);
        }
    }

    static boolean mapBottomTouch(NdsScreenMode mode, boolean stacked,
                                  int x, int y,
                                  int[] out) {
        // Points outside the output, and any point in TOP mode, have no bottom-screen position.
        if (out == null || out.length < 2 || x < 0 || y < 0
                || x >= width(mode, stacked) || y >= height(mode, stacked)
                || mode == NdsScreenMode.TOP) return false;
        if (mode == NdsScreenMode.BOTTOM) {
            out[0] = x;
            out[1] = y;
            return true;
        }
        if (!stacked) {
            // Columns below 400 belong to the top screen; x 500 maps to bottom x 100.
            if (x < TOP_WIDTH) return false;
            out[0] = x - TOP_WIDTH;
            out[1] = y;
            return true;
        }
        // Stacked touches must fall in the lower band within columns 40..359; (50, 300) maps to
        // (10, 60).
        if (y < SCREEN_HEIGHT) return false;
        int left = (TOP_WIDTH - BOTTOM_WIDTH) / 2;
        if (x < left || x >= left + BOTTOM_WIDTH) return false;
        out[0] = x - left;
        out[1] = y - SCREEN_HEIGHT;
        return true;
    }
}
