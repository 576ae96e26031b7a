/*
 * Parses an NFTR font image, checks its block layout, and exposes its glyph bitmaps, per-glyph
 * widths and a map from Shift-JIS codes to glyph indices. The constructor walks the blocks the
 * header declares, then follows the info block's pointers to the glyph block and to the chained
 * width and code-map blocks, filling count, metrics and mapping. extend builds glyphs for new
 * codes, either by copying a plain Latin glyph from this font or by scaling one from a second
 * font, and adds accent marks where needed. It appends new glyph, width and map blocks after the
 * unchanged original bytes and rewrites the pointers. The result is parsed again to confirm every
 * old glyph survived.
 */
package com.pelririo.nelkano.translation.systems.nds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class NftrFont {
    /**
     * Accented vowels, ñ, ü and the inverted question and exclamation marks, each of which extend
     * can derive from a plain base glyph.
     */
    static final String LATIN = "áéíóúüñÁÉÍÓÚÜÑ¿¡";
    final byte[] data;
    /**
     * Offset in data of the info block's payload; extend patches the glyph, width and map pointers
     * at its offsets 8, 12 and 16.
     */
    final int infoOffset;
    final byte[] info;
    final byte[] glyphs;
    final int width;
    final int height;
    /**
     * Bytes per packed glyph bitmap; the constructor requires it to hold width × height × bpp
     * bits.
     */
    final int cell;
    final int bpp;
    /**
     * Number of glyphs, equal to the number of width entries, which must cover indices 0 to count
     * - 1 without gaps.
     */
    final int count;
    /**
     * Highest pixel value seen, used for pixels copied from another font so they match this font's
     * darkest shade.
     */
    final int ink;
    /**
     * Shift-JIS code, as returned by code, mapped to glyph index; where map blocks overlap, the
     * first block in the chain wins.
     */
    final Map<Integer, Integer> mapping = new TreeMap<>();
    /**
     * Three bytes per glyph, indexed by glyph number; byte 2 is the advance read by advance, and
     * extend writes left offset 0, ink width, advance.
     */
    final List<byte[]> metrics = new ArrayList<>();
    static final Charset SJIS = Charset.forName("windows-31j");
    /**
     * Payload copies and their four-letter types, keyed by the payload's offset in data so that
     * pointers can be resolved and type-checked.
     */
    private final Map<Integer, byte[]> blocks = new HashMap<>();
    private final Map<Integer, String> types = new HashMap<>();

    NftrFont(byte[] source) throws IOException {
        data = source;
        // The header must carry the byte-order mark, a total size equal to the array length and a
        // header size of 16; the block count is read at offset 14.
        if (data.length < 16 || !magic(data, 0).equals("RTFN") || u16(data, 4) != 0xfeff
                || u32(data, 8) != data.length || u16(data, 12) != 16) {
            throw new IOException("Unsupported NFTR");
        }
        int position = 16;
        int font = -1;
        for (int index = 0; index < u16(data, 14); index++) {
            if (position + 8 > data.length) throw new IOException("NFTR block bounds");
            // Each block's size includes its 8-byte header and must fit in what remains of the
            // file.
            int size = number(data, position + 4);
            if (size < 8 || size > data.length - position) {
                throw new IOException("NFTR block bounds");
            }
            String type = magic(data, position);
            if (!List.of("FNIF", "PLGC", "HDWC", "PAMC").contains(type)) {
                throw new IOException("Unknown NFTR block");
            }
            if (type.equals("FNIF")) {
                if (font != -1) throw new IOException("Duplicate FINF");
                font = position + 8;
            }
            // blocks are keyed by the offset of their payload, as used by the FINF pointers
            blocks.put(position + 8, Arrays.copyOfRange(data, position + 8, position + size));
            types.put(position + 8, type);
            position += size;
        }
        // The blocks must tile the file exactly, and one info block must exist.
        if (position != data.length || font < 0) {
            throw new IOException("Invalid NFTR blocks");
        }
        infoOffset = font;
        info = block(infoOffset, "FNIF");
        // Byte 7 of the info payload is the encoding; only value 2 is accepted, and the rest of
        // the class reads codes as Shift-JIS.
        if (info.length < 20 || (info[7] & 255) != 2) {
            throw new IOException("Unsupported font encoding");
        }
        glyphs = block(number(info, 8), "PLGC");
        if (glyphs.length < 8) throw new IOException("Invalid glyphs");
        // Glyph header: bytes 0 and 1 give cell width and height, bytes 2-3 the bytes per glyph,
        // byte 6 the bits per pixel; bitmaps start at offset 8.
        width = glyphs[0] & 255;
        height = glyphs[1] & 255;
        cell = u16(glyphs, 2);
        bpp = glyphs[6] & 255;
        // For example a 12×12 font at 2 bpp needs 288 bits, so cell must be at least 36.
        if (width < 4 || height < 4 || width > 64 || height > 64 || glyphs[7] != 0
                || !List.of(1, 2, 4, 8).contains(bpp) || cell * 8L < width * height * (long) bpp) {
            throw new IOException("Unsupported glyph packing");
        }
        TreeMap<Integer, byte[]> widths = new TreeMap<>();
        // Width blocks chain through the pointer at payload offset 4; each holds three-byte
        // entries for glyphs first to last, starting at offset 8.
        for (byte[] block : chain(number(info, 12), "HDWC", 4)) {
            int first = u16(block, 0), last = u16(block, 2);
            if (last < first || (long) (last - first + 1) * 3 + 8 > block.length)
                throw new IOException("Invalid font widths");
            for (int code = first; code <= last; code++)
                widths.put(code, Arrays.copyOfRange(block, 8 + (code - first) * 3, 11 + (code - first) * 3));
        }
        count = widths.size();
        // Keys are distinct and non-negative, so lastKey equal to count - 1 means the entries
        // cover 0 to count - 1 with no gaps, which lets metrics be indexed by glyph number.
        if (count == 0 || count > 65500 || widths.lastKey() != count - 1 || (long) count * cell + 8 > glyphs.length)
            throw new IOException("Missing font glyphs");
        metrics.addAll(widths.values());
        // Map blocks chain through offset 8; type 0 maps a code range onto consecutive glyphs,
        // type 1 lists one glyph per code, and type 2 lists code and glyph pairs after a count.
        for (byte[] block : chain(number(info, 16), "PAMC", 8)) {
            int first = u16(block, 0), last = u16(block, 2), type = u16(block, 4);
            if (last < first)
                throw new IOException("Invalid CMAP range");
            if (type == 0) {
                // For example first 0x41, last 0x43 and target 10 map 0x41, 0x42 and 0x43 to
                // glyphs 10, 11 and 12.
                int target = u16(block, 12);
                for (int code = first; code <= last; code++) put(code, target + code - first);
            } else if (type == 1) {
                for (int code = first; code <= last; code++) put(code, u16(block, 12 + (code - first) * 2));
            } else if (type == 2) {
                int entries = u16(block, 12);
                for (int entry = 0; entry < entries; entry++)
                    put(u16(block, 14 + entry * 4), u16(block, 16 + entry * 4));
            } else throw new IOException("Unsupported CMAP");
        }
        // the highest pixel value among the first glyphs is used as the ink colour
        int value = 0;
        // Only the first 256 glyphs are scanned; a font whose pixels are all zero there still gets
        // ink 1.
        for (int glyph = 0; glyph < Math.min(count, 256); glyph++)
            for (int pixel : pixels(glyph)) value = Math.max(value, pixel);
        ink = Math.max(1, value);
    }

    private void put(int code, int glyph) throws IOException {
        // 0xffff marks an unmapped code and is skipped; putIfAbsent keeps the first glyph seen, so
        // earlier blocks in the chain take precedence.
        if (glyph == 0xffff) return;
        if (glyph >= count) throw new IOException("CMAP glyph bounds");
        mapping.putIfAbsent(code, glyph);
    }

    private byte[] block(int offset, String type) throws IOException {
        // Rejects pointers that do not land on a payload start, or that land on a block of another
        // type.
        if (!type.equals(types.get(offset))) throw new IOException("Invalid NFTR pointer");
        return blocks.get(offset);
    }

    private List<byte[]> chain(int offset, String type, int extra) throws IOException {
        Set<Integer> seen = new HashSet<>();
        List<byte[]> result = new ArrayList<>();
        // A zero pointer ends the chain; revisiting an offset would loop forever, so it is
        // rejected.
        while (offset != 0) {
            if (!seen.add(offset)) throw new IOException("NFTR pointer cycle");
            byte[] block = block(offset, type);
            result.add(block);
            offset = number(block, extra);
        }
        return result;
    }

    /**
     * Pixels are packed row by row, most significant bits first. With bpp 2, pixel 5 starts at bit
     * 10, so it is read from byte 1 with shift 8 - 2 - 2 = 4.
     */
    int[] pixels(int glyph) {
        int[] result = new int[width * height];
        for (int index = 0; index < result.length; index++) {
            int shift = 8 - bpp - index * bpp % 8;
            int mask = (1 << bpp) - 1;
            result[index] = (glyphs[8 + glyph * cell + index * bpp / 8] >>> shift) & mask;
        }
        return result;
    }

    /**
     * A zero advance, or one with the top bit set, fails, so results lie between 1 and 127.
     */
    int advance(int value) throws IOException {
        Integer glyph = mapping.get(value);
        if (glyph == null) throw new IOException("Missing glyph");
        byte[] metric = metrics.get(glyph);
        if (metric[2] <= 0) throw new IOException("Invalid glyph advance");
        return metric[2] & 255;
    }

    /**
     * Returns the Shift-JIS bytes of one character as a number with the lead byte high: 'A' gives
     * 0x41, and a two-byte character gives lead << 8 | trail.
     */
    static int code(char value) throws IOException {
        try {
            ByteBuffer encoded = SJIS.newEncoder().onUnmappableCharacter(CodingErrorAction.REPORT)
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(new char[] { value }));
            int length = encoded.remaining();
            if (length < 1 || length > 2) throw new IOException("Invalid Shift-JIS");
            int result = encoded.get() & 255;
            return length == 2 ? result << 8 | encoded.get() & 255 : result;
        } catch (CharacterCodingException exception) {
            throw new IOException("Unencodable character", exception);
        }
    }

    /**
     * Each addition maps a character to the code it should occupy; codes already in mapping are
     * skipped.
     */
    byte[] extend(Map<Character, Integer> additions, NftrFont latin) throws IOException {
        ByteArrayOutputStream newGlyphs = new ByteArrayOutputStream();
        newGlyphs.write(glyphs, 8, count * cell);
        List<byte[]> newMetrics = new ArrayList<>(metrics);
        TreeMap<Integer, Integer> newMapping = new TreeMap<>();
        for (Map.Entry<Character, Integer> entry : additions.entrySet()) {
            if (mapping.containsKey(entry.getValue())) continue;
            if (newMetrics.size() >= 65535) throw new IOException("Font glyph limit");
            char source = entry.getKey();
            // The base is the first character of the canonical decomposition, so é gives e and Ñ
            // gives N; the inverted marks do not decompose and are set by hand.
            char base = Normalizer.normalize(String.valueOf(source), Normalizer.Form.NFD).charAt(0);
            if (source == '¿') base = '?';
            if (source == '¡') base = '!';
            if (base < 0x20) throw new IOException("Invalid glyph character");
            Integer match = mapping.get(code(base));
            // If the ASCII base is missing, its full-width form is tried: U+0041 plus 0xfee0 is
            // U+FF21. Failing both, the latin font is searched.
            if (match == null && base >= 0x21 && base <= 0x7e)
                match = mapping.get(code((char) (base + 0xfee0)));
            NftrFont sourceFont = this;
            if (match == null) {
                sourceFont = latin;
                match = latin.mapping.get(code(base));
            }
            if (match == null) throw new IOException("No base Latin glyph");
            int[] baseGlyph = sourceFont.pixels(match);
            int[] bytes = new int[width * height];
            // Bounding box of the base glyph's nonzero pixels; right stays -1 for an empty glyph,
            // which then gets a blank bitmap and the default advance.
            int minimum = sourceFont.width, right = -1, top = sourceFont.height, bottom = -1;
            for (int y = 0; y < sourceFont.height; y++)
                for (int x = 0; x < sourceFont.width; x++)
                    if (baseGlyph[y * sourceFont.width + x] != 0) {
                        minimum = Math.min(minimum, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
            int accent = Math.max(3, width / 2);
            int drawWidth = 0;
            if (right >= minimum) {
                // ¿ and ¡ are drawn from ? and ! turned upside down
                boolean inverted = source == '¿' || source == '¡';
                boolean mark = source != base && !inverted;
                // leave room above the glyph for the accent mark
                int offset = mark ? 3 : 0;
                // The copy is at most width - 1 wide, and its height leaves three rows free for a
                // mark.
                drawWidth = Math.min(right - minimum + 1, width - 1);
                int drawHeight = Math.min(bottom - top + 1, height - offset);
                // Keeps the glyph at its original top row when it fits, otherwise moves it up to
                // fit, but never into the mark rows.
                int beginY = Math.max(offset, Math.min(top, height - drawHeight));
                for (int yy = 0; yy < drawHeight; yy++) {
                    for (int xx = 0; xx < drawWidth; xx++) {
                        // Nearest-neighbour scaling maps the first and last target rows onto the
                        // box edges; a 9-row box drawn in 7 rows samples rows 0, 1, 3, 4, 5, 7 and
                        // 8.
                        int sy = (int) Math.rint((double) (bottom - top) * yy / Math.max(1, drawHeight - 1));
                        int sx = (int) Math.rint((double) xx * (right - minimum) / Math.max(1, drawWidth - 1));
                        if (inverted) {
                            // Flipping both axes turns the glyph 180 degrees.
                            sy = bottom - top - sy;
                            sx = right - minimum - sx;
                        }
                        int pixel = baseGlyph[(top + sy) * sourceFont.width + minimum + sx];
                        // Pixels from the other font are set to ink, since its shade values may
                        // not match this font's depth.
                        bytes[(beginY + yy) * width + xx] = sourceFont == this || pixel == 0 ? pixel : ink;
                    }
                }
                if (mark) {
                    int center = Math.max(1, drawWidth / 2);
                    // The tilde is four pixels alternating between rows 1 and 0 around the centre;
                    // the diaeresis is two dots on row 0; any other mark is a pixel on row 0 right
                    // of centre above one on row 1 at the centre.
                    if (Character.toLowerCase(source) == 'ñ')
                        for (int dot = 0; dot < 4; dot++)
                            bytes[(dot % 2 == 0 ? 1 : 0) * width + Math.min(width - 1, Math.max(0, center - 2 + dot))] = ink;
                    else if (Character.toLowerCase(source) == 'ü') {
                        bytes[Math.max(0, center - 2)] = ink;
                        bytes[Math.min(width - 1, center + 1)] = ink;
                    } else {
                        bytes[Math.min(width - 1, center + 1)] = ink;
                        bytes[center + width] = ink;
                    }
                }
                // The advance is one pixel more than the ink width, capped at the cell width.
                accent = Math.min(width, drawWidth + 1);
            }
            byte[] packed = new byte[cell];
            // Packs with the same bit layout that pixels reads.
            for (int index = 0; index < bytes.length; index++) {
                int shift = 8 - bpp - index * bpp % 8;
                packed[index * bpp / 8] |= (byte) (bytes[index] << shift);
            }
            newGlyphs.write(packed);
            newMapping.put(entry.getValue(), newMetrics.size());
            newMetrics.add(new byte[] { 0, (byte) drawWidth, (byte) accent });
        }
        // With nothing new, the original bytes are returned as they are.
        if (newMapping.isEmpty()) return data;
        ByteArrayOutputStream plgc = new ByteArrayOutputStream();
        plgc.write(glyphs, 0, 8);
        newGlyphs.writeTo(plgc);
        // One width block covering glyph 0 to the new last index, with a zero next pointer,
        // replaces the whole old width chain.
        byte[] hdwc = new byte[8 + newMetrics.size() * 3];
        put16(hdwc, 2, newMetrics.size() - 1);
        for (int index = 0; index < newMetrics.size(); index++)
            System.arraycopy(newMetrics.get(index), 0, hdwc, 8 + index * 3, 3);
        // A type 2 map block for the new codes; its next pointer is the old map chain head, so old
        // mappings stay reachable behind it.
        byte[] pamc = new byte[14 + newMapping.size() * 4];
        put16(pamc, 0, newMapping.firstKey());
        put16(pamc, 2, newMapping.lastKey());
        put16(pamc, 4, 2);
        put32(pamc, 8, number(info, 16));
        put16(pamc, 12, newMapping.size());
        int cursor = 14;
        for (Map.Entry<Integer, Integer> entry : newMapping.entrySet()) {
            put16(pamc, cursor, entry.getKey());
            put16(pamc, cursor + 2, entry.getValue());
            cursor += 4;
        }
        // New blocks follow the unchanged original bytes; the old glyph and width blocks stay in
        // the file but are no longer pointed to.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(data);
        // Each pointer targets a payload, eight bytes past where its block header begins.
        int newPlgc = output.size() + 8;
        append(output, "PLGC", plgc.toByteArray());
        int newHdwc = output.size() + 8;
        append(output, "HDWC", hdwc);
        int newPamc = output.size() + 8;
        append(output, "PAMC", pamc);
        byte[] result = output.toByteArray();
        // Patch the total size, the block count and the three info pointers.
        put32(result, 8, result.length);
        put16(result, 14, u16(data, 14) + 3);
        put32(result, infoOffset + 8, newPlgc);
        put32(result, infoOffset + 12, newHdwc);
        put32(result, infoOffset + 16, newPamc);
        // Parsing again runs every constructor check on the new file; then each old code must keep
        // its glyph index, metrics and pixels, and each added code must have a usable advance.
        NftrFont rebuilt = new NftrFont(result);
        for (Map.Entry<Integer, Integer> entry : mapping.entrySet())
            if (!entry.getValue().equals(rebuilt.mapping.get(entry.getKey()))
                    || !Arrays.equals(metrics.get(entry.getValue()), rebuilt.metrics.get(entry.getValue()))
                    || !Arrays.equals(pixels(entry.getValue()), rebuilt.pixels(entry.getValue())))
                throw new IOException("Original glyph changed");
        for (int glyph : additions.values()) rebuilt.advance(glyph);
        return result;
    }

    private static void append(ByteArrayOutputStream output, String type, byte[] block) throws IOException {
        byte[] header = new byte[8];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        // block size including the header, padded to a multiple of four
        int size = block.length + 11 & -4;
        put32(header, 4, size);
        output.write(header);
        output.write(block);
        for (int index = block.length + 8; index < size; index++) output.write(0);
    }

    static String magic(byte[] source, int offset) throws IOException {
        if (offset < 0 || offset + 4 > source.length) throw new IOException("Truncated binary");
        return new String(source, offset, 4, StandardCharsets.US_ASCII);
    }

    /**
     * Reads are little-endian and bounds-checked.
     */
    static int u16(byte[] source, int offset) throws IOException {
        if (offset < 0 || offset + 2 > source.length) throw new IOException("Truncated binary");
        return source[offset] & 255 | (source[offset + 1] & 255) << 8;
    }

    static long u32(byte[] source, int offset) throws IOException {
        return Integer.toUnsignedLong(u16(source, offset) | u16(source, offset + 2) << 16);
    }

    /**
     * Values above Integer.MAX_VALUE are refused so that offsets and sizes can be used as int.
     */
    static int number(byte[] source, int offset) throws IOException {
        long value = u32(source, offset);
        if (value > Integer.MAX_VALUE) throw new IOException("Binary limit");
        return (int) value;
    }

    /**
     * Writes are little-endian; only the low 16 or 32 bits of value are stored.
     */
    static void put16(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >>> 8);
    }

    static void put32(byte[] target, int offset, int value) {
        put16(target, offset, value);
        put16(target, offset + 2, value >>> 16);
    }
}
