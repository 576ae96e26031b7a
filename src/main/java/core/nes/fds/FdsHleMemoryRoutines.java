/*
 * Installs 6502 versions of the BIOS memory fill and jump table dispatch, each reached through a
 * jump from its BIOS entry. Both use zero-page $00-$03 as scratch and overwrite them.
 */
package core.nes.fds;

final class FdsHleMemoryRoutines {

    private static final int JUMP_ENGINE = 0xEAFD;
    private static final int JUMP_ENGINE_BODY = 0xE540;
    private static final int MEM_FILL = 0xEAD2;
    private static final int MEM_FILL_BODY = 0xE500;

    private FdsHleMemoryRoutines() { }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, MEM_FILL, MEM_FILL_BODY);
        memFillProgram().install(bios);
        FdsHleBiosWriter.writeJump(bios, JUMP_ENGINE, JUMP_ENGINE_BODY);
        jumpEngineProgram().install(bios);
    }

    /**
     * Takes the value in A, the first page in X and the last page in Y, and builds a pointer at
     * $00/$01. If X is greater than Y, it returns with A = 0. Otherwise it writes 256 bytes per
     * page until $01 equals $02, returning A = end page and Y = 0, as FdsHleMemoryFill does.
     */
    private static FdsHleBiosProgram memFillProgram() {
        return FdsHleBiosProgram.at(MEM_FILL_BODY)
                .emit(0x85, 0x03)
                .emit(0x86, 0x01)
                .emit(0x84, 0x02)
                .emit(0xA9, 0x00)
                .emit(0x85, 0x00)
                .emit(0xE4, 0x02)
                .branch(0xF0, "fillPage")
                .branch(0x90, "fillPage")
                .emit(0x60)
                .label("fillPage")
                .emit(0xA0, 0x00)
                .emit(0xA5, 0x03)
                .label("fillByte")
                .emit(0x91, 0x00)
                .emit(0xC8)
                .branch(0xD0, "fillByte")
                .emit(0xA5, 0x01)
                .emit(0xC5, 0x02)
                .branch(0xF0, "done")
                .emit(0xE6, 0x01)
                .absoluteLabel(0x4C, "fillPage")
                .label("done")
                .emit(0x60);
    }

    /**
     * Doubles the index in A into Y and pulls the caller's return address into $00/$01. It adds
     * one, because JSR pushes the address of its last byte, so the pointer lands on the table that
     * follows the call. It then jumps through the selected little-endian entry. Indexes from 128
     * up wrap within Y.
     */
    private static FdsHleBiosProgram jumpEngineProgram() {
        return FdsHleBiosProgram.at(JUMP_ENGINE_BODY)
                .emit(0x0A)
                .emit(0xA8)
                .emit(0x68)
                .emit(0x85, 0x00)
                .emit(0x68)
                .emit(0x85, 0x01)
                .emit(0xE6, 0x00)
                .branch(0xD0, "tableReady")
                .emit(0xE6, 0x01)
                .label("tableReady")
                .emit(0xB1, 0x00)
                .emit(0x85, 0x02)
                .emit(0xC8)
                .emit(0xB1, 0x00)
                .emit(0x85, 0x03)
                .emit(0x6C, 0x02, 0x00);
    }
}
