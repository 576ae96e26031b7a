package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 0 (NROM): 16 o 32 KiB de PRG sin bancos; 16 KiB se repiten en $C000.
 */
public final class NromMapper extends DiscreteMapper {
    public NromMapper(byte[] prgRomData, byte[] chrRomData, Mirroring mirroring) {
        super(prgRomData, chrRomData, mirroring);
    }

    @Override
    protected int readPrg(int address) {
        return prgRom[(address - 0x8000) % prgRom.length] & 0xFF;
    }

    @Override
    protected void writeRegister(int address, int value) {
    }
}
