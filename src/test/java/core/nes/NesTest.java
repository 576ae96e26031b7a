/*
 * Runs small 6502 programs built with TestRoms through the whole console and checks memory,
 * registers, cycle counts, pixels and save states. Most programs end in jmpSelf, so runUntil can
 * stop at the address that here() returned before it. runFrames instead sums the cycles each
 * stepInstruction returns. The NMI and BRK tests point one vector at a handler; the rest point all
 * three at 0x8000.
 */
package core.nes;

import core.nes.input.JoypadButton;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class NesTest {
    /**
     * These are the CPU cycles counted as one frame. runFrames stops at the first instruction that
     * reaches frames * 29,781, so it may overshoot by a few cycles.
     */
    private static final int FRAME_CYCLES = 29_781;

    private static Nes load(TestRoms rom) {
        Nes nes = new Nes();
        nes.loadRom(rom.nromImage());
        return nes;
    }

    /**
     * Steps at most 100,000 instructions and then asserts the PC, so a program that never reaches
     * pc fails instead of hanging.
     */
    private static void runUntil(Nes nes, int pc) {
        for (int step = 0; step < 100_000 && nes.getCpuRegisters().getPc() != pc; step++) {
            nes.stepInstruction();
        }
        assertEquals(pc, nes.getCpuRegisters().getPc());
    }

    private static void runFrames(Nes nes, int frames) {
        for (int cycles = 0; cycles < frames * FRAME_CYCLES; ) {
            cycles += nes.stepInstruction();
        }
    }

    @Test
    public void adcAndSbcSetCarryOverflowZeroAndNegative() {
        TestRoms rom = TestRoms.nrom().at(0x8000)
                .emit(0x18, 0xA9, 0x50, 0x69, 0x50, 0x08, 0x85, 0x00, 0x68, 0x85, 0x01)
                .emit(0x38, 0xA9, 0x50, 0xE9, 0xF0, 0x08, 0x85, 0x02, 0x68, 0x85, 0x03)
                .emit(0x18, 0xA9, 0xFF, 0x69, 0x01, 0x08, 0x85, 0x04, 0x68, 0x85, 0x05)
                .emit(0x38, 0xA9, 0x00, 0xE9, 0x01, 0x08, 0x85, 0x06, 0x68, 0x85, 0x07);
        int end = rom.here();
        Nes nes = load(rom.jmpSelf().vectors(0x8000, 0x8000, 0x8000));
        runUntil(nes, end);
        // Pushed status carries B and bit 5; I is set from reset (0x34 base).
        int[][] expected = {{0xA0, 0xF4}, {0x60, 0x34}, {0x00, 0x37}, {0xFF, 0xB4}};
        // Each block stores A and then the pulled status. 0x50 + 0x50 gives 0xA0 with N and V
        // (0xF4). 0x50 - 0xF0 gives 0x60 with a borrow, so C is clear (0x34). 0xFF + 1 gives 0
        // with C and Z (0x37). 0 - 1 gives 0xFF with N and no carry (0xB4).
        for (int index = 0; index < expected.length; index++) {
            assertEquals(expected[index][0], nes.peekCpuMemory(index * 2));
            assertEquals(expected[index][1], nes.peekCpuMemory(index * 2 + 1));
        }
    }

    @Test
    public void branchesAndIndexedReadsPayForPageCrossesAndOamDmaStalls() {
        TestRoms rom = TestRoms.nrom().at(0x8000)
                .emit(0xA2, 0x01, 0xA9, 0x01)
                .emit(0xD0, 0x02, 0xEA, 0xEA)
                .emit(0x4C, 0xFC, 0x80)
                .at(0x80FC).emit(0xD0, 0x10)
                .at(0x810E).emit(0xF0, 0x10)
                .emit(0xBD, 0xFF, 0x80)
                .emit(0xBD, 0x00, 0x80)
                .emit(0x8D, 0x14, 0x40)
                .jmpSelf().vectors(0x8000, 0x8000, 0x8000);
        Nes nes = load(rom);
        int[] cycles = new int[10];
        int[] pcs = new int[10];
        // The BNE at 0x8004 lands at 0x8006 + 2 = 0x8008. The BNE at 0x80FC lands at 0x80FE + 0x10
        // = 0x810E, a new page. LDA 0x80FF,X with X = 1 reads 0x8100 across a page. The STA to
        // 0x4014 returns 4, and the stall shows as the next step's 513.
        for (int index = 0; index < cycles.length; index++) {
            cycles[index] = nes.stepInstruction();
            pcs[index] = nes.getCpuRegisters().getPc();
        }
        // LDX, LDA, BNE taken same page, JMP, BNE taken across a page, BEQ not taken,
        // LDA abs,X across a page, LDA abs,X same page, STA $4014, then the 513-cycle DMA stall.
        assertArrayEquals(new int[] {2, 2, 3, 3, 4, 2, 5, 4, 4, 513}, cycles);
        assertEquals(0x8008, pcs[2]);
        assertEquals(0x810E, pcs[4]);
        assertEquals(0x8110, pcs[5]);
    }

    @Test
    public void jsrRtsBrkAndRtiReturnToTheirCallers() {
        TestRoms rom = TestRoms.nrom().at(0x8000)
                .emit(0xA2, 0xFF, 0x9A, 0x20, 0x00, 0x81, 0x85, 0x10, 0x00, 0xEA, 0x85, 0x12);
        int end = rom.here();
        rom.jmpSelf()
                .at(0x8100).emit(0xA9, 0x42, 0x60)
                .at(0x8200).emit(0xE6, 0x11, 0xA9, 0x77, 0x40)
                .vectors(0x8000, 0x8000, 0x8200);
        Nes nes = load(rom);
        runUntil(nes, end);
        assertEquals(0x42, nes.peekCpuMemory(0x10));
        assertEquals(1, nes.peekCpuMemory(0x11));
        assertEquals(0x77, nes.peekCpuMemory(0x12));
        // TXS set the stack to 0xFF, and RTS and RTI pop what JSR and BRK pushed, so SP ends there
        // again. BRK writes its high byte at 0x1FF first, leaving the low byte at 0x1FE.
        assertEquals(0xFF, nes.getCpuRegisters().getSp());
        // BRK pushed its return address past the padding byte: $800A.
        assertEquals(0x0A, nes.peekCpuMemory(0x1FE));
    }

    @Test
    public void nmiHandlerCountsFrames() {
        // Writing 0x80 to 0x2000 enables the NMI. The handler at 0x8100 increments 0x20 once per
        // frame, so ten frames give 10.
        TestRoms rom = TestRoms.nrom().at(0x8000).emit(0xA9, 0x80, 0x8D, 0x00, 0x20).jmpSelf()
                .at(0x8100).emit(0xE6, 0x20, 0x40)
                .vectors(0x8100, 0x8000, 0x8000);
        Nes nes = load(rom);
        runFrames(nes, 10);
        assertEquals(10, nes.peekCpuMemory(0x20));
    }

    @Test
    public void programSettingPaletteAndRenderingShowsItsColour() {
        // The two BIT 0x2002 / BPL loops wait for two vertical blanks. Then 0x3F00 is set through
        // 0x2006, 0x12 is written through 0x2007, and 0x0A goes to 0x2001.
        TestRoms rom = TestRoms.nrom().at(0x8000)
                .emit(0x78, 0xD8, 0xA2, 0xFF, 0x9A)
                .emit(0x2C, 0x02, 0x20, 0x10, 0xFB)
                .emit(0x2C, 0x02, 0x20, 0x10, 0xFB)
                .emit(0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20)
                .emit(0xA9, 0x12, 0x8D, 0x07, 0x20)
                .emit(0xA9, 0x0A, 0x8D, 0x01, 0x20)
                .jmpSelf().vectors(0x8000, 0x8000, 0x8000);
        Nes nes = load(rom);
        runFrames(nes, 4);
        assertEquals(0xFF3032EC, nes.getFrameBuffer()[120 * 256 + 128]);
        assertEquals(0x12, nes.peekPpuMemory(0x3F00));
    }

    @Test
    public void joypadPressesReadBackThroughTheStrobe() {
        // Writing 1 then 0 to 0x4016 latches the buttons, and eight reads of bit 0 land at 0x30 to
        // 0x37.
        TestRoms rom = TestRoms.nrom().at(0x8000)
                .emit(0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40, 0xA2, 0x00)
                .emit(0xAD, 0x16, 0x40, 0x29, 0x01, 0x95, 0x30, 0xE8, 0xE0, 0x08, 0xD0, 0xF4);
        int end = rom.here();
        rom.jmpSelf().vectors(0x8000, 0x8000, 0x8000);
        Nes nes = load(rom);
        nes.setButtonPressed(1, JoypadButton.A, true);
        nes.setButtonPressed(1, JoypadButton.START, true);
        nes.setButtonPressed(1, JoypadButton.RIGHT, true);
        nes.setButtonPressed(2, JoypadButton.B, true);
        runUntil(nes, end);
        int[] bits = new int[8];
        for (int index = 0; index < 8; index++) {
            bits[index] = nes.peekCpuMemory(0x30 + index);
        }
        // The order is A, B, Select, Start, Up, Down, Left, Right, so A, START and RIGHT give bits
        // 0, 3 and 7. Player 2's B never shows, because only 0x4016 is read.
        assertArrayEquals(new int[] {1, 0, 0, 1, 0, 0, 0, 1}, bits);
    }

    @Test
    public void saveStateRoundTripResumes() {
        // The main loop at 0x8005 increments 0x40 without end, and the NMI handler increments
        // 0x41. Both counters and the pixels therefore depend on exact timing after the restore.
        TestRoms rom = TestRoms.nrom().at(0x8000).emit(0xA9, 0x80, 0x8D, 0x00, 0x20, 0xE6, 0x40, 0x4C, 0x05, 0x80)
                .at(0x8100).emit(0xE6, 0x41, 0x40)
                .vectors(0x8100, 0x8000, 0x8000);
        Nes nes = load(rom);
        // A console with no ROM loaded refuses to save.
        assertThrows(IllegalStateException.class, () -> new Nes().saveState());
        runFrames(nes, 3);
        byte[] state = nes.saveState();
        runFrames(nes, 2);
        int counter = nes.peekCpuMemory(0x40);
        int frames = nes.peekCpuMemory(0x41);
        int[] pixels = nes.getFrameBuffer().clone();

        // Restoring and running the same two frames must reproduce both counters and every pixel.
        // A three-byte array is rejected.
        nes.loadState(state);
        runFrames(nes, 2);
        assertEquals(counter, nes.peekCpuMemory(0x40));
        assertEquals(frames, nes.peekCpuMemory(0x41));
        assertArrayEquals(pixels, nes.getFrameBuffer());
        assertThrows(IllegalArgumentException.class, () -> nes.loadState(new byte[] {1, 2, 3}));
    }
}
