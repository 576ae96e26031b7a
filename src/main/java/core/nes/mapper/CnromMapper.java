/*
 * Maps a fixed PRG image across $8000-$FFFF and swaps one 8 KiB CHR bank on any write at $8000 or
 * above.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 3 (CNROM): PRG fijo como NROM y CHR conmutable en bancos de 8 KiB.
 */
public final class CnromMapper extends DiscreteMapper {
    private int chrBank;

    public CnromMapper(byte[] prgRomData, byte[] chrRomData, Mirroring mirroring) {
        super(prgRomData, chrRomData, mirroring);
    }

    @Override
    protected int readPrg(int address) {
        // A 16 KiB PRG repeats: $C000 gives offset 0x4000 % 0x4000 = 0, the same byte as $8000.
        return prgRom[(address - 0x8000) % prgRom.length] & 0xFF;
    }

    @Override
    protected void writeRegister(int address, int value) {
        // chrBankOffset wraps the whole byte, so with 32 KiB CHR a value of 5 picks bank 1.
        chrBank = value;
    }

    @Override
    protected int chrOffset(int address) {
        return chrBankOffset(chrBank, 0x2000, address);
    }

    @Override
    public void reset() {
        super.reset();
        chrBank = 0;
    }
}
