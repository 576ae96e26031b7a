package core.nes.fds;

/**
 * Results of the BIOS delay routines without running their loops.
 */
final class FdsHleDelay {
    private static final int FLAG_C = 0x01;
    private static final int FLAG_Z = 0x02;
    private static final int FLAG_V = 0x40;
    private static final int FLAG_N = 0x80;
    private static final int JMP_CYCLES = 3;
    private static final int RTS_CYCLES = 6;
    private static final int OUTER_PASS_CYCLES = 1281;

    private FdsHleDelay() {
    }

    /**
     * The 131-cycle delay ends with carry set by the last ADC, V clear, and N/Z from the A that
     * PLA restores.
     */
    static int shortDelayStatus(int status, int accumulator) {
        int a = accumulator & 0xFF;
        return (status & ~(FLAG_C | FLAG_Z | FLAG_V | FLAG_N)) | FLAG_C | (a == 0 ? FLAG_Z : 0) | (a & FLAG_N);
    }

    /**
     * Cycles of the Y-scaled delay: the jump to the body, Y passes of 255 X decrements (Y = 0
     * runs 256), the final untaken branch and the RTS.
     */
    static int delayCycles(int yRegister) {
        int passes = (yRegister & 0xFF) == 0 ? 256 : yRegister & 0xFF;
        return JMP_CYCLES + passes * OUTER_PASS_CYCLES - 1 + RTS_CYCLES;
    }
}
