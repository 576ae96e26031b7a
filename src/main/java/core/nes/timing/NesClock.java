package core.nes.timing;

import core.nes.apu.Apu;
import core.nes.cpu.Cpu6502;
import core.nes.ppu.Ppu;

/**
 * Keeps the PPU (three dots per CPU cycle) and the APU in step with the CPU.
 */
public final class NesClock {
    private final Cpu6502 cpu;
    private final Ppu ppu;
    private final Apu apu;

    public NesClock(Cpu6502 cpu, Ppu ppu, Apu apu) {
        this.cpu = cpu;
        this.ppu = ppu;
        this.apu = apu;
    }

    /**
     * Runs one CPU instruction (or interrupt entry, or DMA stall) and returns its cycles.
     */
    public int stepCpuInstruction() {
        return advance(cpu.step());
    }

    /**
     * Advances the PPU and APU by cycles the CPU spent outside the interpreter.
     */
    public int stepCpuCycles(int cycles) {
        return advance(Math.max(0, cycles));
    }

    private int advance(int cycles) {
        ppu.step(cycles * 3);
        apu.step(cycles);
        return cycles;
    }
}
