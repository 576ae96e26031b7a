/*
 * Parses and rebuilds a sectioned binary message file whose UTF-16LE messages are XOR-scrambled
 * with a rotating 16-bit key, and turns the decoded words into editable text with tokens for
 * control codes. read checks the header and every section and entry table, unscrambles each
 * message backwards from its terminator, and records where each message sits. The returned
 * document's replace rebuilds every section from those recorded locations. decode and encodeText
 * are the two directions of one text mapping, so encode hands out plain words and replace does the
 * scrambling.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RotatingMessageFormat implements TextFormat {
    public String id() { return "rotating-xor-message-v1"; }
    public boolean hasDefinitiveSignature() { return false; }
    public boolean recognizes(String fileName, byte[] data) {
        // Bytes 0-1 hold the section count of 1 to 3, and bytes 8-11 must be zero.
        return data.length >= 28 && data[0] >= 1 && data[0] <= 3 && data[1] == 0 && data[8] == 0
            && data[9] == 0 && data[10] == 0 && data[11] == 0;
    }
    public Document read(byte[] input) throws IOException {
        // Works on a copy, so the document keeps the bytes it checked even if the caller later
        // changes input.
        byte[] data = input.clone();
        // The header is 12 bytes plus one 4-byte section offset per section, so expected is where
        // the first section must begin; e.g. 2 sections give 20. The 32-bit value at 4 must equal
        // the number of bytes after that header.
        int sections = BinaryData.u16(data, 0), count = BinaryData.u16(data, 2), expected = sections * 4 + 12;
        if (!recognizes("", data) || count < 1 || count > 20000 || BinaryData.integer(data, 4) != data.length - expected) {
            throw new IOException("Rotating message header");
        }
        int[] offsets = new int[sections], sizes = new int[sections];
        List<TextUnit> units = new ArrayList<>(); Map<String,int[]> locations = new LinkedHashMap<>(); int end = expected;
        for (int section = 0; section < sections; section++) {
            int offset = BinaryData.integer(data, 12 + section * 4), size = BinaryData.integer(data, offset);
            offsets[section] = offset; sizes[section] = size;
            // Sections lie back to back, the first one right after the header, and each must hold
            // its 4-byte size plus one 8-byte record per message.
            int minimum = count * 8 + 4; if (offset != end || size < minimum || size > data.length - offset) throw new IOException("Message section bounds");
            end = offset + size;
            for (int entry = 0; entry < count; entry++) {
                // A record holds a 32-bit text offset relative to the section start and a 16-bit
                // length in words at +4; the two bytes at +6 are not read, and replace copies them
                // unchanged.
                int hOffset = offset + 4 + entry * 8, tOffset = BinaryData.integer(data, hOffset), length = BinaryData.u16(data, hOffset + 4);
                // Text must be word-aligned, at least one word long, placed after the table and
                // the previous message, and must end inside the section.
                if (length < 1 || tOffset < minimum || (tOffset & 1) != 0 || tOffset > size - length * 2) {
                    throw new IOException("Message entry bounds");
                }
                // Entries must follow one another without overlapping
                minimum = tOffset + length * 2;
                // The key is seeded from the last stored word, which decodes to the 0xFFFF terminator
                int[] units16 = new int[length]; int state = BinaryData.u16(data, offset + minimum - 2) ^ 0xFFFF;
                // The key rotates right by 3 bits after each word; e.g. 0x0008 becomes 0x0001, and
                // 0x0001 becomes 0x2000.
                for (int i = length - 1; i >= 0; i--) {
                    units16[i] = BinaryData.u16(data, offset + tOffset + i * 2) ^ state;
                    state = (state >>> 3 | state << 13) & 0xFFFF;
                }
                String text = decode(units16), id = "section:" + section + ":entry:" + entry;
                // locations keeps every entry, including empty ones left out of units, because
                // replace writes each entry back.
                int textOffset = offset + tOffset; locations.put(id, new int[]{section, entry, textOffset, length});
                if (!text.isEmpty()) units.add(new TextUnit(id, text, "UTF-16LE", "Binary message; rotating XOR", textOffset, length * 2, TextUnit.Kind.DIALOGUE));
            }
        }
        if (end != data.length) throw new IOException("Trailing message data");
        return new EditableMessageDocument() {
            public List<TextUnit> units() { return Collections.unmodifiableList(units); }
            public byte[] reconstruct() { return data.clone(); }
            // Returns plain, unscrambled words; replace applies the key.
            public byte[] encode(TextUnit unit, String replacement) throws IOException { return encodeText(replacement); }
            public byte[] replace(Map<String,byte[]> replacements) throws IOException {
                byte[] output = Arrays.copyOf(data, expected); ByteArrayOutputStream file = new ByteArrayOutputStream(); file.write(output);
                for (int sectionIndex = 0; sectionIndex < sections; sectionIndex++) {
                    int offset = offsets[sectionIndex], tableSize = 4 + count * 8;
                    // header is the section's size field and record table, patched with new
                    // offsets and lengths and copied over the start of the body at the end; cursor
                    // walks the original section so bytes between messages carry over.
                    byte[] header = Arrays.copyOfRange(data, offset, offset + tableSize); ByteArrayOutputStream body = new ByteArrayOutputStream(); body.write(header);
                    int cursor = offset + header.length;
                    for (int entry = 0; entry < count; entry++) {
                        String id = "section:" + sectionIndex + ":entry:" + entry;
                        int[] where = locations.get(id); byte[] encoded = replacements.get(id);
                        byte[] payload;
                        if (encoded == null) {
                            payload = Arrays.copyOfRange(data, where[2], where[2] + where[3] * 2);
                        } else {
                            // The key comes from the original message's last stored word, so a
                            // replacement is scrambled with the same key sequence counted from its
                            // own end, and its 0xFFFF terminator is stored as the key itself.
                            int state = BinaryData.u16(data, where[2] + where[3] * 2 - 2) ^ 0xFFFF;
                            payload = encoded.clone();
                            for (int i = payload.length - 2; i >= 0; i -= 2) {
                                put16(payload, i, BinaryData.u16(payload, i) ^ state); state = (state << 13 | state >>> 3) & 0xFFFF;
                            }
                        }
                        // read's ordering check keeps where[2] at or after cursor, so the gap
                        // copied here is never negative; offsets are relative to the section
                        // because body starts at its size field.
                        body.write(data, cursor, where[2] - cursor); cursor = where[2] + where[3] * 2;
                        put32(header, 4 + entry * 8, body.size()); put16(header, 8 + entry * 8, payload.length / 2); body.write(payload);
                    }
                    // Copies what followed the last message up to the old section end, then
                    // zero-pads the section to a multiple of 4 bytes.
                    body.write(data, cursor, offset + sizes[sectionIndex] - cursor); while (body.size() % 4 != 0) body.write(0);
                    byte[] bytes = body.toByteArray(); put32(header, 0, bytes.length); System.arraycopy(header, 0, bytes, 0, header.length);
                    put32(output, 12 + sectionIndex * 4, file.size()); file.write(bytes);
                }
                // The body-size field is recomputed so the result passes the same check in read.
                byte[] result = file.toByteArray(); put32(output, 4, result.length - expected); System.arraycopy(output, 0, result, 0, output.length); return result;
            }
        };
    }
    /**
     * A message starting with 0xF100 is first unpacked: the following words form a little-endian
     * bit stream of 9-bit values ending at 511; e.g. 0xF100, 0xFE41, 0x0003 yields 0x041 and then
     * 511, giving "A". A terminator is appended so both forms go through the same loop.
     */
    private static String decode(int[] input) throws IOException {
        int[] units = input;
        if (input[0] == 0xF100) {
            List<Integer> output = new ArrayList<>(); long buffer = 0; int bits = 0; boolean ended = false;
            for (int i = 1; i < input.length && !ended; i++) {
                buffer |= (long)input[i] << bits; bits += 16;
                while (bits >= 9) { int value = (int)buffer & 511; buffer >>>= 9; bits -= 9; if (value == 511) { ended = true; break; } output.add(value); }
            }
            if (!ended) throw new IOException("Packed message terminator");
            output.add(0xFFFF); units = output.stream().mapToInt(Integer::intValue).toArray();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < units.length; i++) {
            // 0xFFFF ends the message and only as the last word; 0xFFFE is a line break, surrogate
            // words are rejected, and other words below 0x20 or from 0xE000 up become
            // {{CTRL:XXXX}} tokens.
            int unit = units[i];
            if (unit == 0xFFFF) { if (i != units.length - 1) throw new IOException("Early message terminator"); return out.toString(); }
            if (unit == 0xF000) {
                if (i + 2 >= units.length) throw new IOException("Message control header");
                // The third word of a 0xF000 sequence is its argument count, at most 32, and the
                // sequence must leave room for a later word.
                if (units[i + 2] > 32 || i + 3 + units[i + 2] >= units.length) throw new IOException("Message control arguments");
                StringBuilder args = new StringBuilder();
                // Each word is written low byte first, so encodeText can write the hex back byte
                // by byte; e.g. 0xF000, 0x0001, 0x0000 becomes {{BMG:00F001000000}}.
                for (int j = 0; j < units[i + 2] + 3; j++) args.append(String.format(Locale.ROOT, "%02X%02X", units[i + j] & 255, units[i + j] >>> 8));
                out.append("{{BMG:").append(args).append("}}"); i += 2 + units[i + 2];
            } else if (unit == 0xFFFE) out.append('\n');
            else if (unit >= 0x20 && unit < 0xE000) { if (Character.isSurrogate((char)unit)) throw new IOException("Invalid message character"); out.append((char)unit); }
            else out.append(String.format(Locale.ROOT, "{{CTRL:%04X}}", unit));
        }
        throw new IOException("Message terminator");
    }
    private static byte[] encodeText(String text) throws IOException {
        // Only uppercase hex matches, so any other brace reaches plain and is rejected.
        ByteArrayOutputStream output = new ByteArrayOutputStream(); Matcher match = Pattern.compile("\\{\\{(BMG|CTRL):([0-9A-F]+)\\}\\}").matcher(text); int offset = 0;
        while (match.find()) {
            plain(output, text.substring(offset, match.start())); String value = match.group(2);
            if (match.group(1).equals("CTRL")) word(output, Integer.parseInt(value, 16));
            else for (int i = 0; i < value.length(); i += 2) output.write(Integer.parseInt(value.substring(i, i + 2), 16));
            offset = match.end();
        }
        // The cap of 0x1FFFE bytes keeps the word count within the 16-bit length field that
        // replace writes.
        plain(output, text.substring(offset)); word(output, 0xFFFF); if (output.size() > 0x1FFFE) throw new IOException("Message length"); return output.toByteArray();
    }
    /**
     * Newline maps to 0xFFFE; controls, surrogates, characters from 0xE000 and braces are refused
     * because decode never yields them as plain text.
     */
    private static void plain(ByteArrayOutputStream output, String text) throws IOException { for (char c : text.toCharArray()) { if (c == '\n') c = 0xFFFE; else if (c < 32 || c >= 0xE000 || Character.isSurrogate(c) || c == '{' || c == '}') throw new IOException("Invalid message text"); word(output, c); } }
    static void word(ByteArrayOutputStream o, int value) { o.write(value); o.write(value >>> 8); }
    static void put16(byte[] data, int offset, int value) { data[offset] = (byte)value; data[offset + 1] = (byte)(value >>> 8); }
    static void put32(byte[] data, int offset, int value) { for (int i = 0; i < 4; i++) data[offset + i] = (byte)(value >>> (i * 8)); }
}
