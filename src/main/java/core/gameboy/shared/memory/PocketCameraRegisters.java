/*
 * Keeps 128 camera register bytes, zeroed on construction, and mirrors them across the address
 * range using the low 7 bits of the address.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;
import java.util.Arrays;

final class PocketCameraRegisters implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] registers = new byte[0x80];

    PocketCameraRegisters() {
        reset();
    }

    int read(int address) {
        int reg = address & 0x7f;
        int value = registers[reg] & 0xff;
        if (reg == 0) {
            return value & ~0x01;
        }
        return value;
    }

    void write(int address, int value) {
        int reg = address & 0x7f;
        registers[reg] = (byte) value;
        // Bit 0 of register 0 is cleared after every write and also masked on reads, so it always
        // reads as 0.
        registers[0] &= ~0x01;
    }

    private void reset() {
        Arrays.fill(registers, (byte) 0x00);
    }
}
