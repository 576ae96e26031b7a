/*
 * Reads and patches GBA emulator state blobs to reach two fixed-size memory blocks: a 256 KiB
 * ewram block and a 32 KiB iwram block. parse() and withMemory() walk the same header through the
 * private Cursor. That header is the magic, a version from 16 to 27, two length-prefixed UTF-8
 * strings, then fixed-size skips. Any change to one walk must be mirrored in the other, or patched
 * blocks land at the wrong offsets. Integers are read little-endian, and a bad magic, an
 * out-of-range version or a short input raises IllegalArgumentException.
 */
package com.pelririo.nelkano.migration;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class GbaStateMemorySnapshot {

    private static final long MAGIC = 0x41534247L; // "GBSA" little-endian
    public final int version;
    public final String romName;
    public final String romTitle;
    public final byte[] ewram;
    public final byte[] iwram;

    private GbaStateMemorySnapshot(int version, String romName, String romTitle, byte[] ewram, byte[] iwram) {
        this.version = version;
        this.romName = romName;
        this.romTitle = romTitle;
        this.ewram = ewram;
        this.iwram = iwram;
    }

    /**
     * Consumes the stream strictly in order, since each field's position depends on the length of
     * the strings before it. The returned memory arrays are fresh copies taken by Cursor.bytes,
     * not views into data.
     */
    public static GbaStateMemorySnapshot parse(byte[] data) {
        Cursor c = new Cursor(data);
        if (c.u32() != MAGIC) throw new IllegalArgumentException("invalid GBA state magic");
        int version = (int) c.u32();
        if (version < 16 || version > 27) throw new IllegalArgumentException("unsupported GBA state version " + version);
        String romName = c.string();
        String romTitle = c.string();
        // Skip the fixed-size header fields that precede the memory blocks.
        c.skip(4);
        c.skip(280);
        c.skip(31);
        // Only version 27 falls in this range, and it carries 8 extra bytes here; withMemory
        // repeats the same condition so both walks stay aligned.
        if (version >= 27) c.skip(8);
        c.skip(40);
        c.skip(16 * 1024);
        byte[] ewram = c.bytes(256 * 1024);
        byte[] iwram = c.bytes(32 * 1024);
        return new GbaStateMemorySnapshot(version, romName, romTitle, ewram, iwram);
    }

    /**
     * Both blocks must have exactly the sizes parse() returns, and the header is validated again
     * rather than trusted.
     */
    public static byte[] withMemory(byte[] state, byte[] ewram, byte[] iwram) {
        if (state == null || ewram == null || iwram == null
                || ewram.length != 256 * 1024 || iwram.length != 32 * 1024) {
            throw new IllegalArgumentException("invalid GBA memory snapshot");
        }
        Cursor c = new Cursor(state);
        if (c.u32() != MAGIC) throw new IllegalArgumentException("invalid GBA state magic");
        int version = (int) c.u32();
        if (version < 16 || version > 27) throw new IllegalArgumentException("unsupported GBA state version " + version);
        c.string();
        c.string();
        c.skip(4);
        c.skip(280);
        c.skip(31);
        if (version >= 27) c.skip(8);
        c.skip(40);
        c.skip(16 * 1024);
        int ewramOffset = c.offset;
        c.skip(256 * 1024);
        int iwramOffset = c.offset;
        // Skipping past iwram proves the state holds the whole block, so a short state fails with
        // IllegalArgumentException before any arraycopy can go out of bounds.
        c.skip(32 * 1024);
        // The patch goes into a full copy, so the caller's state array is left unchanged and bytes
        // outside the two blocks carry over as they were.
        byte[] out = Arrays.copyOf(state, state.length);
        System.arraycopy(ewram, 0, out, ewramOffset, ewram.length);
        System.arraycopy(iwram, 0, out, iwramOffset, iwram.length);
        return out;
    }

    private static final class Cursor {
        final byte[] data;
        int offset;

        /**
         * A null array becomes empty, so the first read reports a truncated state instead of
         * failing later.
         */
        Cursor(byte[] data) { this.data = data == null ? new byte[0] : data; }
        long u32() {
            byte[] b = bytes(4);
            // Little-endian assembly into a long: bytes 01 00 00 00 give 1, and a top byte of 0xFF
            // stays positive, up to 0xFFFFFFFF.
            return (b[0] & 0xffL) | ((b[1] & 0xffL) << 8) | ((b[2] & 0xffL) << 16) | ((b[3] & 0xffL) << 24);
        }
        String string() {
            long size = u32();
            // Length-prefixed string; any length over 1 MiB is rejected before bytes() is asked to
            // allocate it.
            if (size < 0 || size > 1024 * 1024) throw new IllegalArgumentException("invalid GBA state string");
            return new String(bytes((int) size), StandardCharsets.UTF_8);
        }
        void skip(int count) { bytes(count); }
        byte[] bytes(int count) {
            // The bounds check runs before copying, and offset only advances on success, so a
            // failed read leaves the cursor where it was.
            if (count < 0 || offset + count > data.length) throw new IllegalArgumentException("truncated GBA state");
            byte[] out = Arrays.copyOfRange(data, offset, offset + count);
            offset += count;
            return out;
        }
    }
}
