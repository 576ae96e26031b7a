/*
 * Static helpers for reading EMERALD presence data from raw emulated memory. pointer decodes
 * little-endian 32-bit words, isRamAddress confines reads to two RAM windows, and parseSaveBlock1
 * turns the first eight bytes of a save block into a validated position and map state. Invalid or
 * short input yields 0 or an invalid state rather than an exception.
 */
package com.pelririo.nelkano.gen3.presence;

public final class PokemonEmeraldRamPresence {

    public static final int SAVE_BLOCK_1_PTR = 0x03005d8c;
    public static final int SAVE_BLOCK_1_BYTES = 0x20;
    /**
     * Tried in this order by the provider; the first whose target parses as valid wins.
     */
    public static final int[] SAVE_BLOCK_1_PTR_CANDIDATES = {
            SAVE_BLOCK_1_PTR,
            0x03005008,
            0x0300500c
    };

    private PokemonEmeraldRamPresence() {
    }

    public static int pointer(byte[] bytes) {
        // Null or fewer than four bytes yields 0, which isRamAddress rejects.
        if (bytes == null || bytes.length < 4) return 0;
        return (u8(bytes[0]))
                | (u8(bytes[1]) << 8)
                | (u8(bytes[2]) << 16)
                | (u8(bytes[3]) << 24);
    }

    public static int pointer(byte[] bytes, int offset) {
        // Needs offset + 3 inside the array, otherwise 0 is returned.
        if (bytes == null || offset < 0 || offset + 3 >= bytes.length) return 0;
        return (u8(bytes[offset]))
                | (u8(bytes[offset + 1]) << 8)
                | (u8(bytes[offset + 2]) << 16)
                | (u8(bytes[offset + 3]) << 24);
    }

    public static boolean isRamAddress(int emulatedAddress, int length) {
        // Widened to an unsigned long so high addresses do not turn negative; a negative length
        // counts as 0.
        long start = emulatedAddress & 0xffffffffL;
        long end = start + Math.max(0, length);
        // The whole range must fit in one window; e.g. 0x03007FF0 with 0x20 bytes ends at
        // 0x03008010 and is rejected.
        return end >= start && ((start >= 0x02000000L && end <= 0x02040000L)
                || (start >= 0x03000000L && end <= 0x03008000L));
    }

    public static PokemonGen3PresenceState parseSaveBlock1(byte[] bytes) {
        if (bytes == null || bytes.length < 8) return PokemonGen3PresenceState.invalid();
        int x = readU16(bytes, 0);
        int y = readU16(bytes, 2);
        int group = u8(bytes[4]);
        int number = u8(bytes[5]);
        // Coordinates must be 1 to 255, group at most 63 and number at most 127; e.g. bytes 0A 00
        // 05 00 03 01 give x 10, y 5, group 3, number 1.
        if (x <= 0 || x > 255 || y <= 0 || y > 255 || group > 63 || number > 127) {
            return PokemonGen3PresenceState.invalid();
        }
        return new PokemonGen3PresenceState(true, "emerald", group, number, x, y);
    }

    private static int readU16(byte[] bytes, int offset) {
        return u8(bytes[offset]) | (u8(bytes[offset + 1]) << 8);
    }

    private static int u8(byte value) {
        return value & 0xff;
    }
}
