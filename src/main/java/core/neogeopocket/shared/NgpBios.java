/*
 * Supplies bytes of a built-in system vector table at VECTOR_TABLE_BASE plus one byte at the
 * default interrupt handler, returning -1 for any other address, and maps vector indexes to
 * addresses and back.
 */
package core.neogeopocket.shared;

public final class NgpBios {
    public static final int BIOS_BASE = 0xFF0000;
    public static final int VECTOR_TABLE_BASE = 0xFFFE00;
    public static final int DEFAULT_INTERRUPT_HANDLER = 0xFF23DF;

    private static final int[] SYSTEM_VECTORS = {
            0xFF27A2, 0xFF1030, 0xFF1440, 0xFF12B4, 0xFF1222,
            0xFF8D8A, 0xFF6FD8, 0xFF7042, 0xFF7082, 0xFF149B,
            0xFF1033, 0xFF1487, 0xFF731F, 0xFF70CA, 0xFF17C4,
            0xFF1032, 0xFF2BBD, 0xFF2C0C, 0xFF2C44, 0xFF2C86,
            0xFF2CB4, 0xFF2D27, 0xFF2D33, 0xFF2D3A, 0xFF2D4E,
            0xFF2D6C, 0xFF2D85
    };

    private NgpBios() {
    }

    public static int read8(int address) {
        // Addresses are cut to 24 bits before lookup.
        address &= 0x00FFFFFF;
        int vectorOffset = address - VECTOR_TABLE_BASE;
        if (vectorOffset >= 0 && vectorOffset < SYSTEM_VECTORS.length * Integer.BYTES) {
            int vector = SYSTEM_VECTORS[vectorOffset >>> 2];
            // Vectors are four bytes each, lowest first: offset 5 is byte 1 of vector 1, so
            // 0xFF1030 yields 0x10.
            return (vector >>> ((vectorOffset & 3) * 8)) & 0xFF;
        }
        if (address == DEFAULT_INTERRUPT_HANDLER) {
            return 0x07;
        }
        return -1;
    }

    public static int vectorAddress(int index) {
        if (index < 0 || index >= SYSTEM_VECTORS.length) {
            // Out-of-range indexes give 0; vectorIndexForAddress gives -1 when no vector matches.
            return 0;
        }
        return SYSTEM_VECTORS[index];
    }

    public static int vectorIndexForAddress(int address) {
        address &= 0x00FFFFFF;
        for (int index = 0; index < SYSTEM_VECTORS.length; index++) {
            if (SYSTEM_VECTORS[index] == address) {
                return index;
            }
        }
        return -1;
    }
}
