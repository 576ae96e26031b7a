/*
 * Shared helpers for the structured text formats: decoding a byte range into a TextUnit, guessing
 * its encoding, finding zero terminators, and wrapping units in a document that gives back the
 * source bytes. When no encoding is given, string picks one through encoding, decodes strictly,
 * rejects output with too many control characters and masks the remaining ones as tokens.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class StructuredTextSupport {
    private StructuredTextSupport() {
    }

    /**
     * Copies both the data and the unit list so later changes by the caller do not reach the
     * document; reconstruct returns a fresh copy of the source bytes on each call.
     */
    static TextFormat.Document document(byte[] sourceData, List<TextUnit> sourceUnits) {
        if (sourceUnits.size() > 100000) {
            throw new IllegalArgumentException("Text count limit");
        }
        final byte[] data = sourceData.clone();
        final List<TextUnit> units = Collections.unmodifiableList(new ArrayList<TextUnit>(sourceUnits));
        return new TextFormat.Document() {
            public List<TextUnit> units() {
                return units;
            }

            public byte[] reconstruct() {
                return data.clone();
            }
        };
    }

    // Prefers UTF-8, then Shift-JIS when it yields kana, then falls back to windows-1252.
    static String encoding(byte[] data, int offset, int length) throws IOException {
        try {
            // Pure ASCII is valid UTF-8, so it is reported as UTF-8.
            TextDecoding.decode(data, offset, length, "UTF-8");
            return "UTF-8";
        } catch (CharacterCodingException ignored) {
        }
        try {
            String sjis = TextDecoding.decode(data, offset, length, "windows-31j");
            // Decoding without error is not enough; at least two hiragana or katakana code points
            // are required.
            if (sjis.codePoints().filter((int c) -> c >= 0x3040 && c <= 0x30ff).count() >= 2) {
                return "windows-31j";
            }
        } catch (CharacterCodingException ignored) {
        }
        // If windows-1252 also rejects the bytes, the exception leaves this method.
        TextDecoding.decode(data, offset, length, "windows-1252");
        return "windows-1252";
    }

    static TextUnit string(byte[] data, int offset, int end, String encoding, String locator, String note, String language) throws IOException {
        int length = end - offset;
        BinaryData.range(data, offset, length);
        if (length > 65536) {
            throw new IOException("String size limit");
        }
        if (encoding == null) {
            encoding = encoding(data, offset, length);
        }
        String value;
        // This pseudo-encoding keeps the bytes 0x80 to 0x9F as tokens and decodes the runs between
        // them as windows-1252, so the bytes 41 85 42 become A{{BYTE:85}}B.
        if (encoding.equals("windows-1252-icons")) {
            StringBuilder raw = new StringBuilder();
            int chunk = offset;
            for (int index = offset; index < end; index++) {
                int value8 = data[index] & 0xff;
                if (value8 >= 0x80 && value8 <= 0x9f) {
                    raw.append(TextDecoding.decode(data, chunk, index - chunk, "windows-1252"));
                    raw.append(String.format(Locale.ROOT, "{{BYTE:%02X}}", data[index] & 0xff));
                    chunk = index + 1;
                }
            }
            raw.append(TextDecoding.decode(data, chunk, end - chunk, "windows-1252"));
            value = raw.toString();
        } else {
            value = TextDecoding.decode(data, offset, length, encoding);
        }
        // Too many stray control characters point to a wrong decoding: more than max(2, length /
        // 10) is rejected, so a 30-character value may hold 3 and a 12-character value 2.
        if (value.codePoints().filter((int c) -> Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t').count() > Math.max(2, value.length() / 10)) {
            throw new IOException("Uninterpreted character/control encoding");
        }
        StringBuilder masked = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // The remaining control characters become tokens, for example U+0001 becomes
            // {{CTRL:0001}}, while newline, CR and tab are kept.
            if (Character.isISOControl(character) && character != '\n' && character != '\r' && character != '\t') {
                masked.append(String.format(Locale.ROOT, "{{CTRL:%04X}}", (int) character));
            } else {
                masked.append(character);
            }
        }
        // The offset and length refer to the raw bytes, not to the masked text, and the kind is
        // always dialogue.
        return new TextUnit(locator, masked.toString(), encoding, note, offset, length, TextUnit.Kind.DIALOGUE, language);
    }

    /**
     * Returns the offset of the first zero terminator at or after offset, stepping by
     * terminatorLength, so a two-byte terminator is only found at even distances. Starting at
     * offset 10, zero bytes at 13 and 14 are missed, while zero bytes at 14 and 15 match and 14 is
     * returned. The method throws once the scan reaches expectedEnd or passes 65536 bytes.
     */
    static int terminator(byte[] data, int offset, int expectedEnd, int terminatorLength) throws IOException {
        BinaryData.range(data, offset, expectedEnd - offset);
        int index = offset;
        while (index <= expectedEnd - terminatorLength) {
            if (data[index] == 0 && (terminatorLength == 1 || data[index + 1] == 0)) {
                return index;
            }
            index += terminatorLength;
            if (index - offset > 65536) {
                break;
            }
        }
        throw new IOException("Missing string terminator");
    }
}
