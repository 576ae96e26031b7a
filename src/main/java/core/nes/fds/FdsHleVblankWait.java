package core.nes.fds;

/**
 * High-level equivalent of the FDS BIOS vblank wait entry: clears the NMI enable
 * bit in the PPUCTRL mirror, writes it to PPUCTRL, reads PPUSTATUS once and
 * charges one NTSC frame.
 */
public final class FdsHleVblankWait {

    public static final int VINT_WAIT = 0xE1B2;
    private static final int FDS_PPU_CTRL_MIRROR = 0x00FF;
    private static final int PPUCTRL = 0x2000;
    private static final int PPUSTATUS = 0x2002;
    private static final int CPU_CYCLES_PER_NTSC_FRAME = 29_781;

    private FdsHleVblankWait() {
    }

    public static int waitCycles(FdsHleMemory memory) {
        // Bit 7, the NMI enable, is cleared in both the zero-page mirror and PPUCTRL, keeping them
        // equal.
        int control = memory.readCpu(FDS_PPU_CTRL_MIRROR) & 0x7F;
        memory.writeCpu(FDS_PPU_CTRL_MIRROR, control);
        memory.writeCpu(PPUCTRL, control);
        // Only one PPUSTATUS read is made, and the wait is charged as a full NTSC frame rather
        // than polled.
        memory.readCpu(PPUSTATUS);
        return CPU_CYCLES_PER_NTSC_FRAME;
    }
}
