package core.mastersystem.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Z80Test {
    /** 64 KB of RAM, ports ignored, a fixed interrupt data byte. */
    private static final class Machine implements Z80Bus {
        final int[] memory = new int[0x10000];
        final Z80 cpu = new Z80(this);
        int dataBus = 0xFF;

        Machine(int address, int... code) {
            load(address, code);
        }

        void load(int address, int... code) {
            for (int n = 0; n < code.length; n++) memory[address + n] = code[n] & 0xFF;
        }

        @Override public int read(int address) { return memory[address]; }
        @Override public void write(int address, int value) { memory[address] = value; }
        @Override public int in(int port) { return 0xFF; }
        @Override public void out(int port, int value) { }
        @Override public int acknowledgeInterrupt() { return dataBus; }

        int word(int address) {
            return memory[address] | (memory[address + 1] << 8);
        }

        void runToHalt() {
            for (int n = 0; n < 10_000 && !cpu.isHalted(); n++) cpu.step();
            assertTrue("program did not reach HALT", cpu.isHalted());
        }
    }

    @Test
    public void arithmeticFlagsFor8And16Bits() {
        Machine m = new Machine(0,
                0x31, 0x00, 0xF0,             // LD SP,F000
                0x3E, 0x7F, 0xC6, 0x01, 0xF5, // LD A,7F; ADD A,1; PUSH AF
                0x3E, 0x00, 0xD6, 0x01, 0xF5, // LD A,0; SUB 1; PUSH AF
                0x3E, 0x40, 0xFE, 0x28, 0xF5, // LD A,40; CP 28; PUSH AF
                0x21, 0xFF, 0x7F, 0x01, 0x01, 0x00, 0xB7, 0xED, 0x4A, 0xF5, 0xE5, // ADC HL,BC
                0x21, 0x00, 0x00, 0x11, 0x01, 0x00, 0xB7, 0xED, 0x52, 0xF5, 0xE5, // SBC HL,DE
                0x3E, 0x7F, 0x3C, 0xF5,       // LD A,7F; INC A; PUSH AF
                0x76);
        m.runToHalt();
        assertEquals(0x8094, m.word(0xEFFE)); // S H V
        assertEquals(0xFFBB, m.word(0xEFFC)); // S Y H X N C
        assertEquals(0x403A, m.word(0xEFFA)); // CP: Y and X from the operand 0x28
        assertEquals(0x4094, m.word(0xEFF8));
        assertEquals(0x8000, m.word(0xEFF6));
        assertEquals(0x40BB, m.word(0xEFF4));
        assertEquals(0xFFFF, m.word(0xEFF2));
        assertEquals(0x8095, m.word(0xEFF0)); // INC keeps the C left by SBC and sets V
    }

    @Test
    public void daaCorrectsAdditionAndSubtraction() {
        Machine m = new Machine(0,
                0x31, 0x00, 0xF0,
                0x3E, 0x15, 0xC6, 0x27, 0x27, 0xF5, // 15 + 27 = 42
                0x3E, 0x42, 0xD6, 0x15, 0x27, 0xF5, // 42 - 15 = 27
                0x3E, 0x99, 0xC6, 0x01, 0x27, 0xF5, // 99 + 1 = 00, carry
                0x76);
        m.runToHalt();
        assertEquals(0x4214, m.word(0xEFFE));
        assertEquals(0x2726, m.word(0xEFFC));
        assertEquals(0x0055, m.word(0xEFFA));
    }

    @Test
    public void ldirCopiesAndCpirStopsOnMatch() {
        Machine m = new Machine(0,
                0x31, 0x00, 0xF0, 0xAF,
                0x21, 0x00, 0x80, 0x11, 0x00, 0x90, 0x01, 0x05, 0x00,
                0xED, 0xB0, 0xF5, 0xC5,             // LDIR; PUSH AF; PUSH BC
                0x21, 0x00, 0x80, 0x01, 0x04, 0x00, 0x3E, 0x33,
                0xED, 0xB1, 0xF5, 0xC5, 0xE5,       // CPIR; PUSH AF, BC, HL
                0x76);
        m.load(0x8000, 0x11, 0x22, 0x33, 0x44, 0x55);
        int ldirCycles = 0;
        while (!m.cpu.isHalted()) {
            boolean atLdir = m.cpu.getPc() == 13;
            int cycles = m.cpu.step();
            if (atLdir) ldirCycles += cycles;
        }
        for (int n = 0; n < 5; n++) assertEquals(0x11 * (n + 1), m.memory[0x9000 + n]);
        assertEquals(4 * 21 + 16, ldirCycles);
        assertEquals(0x0040, m.word(0xEFFE)); // Z kept, P/V clear: BC ran out
        assertEquals(0x0000, m.word(0xEFFC));
        assertEquals(0x3346, m.word(0xEFFA)); // Z N and P/V (BC not zero)
        assertEquals(0x0001, m.word(0xEFF8));
        assertEquals(0x8003, m.word(0xEFF6));
    }

    @Test
    public void indexedOperandsHalvesAndDdcbCopies() {
        Machine m = new Machine(0,
                0x31, 0x00, 0xF0,
                0xDD, 0x21, 0x00, 0x80,       // LD IX,8000
                0xDD, 0x36, 0x05, 0x12,       // LD (IX+5),12
                0xDD, 0x34, 0x05,             // INC (IX+5)
                0xDD, 0x7E, 0x05,             // LD A,(IX+5)
                0xFD, 0x21, 0x10, 0x80,       // LD IY,8010
                0xFD, 0x77, 0xFF,             // LD (IY-1),A
                0xDD, 0xCB, 0x05, 0xFE,       // SET 7,(IX+5)
                0xDD, 0xCB, 0x05, 0xA0,       // RES 4,(IX+5),B
                0xDD, 0x26, 0x34, 0xDD, 0x2E, 0x56, // LD IXh,34; LD IXl,56
                0xDD, 0x66, 0x00,             // LD H,(IX+0): H is the real H here
                0xDD, 0xE5, 0xC5, 0xE5,       // PUSH IX, BC, HL
                0x76);
        m.load(0x3456, 0x9A);
        m.runToHalt();
        assertEquals(0x83, m.memory[0x8005]);
        assertEquals(0x13, m.memory[0x800F]);
        assertEquals(0x3456, m.word(0xEFFE));
        assertEquals(0x8300, m.word(0xEFFC));
        assertEquals(0x9A00, m.word(0xEFFA));
    }

    @Test
    public void im1WaitsOneInstructionAfterEiAndLeavesHalt() {
        Machine m = new Machine(0,
                0x31, 0x00, 0xF0, 0xED, 0x56, 0xFB, 0x3E, 0x01, 0x76, 0x18, 0xFD);
        m.load(0x38, 0x3E, 0x42, 0x32, 0x00, 0x90, 0xFB, 0xED, 0x4D); // LD (9000),42; EI; RETI
        m.cpu.setIrqLine(true);
        m.cpu.step(); // LD SP
        m.cpu.step(); // IM 1
        m.cpu.step(); // EI
        m.cpu.step(); // LD A,1 runs before the interrupt
        assertEquals(8, m.cpu.getPc());
        assertEquals(13, m.cpu.step());
        assertEquals(0x38, m.cpu.getPc());
        assertEquals(8, m.word(0xEFFE));
        m.cpu.setIrqLine(false);
        m.runToHalt();
        assertEquals(0x42, m.memory[0x9000]);
        m.cpu.setIrqLine(true);
        m.cpu.step();
        assertFalse(m.cpu.isHalted());
        assertEquals(0x38, m.cpu.getPc());
        assertEquals(9, m.word(0xEFFE)); // returns past the HALT
    }

    @Test
    public void im2JumpsThroughTheVectorTable() {
        Machine m = new Machine(0,
                0x31, 0x00, 0xF0, 0x3E, 0x90, 0xED, 0x47, 0xED, 0x5E, 0xFB, 0x76); // I=90; IM 2; EI; HALT
        m.load(0x90FE, 0x00, 0x12);
        m.dataBus = 0xFE;
        m.runToHalt();
        m.cpu.setIrqLine(true);
        assertEquals(19, m.cpu.step());
        assertEquals(0x1200, m.cpu.getPc());
        assertEquals(0x0B, m.word(0xEFFE));
    }

    @Test
    public void nmiIgnoresDiAndRetnRestoresInterrupts() {
        Machine m = new Machine(0, 0x31, 0x00, 0xF0, 0xED, 0x56, 0xFB, 0x00, 0x76);
        m.load(0x66, 0xED, 0x45); // RETN
        m.cpu.step();
        m.cpu.step();
        m.cpu.step();
        m.cpu.requestNmi();
        m.cpu.setIrqLine(true); // masked while the NMI handler runs
        assertEquals(11, m.cpu.step());
        assertEquals(0x66, m.cpu.getPc());
        m.cpu.step(); // RETN brings IFF1 back from IFF2
        assertEquals(6, m.cpu.getPc());
        m.cpu.step();
        assertEquals(0x38, m.cpu.getPc());
    }
}
