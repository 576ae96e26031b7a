/*
 * Patches a BIOS image so two scroll entry points jump into one 19-byte body written at 0xE0B0
 * through 0xE0C2.
 */
package core.nes.fds;

final class FdsHleScrollRoutine {
    private static final int SET_SCROLL = 0xEAEA;
    private static final int SET_SCROLL_BODY = 0xE0B0;
    private static final int SET_SCROLL_SKIP_STATUS = 0xEAED;
    /**
     * Lies three bytes past the body start, so a call through the second entry skips the body's
     * first three bytes and runs the remaining sixteen.
     */
    private static final int SET_SCROLL_AFTER_STATUS_READ = 0xE0B3;

    private FdsHleScrollRoutine() {
    }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, SET_SCROLL, SET_SCROLL_BODY);
        FdsHleBiosWriter.writeJump(bios, SET_SCROLL_SKIP_STATUS, SET_SCROLL_AFTER_STATUS_READ);

        FdsHleBiosWriter.writeBytes(bios, SET_SCROLL_BODY, new int[] {
                0xAD, 0x02, 0x20,
                0xA5, 0xFD,
                0x8D, 0x05, 0x20,
                0xA5, 0xFC,
                0x8D, 0x05, 0x20,
                0xA5, 0xFF,
                0x8D, 0x00, 0x20,
                0x60
        });
    }
}
