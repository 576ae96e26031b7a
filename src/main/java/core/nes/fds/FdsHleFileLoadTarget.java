/*
 * Wraps a disk file loader target so that CPU writes outside a fixed set of address ranges are
 * dropped, while PPU writes go straight through unchanged.
 */
package core.nes.fds;

public final class FdsHleFileLoadTarget implements FdsDiskFileLoader.Target {

    private final FdsDiskFileLoader.Target target;

    private FdsHleFileLoadTarget(FdsDiskFileLoader.Target target) {
        if (target == null) {
            throw new IllegalArgumentException("Destino de carga HLE FDS requerido");
        }
        this.target = target;
    }

    public static FdsDiskFileLoader.Target sideEffectFree(FdsDiskFileLoader.Target target) {
        return new FdsHleFileLoadTarget(target);
    }

    @Override
    public void writeCpu(int address, int value) {
        int cpuAddress = address & 0xFFFF;
        if (isSideEffectFreeCpuLoadAddress(cpuAddress)) {
            target.writeCpu(cpuAddress, value);
        }
    }

    @Override
    public void writePpu(int address, int value) {
        target.writePpu(address, value);
    }

    /**
     * Accepts $6000-$DFFF, and internal RAM at offset $0200 or higher within each 2 KB mirror.
     * Zero page, the stack, $2000-$5FFF and $E000-$FFFF are refused. For example, $0A05 folds to
     * $0205 and is kept, while $0901 folds to $0101 and is dropped.
     */
    public static boolean isSideEffectFreeCpuLoadAddress(int address) {
        int cpuAddress = address & 0xFFFF;
        if (cpuAddress >= 0x6000 && cpuAddress <= 0xDFFF) {
            return true;
        }
        if (cpuAddress >= 0x2000) {
            return false;
        }
        int ramOffset = address & 0x07FF;
        return ramOffset >= 0x0200 && ramOffset <= 0x07FF;
    }
}
