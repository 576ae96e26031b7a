package core.nes.fds;

import java.util.Arrays;

/**
 * Builds the 8 KiB synthetic BIOS: the 6502 bodies of the FDS* routine installers, interrupt
 * handlers that dispatch through the game's vectors at $DFF6-$DFFF, and the CPU vectors (reset
 * at $EE24). Entry points the game calls but nothing installs hold RTS.
 */
public final class FdsHleBios {
    private static final int RESET = 0xEE24;
    private static final int NMI_HANDLER = 0xFF00;
    private static final int IRQ_HANDLER = 0xFF40;

    private FdsHleBios() {
    }

    public static byte[] create(FdsHleBootPlan plan) {
        if (plan == null) {
            throw new IllegalArgumentException("Plan de arranque FDS requerido");
        }
        byte[] bios = new byte[FdsBios.SIZE];
        Arrays.fill(bios, (byte) 0x60);
        FdsHleDisplayRoutines.install(bios);
        FdsHleInputRoutines.install(bios);
        FdsHleMemoryRoutines.install(bios);
        FdsHleResetRoutine.install(bios);
        FdsHleScrollRoutine.install(bios);
        FdsHleSpriteRoutine.install(bios);
        FdsHleTilesetRoutine.install(bios);
        FdsHleTimingRoutines.install(bios);
        FdsHleVramFillRoutine.install(bios);
        FdsHleVramStructRoutine.install(bios);
        FdsHleBiosTileData.install(bios);
        nmiHandler().install(bios);
        irqHandler().install(bios);
        FdsHleBiosWriter.writeWord(bios, 0xFFFA, NMI_HANDLER);
        FdsHleBiosWriter.writeWord(bios, 0xFFFC, RESET);
        FdsHleBiosWriter.writeWord(bios, 0xFFFE, IRQ_HANDLER);
        return bios;
    }

    /**
     * Bits 7-6 of $0100 pick the game's NMI vector: 11 $DFFA, 10 $DFF8, 01 $DFF6. With 00 the
     * BIOS takes the NMI itself: it clears NMI enable in $FF and PPUCTRL, acknowledges and returns.
     */
    private static FdsHleBiosProgram nmiHandler() {
        return FdsHleBiosProgram.at(NMI_HANDLER)
                .emit(0x2C, 0x00, 0x01)
                .branch(0x10, "low")
                .branch(0x50, "vector2")
                .emit(0x6C, 0xFA, 0xDF)
                .label("vector2")
                .emit(0x6C, 0xF8, 0xDF)
                .label("low")
                .branch(0x50, "bios")
                .emit(0x6C, 0xF6, 0xDF)
                .label("bios")
                .emit(0x48)
                .emit(0xA5, 0xFF)
                .emit(0x29, 0x7F)
                .emit(0x85, 0xFF)
                .emit(0x8D, 0x00, 0x20)
                .emit(0xAD, 0x02, 0x20)
                .emit(0x68)
                .emit(0x40);
    }

    /**
     * With bits 7-6 of $0101 both set the game's IRQ at $DFFE runs; otherwise the BIOS
     * acknowledges the timer and disk IRQ through $4030 and returns.
     */
    private static FdsHleBiosProgram irqHandler() {
        return FdsHleBiosProgram.at(IRQ_HANDLER)
                .emit(0x2C, 0x01, 0x01)
                .branch(0x10, "acknowledge")
                .branch(0x50, "acknowledge")
                .emit(0x6C, 0xFE, 0xDF)
                .label("acknowledge")
                .emit(0x48)
                .emit(0xAD, 0x30, 0x40)
                .emit(0x68)
                .emit(0x40);
    }
}
