package core.neogeopocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.neogeopocket.shared.HardwareMode;
import core.neogeopocket.shared.NgpBios;
import core.neogeopocket.shared.audio.SoundUnit;
import core.neogeopocket.shared.cartridge.CartridgeLoader;
import core.neogeopocket.shared.cpu.Tlcs900h;
import core.neogeopocket.shared.input.Joypad;
import core.neogeopocket.shared.memory.MemoryBus;
import core.neogeopocket.shared.video.VideoUnit;
import org.junit.Test;

/** Instruction bytes in a cartridge, run on the real bus from the entry point 0x200040. */
public class Tlcs900hTest {
    private static final int XWA = 0xE0, XBC = 0xE4, XDE = 0xE8, XHL = 0xEC, XIY = 0xF4, XSP = 0xFC;
    private MemoryBus bus;
    private Tlcs900h cpu;

    private void load(int... code) {
        VideoUnit video = new VideoUnit();
        video.reset(HardwareMode.COLOR);
        bus = new MemoryBus(video, new SoundUnit(), new Joypad());
        bus.reset(HardwareMode.COLOR);
        cpu = new Tlcs900h(bus);
        byte[] rom = NgpRoms.rom(0x10000, true, code);
        core.neogeopocket.shared.cartridge.Cartridge cartridge = new CartridgeLoader().load(rom);
        bus.insertCartridge(cartridge);
        cpu.reset(cartridge);
    }

    private void run(int steps) {
        for (int i = 0; i < steps; i++) {
            cpu.step();
        }
    }

    private void runToHalt() {
        for (int i = 0; i < 1000 && !cpu.isHalted(); i++) {
            cpu.step();
        }
        assertTrue(cpu.isHalted());
        assertEquals(0, cpu.getUnsupportedOpcodeCount());
    }

    private int reg(int code, int mask) {
        return cpu.getRegister32(code) & mask;
    }

    private int flags() {
        return cpu.getSr() & 0xFF;
    }

    @Test
    public void everyAddressingMode() {
        load(0x43, 0x10, 0x40, 0, 0, 0x21, 0x5A, 0xB3, 0x41, // LD XHL,4010; LD A,5A; LD (XHL),A
                0x44, 0x00, 0x40, 0, 0, 0xBC, 0x11, 0x41,      // LD XIX,4000; LD (XIX+11),A
                0x22, 0x33, 0xF1, 0x12, 0x40, 0x42,            // LD B,33; LD (4012),B
                0xF2, 0x13, 0x40, 0x00, 0x42,                  // LD (004013),B
                0x23, 0x77, 0xF3, 0xED, 0x04, 0x00, 0x43,      // LD C,77; LD (XHL+4),C
                0x25, 0x05, 0xF3, 0x03, 0xEC, 0xE8, 0x41,      // LD E,5; LD (XHL+E),A
                0xF4, 0xEC, 0x42, 0xF5, 0xEC, 0x43,            // LD (-XHL),B; LD (XHL+),C
                0xC1, 0x12, 0x40, 0x21,                        // LD A,(4012)
                0x8C, 0x14, 0x20,                              // LD W,(XIX+14)
                0x08, 0x73, 0x45, 0xC0, 0x73, 0x24,            // LD (73),45; LD D,(73)
                0xC2, 0x13, 0x40, 0x00, 0xF1,                  // CP A,(004013)
                0xBC, 0x20, 0x63, 0xAC, 0x20, 0x25,            // LD (XIX+20),XHL; LD XIY,(XIX+20)
                0x05);
        runToHalt();
        int[] expected = {0x77, 0x5A, 0x5A, 0x33, 0x33, 0x77, 0x5A};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], bus.read8(0x400F + i));
        }
        assertEquals(0x7733, reg(XWA, 0xFFFF));
        assertEquals(0x4500, reg(XDE, 0xFF00));
        assertEquals(0x4010, reg(XHL, -1));
        assertEquals(0x4010, reg(XIY, -1));
        assertTrue((flags() & 0x40) != 0);
    }

    @Test
    public void arithmeticFlagsAtEachSize() {
        load(0x21, 0x7F, 0xC9, 0xC8, 0x01,                     // LD A,7F; ADD A,1
                0x31, 0x01, 0x00, 0xD9, 0xCA, 0x02, 0x00,      // LD BC,1; SUB BC,2
                0x42, 0xFF, 0xFF, 0xFF, 0xFF, 0xEA, 0xC8, 1, 0, 0, 0, // LD XDE,-1; ADD XDE,1
                0x21, 0x80, 0xC9, 0xCF, 0x80,                  // LD A,80; CP A,80
                0x21, 0x0F, 0xC9, 0xCC, 0x03,                  // LD A,0F; AND A,3
                0x21, 0x15, 0xC9, 0xC8, 0x27, 0xC9, 0x10);     // LD A,15; ADD A,27; DAA A
        run(2);
        assertEquals(0x94, flags());
        run(2);
        assertEquals(0xFFFF, reg(XBC, 0xFFFF));
        assertEquals(0x93, flags());
        run(2);
        assertEquals(0, reg(XDE, -1));
        assertEquals(0x51, flags());
        run(2);
        assertEquals(0x42, flags());
        run(2);
        assertEquals(0x14, flags());
        run(3);
        assertEquals(0x42, reg(XWA, 0xFF));
    }

    @Test
    public void conditionalJumpsCallsAndReturns() {
        load(0x21, 0x00, 0xC9, 0xCF, 0x00,                     // 40: LD A,0; CP A,0
                0x6E, 0x02, 0x22, 0x01,                        // 45: JR NZ,+2; LD B,1
                0x66, 0x02, 0x23, 0x01,                        // 49: JR Z,+2; LD C,1
                0x1D, 0x60, 0x00, 0x20,                        // 4D: CALL 200060
                0xF2, 0x70, 0x00, 0x20, 0xEE,                  // 51: CALL NZ,200070
                0xF2, 0x70, 0x00, 0x20, 0xE6,                  // 56: CALL Z,200070
                0x05, 0, 0, 0, 0,                              // 5B: HALT
                0x24, 0x09, 0xB0, 0xF6, 0x24, 0x0A,            // 60: LD D,9; RET Z; LD D,A
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x25, 0x07, 0x0E);                             // 70: LD E,7; RET
        runToHalt();
        assertEquals(0x0100, reg(XBC, 0xFFFF));
        assertEquals(0x0907, reg(XDE, 0xFFFF));
        assertEquals(0x6C00, reg(XSP, -1));
        assertEquals(0x20005C, cpu.getPc());
    }

    @Test
    public void registerBanksSwitch() {
        load(0x21, 0x11, 0x17, 0x01, 0x21, 0x22,               // LD A,11; LDF 1; LD A,22
                0x0C, 0x21, 0x33, 0x0D,                        // INCF; LD A,33; DECF
                0xC7, 0x00, 0x8B, 0x05);                       // LD C,(bank 0 A); HALT
        runToHalt();
        assertEquals(0x11, reg(0x00, 0xFF));
        assertEquals(0x22, reg(0x10, 0xFF));
        assertEquals(0x33, reg(0x20, 0xFF));
        assertEquals(0x11, reg(0x14, 0xFF));
        assertEquals(1, (cpu.getSr() >>> 8) & 3);
    }

    @Test
    public void multiplyAndDivide() {
        load(0x21, 0x12, 0xC9, 0x08, 0x10,                     // LD A,12; MUL WA,10
                0x21, 0xFE, 0xC9, 0x09, 0x03,                  // LD A,-2; MULS WA,3
                0x30, 0x07, 0x01, 0xC9, 0x0A, 0x10,            // LD WA,0107; DIV WA,10
                0x30, 0xF9, 0xFF, 0xC9, 0x0B, 0x02,            // LD WA,-7; DIVS WA,2
                0xC9, 0x0A, 0x00,                              // DIV WA,0
                0x41, 0x45, 0x23, 0x01, 0x00, 0xD9, 0x0A, 0x00, 0x01); // LD XBC,12345; DIV XBC,100
        run(2);
        assertEquals(0x0120, reg(XWA, 0xFFFF));
        run(2);
        assertEquals(0xFFFA, reg(XWA, 0xFFFF));
        run(2);
        assertEquals(0x0710, reg(XWA, 0xFFFF));
        assertEquals(0, flags() & 0x04);
        run(2);
        assertEquals(0xFFFD, reg(XWA, 0xFFFF));
        run(1);
        assertEquals(0x04, flags() & 0x04);
        run(2);
        assertEquals(0x00450123, reg(XBC, -1));
    }

    @Test
    public void blockCopy() {
        load(0x43, 0x00, 0x41, 0, 0, 0x42, 0x00, 0x42, 0, 0,  // LD XHL,4100; LD XDE,4200
                0x31, 0x04, 0x00, 0x83, 0x11, 0x05);           // LD BC,4; LDIR; HALT
        for (int i = 0; i < 4; i++) {
            bus.write8(0x4100 + i, 0xC0 + i);
        }
        runToHalt();
        for (int i = 0; i < 4; i++) {
            assertEquals(0xC0 + i, bus.read8(0x4200 + i));
        }
        assertEquals(0, reg(XBC, 0xFFFF));
        assertEquals(0x4104, reg(XHL, -1));
        assertEquals(0x4204, reg(XDE, -1));
    }

    @Test
    public void interruptBelowTheMaskWaitsThenReturns() {
        load(0x06, 0x05, 0x00, 0x00, 0x06, 0x00, 0x68, 0xFE,  // EI 5; NOP; NOP; EI 0; JR $
                0, 0, 0, 0, 0, 0, 0, 0,
                0x21, 0x99, 0x07);                             // 50: LD A,99; RETI
        run(1);
        cpu.requestInterrupt(3, 0x200050);
        run(2);
        assertEquals(0x200044, cpu.getPc());
        run(2);
        assertEquals(0x200050, cpu.getPc());
        assertEquals(4, (cpu.getSr() >>> 12) & 7);
        run(2);
        assertEquals(0x200046, cpu.getPc());
        assertEquals(0, (cpu.getSr() >>> 12) & 7);
        assertEquals(0x99, reg(XWA, 0xFF));
        assertEquals(0x6C00, reg(XSP, -1));
    }

    @Test
    public void microDmaMovesOneUnitPerVectorThenInterrupts() {
        load(0x40, 0x00, 0x43, 0, 0, 0xE8, 0x2E, 0x00,        // LD XWA,4300; LDC DMAS0,XWA
                0x40, 0x00, 0x44, 0, 0, 0xE8, 0x2E, 0x10,      // LD XWA,4400; LDC DMAD0,XWA
                0x30, 0x02, 0x00, 0xD8, 0x2E, 0x20,            // LD WA,2; LDC DMAC0,WA
                0x21, 0x08, 0xC9, 0x2E, 0x22,                  // LD A,08 (source steps); LDC DMAM0,A
                0x08, 0x7C, 0x0B, 0x08, 0x79, 0x03,            // LD (7C),0B; LD (79),3
                0x06, 0x00, 0x05);                             // EI 0; HALT
        runToHalt();
        bus.write8(0x4300, 0xA1);
        bus.write8(0x4301, 0xB2);
        bus.runDmaForVector(0x0B);
        assertEquals(0xA1, bus.read8(0x4400));
        assertEquals(0x0B, bus.read8(0x7C));
        cpu.step();
        assertTrue(cpu.isHalted());
        bus.runDmaForVector(0x0B);
        assertEquals(0xB2, bus.read8(0x4400));
        assertEquals(0, bus.read8(0x7C));
        cpu.step();
        assertFalse(cpu.isHalted());
        assertEquals(NgpBios.DEFAULT_INTERRUPT_HANDLER, cpu.getPc());
    }

    @Test
    public void stateRoundTripMidProgram() {
        load(0x43, 0x00, 0x40, 0, 0,                           // LD XHL,4000
                0x83, 0x61, 0xC9, 0xC8, 0x03, 0x68, 0xF9);     // INC 1,(XHL); ADD A,3; JR -7
        run(10);
        byte[] cpuState = cpu.saveState();
        byte[] busState = bus.saveState();
        run(30);
        int pc = cpu.getPc();
        int counter = bus.read8(0x4000);
        byte[] after = cpu.saveState();
        run(5);
        cpu.loadState(cpuState);
        bus.loadState(busState);
        run(30);
        assertEquals(pc, cpu.getPc());
        assertEquals(counter, bus.read8(0x4000));
        assertArrayEquals(after, cpu.saveState());
    }
}
