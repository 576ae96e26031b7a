/*
 * Turns a CPU address into an index in the BIOS array by subtracting $E000. It writes raw bytes,
 * little-endian words or a three-byte JMP there, and throws for any byte that lands outside the
 * array.
 */
package core.nes.fds;

/**
 * Writes into the 8 KiB synthetic BIOS image by CPU address ($E000-$FFFF).
 */
final class FdsHleBiosWriter {
    static final int BIOS_BASE = 0xE000;

    private FdsHleBiosWriter() {
    }

    static void writeJump(byte[] bios, int address, int target) {
        // 0x4C is the 6502 absolute JMP opcode, followed by the target's low byte and then its
        // high byte.
        writeBytes(bios, address, new int[] {0x4C, target & 0xFF, (target >>> 8) & 0xFF});
    }

    static void writeWord(byte[] bios, int address, int value) {
        writeBytes(bios, address, new int[] {value & 0xFF, (value >>> 8) & 0xFF});
    }

    static void writeBytes(byte[] bios, int address, int[] bytes) {
        for (int index = 0; index < bytes.length; index++) {
            // Each byte is checked on its own, so a write that crosses $FFFF stores its leading
            // bytes before it throws.
            int offset = address + index - BIOS_BASE;
            if (offset < 0 || offset >= bios.length) {
                throw new IllegalArgumentException(String.format("Direccion fuera de la BIOS FDS: %04X", address + index));
            }
            bios[offset] = (byte) bytes[index];
        }
    }
}
