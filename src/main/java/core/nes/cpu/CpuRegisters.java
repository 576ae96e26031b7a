/*
 * Holds a fixed snapshot of the six 6502 registers. The constructor masks each value once, so
 * getters return a program counter in 0-65535 and every other register in 0-255.
 */
package core.nes.cpu;

/**
 * Copia inmutable de los registros del 6502.
 */
public final class CpuRegisters {
    private final int pc;
    private final int a;
    private final int x;
    private final int y;
    private final int sp;
    private final int status;

    public CpuRegisters(int pc, int a, int x, int y, int sp, int status) {
        // Out-of-range input is cut to size rather than refused: a pc of 0x1FFFF is kept as
        // 0xFFFF, and an a of -1 as 0xFF.
        this.pc = pc & 0xFFFF;
        this.a = a & 0xFF;
        this.x = x & 0xFF;
        this.y = y & 0xFF;
        this.sp = sp & 0xFF;
        this.status = status & 0xFF;
    }

    public int getPc() {
        return pc;
    }

    public int getA() {
        return a;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getSp() {
        return sp;
    }

    public int getStatus() {
        return status;
    }
}
