/*
 * Finds a trainer front sprite inside a raw GBA ROM image and turns it into an ARGB bitmap at
 * twice its native size. resolve picks a picture id from the migration context. It then scans the
 * ROM for a table of 8-byte entries (pointer, size, tag) whose data are LZ77 streams of 2048 or
 * 4096 bytes, and reads the first entry tagged with that id. Its tiles are decompressed, colored
 * with the palette that carries the same tag and lies nearest the table, decoded from 4bpp, scaled
 * and hashed into an id. Each check that fails returns a reason code instead of throwing. The
 * helpers are static, and the rom array is the only data they share.
 */
package com.pelririo.nelkano.gen3.graphics;

import com.pelririo.nelkano.migration.Gen3MigrationContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public final class Gen3TrainerFrontResolver {
    private static final long ROM_BASE = 0x08000000L;
    private static final int ENTRY_BYTES = 8;
    private static final int MAX_TABLE_ENTRIES = 192;
    private static final int TRAINER_PIC_RUBY_SAPPHIRE_M = 0x00;
    private static final int TRAINER_PIC_RUBY_SAPPHIRE_F = 0x01;
    private static final int TRAINER_PIC_EMERALD_M = 0x47;
    private static final int TRAINER_PIC_EMERALD_F = 0x48;
    private static final int TRAINER_PIC_FRLG_M = 0x87;
    private static final int TRAINER_PIC_FRLG_F = 0x88;

    public Gen3TrainerFrontResult resolve(byte[] rom, Gen3MigrationContext context, int trainerClass) {
        // ROMs under 1 MiB (1048576 bytes) are rejected before any scanning.
        if (rom == null || rom.length < 1024 * 1024) {
            return Gen3TrainerFrontResult.failure("missing_rom");
        }
        String family = context == null ? "" : context.family;
        // A negative id means the family is not recognised, so the costly full-ROM table scan is
        // never started.
        int trainerPicId = trainerPicId(context, trainerClass);
        if (trainerPicId < 0) {
            return Gen3TrainerFrontResult.failure("unsupported_family");
        }

        TableMatch table = findTrainerSheetTable(rom, trainerPicId, family);
        if (table == null) {
            return Gen3TrainerFrontResult.failure("trainer_front_table_not_found");
        }
        // index is the run position of the first entry tagged with the picture id, so index 3
        // reads the entry at offset + 24.
        Entry entry = readEntry(rom, table.offset + table.index * ENTRY_BYTES);
        if (entry == null) {
            return Gen3TrainerFrontResult.failure("trainer_front_entry_invalid");
        }
        // The entry's size field becomes decompress's cap, so a stream declaring more output bytes
        // than that field is rejected.
        byte[] tiles = decompress(rom, entry.data, entry.size > 0 ? entry.size : 8192);
        // At 4 bits per pixel and 64 pixels per row, 2048 bytes give 64 rows and 4096 bytes give
        // 128 rows, which is why only these two lengths are accepted.
        if (tiles == null || (tiles.length != 2048 && tiles.length != 4096)) {
            return Gen3TrainerFrontResult.failure("trainer_front_lz_invalid");
        }
        int nativeHeight = tiles.length == 4096 ? 128 : 64;
        // The palette is matched by the entry's own tag rather than by the requested picture id.
        Palette palette = findPalette(rom, table.offset, entry.tag);
        if (palette == null) {
            return Gen3TrainerFrontResult.failure("trainer_front_palette_not_found");
        }
        // Width is fixed at 64, and only the height depends on the stream length.
        int[] decoded = decode4bpp(tiles, 64, nativeHeight, palette.colors);
        if (decoded == null) {
            return Gen3TrainerFrontResult.failure("trainer_front_pixels_invalid");
        }
        int scale = 2;
        // With scale 2, a 64x64 sprite becomes 128x128 and a 64x128 sprite becomes 128x256.
        int[] scaled = scaleNearest(decoded, 64, nativeHeight, scale);
        String visualId = digest(trainerPicId, scaled);
        // frameCount is nativeHeight / 64, so it is 1 for 64 rows and 2 for 128 rows, and the
        // width 128 is 64 times the scale.
        Gen3TrainerFrontVisual visual = new Gen3TrainerFrontVisual(visualId, context, trainerPicId,
                table.offset, palette.offset, 64, nativeHeight, nativeHeight / 64, 128, nativeHeight * scale, scaled,
                Gen3VisualConfidence.EXACT);
        return visual.valid() ? Gen3TrainerFrontResult.success(visual)
                : Gen3TrainerFrontResult.failure("trainer_front_invalid");
    }

    /**
     * Only trainerClass 1 selects the female picture, and every other value, including 0, selects
     * the male one. The profile id is checked before the family and overrides it. A null context,
     * or a family that matches none of the strings, returns -1.
     */
    private static int trainerPicId(Gen3MigrationContext context, int trainerClass) {
        String family = context == null ? "" : context.family;
        String profile = context == null ? "" : context.profileId;
        boolean female = trainerClass == 0x01;
        if ("pokemon-aquamarine-demo".equalsIgnoreCase(profile)) return female ? TRAINER_PIC_RUBY_SAPPHIRE_F : TRAINER_PIC_RUBY_SAPPHIRE_M;
        if ("emerald".equalsIgnoreCase(family)) return female ? TRAINER_PIC_EMERALD_F : TRAINER_PIC_EMERALD_M;
        if ("frlg".equalsIgnoreCase(family) || "firered".equalsIgnoreCase(family) || "leafgreen".equalsIgnoreCase(family)) return female ? TRAINER_PIC_FRLG_F : TRAINER_PIC_FRLG_M;
        if ("ruby_sapphire".equalsIgnoreCase(family) || "ruby".equalsIgnoreCase(family) || "sapphire".equalsIgnoreCase(family)) return female ? TRAINER_PIC_RUBY_SAPPHIRE_F : TRAINER_PIC_RUBY_SAPPHIRE_M;
        return -1;
    }

    // Scans the ROM for runs of LZ-compressed front sprite entries and scores each run by
    // how many tags are sequential, how close its length is to the expected one, and its size.
    private static TableMatch findTrainerSheetTable(byte[] rom, int trainerPicId, String family) {
        int best = Integer.MIN_VALUE;
        TableMatch out = null;
        int expectedCount = expectedTableEntries(family);
        // Candidate tables start on 4-byte boundaries. The bound keeps at least picture id + 1
        // entries in range, for example 136 * 8 = 1088 bytes for id 0x87.
        for (int offset = 0; offset <= rom.length - ((trainerPicId + 1) * ENTRY_BYTES); offset += 4) {
            Entry first = readEntry(rom, offset);
            if (!frontEntry(rom, first)) continue;
            int frontEntries = 0;
            int count;
            // This loop counts consecutive entries that pass frontEntry, stopping at the first one
            // that fails or at 192.
            for (count = 0; count < MAX_TABLE_ENTRIES && (count + 1) * ENTRY_BYTES + offset <= rom.length; count++) {
                Entry e = readEntry(rom, offset + count * ENTRY_BYTES);
                if (!frontEntry(rom, e)) break;
                frontEntries++;
            }
            // Runs shorter than 16 entries are dropped, and so are runs that reach the 192 cap.
            if (count < 16 || count == MAX_TABLE_ENTRIES) continue;
            int sequential = 0;
            int firstIndex = -1;
            int prev = -1;
            // sequential counts adjacent pairs whose tag is the previous tag plus one. firstIndex
            // records the first entry carrying the requested tag.
            for (int i = 0; i < count; i++) {
                Entry e = readEntry(rom, offset + i * ENTRY_BYTES);
                if (e == null) break;
                if (e.tag == trainerPicId && firstIndex < 0) firstIndex = i;
                if (prev >= 0 && e.tag == prev + 1) sequential++;
                prev = e.tag;
            }
            // The run needs at least max(12, count - 8) sequential pairs. For a run of 93 that
            // means 85, and for a run of 16 it means 12.
            if (firstIndex < 0 || sequential < Math.max(12, count - 8)) continue;
            Entry strict = readEntry(rom, offset + firstIndex * ENTRY_BYTES);
            if (!frontEntry(rom, strict)) continue;
            // Sequential pairs dominate the score. Ninety-three entries with 92 sequential pairs
            // and an expected count of 93 score 920000 - 0 + 930 = 920930. A tie keeps the earlier
            // table because the comparison is strict.
            int score = sequential * 10000 - Math.abs(count - expectedCount) * 250 + frontEntries * 10;
            if (score > best) {
                best = score;
                out = new TableMatch(offset, firstIndex);
            }
            // Skip past the table just examined.
            offset += Math.max(0, count - 1) * ENTRY_BYTES;
        }
        return out;
    }

    /**
     * The expected entry count only shifts the score. Any family other than the listed ones,
     * including an empty one, expects 148.
     */
    private static int expectedTableEntries(String family) {
        if ("emerald".equalsIgnoreCase(family)) return 93;
        if ("ruby_sapphire".equalsIgnoreCase(family) || "ruby".equalsIgnoreCase(family) || "sapphire".equalsIgnoreCase(family)) return 83;
        return 148;
    }

    /**
     * An entry is a little-endian 4-byte ROM pointer, a 2-byte size and a 2-byte tag. It is null
     * when the pointer falls outside the rom or the size is 0.
     */
    private static Entry readEntry(byte[] rom, int offset) {
        if (offset < 0 || offset + ENTRY_BYTES > rom.length) return null;
        int data = romOffset(rom, u32(rom, offset));
        int size = u16(rom, offset + 4);
        int tag = u16(rom, offset + 6);
        if (data < 0 || data >= rom.length || size <= 0 || size > 65536) return null;
        return new Entry(data, size, tag);
    }

    /**
     * Accepts an entry only when its data start with the LZ77 type byte 0x10 and declare an
     * uncompressed size of exactly 2048 or 4096 bytes.
     */
    private static boolean frontEntry(byte[] rom, Entry entry) {
        return entry != null && entry.data + 4 <= rom.length
                && rom[entry.data] == 0x10
                && (u24(rom, entry.data + 1) == 2048 || u24(rom, entry.data + 1) == 4096);
    }

    // Picks the compressed palette with the given tag whose pointer lies closest to the table.
    private static Palette findPalette(byte[] rom, int tableOffset, int tag) {
        Palette best = null;
        // Every 4-byte aligned position is tried as a pointer followed by a 2-byte tag, without
        // the size check that readEntry applies.
        for (int i = 0; i <= rom.length - 8; i += 4) {
            int data = romOffset(rom, u32(rom, i));
            int paletteTag = u16(rom, i + 4);
            if (data < 0 || paletteTag != tag) continue;
            // Decompressed output is capped at 256 bytes, and at least 32 bytes are needed for 16
            // colors of 2 bytes each.
            byte[] lz = decompress(rom, data, 256);
            if (lz == null || lz.length < 32) continue;
            int distance = Math.abs(i - tableOffset);
            // A candidate replaces the current best only when it is strictly closer, so among
            // equal distances the earliest in the ROM wins.
            if (best == null || distance < best.distance) {
                int[] colors = new int[16];
                for (int c = 0; c < colors.length; c++) colors[c] = gbaColor(u16(lz, c * 2));
                best = new Palette(i, data, distance, colors);
            }
        }
        return best;
    }

    /**
     * Tiles are 8x8 pixels of 32 bytes, laid out row by row, and each byte holds two pixels with
     * the low nibble first. For pixel (9,10), tile = (1*8 + 1)*32 = 288 and row = 2*4 + 0 = 8, so
     * it reads byte 296 and takes its high nibble.
     */
    private static int[] decode4bpp(byte[] tiles, int width, int height, int[] palette) {
        if (tiles.length < width * height / 2) return null;
        int[] pixels = new int[width * height];
        int tilesPerRow = width / 8;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tile = ((y / 8) * tilesPerRow + x / 8) * 32;
                int row = (y & 7) * 4 + ((x & 7) / 2);
                int packed = tiles[tile + row] & 0xFF;
                int index = (x & 1) == 0 ? packed & 0x0F : packed >>> 4;
                // Color index 0 becomes fully transparent 0. Every other index becomes an opaque
                // ARGB palette color.
                pixels[y * width + x] = index == 0 ? 0 : 0xFF000000 | palette[index];
            }
        }
        return pixels;
    }

    /**
     * Each source pixel fills a scale-by-scale block. With scale 2, pixel (3,2) fills rows 4 and 5
     * at columns 6 and 7.
     */
    private static int[] scaleNearest(int[] source, int width, int height, int scale) {
        int sw = width * scale;
        int[] out = new int[sw * height * scale];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = source[y * width + x];
                for (int dy = 0; dy < scale; dy++) for (int dx = 0; dx < scale; dx++) {
                    out[(y * scale + dy) * sw + x * scale + dx] = color;
                }
            }
        }
        return out;
    }

    // GBA BIOS LZ77 (type 0x10) decompression.
    private static byte[] decompress(byte[] rom, int offset, int maxSize) {
        if (offset < 0 || offset + 4 > rom.length || rom[offset] != 0x10) return null;
        int size = u24(rom, offset + 1);
        if (size <= 0 || size > maxSize || size > 65536) return null;
        byte[] out = new byte[size];
        int dst = 0;
        int src = offset + 4;
        while (dst < size && src < rom.length) {
            int flags = rom[src++] & 0xFF;
            for (int bit = 7; bit >= 0 && dst < size; bit--) {
                if ((flags & (1 << bit)) == 0) {
                    if (src >= rom.length) return null;
                    out[dst++] = rom[src++];
                } else {
                    if (src + 1 >= rom.length) return null;
                    int indicator = rom[src++] & 0xFF;
                    int low = rom[src++] & 0xFF;
                    int length = (indicator >>> 4) + 3;
                    int displacement = low | ((indicator & 0x0F) << 8);
                    // A displacement of dst or more would read before out[0].
                    if (displacement >= dst) return null;
                    for (int i = 0; i < length && dst < size; i++) {
                        out[dst] = out[dst - displacement - 1];
                        dst++;
                    }
                }
            }
        }
        // Running out of ROM before the declared size is reached yields null.
        return dst == size ? out : null;
    }

    /**
     * The SHA-256 input is the picture id, the pixel count and each pixel, all big-endian. The
     * first 12 hash bytes become 24 hex characters after "g3bf-", so equal id and pixels always
     * give the same id.
     */
    private static String digest(int trainerPicId, int[] pixels) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The extra 8 bytes hold the two leading ints.
            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES * pixels.length + 8).order(ByteOrder.BIG_ENDIAN);
            buffer.putInt(trainerPicId).putInt(pixels.length);
            for (int p : pixels) buffer.putInt(p);
            byte[] hash = sha.digest(buffer.array());
            StringBuilder out = new StringBuilder("g3bf-");
            for (int i = 0; i < 12; i++) out.append(String.format("%02x", hash[i] & 0xFF));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For example, pointer 0x08123456 maps to offset 0x123456 when that offset lies inside the
     * rom. Pointers below ROM_BASE or past the end give -1.
     */
    private static int romOffset(byte[] rom, long pointer) {
        long offset = pointer - ROM_BASE;
        return offset >= 0 && offset < rom.length ? (int) offset : -1;
    }

    /**
     * The value is little-endian and returned as a long, so values above 0x7FFFFFFF stay positive.
     */
    private static long u32(byte[] rom, int offset) {
        return (rom[offset] & 0xFFL)
                | ((rom[offset + 1] & 0xFFL) << 8)
                | ((rom[offset + 2] & 0xFFL) << 16)
                | ((rom[offset + 3] & 0xFFL) << 24);
    }

    private static int u24(byte[] rom, int offset) {
        return (rom[offset] & 0xFF) | ((rom[offset + 1] & 0xFF) << 8) | ((rom[offset + 2] & 0xFF) << 16);
    }

    private static int u16(byte[] rom, int offset) {
        return (rom[offset] & 0xFF) | ((rom[offset + 1] & 0xFF) << 8);
    }

    // Expands a 15-bit BGR555 color to 24-bit RGB.
    private static int gbaColor(int c) {
        // Red occupies the low 5 input bits and lands in the high output byte. Each 5-bit channel
        // v becomes (v << 3) | (v >>> 2), so 31 maps to 255, 16 to 132 and 0 to 0.
        int r = c & 31, g = (c >>> 5) & 31, b = (c >>> 10) & 31;
        return (((r << 3) | (r >>> 2)) << 16)
                | (((g << 3) | (g >>> 2)) << 8)
                | ((b << 3) | (b >>> 2));
    }

    private static final class Palette {
        /**
         * offset is the position of the pointer record, data is the position of the compressed
         * colors, and distance is how far the record lies from the table.
         */
        final int offset, data, distance;
        final int[] colors;
        Palette(int offset, int data, int distance, int[] colors) {
            this.offset = offset;
            this.data = data;
            this.distance = distance;
            this.colors = colors;
        }
    }

    private static final class Entry {
        final int data;
        final int size;
        final int tag;

        Entry(int data, int size, int tag) {
            this.data = data;
            this.size = size;
            this.tag = tag;
        }
    }

    private static final class TableMatch {
        /**
         * offset is where the run starts, and index is the first entry in it carrying the
         * requested tag.
         */
        final int offset;
        final int index;
        TableMatch(int offset, int index) { this.offset = offset; this.index = index; }
    }
}
