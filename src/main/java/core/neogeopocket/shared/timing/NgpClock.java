/*
 * Steps the CPU through a fixed 102400-cycle frame and, after each instruction, feeds the elapsed
 * cycles to four timer channels and to a separate timer-3 counter that toggles the TO3 output.
 * Every 514 cycles a line boundary clocks timer 0 when it runs in HBlank mode and captures that
 * line's video state. It also raises VBlank once, at a line computed from bus registers or else at
 * frame end. Timer registers are re-read from the bus on every step, so guest writes take effect
 * from the next instruction. Counters kept here persist across frames until reset.
 */
package core.neogeopocket.shared.timing;

import core.neogeopocket.shared.audio.SoundUnit;
import core.neogeopocket.shared.cpu.Tlcs900h;
import core.neogeopocket.shared.memory.MemoryBus;
import core.neogeopocket.shared.video.VideoUnit;

/**
 * Runs the CPU for one frame and drives video lines, sound, the TLCS-900H timers and
 * the TO3 output that raises Z80 interrupts.
 */
public final class NgpClock {
    /**
     * A cycle-clocked channel fires after threshold × 4096 CPU cycles; a threshold of 3 fires
     * after 12288 cycles.
     */
    private static final int TIMER_BASE_CYCLES = 4096;
    private static final int TFFCR_ADDRESS = 0x25;
    private static final int PORT_A_CONTROL_ADDRESS = 0x2c;
    private static final int PORT_A_FUNCTION_ADDRESS = 0x2d;
    private static final int T23MOD_ADDRESS = 0x28;
    private static final int TREG3_ADDRESS = 0x27;
    private static final int TRUN_ADDRESS = 0x20;
    private static final int PRESCALER_ENABLE_MASK = 0x80;
    private static final int TIMER3_ENABLE_MASK = 0x08;
    private static final int PORT_A_TO3_MASK = 0x08;
    private static final int TO3_INVERT_ENABLE_MASK = 0x20;

    private static final int[] TIMER_THRESHOLD_ADDRESSES = new int[] {
        0x22, 0x23, 0x26, TREG3_ADDRESS
    };

    private final Tlcs900h cpu;
    private final VideoUnit video;
    private final SoundUnit sound;
    private final MemoryBus bus;
    /**
     * Cycles accumulated per channel toward its threshold; for timer 0 in HBlank mode it counts
     * lines instead.
     */
    private final long[] timerCycleCounters = new long[4];
    /**
     * TRUN value seen on the previous step, used to spot channels that were just switched on so
     * they restart from zero.
     */
    private int lastTimerControl;
    /**
     * Leftover cycles below one divisor tick, carried into the next step.
     */
    private long soundTimer3CycleCounter;
    /**
     * 8-bit up-counter compared against TREG3.
     */
    private int soundTimer3Counter;
    /**
     * Internal TO3 level before gating by the port A bits.
     */
    private boolean soundTo3Output;

    public NgpClock(Tlcs900h cpu, VideoUnit video, SoundUnit sound, MemoryBus bus) {
        this.cpu = cpu;
        this.video = video;
        this.sound = sound;
        this.bus = bus;
    }

    public void reset() {
        for (int index = 0; index < timerCycleCounters.length; index++) {
            timerCycleCounters[index] = 0;
        }
        lastTimerControl = 0;
        soundTimer3CycleCounter = 0;
        soundTimer3Counter = 0;
        soundTo3Output = false;
    }

    /**
     * Returns the cycles actually run, which can exceed 102400 because the last instruction may
     * overshoot the budget.
     */
    public int runFrame() {
        // With 152 lines of 514 cycles, line events end at cycle 78128; the remaining cycles of
        // the frame produce no line captures.
        int targetCycles = 102400;
        int cyclesPerLine = 514;
        int nextLineCycle = cyclesPerLine;
        int line = 0;

        // Used as a 0/1 flag so VBlank is requested at most once per frame.
        int vblankRequested = 0;
        video.beginFrameTiming();
        sound.beginFrame(targetCycles);
        int totalCycles = 0;
        while (totalCycles < targetCycles) {
            // Video and sound are told the cycle at which this instruction starts, before the CPU
            // runs it.
            video.setFrameCycle(totalCycles);
            sound.setFrameCycle(totalCycles);
            int cycles = cpu.step();
            totalCycles += cycles;
            requestTimerInterrupts(cycles);
            requestSoundTo3Interrupts(cycles);

            // A loop rather than an if, so a step that crosses several line boundaries still
            // handles each line in order.
            while (line < 152 && totalCycles >= nextLineCycle) {
                requestHBlankInterrupt();
                video.captureLineState(line);
                // Fires on the first line at or past the trigger line; a trigger of 152 never
                // matches here and leaves VBlank to the end-of-frame request.
                if (vblankRequested == 0 && line >= vblankTriggerLine()) {
                    requestVBlankInterrupt();
                    vblankRequested = 1;
                }
                line++;
                nextLineCycle += cyclesPerLine;
            }
        }
        // Video is pinned to the last in-frame cycle and sound to the full frame length before
        // both finish the frame.
        video.setFrameCycle(targetCycles - 1);
        sound.setFrameCycle(targetCycles);
        video.endFrame();
        if (vblankRequested == 0) {
            requestVBlankInterrupt();
        }
        sound.endFrame();
        return totalCycles;
    }

    private int vblankTriggerLine() {
        int lower = bus.read8(0x8003);
        int count = bus.read8(0x8005);
        int triggerLine = lower + (count == 0 ? 1 : count) - 1;
        if (triggerLine >= 0 && triggerLine < 152) {
            return triggerLine;
        }
        return 152;
    }

    private void requestVBlankInterrupt() {
        // When bit 7 of 0x8000 is clear, neither the DMA nor the interrupt happens.
        if ((bus.read8(0x8000) & 0x80) == 0) {
            return;
        }
        bus.runDmaForVector(11);
        cpu.requestInterrupt(4, bus.read32(0x6fcc));
    }

    /**
     * A channel whose TRUN bit is clear, or was clear on the last step, has its counter zeroed
     * before counting. Timer 0 in HBlank mode is skipped because line boundaries clock it instead.
     */
    private void requestTimerInterrupts(int cycles) {
        int enable = bus.read8(TRUN_ADDRESS);
        for (int channel = 0; channel < 4; channel++) {
            int enableMask = 1 << channel;
            if ((enable & enableMask) == 0) {
                timerCycleCounters[channel] = 0;
                continue;
            }
            if ((enableMask & lastTimerControl) == 0) {
                timerCycleCounters[channel] = 0;
            }
            if (channel == 0 && timer0UsesHBlankClock()) {
                continue;
            }
            requestTimerInterrupt(channel, cycles);
        }
        lastTimerControl = enable;
    }

    private void requestSoundTo3Interrupts(int cycles) {
        // Both the prescaler bit and the timer 3 bit must be set; otherwise both counters are
        // cleared, but the TO3 level is kept.
        int enableBits = bus.read8(TRUN_ADDRESS) & (PRESCALER_ENABLE_MASK | TIMER3_ENABLE_MASK);
        if (enableBits != (PRESCALER_ENABLE_MASK | TIMER3_ENABLE_MASK)) {
            soundTimer3CycleCounter = 0;
            soundTimer3Counter = 0;
            return;
        }

        int divisor = soundTimer3Divisor();
        // Clock select 0 yields no divisor, so counting pauses without clearing the counters.
        if (divisor <= 0) {
            return;
        }
        soundTimer3CycleCounter += Math.max(0, cycles);
        // With divisor 128, a carried 100 plus 60 new cycles gives 1 tick and leaves 32.
        int ticks = (int) (soundTimer3CycleCounter / divisor);
        soundTimer3CycleCounter %= divisor;
        int compare = bus.read8(TREG3_ADDRESS) & 0xff;
        while (ticks-- > 0) {
            // The increment comes before the compare, so a compare of 5 matches every 5 ticks and
            // a compare of 0 matches every 256 ticks, after wraparound.
            soundTimer3Counter = (soundTimer3Counter + 1) & 0xff;
            if (soundTimer3Counter == compare) {
                soundTimer3Counter = 0;
                // A match always resets the counter, but TO3 only toggles when TFFCR bit 5 is set.
                if ((bus.read8(TFFCR_ADDRESS) & TO3_INVERT_ENABLE_MASK) != 0) {
                    toggleSoundTo3();
                }
            }
        }
    }

    private int soundTimer3Divisor() {
        // Bits 2–3 of T23MOD choose the divisor; 0 returns 0, which callers treat as stopped.
        int clockSelect = (bus.read8(T23MOD_ADDRESS) >>> 2) & 0x03;
        switch (clockSelect) {
            case 1: return 128;
            case 2: return 2048;
            case 3: return 32768;
            default: return 0;
        }
    }

    /**
     * The Z80 interrupt fires only on a rising edge of the gated output. A toggle while either
     * port bit is clear flips the internal level without raising anything.
     */
    private void toggleSoundTo3() {
        boolean wasHigh = soundTo3Output && soundTo3PortEnabled();
        soundTo3Output = !soundTo3Output;
        boolean nowHigh = soundTo3Output && soundTo3PortEnabled();
        if (!wasHigh && nowHigh) {
            sound.requestZ80InterruptFromTo3();
        }
    }

    private boolean soundTo3PortEnabled() {
        return (bus.read8(PORT_A_CONTROL_ADDRESS) & PORT_A_TO3_MASK) != 0
            && (bus.read8(PORT_A_FUNCTION_ADDRESS) & PORT_A_TO3_MASK) != 0;
    }

    /**
     * Counts lines, not cycles; with threshold 2 it fires on every second line and the counter
     * drops back to 0.
     */
    private void requestHBlankInterrupt() {
        if (!timer0UsesHBlankClock()) {
            return;
        }
        if ((bus.read8(TRUN_ADDRESS) & 0x01) == 0) {
            timerCycleCounters[0] = 0;
            return;
        }
        int threshold = timerThreshold(0);
        if (threshold == 0) {
            timerCycleCounters[0] = 0;
            return;
        }
        timerCycleCounters[0]++;
        if (timerCycleCounters[0] < threshold) {
            return;
        }
        timerCycleCounters[0] %= threshold;
        requestTimerVector(0);
    }

    private void requestTimerInterrupt(int channel, int cycles) {
        int threshold = timerThreshold(channel);
        if (threshold == 0) {
            timerCycleCounters[channel] = 0;
            return;
        }
        timerCycleCounters[channel] += Math.max(0, cycles);
        // The modulo keeps any overshoot: with threshold 1 (4096) and 4100 accumulated, it fires
        // and carries 4. At most one interrupt fires per step.
        long effectiveThreshold = threshold * (long) TIMER_BASE_CYCLES;
        if (timerCycleCounters[channel] < effectiveThreshold) {
            return;
        }
        timerCycleCounters[channel] %= effectiveThreshold;
        requestTimerVector(channel);
    }

    private void requestTimerVector(int channel) {
        // The DMA for vector channel + 16 runs even when the level is 0 and no interrupt follows.
        bus.runDmaForVector(channel + 16);
        // Channels 0–1 read their level from 0x73 and channels 2–3 from 0x74, odd channels using
        // the high nibble; channel 3 uses the high nibble of 0x74 and the vector at 0x6fb8 + 10 ×
        // 4.
        int intL = channel < 2 ? 0x73 : 0x74;
        int shift = (channel & 1) * 4;
        int levelMask = (bus.read8(intL) >>> shift) & 0x0f;
        if (levelMask > 0) {
            cpu.requestInterrupt(levelMask, bus.read32(0x6fb8 + (channel + 7) * 4));
        }
    }

    /**
     * HBlank clocking needs TFFCR bit 7 set and bits 0–1 of 0x24 both clear.
     */
    private boolean timer0UsesHBlankClock() {
        return (bus.read8(TFFCR_ADDRESS) & 0x80) != 0
            && (bus.read8(0x24) & 0x03) == 0;
    }

    private int timerThreshold(int channel) {
        int address = TIMER_THRESHOLD_ADDRESSES[channel];
        // Channels 0, 1 and 3 have 8-bit thresholds; channel 2 has a 16-bit threshold.
        return channel != 2 ? bus.read8(address) : bus.read16(address);
    }
}
