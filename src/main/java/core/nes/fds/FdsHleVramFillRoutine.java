/*
 * Patches a BIOS image: the entry at 0xEA84 gets a jump to a 46-byte routine written at 0xE060
 * through 0xE08D. That range stays below the scroll body that FdsHleScrollRoutine places at
 * 0xE0B0.
 */
package core.nes.fds;

/**
 * Installs a VRAM fill routine behind the BIOS entry at 0xEA84.
 */
final class FdsHleVramFillRoutine {
    private static final int VRAM_FILL_ROUTINE = 0xE060;

    private FdsHleVramFillRoutine() {
    }

    static void install(byte[] bios) {
        // The jump and the body occupy separate addresses, so these two writes may run in either
        // order.
        FdsHleBiosWriter.writeJump(bios, 0xEA84, VRAM_FILL_ROUTINE);
        // Growing this array past 80 bytes would reach 0xE0B0, where the scroll body begins.
        FdsHleBiosWriter.writeBytes(bios, VRAM_FILL_ROUTINE, new int[] {
                0x86,
                0x00,
                0x84,
                0x01,
                0x8D,
                0x06,
                0x20,
                0xA9,
                0x00,
                0x8D,
                0x06,
                0x20,
                0xA5,
                0x00,
                0xA2,
                0x03,
                0xA0,
                0x00,
                0x8D,
                0x07,
                0x20,
                0x88,
                0xD0,
                0xFA,
                0xCA,
                0xD0,
                0xF5,
                0xA0,
                0xC0,
                0x8D,
                0x07,
                0x20,
                0x88,
                0xD0,
                0xFA,
                0xA5,
                0x01,
                0xA0,
                0x40,
                0x8D,
                0x07,
                0x20,
                0x88,
                0xD0,
                0xFA,
                0x60
        });
    }
}
