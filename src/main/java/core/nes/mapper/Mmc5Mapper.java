/*
 * Emulates an MMC5 board. The CPU sees banked 8 KiB PRG ROM windows chosen by prgMode, 64 KiB of
 * PRG RAM paged at 0x6000-0x7FFF, and 1 KiB of ExRAM at 0x5C00-0x5FFF. It also sees registers at
 * 0x5100-0x5206, which include an 8-by-8 multiplier and IRQ status. On the PPU side,
 * mirroringControl routes each nametable to ExRAM or a fill pattern, CHR is read through eight 1
 * KiB bank registers, and ExRAM can supply per-tile attributes. onPpuScanline must be called once
 * per scanline to advance the line count the IRQ compares against.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * MMC5/ExROM: ExRAM, nametable fill mode y scanline IRQ.
 */
public final class Mmc5Mapper implements Mapper {
    private static final int PRG_8K = 0x2000;
    private static final int CHR_1K = 0x400;

    private final byte[] prgRom;
    /**
     * Addressed as eight 8 KiB pages selected by prgRamBank.
     */
    private final byte[] prgRam = new byte[0x10000];
    private final byte[] chrStorage;
    private final byte[] exRam = new byte[0x400];
    private final boolean chrRam;
    private final int[] prgBanks = new int[4];
    private final int[] chrBanks = new int[8];
    private Mirroring mirroring;
    /**
     * Raw 0x5105 byte, with two bits per nametable: region 0 in bits 0-1 up to region 3 in bits
     * 6-7.
     */
    private int mirroringControl;
    private int exRamMode;
    /**
     * The initial 3 selects four independent 8 KiB PRG windows; reset() changes neither prgMode
     * nor chrMode.
     */
    private int prgMode = 3;
    private int chrMode = 3;
    private int prgRamProtect1;
    private int prgRamProtect2;
    private int prgRamBank;
    private int fillTile;
    private int fillAttribute;
    private int irqScanline;
    private int currentScanline;
    private int multiplicand;
    private int multiplier;
    private boolean irqEnabled;
    private boolean irqPending;

    public Mmc5Mapper(byte[] prgRomData, byte[] chrRomData, Mirroring mirroring) {
        if (prgRomData == null || prgRomData.length < 0x4000) {
            throw new IllegalArgumentException("MMC5 requiere al menos 16 KiB de PRG");
        }

        this.prgRom = prgRomData.clone();
        this.chrRam = chrRomData == null || chrRomData.length == 0;
        this.chrStorage = chrRam ? new byte[0x2000] : chrRomData.clone();
        this.mirroring = mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr < 0x8000) {
            return prgRam[prgRamOffset(addr)] & 0xFF;
        }
        if (addr >= 0x5C00 && addr < 0x6000) {
            return exRam[address & 0x03FF] & 0xFF;
        }
        if (addr == 0x5204) {
            // Bit 7 is the pending IRQ and bit 6 is set while currentScanline is 1-240; reading
            // acknowledges the IRQ.
            int value = (irqPending ? 0x80 : 0) | (isInFrame() ? 0x40 : 0);
            irqPending = false;
            return value;
        }
        if (addr == 0x5205) {
            // Unsigned 8-bit by 8-bit product, with the low byte here and the high byte at 0x5206;
            // 0x12 * 0x34 = 0x03A8 reads as 0xA8 and 0x03.
            return (multiplicand * multiplier) & 0xFF;
        }
        if (addr == 0x5206) {
            return ((multiplicand * multiplier) >>> 8) & 0xFF;
        }
        if (addr < 0x8000) {
            return 0;
        }
        int bankIndex = prgBankFor(addr);
        int bankOffset = bankOffset(bankIndex, address & 0x1FFF, prgRom.length, PRG_8K);
        return prgRom[bankOffset] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        if (addr >= 0x6000 && addr < 0x8000) {
            // Writes are stored only while 0x5102 holds 2 and 0x5103 holds 1.
            if (isPrgRamWriteEnabled()) {
                prgRam[prgRamOffset(addr)] = (byte) data;
            }
            return;
        }
        if (addr >= 0x5C00 && addr < 0x6000) {
            exRam[address & 0x03FF] = (byte) data;
            return;
        }
        switch (addr) {
            case 0x5100 -> prgMode = value & 0x03;
            case 0x5101 -> chrMode = value & 0x03;
            case 0x5102 -> prgRamProtect1 = value & 0x03;
            case 0x5103 -> prgRamProtect2 = value & 0x03;
            case 0x5104 -> exRamMode = value & 0x03;
            case 0x5105 -> {
                mirroringControl = value & 0xFF;
                // The full byte stays in mirroringControl for per-nametable routing, while
                // getMirroring reports only the layouts decodeMirroring recognizes; unknown
                // patterns report horizontal.
                mirroring = decodeMirroring(data);
            }
            case 0x5106 -> fillTile = data;
            case 0x5107 -> {
                int attribute = value & 0x03;
                // The 2-bit palette is copied into all four fields of an attribute byte; for
                // example, 2 becomes 0xAA.
                fillAttribute = attribute | attribute << 2 | attribute << 4 | attribute << 6;
            }
            case 0x5113 -> prgRamBank = value & 0x07;
            // 0x5114 sets slot 0 through 0x5117 for slot 3, keeping seven bits each.
            case 0x5114, 0x5115, 0x5116, 0x5117 -> prgBanks[addr - 0x5114] = value & 0x7F;
            case 0x5203 -> irqScanline = data;
            case 0x5204 -> {
                irqEnabled = (value & 0x80) != 0;
                if (!irqEnabled) {
                    irqPending = false;
                }
            }
            case 0x5205 -> multiplicand = data;
            case 0x5206 -> multiplier = data;
            default -> {
                // 0x5120-0x5127 set one 1 KiB bank each. 0x5128-0x512B set pairs; for example,
                // 0x5129 writes data and data + 1 into slots 2 and 3.
                if (addr >= 0x5120 && addr <= 0x5127) {
                    chrBanks[addr - 0x5120] = data;
                } else if (addr >= 0x5128 && addr <= 0x512B) {
                    int index = (addr - 0x5128) * 2;
                    chrBanks[index] = data;
                    chrBanks[index + 1] = data + 1;
                }
            }
        }
    }

    /**
     * Source 2 reads ExRAM. Source 3 returns fillTile for the first 0x3C0 bytes and fillAttribute
     * for the attribute area. Sources 0 and 1 yield -1.
     */
    @Override
    public int ppuReadNametable(int address) {
        int source = nametableSource(address);
        if (source == 2) {
            return exRam[address & 0x03FF] & 0xFF;
        }
        if (source == 3) {
            int offset = address & 0x03FF;
            return offset < 0x03C0 ? fillTile : fillAttribute;
        }
        return -1;
    }

    /**
     * Returns true for any ExRAM-backed nametable, but stores the byte only in ExRAM mode 2.
     */
    @Override
    public boolean ppuWriteNametable(int address, int value) {
        int source = nametableSource(address);
        if (source != 2) {
            return false;
        }
        if (exRamMode == 2) {
            exRam[address & 0x03FF] = (byte) (value & 0xFF);
        }
        return true;
    }

    @Override
    public int ppuRead(int address) {
        int bankOffset = bankOffset(chrBanks[chrSlot(address & 0x1FFF)], address & 0x03FF, chrStorage.length, CHR_1K);
        return chrStorage[bankOffset] & 0xFF;
    }

    /**
     * Addresses above 0x1FFF bypass the bank registers and index CHR storage directly, wrapped to
     * its length.
     */
    @Override
    public int ppuReadPattern(int address) {
        if (address > 0x1FFF) {
            return chrStorage[Math.floorMod(address, chrStorage.length)] & 0xFF;
        }
        return ppuRead(address);
    }

    /**
     * Only in ExRAM mode 1: the byte comes from tileY * 32 + tileX with both wrapped to 0-31, so
     * tile (3, 2) reads index 67.
     */
    @Override
    public int ppuReadExtendedAttribute(int address, int tileX, int tileY) {
        if (exRamMode != 1) {
            return -1;
        }
        return exRam[((tileY & 0x1F) * 32 + (tileX & 0x1F)) & 0x03FF] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (!chrRam) {
            return;
        }
        int bankOffset = bankOffset(chrBanks[chrSlot(address & 0x1FFF)], address & 0x03FF, chrStorage.length, CHR_1K);
        chrStorage[bankOffset] = (byte) (value & 0xFF);
    }

    @Override
    public byte[] prgRam() {
        return prgRam;
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    /**
     * The match uses the count before incrementing, so irqScanline N fires on the (N+1)th call
     * after a wrap. After 241 calls the count returns to 0 and any pending IRQ is dropped.
     */
    @Override
    public void onPpuScanline() {
        if (currentScanline == irqScanline && irqEnabled) {
            irqPending = true;
        }
        currentScanline++;
        if (currentScanline > 240) {
            currentScanline = 0;
            irqPending = false;
        }
    }

    @Override
    public boolean isIrqAsserted() {
        return irqPending && irqEnabled;
    }

    /**
     * Points the four PRG slots at the last four 8 KiB banks, clamped at 0 (16 KiB of PRG gives 0,
     * 0, 0, 1). CHR slots get banks 0-7 and every RAM is zeroed. Mirroring is left as it was.
     */
    @Override
    public void reset() {
        int lastBank = lastPrgBank();
        mirroringControl = 0;
        exRamMode = 0;
        prgRamProtect1 = 0;
        prgRamProtect2 = 0;
        prgRamBank = 0;
        fillTile = 0;
        fillAttribute = 0;
        irqScanline = 0;
        currentScanline = 0;
        multiplicand = 0;
        multiplier = 0;
        irqEnabled = false;
        irqPending = false;
        prgBanks[0] = Math.max(0, lastBank - 3);
        prgBanks[1] = Math.max(0, lastBank - 2);
        prgBanks[2] = Math.max(0, lastBank - 1);
        prgBanks[3] = lastBank;
        for (int index = 0; index < chrBanks.length; index++) {
            chrBanks[index] = index;
        }
        for (int index = 0; index < prgRam.length; index++) {
            prgRam[index] = 0;
        }
        for (int index = 0; index < exRam.length; index++) {
            exRam[index] = 0;
        }
        if (chrRam) {
            for (int index = 0; index < chrStorage.length; index++) {
                chrStorage[index] = 0;
            }
        }
    }

    /**
     * Mode 0 is one 32 KiB bank from prgBanks[3] with its low two bits cleared, so 0x0F gives
     * banks 12-15. Mode 1 uses two 16 KiB banks from prgBanks[1] and prgBanks[3]. Mode 2 uses a 16
     * KiB bank from prgBanks[1], an 8 KiB bank from prgBanks[2] and the last bank. Mode 3 uses
     * prgBanks[0-2] plus the last bank.
     */
    private int prgBankFor(int address) {
        int slot = (address - 0x8000) / PRG_8K;
        int lastBank = lastPrgBank();
        return switch (prgMode) {
            case 0 -> (prgBanks[3] & ~0x03) + slot;
            case 1 -> slot < 2 ? (prgBanks[1] & ~0x01) + slot : (prgBanks[3] & ~0x01) + slot - 2;
            case 2 -> slot < 2 ? (prgBanks[1] & ~0x01) + slot : slot == 2 ? prgBanks[2] : lastBank;
            default -> slot == 3 ? lastBank : prgBanks[slot];
        };
    }

    // Always 1 KiB slots, whatever the CHR mode.
    private int chrSlot(int address) {
        return (address >>> 10) & 0x07;
    }

    private int lastPrgBank() {
        return Math.max(0, prgRom.length / PRG_8K - 1);
    }

    private Mirroring decodeMirroring(int value) {
        return switch (value & 0xFF) {
            case 0x44 -> Mirroring.VERTICAL;
            case 0x50 -> Mirroring.HORIZONTAL;
            case 0x00 -> Mirroring.ONE_SCREEN_LOWER;
            case 0x55 -> Mirroring.ONE_SCREEN_UPPER;
            default -> Mirroring.HORIZONTAL;
        };
    }

    private int prgRamOffset(int address) {
        // Page 3 at 0x6123 gives 3 * 0x2000 + 0x123 = 0x6123; the mask keeps the result inside the
        // 64 KiB array.
        int offset = (prgRamBank & 0x07) * PRG_8K + (address & (PRG_8K - 1));
        return offset & (prgRam.length - 1);
    }

    private boolean isPrgRamWriteEnabled() {
        return prgRamProtect1 == 0x02 && prgRamProtect2 == 0x01;
    }

    private boolean isInFrame() {
        return currentScanline > 0 && currentScanline <= 240;
    }

    private int nametableSource(int address) {
        // Bits 10-11 pick nametable 0-3, and its field in mirroringControl gives the source. With
        // 0x44, address 0x2400 is region 1, which gives source 1.
        int region = (address & 0x0FFF) >>> 10;
        return (mirroringControl >>> (region * 2)) & 0x03;
    }

    /**
     * Any register value wraps modulo the number of whole banks, so the index stays inside the
     * data.
     */
    private int bankOffset(int bankIndex, int offset, int dataLength, int bankSize) {
        int totalBanks = Math.max(1, dataLength / bankSize);
        return Math.floorMod(bankIndex, totalBanks) * bankSize + (offset & (bankSize - 1));
    }
}
