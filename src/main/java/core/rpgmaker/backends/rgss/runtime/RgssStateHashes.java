/*
 * Supplies the SHA-256 digests RPGMState relies on: frame() hashes a frame's size and pixels, and
 * sha256() provides the digest both frame() and the project identity use.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes RPGMState compares after a restore. */
final class RgssStateHashes {
    private RgssStateHashes() {
    }

    /** SHA-256 of the frame size and its ARGB pixels (each big endian). */
    static byte[] frame(int width, int height, int[] argbPixels) {
        MessageDigest digest = sha256();
        // Pixels are staged in a 4096-byte buffer, 1024 pixels at a time, and flushed each time it
        // fills.
        byte[] row = new byte[4096];
        // Size goes first, so a 2x1 and a 1x2 frame with the same pixels hash differently; a width
        // of 640 adds bytes 00 00 02 80.
        digest.update(intBytes(width));
        digest.update(intBytes(height));
        int count = argbPixels == null ? 0 : argbPixels.length;
        int fill = 0;
        for (int i = 0; i < count; i++) {
            int pixel = argbPixels[i];
            row[fill++] = (byte) (pixel >>> 24);
            row[fill++] = (byte) (pixel >>> 16);
            row[fill++] = (byte) (pixel >>> 8);
            row[fill++] = (byte) pixel;
            if (fill == row.length) {
                digest.update(row, 0, fill);
                fill = 0;
            }
        }
        // Flushes the partial buffer left after the loop; null pixels hash the size alone.
        digest.update(row, 0, fill);
        return digest.digest();
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static byte[] intBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
