/*
 * Helpers over raw emulated-memory bytes: little-endian word decoding, a bounds check against the
 * two RAM windows, and a parser that turns a save-block prefix into a presence state tagged
 * "emerald".
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

public final class PokemonEmeraldRamPresence {
    public static final int SAVE_BLOCK_1_PTR = 0x03005D8C;
    public static final int[] SAVE_BLOCK_1_PTR_CANDIDATES = new int[] {
        SAVE_BLOCK_1_PTR,
        0x03005008,
        0x0300500C
    };
    public static final int SAVE_BLOCK_1_BYTES = 32;

    private PokemonEmeraldRamPresence() {
    }

    public static int pointer(byte[] data) {
        if (data == null || data.length < 4) {
            return 0;
        }
        // Little-endian, so bytes 01 02 03 04 give 0x04030201. Fewer than 4 bytes give 0, which
        // fails isRamAddress.
        return u8(data[0])
            | (u8(data[1]) << 8)
            | (u8(data[2]) << 16)
            | (u8(data[3]) << 24);
    }

    public static int pointer(byte[] data, int offset) {
        if (data == null || offset < 0 || offset + 3 >= data.length) {
            return 0;
        }
        return u8(data[offset])
            | (u8(data[offset + 1]) << 8)
            | (u8(data[offset + 2]) << 16)
            | (u8(data[offset + 3]) << 24);
    }

    public static boolean isRamAddress(int address, int length) {
        // Masked to unsigned so that addresses with the top bit set stay large rather than
        // negative. The whole range must fit inside one window: 0x03007FF0 plus 32 ends at
        // 0x03008010 and is rejected.
        long start = address & 0xFFFFFFFFL;
        long end = start + Math.max(0, length);
        boolean ewram = start >= 0x02000000L && end <= 0x02040000L;
        boolean iwram = start >= 0x03000000L && end <= 0x03008000L;
        return end >= start && (ewram || iwram);
    }

    public static PokemonGen3PresenceState parseSaveBlock1(byte[] data) {
        if (data == null || data.length < 8) {
            return PokemonGen3PresenceState.invalid();
        }
        int x = u16(data, 0);
        int y = u16(data, 2);
        int group = u8(data[4]);
        int number = u8(data[5]);
        // Coordinates are u16 values at bytes 0 and 2, with group and number at bytes 4 and 5. A
        // zero coordinate or any out-of-range value, such as group 64, rejects the block.
        if (x <= 0 || x > 255 || y <= 0 || y > 255 || group > 63 || number > 127) {
            return PokemonGen3PresenceState.invalid();
        }
        return new PokemonGen3PresenceState(true, "emerald", group, number, x, y);
    }

    private static int u16(byte[] data, int offset) {
        return u8(data[offset]) | (u8(data[offset + 1]) << 8);
    }

    private static int u8(byte value) {
        return value & 0xFF;
    }
}
