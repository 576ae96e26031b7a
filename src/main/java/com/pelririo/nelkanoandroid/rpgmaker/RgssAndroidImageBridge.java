/*
 * Decodes encoded image bytes with Android's BitmapFactory into an array of width, height, ARGB
 * pixel ints and an empty message, or 0, 0, an empty pixel array and an error message. Decode
 * failures, size limits, runtime exceptions and out-of-memory errors all come back as failures,
 * and the bitmap is recycled once its pixels are copied.
 */
package com.pelririo.nelkanoandroid.rpgmaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class RgssAndroidImageBridge {

    private static final int MAX_PIXELS = 64 * 1024 * 1024;

    private RgssAndroidImageBridge() {}

    public static Object[] decode(byte[] encoded) {
        Bitmap bitmap = null;
        try {
            if (encoded == null || encoded.length == 0) {
                return failure("Encoded image is empty");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Disabling scaling keeps the pixel dimensions stored in the image, independent of
            // screen density.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
            if (bitmap == null) {
                return failure("Android could not decode the image");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Multiplying as longs avoids int overflow: 70000 by 70000 is 4.9 billion, which would
            // wrap as an int but correctly exceeds the 67,108,864 cap.
            long pixelCount = (long) width * (long) height;
            if (width <= 0 || height <= 0 || pixelCount > MAX_PIXELS) {
                return failure("Decoded image dimensions exceed host limits");
            }

            int[] pixels = new int[(int) pixelCount];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new Object[] { width, height, pixels, "" };
        } catch (RuntimeException | OutOfMemoryError error) {
            String message = error.getMessage();
            if (message == null || message.isBlank()) {
                message = error.getClass().getSimpleName();
            }
            return failure(message);
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    private static Object[] failure(String message) {
        return new Object[] { 0, 0, new int[0], message };
    }
}
