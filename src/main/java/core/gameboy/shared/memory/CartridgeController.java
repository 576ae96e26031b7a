/*
 * Emulates the cartridge's bank-switching hardware. Control writes to the ROM area update bank,
 * enable and select registers. Reads of the two ROM windows and of external RAM are then turned
 * into offsets in the cartridge image or the eram array. Every path first checks the unlicensed
 * board id and then the mapper flags in a fixed order, so the first matching case decides how an
 * access is handled. HuC1, HuC3, TAMA5, camera and MBC7 accesses go to helper register objects,
 * and RTC registers go to the latchedRtc array.
 */
package core.gameboy.shared.memory;

import core.gameboy.shared.cartridge.Cartridge;

import java.io.Serializable;
import java.util.Arrays;

final class CartridgeController implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Huc1Registers huc1Registers = new Huc1Registers();
    private final Huc3Registers huc3Registers = new Huc3Registers();

    private final Mbc7Registers mbc7Registers = new Mbc7Registers();
    private final PocketCameraRegisters pocketCameraRegisters = new PocketCameraRegisters();
    private final byte[] eram;
    private final Cartridge cartridge;
    private final Tama5Registers tama5Registers = new Tama5Registers();
    private final SintaxRegisters sintaxRegisters = new SintaxRegisters();

    /**
     * Selects a 64 KiB block for board 3; both ROM windows read inside it.
     */
    private int lasamaOuterBank;
    private int mbc1Mode;
    private boolean pocketCameraRegistersSelected;
    private int rtcLatchWrite;
    private int sachenBankMask;
    private boolean mbc7SensorEnabled;
    private int sachenBaseBank;
    /**
     * Mask applied to the board 1 switchable bank before ntOuterBank is added; the initial 0x1F
     * passes all five bank bits.
     */
    private int ntBankMask = 0x1f;
    private int ntOuterBank;
    /**
     * Set to -1 when no RTC register is selected, so RAM accesses fall through to eram; 0x08 to
     * 0x0C pick latchedRtc entries 0 to 4.
     */
    private int rtcRegister = -1;
    /**
     * Starts at 1, so before any bank write the switchable window reads bank 1.
     */
    private int romBank = 1;
    private int ramBank;
    private int mbc1HighBits;
    /**
     * The wall-clock second at which the RTC reads zero, so the clock time is now minus this
     * value. Because the value is absolute, time keeps advancing even while the object is not in
     * use.
     */
    private long rtcBaseEpochSeconds = System.currentTimeMillis() / 1000L;
    private boolean ntSwapped;
    private boolean ramEnabled;

    private boolean rtcLatched;
    /**
     * Holds seconds, minutes, hours, the low 8 day bits, and day bit 8 in bit 0 of the last entry.
     */
    private final int[] latchedRtc = new int[5];

    CartridgeController(Cartridge cartridge) {
        this.cartridge = cartridge;
        // MBC2 always gets 0x200 entries whatever the header says; Math.max turns a negative size
        // into an empty array.
        eram = new byte[Math.max(0, cartridge.hasMbc2() ? 0x200 : cartridge.getRamSizeBytes())];
        // Fresh or unloaded RAM reads back as 0xFF.
        Arrays.fill(eram, (byte) 0xFF);
    }

    // Unlicensed board ids: 0 = none, 1 = NT, 3 = Lasama
    int readLowerRom(int address) {
        if (cartridge.getUnlicensedBoard() == 1) {
            // Board 1's lower window shows the bank given by ntOuterBank, reduced modulo the
            // number of 16 KiB banks; the Math.max(1, ...) guard avoids a zero divisor on a tiny
            // image.
            return cartridge.readRom((ntOuterBank % Math.max(1, cartridge.getRomLength() / 0x4000)) * 0x4000 + address);
        }
        if (cartridge.getUnlicensedBoard() == 3) {
            return cartridge.readRom(lasamaOuterBank * 0x10000 + address);
        }
        if (cartridge.hasSachenMmc1()) {
            return readSachen(address);
        }
        if (cartridge.hasWisdomTree()) {
            return readWisdomTree(address);
        }
        return cartridge.readRom(lowerRomBank() * 0x4000 + address);
    }

    int readSwitchableRom(int address) {
        if (cartridge.getUnlicensedBoard() != 0) {
            // On board 3, the switchable bank is the outer block times 4 plus romBank (0 to 3).
            // For example, outer 1 and romBank 2 give bank 6.
            int bank = cartridge.getUnlicensedBoard() == 3 ? lasamaOuterBank * 4 + romBank : romBank;
            if (cartridge.getUnlicensedBoard() == 1) {
                if (ntSwapped) {
                    // Swaps bit 1 with bit 2 and bit 3 with bit 4, keeping bit 0 and the higher
                    // bits. For example, 0x0A becomes 0x14.
                    bank = bank & ~0x1E | (bank & 0x2) << 1 | (bank & 0x4) >> 1 | (bank & 0x8) << 1 | (bank & 0x10) >> 1;
                }
                // The bank is masked first and the outer offset added after. For example, mask 0x7
                // with outer 6 gives bank 6 + (romBank & 7).
                bank = (bank & ntBankMask) + ntOuterBank;
            }
            bank %= Math.max(1, cartridge.getRomLength() / 0x4000);
            return cartridge.readRom(bank * 0x4000 + address - 0x4000);
        }
        if (cartridge.hasSintax()) {
            int bank = sintaxRegisters.bank() % Math.max(1, cartridge.getRomLength() / 0x4000);
            return sintaxRegisters.decode(cartridge.readRom(bank * 0x4000 + address - 0x4000));
        }
        if (cartridge.hasSachenMmc1()) {
            return readSachen(address);
        }
        if (cartridge.hasWisdomTree()) {
            return readWisdomTree(address);
        }
        // address is 0x4000 to 0x7FFF here, so subtracting 0x4000 gives the offset inside the
        // selected bank.
        return cartridge.readRom(effectiveRomBank() * 0x4000 + (address - 0x4000));
    }

    void writeControl(int address, int value) {
        switch (cartridge.getUnlicensedBoard()) {
            case 1 -> {
                if (address >= 0x2000 && address < 0x4000) {
                    int bank = value & 0x1f;
                    // On board 1, writing bank 0 selects bank 1.
                    romBank = bank != 0 ? bank : 1;
                    return;
                }
                if ((address & 0xf000) == 0x5000) {
                    switch (address & 0x3) {
                        // The outer value is doubled, so a written 3 starts at 16 KiB bank 6.
                        case 0x1 -> ntOuterBank = (value & 0x3f) * 2;
                        // Only these four nibble values shrink the mask; every other value
                        // restores all five bits.
                        case 0x2 -> ntBankMask = switch (value & 0xf) {
                            case 0x8 -> 0xF;
                            case 0xC -> 0x7;
                            case 0xE -> 0x3;
                            case 0xF -> 0x1;
                            default -> 0x1F;
                        };
                        case 0x3 -> ntSwapped = (value & 0x10) != 0;
                    }
                }
                return;
            }
            case 3 -> {
                if (address == 0x2080) {
                    romBank = value & 0x3;
                    return;
                }
                // Writes with bit 7 set are ignored; otherwise bit 1 picks the outer 64 KiB block.
                if (address == 0x6000 && (value & 0x80) == 0) {
                    lasamaOuterBank = (value >> 1) & 0x1;
                    return;
                }
                return;
            }
            case 2 -> {
                if (address == 0x2000) {
                    // The full written value is kept and is only reduced by the modulo in
                    // readSwitchableRom.
                    romBank = value;
                    return;
                }
                return;
            }
            // Id 0 leaves the switch and continues to the licensed mapper checks below; other
            // unknown ids are dropped.
            case 0 -> {
            }
            default -> {
                return;
            }
        }
        if (cartridge.hasSintax()) {
            // Every write reaches the Sintax registers first. Only the checks below also update
            // RAM enable and RAM bank, and addresses matching 0x5010 under mask 0xF0F0 (for
            // example 0x5A1F) are left to the Sintax registers alone.
            sintaxRegisters.write(address, value);
            if (address < 0x2000) {
                ramEnabled = (value & 0xF) == 0xA;
                return;
            }
            if (address >= 0x4000 && address < 0x6000 && (address & 0xF0F0) != 0x5010) {
                ramBank = value & 0xF;
                return;
            }
            return;
        }
        if (cartridge.hasSachenMmc1()) {
            if (address >= 0x2000 && address < 0x4000) {
                romBank = value == 0 ? 1 : value;
                return;
            }
            // The base and mask registers only accept writes while romBank has both 0x30 bits set.
            // Writes at 0x6000 and above are ignored.
            if ((romBank & 0x30) != 0x30) {
                return;
            }
            if (address < 0x2000) {
                sachenBaseBank = value;
            } else if (address < 0x6000) {
                sachenBankMask = value;
            }
            return;
        }
        if (cartridge.hasWisdomTree()) {
            // The bank comes from the low byte of the written address; the value is not used.
            romBank = address & 0xff;
            return;
        }
        if (cartridge.hasMbc1CompatibleBanking()) {
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            } else if (address < 0x4000) {
                romBank = value & 0x1F;
            } else if (address < 0x6000) {
                ramBank = value & 0x03;
                // One write sets both the RAM bank and the upper ROM bank bits; mbc1Mode later
                // decides which of them takes effect.
                mbc1HighBits = value & 0x03;
            } else {
                mbc1Mode = value & 0x01;
            }
            return;
        }
        if (cartridge.hasMbc2()) {
            if (address < 0x4000) {
                // Address bit 8 chooses the register: clear enables RAM, set writes a 4-bit ROM
                // bank. Writes at 0x4000 and above do nothing.
                if ((address & 0x0100) == 0) {
                    ramEnabled = (value & 0x0F) == 0x0A;
                } else {
                    romBank = value & 0x0F;
                    if (romBank == 0) {
                        romBank = 1;
                    }
                }
            }
            return;
        }
        if (cartridge.hasHuc1()) {
            if (address < 0x2000) {
                // HuC1 never touches ramEnabled, because its RAM path in readExternalRam and
                // writeExternalRam runs before the enable check.
                huc1Registers.writeSelect(value);
            } else if (address < 0x4000) {
                romBank = value & 0x3F;
            } else if (address < 0x6000) {
                ramBank = value & 0x03;
            }
            return;
        }
        if (cartridge.hasMbc3()) {
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            } else if (address < 0x4000) {
                romBank = value & 0x7F;
                if (romBank == 0) {
                    romBank = 1;
                }
            } else if (address < 0x6000) {
                int select = value & 0x0F;
                // Values 0 to 3 pick a RAM bank and deselect the RTC. Values 0x08 to 0x0C pick a
                // clock register. Values 4 to 7 and 0x0D to 0x0F leave both unchanged.
                if (select <= 0x03) {
                    ramBank = select;
                    rtcRegister = -1;
                } else if (select >= 0x08 && select <= 0x0C) {
                    rtcRegister = select;
                }
            } else {
                latchRtc(value);
            }
            return;
        }
        if (cartridge.hasHuc3()) {
            if (address < 0x2000) {
                huc3Registers.writeSelect(value);
            } else if (address < 0x4000) {
                romBank = value & 0x7F;
            } else if (address < 0x6000) {
                ramBank = value & 0x03;
            }
            return;
        }
        // These two cartridge types only react to the RAM enable register; they have no bank
        // registers.
        if (cartridge.getCartridgeType() == 0x08 || cartridge.getCartridgeType() == 0x09) {
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            }
            return;
        }
        if (cartridge.hasMbc7()) {
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            } else if (address < 0x3000) {
                // The bank has 9 bits: 0x2000 to 0x2FFF writes the low byte, and 0x3000 to 0x3FFF
                // writes bit 8. For example, 0x05 with bit 8 already set gives 0x105.
                romBank = (romBank & 0x100) | (value & 0xFF);
            } else if (address < 0x4000) {
                romBank = ((value & 0x01) << 8) | (romBank & 0xFF);
            } else if (address < 0x6000) {
                // The sensor registers are reachable only after exactly 0x40 is written here.
                mbc7SensorEnabled = (value & 0xFF) == 0x40;
            }
            return;
        }
        if (!cartridge.hasMbc5() && !cartridge.hasGameBoyCamera()) {
            return;
        }
        if (address < 0x2000) {
            ramEnabled = (value & 0x0F) == 0x0A;
        } else if (address < 0x3000) {
            romBank = (romBank & 0x100) | (value & 0xFF);
        } else if (address < 0x4000) {
            romBank = ((value & 0x01) << 8) | (romBank & 0xFF);
        } else if (address < 0x6000) {
            if (cartridge.hasGameBoyCamera()) {
                // Bit 4 switches the RAM window to the camera registers; the low nibble still sets
                // the RAM bank.
                pocketCameraRegistersSelected = (value & 0x10) != 0;
                ramBank = value & 0x0F;
            } else {
                ramBank = value & mbc5RamBankMask();
            }
        }
    }

    private int readWisdomTree(int address) {
        // This board uses 32 KiB banks, and both ROM windows pass their raw address (0 to 0x7FFF),
        // so one bank covers the whole ROM area.
        int bankCount = Math.max(1, cartridge.getRomLength() / 0x8000);
        return cartridge.readRom(Math.floorMod(romBank, bankCount) * 0x8000 + address);
    }

    private int readSachen(int address) {
        int selectableBank = address < 0x4000 ? 0 : romBank;
        // Bits inside the mask come from the base register, and the rest come from the selected
        // bank (0 for the lower window). For example, mask 0x30, base 0x10 and romBank 0x05 give
        // bank 0x15.
        int bank = ((selectableBank & ~sachenBankMask) | (sachenBankMask & sachenBaseBank)) % Math.max(1, cartridge.getRomLength() / 0x4000);
        int offset = address & 0x3FFF;
        // Only 0x0100 to 0x01FF, the header area of the lower window, is remapped by
        // Cartridge.sachenHeaderAddress.
        if ((address & 0xFF00) == 0x0100) {
            offset = Cartridge.sachenHeaderAddress(offset);
        }
        return cartridge.readRom(bank * 0x4000 + offset);
    }

    int readExternalRam(int address) {
        if (cartridge.hasHuc1()) {
            return huc1Registers.read(address, eram, effectiveRamBank());
        }
        if (cartridge.hasHuc3()) {
            return huc3Registers.read(address, eram, effectiveRamBank());
        }
        if (cartridge.hasTama5()) {
            return tama5Registers.read(address);
        }
        if (cartridge.hasGameBoyCamera() && pocketCameraRegistersSelected) {
            return pocketCameraRegisters.read(address);
        }
        // A selected RTC register stays readable even when RAM is disabled or absent; anything
        // else reads 0xFF.
        if (!ramEnabled || eram.length == 0) {
            if (cartridge.hasRtc() && rtcRegister >= 0x08 && rtcRegister <= 0x0C) {
                return readRtc();
            }
            return 0xFF;
        }
        if (cartridge.hasMbc2()) {
            // Only the low nibble is stored, so the upper nibble reads as 1s; address & 0x1FF
            // repeats the 512 entries across the window.
            return (eram[address & 0x01FF] & 0x0F) | 0xF0;
        }
        if (cartridge.hasMbc7()) {
            return mbc7SensorEnabled ? mbc7Registers.read(address) : 0xFF;
        }
        if (cartridge.hasRtc() && rtcRegister >= 0x08 && rtcRegister <= 0x0C) {
            return readRtc();
        }
        // address is used directly as the offset inside the 8 KiB bank; an index past the end of
        // eram reads 0xFF.
        int index = effectiveRamBank() * 0x2000 + address;
        return index < eram.length ? (eram[index] & 0xFF) : 0xFF;
    }

    void writeExternalRam(int address, int value) {
        if (cartridge.hasHuc1()) {
            huc1Registers.write(address, value, eram, effectiveRamBank());
            return;
        }
        if (cartridge.hasHuc3()) {
            huc3Registers.write(address, value, eram, effectiveRamBank());
            return;
        }
        if (cartridge.hasTama5()) {
            tama5Registers.write(address, value);
            return;
        }
        if (cartridge.hasGameBoyCamera() && pocketCameraRegistersSelected) {
            pocketCameraRegisters.write(address, value);
            return;
        }
        // Unlike reads, RTC writes also need RAM enabled.
        if (!ramEnabled) {
            return;
        }
        if (cartridge.hasMbc2()) {
            eram[address & 0x01FF] = (byte) (value & 0x0F);
            return;
        }
        if (cartridge.hasMbc7()) {
            if (mbc7SensorEnabled) {
                mbc7Registers.write(address, value);
            }
            return;
        }
        if (cartridge.hasRtc() && rtcRegister >= 0x08 && rtcRegister <= 0x0C) {
            writeRtc(value);
            return;
        }
        if (eram.length == 0) {
            return;
        }
        int index = effectiveRamBank() * 0x2000 + address;
        if (index < eram.length) {
            eram[index] = (byte) value;
        }
    }

    byte[] getExternalRamCopy() {
        return Arrays.copyOf(eram, eram.length);
    }

    void loadExternalRam(byte[] data) {
        if (data == null) {
            return;
        }
        // Copies only the overlapping length: short data leaves the tail unchanged, and extra data
        // is ignored.
        System.arraycopy(data, 0, eram, 0, Math.min(data.length, eram.length));
    }

    boolean hasBatteryBackedRam() {
        return cartridge.hasBattery() && eram.length > 0;
    }

    boolean isCgbCapable() {
        return cartridge.isCgb();
    }

    int effectiveRomBank() {
        if (cartridge.hasTama5()) {
            // TAMA5 takes its bank from its own registers instead of romBank.
            return Math.floorMod(tama5Registers.romBank(), Math.max(1, cartridge.getMappedRomBankCount()));
        }
        int bank = romBank;
        if (cartridge.hasMbc1CompatibleBanking()) {
            int lowBankBits = cartridge.isMbc1Multicart() ? 0x0F : 0x1F;
            int bankLow = romBank & lowBankBits;
            // Bank 0 in the low bits becomes 1 before the high bits are added. For example,
            // romBank 0 with high bits 1 gives 0x21, or 0x11 on a multicart with the 4-bit shift.
            if (bankLow == 0) {
                bankLow = 1;
            }
            int shift = cartridge.isMbc1Multicart() ? 4 : 5;
            bank = bankLow | ((mbc1HighBits & 0x03) << shift);
        } else if (cartridge.hasHuc1()) {
            bank &= 0x3F;
        } else if (cartridge.hasMbc3() || cartridge.hasHuc3()) {
            bank &= 0x7F;
            // Only MBC3 remaps bank 0 to 1; HuC3 keeps bank 0.
            if (cartridge.hasMbc3() && bank == 0) {
                bank = 1;
            }
        } else if (cartridge.hasMbc5() || cartridge.hasGameBoyCamera() || cartridge.hasMbc7()) {
            bank &= 0x01FF;
        }
        // Wraps the bank into the mapped bank count. For example, 0x105 with 64 banks gives bank
        // 5; a count of 0 yields bank 0.
        return Math.floorMod(bank, Math.max(1, cartridge.getMappedRomBankCount()));
    }

    int effectiveRamBank() {
        if (cartridge.hasMbc2()) {
            return 0;
        }
        // In MBC1 mode 0 the two high bits serve ROM banking instead, so RAM stays on bank 0.
        if (cartridge.hasMbc1CompatibleBanking() && mbc1Mode == 0) {
            return 0;
        }
        // Wraps the RAM bank into the bank count. For example, ramBank 3 with 2 banks gives bank
        // 1.
        return Math.floorMod(ramBank, Math.max(1, cartridge.getRamBankCount()));
    }

    String debugSummary() {
        return String.format(
                "ROM bank=%d RAM bank=%d RTC=%s RAM=%s save=%s",
                effectiveRomBank(),
                effectiveRamBank(),
                rtcRegister >= 0 ? String.format("%02X", rtcRegister) : "none",
                externalRamStatus(),
                hasBatteryBackedRam() ? "battery" : "none"
        );
    }

    private int lowerRomBank() {
        // The lower window only moves in MBC1 mode 1, where it shows bank high bits << shift, for
        // example 0x20.
        if (!cartridge.hasMbc1CompatibleBanking() || mbc1Mode != 1) {
            return 0;
        }
        int shift = cartridge.isMbc1Multicart() ? 4 : 5;
        return Math.floorMod(mbc1HighBits << shift, Math.max(1, cartridge.getMappedRomBankCount()));
    }

    private void latchRtc(int value) {
        int latch = value & 0xFF;
        // The clock latches only when 0x01 follows a write of 0x00. Every write is remembered to
        // detect that pair.
        if (rtcLatchWrite == 0x00 && latch == 0x01) {
            long seconds = elapsedRtcSeconds();
            latchedRtc[0] = (int) (seconds % 60);
            latchedRtc[1] = (int) ((seconds / 60) % 60);
            latchedRtc[2] = (int) ((seconds / 3600) % 24);
            // The day count saturates at 511, the largest value the 9 day bits hold. For example,
            // 90061 s latches 1 s, 1 min, 1 h, day 1.
            int days = (int) Math.min(511, seconds / 86400);
            latchedRtc[3] = days & 0xFF;
            latchedRtc[4] = (days >> 8) & 0x01;
            rtcLatched = true;
        }
        rtcLatchWrite = latch;
    }

    private int readRtc() {
        int index = rtcRegister - 0x08;
        // Reading before any latch takes a fresh snapshot so the values are current.
        if (!rtcLatched) {
            latchCurrentRtc();
        }
        return latchedRtc[index] & 0xFF;
    }

    private void writeRtc(int value) {
        latchCurrentRtc();
        int index = rtcRegister - 0x08;
        latchedRtc[index] = value & 0xFF;
        // Rebuilds the total time from the masked fields. For example, hours 2 with the rest 0
        // gives 7200 s, which moves the base to now minus 7200.
        long days = ((latchedRtc[4] & 0x01) << 8) | (latchedRtc[3] & 0xFF);
        long seconds = days * 86400L + (latchedRtc[2] & 0x1F) * 3600L
                + (latchedRtc[1] & 0x3F) * 60L + (latchedRtc[0] & 0x3F);
        rtcBaseEpochSeconds = System.currentTimeMillis() / 1000L - seconds;
    }

    private void latchCurrentRtc() {
        // Clears the flag, attempts a latch, then leaves rtcLatchWrite at 0x00 so the next 0x01
        // write latches again.
        rtcLatched = false;
        latchRtc(0x01);
        rtcLatchWrite = 0x00;
    }

    private long elapsedRtcSeconds() {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // A base time in the future yields 0 rather than a negative count.
        return Math.max(0L, nowSeconds - rtcBaseEpochSeconds);
    }

    private String externalRamStatus() {
        if (cartridge.hasHuc1()) {
            return huc1Registers.infraredMode() ? "ir" : "on";
        }
        if (cartridge.hasHuc3()) {
            return "mapped";
        }
        if (cartridge.hasGameBoyCamera() && pocketCameraRegistersSelected) {
            return "camera";
        }
        return ramEnabled ? "on" : "off";
    }

    private int mbc5RamBankMask() {
        int type = cartridge.getCartridgeType();
        // Types 0x1C to 0x1E keep 3 bank bits; others keep 4. For example, 0x0B becomes 0x03.
        return (type >= 0x1C && type <= 0x1E) ? 0x07 : 0x0F;
    }
}
