/*
 * Supplies each RGSS XP frame for rendering by reading ARGB pixels from the shared
 * rpgMakerRgssScene. It throws IOException when no scene exists or when the buffer length differs
 * from viewport width times height, and its bitmap-cache clear hook does nothing.
 */
package com.pelririo.nelkanoandroid;

import core.rpgmaker.backends.rgss.runtime.RgssXpPlayableScene;

import java.io.IOException;

abstract class MainActivityRpgMakerRenderFeature extends MainActivityRpgMakerCoreFeature {
    @Override
    void clearRpgMakerRgssBitmapCache() {
    }

    @Override
    int[] renderRpgMakerRgssXpFrame() throws IOException {
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        if (scene == null) {
            throw new IOException("RGSS runtime is not initialized");
        }
        int[] pixels = scene.frameArgb();
        int expectedPixels = scene.viewportWidth() * scene.viewportHeight();
        if (pixels == null || pixels.length != expectedPixels) {
            throw new IOException("RGSS runtime returned an invalid framebuffer");
        }
        return pixels;
    }
}
