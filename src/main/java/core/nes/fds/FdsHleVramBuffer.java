/*
 * Maintains the VRAM update queue in CPU RAM. Byte 0x300 holds the highest end index allowed,
 * 0x301 holds the current end index, and entries start at 0x302. Each entry is two PPU address
 * bytes, a length and that many data bytes, and a 0xFF terminator closes the queue. The two
 * prepare methods set up a default queue when none exists and then append entries. writeBuffer
 * copies every entry into PPU memory and then empties the queue.
 */
package core.nes.fds;

/**
 * High-level equivalent of the small FDS BIOS helpers for the default VRAM queue.
 */
public final class FdsHleVramBuffer {

    public static final int PREPARE_STRING = 0xE8D2;

    /** Inline argument bytes following the call. */
    public static final int PREPARE_STRING_INLINE_BYTES = 2;
    public static final int PREPARE_STRINGS = 0xE8E1;
    public static final int WRITE_BUFFER = 0xE86A;

    private static final int BUFFER_MAX_INDEX = 0x300;
    private static final int BUFFER_END_INDEX = 0x301;
    private static final int BUFFER_START = 0x302;
    /**
     * Allows an end index up to 0x7D, so the terminator sits at 0x37F at most.
     */
    private static final int DEFAULT_MAX_INDEX = 0x7D;
    private static final int TERMINATOR = 0xFF;
    private static final int SUCCESS = 0xFF;
    private static final int ERROR_FULL = 0x01;

    private FdsHleVramBuffer() {
    }

    /**
     * Copies length bytes from the inline-pointed source into one entry. It returns 0xFF on
     * success, or 0x01 when the entry would pass the max index.
     */
    public static int prepareString(int inlineArgument, int address, int pointerHigh, int length, FdsHleMemory memory) {
        ensureDefaultBuffer(memory);
        int source = read16(memory, inlineArgument);
        int index = memory.readCpu(BUFFER_END_INDEX) & 0xFF;
        int requestedLength = length & 0xFF;
        // Each entry takes three header bytes plus its data. With end index 4 and length 5,
        // nextIndex is 12, and the terminator lands at 0x30E, where the next append will begin.
        int nextIndex = requestedLength + 3 + index;
        if (nextIndex > (memory.readCpu(BUFFER_MAX_INDEX) & 0xFF)) {
            // Returns before any write, so the queue is left as it was.
            return ERROR_FULL;
        }
        // writeBuffer reads this first byte back as the PPU address high byte and the next byte as
        // the low byte.
        memory.writeCpu(BUFFER_START + index, address);
        index++;
        memory.writeCpu(BUFFER_START + index, pointerHigh);
        index++;
        memory.writeCpu(BUFFER_START + index, length);
        index++;
        for (int i = 0; i < requestedLength; i++) {
            memory.writeCpu(BUFFER_START + index, memory.readCpu(source + i));
            index++;
        }
        memory.writeCpu(BUFFER_START + nextIndex, TERMINATOR);
        memory.writeCpu(BUFFER_END_INDEX, nextIndex);
        return SUCCESS;
    }

    public static int prepareStrings(
            int inlineArgument, int row, int column, FdsHleMemory memory) {
        ensureDefaultBuffer(memory);
        int source = read16(memory, inlineArgument);
        // The header byte packs the row count in its high nibble and the bytes per row in its low
        // nibble. For example, 0x23 gives two rows of three bytes, so nextIndex = 6 * 2 + index.
        int rows = memory.readCpu(source) & 0xFF;
        int length = rows & 0x0F;
        int count = (rows >>> 4) & 0x0F;
        int index = memory.readCpu(BUFFER_END_INDEX) & 0xFF;
        int nextIndex = (length + 3) * count + index;
        if (length == 0 || count == 0) { // sin estado modificado y terminador antiguo
            return SUCCESS;
        }
        if (nextIndex > (memory.readCpu(BUFFER_MAX_INDEX) & 0xFF)) {
            return ERROR_FULL;
        }
        index = index + BUFFER_START;
        source++;
        // Row and column form a 14-bit PPU address. Adding 0x20 per row moves the cursor 32 bytes
        // down, which is one nametable row.
        int cursor = ((row << 8) | column) & 0x3FFF;
        for (int i = 0; i < count; i++) {
            memory.writeCpu(index, (cursor >>> 8) & 0xFF);
            index++;
            memory.writeCpu(index, cursor & 0xFF);
            index++;
            memory.writeCpu(index, length);
            index++;
            for (int col = 0; col < length; col++) {
                memory.writeCpu(index, memory.readCpu(source));
                index++;
                source++;
            }
            cursor = (cursor + 0x20) & 0x3FFF;
        }
        memory.writeCpu(BUFFER_START + nextIndex, TERMINATOR);
        memory.writeCpu(BUFFER_END_INDEX, nextIndex);
        return SUCCESS;
    }

    public static int writeBuffer(FdsHleMemory memory) {
        int index = BUFFER_START;
        // This bound is checked only before each entry header, so a long final entry may read past
        // 0x3FF.
        while (index <= 0x3FF) {
            int highRaw = memory.readCpu(index++);
            // Any first byte with bit 7 set ends the walk, and the 0xFF terminator is one such
            // byte.
            if ((highRaw & 0x80) != 0) {
                break;
            }
            int high = highRaw & 0xFF;
            int low = memory.readCpu(index++) & 0xFF;
            int length = memory.readCpu(index++) & 0xFF;
            int address = ((high << 8) | low) & 0x3FFF;
            for (int i = 0; i < length; i++) {
                memory.writePpu(address, memory.readCpu(index));
                address = (address + 1) & 0x3FFF;
                index++;
            }
        }
        // Empties the queue but leaves the max index at 0x300 unchanged.
        memory.writeCpu(BUFFER_END_INDEX, 0);
        memory.writeCpu(BUFFER_START, TERMINATOR);
        return 0;
    }

    private static void ensureDefaultBuffer(FdsHleMemory memory) {
        // A zero max index is taken to mean the queue is unset. A nonzero value set elsewhere is
        // kept.
        if ((memory.readCpu(BUFFER_MAX_INDEX) & 0xFF) == 0) {
            memory.writeCpu(BUFFER_MAX_INDEX, DEFAULT_MAX_INDEX);
            memory.writeCpu(BUFFER_END_INDEX, 0);
            memory.writeCpu(BUFFER_START, TERMINATOR);
        }
    }

    private static int read16(FdsHleMemory memory, int address) {
        // Little-endian: the low byte is at the address and the high byte at address + 1.
        return memory.readCpu(address) | (memory.readCpu(address + 1) << 8);
    }
}
