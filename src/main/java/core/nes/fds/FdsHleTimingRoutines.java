/*
 * Installs the timing helpers into a BIOS image. The delay loop is built at its own entry, the
 * millisecond-delay entry gets a jump to a separate body, and the vblank-wait bytes are written
 * straight at their entry. FdsHleVblankWait declares the same vblank entry address for its
 * high-level version.
 */
package core.nes.fds;

final class FdsHleTimingRoutines {
    private static final int DELAY_131 = 0xE149;
    private static final int VINT_WAIT = 0xE1B2;
    private static final int DELAY_MS = 0xE153;
    private static final int DELAY_MS_BODY = 0xE660;

    private FdsHleTimingRoutines() {
    }

    static void install(byte[] bios) {
        delay131Program().install(bios);

        // This is written after the delay-131 program. Anything that program emits at or past
        // 0xE153, ten bytes after its start, is therefore overwritten by this jump.
        FdsHleBiosWriter.writeJump(bios, DELAY_MS, DELAY_MS_BODY);

        // espera el vblank sondeando PPUSTATUS con el NMI desactivado
        FdsHleBiosWriter.writeBytes(bios, VINT_WAIT, new int[] {
            0x08,
            0x48,
            0xA5, 0xFF,
            0x29, 0x7F,
            0x85, 0xFF,
            0x8D, 0x00, 0x20,
            0xAD, 0x02, 0x20,
            0xAD, 0x02, 0x20,
            0x10, 0xFB,
            0x68,
            0x28,
            0x60
        });

        delayMsProgram().install(bios);
    }

    private static FdsHleBiosProgram delay131Program() {
        return FdsHleBiosProgram.at(DELAY_131)
            .emit(0x18)
            .emit(0x48)
            .emit(0xA9, 0xE9)
            .label("loop")
            .emit(0x69, 0x01)
            .branch(0x90, "loop")
            .emit(0x68)
            .emit(0x60);
    }

    private static FdsHleBiosProgram delayMsProgram() {
        return FdsHleBiosProgram.at(DELAY_MS_BODY)
                .label("outer")
                .emit(0xA2, 0xFF)
                .label("inner")
                .emit(0xCA)
                .branch(0xD0, "inner")
                .emit(0x88)
                .branch(0xD0, "outer")
                .label("done")
                .emit(0x60);
    }
}
