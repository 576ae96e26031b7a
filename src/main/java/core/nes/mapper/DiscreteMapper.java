/*
 * Decodes CPU and PPU accesses for the simple boards. $6000-$7FFF goes to an 8 KiB work RAM, $8000
 * and up goes to the subclass's readPrg and writeRegister, and pattern addresses pass through
 * chrOffset before CHR is indexed. Subclasses hold their own bank state and may change mirroring,
 * while reset restores the header mirroring and clears CHR RAM. The helper methods wrap bank
 * numbers to the real ROM size.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Base comun de las placas sencillas (NROM, MMC1, UxROM, CNROM, AxROM): PRG ROM, CHR ROM o
 * 8 KiB de CHR RAM, 8 KiB de PRG RAM en $6000-$7FFF y bancos que caen dentro del tamano real.
 */
abstract class DiscreteMapper implements Mapper {
    protected final byte[] prgRom;
    protected final byte[] chr;
    protected final boolean chrRam;
    protected final byte[] prgRam = new byte[0x2000];
    protected Mirroring mirroring;
    private final Mirroring headerMirroring;

    DiscreteMapper(byte[] prgRomData, byte[] chrRomData, Mirroring mirroring) {
        // With at least 8 KiB of PRG, the modulo by prgRom.length never divides by zero.
        if (prgRomData == null || prgRomData.length < 0x2000) {
            throw new IllegalArgumentException("PRG ROM NES demasiado corta");
        }
        this.prgRom = prgRomData.clone();
        // An absent or empty CHR image means the board gets 8 KiB of writable CHR RAM instead.
        this.chrRam = chrRomData == null || chrRomData.length == 0;
        this.chr = chrRam ? new byte[0x2000] : chrRomData.clone();
        this.headerMirroring = mirroring;
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr < 0x8000) {
            return prgRam[addr - 0x6000] & 0xFF;
        }
        // Anything below $6000 reads as 0.
        if (addr < 0x8000) {
            return 0;
        }
        return readPrg(addr);
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr < 0x8000) {
            prgRam[addr - 0x6000] = (byte) value;
        } else if (addr >= 0x8000) {
            writeRegister(addr, value & 0xFF);
        }
    }

    @Override
    public int ppuRead(int address) {
        // The address is cut to 13 bits and mapped by the subclass, and the modulo makes a small
        // CHR image repeat.
        return chr[chrOffset(address & 0x1FFF) % chr.length] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        // Writes are dropped when CHR is ROM.
        if (chrRam) {
            chr[chrOffset(address & 0x1FFF) % chr.length] = (byte) value;
        }
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        mirroring = headerMirroring;
        if (chrRam) {
            java.util.Arrays.fill(chr, (byte) 0);
        }
    }

    @Override
    public byte[] prgRam() {
        return prgRam;
    }

    protected abstract int readPrg(int address);

    protected abstract void writeRegister(int address, int value);

    protected int chrOffset(int address) {
        return address;
    }

    /**
     * Byte of PRG ROM at offset inside a bank of the given size, with the bank wrapped.
     */
    protected final int prgByte(int bank, int bankSize, int offset) {
        int banks = Math.max(1, prgRom.length / bankSize);
        // With 48 KiB and 16 KiB banks there are 3 banks, so bank 4 wraps to 1 and $C123 reads
        // byte 0x4123. The last modulo covers a ROM smaller than one bank, such as 16 KiB read
        // through 32 KiB banks.
        return prgRom[(Math.floorMod(bank, banks) * bankSize + (offset & (bankSize - 1))) % prgRom.length] & 0xFF;
    }

    protected final int chrBankOffset(int bank, int bankSize, int offset) {
        int banks = Math.max(1, chr.length / bankSize);
        // There is no final modulo here because ppuRead and ppuWrite apply it.
        return Math.floorMod(bank, banks) * bankSize + (offset & (bankSize - 1));
    }

    protected final int prgBankCount(int bankSize) {
        // The result is at least 1, so callers can use it as a modulo divisor.
        return Math.max(1, prgRom.length / bankSize);
    }
}
