/*
 * Emulates the DIV/TIMA/TMA/TAC timer in io offsets 4-7, driven by a 16-bit internal counter whose
 * high byte is DIV. TIMA increments on each falling edge of the counter bit selected by TAC,
 * combined with the enable bit. For this reason tick, writeDiv and writeTac all compare the signal
 * before and after their change. An overflow starts a reload delay, after which TMA is copied into
 * TIMA and tick reports the interrupt.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class TimerUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    private int dividerCounter;
    private int timaReloadDelay;

    void reset(byte[] io) {
        dividerCounter = 0xac00;
        io[0x04] = (byte) (dividerCounter >> 8);
        io[0x05] = 0x00;
        io[0x06] = 0x00;
        io[0x07] = (byte) 0xf8;
    }

    boolean tick(int cycles, byte[] io) {
        boolean interrupt = false;
        for (int i = 0; i < cycles; i++) {
            if (timaReloadDelay > 0) {
                timaReloadDelay--;
                // An overflow sets the delay to 8; four cycles later it reaches 4, when TMA is
                // loaded and the interrupt is flagged. During the remaining four cycles, TIMA
                // writes are ignored and TMA writes are mirrored into TIMA.
                if (timaReloadDelay == 4) {
                    io[0x05] = io[0x06];
                    interrupt = true;
                }
            }

            boolean before = timerSignal(io);
            dividerCounter = (dividerCounter + 1) & 0xffff;
            io[0x04] = (byte) (dividerCounter >> 8);
            boolean after = timerSignal(io);
            if (before && !after) {
                incrementTima(io);
            }
        }
        return interrupt;
    }

    void writeDiv(byte[] io) {
        boolean before = timerSignal(io);
        // Clearing the counter drops the selected bit, so a signal that was high counts as a
        // falling edge and increments TIMA.
        dividerCounter = 0;
        io[0x04] = 0x00;
        if (before) {
            incrementTima(io);
        }
    }

    void writeTima(byte[] io, int value) {
        // A write during the first four delay cycles cancels the pending reload; a write during
        // the last four is ignored.
        if (timaReloadDelay > 0 && timaReloadDelay <= 4) {
            return;
        }
        if (timaReloadDelay > 4) {
            timaReloadDelay = 0;
        }
        io[0x05] = (byte) value;
    }

    void writeTma(byte[] io, int value) {
        io[0x06] = (byte) value;
        if (timaReloadDelay > 0 && timaReloadDelay <= 4) {
            io[0x05] = (byte) value;
        }
    }

    void writeTac(byte[] io, int value) {
        boolean before = timerSignal(io);
        io[0x07] = (byte) (0xf8 | (value & 0x07));
        boolean after = timerSignal(io);
        if (before && !after) {
            incrementTima(io);
        }
    }

    private boolean timerSignal(byte[] io) {
        int tac = io[0x07] & 0xff;
        if ((tac & 0x04) == 0) {
            return false;
        }
        return (dividerCounter & timerBitMask(tac)) != 0;
    }

    private void incrementTima(byte[] io) {
        // While a reload is pending, further increments are dropped.
        if (timaReloadDelay > 0) {
            return;
        }
        int tima = io[0x05] & 0xff;
        if (tima == 0xff) {
            io[0x05] = 0x00;
            timaReloadDelay = 8;
        } else {
            io[0x05] = (byte) (tima + 1);
        }
    }

    private int timerBitMask(int tac) {
        return switch (tac & 0x03) {
            // A falling edge of counter bit n occurs every 2^(n+1) cycles, so modes 0-3 step TIMA
            // every 1024, 16, 64 and 256 cycles respectively.
            case 0x00 -> 0x0200;
            case 0x01 -> 0x0008;
            case 0x02 -> 0x0020;
            default -> 0x0080;
        };
    }
}
