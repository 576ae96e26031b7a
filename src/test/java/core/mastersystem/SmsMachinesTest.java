/*
 * Runs small Z80 programs on whole MasterSystem and GameGear machines and checks what can be seen
 * from outside: frame-buffer pixels, cartridge save RAM, PCM audio and save states. Each ROM is
 * built in memory: rom() writes a fixed boot prologue that jumps to 0x80 and then places
 * address-tagged blocks made by at() or videoSetup(). Each test loads the image, runs whole frames
 * with runFrame(), and then reads the output.
 */
package core.mastersystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.mastersystem.input.SmsButton;
import org.junit.Test;

public class SmsMachinesTest {
    /** 16 KB bank 0: DI, LD SP,DFF0, IM 1, JP 0080, then code put at its addresses. */
    private static byte[] rom(int banks, int[]... placed) {
        // Each bank is 0x4000 bytes, so rom(4, ...) gives a 64 KB image. Bytes that no block
        // covers stay zero.
        byte[] rom = new byte[banks * 0x4000];
        put(rom, 0, 0xF3, 0x31, 0xF0, 0xDF, 0xED, 0x56, 0xC3, 0x80, 0x00);
        for (int[] block : placed) {
            // block[0] is the load address, and block[n] lands at block[0] + n - 1. Later blocks
            // overwrite earlier bytes and the prologue where they overlap. A block that runs past
            // the image end throws ArrayIndexOutOfBoundsException.
            for (int n = 1; n < block.length; n++) rom[block[0] + n - 1] = (byte) block[n];
        }
        return rom;
    }

    private static void put(byte[] rom, int address, int... code) {
        for (int n = 0; n < code.length; n++) rom[address + n] = (byte) code[n];
    }

    /**
     * Puts the load address in front of the code so rom() can place it; for example, at(0x80,
     * HALT) gives {0x80, 0x76, 0x18, 0xFD}.
     */
    private static int[] at(int address, int... code) {
        int[] block = new int[code.length + 1];
        block[0] = address;
        System.arraycopy(code, 0, block, 1, code.length);
        return block;
    }

    /**
     * Joins the arrays in the order given. videoSetup() relies on this to keep its leading 0x80
     * first, so the joined result still works as an at() block.
     */
    private static int[] cat(int[]... parts) {
        int length = 0;
        for (int[] part : parts) length += part.length;
        int[] all = new int[length];
        int offset = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }

    /**
     * At 0x80: VDP register 1 = reg1, no sprites, name table at 0x3800 filled with tile 1 (every pixel colour
     * 1), CRAM written from cramAddress; then tail.
     */
    private static int[] videoSetup(int reg1, int cramAddress, int[] cram, int... tail) {
        // The first element is the load address, not code. reg1 and cramAddress are spliced into
        // the byte stream as immediate operands.
        int[] setup = {0x80,
                0x3E, reg1, 0xD3, 0xBF, 0x3E, 0x81, 0xD3, 0xBF,
                0x3E, 0xFF, 0xD3, 0xBF, 0x3E, 0x82, 0xD3, 0xBF,
                0x3E, 0x20, 0xD3, 0xBF, 0x3E, 0x40, 0xD3, 0xBF, 0x06, 0x08,
                0x3E, 0xFF, 0xD3, 0xBE, 0xAF, 0xD3, 0xBE, 0xD3, 0xBE, 0xD3, 0xBE, 0x10, 0xF3,
                0x3E, 0x00, 0xD3, 0xBF, 0x3E, 0x78, 0xD3, 0xBF, 0x01, 0x80, 0x03,
                0x3E, 0x01, 0xD3, 0xBE, 0xAF, 0xD3, 0xBE, 0x0B, 0x78, 0xB1, 0x20, 0xF4,
                0x3E, 0xFF, 0xD3, 0xBF, 0x3E, 0x85, 0xD3, 0xBF, // sprite table at 3F00, ended at once
                0x3E, 0x00, 0xD3, 0xBF, 0x3E, 0x7F, 0xD3, 0xBF, 0x3E, 0xD0, 0xD3, 0xBE,
                0x3E, cramAddress, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF};
        // Each colour byte becomes a four-byte group, so {0x5A, 0x03} adds eight bytes. Successive
        // values fill consecutive CRAM bytes from cramAddress onward.
        int[] cramWrites = new int[cram.length * 4];
        for (int n = 0; n < cram.length; n++) {
            cramWrites[n * 4] = 0x3E;
            cramWrites[n * 4 + 1] = cram[n];
            cramWrites[n * 4 + 2] = 0xD3;
            cramWrites[n * 4 + 3] = 0xBE;
        }
        return cat(setup, cramWrites, tail);
    }

    /**
     * HALT is followed by a relative jump of -3, which lands back on the HALT, so execution stays
     * parked there after any interrupt returns.
     */
    private static final int[] HALT = {0x76, 0x18, 0xFD};

    @Test
    public void cramColourShowsOnBothMachines() {
        MasterSystem sms = new MasterSystem();
        // One colour byte goes to entry 1. 0x06 has red field 2 and green field 1; scaled by 0x55
        // these become 0xAA and 0x55, giving 0xFFAA5500.
        sms.loadRom(rom(1, videoSetup(0x40, 0x01, new int[] {0x06}, HALT)));
        sms.runFrame();
        sms.runFrame();
        // The frame is 256 by 192. Pixel (100, 100) sits inside the name table, which is filled
        // with tile 1.
        int[] smsFrame = new int[256 * 192];
        sms.copyFrameBufferTo(smsFrame);
        assertEquals(0xFFAA5500, smsFrame[100 * 256 + 100]);

        // Game Gear colour entries take two bytes, so entry 1 starts at CRAM byte 0x02. Each
        // four-bit field is multiplied by 0x11, so red A, green 5 and blue 3 become 0xFFAA5533.
        GameGear gg = new GameGear();
        // Even byte GGGGRRRR, odd byte ----BBBB.
        gg.loadRom(rom(1, videoSetup(0x40, 0x02, new int[] {0x5A, 0x03}, HALT)));
        gg.runFrame();
        gg.runFrame();
        // The Game Gear buffer is only 160 by 144. Checking its first and last pixels shows the
        // whole visible window has colour 1.
        int[] ggFrame = new int[160 * 144];
        gg.copyFrameBufferTo(ggFrame);
        assertEquals(0xFFAA5533, ggFrame[0]);
        assertEquals(0xFFAA5533, ggFrame[160 * 144 - 1]);
    }

    @Test
    public void pauseButtonRaisesOneNmiPerPress() {
        // NMI handler: map cartridge RAM and count presses at 0x8000.
        MasterSystem sms = new MasterSystem();
        sms.loadRom(rom(1, at(0x66, 0xF5, 0x3E, 0x08, 0x32, 0xFC, 0xFF, 0x21, 0x00, 0x80, 0x34, 0xF1, 0xED, 0x45),
                at(0x80, HALT)));
        // Save RAM stays empty until the handler first maps cartridge RAM, which only happens on a
        // pause NMI.
        sms.runFrame();
        assertEquals(0, sms.saveRam().length);
        // START on pad 1 drives the pause NMI. Holding it for two frames must still count only 1,
        // because only the press edge raises an NMI.
        sms.setButtonPressed(1, SmsButton.START, true);
        sms.runFrame();
        sms.runFrame();
        assertEquals(1, sms.saveRam()[0]);
        // Releasing and pressing again makes a new edge, so a single frame brings the count to 2.
        sms.setButtonPressed(1, SmsButton.START, false);
        sms.setButtonPressed(1, SmsButton.START, true);
        sms.runFrame();
        assertEquals(2, sms.saveRam()[0]);
    }

    @Test
    public void mapperSwitchesBanksAndKeepsCartridgeRam() {
        byte[] rom = rom(4, at(0x80,
                0x3E, 0x03, 0x32, 0xFF, 0xFF, 0x3A, 0x00, 0x80, 0x47,  // slot 2 = bank 3; B = (8000)
                0x3E, 0x02, 0x32, 0xFE, 0xFF, 0x3A, 0x00, 0x40, 0x4F,  // slot 1 = bank 2; C = (4000)
                0x3E, 0x08, 0x32, 0xFC, 0xFF,                          // cartridge RAM at 8000
                0x78, 0x32, 0x00, 0x80, 0x79, 0x32, 0x01, 0x80,
                0x3E, 0x0C, 0x32, 0xFC, 0xFF, 0x3E, 0x77, 0x32, 0x00, 0x80, // its second half
                0x76));
        // The first byte of banks 1 to 3 becomes 0xB1 to 0xB3, so each value read shows which bank
        // the slot had mapped.
        for (int bank = 1; bank < 4; bank++) rom[bank * 0x4000] = (byte) (0xB0 + bank);
        MasterSystem sms = new MasterSystem();
        sms.loadRom(rom);
        sms.runFrame();
        byte[] ram = sms.saveRam();
        // Both 16 KB halves are kept, 0x8000 bytes in all. ram[0] holds the byte read through slot
        // 2 (bank 3) and ram[1] the byte read through slot 1 (bank 2). The 0x77 written after
        // selecting the second half lands at offset 0x4000.
        assertEquals(0x8000, ram.length);
        assertEquals((byte) 0xB3, ram[0]);
        assertEquals((byte) 0xB2, ram[1]);
        assertEquals(0x77, ram[0x4000]);
    }

    @Test
    public void psgToneGivesSoundOnlyWhileEnabled() {
        // Channel 0: period 0x0FE, volume 0 (loudest).
        byte[] rom = rom(1, at(0x80, 0x3E, 0x8E, 0xD3, 0x7F, 0x3E, 0x0F, 0xD3, 0x7F, 0x3E, 0x90, 0xD3, 0x7F, 0x76));
        GameGear gg = new GameGear();
        gg.loadRom(rom);
        gg.runFrame();
        // Audio is off until setAudioEnabled(true), so the first frame leaves no PCM to drain.
        assertEquals(0, gg.drainAudioPcm16().length);
        gg.setAudioEnabled(true);
        gg.runFrame();
        byte[] pcm = gg.drainAudioPcm16();
        // Bytes divided by 2 per sample and by the channel count gives sample frames. At 44100 Hz,
        // one 60 Hz frame should hold about 735 of them, within a tolerance of 20.
        int frames = pcm.length / (2 * gg.audioChannelCount());
        assertTrue(Math.abs(frames - gg.audioSampleRateHz() / 60) < 20);
        int peak = 0;
        for (int n = 0; n < pcm.length; n += 2) {
            // Each sample is little-endian 16-bit: the low byte is masked and the high byte
            // shifted. The short cast restores the sign. The loop walks every channel's samples.
            peak = Math.max(peak, Math.abs((short) ((pcm[n] & 0xFF) | (pcm[n + 1] << 8))));
        }
        assertTrue(peak > 3000);
    }

    @Test
    public void saveStateResumesTheSameFrames() {
        // Frame interrupt handler: acknowledge, count in RAM and write the count to CRAM entry 1.
        int[] handler = at(0x38, 0xF5, 0xDB, 0xBF, 0x3A, 0x00, 0xC0, 0x3C, 0x32, 0x00, 0xC0,
                0xF5, 0x3E, 0x01, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF, 0xF1, 0xD3, 0xBE, 0xF1, 0xFB, 0xED, 0x4D);
        // The tail enables interrupts and parks, so each frame's interrupt bumps the counter and
        // the colour of entry 1.
        byte[] rom = rom(1, handler, videoSetup(0x60, 0x01, new int[] {0x01}, 0xFB, 0x76, 0x18, 0xFD));
        MasterSystem first = new MasterSystem();
        first.loadRom(rom);
        for (int n = 0; n < 3; n++) first.runFrame();
        byte[] state = first.saveState();
        MasterSystem second = new MasterSystem();
        second.loadRom(rom);
        second.loadState(state);
        int[] a = new int[256 * 192];
        int[] b = new int[256 * 192];
        // first runs one frame ahead to record pixel 0. After that, both machines have run five
        // frames' worth from the same start.
        first.runFrame();
        first.copyFrameBufferTo(a);
        int before = a[0];
        first.runFrame();
        second.runFrame();
        second.runFrame();
        first.copyFrameBufferTo(a);
        second.copyFrameBufferTo(b);
        // The pixel changes between frames, so the counter visibly drives the output. Equal frames
        // and equal saved states then show the restore resumed exactly.
        assertNotEquals(before, a[0]);
        assertArrayEquals(a, b);
        assertArrayEquals(first.saveState(), second.saveState());

        MasterSystem other = new MasterSystem();
        other.loadRom(rom(1, at(0x80, HALT)));
        // A state saved under a different ROM is rejected rather than loaded.
        assertThrows(IllegalArgumentException.class, () -> other.loadState(state));
    }
}
