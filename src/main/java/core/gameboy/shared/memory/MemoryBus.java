/*
 * Maps the CPU's 16-bit address space onto cartridge memory, video and work RAM, OAM, I/O
 * registers and high RAM. read8 and write8 decode each address by range. I/O goes through readIo
 * and writeIo, which either forward to a unit or use the io array that is also handed to the Ppu,
 * timer and serial units. tick advances the units by the cycles the CPU reports, turns their
 * results into IF bits through requestInterrupt and drives HBlank HDMA. The CPU reads IF and IE
 * back through pendingInterrupts and acknowledgeInterrupt.
 */
package core.gameboy.shared.memory;

import core.gameboy.gbc.ColorPaletteRam;
import core.gameboy.gbc.VramBankController;
import core.gameboy.shared.HardwareMode;
import core.gameboy.shared.apu.Apu;
import core.gameboy.shared.cartridge.Cartridge;
import core.gameboy.shared.joypad.Button;
import core.gameboy.shared.ppu.Ppu;

import java.io.Serializable;

/**
 * The 16-bit address space and the units behind it. The CPU reads and writes through read8 and
 * write8 and reports each instruction's cycles through tick, which steps the timer, serial port,
 * OAM DMA, picture and sound units. IF lives in io[0x0F] and IE in its own field.
 */
public final class MemoryBus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IF masks the bus raises itself; the picture unit hands over its masks as the return values
     * that are passed to requestInterrupt.
     */
    public static final int INT_TIMER = 0x04;
    public static final int INT_SERIAL = 0x08;
    public static final int INT_JOYPAD = 0x10;

    private final Cartridge cartridge;
    private final HardwareMode hardwareMode;
    private final CartridgeController cartridgeController;
    private final byte[] vram = new byte[0x2000];
    private final VramBankController vramBanks = new VramBankController(vram);
    private final ColorPaletteRam colorPaletteRam = new ColorPaletteRam();
    /**
     * Eight 4 KiB banks: bank 0 is fixed, and wramBank selects one of banks 1 to 7.
     */
    private final byte[] wram = new byte[0x8000];
    private final byte[] oam = new byte[0xA0];
    /**
     * Backing store for 0xFF00-0xFF7F indexed by address & 0x7F, with IF at index 0x0F.
     */
    private final byte[] io = new byte[0x80];
    private final byte[] hram = new byte[0x7F];
    private final Ppu ppu;
    private final Apu apu = new Apu();
    private final TimerUnit timer = new TimerUnit();
    private final SerialUnit serial = new SerialUnit();
    private final JoypadUnit joypad = new JoypadUnit();
    private final DmaUnit dma = new DmaUnit();
    private final StringBuilder serialOutput = new StringBuilder();

    /**
     * IE at 0xFFFF, kept as the full byte written.
     */
    private int interruptEnable;
    private int wramBank = 1;
    private boolean doubleSpeed;
    private boolean speedSwitchArmed;
    /**
     * HDMA addresses stay 16-byte aligned, and the destination is an offset within the 8 KiB VRAM
     * bank.
     */
    private int hdmaSource;
    private int hdmaDestination;
    private int hdmaBlocksLeft;
    private boolean hdmaActive;
    private boolean audioEnabled;
    /**
     * Cycles counted at the base clock, which in double speed runs at half the CPU rate.
     */
    private long baseClockCycles;
    /**
     * Odd CPU cycle left over in double speed, carried into the next tick so that no half cycle is
     * lost.
     */
    private int halfCycleCarry;

    public MemoryBus(Cartridge cartridge, HardwareMode hardwareMode) {
        this.cartridge = cartridge;
        this.hardwareMode = hardwareMode;
        this.cartridgeController = new CartridgeController(cartridge);
        // The Ppu gets the same vram, oam and io arrays, so it sees CPU writes to them directly.
        this.ppu = new Ppu(vram, oam, io, hardwareMode, vramBanks, colorPaletteRam);
        applyPostBootState();
    }

    /**
     * I/O as the boot ROM leaves it, since no boot ROM runs here.
     */
    private void applyPostBootState() {
        // Every I/O register not set below reads 0xFF; sound registers are set through apu.write
        // because writeIo routes 0xFF10-0xFF3F to the Apu instead of io.
        java.util.Arrays.fill(io, (byte) 0xFF);
        io[0x00] = (byte) 0xCF;
        io[0x01] = 0x00;
        io[0x02] = (byte) 0x7E;
        timer.reset(io);
        io[0x0F] = (byte) 0xE1;
        apu.write(0xFF10, 0x80);
        apu.write(0xFF11, 0xBF);
        apu.write(0xFF12, 0xF3);
        apu.write(0xFF16, 0x3F);
        apu.write(0xFF1A, 0x7F);
        apu.write(0xFF1C, 0x9F);
        io[0x40] = (byte) 0x91;
        io[0x41] = (byte) 0x85;
        io[0x42] = 0x00;
        io[0x43] = 0x00;
        io[0x44] = 0x00;
        io[0x45] = 0x00;
        io[0x47] = (byte) 0xFC;
        io[0x4A] = 0x00;
        io[0x4B] = 0x00;
    }

    public HardwareMode getHardwareMode() {
        return hardwareMode;
    }

    public Cartridge getCartridge() {
        return cartridge;
    }

    public Ppu getPpu() {
        return ppu;
    }

    public int read8(int address) {
        // Masking wraps any int into range. VRAM reads give 0xFF while the PPU blocks access, and
        // OAM reads need both the PPU and the OAM DMA unit to allow it.
        address &= 0xFFFF;
        if (address < 0x4000) {
            return cartridgeController.readLowerRom(address);
        }
        if (address < 0x8000) {
            return cartridgeController.readSwitchableRom(address);
        }
        if (address < 0xA000) {
            return ppu.canAccessVram() ? vramBanks.selectedBankData()[address - 0x8000] & 0xFF : 0xFF;
        }
        if (address < 0xC000) {
            return cartridgeController.readExternalRam(address - 0xA000);
        }
        if (address < 0xFE00) {
            return wram[wramIndex(address)] & 0xFF;
        }
        if (address < 0xFEA0) {
            return ppu.canAccessOam() && dma.canAccessOam() ? oam[address - 0xFE00] & 0xFF : 0xFF;
        }
        if (address < 0xFF00) {
            // 0xFEA0-0xFEFF always reads 0xFF.
            return 0xFF;
        }
        if (address < 0xFF80) {
            return readIo(address & 0x7F);
        }
        if (address < 0xFFFF) {
            return hram[address - 0xFF80] & 0xFF;
        }
        // 0xFFFF returns IE with all eight bits as written.
        return interruptEnable;
    }

    public void write8(int address, int value) {
        address &= 0xFFFF;
        value &= 0xFF;
        if (address < 0x8000) {
            // Writes below 0x8000 go to the cartridge controller's writeControl; ROM data is not
            // stored here.
            cartridgeController.writeControl(address, value);
        } else if (address < 0xA000) {
            // A blocked VRAM or OAM write is dropped, not delayed.
            if (ppu.canAccessVram()) {
                vramBanks.selectedBankData()[address - 0x8000] = (byte) value;
            }
        } else if (address < 0xC000) {
            cartridgeController.writeExternalRam(address - 0xA000, value);
        } else if (address < 0xFE00) {
            wram[wramIndex(address)] = (byte) value;
        } else if (address < 0xFEA0) {
            if (ppu.canAccessOam() && dma.canAccessOam()) {
                oam[address - 0xFE00] = (byte) value;
            }
        } else if (address < 0xFF00) {
            // Unusable area: writes are dropped.
        } else if (address < 0xFF80) {
            writeIo(address & 0x7F, value);
        } else if (address < 0xFFFF) {
            hram[address - 0xFF80] = (byte) value;
        } else {
            interruptEnable = value;
        }
    }

    /**
     * C000-CFFF is bank 0, D000-DFFF the bank SVBK picks (1-7 on the Color machine, always 1
     * otherwise), and E000-FDFF echoes C000-DDFF.
     */
    private int wramIndex(int address) {
        // The 0x1FFF mask folds the echo area onto work RAM: 0xE123 gives offset 0x0123 in bank 0,
        // and 0xD456 with bank 3 gives 3 * 0x1000 + 0x456 = 0x3456.
        int offset = (address - 0xC000) & 0x1FFF;
        if (offset < 0x1000) {
            return offset;
        }
        return wramBank * 0x1000 + offset - 0x1000;
    }

    private boolean cgb() {
        return hardwareMode == HardwareMode.CGB;
    }

    private int readIo(int register) {
        // Sound registers are read from the Apu; the cases below add bits that read as 1, or
        // return 0xFF for Color-only registers on the other machine.
        if (register >= 0x10 && register < 0x40) {
            return apu.read(0xFF00 | register);
        }
        switch (register) {
            case 0x00:
                return joypad.read(io[0x00] & 0xFF);
            case 0x02:
                return (io[0x02] & 0xFF) | (cgb() ? 0x7C : 0x7E);
            case 0x0F:
                // The top three IF bits always read as 1, so the boot value 0xE1 and a stored 0x01
                // both read 0xE1.
                return (io[0x0F] & 0x1F) | 0xE0;
            case 0x41:
                return (io[0x41] & 0x7F) | 0x80;
            case 0x4D:
                // Bit 7 shows double speed and bit 0 an armed switch; all other bits read as 1.
                return cgb() ? 0x7E | (doubleSpeed ? 0x80 : 0) | (speedSwitchArmed ? 1 : 0) : 0xFF;
            case 0x4F:
                return cgb() ? vramBanks.readVbk() : 0xFF;
            case 0x51: case 0x52: case 0x53: case 0x54:
                return 0xFF;
            case 0x55:
                if (!cgb()) {
                    return 0xFF;
                }
                // Bit 7 clear while an HBlank transfer runs; the low bits count blocks left minus
                // one.
                return hdmaActive ? (hdmaBlocksLeft - 1) & 0x7F : 0xFF;
            case 0x68: case 0x69: case 0x6A: case 0x6B:
                return cgb() ? colorPaletteRam.read(register) : 0xFF;
            case 0x70:
                return cgb() ? 0xF8 | wramBank : 0xFF;
            default:
                return io[register] & 0xFF;
        }
    }

    private void writeIo(int register, int value) {
        if (register >= 0x10 && register < 0x40) {
            apu.write(0xFF00 | register, value);
            return;
        }
        switch (register) {
            case 0x00 -> io[0x00] = (byte) joypad.writeSelect(io[0x00] & 0xFF, value);
            case 0x02 -> serial.writeControl(io, value);
            // The written value is not passed on; any write to DIV calls timer.writeDiv.
            case 0x04 -> timer.writeDiv(io);
            case 0x05 -> timer.writeTima(io, value);
            case 0x06 -> timer.writeTma(io, value);
            case 0x07 -> timer.writeTac(io, value);
            // IF is stored with only its five interrupt bits.
            case 0x0F -> io[0x0F] = (byte) (value & 0x1F);
            // Each of these PPU writes returns an interrupt mask, and requestInterrupt ignores 0.
            case 0x40 -> requestInterrupt(ppu.writeLcdc(value));
            case 0x41 -> requestInterrupt(ppu.writeStat(value));
            case 0x44 -> {
                // LY is read-only.
            }
            case 0x45 -> requestInterrupt(ppu.writeLyc(value));
            case 0x46 -> {
                // The page is also kept in io, so reads of 0xFF46 return the last value written.
                io[0x46] = (byte) value;
                dma.start(value);
            }
            case 0x4D -> {
                if (cgb()) {
                    speedSwitchArmed = (value & 0x01) != 0;
                }
            }
            case 0x4F -> {
                if (cgb()) {
                    vramBanks.writeVbk(value);
                }
            }
            // HDMA1-4 read back 0xFF. Writing 0xC1 to 0xFF51 and 0x23 to 0xFF52 gives source
            // 0xC120, and the destination high byte keeps 5 bits.
            case 0x51 -> hdmaSource = (value << 8) | (hdmaSource & 0xF0);
            case 0x52 -> hdmaSource = (hdmaSource & 0xFF00) | (value & 0xF0);
            case 0x53 -> hdmaDestination = ((value & 0x1F) << 8) | (hdmaDestination & 0xF0);
            case 0x54 -> hdmaDestination = (hdmaDestination & 0x1F00) | (value & 0xF0);
            case 0x55 -> writeHdmaControl(value);
            case 0x68, 0x69, 0x6A, 0x6B -> {
                if (cgb()) {
                    colorPaletteRam.write(register, value);
                }
            }
            case 0x70 -> {
                if (cgb()) {
                    // Bank 0 selects bank 1.
                    wramBank = Math.max(1, value & 0x07);
                }
            }
            default -> io[register] = (byte) value;
        }
    }

    /**
     * Bit 7 clear copies every block at once (or stops a running HBlank transfer); bit 7 set copies
     * one 16-byte block at each HBlank.
     */
    private void writeHdmaControl(int value) {
        if (!cgb()) {
            return;
        }
        // The length is the low 7 bits plus one, in 16-byte blocks: 0x83 asks for 4 blocks (64
        // bytes), one per HBlank.
        int blocks = (value & 0x7F) + 1;
        if ((value & 0x80) == 0) {
            // Clearing bit 7 while an HBlank transfer runs cancels it without copying anything
            // further.
            if (hdmaActive) {
                hdmaActive = false;
                return;
            }
            // A general transfer copies every block within this one write.
            for (int i = 0; i < blocks; i++) {
                copyHdmaBlock();
            }
            hdmaBlocksLeft = 0;
            return;
        }
        hdmaBlocksLeft = blocks;
        hdmaActive = true;
    }

    private void copyHdmaBlock() {
        // The destination wraps inside the selected VRAM bank without the PPU lock, while the
        // source goes through read8; both move on 16 bytes so the next block continues where this
        // one stopped.
        byte[] target = vramBanks.selectedBankData();
        for (int i = 0; i < 16; i++) {
            target[(hdmaDestination + i) & 0x1FFF] = (byte) read8(hdmaSource + i);
        }
        hdmaSource = (hdmaSource + 16) & 0xFFFF;
        hdmaDestination = (hdmaDestination + 16) & 0x1FFF;
    }

    /**
     * Steps every unit by one instruction's CPU cycles. The timer, serial port and OAM DMA run at
     * CPU speed; the picture and sound units, and the base clock, run at half of it in double
     * speed.
     */
    public void tick(int cpuCycles) {
        // 12 CPU cycles give 6 base cycles; an odd total leaves 1 in halfCycleCarry for the next
        // tick.
        int baseCycles = cpuCycles;
        if (doubleSpeed) {
            halfCycleCarry += cpuCycles;
            baseCycles = halfCycleCarry >> 1;
            halfCycleCarry &= 1;
        }
        baseClockCycles += baseCycles;
        // Timer and serial see the full CPU cycle count and return true to request their
        // interrupt.
        if (timer.tick(cpuCycles, io)) {
            requestInterrupt(INT_TIMER);
        }
        if (serial.tick(cpuCycles, io, serialOutput)) {
            requestInterrupt(INT_SERIAL);
        }
        dma.tick(cpuCycles, this::readDmaSource, oam);
        // The mode is sampled before and after the PPU tick, so an HBlank block is copied only on
        // entry to mode 0 on a visible line, not on every tick spent in HBlank.
        int modeBefore = ppu.readMode();
        requestInterrupt(ppu.tick(baseCycles));
        if (hdmaActive && modeBefore != 0 && ppu.readMode() == 0 && ppu.readLy() < Ppu.HEIGHT) {
            copyHdmaBlock();
            if (--hdmaBlocksLeft <= 0) {
                hdmaActive = false;
            }
        }
        // While audio is off the Apu is not ticked at all, so no samples build up.
        if (audioEnabled) {
            apu.tick(baseCycles);
        }
    }

    /**
     * OAM DMA sees memory without the OAM and VRAM locks; sources from 0xE000 up read the echoed
     * work RAM.
     */
    private int readDmaSource(int address) {
        // Subtracting 0x2000 folds 0xE000 and above onto work RAM; VRAM is read directly to bypass
        // the PPU lock, and every other range goes through read8.
        if (address >= 0xE000) {
            return wram[wramIndex(address - 0x2000)] & 0xFF;
        }
        if (address >= 0x8000 && address < 0xA000) {
            return vramBanks.selectedBankData()[address - 0x8000] & 0xFF;
        }
        return read8(address);
    }

    public void requestInterrupt(int mask) {
        // Zero is ignored so unit results can be passed straight in, and the result stays within
        // the five IF bits.
        if (mask != 0) {
            io[0x0F] = (byte) ((io[0x0F] | mask) & 0x1F);
        }
    }

    /**
     * Interrupts both requested in IF and enabled in IE.
     */
    public int pendingInterrupts() {
        return io[0x0F] & interruptEnable & 0x1F;
    }

    public int requestedInterrupts() {
        return io[0x0F] & 0x1F;
    }

    public void acknowledgeInterrupt(int mask) {
        // Clears only the given IF bits and leaves the others requested.
        io[0x0F] = (byte) (io[0x0F] & ~mask & 0x1F);
    }

    /**
     * STOP with KEY1 armed on the Color machine toggles the speed instead of stopping. Returns
     * whether it did.
     */
    public boolean trySpeedSwitch() {
        // A switch also resets DIV and disarms KEY1, so the next STOP really stops unless KEY1 is
        // armed again.
        if (!cgb() || !speedSwitchArmed) {
            return false;
        }
        doubleSpeed = !doubleSpeed;
        speedSwitchArmed = false;
        timer.writeDiv(io);
        return true;
    }

    public boolean isDoubleSpeed() {
        return doubleSpeed;
    }

    public long getBaseClockCycles() {
        return baseClockCycles;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        if (!audioEnabled) {
            // Disabling drains the pending samples and discards them, so re-enabling does not
            // start with old audio.
            apu.drainPcm16();
        }
    }

    /**
     * 16-bit little-endian stereo PCM at Apu.SAMPLE_RATE made since the last call.
     */
    public byte[] drainAudioPcm16() {
        return apu.drainPcm16();
    }

    public void pressButton(Button button) {
        if (joypad.press(button, io[0x00] & 0xFF)) {
            requestInterrupt(INT_JOYPAD);
        }
    }

    public void releaseButton(Button button) {
        joypad.release(button);
    }

    public boolean hasBatteryBackedRam() {
        return cartridgeController.hasBatteryBackedRam();
    }

    public byte[] getExternalRamCopy() {
        return cartridgeController.getExternalRamCopy();
    }

    public void loadExternalRam(byte[] data) {
        cartridgeController.loadExternalRam(data);
    }

    public String getSerialOutput() {
        return serialOutput.toString();
    }

    public int debugReadVramByte(int bank, int offset) {
        // The offset wraps within 8 KiB, and bank goes to bankData as given.
        return vramBanks.bankData(bank)[offset & 0x1FFF] & 0xFF;
    }

    public String debugSummary() {
        // IF and STAT go through readIo so that their read-as-1 bits show; only bit 0 of VBK is
        // printed.
        return String.format(
            "IE=%02X IF=%02X LCDC=%02X STAT=%02X LY=%02X DIV=%02X TIMA=%02X TAC=%02X speed=%s WRAM bank=%d VRAM bank=%d%n%s",
            interruptEnable, readIo(0x0F), io[0x40] & 0xFF, readIo(0x41), io[0x44] & 0xFF,
            io[0x04] & 0xFF, io[0x05] & 0xFF, io[0x07] & 0xFF, doubleSpeed ? "double" : "normal",
            wramBank, vramBanks.readVbk() & 1, cartridgeController.debugSummary());
    }
}
