/*
 * Holds MBC7-style register state: two latched 16-bit accelerometer values and the EEPROM pin
 * bits, with bits 4-7 of the local address choosing the register. Writing 0x55 to row 0 resets
 * both axes, and writing 0xaa to row 1 latches a fixed neutral value. Reads return each axis one
 * byte at a time, low byte at the lower row.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class Mbc7Registers implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int RESET_ACCELEROMETER = 0x8000;
    private static final int NEUTRAL_ACCELEROMETER = 0x81d0;

    private int latchedX = RESET_ACCELEROMETER;
    private int latchedY = RESET_ACCELEROMETER;
    private int eepromPins = 0x01;

    int read(int localAddress) {
        // Only bits 4-7 pick the register, so 0x21 and 0x2f both read the low byte of X.
        return switch ((localAddress >> 4) & 0x0f) {
            case 0x2 -> latchedX & 0xff;
            case 0x3 -> latchedX >> 8;
            case 0x4 -> latchedY & 0xff;
            case 0x5 -> latchedY >> 8;
            case 0x6 -> 0x00;
            // Bit 0 always reads as 1, although writes keep only bits 1, 6 and 7 (mask 0xc2).
            case 0x8 -> (eepromPins & 0xc2) | 0x01;
            default -> 0xff;
        };
    }

    void write(int localAddress, int value) {
        switch ((localAddress >> 4) & 0x0f) {
            case 0x0 -> {
                if ((value & 0xff) == 0x55) {
                    latchedX = RESET_ACCELEROMETER;
                    latchedY = RESET_ACCELEROMETER;
                }
            }
            case 0x1 -> {
                if ((value & 0xff) == 0xaa) {
                    latchedX = NEUTRAL_ACCELEROMETER;
                    latchedY = NEUTRAL_ACCELEROMETER;
                }
            }
            case 0x8 -> eepromPins = value & 0xc2;
            default -> {
            }
        }
    }
}
