/*
 * Captures the emulator's current 240x160 ARGB frame through the core handle and runs a
 * colour-count heuristic on the full-resolution pixels. It then downscales the frame to 120x80 and
 * encodes it as Base64 PNG. The heuristic's verdict travels with the image in a CapturedFrame.
 * Every failure along the way yields null rather than a partial result.
 */
package com.pelririo.nelkanoandroid.gba;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pelririo.nelkanoandroid.GbaFrameReader;

import java.io.ByteArrayOutputStream;

public final class GbaFrameSnapshot {
    private static final int SOURCE_WIDTH = 240;
    private static final int SOURCE_HEIGHT = 160;
    public static final int WIDTH = 120;
    public static final int HEIGHT = 80;

    private GbaFrameSnapshot() {}

    /**
     * Returns null for a zero handle, a missing or undersized pixel buffer, or a failed PNG
     * encode; otherwise returns a frame that passes valid().
     */
    public static CapturedFrame capture(long coreHandle) {
        if (coreHandle == 0) return null;
        int[] pixels = GbaFrameReader.frameArgb(coreHandle);
        if (pixels == null || pixels.length < SOURCE_WIDTH * SOURCE_HEIGHT) return null;

        // The heuristic must run here on the unscaled array, because its row and column thresholds
        // are in 240x160 coordinates.
        boolean likely = likelyPokemonBattle(pixels);
        
        Bitmap full = Bitmap.createBitmap(pixels, SOURCE_WIDTH, SOURCE_HEIGHT, Bitmap.Config.ARGB_8888);
        // Passing false for filter samples source pixels without blending, so colours stay as the
        // core produced them.
        Bitmap small = Bitmap.createScaledBitmap(full, WIDTH, HEIGHT, false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 80 for this format.
        if (!small.compress(Bitmap.CompressFormat.PNG, 80, stream)) return null;
        
        return new CapturedFrame(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP), WIDTH, HEIGHT, likely);
    }

    /**
     * Counts pixels in colour classes over two horizontal bands and reports true if either of two
     * threshold combinations holds; a single pixel may count toward several classes at once.
     */
    private static boolean likelyPokemonBattle(int[] pixels) {
        int dark = 0;
        int bright = 0;
        int red = 0;
        int whitePanel = 0;
        int texturePixels = 0;
        
        // Escaneo inferior
        for (int y = 95; y < SOURCE_HEIGHT; y++) {
            // Lower band covers rows 95 to 159; whitePanel is further limited to x >= 145 and y >=
            // 112.
            for (int x = 0; x < SOURCE_WIDTH; x++) {
                int pixel = pixels[y * SOURCE_WIDTH + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                if (r > 140 && g < 130 && b < 125) red++;
                if (r > 210 && g > 210 && b > 180) bright++;
                if (x >= 145 && y >= 112 && r > 205 && g > 205 && b > 190) whitePanel++;
                if (r < 90 && g < 90 && b < 120) dark++;
            }
        }
        
        // Escaneo superior
        for (int y = 20; y < 96; y++) {
            // Upper band covers rows 20 to 95, so row 95 is scanned by both loops.
            for (int x = 0; x < SOURCE_WIDTH; x++) {
                int pixel = pixels[y * SOURCE_WIDTH + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                if (r > 170 && g > 210 && b > 150) texturePixels++;
            }
        }

        // Fórmula de decisión de Batalla
        boolean redDark = red > 350 && bright > 450 && dark > 120;
        // Either condition alone is enough; red > 180 with enough whitePanel and texturePixels
        // passes even when dark is zero.
        boolean darkWhitePanel = red > 180 && whitePanel > 900 && texturePixels > 3500;

        return redDark || darkWhitePanel;
    }

    public static final class CapturedFrame {
        public final String pngBase64;
        public final int width;
        public final int height;
        public final boolean likelyBattle;

        CapturedFrame(String pngBase64, int width, int height, boolean likelyBattle) {
            this.pngBase64 = pngBase64 == null ? "" : pngBase64;
            this.width = width;
            this.height = height;
            this.likelyBattle = likelyBattle;
        }

        /**
         * Requires exactly 120x80, so a frame built with other dimensions is reported invalid.
         */
        public boolean valid() {
            return !pngBase64.isEmpty() && width == WIDTH && height == HEIGHT;
        }
    }
}
