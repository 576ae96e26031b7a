/*
 * Locates a table of pointer-and-size graphics entries followed by a palette table in a ROM image.
 * It decodes the 4-bit tiles for side 0 or 1 and lays them out as a fixed 800 by 160 ARGB sheet of
 * five frames. resolve() picks the expected entry sizes for the family. It finds the tables by an
 * exact size pattern, or else by a scored structural search. It then reads the side's entry and
 * palette, decompresses or copies the tiles, converts them and fingerprints the result. The class
 * keeps no state between calls.
 */
package com.pelririo.nelkano.gen3.graphics;

import com.pelririo.nelkano.migration.Gen3MigrationContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public final class Gen3TrainerBackResolver {
    /**
     * Table pointers are absolute addresses; subtracting this base gives an index into the rom
     * array.
     */
    private static final long ROM_BASE = 0x08000000L;
    /**
     * One frame is 64 tiles of 32 bytes each, which normalize() reads as 64 by 64 pixels.
     */
    private static final int FRAME_BYTES = 2048;
    /**
     * Each table entry is a 32-bit pointer followed by two 16-bit fields.
     */
    private static final int ENTRY_BYTES = 8;

    /**
     * Expected graphics entry sizes in table order for each family. The first one also drives the
     * quick filter in findBackTable(); for example, 10240 bytes is five frames.
     */
    private static final int[] EMERALD_SIZES = {
            8192, 8192, 10240, 10240,
            8192, 8192, 8192, 8192
    };
    private static final int[] FRLG_SIZES = {
            10240, 10240, 8192,
            8192, 8192, 8192
    };
    private static final int[] RUBY_SAPPHIRE_SIZES = {
            8192, 8192, 8192
    };

    public Gen3TrainerBackResult resolve(byte[] rom, Gen3MigrationContext context, int side) {
        if (rom == null || rom.length < 1048576) {
            return Gen3TrainerBackResult.failure("missing_rom");
        }
        // An unknown or null family stops here, before any scanning.
        int[] sizes = expectedSizes(context == null ? "" : context.family);
        if (sizes == null) {
            return Gen3TrainerBackResult.failure("unsupported_family");
        }
        // Any side other than 1 is treated as 0, so the index is always 0 or 1.
        int requestedSide = side == 1 ? 1 : 0;
        TableMatch match = findBackTable(rom, sizes, requestedSide);
        if (match == null) {
            return Gen3TrainerBackResult.failure("trainer_back_table_not_found");
        }

        // The side's entry sits at index side in the matched graphics table, and its palette at
        // the same index in the palette table.
        Entry gfx = readEntry(rom, match.offset + requestedSide * ENTRY_BYTES, requestedSide);
        if (gfx == null) {
            return Gen3TrainerBackResult.failure("trainer_back_entry_invalid");
        }
        Palette palette = readPalette(
                rom,
                match.paletteOffset + requestedSide * ENTRY_BYTES,
                requestedSide
        );
        if (palette == null) {
            return Gen3TrainerBackResult.failure("trainer_back_palette_not_found");
        }
        // readEntry() already limits sizes to 4 to 16 whole frames; this repeats that range on the
        // entry used.
        int sourceFrames = gfx.size / FRAME_BYTES;
        if (sourceFrames < 4 || sourceFrames > 16) {
            return Gen3TrainerBackResult.failure("trainer_back_frame_count_invalid");
        }
        byte[] tiles = readPixels(rom, gfx);
        int[] argb = normalize(tiles, sourceFrames, palette.colors);
        if (argb == null) {
            return Gen3TrainerBackResult.failure("trainer_back_pixels_invalid");
        }
        // The side is passed as the pic id. The 5, 800 and 160 must match what normalize()
        // produced and what valid() requires.
        Gen3TrainerBackVisual visual = new Gen3TrainerBackVisual(
                digest(requestedSide, argb),
                context,
                requestedSide,
                match.offset,
                palette.offset,
                sourceFrames,
                5,
                800,
                160,
                argb,
                Gen3VisualConfidence.EXACT
        );
        return visual.valid()
                ? Gen3TrainerBackResult.success(visual)
                : Gen3TrainerBackResult.failure("trainer_back_invalid");
    }

    /**
     * Names match case-insensitively, and several aliases map to each list; anything else returns
     * null.
     */
    private static int[] expectedSizes(String family) {
        if ("emerald".equalsIgnoreCase(family)) {
            return EMERALD_SIZES;
        }
        if ("frlg".equalsIgnoreCase(family)
                || "firered".equalsIgnoreCase(family)
                || "leafgreen".equalsIgnoreCase(family)) {
            return FRLG_SIZES;
        }
        if ("ruby_sapphire".equalsIgnoreCase(family)
                || "ruby".equalsIgnoreCase(family)
                || "sapphire".equalsIgnoreCase(family)) {
            return RUBY_SAPPHIRE_SIZES;
        }
        return null;
    }

    private static TableMatch findBackTable(byte[] rom, int[] sizes, int side) {
        // Exact pass over 4-byte aligned offsets, leaving room for a graphics table and an equally
        // long palette table after it.
        for (int offset = 0; offset <= rom.length - sizes.length * ENTRY_BYTES * 2; offset += 4) {
            // Cheap filter on the first entry's size and zero flag before reading every entry.
            if (u16(rom, offset + 4) != sizes[0] || u16(rom, offset + 6) != 0) {
                continue;
            }
            boolean matched = true;
            for (int i = 0; i < sizes.length; i++) {
                // Every entry must be valid, carry its own index as its flag and have exactly the
                // expected size.
                Entry entry = readEntry(rom, offset + i * ENTRY_BYTES, i);
                if (entry == null || entry.size != sizes[i]) {
                    matched = false;
                    break;
                }
            }
            // Here the palette table is taken to start right after the graphics table, and the
            // palette for the requested side must read.
            if (matched && readPalette(
                    rom,
                    offset + sizes.length * ENTRY_BYTES + side * ENTRY_BYTES,
                    side
            ) != null) {
                return new TableMatch(
                        offset,
                        offset + sizes.length * ENTRY_BYTES
                );
            }
        }
        // Reached only when no offset matches the exact size pattern.
        return findStructuralBackTable(rom, sizes, side);
    }

    private static TableMatch findStructuralBackTable(byte[] rom, int[] sizes, int side) {
        TableMatch best = null;
        int bestScore = Integer.MIN_VALUE;
        // Structural pass: any aligned offset that starts two valid consecutive entries is a
        // candidate, whatever their sizes.
        for (int offset = 0; offset <= rom.length - ENTRY_BYTES * 4; offset += 4) {
            if (readEntry(rom, offset, 0) == null || readEntry(rom, offset + ENTRY_BYTES, 1) == null) {
                continue;
            }
            int entries = 2;
            // Counts the run of consecutive valid entries, capped at 256.
            while (entries < 256 && readEntry(rom, offset + entries * ENTRY_BYTES, entries) != null) {
                entries += 1;
            }
            int paletteOffset = findPaletteTable(rom, offset + entries * ENTRY_BYTES, side);
            if (paletteOffset < 0) {
                continue;
            }
            int paletteCount = 0;
            while (paletteCount < entries
                    && readPalette(rom, paletteOffset + paletteCount * ENTRY_BYTES, paletteCount) != null) {
                paletteCount += 1;
            }
            // Candidates with fewer than two readable palettes are dropped.
            if (paletteCount < 2) {
                continue;
            }
            int expected = Math.min(entries, sizes.length);
            int exact = 0;
            for (int i = 0; i < expected; i++) {
                Entry entry = readEntry(rom, offset + i * ENTRY_BYTES, i);
                if (entry != null && entry.size == sizes[i]) {
                    exact += 1;
                }
            }
            // Exact size matches dominate, then palette count, then run length, with a penalty for
            // a run differing from the expected list. Example: 8 entries, 8 exact sizes and 8
            // palettes against an 8-size list score 8000 + 800 + 160 = 8960. Only a strictly
            // higher score replaces the best, so ties keep the earliest offset.
            int score = exact * 1000 + paletteCount * 100 + entries * 20 - Math.abs(entries - sizes.length) * 25;
            if (score > bestScore) {
                bestScore = score;
                best = new TableMatch(offset, paletteOffset);
            }
        }
        return best;
    }

    private static int findPaletteTable(byte[] rom, int firstEntry, int side) {
        // Searches at most 4096 bytes past the graphics run, stopping where two entries would no
        // longer fit in the ROM.
        int end = Math.min(rom.length - ENTRY_BYTES * 2, firstEntry + 4096);
        int best = -1;
        int bestScore = Integer.MIN_VALUE;
        for (int offset = firstEntry; offset <= end; offset += 4) {
            // Both palette 0 and the palette for the side must read at a candidate.
            if (readPalette(rom, offset, 0) == null || readPalette(rom, offset + side * ENTRY_BYTES, side) == null) {
                continue;
            }
            int count = 0;
            while (count < 256 && readPalette(rom, offset + count * ENTRY_BYTES, count) != null) {
                count += 1;
            }
            // Longer tables win, and each extra palette is worth 100 bytes of distance. For
            // example, 6 palettes 8 bytes past the start score 592, and 7 palettes 104 bytes past
            // it score 596.
            int score = count * 100 - (offset - firstEntry);
            if (score > bestScore) {
                bestScore = score;
                best = offset;
            }
        }
        return best;
    }

    /**
     * Returns the data offset and size only when all of these hold: the pointer lands inside the
     * ROM, the size is 4 to 16 whole 2048-byte frames, the data fits, and the last field equals
     * flags. Callers pass the entry's index as flags.
     */
    private static Entry readEntry(byte[] rom, int offset, int flags) {
        if (offset < 0 || offset + ENTRY_BYTES > rom.length) {
            return null;
        }
        int data = romOffset(rom, u32(rom, offset));
        int size = u16(rom, offset + 4);
        int flag = u16(rom, offset + 6);
        return data >= 0
                && size >= FRAME_BYTES * 4
                && size <= FRAME_BYTES * 16
                && size % FRAME_BYTES == 0
                && data + size <= rom.length
                && flag == flags
                ? new Entry(data, size)
                : null;
    }

    /**
     * The second field must equal side (callers pass the entry index) and the third must be zero.
     * Palette data is tried as compressed first, then as 16 raw colors whose top bit is clear.
     */
    private static Palette readPalette(byte[] rom, int offset, int side) {
        if (offset < 0 || offset + ENTRY_BYTES > rom.length) {
            return null;
        }
        int paletteOffset = romOffset(rom, u32(rom, offset));
        int paletteSide = u16(rom, offset + 4);
        if (paletteOffset < 0 || paletteSide != side || u16(rom, offset + 6) != 0) {
            return null;
        }
        // Compressed palettes may decode to up to 4096 bytes, but only the first 16 colors are
        // used.
        byte[] decompressed = decompress(rom, paletteOffset, 4096);
        if (decompressed == null) {
            if (paletteOffset + 32 > rom.length) {
                return null;
            }
            for (int i = 0; i < 16; i++) {
                if ((u16(rom, paletteOffset + i * 2) & 0x8000) != 0) {
                    return null;
                }
            }
            decompressed = new byte[32];
            System.arraycopy(rom, paletteOffset, decompressed, 0, 32);
        }
        if (decompressed.length < 32) {
            return null;
        }
        int[] colors = new int[16];
        for (int i = 0; i < 16; i++) {
            colors[i] = gbaColor(u16(decompressed, i * 2));
        }
        // This offset is the entry's position in the table, not the position of the palette data.
        return new Palette(offset, colors);
    }

    private static byte[] readPixels(byte[] rom, Entry entry) {
        if (entry.data < 0 || entry.data >= rom.length) {
            return null;
        }
        // Data is decoded only when it starts with the compression header and its declared length
        // equals the entry size; otherwise the bytes are copied as they are.
        if (rom[entry.data] == 0x10 && entry.data + 4 <= rom.length
                && u24(rom, entry.data + 1) == entry.size) {
            return decompress(rom, entry.data, entry.size);
        }
        if (entry.data + entry.size > rom.length) {
            return null;
        }
        byte[] raw = new byte[entry.size];
        System.arraycopy(rom, entry.data, raw, 0, entry.size);
        return raw;
    }

    /**
     * Lays five output frames side by side in 160-pixel cells. Each source frame is 64 by 64
     * pixels of 8 by 8 tiles, eight tiles per row, 4 bits per pixel with the low nibble on the
     * left. Each pixel becomes a 2 by 2 block starting at (16, 32) in its cell, so a frame covers
     * x 16 to 143 and y 32 to 159.
     */
    private static int[] normalize(byte[] tiles, int sourceFrames, int[] palette) {
        if (tiles == null || tiles.length < sourceFrames * FRAME_BYTES) {
            return null;
        }
        int width = 800;
        int height = 160;
        int tileColumns = 8;
        int[] argb = new int[width * height];
        for (int output = 0; output < 5; output++) {
            // With exactly four source frames, the fifth output repeats the last one.
            int sourceFrame = Math.min(output, sourceFrames - 1);
            int frameBase = sourceFrame * FRAME_BYTES;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // Example for pixel (13, 10): tile is 8 * 1 + 1 = 9, the byte is frameBase +
                    // 288 + 8 + 2 = frameBase + 298, and x is odd so the high nibble is used.
                    int tile = tileColumns * (y / 8) + x / 8;
                    int sourceOffset = frameBase + tile * 32 + (y & 7) * 4 + (x & 7) / 2;
                    int packed = tiles[sourceOffset] & 0xff;
                    int index = (x & 1) == 0 ? packed & 0x0f : packed >>> 4;
                    // Index 0 stays fully transparent; other indexes get full alpha over the
                    // palette color.
                    int color = index == 0 ? 0 : palette[index] | 0xff000000;
                    int destinationX = output * 160 + 16 + x * 2;
                    int destinationY = 32 + y * 2;
                    argb[destinationY * width + destinationX] = color;
                    argb[destinationY * width + destinationX + 1] = color;
                    argb[(destinationY + 1) * width + destinationX] = color;
                    argb[(destinationY + 1) * width + destinationX + 1] = color;
                }
            }
        }
        return argb;
    }

    /**
     * Decodes data whose header byte is 0x10 followed by a 24-bit little-endian output length,
     * which must be 1 to maxSize. Returns null on a bad header, truncated input, a reference
     * before the start of output, or a short result.
     */
    private static byte[] decompress(byte[] rom, int start, int maxSize) {
        if (start < 0 || start + 4 > rom.length || rom[start] != 0x10) {
            return null;
        }
        int expected = u24(rom, start + 1);
        if (expected <= 0 || expected > maxSize) {
            return null;
        }
        byte[] output = new byte[expected];
        int source = start + 4;
        int written = 0;
        while (written < expected && source < rom.length) {
            // Each flag byte covers up to eight items, most significant bit first. A clear bit
            // copies one literal byte, and a set bit reads a two-byte back-reference.
            int groupFlags = rom[source++] & 0xff;
            for (int bit = 7; bit >= 0 && written < expected; bit--) {
                if ((groupFlags & (1 << bit)) == 0) {
                    if (source >= rom.length) {
                        return null;
                    }
                    output[written++] = rom[source++];
                } else {
                    if (source + 1 >= rom.length) {
                        return null;
                    }
                    int high = rom[source++] & 0xff;
                    int low = rom[source++] & 0xff;
                    // Example: bytes 0x20 0x05 give length 3 + 2 = 5 and distance 1 + 5 = 6.
                    // Lengths run 3 to 18 and distances 1 to 4096.
                    int length = 3 + (high >>> 4);
                    int distance = 1 + (((high & 0x0f) << 8) | low);
                    if (distance > written) {
                        return null;
                    }
                    // Copies byte by byte, so a distance shorter than the length repeats recent
                    // output; the copy stops at the expected length.
                    for (int i = 0; i < length && written < expected; i++, written++) {
                        output[written] = output[written - distance];
                    }
                }
            }
        }
        return written == expected ? output : null;
    }

    /**
     * The id is "g3bb-" plus the first 12 bytes of SHA-256 over side, pixel count and pixels, as
     * 24 hex digits.
     */
    private static String digest(int side, int[] argb) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            ByteBuffer bytes = ByteBuffer.allocate((argb.length + 2) * 4)
                    .order(ByteOrder.BIG_ENDIAN);
            bytes.putInt(side).putInt(argb.length);
            for (int color : argb) {
                bytes.putInt(color);
            }
            byte[] hash = digest.digest(bytes.array());
            StringBuilder value = new StringBuilder("g3bb-");
            for (int i = 0; i < 12; i++) {
                value.append(String.format("%02x", hash[i] & 0xff));
            }
            return value.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Example: 0x08123456 maps to index 0x123456. Anything below the base or past the end of rom
     * gives -1.
     */
    private static int romOffset(byte[] rom, long pointer) {
        long offset = pointer - ROM_BASE;
        return offset >= 0L && offset < rom.length ? (int) offset : -1;
    }

    /**
     * Little-endian, kept as long so a set top bit does not make the pointer negative.
     */
    private static long u32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }

    private static int u24(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff)
                | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16);
    }

    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Expands a 15-bit color, red in the low five bits, to 8 bits per channel by repeating the top
     * three bits: 31 becomes 248 | 7 = 255, and 16 becomes 128 | 4 = 132. Alpha is left at zero
     * for the caller to set.
     */
    private static int gbaColor(int color) {
        int r = color & 31;
        int g = (color >>> 5) & 31;
        int b = (color >>> 10) & 31;
        return ((r << 3) | (r >>> 2)) << 16
                | ((g << 3) | (g >>> 2)) << 8
                | ((b << 3) | (b >>> 2));
    }

    private static final class Entry {
        final int data;
        final int size;

        Entry(int data, int size) {
            this.data = data;
            this.size = size;
        }
    }

    private static final class Palette {
        final int offset;
        final int[] colors;

        Palette(int offset, int[] colors) {
            this.offset = offset;
            this.colors = colors;
        }
    }

    /**
     * Offsets of the matched graphics table and of its palette table.
     */
    private static final class TableMatch {
        final int offset;
        final int paletteOffset;

        TableMatch(int offset, int paletteOffset) {
            this.offset = offset;
            this.paletteOffset = paletteOffset;
        }
    }
}
