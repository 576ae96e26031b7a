/*
 * Emulates the MMC1 board. Writes at $8000 and up feed a serial shift register one bit at a time,
 * and the fifth write commits the five bits to the register chosen by address bits 13-14. The
 * control register sets mirroring, the PRG mode and the CHR bank size, which readPrg and chrOffset
 * consult on every access. Bit 4 of the PRG register blocks the work RAM, and on images over 256
 * KiB bit 4 of the first CHR register picks the PRG half.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 1 (MMC1/SxROM): registro serie de 5 bits, control, dos bancos de CHR y banco de PRG.
 * Con 512 KiB de PRG (SUROM) el bit 4 del CHR 0 elige la mitad de 256 KiB.
 */
public final class Mmc1Mapper extends DiscreteMapper {
    private int shift;
    private int shiftCount;
    private int control;
    private int chrBank0;
    private int chrBank1;
    private int prgBank;

    public Mmc1Mapper(byte[] prgRomData, byte[] chrRomData, Mirroring mirroring) {
        super(prgRomData, chrRomData, mirroring);
        // Calling reset here starts control at 0x0C, PRG mode 3, with the last bank fixed at
        // $C000.
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        // Bit 4 of the PRG register disables the work RAM.
        if (addr >= 0x6000 && addr < 0x8000 && (prgBank & 0x10) != 0) {
            return 0;
        }
        return super.cpuRead(address);
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr < 0x8000 && (prgBank & 0x10) != 0) {
            return;
        }
        super.cpuWrite(address, value);
    }

    @Override
    protected int readPrg(int address) {
        // The value 0x10 equals 16, and used as a 16 KiB bank number it starts the upper 256 KiB.
        int outer = prgRom.length > 0x40000 ? (chrBank0 & 0x10) : 0;
        int bank = prgBank & 0x0F;
        int selected;
        switch ((control >> 2) & 0x03) {
            // Modes 0 and 1 switch 32 KiB, so bank 5 gives 4 at $8000 and 5 at $C000. Mode 2 fixes
            // bank 0 low, and mode 3 fixes bank 15 high.
            case 0, 1 -> selected = (bank & ~1) + (address >= 0xC000 ? 1 : 0);
            case 2 -> selected = address < 0xC000 ? 0 : bank;
            default -> selected = address < 0xC000 ? bank : 0x0F;
        }
        // Wrapping within at most 16 banks leaves the half to the outer bit. With 128 KiB (8
        // banks), the fixed bank 15 becomes 7, the last bank.
        int banksPerOuter = Math.min(16, prgBankCount(0x4000));
        return prgByte(outer + Math.floorMod(selected, banksPerOuter), 0x4000, address);
    }

    @Override
    protected void writeRegister(int address, int value) {
        // Bit 7 clears the shift register and forces PRG mode 3, leaving the other control bits
        // untouched.
        if ((value & 0x80) != 0) {
            shift = 0;
            shiftCount = 0;
            control |= 0x0C;
            return;
        }
        // Bits arrive least significant first, so writes of 1,0,1,1,0 commit 0b01101 = 13.
        shift |= (value & 0x01) << shiftCount;
        shiftCount++;
        if (shiftCount < 5) {
            return;
        }
        int data = shift;
        shift = 0;
        shiftCount = 0;
        // $8000 writes control, $A000 writes CHR 0, $C000 writes CHR 1 and $E000 writes PRG.
        switch ((address >> 13) & 0x03) {
            case 0 -> {
                control = data;
                mirroring = switch (data & 0x03) {
                    case 0 -> Mirroring.ONE_SCREEN_LOWER;
                    case 1 -> Mirroring.ONE_SCREEN_UPPER;
                    case 2 -> Mirroring.VERTICAL;
                    default -> Mirroring.HORIZONTAL;
                };
            }
            case 1 -> chrBank0 = data;
            case 2 -> chrBank1 = data;
            default -> prgBank = data;
        }
    }

    @Override
    protected int chrOffset(int address) {
        if ((control & 0x10) == 0) {
            // In 8 KiB mode the low bit is dropped, so 4 and 5 both select 8 KiB bank 2.
            return chrBankOffset(chrBank0 >> 1, 0x2000, address);
        }
        return chrBankOffset(address < 0x1000 ? chrBank0 : chrBank1, 0x1000, address);
    }

    @Override
    public void reset() {
        super.reset();
        shift = 0;
        shiftCount = 0;
        control = 0x0C;
        chrBank0 = 0;
        chrBank1 = 0;
        prgBank = 0;
    }
}
