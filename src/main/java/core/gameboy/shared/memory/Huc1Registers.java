/*
 * Holds the HuC1 select state and routes external RAM accesses. In infrared mode reads return 0xC0
 * and writes only set the output flag from bit 0; otherwise accesses hit the given RAM bank.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class Huc1Registers implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean infraredMode;
    private boolean infraredOutputEnabled;

    void writeSelect(int value) {
        // Only a low nibble of 0x0E selects infrared; any other value, for example 0x0A, selects
        // RAM.
        infraredMode = (value & 0x0F) == 0x0E;
    }

    int read(int address, byte[] ram, int bankIndex) {
        return infraredMode ? 0xC0 : readRam(address, ram, bankIndex);
    }

    void write(int address, int value, byte[] ram, int bankIndex) {
        if (infraredMode) {
            infraredOutputEnabled = (value & 0x01) != 0;
        } else {
            writeRam(address, value, ram, bankIndex);
        }
    }

    boolean infraredMode() {
        return infraredMode;
    }

    boolean infraredOutputEnabled() {
        return infraredOutputEnabled;
    }

    private int readRam(int address, byte[] ram, int bankIndex) {
        if (ram.length == 0) {
            return 0xFF;
        }
        // Masking to 13 bits keeps the offset inside the 8 KiB bank. Indexes past the array read
        // 0xFF, and writes to them are dropped.
        int index = bankIndex * 0x2000 + (address & 0x1FFF);
        return index < ram.length ? (ram[index] & 0xFF) : 0xFF;
    }

    private void writeRam(int address, int value, byte[] ram, int bankIndex) {
        if (ram.length == 0) {
            return;
        }
        int index = bankIndex * 0x2000 + (address & 0x1FFF);
        if (index < ram.length) {
            ram[index] = (byte) value;
        }
    }
}
