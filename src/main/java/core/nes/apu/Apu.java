/*
 * Emulates the NES sound unit. The CPU writes channel registers through writeRegister and reads
 * $4015 through readStatus. step advances everything one CPU cycle at a time: the frame counter
 * fires quarter-frame clocks (envelopes, linear counter) and half-frame clocks (length, sweep).
 * The triangle and DMC timers run every cycle and the pulse and noise timers every other cycle.
 * Each cycle's mix is averaged down to 44.1 kHz, high-pass filtered and appended to a capped PCM
 * buffer that the host drains. The DMC pulls sample bytes through DmcMemory, and expansion audio
 * is clocked per step call and added to the mix.
 */
package core.nes.apu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 2A03 sound: two pulse channels with sweep, triangle, noise and DMC, the frame counter with its
 * IRQ, mixed (with the cartridge's expansion sound) to 44.1 kHz stereo PCM16.
 */
public final class Apu {
    private static final int SAMPLE_RATE_HZ = 44_100;
    private static final double CPU_CLOCK_HZ = 1_789_773.0;
    /**
     * One second of 16-bit stereo at 4 bytes per sample frame. Further samples are dropped until
     * the buffer is drained.
     */
    private static final int MAX_BUFFERED_BYTES = SAMPLE_RATE_HZ * 4;

    /**
     * Indexed by bits 7-3 of a length-load register write.
     */
    private static final int[] LENGTH_TABLE = {
        10, 254, 20, 2, 40, 4, 80, 6, 160, 8, 60, 10, 14, 12, 26, 14,
        12, 16, 24, 18, 48, 20, 96, 22, 192, 24, 72, 26, 16, 28, 32, 30
    };
    /**
     * The row is the duty setting from bits 7-6 of register 0. The column is the sequence step
     * 0-7, and 1 means the output is high.
     */
    private static final int[][] DUTY_TABLE = {
        {0, 1, 0, 0, 0, 0, 0, 0}, {0, 1, 1, 0, 0, 0, 0, 0}, {0, 1, 1, 1, 1, 0, 0, 0}, {1, 0, 0, 1, 1, 1, 1, 1}
    };
    /**
     * Periods in CPU cycles. Noise.clock halves them because it only runs on every other cycle.
     */
    private static final int[] NOISE_PERIODS = {4, 8, 16, 32, 64, 96, 128, 160, 202, 254, 380, 508, 762, 1016, 2034, 4068};
    /**
     * CPU cycles per output bit, indexed by the low four bits of $4010.
     */
    private static final int[] DMC_RATES = {428, 380, 340, 320, 286, 254, 226, 214, 190, 160, 142, 128, 106, 84, 72, 54};

    /**
     * What the DMC asks of the CPU bus: sample bytes, each stalling the CPU.
     */
    public interface DmcMemory {
        int read(int address);

        /**
         * Called with 4 for each sample byte fetched.
         */
        void stall(int cycles);
    }

    private Pulse pulse1 = new Pulse(true);
    private Pulse pulse2 = new Pulse(false);
    private Triangle triangle = new Triangle();
    private Noise noise = new Noise();
    private Dmc dmc = new Dmc();
    /**
     * CPU cycles since the last frame-counter reset, compared against fixed step points in
     * clockFrameCounter.
     */
    private int frameCycle;
    private boolean fiveStepMode;
    private boolean frameIrqInhibit;
    private boolean frameIrq;
    /**
     * Toggled each cycle so the pulse and noise timers run at half the CPU rate.
     */
    private boolean evenCycle;

    private DmcMemory dmcMemory;
    private ExpansionAudioSource expansionAudioSource;
    private boolean audioEnabled;
    /**
     * Gains SAMPLE_RATE_HZ per CPU cycle. A sample is emitted each time it reaches CPU_CLOCK_HZ,
     * which is about every 40.6 cycles.
     */
    private double sampleClock;
    private double sampleSum;
    private int sampleCount;
    private double highPassPrevious;
    private double highPassOutput;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    public void setDmcMemory(DmcMemory dmcMemory) {
        this.dmcMemory = dmcMemory;
    }

    public void setExpansionAudioSource(ExpansionAudioSource source) {
        this.expansionAudioSource = source;
    }

    /**
     * While disabled the APU still runs (length counters, IRQs) but produces no PCM.
     */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        if (!enabled) {
            // Disabling also throws away samples not yet drained.
            pcm.reset();
        }
    }

    public int audioSampleRateHz() {
        return SAMPLE_RATE_HZ;
    }

    /**
     * Returns the PCM made since the last call: 16-bit little-endian, left then right.
     */
    public byte[] drainAudioPcm16() {
        byte[] data = pcm.toByteArray();
        pcm.reset();
        return data;
    }

    public void reset() {
        // Fresh channel objects return every counter, timer and flag to its initial value.
        pulse1 = new Pulse(true);
        pulse2 = new Pulse(false);
        triangle = new Triangle();
        noise = new Noise();
        dmc = new Dmc();
        frameCycle = 0;
        fiveStepMode = false;
        frameIrqInhibit = false;
        frameIrq = false;
        evenCycle = false;
        sampleClock = 0;
        sampleSum = 0;
        sampleCount = 0;
        highPassPrevious = 0;
        highPassOutput = 0;
        pcm.reset();
    }

    public boolean isIrqAsserted() {
        return frameIrq || dmc.irq;
    }

    /**
     * $4015 read: length counters active, DMC bytes left, frame and DMC IRQ. Clears the frame IRQ.
     */
    public int readStatus() {
        int value = (pulse1.length > 0 ? 0x01 : 0) | (pulse2.length > 0 ? 0x02 : 0)
                | (triangle.length > 0 ? 0x04 : 0) | (noise.length > 0 ? 0x08 : 0)
                | (dmc.bytesRemaining > 0 ? 0x10 : 0) | (frameIrq ? 0x40 : 0) | (dmc.irq ? 0x80 : 0);
        // Only the frame IRQ is acknowledged by this read. The DMC IRQ stays set until $4010 or
        // $4015 clears it.
        frameIrq = false;
        return value;
    }

    public void writeRegister(int address, int value) {
        int data = value & 0xFF;
        switch (address & 0xFFFF) {
            case 0x4000, 0x4001, 0x4002, 0x4003 -> pulse1.write(address & 0x03, data);
            case 0x4004, 0x4005, 0x4006, 0x4007 -> pulse2.write(address & 0x03, data);
            case 0x4008 -> {
                triangle.control = (data & 0x80) != 0;
                triangle.linearReload = data & 0x7F;
            }
            // The 11-bit period is split between the low byte here and three high bits in $400B.
            case 0x400A -> triangle.period = (triangle.period & 0x700) | data;
            case 0x400B -> {
                triangle.period = (triangle.period & 0xFF) | ((data & 0x07) << 8);
                // The length counter loads only while the channel is enabled through $4015.
                if (triangle.enabled) {
                    triangle.length = LENGTH_TABLE[data >>> 3];
                }
                triangle.linearReloadFlag = true;
            }
            case 0x400C -> noise.envelope.write(data);
            case 0x400E -> {
                noise.mode = (data & 0x80) != 0;
                noise.period = NOISE_PERIODS[data & 0x0F];
            }
            case 0x400F -> {
                if (noise.enabled) {
                    noise.length = LENGTH_TABLE[data >>> 3];
                }
                noise.envelope.start = true;
            }
            case 0x4010 -> {
                dmc.irqEnabled = (data & 0x80) != 0;
                dmc.loop = (data & 0x40) != 0;
                dmc.rate = DMC_RATES[data & 0x0F];
                if (!dmc.irqEnabled) {
                    // Clearing the IRQ-enable bit also drops a pending DMC IRQ.
                    dmc.irq = false;
                }
            }
            case 0x4011 -> dmc.output = data & 0x7F;
            // The sample starts at $C000 + data * 64. For example, 0x10 gives 0xC400.
            case 0x4012 -> dmc.sampleAddress = 0xC000 | (data << 6);
            // The length is data * 16 + 1 bytes, so 0 plays 1 byte and 0xFF plays 4081.
            case 0x4013 -> dmc.sampleLength = (data << 4) + 1;
            case 0x4015 -> {
                pulse1.setEnabled((data & 0x01) != 0);
                pulse2.setEnabled((data & 0x02) != 0);
                triangle.enabled = (data & 0x04) != 0;
                if (!triangle.enabled) {
                    triangle.length = 0;
                }
                noise.enabled = (data & 0x08) != 0;
                if (!noise.enabled) {
                    noise.length = 0;
                }
                dmc.irq = false;
                // Clearing bit 4 stops the DMC. Setting it restarts only a finished sample, so a
                // sample still playing continues undisturbed.
                if ((data & 0x10) == 0) {
                    dmc.bytesRemaining = 0;
                } else if (dmc.bytesRemaining == 0) {
                    dmc.restart();
                }
            }
            case 0x4017 -> {
                fiveStepMode = (data & 0x80) != 0;
                frameIrqInhibit = (data & 0x40) != 0;
                if (frameIrqInhibit) {
                    frameIrq = false;
                }
                frameCycle = 0;
                // Writing $4017 restarts the sequence, and five-step mode clocks the quarter- and
                // half-frame units at once.
                if (fiveStepMode) {
                    quarterFrame();
                    halfFrame();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Advances the APU by CPU cycles.
     */
    public void step(int cpuCycles) {
        if (expansionAudioSource != null) {
            // Expansion audio is clocked once with the whole cycle count before the per-cycle
            // loop, so within a step its output stays at the value it had after that whole count.
            expansionAudioSource.clockExpansionAudio(cpuCycles);
        }
        for (int cycle = 0; cycle < cpuCycles; cycle++) {
            clockFrameCounter();
            triangle.clock();
            evenCycle = !evenCycle;
            if (evenCycle) {
                pulse1.clock();
                pulse2.clock();
                noise.clock();
            }
            dmc.clock(dmcMemory);
            if (audioEnabled) {
                mixSample();
            }
        }
    }

    private void clockFrameCounter() {
        frameCycle++;
        // In four-step mode, quarter clocks fall at 7457, 14913, 22371 and 29829, half clocks at
        // 14913 and 29829, the IRQ at 29829, and the wrap at 29830. Five-step mode skips 29829,
        // clocks last at 37281, wraps at 37282, and raises no IRQ.
        switch (frameCycle) {
            case 7457, 22371 -> quarterFrame();
            case 14913 -> {
                quarterFrame();
                halfFrame();
            }
            case 29829 -> {
                if (!fiveStepMode) {
                    quarterFrame();
                    halfFrame();
                    if (!frameIrqInhibit) {
                        frameIrq = true;
                    }
                }
            }
            case 29830 -> {
                if (!fiveStepMode) {
                    frameCycle = 0;
                }
            }
            case 37281 -> {
                quarterFrame();
                halfFrame();
            }
            case 37282 -> frameCycle = 0;
            default -> {
            }
        }
    }

    private void quarterFrame() {
        pulse1.envelope.clock();
        pulse2.envelope.clock();
        noise.envelope.clock();
        triangle.clockLinear();
    }

    private void halfFrame() {
        pulse1.clockLengthAndSweep();
        pulse2.clockLengthAndSweep();
        // The triangle's control flag and the noise envelope's loop flag double as length-counter
        // halt flags.
        if (!triangle.control && triangle.length > 0) {
            triangle.length--;
        }
        if (!noise.envelope.loop && noise.length > 0) {
            noise.length--;
        }
    }

    private void mixSample() {
        int pulses = pulse1.output() + pulse2.output();
        // The standard non-linear NES mixer approximations. For example, both pulses at 15 give
        // 30, and 95.88 / (8128 / 30 + 100) ≈ 0.2585.
        double pulseOut = pulses == 0 ? 0 : 95.88 / (8128.0 / pulses + 100);
        double tnd = triangle.output() / 8227.0 + noise.output() / 12241.0 + dmc.output / 22638.0;
        double tndOut = tnd == 0 ? 0 : 159.79 / (1 / tnd + 100);
        double mixed = pulseOut + tndOut;
        if (expansionAudioSource != null) {
            mixed += expansionAudioSource.expansionAudioOutput();
        }
        // Every CPU-cycle mix is summed and averaged into one output sample, which acts as a box
        // filter against aliasing.
        sampleSum += mixed;
        sampleCount++;
        sampleClock += SAMPLE_RATE_HZ;
        if (sampleClock < CPU_CLOCK_HZ) {
            return;
        }
        sampleClock -= CPU_CLOCK_HZ;
        double average = sampleSum / sampleCount;
        sampleSum = 0;
        sampleCount = 0;
        // One-pole high-pass (about 37 Hz) removes the DC offset of the unsigned mix.
        highPassOutput = 0.995 * (highPassOutput + average - highPassPrevious);
        highPassPrevious = average;
        // Scaled by 40000 and clamped to 16 bits. For example, a filtered value of 0.25 becomes
        // 10000.
        int sample = (int) Math.max(-32768, Math.min(32767, highPassOutput * 40000));
        // When the buffer is full the sample is dropped, though the filter state has already
        // advanced.
        if (pcm.size() >= MAX_BUFFERED_BYTES) {
            return;
        }
        // The same sample goes to the left and right channels, each low byte first.
        for (int channel = 0; channel < 2; channel++) {
            pcm.write(sample & 0xFF);
            pcm.write((sample >>> 8) & 0xFF);
        }
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
                // The channels travel as one array, and loadState casts them back by index in this
                // order. Sampling and filter state are not saved.
                out.writeObject(new Object[] {pulse1, pulse2, triangle, noise, dmc});
                out.writeInt(frameCycle);
                out.writeBoolean(fiveStepMode);
                out.writeBoolean(frameIrqInhibit);
                out.writeBoolean(frameIrq);
                out.writeBoolean(evenCycle);
            }
            return buffer.toByteArray();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void loadState(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The filter admits only classes under core.nes plus java.lang and java.util, and
            // rejects every other class in the stream.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("core.nes.**;java.lang.*;java.util.*;!*"));
            Object[] channels = (Object[]) in.readObject();
            pulse1 = (Pulse) channels[0];
            pulse2 = (Pulse) channels[1];
            triangle = (Triangle) channels[2];
            noise = (Noise) channels[3];
            dmc = (Dmc) channels[4];
            frameCycle = in.readInt();
            fiveStepMode = in.readBoolean();
            frameIrqInhibit = in.readBoolean();
            frameIrq = in.readBoolean();
            evenCycle = in.readBoolean();
        } catch (Exception ex) {
            // Any failure, including a truncated stream, a rejected class or a cast mismatch, is
            // reported as an invalid state.
            throw new IllegalArgumentException("Estado de APU NES invalido", ex);
        }
    }

    /**
     * The divider counts down from volume on each quarter frame. Each time it reaches zero, decay
     * drops by one, and at zero decay jumps back to 15 if loop is set.
     */
    private static final class Envelope implements Serializable {
        private boolean loop;
        private boolean constant;
        private int volume;
        private boolean start;
        private int divider;
        private int decay;

        void write(int data) {
            loop = (data & 0x20) != 0;
            constant = (data & 0x10) != 0;
            volume = data & 0x0F;
        }

        void clock() {
            // start is set by length-register writes, so the next quarter frame restarts decay at
            // 15.
            if (start) {
                start = false;
                decay = 15;
                divider = volume;
            } else if (divider == 0) {
                divider = volume;
                if (decay > 0) {
                    decay--;
                } else if (loop) {
                    decay = 15;
                }
            } else {
                divider--;
            }
        }

        int level() {
            // Constant-volume mode uses the four volume bits directly and ignores the decay.
            return constant ? volume : decay;
        }
    }

    private static final class Pulse implements Serializable {
        private final boolean firstChannel;
        private final Envelope envelope = new Envelope();
        private boolean enabled;
        private int duty;
        private int sequence;
        private int period;
        private int timer;
        private int length;
        private boolean sweepEnabled;
        private int sweepPeriod;
        private boolean sweepNegate;
        private int sweepShift;
        private int sweepDivider;
        private boolean sweepReload;

        Pulse(boolean firstChannel) {
            this.firstChannel = firstChannel;
        }

        void write(int register, int data) {
            switch (register) {
                case 0 -> {
                    duty = data >>> 6;
                    envelope.write(data);
                }
                case 1 -> {
                    sweepEnabled = (data & 0x80) != 0;
                    sweepPeriod = (data >>> 4) & 0x07;
                    sweepNegate = (data & 0x08) != 0;
                    sweepShift = data & 0x07;
                    // The reload takes effect at the next half-frame clock in clockLengthAndSweep.
                    sweepReload = true;
                }
                case 2 -> period = (period & 0x700) | data;
                default -> {
                    period = (period & 0xFF) | ((data & 0x07) << 8);
                    if (enabled) {
                        length = LENGTH_TABLE[data >>> 3];
                    }
                    // A write to register 3 restarts the duty sequence and the envelope.
                    sequence = 0;
                    envelope.start = true;
                }
            }
        }

        void setEnabled(boolean value) {
            enabled = value;
            if (!value) {
                length = 0;
            }
        }

        void clock() {
            // The timer reloads from period, so each sequence step lasts period + 1 timer clocks.
            if (timer == 0) {
                timer = period;
                sequence = (sequence + 1) & 0x07;
            } else {
                timer--;
            }
        }

        int targetPeriod() {
            // For example, period 0x100 and shift 2 give change 0x40. Negated, that yields 0xBF
            // for pulse 1 and 0xC0 for pulse 2; otherwise it yields 0x140.
            int change = period >>> sweepShift;
            if (sweepNegate) {
                // Pulse 1 negates with ones' complement, pulse 2 with two's complement.
                return period - change - (firstChannel ? 1 : 0);
            }
            return period + change;
        }

        boolean muted() {
            // Muting applies even when sweep is disabled, because the target period is checked on
            // every output.
            return period < 8 || targetPeriod() > 0x7FF;
        }

        void clockLengthAndSweep() {
            if (!envelope.loop && length > 0) {
                length--;
            }
            // The period changes only when the divider is at zero, sweep is on, shift is nonzero
            // and the channel isn't muted.
            if (sweepDivider == 0 && sweepEnabled && sweepShift > 0 && !muted()) {
                period = Math.max(0, targetPeriod());
            }
            if (sweepDivider == 0 || sweepReload) {
                // A pending reload or an expired divider restarts the count from sweepPeriod.
                sweepDivider = sweepPeriod;
                sweepReload = false;
            } else {
                sweepDivider--;
            }
        }

        int output() {
            // Output is silent when the length counter has run out, the channel is muted, or the
            // duty step is low; otherwise it is the envelope level.
            if (length == 0 || muted() || DUTY_TABLE[duty][sequence] == 0) {
                return 0;
            }
            return envelope.level();
        }
    }

    private static final class Triangle implements Serializable {
        /**
         * 32 steps descending from 15 to 0 and then rising back to 15.
         */
        private static final int[] SEQUENCE = {
            15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0,
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
        };
        private boolean enabled;
        private boolean control;
        private int linearReload;
        private boolean linearReloadFlag;
        private int linearCounter;
        private int period;
        private int timer;
        private int length;
        private int step;

        void clock() {
            // Unlike the pulse timers, this timer is clocked on every CPU cycle.
            if (timer == 0) {
                timer = period;
                // Ultrasonic periods are left silent-ish by not stepping, as most emulators do.
                if (length > 0 && linearCounter > 0 && period >= 2) {
                    step = (step + 1) & 0x1F;
                }
            } else {
                timer--;
            }
        }

        void clockLinear() {
            if (linearReloadFlag) {
                linearCounter = linearReload;
            } else if (linearCounter > 0) {
                linearCounter--;
            }
            // While control is set the reload flag stays on, so the linear counter is reloaded on
            // every quarter frame.
            if (!control) {
                linearReloadFlag = false;
            }
        }

        int output() {
            // Output holds the current step even while halted, so silencing freezes the level
            // rather than dropping it to 0.
            return SEQUENCE[step];
        }
    }

    private static final class Noise implements Serializable {
        private final Envelope envelope = new Envelope();
        private boolean enabled;
        private boolean mode;
        private int period = NOISE_PERIODS[0];
        private int timer;
        /**
         * Starts at 1 because an all-zero register would stay zero forever.
         */
        private int shift = 1;
        private int length;

        void clock() {
            if (timer == 0) {
                // Half the table period, because this runs only on every other CPU cycle.
                timer = period / 2;
                // Bit 0 is XORed with bit 6 in mode 1 or bit 1 in mode 0, and the result is fed
                // into bit 14 of the 15-bit register.
                int feedback = (shift & 1) ^ ((shift >>> (mode ? 6 : 1)) & 1);
                shift = (shift >>> 1) | (feedback << 14);
            } else {
                timer--;
            }
        }

        int output() {
            // Silent when the length counter has run out or bit 0 of the shift register is set.
            return length == 0 || (shift & 1) != 0 ? 0 : envelope.level();
        }
    }

    private static final class Dmc implements Serializable {
        private boolean irqEnabled;
        private boolean irq;
        private boolean loop;
        private int rate = DMC_RATES[0];
        private int timer;
        private int output;
        private int sampleAddress = 0xC000;
        private int sampleLength = 1;
        private int currentAddress;
        private int bytesRemaining;
        private int sampleBuffer;
        private boolean sampleBufferEmpty = true;
        private int shiftRegister;
        private int bitsRemaining = 8;
        private boolean silence = true;

        void restart() {
            currentAddress = sampleAddress;
            bytesRemaining = sampleLength;
        }

        void clock(DmcMemory memory) {
            // The fetch happens whenever the buffer is empty, independent of the output timer, so
            // the next byte is ready before the current one is used up.
            if (sampleBufferEmpty && bytesRemaining > 0 && memory != null) {
                sampleBuffer = memory.read(currentAddress) & 0xFF;
                memory.stall(4);
                sampleBufferEmpty = false;
                // The address wraps from $FFFF back to $8000.
                currentAddress = currentAddress == 0xFFFF ? 0x8000 : currentAddress + 1;
                bytesRemaining--;
                if (bytesRemaining == 0) {
                    if (loop) {
                        restart();
                    } else if (irqEnabled) {
                        irq = true;
                    }
                }
            }
            if (timer > 0) {
                timer--;
                return;
            }
            // Reloading with rate - 1 gives one output bit every rate cycles.
            timer = rate - 1;
            if (!silence) {
                if ((shiftRegister & 1) != 0) {
                    // Each bit moves the level by 2, with the bounds keeping it within 0-127.
                    if (output <= 125) {
                        output += 2;
                    }
                } else if (output >= 2) {
                    output -= 2;
                }
            }
            shiftRegister >>>= 1;
            bitsRemaining--;
            // After eight bits the buffered byte becomes the next shift value. If the buffer is
            // empty, silence is set and the level holds.
            if (bitsRemaining <= 0) {
                bitsRemaining = 8;
                if (sampleBufferEmpty) {
                    silence = true;
                } else {
                    silence = false;
                    shiftRegister = sampleBuffer;
                    sampleBufferEmpty = true;
                }
            }
        }
    }
}
