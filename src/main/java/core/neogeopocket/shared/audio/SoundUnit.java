/*
 * Emulates the sound hardware that the main CPU drives through writeRegister and the shared RAM: a
 * four-channel PSG with separate left and right volume sets, two DACs, and a Z80 that uses this
 * class as its bus. The main loop calls beginFrame, then setFrameCycle with rising cycle numbers,
 * then endFrame. Each step forward runs the Z80 at half the rate, clocks the PSG every 32 main
 * cycles and averages its output into 44.1 kHz stereo samples. Tone periods, noise settings and
 * shared RAM are common to both CPUs, but the Z80 alone drives the PSG ports while it is enabled.
 */
package core.neogeopocket.shared.audio;

import core.mastersystem.cpu.Z80;
import core.mastersystem.cpu.Z80Bus;
import core.neogeopocket.shared.NgpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sound: the T6W28 (an SN76489 with separate left and right volume ports), the two 8-bit DACs and
 * the Z80 at half the main clock with the 4 KiB RAM it shares with the main CPU at 0x7000. NgpClock
 * moves it to each main-CPU cycle through setFrameCycle; output is 16-bit stereo PCM.
 * Main CPU side: 0xA0 right port, 0xA1 left port, 0xA2/0xA3 DAC left/right, 0xB8 sound enable
 * (0x55 on), 0xB9 Z80 enable (0x55 runs it from reset), 0xBA Z80 NMI, 0xBC the shared
 * communication byte. Z80 side: 0x0000-0x0FFF shared RAM, 0x4000 right port, 0x4001 left port,
 * 0x8000 communication byte, a write to 0xC000 interrupts the main CPU, any OUT clears its IRQ.
 */
public final class SoundUnit implements Z80Bus {
    public static final int SHARED_RAM_BASE = 0x7000;
    public static final int SHARED_RAM_SIZE = 0x1000;
    private static final int SAMPLE_RATE = 44_100;
    private static final int CHANNELS = 2;
    /**
     * Main-CPU cycles per PSG tick; advance keeps the leftover cycles in tickRemainder, so none
     * are lost between calls.
     */
    private static final int CYCLES_PER_TICK = 32;
    /**
     * Output level for each 4-bit volume. Index 0 is loudest, and index 15 stays 0, which silences
     * a channel.
     */
    private static final int[] VOLUMES = new int[16];

    static {
        // Each step divides the level by the same factor, so index 0 is 6000, index 1 is (int)
        // 4765.97 = 4765, and each later entry is about 79% of the one before.
        double level = 6000;
        for (int i = 0; i < 15; i++) {
            VOLUMES[i] = (int) level;
            level /= 1.2589254;
        }
    }

    private final byte[] sharedRam = new byte[SHARED_RAM_SIZE];
    private final Z80 z80 = new Z80(this);
    /**
     * Tone periods for channels 0-2 are 10 bits. Channel 3 is the noise channel; port writes never
     * set its period entry, and counter[3] paces the noise.
     */
    private final int[] period = new int[4];
    private final int[] counter = new int[4];
    /**
     * Each channel's square wave as +1 or -1; for the noise channel it only paces the shift
     * register.
     */
    private final int[] output = new int[4];
    private final int[] volumeLeft = new int[4];
    private final int[] volumeRight = new int[4];
    /**
     * Each port keeps its own latched register (channel in bits 2-1, volume flag in bit 0), so a
     * data byte without bit 7 continues the last command written to that same port.
     */
    private int latchLeft;
    private int latchRight;
    private int noiseControl;
    /**
     * 15-bit noise shift register; its bit 0 is the noise output, and every noise-control write
     * reloads it to 0x4000.
     */
    private int noiseShift;
    /**
     * DAC bytes, with 0x80 as the centre level.
     */
    private int dacLeft;
    private int dacRight;
    /**
     * Both registers act only while they hold 0x55: soundEnable mixes the PSG in, and z80Enable
     * runs the Z80.
     */
    private int soundEnable;
    private int z80Enable;
    private int commByte;
    private boolean mainInterruptRequest;
    private boolean audioEnabled = true;
    /**
     * Main-CPU cycle within the current frame up to which the sound hardware has been run.
     */
    private int cyclePosition;
    private int tickRemainder;
    /**
     * Main-CPU cycles still owed to the Z80. It can go negative, because a whole instruction runs
     * even when it overshoots the debt.
     */
    private long z80Debt;
    /**
     * Fractional sample timer: it grows by 32 x 44100 per tick, and a sample is emitted each time
     * it reaches CPU_CLOCK_HZ.
     */
    private long sampleAccumulator;
    /**
     * Sums of the mixed ticks since the last sample; sumCount turns them into an average.
     */
    private long sumLeft;
    private long sumRight;
    private int sumCount;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    /**
     * These statistics survive reset and loadState, and they count only samples actually written
     * to the buffer.
     */
    private long generatedSamples;
    private long nonSilentSamples;
    private int peakAbsSample;

    public SoundUnit() {
        reset();
    }

    public void reset() {
        java.util.Arrays.fill(sharedRam, (byte) 0);
        z80.reset();
        java.util.Arrays.fill(period, 0);
        java.util.Arrays.fill(counter, 0);
        // Tone outputs start at +1, and volume 15 starts every channel silent.
        java.util.Arrays.fill(output, 1);
        java.util.Arrays.fill(volumeLeft, 15);
        java.util.Arrays.fill(volumeRight, 15);
        latchLeft = latchRight = 0;
        noiseControl = 0;
        noiseShift = 0x4000;
        dacLeft = dacRight = 0x80;
        // The PSG mix starts on, but the Z80 starts stopped; it runs only after the main CPU
        // writes 0x55 to 0xB9.
        soundEnable = 0x55;
        z80Enable = 0xAA;
        commByte = 0;
        mainInterruptRequest = false;
        cyclePosition = 0;
        tickRemainder = 0;
        z80Debt = 0;
        sampleAccumulator = 0;
        sumLeft = sumRight = 0;
        sumCount = 0;
        pcm.reset();
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        // Disabling drops the buffered PCM. The chips keep running, and emitSample discards the
        // samples they make meanwhile.
        if (!enabled) {
            pcm.reset();
        }
    }

    public int audioSampleRateHz() {
        return SAMPLE_RATE;
    }

    public int audioChannelCount() {
        return CHANNELS;
    }

    public long generatedSamples() {
        return generatedSamples;
    }

    public long nonSilentSamples() {
        return nonSilentSamples;
    }

    public int peakAbsSample() {
        return peakAbsSample;
    }

    /** Interleaved little-endian 16-bit left/right samples made since the last call. */
    public byte[] drainAudioPcm16() {
        byte[] data = pcm.toByteArray();
        pcm.reset();
        return data;
    }

    /**
     * targetCycles is not used; after this call setFrameCycle counts from zero again.
     */
    public void beginFrame(int targetCycles) {
        cyclePosition = 0;
    }

    public void setFrameCycle(int cycle) {
        // Only forward moves run the hardware, so a repeated or earlier cycle number does nothing.
        if (cycle > cyclePosition) {
            advance(cycle - cyclePosition);
            cyclePosition = cycle;
        }
    }

    public void endFrame() {
        cyclePosition = 0;
    }

    /** TO3 rising edge: the Z80's maskable interrupt line. */
    public void requestZ80InterruptFromTo3() {
        // With the Z80 stopped the request is lost. Otherwise the line stays raised until the Z80
        // executes any OUT.
        if (z80Enable == 0x55) {
            z80.setIrqLine(true);
        }
    }

    /** True once after the Z80 wrote 0xC000. */
    public boolean takeMainCpuInterrupt() {
        boolean pending = mainInterruptRequest;
        mainInterruptRequest = false;
        return pending;
    }

    public int readSharedRam(int offset) {
        return sharedRam[offset & (SHARED_RAM_SIZE - 1)] & 0xFF;
    }

    public void writeSharedRam(int offset, int value) {
        sharedRam[offset & (SHARED_RAM_SIZE - 1)] = (byte) value;
    }

    /** Main-CPU registers 0xA0-0xBC; others read 0. */
    public int readRegister(int address) {
        switch (address) {
            case 0xB8: return soundEnable;
            case 0xB9: return z80Enable;
            case 0xBC: return commByte;
            default: return 0;
        }
    }

    public void writeRegister(int address, int value) {
        value &= 0xFF;
        switch (address) {
            // While the Z80 runs it alone drives the PSG, so main-CPU writes to these two ports
            // are dropped.
            case 0xA0: if (z80Enable != 0x55) { writeRight(value); } break;
            case 0xA1: if (z80Enable != 0x55) { writeLeft(value); } break;
            case 0xA2: dacLeft = value; break;
            case 0xA3: dacRight = value; break;
            case 0xB8: soundEnable = value; break;
            case 0xB9:
                // Only a change to 0x55 restarts the Z80 from reset with no cycles owed. Writing
                // 0x55 again while it runs leaves it running, and any other value stops it in
                // advance.
                if (value == 0x55 && z80Enable != 0x55) {
                    z80.reset();
                    z80Debt = 0;
                }
                z80Enable = value;
                break;
            // The NMI reaches the Z80 only while it runs.
            case 0xBA: if (z80Enable == 0x55) { z80.requestNmi(); } break;
            case 0xBC: commByte = value; break;
            default: break;
        }
    }

    /** The left port sets tone periods and left volumes. */
    public void writeLeft(int value) {
        latchLeft = writePort(value, latchLeft, volumeLeft);
    }

    /** The right port sets right volumes and also takes tone and noise writes. */
    public void writeRight(int value) {
        latchRight = writePort(value, latchRight, volumeRight);
    }

    /**
     * Decodes one PSG byte: with bit 7 set it is a latch byte naming a channel and register,
     * otherwise it is data for the latched register. Example: 0x8A latches the channel 0 tone and
     * sets its low 4 bits to 0xA; a following 0x12 sets the upper 6 bits, giving period 0x12A.
     * Volume writes go to this port's own array, but tone and noise writes change state that both
     * ports share.
     */
    private int writePort(int value, int latch, int[] volumes) {
        if ((value & 0x80) != 0) {
            latch = (value >>> 4) & 7;
        }
        int channel = latch >>> 1;
        if ((latch & 1) != 0) {
            volumes[channel] = value & 0x0F;
        } else if (channel == 3) {
            // Bits 0-1 set the rate and bit 2 selects white noise; the shift register restarts on
            // every noise write.
            noiseControl = value & 7;
            noiseShift = 0x4000;
        } else if ((value & 0x80) != 0) {
            period[channel] = (period[channel] & 0x3F0) | (value & 0x0F);
        } else {
            period[channel] = (period[channel] & 0x0F) | (value & 0x3F) << 4;
        }
        return latch;
    }

    private void advance(int cycles) {
        // Example: advance(10) with debt 0 runs a 4-T-state instruction (debt 2) and then a
        // 7-T-state one (debt -12). The next advance(10) leaves the debt at -2 and runs nothing.
        if (z80Enable == 0x55) {
            z80Debt += cycles;
            while (z80Debt > 0) {
                z80Debt -= 2L * z80.step();
            }
        }
        tickRemainder += cycles;
        // Leftover cycles below 32 wait in tickRemainder for the next call.
        while (tickRemainder >= CYCLES_PER_TICK) {
            tickRemainder -= CYCLES_PER_TICK;
            tick();
        }
    }

    private void tick() {
        for (int channel = 0; channel < 3; channel++) {
            // A period of 0 or 1 holds the tone at +1 instead of toggling it.
            if (period[channel] <= 1) {
                output[channel] = 1;
                continue;
            }
            // A channel flips every period ticks, so a full wave takes twice its period.
            if (--counter[channel] <= 0) {
                counter[channel] = period[channel];
                output[channel] = -output[channel];
            }
        }
        if (--counter[3] <= 0) {
            int rate = noiseControl & 3;
            // Rates 0-2 clock the noise every 16, 32 or 64 ticks; rate 3 follows the tone period
            // of channel 2, with a minimum of 1.
            counter[3] = rate == 3 ? Math.max(1, period[2]) : 0x10 << rate;
            output[3] = -output[3];
            // The shift register steps only on every second toggle, when the output turns
            // positive.
            if (output[3] > 0) {
                // With bit 2 set, the new bit 14 is bit 0 XOR bit 1 (white noise); otherwise bit 0
                // is fed back unchanged (periodic noise).
                int feedback = (noiseControl & 4) != 0
                        ? (noiseShift ^ (noiseShift >>> 1)) & 1 : noiseShift & 1;
                noiseShift = (noiseShift >>> 1) | feedback << 14;
            }
        }
        // The PSG counters keep running when sound is disabled; only their mix into the output is
        // left out.
        if (soundEnable == 0x55) {
            for (int channel = 0; channel < 4; channel++) {
                int level = channel == 3 ? ((noiseShift & 1) != 0 ? 1 : -1) : output[channel];
                sumLeft += level * VOLUMES[volumeLeft[channel]];
                sumRight += level * VOLUMES[volumeRight[channel]];
            }
        }
        // The DACs bypass soundEnable. Each step of the byte is worth 64, so 0x00 adds -8192 and
        // 0xFF adds 8128.
        sumLeft += (dacLeft - 0x80) * 64L;
        sumRight += (dacRight - 0x80) * 64L;
        sumCount++;
        // Averaged over time, a sample comes every CPU_CLOCK_HZ / (32 x 44100) ticks, with the
        // remainder carried into the next sample.
        sampleAccumulator += (long) CYCLES_PER_TICK * SAMPLE_RATE;
        if (sampleAccumulator >= NgpConstants.CPU_CLOCK_HZ) {
            sampleAccumulator -= NgpConstants.CPU_CLOCK_HZ;
            // Each sample is the average of the ticks since the previous one, which smooths tones
            // faster than the output rate.
            emitSample((int) (sumLeft / sumCount), (int) (sumRight / sumCount));
            sumLeft = sumRight = 0;
            sumCount = 0;
        }
    }

    private void emitSample(int left, int right) {
        if (!audioEnabled) {
            return;
        }
        // With volumes 0-15 and byte-sized DACs the mix stays within ±32192, so the clamp matters
        // only for out-of-range values set by loadState.
        left = Math.max(-32768, Math.min(32767, left));
        right = Math.max(-32768, Math.min(32767, right));
        generatedSamples++;
        if (left != 0 || right != 0) {
            nonSilentSamples++;
        }
        peakAbsSample = Math.max(peakAbsSample, Math.max(Math.abs(left), Math.abs(right)));
        // ByteArrayOutputStream.write keeps only the low 8 bits, so each value goes out low byte
        // first.
        pcm.write(left);
        pcm.write(left >> 8);
        pcm.write(right);
        pcm.write(right >> 8);
    }

    @Override
    public int read(int address) {
        // The Z80 reaches the same 4 KiB that the main CPU reaches through readSharedRam, starting
        // at address 0. Unmapped reads return 0xFF.
        if (address < SHARED_RAM_SIZE) {
            return sharedRam[address] & 0xFF;
        }
        return address == 0x8000 ? commByte : 0xFF;
    }

    @Override
    public void write(int address, int value) {
        if (address < SHARED_RAM_SIZE) {
            sharedRam[address] = (byte) value;
        } else if (address == 0x4000) {
            writeRight(value);
        } else if (address == 0x4001) {
            writeLeft(value);
        } else if (address == 0x8000) {
            commByte = value;
        } else if (address == 0xC000) {
            // This only raises a flag; the main CPU collects it once through takeMainCpuInterrupt.
            mainInterruptRequest = true;
        }
    }

    @Override
    public int in(int port) {
        return 0xFF;
    }

    @Override
    public void out(int port, int value) {
        // Port and value are ignored: any OUT acknowledges the TO3 interrupt.
        z80.setIrqLine(false);
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(sharedRam);
            out.write(z80.saveState());
            // The layout is shared RAM, Z80 state, the five four-entry channel arrays, eleven ints
            // and two longs. The frame position, partial sums and buffered PCM are not stored.
            for (int[] array : new int[][] {period, counter, output, volumeLeft, volumeRight}) {
                for (int value : array) {
                    out.writeInt(value);
                }
            }
            for (int value : new int[] {latchLeft, latchRight, noiseControl, noiseShift, dacLeft, dacRight,
                soundEnable, z80Enable, commByte, mainInterruptRequest ? 1 : 0, tickRemainder}) {
                out.writeInt(value);
            }
            out.writeLong(z80Debt);
            out.writeLong(sampleAccumulator);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            in.readFully(sharedRam);
            // The Z80 block has no length prefix; its size comes from a fresh saveState, so the
            // Z80 state must keep a fixed length.
            byte[] registers = new byte[z80.saveState().length];
            in.readFully(registers);
            z80.loadState(registers);
            for (int[] array : new int[][] {period, counter, output, volumeLeft, volumeRight}) {
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readInt();
                }
            }
            latchLeft = in.readInt();
            latchRight = in.readInt();
            noiseControl = in.readInt();
            noiseShift = in.readInt();
            dacLeft = in.readInt();
            dacRight = in.readInt();
            soundEnable = in.readInt();
            z80Enable = in.readInt();
            commByte = in.readInt();
            mainInterruptRequest = in.readInt() != 0;
            tickRemainder = in.readInt();
            z80Debt = in.readLong();
            sampleAccumulator = in.readLong();
            // Partial sums and buffered PCM from before the load are dropped, so the next sample
            // is built only from the loaded state.
            sumLeft = sumRight = 0;
            sumCount = 0;
            pcm.reset();
        } catch (IOException exception) {
            throw new IllegalArgumentException("Estado de sonido Neo Geo Pocket incompatible", exception);
        }
    }
}
