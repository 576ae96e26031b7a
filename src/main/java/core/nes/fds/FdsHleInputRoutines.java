/*
 * Points six controller-reading BIOS entries at one 6502 program built at $F800. All bodies share
 * readRaw, which fills zero-page $F5/$F6 and $00/$01 from both ports. The down-detection bodies
 * also share detectPressed, which keeps the previous reading in $F7/$F8 between calls.
 */
package core.nes.fds;

final class FdsHleInputRoutines {

    private static final int OR_PADS = 0xEA0D;
    /**
     * The *_BODY addresses must match the label offsets in inputProgram. readPads, orPads and
     * readDown are each 6 bytes long, which places the next label at $F806, $F80C and $F812.
     */
    private static final int OR_PADS_BODY = 0xF806;
    private static final int READ_DOWN_BODY = 0xF80C;
    private static final int READ_DOWN_PADS = 0xEA1A;
    private static final int READ_DOWN_VERIFY_PADS = 0xEA36;
    private static final int READ_OR_DOWN_BODY = 0xF812;
    private static final int READ_OR_DOWN_PADS = 0xEA1F;
    private static final int READ_OR_DOWN_VERIFY_PADS = 0xEA4C;
    private static final int READ_PADS = 0xE9EB;
    private static final int READ_PADS_BODY = 0xF800;

    private FdsHleInputRoutines() { }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, READ_PADS, READ_PADS_BODY);
        FdsHleBiosWriter.writeJump(bios, OR_PADS, OR_PADS_BODY);
        FdsHleBiosWriter.writeJump(bios, READ_DOWN_PADS, READ_DOWN_BODY);
        FdsHleBiosWriter.writeJump(bios, READ_OR_DOWN_PADS, READ_OR_DOWN_BODY);
        // Both verify entries reuse the plain down-detection bodies, so they perform a single read
        // like those bodies do.
        FdsHleBiosWriter.writeJump(bios, READ_DOWN_VERIFY_PADS, READ_DOWN_BODY);
        FdsHleBiosWriter.writeJump(bios, READ_OR_DOWN_VERIFY_PADS, READ_OR_DOWN_BODY);
        inputProgram().install(bios);
    }

    /**
     * mergeExpansion ORs the bit-1 readings ($00, $01) into $F5/$F6 and returns $F5. readOrDown
     * runs orPads first, so its edge detection sees the merged bits.
     */
    private static FdsHleBiosProgram inputProgram() {
        // detectPressed saves the current byte in $02 and stores (current EOR previous) AND
        // current, then makes the saved byte the new previous. For example, previous $01 and
        // current $03 leave $02 in $F5 and $03 in $F7. readRaw writes $FB with bit 0 set and then
        // cleared to $4016. It then shifts bits 0 and 1 of eight reads per port in with ROL, so
        // the first read lands in bit 7.
        return FdsHleBiosProgram.at(READ_PADS_BODY)
                .label("readPads")
                .absoluteLabel(0x20, "readRaw")
                .emit(0xA5, 0xF5)
                .emit(0x60)
                .label("orPads")
                .absoluteLabel(0x20, "readRaw")
                .absoluteLabel(0x4C, "mergeExpansion")
                .label("readDown")
                .absoluteLabel(0x20, "readRaw")
                .absoluteLabel(0x4C, "detectPressed")
                .label("readOrDown")
                .absoluteLabel(0x20, "orPads")
                .absoluteLabel(0x4C, "detectPressed")
                .label("mergeExpansion")
                .emit(0xA5, 0x00)
                .emit(0x05, 0xF5)
                .emit(0x85, 0xF5)
                .emit(0xA5, 0x01)
                .emit(0x05, 0xF6)
                .emit(0x85, 0xF6)
                .emit(0xA5, 0xF5)
                .emit(0x60)
                .label("detectPressed")
                .emit(0xA5, 0xF5)
                .emit(0x85, 0x02)
                .emit(0x45, 0xF7)
                .emit(0x25, 0x02)
                .emit(0x85, 0xF5)
                .emit(0xA5, 0x02)
                .emit(0x85, 0xF7)
                .emit(0xA5, 0xF6)
                .emit(0x85, 0x02)
                .emit(0x45, 0xF8)
                .emit(0x25, 0x02)
                .emit(0x85, 0xF6)
                .emit(0xA5, 0x02)
                .emit(0x85, 0xF8)
                .emit(0xA5, 0xF5)
                .emit(0x60)
                .label("readRaw")
                .emit(0xA5, 0xFB)
                .emit(0x09, 0x01)
                .emit(0x8D, 0x16, 0x40)
                .emit(0xA5, 0xFB)
                .emit(0x29, 0xFE)
                .emit(0x8D, 0x16, 0x40)
                .emit(0xA2, 0x08)
                .emit(0xA9, 0x00)
                .emit(0x85, 0xF5)
                .emit(0x85, 0xF6)
                .emit(0x85, 0x00)
                .emit(0x85, 0x01)
                .label("padLoop")
                .emit(0xAD, 0x16, 0x40)
                .emit(0x4A)
                .emit(0x26, 0xF5)
                .emit(0x4A)
                .emit(0x26, 0x00)
                .emit(0xAD, 0x17, 0x40)
                .emit(0x4A)
                .emit(0x26, 0xF6)
                .emit(0x4A)
                .emit(0x26, 0x01)
                .emit(0xCA)
                .branch(0xD0, "padLoop")
                .emit(0x60);
    }
}
