package core.nes.fds;

/**
 * The BIOS variables a game finds after the real BIOS booted it: interrupt selectors at
 * $0100/$0101 (game NMI vector 3 and game IRQ), the reset flags at $0102/$0103, and the register
 * mirrors at $F9-$FF.
 */
public final class FdsHleBiosWorkRam {
    private static final int[][] VALUES = {
        {0x0100, 0xC0},
        {0x0101, 0xC0},
        {0x0102, 0x35},
        {0x0103, 0x53},
        {0x00F9, 0xFF},
        {0x00FA, 0x2E},
        {0x00FB, 0x00},
        {0x00FC, 0x00},
        {0x00FD, 0x00},
        {0x00FE, 0x06},
        {0x00FF, 0x10},
    };

    private FdsHleBiosWorkRam() {
    }

    public static void seed(FdsDiskFileLoader.Target target) {
        if (target == null) {
            throw new IllegalArgumentException("Destino de RAM BIOS FDS requerido");
        }
        for (int[] value : VALUES) {
            target.writeCpu(value[0], value[1]);
        }
    }
}
