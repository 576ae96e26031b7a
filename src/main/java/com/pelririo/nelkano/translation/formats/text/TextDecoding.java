/*
 * Strict decoding helpers plus simple checks for printable text and for likely encodings.
 */
package com.pelririo.nelkano.translation.formats.text;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public final class TextDecoding {
    private TextDecoding() {
    }

    /**
     * Malformed or unmappable bytes throw CharacterCodingException instead of becoming replacement
     * characters, and an unknown encoding name makes Charset.forName throw.
     */
    public static String decode(byte[] data, int offset, int length, String encoding) throws CharacterCodingException {
        return Charset.forName(encoding).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data, offset, length))
                .toString();
    }

    public static boolean printable(String value) {
        // An empty string counts as printable.
        return value.codePoints().allMatch((int character) -> !Character.isISOControl(character) || character == '\n' || character == '\r' || character == '\t');
    }

    public static String westernEncoding(byte[] data) throws CharacterCodingException {
        try {
            // UTF-8 is chosen whenever the whole array is valid UTF-8; windows-1252 is the
            // fallback, and a failure there propagates.
            decode(data, 0, data.length, "UTF-8");
            return "UTF-8";
        } catch (CharacterCodingException expected) {
            decode(data, 0, data.length, "windows-1252");
            return "windows-1252";
        }
    }

    // Guesses UTF-16 byte order from ASCII characters paired with zero bytes.
    public static String utf16Hint(byte[] data) {
        if (data.length < 8 || data.length % 2 != 0) {
            return null;
        }
        // Only the first 128 two-byte units are scored.
        int limit = Math.min(128, data.length / 2);
        int littleScore = 0;
        int bigScore = 0;
        for (int index = 0; index < limit; index++) {
            int low = data[index * 2] & 0xff;
            int high = data[index * 2 + 1] & 0xff;
            if (high == 0 && low >= 0x20 && low <= 0x7e) {
                littleScore++;
            }
            if (low == 0 && high >= 0x20 && high <= 0x7e) {
                bigScore++;
            }
        }
        // At least three quarters of the scored units must match. For "ABCD" in little-endian
        // order, the limit is 4 and the score is 4, and 16 >= 12 selects UTF-16LE. Little-endian
        // is tested first.
        if (littleScore * 4 >= limit * 3) {
            return "UTF-16LE";
        }
        if (bigScore * 4 >= limit * 3) {
            return "UTF-16BE";
        }
        return null;
    }
}
