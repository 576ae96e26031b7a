/*
 * Turns port writes into register values and turns CPU time into stereo samples. Each tick
 * converts CPU cycles into chip clocks at one per 16 cycles. Every clock advances the four
 * channels and adds their levels to running left and right sums. A phase accumulator decides when
 * a 44.1 kHz sample is due; that sample is the average of the sums since the previous one, stored
 * as a 16-bit pair in a growable buffer that the caller drains. Register writes go through a latch
 * selected by bit 7 of the written byte.
 */
package core.mastersystem.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The SN76489 sound chip: three square-wave tone channels and one noise channel with 2 dB volume
 * steps, clocked at the CPU clock divided by 16. Writes come through one port; the Game Gear adds
 * a stereo register (port 0x06) that routes each channel left and/or right. Output is 16-bit
 * little-endian stereo PCM, each sample the average of the chip's levels over its period.
 */
public final class Psg {
    public static final int SAMPLE_RATE_HZ = 44_100;
    public static final int CHANNELS = 2;
    /**
     * One second of audio: 44100 × 2 channels × 2 bytes = 176400 bytes. New samples are dropped
     * once this much waits undrained.
     */
    private static final int MAX_BUFFERED_BYTES = SAMPLE_RATE_HZ * CHANNELS * 2;
    /**
     * Entry 0 is loudest at 7000, and each step multiplies the amplitude by 10^-0.1 (2 dB), so
     * entry 1 is round(7000 × 0.794) = 5560. Entry 15 stays 0, which silences the channel. Four
     * channels at full level sum to 28000, which fits a 16-bit sample.
     */
    private static final int[] VOLUME = new int[16];

    static {
        for (int n = 0; n < 15; n++) {
            VOLUME[n] = (int) Math.round(7000 * Math.pow(10, -0.1 * n));
        }
    }

    /**
     * 10-bit tone periods in chip clocks, built from a 4-bit low part and a 6-bit high part.
     */
    private final int[] tone = new int[3];
    private final int[] volume = new int[4];
    /**
     * Clocks left before each channel flips; entry 3 belongs to the noise channel.
     */
    private final int[] counter = new int[4];
    private final boolean[] high = new boolean[4];
    private int noise;
    /**
     * 16-bit noise shift register; its bit 0 is the noise channel's output level.
     */
    private int lfsr;
    /**
     * Register 0-7: channel = register >>> 1, with odd registers for volume and even ones for tone
     * or noise.
     */
    private int latchedRegister;
    /**
     * 0xFF routes every channel to both sides; only writeStereo changes it.
     */
    private int stereo;
    private int clockHz;
    /**
     * CPU cycles below 16 left over from the last tick, carried into the next one.
     */
    private int cycleRemainder;
    /**
     * Grows by 44100 × 16 per chip clock. Each time it passes clockHz a sample is due. At the NTSC
     * clock that is about every 5.07 chip clocks.
     */
    private long samplePhase;
    private long sumLeft;
    private long sumRight;
    private int sumCount;
    /**
     * false until setEnabled(true): samples are still computed, but emitSample discards them.
     */
    private boolean enabled;
    private byte[] buffer = new byte[8192];
    private int bufferLength;

    public Psg(int clockHz) {
        this.clockHz = clockHz;
        reset();
    }

    public void reset() {
        for (int n = 0; n < 4; n++) {
            volume[n] = 0x0F;
            // Counters start at 1, so the first clock reloads them from the tone registers.
            counter[n] = 1;
            high[n] = true;
        }
        tone[0] = tone[1] = tone[2] = 0;
        noise = 0;
        lfsr = 0x8000;
        latchedRegister = 0;
        stereo = 0xFF;
        cycleRemainder = 0;
        samplePhase = 0;
        sumLeft = sumRight = 0;
        sumCount = 0;
        bufferLength = 0;
    }

    public void setClockHz(int clockHz) {
        this.clockHz = clockHz;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            bufferLength = 0;
        }
    }

    /**
     * A latch byte sets the register and its low four bits. A data byte without bit 7 fills bits
     * 4-9 of a tone register, or rewrites the low bits of a volume or noise register. For example,
     * 0x85 then 0x12 sets tone 0 to 0x125, and 0x9F alone silences channel 0.
     */
    public void write(int value) {
        value &= 0xFF;
        if ((value & 0x80) != 0) {
            latchedRegister = (value >>> 4) & 0x07;
            writeLow(value & 0x0F);
            return;
        }
        int channel = latchedRegister >>> 1;
        if ((latchedRegister & 1) == 0 && channel < 3) {
            tone[channel] = (tone[channel] & 0x0F) | ((value & 0x3F) << 4);
        } else {
            writeLow(value & 0x0F);
        }
    }

    /**
     * A noise write always reseeds the LFSR, even when the same mode is written again.
     */
    private void writeLow(int data) {
        int channel = latchedRegister >>> 1;
        if ((latchedRegister & 1) != 0) {
            volume[channel] = data;
        } else if (channel < 3) {
            tone[channel] = (tone[channel] & 0x3F0) | data;
        } else {
            noise = data & 0x07;
            lfsr = 0x8000;
        }
    }

    /** Game Gear port 0x06: bits 4-7 send channels 0-3 left, bits 0-3 send them right. */
    public void writeStereo(int value) {
        stereo = value & 0xFF;
    }

    /**
     * For example, 20 cycles with a remainder of 0 give one chip clock and a new remainder of 4.
     */
    public void tick(int cpuCycles) {
        int total = cycleRemainder + cpuCycles;
        int clocks = total >>> 4;
        cycleRemainder = total & 15;
        for (int n = 0; n < clocks; n++) {
            clockOnce();
            accumulate();
            samplePhase += (long) SAMPLE_RATE_HZ * 16;
            if (samplePhase >= clockHz) {
                samplePhase -= clockHz;
                emitSample();
            }
        }
    }

    private void clockOnce() {
        for (int channel = 0; channel < 3; channel++) {
            if (--counter[channel] <= 0) {
                counter[channel] = tone[channel];
                // Periods 0 and 1 hold the output high, which games use to play samples through the volume.
                high[channel] = tone[channel] <= 1 || !high[channel];
            }
        }
        if (--counter[3] <= 0) {
            int rate = noise & 3;
            // Noise rates 0-2 reload 16, 32 or 64 clocks. Rate 3 follows tone channel 2, with a
            // floor of 1 so it cannot stall.
            counter[3] = rate == 3 ? Math.max(1, tone[2]) : 0x10 << rate;
            high[3] = !high[3];
            // The register shifts only on the rising half of the toggle, so it changes at half the
            // toggle rate.
            if (high[3]) {
                boolean white = (noise & 0x04) != 0;
                // White noise feeds back bit 0 XOR bit 3. Periodic noise feeds bit 0 straight
                // back, so the seed 0x8000 rotates through 16 positions.
                int feedback = white ? ((lfsr & 1) ^ ((lfsr >>> 3) & 1)) : (lfsr & 1);
                lfsr = (lfsr >>> 1) | (feedback << 15);
            }
        }
    }

    private void accumulate() {
        for (int channel = 0; channel < 4; channel++) {
            boolean on = channel == 3 ? (lfsr & 1) != 0 : high[channel];
            // A low output counts as a negative level, so each square wave swings around zero;
            // volume 15 adds 0 either way.
            int level = on ? VOLUME[volume[channel]] : -VOLUME[volume[channel]];
            if ((stereo & (0x10 << channel)) != 0) sumLeft += level;
            if ((stereo & (0x01 << channel)) != 0) sumRight += level;
        }
        sumCount++;
    }

    private void emitSample() {
        // Max(1, …) guards the division when no clock has run since the last sample.
        int left = (int) (sumLeft / Math.max(1, sumCount));
        int right = (int) (sumRight / Math.max(1, sumCount));
        // The sums restart even when the sample is discarded, so the next sample averages only its
        // own period.
        sumLeft = sumRight = 0;
        sumCount = 0;
        if (!enabled || bufferLength + 4 > MAX_BUFFERED_BYTES) {
            return;
        }
        // The buffer doubles from 8192 bytes as needed, and MAX_BUFFERED_BYTES caps its growth.
        if (bufferLength + 4 > buffer.length) {
            buffer = java.util.Arrays.copyOf(buffer, buffer.length * 2);
        }
        buffer[bufferLength++] = (byte) left;
        buffer[bufferLength++] = (byte) (left >> 8);
        buffer[bufferLength++] = (byte) right;
        buffer[bufferLength++] = (byte) (right >> 8);
    }

    /** The PCM made since the last call (empty while audio is disabled). */
    public byte[] drainPcm16() {
        // Copies exactly the bytes made and empties the buffer; the array is kept for reuse.
        byte[] pcm = java.util.Arrays.copyOf(buffer, bufferLength);
        bufferLength = 0;
        return pcm;
    }

    /**
     * The sample phase, the running sums, clockHz and buffered PCM are not written. The clock is
     * restored through the console's region instead.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int n = 0; n < 3; n++) out.writeInt(tone[n]);
            for (int n = 0; n < 4; n++) {
                out.writeInt(volume[n]);
                out.writeInt(counter[n]);
                out.writeBoolean(high[n]);
            }
            out.writeInt(noise);
            out.writeInt(lfsr);
            out.writeInt(latchedRegister);
            out.writeInt(stereo);
            out.writeInt(cycleRemainder);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Each value is masked to its register's width, so volume indexes stay within VOLUME. Buffered
     * PCM from before the load is thrown away.
     */
    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            for (int n = 0; n < 3; n++) tone[n] = in.readInt() & 0x3FF;
            for (int n = 0; n < 4; n++) {
                volume[n] = in.readInt() & 0x0F;
                counter[n] = in.readInt();
                high[n] = in.readBoolean();
            }
            noise = in.readInt() & 0x07;
            lfsr = in.readInt() & 0xFFFF;
            latchedRegister = in.readInt() & 0x07;
            stereo = in.readInt() & 0xFF;
            cycleRemainder = in.readInt() & 15;
            bufferLength = 0;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Estado PSG incompatible", exception);
        }
    }
}
