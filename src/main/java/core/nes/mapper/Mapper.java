package core.nes.mapper;

import core.nes.cartridge.Mirroring;

import java.io.Serializable;

/**
 * Logica de un cartucho: PRG en $4020-$FFFF de la CPU, CHR en $0000-$1FFF del PPU. Serializable
 * para los estados guardados.
 */
public interface Mapper extends Serializable {
    int cpuRead(int address);

    void cpuWrite(int address, int value);

    int ppuRead(int address);

    void ppuWrite(int address, int value);

    Mirroring getMirroring();

    void reset();

    /**
     * Called once per rendered scanline (dot 260) while rendering is on.
     */
    default void onPpuScanline() {
    }

    default boolean isIrqAsserted() {
        return false;
    }

    /**
     * Returns the byte for a nametable read ($2000-$2FFF), or -1 to read CIRAM.
     */
    default int ppuReadNametable(int address) {
        return -1;
    }

    /**
     * Returns true when the mapper took the nametable write, false to store it in CIRAM.
     */
    default boolean ppuWriteNametable(int address, int value) {
        return false;
    }

    /**
     * Pattern fetch of the renderer; addresses past $1FFF come from an extended attribute.
     */
    default int ppuReadPattern(int address) {
        return ppuRead(address);
    }

    /**
     * Returns a per-tile attribute (bits 0-5 a 4 KiB CHR bank, bits 6-7 the palette), or -1.
     */
    default int ppuReadExtendedAttribute(int address, int tileX, int tileY) {
        return -1;
    }

    /**
     * The work RAM a battery keeps, or null when the board has none.
     */
    default byte[] prgRam() {
        return null;
    }
}
