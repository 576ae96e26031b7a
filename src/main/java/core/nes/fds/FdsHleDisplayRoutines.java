/*
 * Redirects six BIOS entry points into ten-byte 6502 routines packed from $E020. Each routine
 * loads zero-page $FE, applies its AND or ORA immediate mask, stores the result back in $FE and
 * writes it to $2001, then returns.
 */
package core.nes.fds;

final class FdsHleDisplayRoutines {

    private static final int DISPLAY_ROUTINE_BASE = 0xE020;
    private static final int DISPLAY_ROUTINE_SIZE = 10;

    private FdsHleDisplayRoutines() { }

    static void install(byte[] bios) {
        // The pairs clear and then set the same bits of $FE: $E7/$18 for bits 3 and 4, $EF/$10 for
        // bit 4, and $F7/$08 for bit 3.
        installDisplayMaskRoutine(bios, 0xE161, 0, 0x29, 0xE7);
        installDisplayMaskRoutine(bios, 0xE16B, 1, 0x09, 0x18);
        installDisplayMaskRoutine(bios, 0xE171, 2, 0x29, 0xEF);
        installDisplayMaskRoutine(bios, 0xE178, 3, 0x09, 0x10);
        installDisplayMaskRoutine(bios, 0xE17E, 4, 0x29, 0xF7);
        installDisplayMaskRoutine(bios, 0xE185, 5, 0x09, 0x08);
    }

    private static void installDisplayMaskRoutine(byte[] bios, int address, int routineIndex,
                                                  int maskOpcode, int maskValue) {
        // Index 3 gives $E020 + 3 * 10 = $E03E. The byte list below is exactly ten bytes, so
        // changing it means changing DISPLAY_ROUTINE_SIZE, or neighbouring routines will overlap.
        int routine = DISPLAY_ROUTINE_BASE + routineIndex * DISPLAY_ROUTINE_SIZE;
        FdsHleBiosWriter.writeJump(bios, address, routine);
        FdsHleBiosWriter.writeBytes(bios, routine, new int[] {
                0xA5, 0xFE, maskOpcode, maskValue, 0x85, 0xFE, 0x8D, 0x01, 0x20, 0x60
        });
    }
}
