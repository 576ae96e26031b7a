/*
 * Keeps Sintax-style mapper state: a selected ROM bank, a one-bit high bank, a mode nibble that
 * picks a bit permutation for the bank number, and four keys used to XOR data. write routes each
 * value by address range, and bank and decode derive their results from the most recent writes.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class SintaxRegisters implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Indexed by mode 0-15; a null row leaves the selected bank number unpermuted.
     */
    private static final int[][] WIRING = {
            {2, 1, 4, 3, 6, 5, 0, 7}, {3, 2, 5, 4, 7, 6, 1, 0}, null, null,
            null, {4, 5, 2, 3, 0, 1, 6, 7}, null, {6, 7, 4, 5, 1, 3, 0, 2},
            null, {7, 6, 1, 0, 3, 2, 5, 4}, null, {5, 4, 7, 6, 1, 0, 3, 2},
            null, {2, 3, 4, 5, 6, 7, 0, 1}, null, null,
    };

    private final int[] keys = new int[4];
    private int selectedBank = 1;
    private int highBank;
    private int mode = 0x0f;

    void write(int address, int value) {
        if (address >= 0x2000 && address < 0x3000) {
            selectedBank = value;
        } else if (address >= 0x3000 && address < 0x4000) {
            highBank = value & 0x01;
        } else if ((address & 0xf0f0) == 0x5010) {
            mode = value & 0x0f;
        } else if (address >= 0x7000 && address < 0x8000) {
            // Bits 4-7 choose the key, so 0x7020-0x7050 map to keys 0-3; writing to 0x7030 stores
            // key 1, and all other rows are ignored.
            int keyIndex = ((address >> 4) & 0x0f) - 2;
            if (keyIndex >= 0 && keyIndex < keys.length) {
                keys[keyIndex] = value;
            }
        }
    }

    int bank() {
        int[] wiring = WIRING[mode];
        int encoded = selectedBank;
        if (wiring != null) {
            encoded = 0;
            for (int bit = 0; bit < 8; bit++) {
                // Bit n of the result takes bit wiring[n] of selectedBank; with mode 13, result
                // bit 0 comes from bit 2.
                encoded |= ((selectedBank >> wiring[bit]) & 0x01) << bit;
            }
        }
        // The high bank becomes bit 8. With a null row, selectedBank passes through whole,
        // including any bits above 7.
        return (highBank << 8) | encoded;
    }

    int decode(int value) {
        // The low two bits of selectedBank choose which key XORs the value.
        return keys[selectedBank & 0x03] ^ value;
    }
}
