/*
 * Emulates the Disk System RAM adapter behind the Mapper interface. cpuRead and cpuWrite decode
 * the memory areas and the register window. clockExpansionAudio advances the timer, the drive and
 * the sound by one CPU cycle at a time, and the FdsDiskControl methods change sides. The drive
 * reads from rawSides, which are copies of each image side rebuilt with gaps, start marks and CRCs
 * at construction, so writes land in those copies. reset clears memory and registers but keeps the
 * inserted side and the auto-cycling state.
 */
package core.nes.fds;

import core.nes.apu.ExpansionAudioSource;
import core.nes.cartridge.Mirroring;
import core.nes.mapper.Mapper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The RAM adapter: 32 KiB of PRG RAM at $6000-$DFFF, the BIOS at $E000, 8 KiB of CHR RAM, the
 * timer IRQ and disk drive registers at $4020-$4033 and the wavetable sound at $4040-$408A. The
 * drive streams each side with its gaps, start marks and CRC bytes, one byte every 150 cycles.
 */
final class FdsMapper implements Mapper, FdsDiskControl, ExpansionAudioSource {
    private static final int BYTE_CYCLES = 150;
    private static final int SPIN_UP_CYCLES = 50_000;
    /**
     * Gap lengths are given in bits and divided by 8: 28,300 bits give 3,537 zero bytes of
     * lead-in, and 976 bits give 122 zero bytes after each block.
     */
    private static final int LEAD_IN_GAP_BYTES = 28_300 / 8;
    private static final int BLOCK_GAP_BYTES = 976 / 8;
    /**
     * 2,293,137 cycles pass before an auto eject, and the same span again before the next side
     * goes in.
     */
    private static final int AUTO_CYCLE_CYCLES = 77 * 29_781;
    /**
     * The counter change for each 3-bit mod table entry. Entry 4 is not added; clockSound resets
     * the counter to 0 for it instead.
     */
    private static final int[] MOD_STEPS = {0, 1, 2, 4, 0, -4, -2, -1};

    private final byte[] bios;
    private final byte[] prgRam = new byte[0x8000];
    private final byte[] chrRam = new byte[0x2000];
    private final FdsDiskImage image;
    /**
     * One drive-format copy per image side, indexed like the image. The drive reads and writes
     * only these copies.
     */
    private final byte[][] rawSides;

    private int side;
    private boolean inserted = true;
    private boolean autoCycling;
    /**
     * -1 means no countdown is running; clockAutoCycling acts only while a countdown is above 0.
     */
    private int autoEjectCountdown = -1;
    private int autoInsertCountdown = -1;

    private int timerReload;
    private int timerCounter;
    private boolean timerRepeat;
    private boolean timerEnabled;
    private boolean timerIrq;
    private boolean diskRegistersEnabled = true;
    private boolean soundRegistersEnabled = true;

    private boolean motorOn;
    private boolean resetTransfer;
    private boolean readMode = true;
    private boolean horizontalMirroring;
    private boolean diskReady;
    private boolean diskIrqEnabled;
    private boolean diskIrq;
    private boolean transferComplete;
    private boolean scanning;
    /**
     * While true, the next drive clock with the motor on starts a fresh pass: a spin-up delay,
     * then a restart from position 0.
     */
    private boolean endOfHead = true;
    private boolean gapEnded;
    private int diskPosition;
    /**
     * Cycles left before the next byte is handled. It covers both the spin-up and the wait between
     * bytes.
     */
    private int delay;
    private int readData;
    private int writeData;
    private int externalPort;

    private final int[] waveTable = new int[64];
    private final int[] modTable = new int[64];
    private boolean waveWriteEnabled;
    private int masterVolume;
    private int waveFrequency;
    private boolean waveHalted;
    private boolean envelopesHalted;
    private int waveAccumulator;
    private int wavePosition;
    private int modFrequency;
    private boolean modHalted;
    private int modAccumulator;
    private int modPosition;
    private int modCounter;
    private int envelopeSpeed = 0xE8;
    /**
     * Each envelope array holds the gain, speed, mode bits and tick counter at indexes 0 to 3.
     */
    private final int[] volumeEnvelope = new int[4];
    private final int[] modEnvelope = new int[4];
    private int waveOutput;

    FdsMapper(FdsDiskImage image, byte[] bios) {
        this.image = image;
        this.bios = bios.clone();
        this.rawSides = new byte[image.sideCount()][];
        for (int index = 0; index < rawSides.length; index++) {
            // Every side is converted once here. Each converted side is at least SIDE_SIZE plus
            // the lead-in long.
            rawSides[index] = withGaps(image.side(index));
        }
        // reset supplies the power-on register state, including horizontal mirroring, which the
        // field defaults leave false.
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        // Addresses from $E000 up read the BIOS. cpuWrite drops writes there, so the BIOS behaves
        // as ROM.
        if (addr >= 0xE000) {
            return bios[addr - 0xE000] & 0xFF;
        }
        // $6000-$DFFF is the 32 KiB PRG RAM: $DFFF - $6000 + 1 = $8000.
        if (addr >= 0x6000) {
            return prgRam[addr - 0x6000] & 0xFF;
        }
        if (addr >= 0x4040 && addr < 0x4080) {
            // Wave entries hold 6 bits, and bit 6 is forced on in the value read back.
            return waveTable[addr - 0x4040] | 0x40;
        }
        switch (addr) {
            case 0x4030 -> {
                // Bit 0 is the timer IRQ, bit 1 a finished byte transfer and bit 3 the mirroring.
                // The read acknowledges both IRQs and the transfer flag.
                int value = (timerIrq ? 0x01 : 0) | (transferComplete ? 0x02 : 0) | (horizontalMirroring ? 0x08 : 0);
                transferComplete = false;
                timerIrq = false;
                diskIrq = false;
                return value;
            }
            case 0x4031 -> {
                transferComplete = false;
                diskIrq = false;
                return readData;
            }
            case 0x4032 -> {
                // Bits 0 and 2 are set when no disk is in. Bit 1 is set unless a disk is in and
                // the head is scanning. An inserted, scanning disk reads $40 and an ejected one
                // reads $47.
                return 0x40 | (inserted ? 0 : 0x01) | (!inserted || !scanning ? 0x02 : 0) | (inserted ? 0 : 0x04);
            }
            case 0x4033 -> {
                // Bit 7 set: battery good.
                return 0x80 | (externalPort & 0x7F);
            }
            case 0x4090 -> {
                return volumeEnvelope[0] | 0x40;
            }
            case 0x4092 -> {
                return modEnvelope[0] | 0x40;
            }
            // Any other address, such as the write-only sound registers, reads as 0.
            default -> {
                return 0;
            }
        }
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        if (addr >= 0xE000) {
            return;
        }
        if (addr >= 0x6000) {
            prgRam[addr - 0x6000] = (byte) data;
            return;
        }
        // Sound writes stop here even while bit 1 of $4023 turns them off, so they never fall
        // through to the disk registers.
        if (addr >= 0x4040 && addr <= 0x408A) {
            if (soundRegistersEnabled) {
                writeSound(addr, data);
            }
            return;
        }
        // With the disk registers off, writes to $4024-$4026 are dropped. $4020-$4023 still apply,
        // but $4022 cannot turn the timer on.
        if (!diskRegistersEnabled && addr >= 0x4024 && addr <= 0x4026) {
            return;
        }
        switch (addr) {
            // The 16-bit reload comes from two writes: $34 to $4020 and then $12 to $4021 give
            // $1234.
            case 0x4020 -> timerReload = (timerReload & 0xFF00) | data;
            case 0x4021 -> timerReload = (timerReload & 0x00FF) | (data << 8);
            case 0x4022 -> {
                timerRepeat = (data & 0x01) != 0;
                // Turning the timer on loads the counter from the reload, so the reload must be
                // written first. Turning it off acknowledges a pending timer IRQ.
                timerEnabled = (data & 0x02) != 0 && diskRegistersEnabled;
                if (timerEnabled) {
                    timerCounter = timerReload;
                } else {
                    timerIrq = false;
                }
            }
            case 0x4023 -> {
                // Clearing bit 0 stops the timer and acknowledges both IRQs.
                diskRegistersEnabled = (data & 0x01) != 0;
                soundRegistersEnabled = (data & 0x02) != 0;
                if (!diskRegistersEnabled) {
                    timerEnabled = false;
                    timerIrq = false;
                    diskIrq = false;
                }
            }
            case 0x4024 -> {
                writeData = data;
                transferComplete = false;
                diskIrq = false;
            }
            case 0x4025 -> {
                // Bit 0 is the motor, bit 1 holds the transfer reset, bit 2 selects read (set) or
                // write (clear), bit 3 mirroring, bit 6 lets data pass the gap and bit 7 enables
                // the byte IRQ. Any write acknowledges the disk IRQ.
                motorOn = (data & 0x01) != 0;
                resetTransfer = (data & 0x02) != 0;
                readMode = (data & 0x04) != 0;
                horizontalMirroring = (data & 0x08) != 0;
                diskReady = (data & 0x40) != 0;
                diskIrqEnabled = (data & 0x80) != 0;
                diskIrq = false;
            }
            case 0x4026 -> externalPort = data;
            default -> {
            }
        }
    }

    @Override
    public int ppuRead(int address) {
        // CHR RAM is 8 KiB, so PPU addresses are folded to 13 bits.
        return chrRam[address & 0x1FFF] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        chrRam[address & 0x1FFF] = (byte) value;
    }

    @Override
    public Mirroring getMirroring() {
        return horizontalMirroring ? Mirroring.HORIZONTAL : Mirroring.VERTICAL;
    }

    @Override
    public void reset() {
        Arrays.fill(prgRam, (byte) 0);
        Arrays.fill(chrRam, (byte) 0);
        timerReload = 0;
        timerCounter = 0;
        timerRepeat = false;
        timerEnabled = false;
        timerIrq = false;
        diskRegistersEnabled = true;
        soundRegistersEnabled = true;
        motorOn = false;
        resetTransfer = false;
        readMode = true;
        horizontalMirroring = true;
        diskReady = false;
        diskIrqEnabled = false;
        diskIrq = false;
        transferComplete = false;
        scanning = false;
        endOfHead = true;
        gapEnded = false;
        diskPosition = 0;
        delay = 0;
        readData = 0;
        writeData = 0;
        externalPort = 0;
        Arrays.fill(waveTable, 0);
        Arrays.fill(modTable, 0);
        waveWriteEnabled = false;
        masterVolume = 0;
        waveFrequency = 0;
        waveHalted = true;
        envelopesHalted = true;
        waveAccumulator = 0;
        wavePosition = 0;
        modFrequency = 0;
        modHalted = true;
        modAccumulator = 0;
        modPosition = 0;
        modCounter = 0;
        envelopeSpeed = 0xE8;
        Arrays.fill(volumeEnvelope, 0);
        Arrays.fill(modEnvelope, 0);
        waveOutput = 0;
    }

    @Override
    public boolean isIrqAsserted() {
        // The line stays asserted until a status or data read, or a register write, clears the
        // flag that raised it.
        return timerIrq || diskIrq;
    }

    @Override
    public byte[] prgRam() {
        // Returns the live array rather than a copy, so callers both see and make changes.
        return prgRam;
    }

    @Override
    public int sideCount() {
        return rawSides.length;
    }

    @Override
    public int currentSide() {
        return side;
    }

    @Override
    public boolean isDiskInserted() {
        return inserted;
    }

    @Override
    public void insertSide(int sideIndex) {
        if (sideIndex < 0 || sideIndex >= rawSides.length) {
            throw new IllegalArgumentException("Cara FDS inexistente: " + sideIndex);
        }
        side = sideIndex;
        inserted = true;
        // Inserting forces a fresh spin-up on the next motor-on cycle and cancels both
        // auto-cycling countdowns.
        endOfHead = true;
        scanning = false;
        autoEjectCountdown = -1;
        autoInsertCountdown = -1;
    }

    @Override
    public void insertNextSide() {
        // Wraps to side 0 after the last one: with 4 sides, side 3 is followed by side 0.
        insertSide((side + 1) % rawSides.length);
    }

    @Override
    public void ejectDisk() {
        // The side number is kept, and only the eject countdown is cancelled. This lets the insert
        // countdown that clockAutoCycling sets right afterwards still run.
        inserted = false;
        scanning = false;
        autoEjectCountdown = -1;
    }

    @Override
    public void setAutoDiskCyclingEnabled(boolean enabled) {
        autoCycling = enabled;
        if (!enabled) {
            autoEjectCountdown = -1;
            autoInsertCountdown = -1;
        }
    }

    /**
     * The RAM adapter runs off the CPU clock: timer IRQ, drive and sound advance here.
     */
    @Override
    public void clockExpansionAudio(int cpuCycles) {
        // The timer, drive and sound each advance once per cycle, in that order. Auto cycling is
        // stepped once by the whole count after the loop.
        for (int cycle = 0; cycle < cpuCycles; cycle++) {
            clockTimer();
            clockDrive();
            clockSound();
        }
        clockAutoCycling(cpuCycles);
    }

    @Override
    public float expansionAudioOutput() {
        // waveOutput is at most 63 × 32 × 30 / 30 = 2016, so this output stays between 0 and 0.5.
        return waveOutput / 2016f * 0.5f;
    }

    private void clockTimer() {
        if (!timerEnabled) {
            return;
        }
        // At zero the IRQ is raised and the counter reloads, so a reload of N fires every N + 1
        // cycles. A one-shot timer then switches itself off.
        if (timerCounter == 0) {
            timerIrq = true;
            timerCounter = timerReload;
            if (!timerRepeat) {
                timerEnabled = false;
            }
        } else {
            timerCounter--;
        }
    }

    private void clockDrive() {
        // With no disk or no motor, the head is parked, so the next pass starts with a spin-up.
        if (!inserted || !motorOn) {
            endOfHead = true;
            scanning = false;
            return;
        }
        // While the transfer reset bit is held, a drive that has not started scanning waits. One
        // that is already scanning keeps going.
        if (resetTransfer && !scanning) {
            return;
        }
        if (endOfHead) {
            delay = SPIN_UP_CYCLES;
            endOfHead = false;
            diskPosition = 0;
            gapEnded = false;
            return;
        }
        if (delay > 0) {
            delay--;
            return;
        }
        // Reading has started again, so any pending auto eject is dropped.
        scanning = true;
        autoEjectCountdown = -1;
        byte[] raw = rawSides[side];
        boolean raiseIrq = diskIrqEnabled;
        if (readMode) {
            int data = raw[diskPosition] & 0xFF;
            // Dropping diskReady puts the drive back in the gap, so the next nonzero byte is taken
            // as a new start mark.
            if (!diskReady) {
                gapEnded = false;
            } else if (data != 0 && !gapEnded) {
                // The start mark ends the gap; it is not handed to the BIOS.
                gapEnded = true;
                raiseIrq = false;
            }
            // Once the gap has ended, each byte sets readData and transferComplete, and also
            // raises the disk IRQ when that IRQ is enabled.
            if (gapEnded) {
                transferComplete = true;
                readData = data;
                if (raiseIrq) {
                    diskIrq = true;
                }
            }
        } else {
            // In write mode, bytes are stored into the raw side only while diskReady is set. The
            // transfer flag and IRQ are raised either way.
            if (diskReady) {
                raw[diskPosition] = (byte) writeData;
            }
            transferComplete = true;
            if (raiseIrq) {
                diskIrq = true;
            }
        }
        diskPosition++;
        // At the end of the raw side (at least 69,037 bytes), the motor turns off and, with auto
        // cycling on, the eject countdown starts. Otherwise the next byte waits BYTE_CYCLES.
        if (diskPosition >= raw.length) {
            motorOn = false;
            if (autoCycling) {
                autoEjectCountdown = AUTO_CYCLE_CYCLES;
            }
        } else {
            delay = BYTE_CYCLES;
        }
    }

    private void clockAutoCycling(int cycles) {
        if (!autoCycling) {
            return;
        }
        // Countdowns drop by the cycles passed, so one call can overshoot 0. The eject step always
        // comes before the insert step.
        if (autoEjectCountdown > 0) {
            autoEjectCountdown -= cycles;
            if (autoEjectCountdown <= 0) {
                ejectDisk();
                autoInsertCountdown = AUTO_CYCLE_CYCLES;
            }
        } else if (autoInsertCountdown > 0) {
            autoInsertCountdown -= cycles;
            if (autoInsertCountdown <= 0) {
                insertNextSide();
            }
        }
    }

    private void writeSound(int address, int data) {
        if (address < 0x4080) {
            // Wave table bytes are stored only while bit 7 of $4089 is set, keeping their low 6
            // bits.
            if (waveWriteEnabled) {
                waveTable[address - 0x4040] = data & 0x3F;
            }
            return;
        }
        switch (address) {
            case 0x4080 -> writeEnvelope(volumeEnvelope, data);
            // The wave frequency is 12 bits: $34 to $4082 and then $0C to $4083 give $C34.
            case 0x4082 -> waveFrequency = (waveFrequency & 0xF00) | data;
            case 0x4083 -> {
                waveFrequency = (waveFrequency & 0xFF) | ((data & 0x0F) << 8);
                waveHalted = (data & 0x80) != 0;
                envelopesHalted = (data & 0x40) != 0;
                // Halting the wave rewinds it to entry 0 with an empty accumulator.
                if (waveHalted) {
                    wavePosition = 0;
                    waveAccumulator = 0;
                }
            }
            case 0x4084 -> writeEnvelope(modEnvelope, data);
            // Sign-extends the 7-bit value: $3F stays 63, $40 becomes -64 and $7F becomes -1.
            case 0x4085 -> modCounter = ((data & 0x7F) ^ 0x40) - 0x40;
            case 0x4086 -> modFrequency = (modFrequency & 0xF00) | data;
            case 0x4087 -> {
                modFrequency = (modFrequency & 0xFF) | ((data & 0x0F) << 8);
                modHalted = (data & 0x80) != 0;
                if (modHalted) {
                    modAccumulator = 0;
                }
            }
            case 0x4088 -> {
                // The mod table takes writes only while modulation is halted. Each write fills two
                // entries and moves the position on by 2, so 32 writes fill all 64.
                if (modHalted) {
                    modTable[modPosition] = data & 0x07;
                    modTable[(modPosition + 1) & 0x3F] = data & 0x07;
                    modPosition = (modPosition + 2) & 0x3F;
                }
            }
            case 0x4089 -> {
                waveWriteEnabled = (data & 0x80) != 0;
                // The two low bits pick one of the four scales in clockSound.
                masterVolume = data & 0x03;
            }
            case 0x408A -> envelopeSpeed = data;
            default -> {
            }
        }
    }

    /**
     * Envelope as {gain, speed, mode bits, timer}: bit 7 of the write sets the gain directly, bit
     * 6 makes it rise.
     */
    private static void writeEnvelope(int[] envelope, int data) {
        // Bits 0-5 set the speed, bits 6-7 the mode, and the tick counter restarts.
        envelope[1] = data & 0x3F;
        envelope[2] = data & 0xC0;
        envelope[3] = 0;
        if ((data & 0x80) != 0) {
            envelope[0] = data & 0x3F;
        }
    }

    private void clockEnvelope(int[] envelope) {
        // Direct mode (bit 7) or a master speed of zero freezes the envelope.
        if ((envelope[2] & 0x80) != 0 || envelopeSpeed == 0) {
            return;
        }
        envelope[3]++;
        // A step happens every 8 × (speed + 1) × envelopeSpeed cycles. With speed 0 and the
        // default $E8 (232), that is 1,856 cycles.
        if (envelope[3] < 8 * (envelope[1] + 1) * envelopeSpeed) {
            return;
        }
        envelope[3] = 0;
        if ((envelope[2] & 0x40) != 0) {
            // The gain rises no higher than 32 and falls no lower than 0.
            if (envelope[0] < 32) {
                envelope[0]++;
            }
        } else if (envelope[0] > 0) {
            envelope[0]--;
        }
    }

    private void clockSound() {
        // Envelopes step only while both the envelope halt bit and the wave halt bit of $4083 are
        // clear.
        if (!envelopesHalted && !waveHalted) {
            clockEnvelope(volumeEnvelope);
            clockEnvelope(modEnvelope);
        }
        if (!modHalted && modFrequency > 0) {
            modAccumulator += modFrequency;
            // The accumulator passes $10000 once every 65,536 / modFrequency cycles, which is 256
            // cycles for a frequency of $100. Each overflow applies one table step.
            if (modAccumulator >= 0x10000) {
                modAccumulator -= 0x10000;
                int step = modTable[modPosition];
                // Entry 4 resets the counter. Other entries add their step and wrap within -64 to
                // 63, so 63 + 1 becomes -64.
                modCounter = step == 4 ? 0 : ((modCounter + MOD_STEPS[step] + 64) & 0x7F) - 64;
                modPosition = (modPosition + 1) & 0x3F;
            }
        }
        if (waveHalted) {
            waveOutput = 0;
            return;
        }
        // A negative sum of pitch and modulation is clamped to 0, so the wave stalls rather than
        // running backwards.
        int pitch = Math.max(0, waveFrequency + modulation());
        waveAccumulator += pitch;
        if (waveAccumulator >= 0x10000) {
            waveAccumulator -= 0x10000;
            wavePosition = (wavePosition + 1) & 0x3F;
        }
        // The output is recomputed only while wave writes are off. While they are on, the previous
        // waveOutput holds.
        if (!waveWriteEnabled) {
            // A direct envelope write can set the gain up to 63, so it is capped at 32 here.
            int gain = Math.min(32, volumeEnvelope[0]);
            int[] volumeScale = {30, 20, 15, 12};
            // Entry 63, gain 32 and master volume 1 (scale 20) give 63 × 32 × 20 / 30 = 1344.
            waveOutput = waveTable[wavePosition] * gain * volumeScale[masterVolume] / 30;
        }
    }

    /**
     * Pitch change from the mod counter and the mod envelope gain, rounded as the hardware does.
     */
    private int modulation() {
        if (modHalted) {
            return 0;
        }
        // Example: counter 10 and gain 5 give 50. That is 3 with a remainder of 2 after the shift,
        // and rounding raises it to 5. With a wave frequency of 256, 256 × 5 = 1280, and 1280 / 64
        // gives exactly 20.
        int temp = modCounter * modEnvelope[0];
        int remainder = temp & 0x0F;
        temp >>= 4;
        if (remainder > 0 && (temp & 0x80) == 0) {
            temp += modCounter < 0 ? -1 : 2;
        }
        // The scaled value is wrapped into the range -64 to 191.
        if (temp >= 192) {
            temp -= 256;
        } else if (temp < -64) {
            temp += 256;
        }
        temp = waveFrequency * temp;
        remainder = temp & 0x3F;
        temp >>= 6;
        // Rounds to the nearest whole value of the division by 64.
        if (remainder >= 32) {
            temp++;
        }
        return temp;
    }

    /**
     * The side as the drive sees it: a lead-in gap, then each block after a $80 start mark and
     * followed by two CRC bytes and a gap.
     */
    private static byte[] withGaps(byte[] side) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(side.length + 0x2000);
        raw.write(new byte[LEAD_IN_GAP_BYTES], 0, LEAD_IN_GAP_BYTES);
        int position = 0;
        int lastFileSize = 0;
        while (position < side.length) {
            int type = side[position] & 0xFF;
            // Block lengths by type are 56, 2, 16, or 1 plus the size from the latest file header.
            // Any other byte, including the zero fill after the last block, ends the walk.
            int length = switch (type) {
                case 1 -> FdsDiskCatalog.HEADER_BLOCK_SIZE;
                case 2 -> 2;
                case 3 -> FdsDiskCatalog.FILE_HEADER_SIZE;
                case 4 -> 1 + lastFileSize;
                default -> 0;
            };
            // The walk also stops when a block would run past the end of the side.
            if (length == 0 || position + length > side.length) {
                break;
            }
            // The size is read only after this block's length is known, so it applies to the data
            // block that follows.
            if (type == 3) {
                lastFileSize = (side[position + 13] & 0xFF) | ((side[position + 14] & 0xFF) << 8);
            }
            raw.write(0x80);
            raw.write(side, position, length);
            int crc = crc(side, position, length);
            raw.write(crc & 0xFF);
            // The CRC is written low byte first.
            raw.write(crc >>> 8);
            raw.write(new byte[BLOCK_GAP_BYTES], 0, BLOCK_GAP_BYTES);
            position += length;
        }
        byte[] data = raw.toByteArray();
        // A short result is zero-padded to SIDE_SIZE plus the lead-in, which is 69,037 bytes.
        return Arrays.copyOf(data, Math.max(data.length, FdsDiskImage.SIDE_SIZE + LEAD_IN_GAP_BYTES));
    }

    /**
     * The drive's CRC-16 (polynomial $8408, LSB first) over the start mark and block.
     */
    private static int crc(byte[] data, int offset, int length) {
        // Starts from $8000 and feeds in the $80 start mark, the block and then two zero bytes.
        // Each bit enters bit 15 of the register, lowest bit first.
        int crc = 0x8000;
        for (int index = -1; index < length + 2; index++) {
            int value = index < 0 ? 0x80 : index < length ? data[offset + index] & 0xFF : 0;
            for (int bit = 0; bit < 8; bit++) {
                int carry = crc & 1;
                crc = (crc >>> 1) | (((value >>> bit) & 1) << 15);
                if (carry != 0) {
                    crc ^= 0x8408;
                }
            }
        }
        return crc & 0xFFFF;
    }
}
