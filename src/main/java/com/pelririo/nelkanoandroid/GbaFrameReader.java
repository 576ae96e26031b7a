/*
 * Public static pass-through that returns the core's current frame as ARGB pixels.
 */
package com.pelririo.nelkanoandroid;

public final class GbaFrameReader {
    private GbaFrameReader() {
    }

    public static int[] frameArgb(long handle) {
        return GbaNative.frameArgb(handle);
    }
}
