/*
 * Redirects the BIOS reset entry to a body that sets the stack pointer to $FF, stores $53 at
 * $0103, and jumps indirectly through the pointer at $DFFC.
 */
package core.nes.fds;

final class FdsHleResetRoutine {

    private static final int BIOS_RESET = 0xEE24;
    private static final int BIOS_RESET_BODY = 0xE5C0;

    private FdsHleResetRoutine() { }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, BIOS_RESET, BIOS_RESET_BODY);
        FdsHleBiosWriter.writeBytes(bios, BIOS_RESET_BODY, new int[] {
                0xA2, 0xFF, 0x9A, 0xA9, 0x53,
                0x8D, 0x03, 0x01, 0x6C, 0xFC, 0xDF
        });
    }
}
