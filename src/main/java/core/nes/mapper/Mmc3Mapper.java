/*
 * Emulates an MMC3 cartridge board with banked PRG and CHR memory, battery-style PRG RAM and a
 * scanline IRQ. CPU writes at 0x8000 and above set eight bank registers, mirroring, RAM protection
 * and the IRQ. PPU accesses are resolved by effectiveChrBanks into eight 1 KiB CHR slots, with an
 * optional extra 8 KiB CHR RAM when tqrom is set. onPpuScanline must be called once per scanline
 * to clock the counter, and isIrqAsserted stays true until a 0xE000 write.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper MMC3 con PRG/CHR bankeados e IRQ de scanline.
 */
public final class Mmc3Mapper implements Mapper {
    private static final int PRG_BANK_SIZE = 0x2000;
    private static final int CHR_BANK_SIZE = 0x0400;

    private final byte[] prgRom;
    private final byte[] prgRam = new byte[PRG_BANK_SIZE];

    /**
     * True when no CHR data was given; chrStorage is then 8 KiB of writable RAM, otherwise a copy
     * of the ROM that ppuWrite never changes.
     */
    private final boolean chrRam;
    private final byte[] chrStorage;
    private final boolean tqrom;
    /**
     * Present only when tqrom is set; a CHR bank value with bit 0x40 set selects this RAM instead
     * of chrStorage.
     */
    private final byte[] tqromChrRam;
    /**
     * Non-null only for four-screen boards, and then it overrides 0xA000 writes and reset.
     */
    private final Mirroring fixedMirroring;
    /**
     * R0-R7 as written through 0x8001: R0 and R1 pick 2 KiB CHR banks, R2-R5 pick 1 KiB CHR banks,
     * and R6 and R7 pick 8 KiB PRG banks.
     */
    private final int[] bankRegisters = new int[8];

    private Mirroring currentMirroring;
    private int bankSelect;
    private boolean prgMode;
    private boolean chrMode;

    private int irqLatch;
    private int irqCounter;
    private boolean irqReloadPending;
    private boolean irqEnabled;
    /**
     * Set by onPpuScanline and cleared only by a 0xE000 write or reset, so it persists across
     * later scanlines.
     */
    private boolean irqAsserted;

    private boolean prgRamEnabled = true;
    private boolean prgRamWriteEnabled = true;

    public Mmc3Mapper(byte[] prgRomData, byte[] chrRomData, Mirroring mirroring) {
        this(prgRomData, chrRomData, mirroring, false);
    }

    public Mmc3Mapper(byte[] prgRomData, byte[] chrRomData, Mirroring mirroring, boolean tqrom) {
        if (prgRomData == null || prgRomData.length < 0x8000) {
            throw new IllegalArgumentException("MMC3 requiere al menos 32 KiB de PRG");
        }

        this.prgRom = prgRomData.clone();
        this.chrRam = chrRomData == null || chrRomData.length == 0;
        this.chrStorage = chrRam ? new byte[0x2000] : chrRomData.clone();
        this.tqrom = tqrom;
        this.tqromChrRam = tqrom ? new byte[0x2000] : null;
        this.fixedMirroring = mirroring == Mirroring.FOUR_SCREEN ? Mirroring.FOUR_SCREEN : null;
        // reset() below sets currentMirroring again, to VERTICAL unless the board is four-screen.
        this.currentMirroring = mirroring == Mirroring.FOUR_SCREEN ? Mirroring.FOUR_SCREEN : mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            if (!prgRamEnabled) {
                return 0;
            }
            return prgRam[addr - 0x6000] & 0xFF;
        }
        if (addr < 0x8000) {
            return 0;
        }
        int bankIndex = prgBankIndexFor(addr);
        // Only the low 13 address bits index the chosen 8 KiB bank; for example, 0xC123 in mode 0
        // with 16 banks reads bank 14 at offset 0x0123.
        int bankOffset = bankOffset(bankIndex, address & 0x1FFF, prgRom.length, PRG_BANK_SIZE);
        return prgRom[bankOffset] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            if (!prgRamEnabled || !prgRamWriteEnabled) {
                return;
            }
            prgRam[addr - 0x6000] = (byte) data;
            return;
        }
        if (addr < 0x8000) {
            return;
        }
        // Registers are decoded from the top three address bits and bit 0, so each pair repeats
        // across its 8 KiB range; 0x9FFF acts as 0x8001, and 0xBFFE as 0xA000.
        switch (address & 0xE001) {
            case 0x8000 -> {
                // Bits 0-2 pick the target register, bit 6 swaps the PRG windows at 0x8000 and
                // 0xC000, and bit 7 swaps the CHR halves.
                bankSelect = value & 0x07;
                prgMode = (value & 0x40) != 0;
                chrMode = (value & 0x80) != 0;
            }
            case 0x8001 -> bankRegisters[bankSelect] = normalizedBankRegister(bankSelect, data);
            case 0xA000 -> {
                if (fixedMirroring == null) {
                    currentMirroring = (value & 0x01) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
                }
            }
            case 0xA001 -> {
                // RAM stays enabled when the whole byte is zero or bit 7 is set, and bit 6 set
                // blocks writes.
                prgRamEnabled = data == 0 || (value & 0x80) != 0;
                prgRamWriteEnabled = (value & 0x40) == 0;
            }
            case 0xC000 -> irqLatch = data;
            case 0xC001 -> irqReloadPending = true;
            case 0xE000 -> {
                // Disabling also acknowledges an asserted IRQ; 0xE001 re-enables without
                // reasserting it.
                irqEnabled = false;
                irqAsserted = false;
            }
            case 0xE001 -> irqEnabled = true;
            default -> {
            }
        }
    }

    /**
     * The 1 KiB slot comes from address bits 10-12. TQROM banks with bit 0x40 read one of eight 1
     * KiB pages of tqromChrRam; any other bank is wrapped into chrStorage.
     */
    @Override
    public int ppuRead(int address) {
        int ppuAddress = address & 0x1FFF;
        int chrBank = chrBankIndexFor(ppuAddress);
        if (tqrom && (chrBank & 0x40) != 0) {
            return tqromChrRam[((chrBank & 0x07) * CHR_BANK_SIZE + (address & 0x03FF)) % tqromChrRam.length] & 0xFF;
        }
        int bankOffset = bankOffset(chrBank, address & 0x03FF, chrStorage.length, CHR_BANK_SIZE);
        return chrStorage[bankOffset] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        int ppuAddress = address & 0x1FFF;
        int chrBank = chrBankIndexFor(ppuAddress);
        if (tqrom && (chrBank & 0x40) != 0) {
            tqromChrRam[((chrBank & 0x07) * CHR_BANK_SIZE + (address & 0x03FF)) % tqromChrRam.length] = (byte) (value & 0xFF);
            return;
        }
        // CHR ROM is read-only, so writes outside the TQROM RAM are dropped.
        if (!chrRam) {
            return;
        }
        int bankOffset = bankOffset(chrBank, address & 0x03FF, chrStorage.length, CHR_BANK_SIZE);
        chrStorage[bankOffset] = (byte) (value & 0xFF);
    }

    /**
     * Returns the backing array itself, so callers see and change live PRG RAM.
     */
    @Override
    public byte[] prgRam() {
        return prgRam;
    }

    @Override
    public Mirroring getMirroring() {
        return fixedMirroring != null ? fixedMirroring : currentMirroring;
    }

    /**
     * Bank registers become 0, 2, 4, 5, 6, 7, 0, 1. This maps CHR 0x0000-0x1FFF linearly to banks
     * 0-7, and PRG 0x8000 and 0xA000 to banks 0 and 1. All RAM is zeroed and the IRQ is idle.
     */
    @Override
    public void reset() {
        this.bankSelect = 0;
        this.prgMode = false;
        this.chrMode = false;
        this.currentMirroring = fixedMirroring != null ? fixedMirroring : Mirroring.VERTICAL;
        this.bankRegisters[0] = 0;
        this.bankRegisters[1] = 2;
        this.bankRegisters[2] = 4;
        this.bankRegisters[3] = 5;
        this.bankRegisters[4] = 6;
        this.bankRegisters[5] = 7;
        this.bankRegisters[6] = 0;
        this.bankRegisters[7] = 1;
        this.irqLatch = 0;
        this.irqCounter = 0;
        this.irqReloadPending = false;
        this.irqEnabled = false;
        this.irqAsserted = false;
        this.prgRamEnabled = true;
        this.prgRamWriteEnabled = true;
        for (int index = 0; index < prgRam.length; index++) {
            prgRam[index] = 0;
        }
        if (chrRam) {
            for (int index = 0; index < chrStorage.length; index++) {
                chrStorage[index] = 0;
            }
        }
        if (tqrom) {
            for (int index = 0; index < tqromChrRam.length; index++) {
                tqromChrRam[index] = 0;
            }
        }
    }

    /**
     * A zero counter or a pending reload loads the latch; otherwise the counter decrements.
     * Reaching zero with IRQs enabled asserts. With latch 3, successive calls give 3, 2, 1, 0 and
     * assert on the fourth. With latch 0, every call reloads 0 and asserts.
     */
    @Override
    public void onPpuScanline() {
        if (irqCounter == 0 || irqReloadPending) {
            irqCounter = irqLatch & 0xFF;
            irqReloadPending = false;
        } else {
            irqCounter = (irqCounter - 1) & 0xFF;
        }
        if (irqCounter == 0 && irqEnabled) {
            irqAsserted = true;
        }
    }

    @Override
    public boolean isIrqAsserted() {
        return irqAsserted;
    }

    /**
     * Mode 0 maps 0x8000 to R6, 0xA000 to R7, 0xC000 to the second-to-last bank and 0xE000 to the
     * last; mode 1 swaps the first and third windows. With 128 KiB of PRG there are 16 banks, so
     * the fixed windows are banks 14 and 15.
     */
    private int prgBankIndexFor(int address) {
        int totalBanks = Math.max(1, prgRom.length / PRG_BANK_SIZE);
        int lastBank = totalBanks - 1;
        int secondToLastBank = Math.max(0, totalBanks - 2);
        // Values are reduced modulo the bank count; for example, 20 with 16 banks selects bank 4.
        int register6 = normalizedPrgBank(bankRegisters[6], totalBanks);
        int register7 = normalizedPrgBank(bankRegisters[7], totalBanks);

        if (!prgMode) {
            if (address < 0xA000) {
                return register6;
            }
            if (address < 0xC000) {
                return register7;
            }
            if (address < 0xE000) {
                return secondToLastBank;
            }
            return lastBank;
        }

        if (address < 0xA000) {
            return secondToLastBank;
        }
        if (address < 0xC000) {
            return register7;
        }
        if (address < 0xE000) {
            return register6;
        }
        return lastBank;
    }

    private int chrBankIndexFor(int address) {
        int[] banks = effectiveChrBanks();
        int slot = (address >>> 10) & 0x07;
        return banks[slot];
    }

    /**
     * R0 and R1 lose bit 0 and each fill two consecutive 1 KiB slots, while R2-R5 fill one slot
     * each. chrMode moves the 2 KiB pairs from 0x0000 to 0x1000. For example, R0 = 5 puts banks 4
     * and 5 in slots 0 and 1 when chrMode is false.
     */
    private int[] effectiveChrBanks() {
        int totalBanks = Math.max(1, chrStorage.length / CHR_BANK_SIZE);
        int r0 = normalizedChrBank(bankRegisters[0] & 0xFE, totalBanks);
        int r1 = normalizedChrBank(bankRegisters[1] & 0xFE, totalBanks);
        int r2 = normalizedChrBank(bankRegisters[2], totalBanks);
        int r3 = normalizedChrBank(bankRegisters[3], totalBanks);
        int r4 = normalizedChrBank(bankRegisters[4], totalBanks);
        int r5 = normalizedChrBank(bankRegisters[5], totalBanks);

        if (!chrMode) {
            return new int[] {
                    r0,
                    normalizedChrBank(r0 + 1, totalBanks),
                    r1,
                    normalizedChrBank(r1 + 1, totalBanks),
                    r2,
                    r3,
                    r4,
                    r5
            };
        }

        return new int[] {
                r2,
                r3,
                r4,
                r5,
                r0,
                normalizedChrBank(r0 + 1, totalBanks),
                r1,
                normalizedChrBank(r1 + 1, totalBanks)
        };
    }

    private int normalizedPrgBank(int bank, int totalBanks) {
        return Math.floorMod(bank, Math.max(1, totalBanks));
    }

    /**
     * TQROM values with bit 0x40 set pass through unreduced, so ppuRead and ppuWrite still see the
     * flag and route to tqromChrRam.
     */
    private int normalizedChrBank(int bank, int totalBanks) {
        return tqrom && (bank & 0x40) != 0 ? bank : Math.floorMod(bank, Math.max(1, totalBanks));
    }

    /**
     * Wraps the bank into the number of whole banks and adds the offset masked to bankSize, which
     * must be a power of two. For example, bank 20 of 8 KiB with 16 banks gives 4 * 0x2000 plus
     * the offset.
     */
    private int bankOffset(int bankIndex, int offset, int dataLength, int bankSize) {
        int totalBanks = Math.max(1, dataLength / bankSize);
        return Math.floorMod(bankIndex, totalBanks) * bankSize + (offset & (bankSize - 1));
    }

    /**
     * R0 and R1 keep only even values since they name 2 KiB CHR banks; all other registers keep
     * the full byte.
     */
    private int normalizedBankRegister(int register, int value) {
        if (register <= 1) {
            return value & 0xFE;
        }
        if (register >= 6) {
            return value & 0xFF;
        }
        return value & 0xFF;
    }
}
