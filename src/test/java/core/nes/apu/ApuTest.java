/*
 * Drives the APU through register writes and step(), then checks status bits, IRQ state and the
 * 16-bit stereo PCM it buffers. setUp resets the APU and enables audio before each test.
 * drainAudioPcm16 hands over the samples produced so far and empties the buffer. A DmcMemory
 * supplied by a test receives the channel's sample reads and its CPU stall cycles.
 */
package core.nes.apu;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ApuTest {
    private static final int CPU_HZ = 1_789_773;

    private final Apu apu = new Apu();

    @Before
    public void setUp() {
        apu.reset();
        apu.setAudioEnabled(true);
    }

    /**
     * The PCM has four bytes per stereo frame. This keeps the first sample of each frame, masking
     * the low byte and letting the shifted high byte carry the sign.
     */
    private static short[] left(byte[] pcm) {
        short[] samples = new short[pcm.length / 4];
        for (int index = 0; index < samples.length; index++) {
            samples[index] = (short) ((pcm[index * 4] & 0xFF) | (pcm[index * 4 + 1] << 8));
        }
        return samples;
    }

    /** Pulse 1 at timer period 253 (about 440 Hz), 50% duty, constant volume 15. */
    private void playNote(int control, int lengthIndex) {
        apu.writeRegister(0x4015, 0x01);
        apu.writeRegister(0x4000, control);
        apu.writeRegister(0x4002, 253);
        apu.writeRegister(0x4003, lengthIndex << 3);
    }

    @Test
    public void pulseNoteGivesStereoPcmOfItsPeriod() {
        assertEquals(44_100, apu.audioSampleRateHz());
        playNote(0xBF, 0);
        // A tenth of a second of CPU cycles should yield 4410 frames at 44.1 kHz, within 2.
        apu.step(CPU_HZ / 10);
        byte[] pcm = apu.drainAudioPcm16();
        assertEquals(4410, pcm.length / 4, 2);
        // Bytes 400 and 402 are the low bytes of the two channels of frame 100, so both channels
        // carry the same signal.
        assertEquals(pcm[400], pcm[402]);
        short[] samples = left(pcm);
        // 1789773 / (16 * 254) = 440.4 Hz, a period of 100.1 samples at 44.1 kHz.
        int first = -1;
        int last = -1;
        int rising = 0;
        int peak = 0;
        // Only the second half is scanned. The mean spacing of rising zero crossings, (last -
        // first) / (rising - 1), must be within one sample of 100.1.
        for (int index = samples.length / 2; index < samples.length; index++) {
            if (samples[index - 1] < 0 && samples[index] >= 0) {
                first = first < 0 ? index : first;
                last = index;
                rising++;
            }
            peak = Math.max(peak, Math.abs(samples[index]));
        }
        assertTrue(peak > 2000);
        assertEquals(100.1, (last - first) / (double) (rising - 1), 1.0);
        assertEquals(0, apu.drainAudioPcm16().length);
    }

    @Test
    public void lengthCounterSilencesTheNote() {
        // Length index 3 loads 2 half-frames; no halt flag.
        playNote(0x9F, 3);
        assertEquals(0x01, apu.readStatus() & 0x01);
        apu.step(CPU_HZ / 20);
        assertEquals(0, apu.readStatus() & 0x01);
        apu.drainAudioPcm16();
        apu.step(CPU_HZ / 20);
        for (short sample : left(apu.drainAudioPcm16())) {
            assertTrue(Math.abs(sample) < 200);
        }
    }

    @Test
    public void frameCounterRaisesIrqUnlessInhibited() {
        // Zero selects the four-step sequence with the IRQ allowed. The flag rises between 29,000
        // and 30,000 cycles, and reading status clears it.
        apu.writeRegister(0x4017, 0x00);
        apu.step(29_000);
        assertFalse(apu.isIrqAsserted());
        apu.step(1_000);
        assertTrue(apu.isIrqAsserted());
        assertEquals(0x40, apu.readStatus() & 0x40);
        assertFalse(apu.isIrqAsserted());

        apu.writeRegister(0x4017, 0x40);
        apu.step(60_000);
        assertFalse(apu.isIrqAsserted());
    }

    @Test
    public void dmcReadsSampleBytesStallsTheCpuAndRaisesIrq() {
        List<Integer> reads = new ArrayList<>();
        int[] stalls = new int[1];
        apu.setDmcMemory(new Apu.DmcMemory() {
            @Override
            public int read(int address) {
                reads.add(address);
                return 0xFF;
            }

            @Override
            public void stall(int cycles) {
                stalls[0] += cycles;
            }
        });
        // 0x8F enables the DMC IRQ. 0x4012 = 1 puts the sample at 0xC000 + 64 = 0xC040, and 0x4013
        // = 0 makes it 0 * 16 + 1 = 1 byte long. One read and one 4-cycle stall follow.
        apu.writeRegister(0x4010, 0x8F);
        apu.writeRegister(0x4012, 0x01);
        apu.writeRegister(0x4013, 0x00);
        apu.writeRegister(0x4015, 0x10);
        assertEquals(0x10, apu.readStatus() & 0x10);
        apu.step(10);
        assertEquals(List.of(0xC040), reads);
        assertEquals(4, stalls[0]);
        assertTrue(apu.isIrqAsserted());
        // Once the only byte is fetched, bit 4 reads 0 and the DMC IRQ shows in bit 7.
        assertEquals(0x80, apu.readStatus() & 0x90);
    }

    @Test
    public void disabledAudioDrainsNothing() {
        playNote(0xBF, 0);
        apu.setAudioEnabled(false);
        apu.step(CPU_HZ / 10);
        assertEquals(0, apu.drainAudioPcm16().length);
        // Status still reports the pulse active even though no PCM is produced.
        assertEquals(0x01, apu.readStatus() & 0x01);
    }

    @Test
    public void stateRoundTripRestoresChannels() {
        playNote(0x9F, 3);
        byte[] state = apu.saveState();
        apu.step(CPU_HZ / 20);
        assertEquals(0, apu.readStatus() & 0x01);
        apu.loadState(state);
        assertEquals(0x01, apu.readStatus() & 0x01);
        apu.step(CPU_HZ / 20);
        assertEquals(0, apu.readStatus() & 0x01);
    }
}
