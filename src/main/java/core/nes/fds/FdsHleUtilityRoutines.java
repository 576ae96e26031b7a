package core.nes.fds;

/**
 * High-level equivalents of the FDS BIOS random and counter utility routines.
 */
public final class FdsHleUtilityRoutines {

    public static final int RANDOM = 0xE9B1;
    public static final int COUNTER_LOGIC = 0xE9D3;

    private static final int RANDOM_POLYNOMIAL = 0xB400;

    private FdsHleUtilityRoutines() {
    }

    /**
     * Shifts the 8-bit (count 1) or 16-bit (count above 1) shift register at the
     * zero-page pointer once, feeding back the parity of the polynomial taps.
     */
    public static Result random(int lsb, int count, FdsHleMemory memory) {
        int tablePointer = lsb & 0xFF;
        int mode = count & 0xFF;
        // Count 0 touches no memory and returns A = 0, with X at the pointer.
        if (mode == 0) {
            return new Result(0, tablePointer, 0);
        }

        int state = memory.readCpu(tablePointer) & 0xFF;
        // The pointer wraps within zero page, so pointer 0xFF pairs with 0x00.
        int nextPointer = (tablePointer + 1) & 0xFF;
        if (mode > 1) {
            // se lee primero el byte bajo y luego el alto
            state |= (memory.readCpu(nextPointer) & 0xFF) << 8;
        }
        // Example, 16-bit: state 0x8000 hits tap 0x8000, the parity is 1, and the result is 0x4000
        // | 0x8000 = 0xC000.
        int feedbackBit = Integer.bitCount(
                (mode > 1 ? RANDOM_POLYNOMIAL : RANDOM_POLYNOMIAL >>> 8) & state) & 1;
        int resultValue = (state >>> 1) | (feedbackBit << (mode > 1 ? 15 : 7));
        int low = resultValue & 0xFF;
        memory.writeCpu(tablePointer, low);
        if (mode > 1) {
            memory.writeCpu(nextPointer, (resultValue >>> 8) & 0xFF);
        }
        // X returns the pointer moved past the bytes used: 1 in 8-bit mode, 2 otherwise, wrapping
        // in zero page.
        int finalPointer = (tablePointer + Math.min(mode, 2)) & 0xFF;
        return new Result(low, finalPointer, 0);
    }

    /**
     * Counts down the byte at activePointer, reloading it with 9 after zero, then
     * decrements the nonzero bytes after it up to firstEnd; on a reload it also
     * decrements the nonzero bytes after firstEnd up to secondEnd.
     */
    public static Result counterLogic(int firstEnd, int activePointer, int secondEnd, FdsHleMemory memory) {
        int levelPointer = activePointer & 0xFF;
        int midPointer = firstEnd & 0xFF;
        int outerPointer = secondEnd & 0xFF;

        int level = memory.readCpu(levelPointer) & 0xFF;
        // Example: level 0 becomes 9 and also ticks the second range, while level 3 becomes 2 and
        // leaves that range alone.
        boolean reset = level == 0;
        memory.writeCpu(levelPointer, reset ? 0x09 : (level - 1) & 0xFF);

        // Ranges are inclusive and run upward only, so an end below the start decrements nothing.
        decrementPositiveRange(levelPointer + 1, midPointer, memory);
        if (reset) {
            decrementPositiveRange(midPointer + 1, outerPointer, memory);
        }

        int finalAccumulator = memory.readCpu(levelPointer) & 0xFF;
        // A returns the updated level, and X and Y both return secondEnd.
        return new Result(finalAccumulator, outerPointer, outerPointer);
    }

    private static void decrementPositiveRange(int start, int end, FdsHleMemory memory) {
        for (int address = start & 0xFF;
                address <= (end & 0xFF);
                address++) {
            int value = memory.readCpu(address) & 0xFF;
            if (value > 0) { // los ceros quedan sin cambio
                memory.writeCpu(address, (value - 1) & 0xFF);
            }
        }
    }

    /**
     * Register values after the call, each masked to 8 bits.
     */
    public static final class Result {
        private final int accumulator;
        private final int indexX;
        private final int indexY;

        private Result(int accumulator, int indexX, int indexY) {
            this.accumulator = accumulator & 0xFF;
            this.indexX = indexX & 0xFF;
            this.indexY = indexY & 0xFF;
        }

        public int a() {
            return accumulator;
        }

        public int x() {
            return indexX;
        }

        public int y() {
            return indexY;
        }
    }
}
