package core.gameboy.shared.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.gameboy.GbRom;
import core.gameboy.shared.HardwareMode;
import core.gameboy.shared.cartridge.Cartridge;
import core.gameboy.shared.memory.MemoryBus;
import org.junit.Test;

public class CpuTest {
    private MemoryBus bus;
    private Cpu cpu;

    private void load(byte[] rom) {
        bus = new MemoryBus(new Cartridge(rom), HardwareMode.DMG);
        cpu = new Cpu(bus);
    }

    private void runToHalt() {
        for (int i = 0; i < 10_000 && !cpu.isHalted(); i++) {
            cpu.step();
        }
        assertTrue("program should reach HALT", cpu.isHalted());
    }

    /**
     * Reads the n-th AF pushed on a stack that starts at 0xFFFE: {A, F}.
     */
    private int[] pushedAf(int n) {
        int address = 0xFFFE - 2 * (n + 1);
        return new int[] {bus.read8(address + 1), bus.read8(address)};
    }

    @Test
    public void arithmeticSetsFlags() {
        load(GbRom.program(
            0x3E, 0x3A, 0xC6, 0xC6, 0xF5,       // LD A,3A; ADD A,C6 -> 00 Z H C
            0x37, 0x3E, 0x0E, 0xCE, 0x01, 0xF5, // SCF; LD A,0E; ADC A,01 -> 10 H
            0x3E, 0x10, 0xD6, 0x20, 0xF5,       // LD A,10; SUB 20 -> F0 N C
            0x3E, 0x45, 0xC6, 0x38, 0x27, 0xF5, // 45 + 38 = 7D; DAA -> 83
            0x3E, 0x83, 0xD6, 0x38, 0x27, 0xF5, // 83 - 38 = 4B H; DAA -> 45 N
            0x37, 0x3E, 0x10, 0xDE, 0x01, 0xF5, // SCF; SBC A,01 -> 0E N H
            0x76));
        runToHalt();
        int[][] expected = {{0x00, 0xB0}, {0x10, 0x20}, {0xF0, 0x50}, {0x83, 0x00}, {0x45, 0x40}, {0x0E, 0x60}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("A of step " + i, expected[i][0], pushedAf(i)[0]);
            assertEquals("F of step " + i, expected[i][1], pushedAf(i)[1]);
        }
    }

    @Test
    public void sixteenBitOperations() {
        load(GbRom.program(
            0x01, 0xFF, 0x0F,  // LD BC,0FFF
            0x21, 0x01, 0x00,  // LD HL,0001
            0xAF,              // XOR A (Z set, kept by ADD HL)
            0x09, 0xF5,        // ADD HL,BC -> 1000, F = Z H; PUSH AF
            0x31, 0xF8, 0xDF,  // LD SP,DFF8
            0xE8, 0x08,        // ADD SP,+8 -> E000, H and C from the low byte
            0xF8, 0xFE,        // LD HL,SP-2 -> DFFE, H and C
            0x08, 0x00, 0xC0,  // LD (C000),SP
            0x0B, 0x13,        // DEC BC; INC DE
            0xC5, 0xF1,        // PUSH BC; POP AF (low nibble of F drops)
            0x76));
        runToHalt();
        assertEquals(0xA0, bus.read8(0xFFFC));
        assertEquals(0xE000, cpu.getSp());
        assertEquals(0xDF, cpu.getH());
        assertEquals(0xFE, cpu.getL());
        assertEquals(0x00, bus.read8(0xC000));
        assertEquals(0xE0, bus.read8(0xC001));
        assertEquals(0x0F, cpu.getB());
        assertEquals(0xFE, cpu.getC());
        assertEquals(0xD9, cpu.getE());
        assertEquals(0x0F, cpu.getA());
        assertEquals(0xF0, cpu.getF());
    }

    @Test
    public void cbRotationsShiftsAndBit() {
        load(GbRom.program(
            0x3E, 0x85, 0xCB, 0x07, 0xF5,  // RLC A -> 0B C
            0x06, 0x01, 0xCB, 0x18, 0xF5,  // RR B with carry in -> 80 C
            0xCB, 0x78, 0xF5,              // BIT 7,B -> H, carry kept
            0xCB, 0x40, 0xF5,              // BIT 0,B -> Z H C
            0x21, 0x00, 0xC0, 0x36, 0xF1,  // LD HL,C000; LD (HL),F1
            0xCB, 0x36,                    // SWAP (HL) -> 1F
            0xCB, 0x3E, 0xF5,              // SRL (HL) -> 0F C
            0x0E, 0x81, 0xCB, 0x29,        // SRA C -> C0 C
            0xCB, 0x21,                    // SLA C -> 80 C
            0xCB, 0xD1, 0xCB, 0x89,        // SET 2,C; RES 1,C
            0x76));
        runToHalt();
        assertEquals(0x0B, pushedAf(0)[0]);
        assertEquals(0x10, pushedAf(0)[1]);
        assertEquals(0x80, cpu.getB());
        assertEquals(0x10, pushedAf(1)[1]);
        assertEquals(0x30, pushedAf(2)[1]);
        assertEquals(0xB0, pushedAf(3)[1]);
        assertEquals(0x0F, bus.read8(0xC000));
        assertEquals(0x10, pushedAf(4)[1]);
        assertEquals(0x84, cpu.getC());
    }

    @Test
    public void conditionalJumpsCallsAndReturns() {
        // Each correctly taken or skipped branch leaves its bit in B; wrong paths set bits 1, 3,
        // 6 or 7.
        load(GbRom.program(
            0xAF,                    // 0150 XOR A: Z set, C clear
            0x06, 0x00,              // 0151 LD B,0
            0x20, 0x02,              // 0153 JR NZ (not taken)
            0xCB, 0xC0,              // 0155 SET 0,B
            0x28, 0x02,              // 0157 JR Z (taken) -> 015B
            0xCB, 0xC8,              // 0159 SET 1,B
            0xCC, 0x70, 0x01,        // 015B CALL Z,0170
            0xC4, 0x78, 0x01,        // 015E CALL NZ,0178 (not taken)
            0xD2, 0x68, 0x01,        // 0161 JP NC,0168
            0xCB, 0xD8,              // 0164 SET 3,B
            0x76, 0x00,              // 0166 HALT
            0xDA, 0x66, 0x01,        // 0168 JP C,0166 (not taken)
            0xCB, 0xE0,              // 016B SET 4,B
            0x76, 0x00, 0x00,        // 016D HALT
            0xCB, 0xD0,              // 0170 SET 2,B
            0xC0,                    // 0172 RET NZ (not taken)
            0xCB, 0xE8,              // 0173 SET 5,B
            0xC8,                    // 0175 RET Z -> 015E
            0xCB, 0xF0,              // 0176 SET 6,B
            0xCB, 0xF8,              // 0178 SET 7,B
            0xC9));                  // 017A RET
        runToHalt();
        assertEquals(0x35, cpu.getB());
        assertEquals(0x016E, cpu.getPc());
        assertEquals(0xFFFE, cpu.getSp());
    }

    @Test
    public void timerInterruptWakesHalt() {
        byte[] rom = GbRom.program(
            0x0E, 0x00,              // LD C,0
            0x3E, 0x04, 0xE0, 0xFF,  // IE = timer
            0x3E, 0x05, 0xE0, 0x07,  // TAC: on, 16 cycles a step
            0x3E, 0xF0, 0xE0, 0x05,  // TIMA = F0
            0xAF, 0xE0, 0x0F,        // IF = 0
            0xFB, 0x76,              // EI; HALT
            0x06, 0x42,              // LD B,42 after the wake
            0xF3, 0xAF, 0xE0, 0xFF,  // DI; IE = 0
            0x76);                   // HALT for good
        GbRom.put(rom, 0x50, 0x0C, 0xD9); // timer vector: INC C; RETI
        load(rom);
        runToHalt();
        assertTrue(cpu.isImeEnabled());
        int woke = 0;
        while (cpu.isHalted() && woke < 1000) {
            cpu.step();
            woke++;
        }
        assertFalse(cpu.isHalted());
        runToHalt();
        assertEquals(1, cpu.getC());
        assertEquals(0x42, cpu.getB());
        assertFalse(cpu.isImeEnabled());
    }

    @Test
    public void haltWithPendingInterruptAndImeOffRereadsNextByte() {
        // IE and IF both have the timer bit, IME is off: HALT falls through and INC A runs twice.
        load(GbRom.program(0x3E, 0x04, 0xE0, 0xFF, 0xE0, 0x0F, 0xAF, 0x76, 0x3C, 0xE0, 0xFF, 0x76));
        // After the bugged HALT, A = 2 is written to IE, so the last HALT waits (IF has only bit 2).
        runToHalt();
        assertEquals(2, cpu.getA());
    }

    @Test
    public void stopAndIllegalOpcodesStopTheCore() {
        load(GbRom.program(0x10, 0x00, 0x3C, 0xD3));
        // NOP and JP 0150 at the entry, then STOP.
        cpu.step();
        cpu.step();
        cpu.step();
        assertTrue(cpu.isStopped());
        assertTrue(cpu.getStopReason().startsWith("STOP at 0150"));
        cpu.step();
        assertEquals(0x0152, cpu.getPc());
        bus.write8(0xFF00, 0x20);
        bus.pressButton(core.gameboy.shared.joypad.Button.DOWN);
        cpu.step();
        cpu.step();
        cpu.step();
        assertEquals(0x02, cpu.getA());
        assertTrue(cpu.isStopped());
        assertEquals("Illegal opcode D3 at 0153", cpu.getStopReason());
    }

    @Test
    public void mbc1SwitchesBanksAndMulticartUsesFourLowBits() {
        byte[] rom = GbRom.build(0x01, 5, 0x00, 0x00);
        for (int bank = 0; bank < 64; bank++) {
            rom[bank * 0x4000 + 0x2000] = (byte) bank;
        }
        load(rom);
        assertEquals(1, bus.read8(0x6000));
        bus.write8(0x2000, 0x05);
        assertEquals(5, bus.read8(0x6000));
        bus.write8(0x2000, 0x00);
        assertEquals(1, bus.read8(0x6000));
        bus.write8(0x2000, 0x01);
        bus.write8(0x4000, 0x01);
        assertEquals(0x21, bus.read8(0x6000));
        assertEquals(0x00, bus.read8(0x2000));
        bus.write8(0x6000, 0x01);
        assertEquals(0x20, bus.read8(0x2000));

        for (int block = 0x10; block <= 0x20; block += 0x10) {
            System.arraycopy(rom, 0x104, rom, block * 0x4000 + 0x104, 48);
        }
        load(rom);
        bus.write8(0x4000, 0x01);
        assertEquals(0x11, bus.read8(0x6000));
    }

    @Test
    public void colorBusBanksHdmaAndDoubleSpeed() {
        bus = new MemoryBus(new Cartridge(GbRom.build(0x00, 0, 0x00, 0xC0,
            0x3E, 0x01, 0xE0, 0x4D, 0x10, 0x00, 0x00, 0x76)), HardwareMode.CGB);
        cpu = new Cpu(bus);
        assertEquals(0x11, cpu.getA());
        bus.write8(0xFF70, 0x03);
        bus.write8(0xD000, 0x33);
        bus.write8(0xFF70, 0x00);
        bus.write8(0xD000, 0x11);
        bus.write8(0xFF70, 0x03);
        assertEquals(0x33, bus.read8(0xD000));
        bus.write8(0xFF70, 0x01);
        assertEquals(0x11, bus.read8(0xD000));

        // General-purpose HDMA: two 16-byte blocks from C000 into VRAM bank 1 at 8100.
        for (int i = 0; i < 32; i++) {
            bus.write8(0xC000 + i, i + 1);
        }
        bus.write8(0xFF40, 0x00);
        bus.write8(0xFF4F, 0x01);
        bus.write8(0xFF51, 0xC0);
        bus.write8(0xFF52, 0x00);
        bus.write8(0xFF53, 0x81);
        bus.write8(0xFF54, 0x00);
        bus.write8(0xFF55, 0x01);
        assertEquals(32, bus.debugReadVramByte(1, 0x011F));
        assertEquals(0, bus.debugReadVramByte(0, 0x0100));
        assertEquals(0xFF, bus.read8(0xFF55));

        runToHalt();
        assertTrue(bus.isDoubleSpeed());
        assertFalse(cpu.isStopped());
        assertEquals(0xFE, bus.read8(0xFF4D));
        long base = bus.getBaseClockCycles();
        long cycles = cpu.getCycles();
        cpu.step();
        assertEquals((cpu.getCycles() - cycles) / 2, bus.getBaseClockCycles() - base);
    }
}
