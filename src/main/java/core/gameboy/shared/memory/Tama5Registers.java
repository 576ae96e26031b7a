/*
 * Tracks a TAMA5-style register pair in which offset 1 stores a command and every other offset
 * stores data. Commands 0 and 1 set the low and high nibble of the ROM bank: data 0x3 under
 * command 0, then 0x1 under command 1, gives bank 0x13.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class Tama5Registers implements Serializable {
    private static final long serialVersionUID = 1L;

    private int romBank = 1;
    private int command;
    private int data;

    int romBank() {
        return romBank;
    }

    int read(int address) {
        if ((address & 0x1fff) == 1) {
            return command & 0xff;
        }
        // Reads from the data side force bit 0 to 1 and bit 1 to 0.
        return (data & 0xfc) | 0x01;
    }

    void write(int address, int value) {
        if ((address & 0x1fff) == 1) {
            command = value & 0xff;
            return;
        }
        data = value & 0xff;
        if (command == 0x00) {
            romBank = (romBank & 0xf0) | (value & 0x0f);
        }
        if (command == 0x01) {
            romBank = (romBank & 0x0f) | ((value & 0x0f) << 4);
        }
    }
}
