/*
 * Drives SoundUnit directly with no machine around it. frame() runs one frame of 102400 cycles and
 * drains the PCM. The tests feed the chip through writeLeft()/writeRight() or through a Z80
 * program in shared RAM, turn audio off, and check that saveState()/loadState() repeats the
 * output.
 */
package core.neogeopocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.neogeopocket.shared.audio.SoundUnit;
import org.junit.Test;

public class NgpSoundUnitTest {
    private static byte[] frame(SoundUnit sound) {
        sound.beginFrame(102400);
        // The clock advances in 16-cycle steps up to and including 102400. endFrame() must come
        // before drainAudioPcm16().
        for (int cycle = 0; cycle <= 102400; cycle += 16) {
            sound.setFrameCycle(cycle);
        }
        sound.endFrame();
        return sound.drainAudioPcm16();
    }

    private static short sample(byte[] pcm, int frame, int channel) {
        // Samples are interleaved stereo, four bytes per sample frame; frame 1, channel 1 starts
        // at byte 6.
        int index = frame * 4 + channel * 2;
        return (short) ((pcm[index] & 0xFF) | pcm[index + 1] << 8);
    }

    /** Period 64: 3.072 MHz / (32 * 64) = 1500 Hz, 25 cycles a frame. */
    private static void tone(SoundUnit sound) {
        sound.writeLeft(0x80);
        sound.writeLeft(0x04);
        sound.writeLeft(0x90);
        sound.writeRight(0x90);
    }

    @Test
    public void toneOnBothPortsGivesStereoAtItsPeriod() {
        SoundUnit sound = new SoundUnit();
        tone(sound);
        byte[] pcm = frame(sound);
        // One frame gives 735 stereo sample frames.
        assertEquals(735 * 4, pcm.length);
        int risingEdges = 0;
        int stereo = 0;
        for (int i = 1; i < 735; i++) {
            stereo += sample(pcm, i, 0) != 0 && sample(pcm, i, 0) == sample(pcm, i, 1) ? 1 : 0;
            // A rising edge is a negative sample followed by a positive one. At 1500 Hz a sixtieth
            // of a second holds 25, hence the range 24 to 26.
            if (sample(pcm, i - 1, 0) < 0 && sample(pcm, i, 0) > 0) {
                risingEdges++;
            }
        }
        assertTrue(stereo > 600);
        assertTrue("edges " + risingEdges, risingEdges >= 24 && risingEdges <= 26);
    }

    @Test
    public void z80ProgramInSharedRamPlaysTheChip() {
        SoundUnit sound = new SoundUnit();
        // The same values tone() sends go to 0x4001 for the left port and 0x4000 for the right.
        int[] program = {
            0x3E, 0x80, 0x32, 0x01, 0x40, // LD A,80h; LD (4001h),A
            0x3E, 0x04, 0x32, 0x01, 0x40, // period high bits
            0x3E, 0x90, 0x32, 0x01, 0x40, // left volume 0
            0x32, 0x00, 0x40,             // right volume 0
            0x76                          // HALT
        };
        for (int i = 0; i < program.length; i++) {
            sound.writeSharedRam(i, program[i]);
        }
        sound.writeRegister(0xB9, 0x55);
        frame(sound);
        assertTrue(sound.nonSilentSamples() > 700);
        assertTrue(sound.peakAbsSample() > 3000);
    }

    @Test
    public void disabledAudioDrainsNothing() {
        SoundUnit sound = new SoundUnit();
        tone(sound);
        sound.setAudioEnabled(false);
        assertEquals(0, frame(sound).length);
    }

    /** The Z80 loop switches the left volume on and off, so the output follows its registers. */
    @Test
    public void stateRoundTripRepeatsTheOutput() {
        SoundUnit sound = new SoundUnit();
        tone(sound);
        int[] program = {
            0x3E, 0x90, 0x32, 0x01, 0x40, // LD A,90h; LD (4001h),A
            0x06, 0x40, 0x10, 0xFE,       // LD B,40h; DJNZ $
            0x3E, 0x9F, 0x32, 0x01, 0x40, // LD A,9Fh; LD (4001h),A
            0x06, 0x40, 0x10, 0xFE,       // LD B,40h; DJNZ $
            0x18, 0xEC                    // JR 0
        };
        for (int i = 0; i < program.length; i++) {
            sound.writeSharedRam(i, program[i]);
        }
        sound.writeRegister(0xB9, 0x55);
        frame(sound);
        // The frame after the save is recorded. Then the left volume is changed, the state is
        // restored and the frame is run again. The output must match byte-for-byte, so the state
        // covers both the chip registers and the Z80 loop's progress.
        byte[] state = sound.saveState();
        byte[] first = frame(sound);
        sound.writeLeft(0x9F);
        sound.loadState(state);
        assertArrayEquals(first, frame(sound));
    }
}
