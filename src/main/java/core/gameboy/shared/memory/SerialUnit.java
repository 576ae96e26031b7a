/*
 * Simulates an internal-clock serial transfer on a shared io array. writeControl starts a
 * countdown when the control value has bits 7 and 0 set. tick counts that down, and when it
 * finishes it appends the data byte at offset 1 to the output, fills that byte with 0xff and
 * clears the start bit of the control byte at offset 2.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class SerialUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int FAST_INTERNAL_TRANSFER_CYCLES = 128;
    private static final int NORMAL_INTERNAL_TRANSFER_CYCLES = 4096;

    private boolean active;
    private int remainingCycles;

    boolean tick(int cycles, byte[] io, StringBuilder serialOutput) {
        if (!active) {
            return false;
        }
        remainingCycles -= cycles;
        // Any overshoot is discarded; with 4096 cycles remaining, a single tick of 4100 completes
        // the transfer.
        if (remainingCycles > 0) {
            return false;
        }

        active = false;
        serialOutput.append((char) (io[0x01] & 0xff));
        io[0x01] = (byte) 0xff;
        io[0x02] &= 0x7f;
        // Returns true only on the call that completes the transfer.
        return true;
    }

    void writeControl(byte[] io, int value) {
        io[0x02] = (byte) value;
        if ((value & 0x81) == 0x81) {
            active = true;
            // A set bit 1 selects the 128-cycle count; a clear bit 1 selects 4096.
            remainingCycles = (value & 0x02) == 0
                    ? NORMAL_INTERNAL_TRANSFER_CYCLES
                    : FAST_INTERNAL_TRANSFER_CYCLES;
        } else if ((value & 0x80) != 0) {
            active = false;
            remainingCycles = 0;
        } else if ((value & 0x80) == 0) {
            active = false;
            remainingCycles = 0;
        }
    }
}
