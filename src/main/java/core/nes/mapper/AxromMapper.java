package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 7 (AxROM): PRG en bancos de 32 KiB (bits 0-2) y pantalla unica elegida por el bit 4.
 */
public final class AxromMapper extends DiscreteMapper {
    private int bank;

    public AxromMapper(byte[] prgRomData, byte[] chrRomData) {
        super(prgRomData, chrRomData, Mirroring.ONE_SCREEN_LOWER);
    }

    @Override
    protected int readPrg(int address) {
        return prgByte(bank, 0x8000, address);
    }

    @Override
    protected void writeRegister(int address, int value) {
        bank = value & 0x07;
        mirroring = (value & 0x10) != 0 ? Mirroring.ONE_SCREEN_UPPER : Mirroring.ONE_SCREEN_LOWER;
    }

    @Override
    public void reset() {
        super.reset();
        bank = 0;
    }
}
