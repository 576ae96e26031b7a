/*
 * Routes each CPU access by address range to RAM, the PPU registers, the APU, the two joypads, OAM
 * DMA or the cartridge, and keeps the byte of every access in an open-bus latch that unmapped
 * reads return. DMC sample fetches from the APU come back through read. DMC stall requests and
 * each OAM DMA add to one pending-stall counter, which is exposed through the getter and setter.
 * NMI and IRQ queries are passed through to the PPU, the APU and the mapper. Until insertCartridge
 * runs, reads from $4020 up return the latch.
 */
package core.nes.memory;

import core.nes.apu.Apu;
import core.nes.cartridge.Cartridge;
import core.nes.input.Joypad;
import core.nes.ppu.Ppu;

/**
 * CPU address space: 2 KiB RAM mirrored to $1FFF, PPU registers mirrored to $3FFF, APU and
 * joypads at $4000-$4017, OAM DMA at $4014 and the cartridge from $4020.
 */
public final class CpuMemoryBus {
    /**
     * Added to pendingStallCycles on every DMA, whatever the CPU cycle was when the write
     * happened.
     */
    private static final int OAM_DMA_CYCLES = 513;

    private final byte[] ram = new byte[0x800];
    private final Ppu ppu;
    private final Apu apu;
    private final Joypad joypad1;
    private final Joypad joypad2;
    private Cartridge cartridge;
    private int pendingStallCycles;
    /**
     * Last byte read or written. Unmapped reads return it, and joypad reads keep its top three
     * bits.
     */
    private int openBus;

    public CpuMemoryBus(Ppu ppu, Apu apu, Joypad joypad1, Joypad joypad2) {
        this.ppu = ppu;
        this.apu = apu;
        this.joypad1 = joypad1;
        this.joypad2 = joypad2;
        // DMC reads go through the full decode, so they also update openBus. DMC stalls add to the
        // same counter as OAM DMA.
        apu.setDmcMemory(new Apu.DmcMemory() {
            @Override
            public int read(int address) {
                return CpuMemoryBus.this.read(address);
            }

            @Override
            public void stall(int cycles) {
                pendingStallCycles += cycles;
            }
        });
    }

    public void insertCartridge(Cartridge cartridge) {
        this.cartridge = cartridge;
    }

    /**
     * Clears the work RAM and any pending DMA stall.
     */
    public void reset() {
        java.util.Arrays.fill(ram, (byte) 0);
        pendingStallCycles = 0;
        openBus = 0;
    }

    public int read(int address) {
        int addr = address & 0xFFFF;
        int value;
        if (addr < 0x2000) {
            // Masking to 11 bits mirrors RAM: $0800, $1000 and $1800 all reach ram[0].
            value = ram[addr & 0x7FF] & 0xFF;
        } else if (addr < 0x4000) {
            value = ppu.readRegister(addr);
        } else if (addr == 0x4015) {
            value = apu.readStatus();
        } else if (addr == 0x4016) {
            // Bits 5-7 come from the latch and the low bits come from the pad. With a latch of
            // 0x40 and a pad value of 1, the read gives 0x41.
            value = (openBus & 0xE0) | joypad1.read();
        } else if (addr == 0x4017) {
            value = (openBus & 0xE0) | joypad2.read();
        } else if (addr < 0x4020) {
            value = openBus;
        } else if (cartridge != null) {
            value = cartridge.cpuRead(addr) & 0xFF;
        } else {
            value = openBus;
        }
        // Every read updates the latch, cartridge reads included, and so do the reads made by the
        // DMC and by OAM DMA.
        openBus = value;
        return value;
    }

    public void write(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        openBus = data;
        if (addr < 0x2000) {
            ram[addr & 0x7FF] = (byte) data;
        } else if (addr < 0x4000) {
            ppu.writeRegister(addr, data);
        } else if (addr == 0x4014) {
            oamDma(data);
        } else if (addr == 0x4016) {
            // A write to $4016 reaches both pads. A write to $4017 skips this branch and goes to
            // the APU.
            joypad1.write(data);
            joypad2.write(data);
        } else if (addr < 0x4018) {
            apu.writeRegister(addr, data);
        } else if (addr >= 0x4020 && cartridge != null) {
            cartridge.cpuWrite(addr, data);
        }
    }

    /**
     * True once when the PPU raised NMI since the last poll.
     */
    public boolean pollNmi() {
        return ppu.pollNmi();
    }

    /**
     * The IRQ line: APU frame counter or DMC, or the cartridge.
     */
    public boolean isIrqAsserted() {
        return apu.isIrqAsserted() || (cartridge != null && cartridge.mapper().isIrqAsserted());
    }

    public int getPendingStallCycles() {
        return pendingStallCycles;
    }

    public void setPendingStallCycles(int cycles) {
        // Negative values are clamped to 0.
        pendingStallCycles = Math.max(0, cycles);
    }

    public byte[] saveRamState() {
        return ram.clone();
    }

    public void loadRamState(byte[] data) {
        // Only a 2 KiB image is accepted, the same length that saveRamState returns.
        if (data == null || data.length != ram.length) {
            throw new IllegalArgumentException("Estado de RAM NES invalido");
        }
        System.arraycopy(data, 0, ram, 0, ram.length);
    }

    /**
     * Copies page $XX00-$XXFF to OAM through $2004 and stalls the CPU for it.
     */
    private void oamDma(int page) {
        // Page 0x02 gives base 0x0200, so bytes $0200-$02FF are read through the normal decode and
        // written at the PPU's current OAM address, which wraps.
        int base = page << 8;
        for (int offset = 0; offset < 256; offset++) {
            ppu.writeRegister(0x2004, read(base | offset));
        }
        pendingStallCycles += OAM_DMA_CYCLES;
    }
}
