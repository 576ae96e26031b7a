/*
 * Holds a fixed 100-byte party record together with its zero-based slot, decoding the personality
 * and original-trainer id as little-endian 32-bit values at offsets 0 and 4.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

import java.util.Arrays;

public final class PokemonGen3Pokemon {
    public static final int PARTY_BYTES = 100;

    public final int slot;
    public final byte[] raw;

    public PokemonGen3Pokemon(int slot, byte[] raw) {
        this.slot = slot;
        // A null array becomes 100 zero bytes. A shorter array is zero-padded and a longer one is
        // truncated to 100 bytes.
        this.raw = raw == null ? new byte[PARTY_BYTES] : Arrays.copyOf(raw, PARTY_BYTES);
    }

    public long personality() {
        return readU32(raw, 0);
    }

    public long otId() {
        return readU32(raw, 4);
    }

    public String summaryLabel() {
        // The slot is shown 1-based, with the hex in uppercase and no leading zeros. Slot 0 with
        // personality 0x00ABCDEF gives "Slot 1 PID ABCDEF".
        return "Slot " + (slot + 1) + " PID " + Long.toHexString(personality()).toUpperCase();
    }

    static long readU32(byte[] data, int offset) {
        // Returns 0 when fewer than four bytes remain from offset.
        if (data == null || offset + 3 >= data.length) return 0L;
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }
}
