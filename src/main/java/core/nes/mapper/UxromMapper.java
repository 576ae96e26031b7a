/*
 * Reads below $C000 come from the 16 KiB bank number stored by the last write to any register
 * address, and reads from $C000 come from the last 16 KiB bank; reset selects bank 0 again.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 2 (UxROM): banco de 16 KiB conmutable en $8000, el ultimo fijo en $C000.
 */
public final class UxromMapper extends DiscreteMapper {
    private int bank;

    public UxromMapper(byte[] prgRomData, byte[] chrRomData, Mirroring mirroring) {
        super(prgRomData, chrRomData, mirroring);
    }

    @Override
    protected int readPrg(int address) {
        int selected = address < 0xC000 ? bank : prgBankCount(0x4000) - 1;
        return prgByte(selected, 0x4000, address);
    }

    @Override
    protected void writeRegister(int address, int value) {
        bank = value;
    }

    @Override
    public void reset() {
        super.reset();
        bank = 0;
    }
}
