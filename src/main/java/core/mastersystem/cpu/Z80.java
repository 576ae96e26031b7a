/*
 * Emulates the CPU one step at a time. step gives priority to a pending NMI, then a maskable
 * interrupt, then a halted idle cycle, and otherwise fetches and decodes an opcode. Opcodes are
 * split into x/y/z/p/q bit fields and dispatched by block. A DD/FD prefix sets index, so the
 * shared register helpers substitute IX/IY and (IX+d) for HL and (HL). CB, ED and DDCB/FDCB have
 * their own decoders. Each path returns its T-states, which step hands to the bus exactly once.
 */
package core.mastersystem.cpu;

import java.nio.ByteBuffer;

/**
 * Zilog Z80: all documented instructions and the undocumented ones software relies on (SLL, the
 * IXh/IXl/IYh/IYl halves, DDCB/FDCB results copied to a register, IN F,(C) / OUT (C),0, the ED
 * mirrors), flags including bits 3 and 5, interrupt modes 0/1/2, NMI, HALT, the one-instruction
 * delay after EI, the R register and T-state counts.
 *
 * step() runs one instruction (or one interrupt response) and reports its T-states to the bus
 * through {@link Z80Bus#tick(int)}, which is where the machine advances its other chips.
 */
public final class Z80 {
    private static final int FLAG_C = 0x01;
    private static final int FLAG_N = 0x02;
    private static final int FLAG_PV = 0x04;
    private static final int FLAG_X = 0x08;
    private static final int FLAG_H = 0x10;
    private static final int FLAG_Y = 0x20;
    private static final int FLAG_Z = 0x40;
    private static final int FLAG_S = 0x80;
    private static final int FLAGS_XY = FLAG_X | FLAG_Y;
    /**
     * A 4-byte magic plus the 26 ints of the saveState list, 108 bytes in all; adding a saved
     * field must change this count, the list and loadState together.
     */
    private static final int STATE_SIZE = 4 + 26 * 4;
    private static final int STATE_MAGIC = 0x5A383030; // "Z800"

    /** Sign, zero and bits 3/5 of a byte. */
    private static final int[] SZ = new int[256];
    /** SZ plus even parity. */
    private static final int[] SZP = new int[256];

    static {
        for (int v = 0; v < 256; v++) {
            // For example, SZ[0x00] is Z alone and SZ[0xA8] is S, Y and X (0xA8). 0xA8 has three
            // set bits, so SZP adds no PV.
            SZ[v] = (v & (FLAG_S | FLAGS_XY)) | (v == 0 ? FLAG_Z : 0);
            SZP[v] = SZ[v] | (Integer.bitCount(v) % 2 == 0 ? FLAG_PV : 0);
        }
    }

    private final Z80Bus bus;
    /**
     * Each 8-bit register is held in an int kept within 0-255 by masking on every write.
     */
    private int a, f, b, c, d, e, h, l;
    /**
     * The shadow set is stored as 16-bit pairs and swapped whole by EX AF,AF' and EXX.
     */
    private int af2, bc2, de2, hl2;
    /**
     * memptr is the internal address latch whose high byte supplies bits 3 and 5 of BIT n,(HL).
     */
    private int ix, iy, sp, pc, i, r, memptr;
    /**
     * DI and EI set both flags. NMI clears only iff1, so RETN can restore it from iff2.
     */
    private boolean iff1, iff2, halted;
    private int interruptMode;
    /** Set by EI: no maskable interrupt is taken before the next instruction has run. */
    private boolean eiDelay;
    private boolean irqLine;
    private boolean nmiPending;
    /** 0 for HL, 1 for IX, 2 for IY while a DD/FD prefixed instruction runs. */
    private int index;
    /** Address of the (IX+d)/(IY+d) operand of the running instruction. */
    private int indexedAddress;

    public Z80(Z80Bus bus) {
        this.bus = bus;
        reset();
    }

    public void reset() {
        // AF, the shadow AF, IX, IY and SP start at 0xFFFF, PC at 0. Interrupts are disabled in
        // mode 0.
        a = f = 0xFF;
        b = c = d = e = h = l = 0;
        af2 = 0xFFFF;
        bc2 = de2 = hl2 = 0;
        ix = iy = 0xFFFF;
        sp = 0xFFFF;
        pc = 0;
        i = r = memptr = 0;
        iff1 = iff2 = halted = false;
        interruptMode = 0;
        eiDelay = false;
        irqLine = false;
        nmiPending = false;
    }

    /** Level of the maskable interrupt line; it is taken while held and enabled. */
    public void setIrqLine(boolean asserted) {
        irqLine = asserted;
    }

    /** Edge on the NMI input: taken before the next instruction. */
    public void requestNmi() {
        nmiPending = true;
    }

    public int getPc() {
        return pc;
    }

    public boolean isHalted() {
        return halted;
    }

    /** Runs one instruction or interrupt response and returns its T-states. */
    public int step() {
        int cycles;
        // Sampled before clearing, so in the step right after EI the interrupt is still blocked.
        // Example: step N runs EI, step N+1 runs the next instruction, and step N+2 may take the
        // IRQ. NMI ignores this delay.
        boolean interruptsBlocked = eiDelay;
        eiDelay = false;
        if (nmiPending) {
            nmiPending = false;
            // NMI also ends HALT and jumps to 0x66. iff2 is untouched, so RETN restores the old
            // enable state.
            halted = false;
            iff1 = false;
            incrementR();
            push(pc);
            pc = 0x66;
            memptr = pc;
            cycles = 11;
        } else if (irqLine && iff1 && !interruptsBlocked) {
            cycles = acceptInterrupt();
        } else if (halted) {
            // A halted CPU burns 4 T-states per step with PC unchanged until an interrupt arrives.
            incrementR();
            cycles = 4;
        } else {
            // Clearing index keeps a leftover prefix from affecting an unprefixed opcode.
            index = 0;
            cycles = execute(fetchOpcode());
        }
        bus.tick(cycles);
        return cycles;
    }

    /**
     * The data byte comes from the bus acknowledge. Mode 2 reads the handler address from the
     * table entry at I × 256 + data. Mode 1 always goes to 0x38.
     */
    private int acceptInterrupt() {
        halted = false;
        iff1 = iff2 = false;
        incrementR();
        int data = bus.acknowledgeInterrupt() & 0xFF;
        switch (interruptMode) {
            case 2: {
                push(pc);
                int vector = (i << 8) | data;
                pc = read16(vector);
                memptr = pc;
                return 19;
            }
            case 1:
                push(pc);
                pc = 0x38;
                memptr = pc;
                return 13;
            default:
                // Mode 0 runs the byte on the data bus; devices put an RST there (0xFF is RST 38h).
                if ((data & 0xC7) == 0xC7) {
                    push(pc);
                    pc = data & 0x38;
                    memptr = pc;
                    return 13;
                }
                index = 0;
                return execute(data) + 2;
        }
    }

    // ---- fetch and memory helpers ----

    private void incrementR() {
        // Bit 7 keeps its value and only bits 0-6 count, so 0x7F becomes 0x00 and 0xFF becomes
        // 0x80.
        r = (r & 0x80) | ((r + 1) & 0x7F);
    }

    /**
     * Only opcode fetches advance R; operand fetches through fetch8 do not.
     */
    private int fetchOpcode() {
        incrementR();
        int op = bus.read(pc) & 0xFF;
        pc = (pc + 1) & 0xFFFF;
        return op;
    }

    private int fetch8() {
        int v = bus.read(pc) & 0xFF;
        pc = (pc + 1) & 0xFFFF;
        return v;
    }

    private int fetch16() {
        int lo = fetch8();
        return lo | (fetch8() << 8);
    }

    private int read8(int address) {
        return bus.read(address & 0xFFFF) & 0xFF;
    }

    private void write8(int address, int value) {
        bus.write(address & 0xFFFF, value & 0xFF);
    }

    private int read16(int address) {
        // Little-endian; read8 masks address + 1, so a word at 0xFFFF takes its high byte from
        // 0x0000.
        return read8(address) | (read8(address + 1) << 8);
    }

    private void write16(int address, int value) {
        write8(address, value);
        write8(address + 1, value >>> 8);
    }

    /**
     * The high byte goes to SP-1 and the low byte to SP-2, leaving the word little-endian at the
     * new SP for pop.
     */
    private void push(int value) {
        sp = (sp - 1) & 0xFFFF;
        write8(sp, value >>> 8);
        sp = (sp - 1) & 0xFFFF;
        write8(sp, value);
    }

    private int pop() {
        int v = read16(sp);
        sp = (sp + 2) & 0xFFFF;
        return v;
    }

    // ---- register access ----

    private int bc() {
        return (b << 8) | c;
    }

    private int de() {
        return (d << 8) | e;
    }

    private int hl() {
        return (h << 8) | l;
    }

    private void setBc(int v) {
        b = (v >>> 8) & 0xFF;
        c = v & 0xFF;
    }

    private void setDe(int v) {
        d = (v >>> 8) & 0xFF;
        e = v & 0xFF;
    }

    private void setHl(int v) {
        h = (v >>> 8) & 0xFF;
        l = v & 0xFF;
    }

    /** HL, IX or IY depending on the prefix. */
    private int indexReg() {
        // index 0 means HL, 1 IX and 2 IY.
        return index == 0 ? hl() : index == 1 ? ix : iy;
    }

    private void setIndexReg(int v) {
        v &= 0xFFFF;
        if (index == 0) setHl(v);
        else if (index == 1) ix = v;
        else iy = v;
    }

    /** Register pair table rp: BC, DE, HL/IX/IY, SP. */
    private int rp(int p) {
        switch (p) {
            case 0: return bc();
            case 1: return de();
            case 2: return indexReg();
            default: return sp;
        }
    }

    private void setRp(int p, int v) {
        v &= 0xFFFF;
        switch (p) {
            case 0: setBc(v); break;
            case 1: setDe(v); break;
            case 2: setIndexReg(v); break;
            default: sp = v; break;
        }
    }

    /** Register pair table rp2: BC, DE, HL/IX/IY, AF. */
    private int rp2(int p) {
        return p == 3 ? (a << 8) | f : rp(p);
    }

    private void setRp2(int p, int v) {
        if (p == 3) {
            a = (v >>> 8) & 0xFF;
            f = v & 0xFF;
        } else {
            setRp(p, v);
        }
    }

    /** Reads r[n] with H/L standing for the index halves under a prefix; n 6 is memory. */
    private int reg(int n) {
        // n 6 reads memory at operandAddress. Under a prefix that is indexedAddress, so
        // prepareIndexed must run first in the same instruction.
        switch (n) {
            case 0: return b;
            case 1: return c;
            case 2: return d;
            case 3: return e;
            // Under DD/FD, H and L become IXh/IXl or IYh/IYl, which gives the undocumented
            // half-register instructions.
            case 4: return index == 0 ? h : ((index == 1 ? ix : iy) >>> 8);
            case 5: return index == 0 ? l : ((index == 1 ? ix : iy) & 0xFF);
            case 6: return read8(operandAddress());
            default: return a;
        }
    }

    private void setReg(int n, int v) {
        v &= 0xFF;
        switch (n) {
            case 0: b = v; break;
            case 1: c = v; break;
            case 2: d = v; break;
            case 3: e = v; break;
            case 4:
                if (index == 0) h = v;
                else if (index == 1) ix = (ix & 0xFF) | (v << 8);
                else iy = (iy & 0xFF) | (v << 8);
                break;
            case 5:
                if (index == 0) l = v;
                else if (index == 1) ix = (ix & 0xFF00) | v;
                else iy = (iy & 0xFF00) | v;
                break;
            case 6: write8(operandAddress(), v); break;
            default: a = v; break;
        }
    }

    /** Plain registers, used beside an (IX+d) operand where H and L keep their own meaning. */
    private int plainReg(int n) {
        int saved = index;
        index = 0;
        int v = reg(n);
        index = saved;
        return v;
    }

    private void setPlainReg(int n, int v) {
        int saved = index;
        index = 0;
        setReg(n, v);
        index = saved;
    }

    private int operandAddress() {
        return index == 0 ? hl() : indexedAddress;
    }

    /** Reads the displacement of an (IX+d) operand; returns the extra T-states it costs. */
    private int prepareIndexed() {
        if (index == 0) return 0;
        int displacement = (byte) fetch8();
        indexedAddress = (indexReg() + displacement) & 0xFFFF;
        memptr = indexedAddress;
        return 8;
    }

    private boolean condition(int cc) {
        // cc 0-7 test NZ, Z, NC, C, PO, PE, P and M in that order.
        switch (cc) {
            case 0: return (f & FLAG_Z) == 0;
            case 1: return (f & FLAG_Z) != 0;
            case 2: return (f & FLAG_C) == 0;
            case 3: return (f & FLAG_C) != 0;
            case 4: return (f & FLAG_PV) == 0;
            case 5: return (f & FLAG_PV) != 0;
            case 6: return (f & FLAG_S) == 0;
            default: return (f & FLAG_S) != 0;
        }
    }

    // ---- ALU ----

    private void add8(int v, int carry) {
        // H is the carry out of bit 3, seen in bit 4 of a ^ v ^ result. Overflow means equal
        // operand signs with a different result sign; >>>5 moves it from bit 7 to PV. Example:
        // 0x7F + 0x01 gives 0x80 with S, H and PV set (f = 0x94).
        int result = a + v + carry;
        f = SZ[result & 0xFF] | ((a ^ v ^ result) & FLAG_H)
                | ((((a ^ ~v) & (a ^ result)) & 0x80) >>> 5) | ((result >>> 8) & FLAG_C);
        a = result & 0xFF;
    }

    private int sub8(int v, int carry) {
        // A borrow leaves result negative, so result >>> 8 has bit 0 set and sets C. Example: 0x00
        // - 0x01 gives 0xFF with S, H, N and C.
        int result = a - v - carry;
        f = SZ[result & 0xFF] | FLAG_N | ((a ^ v ^ result) & FLAG_H)
                | ((((a ^ v) & (a ^ result)) & 0x80) >>> 5) | ((result >>> 8) & FLAG_C);
        // The result is returned rather than stored, so CP can use it for flags and leave A
        // unchanged.
        return result & 0xFF;
    }

    private void alu(int op, int v) {
        // op order follows opcode bits 3-5: ADD, ADC, SUB, SBC, AND, XOR, OR, CP.
        switch (op) {
            case 0: add8(v, 0); break;
            case 1: add8(v, f & FLAG_C); break;
            case 2: a = sub8(v, 0); break;
            case 3: a = sub8(v, f & FLAG_C); break;
            case 4: a &= v; f = SZP[a] | FLAG_H; break;
            case 5: a ^= v; f = SZP[a]; break;
            case 6: a |= v; f = SZP[a]; break;
            default:
                // CP takes bits 3 and 5 from the operand, not from the result.
                sub8(v, 0);
                f = (f & ~FLAGS_XY) | (v & FLAGS_XY);
                break;
        }
    }

    private int inc8(int v) {
        int result = (v + 1) & 0xFF;
        // PV marks the only overflow case, 0x7F to 0x80; H marks the low nibble wrapping to 0.
        // Carry is kept.
        f = (f & FLAG_C) | SZ[result] | (result == 0x80 ? FLAG_PV : 0) | ((result & 0x0F) == 0 ? FLAG_H : 0);
        return result;
    }

    private int dec8(int v) {
        int result = (v - 1) & 0xFF;
        // PV marks 0x80 to 0x7F; H marks a borrow from bit 4, which leaves the low nibble 0xF.
        // Carry is kept.
        f = (f & FLAG_C) | FLAG_N | SZ[result] | (result == 0x7F ? FLAG_PV : 0)
                | ((result & 0x0F) == 0x0F ? FLAG_H : 0);
        return result;
    }

    private int add16(int x, int y) {
        int result = x + y;
        // S, Z and PV are kept. H is the carry out of bit 11, found at bit 12 of x ^ y ^ result
        // and shifted to bit 4. X and Y come from the result's high byte.
        f = (f & (FLAG_S | FLAG_Z | FLAG_PV)) | (((x ^ y ^ result) >>> 8) & FLAG_H)
                | ((result >>> 8) & FLAGS_XY) | ((result >>> 16) & FLAG_C);
        memptr = (x + 1) & 0xFFFF;
        return result & 0xFFFF;
    }

    private void adc16(int v) {
        int x = hl();
        int result = x + v + (f & FLAG_C);
        // Unlike ADD, Z covers all 16 bits. The overflow bit 15 moves to PV with >>>13.
        f = ((result >>> 8) & (FLAG_S | FLAGS_XY)) | ((result & 0xFFFF) == 0 ? FLAG_Z : 0)
                | (((x ^ v ^ result) >>> 8) & FLAG_H) | ((((x ^ ~v) & (x ^ result)) & 0x8000) >>> 13)
                | ((result >>> 16) & FLAG_C);
        memptr = (x + 1) & 0xFFFF;
        setHl(result);
    }

    private void sbc16(int v) {
        int x = hl();
        int result = x - v - (f & FLAG_C);
        f = FLAG_N | ((result >>> 8) & (FLAG_S | FLAGS_XY)) | ((result & 0xFFFF) == 0 ? FLAG_Z : 0)
                | (((x ^ v ^ result) >>> 8) & FLAG_H) | ((((x ^ v) & (x ^ result)) & 0x8000) >>> 13)
                | ((result >>> 16) & FLAG_C);
        memptr = (x + 1) & 0xFFFF;
        setHl(result);
    }

    /** CB rotations and shifts: RLC RRC RL RR SLA SRA SLL SRL. */
    private int rotate(int op, int v) {
        int carry;
        int result;
        switch (op) {
            case 0: carry = v >>> 7; result = (v << 1) | carry; break;
            case 1: carry = v & 1; result = (v >>> 1) | (carry << 7); break;
            case 2: carry = v >>> 7; result = (v << 1) | (f & FLAG_C); break;
            case 3: carry = v & 1; result = (v >>> 1) | ((f & FLAG_C) << 7); break;
            case 4: carry = v >>> 7; result = v << 1; break;
            case 5: carry = v & 1; result = (v >>> 1) | (v & 0x80); break;
            case 6: carry = v >>> 7; result = (v << 1) | 1; break;
            default: carry = v & 1; result = v >>> 1; break;
        }
        result &= 0xFF;
        f = SZP[result] | carry;
        return result;
    }

    /** BIT n: bits 3 and 5 come from xyCopy (the register, or MEMPTR's high byte for memory). */
    private void bit(int n, int v, int xyCopy) {
        // Z and PV are both set when the tested bit is clear. S is set only when bit 7 is tested
        // and found set.
        int tested = v & (1 << n);
        f = (f & FLAG_C) | FLAG_H | (xyCopy & FLAGS_XY) | (tested == 0 ? FLAG_Z | FLAG_PV : 0)
                | (tested & FLAG_S);
    }

    /**
     * Example after ADD 0x15 + 0x27 = 0x3C: the low nibble 0xC is above 9, so 0x06 is added,
     * giving 0x42 with H set; there is no 0x60 because A ≤ 0x99 and C is clear.
     */
    private void daa() {
        int correction = 0;
        int carry = f & FLAG_C;
        int low = a & 0x0F;
        if ((f & FLAG_H) != 0 || low > 9) correction |= 0x06;
        if (carry != 0 || a > 0x99) {
            correction |= 0x60;
            carry = FLAG_C;
        }
        boolean subtract = (f & FLAG_N) != 0;
        int halfCarry = subtract ? ((f & FLAG_H) != 0 && low < 6 ? FLAG_H : 0) : (low > 9 ? FLAG_H : 0);
        a = (subtract ? a - correction : a + correction) & 0xFF;
        f = SZP[a] | (f & FLAG_N) | halfCarry | carry;
    }

    // ---- unprefixed and DD/FD instructions ----

    private int execute(int op) {
        // Example: 0x78 splits into x=1, y=7, z=0, which is LD A,B. In block 1, 0x76 is taken as
        // HALT.
        int x = op >>> 6;
        int y = (op >>> 3) & 7;
        int z = op & 7;
        int p = y >>> 1;
        int q = y & 1;
        switch (x) {
            case 1:
                if (op == 0x76) {
                    halted = true;
                    return 4;
                }
                // When one side is memory, the other side is a plain register, so LD (IX+d),H
                // stores the real H.
                if (y == 6 || z == 6) {
                    int extra = prepareIndexed();
                    if (y == 6) setReg(6, plainReg(z));
                    else setPlainReg(y, reg(6));
                    return 7 + extra;
                }
                setReg(y, reg(z));
                return 4;
            case 2:
                if (z == 6) {
                    int extra = prepareIndexed();
                    alu(y, reg(6));
                    return 7 + extra;
                }
                alu(y, reg(z));
                return 4;
            case 0:
                return executeBlock0(y, z, p, q);
            default:
                return executeBlock3(y, z, p, q);
        }
    }

    private int executeBlock0(int y, int z, int p, int q) {
        switch (z) {
            case 0:
                // y 0-3 are NOP, EX AF,AF', DJNZ and JR; y 4-7 are JR NZ/Z/NC/C, so y-4 gives the
                // condition.
                switch (y) {
                    case 0:
                        return 4;
                    case 1: {
                        int t = (a << 8) | f;
                        a = (af2 >>> 8) & 0xFF;
                        f = af2 & 0xFF;
                        af2 = t;
                        return 4;
                    }
                    case 2: {
                        // The displacement is read first, so the jump is relative to the address
                        // after the operand.
                        int displacement = (byte) fetch8();
                        b = (b - 1) & 0xFF;
                        if (b != 0) {
                            pc = (pc + displacement) & 0xFFFF;
                            memptr = pc;
                            return 13;
                        }
                        return 8;
                    }
                    case 3: {
                        int displacement = (byte) fetch8();
                        pc = (pc + displacement) & 0xFFFF;
                        memptr = pc;
                        return 12;
                    }
                    default: {
                        int displacement = (byte) fetch8();
                        if (condition(y - 4)) {
                            pc = (pc + displacement) & 0xFFFF;
                            memptr = pc;
                            return 12;
                        }
                        return 7;
                    }
                }
            case 1:
                if (q == 0) {
                    setRp(p, fetch16());
                    return 10;
                }
                // ADD HL,rp; under a prefix rp(2) is the index register itself, so ADD IX,IX
                // doubles IX.
                setIndexReg(add16(indexReg(), rp(p)));
                return 11;
            case 2:
                return executeIndirectLoad(p, q);
            case 3:
                // No flags change. setRp masks, so 0xFFFF + 1 wraps to 0.
                setRp(p, rp(p) + (q == 0 ? 1 : -1));
                return 6;
            case 4:
            case 5: {
                // The address is computed once, and the read and write both use it.
                int extra = y == 6 ? prepareIndexed() : 0;
                int address = y == 6 ? operandAddress() : 0;
                int v = y == 6 ? read8(address) : reg(y);
                v = z == 4 ? inc8(v) : dec8(v);
                if (y == 6) {
                    write8(address, v);
                    return 11 + extra;
                }
                setReg(y, v);
                return 4;
            }
            case 6:
                if (y == 6) {
                    // The displacement comes before the immediate byte, so prepareIndexed must run
                    // before fetch8. 10 + 5 + 4 from the prefix gives 19 T-states.
                    int extra = index == 0 ? 0 : 5;
                    if (index != 0) {
                        prepareIndexed();
                    }
                    write8(operandAddress(), fetch8());
                    return 10 + extra;
                }
                setReg(y, fetch8());
                return 7;
            default:
                executeAccumulatorOp(y);
                return 4;
        }
    }

    private int executeIndirectLoad(int p, int q) {
        switch (p) {
            case 0:
                if (q == 0) {
                    write8(bc(), a);
                    // After a store through BC, DE or nn, MEMPTR has A as its high byte and the
                    // low address byte + 1, wrapped within 8 bits.
                    memptr = ((a << 8) | ((c + 1) & 0xFF));
                } else {
                    a = read8(bc());
                    memptr = (bc() + 1) & 0xFFFF;
                }
                return 7;
            case 1:
                if (q == 0) {
                    write8(de(), a);
                    memptr = ((a << 8) | ((e + 1) & 0xFF));
                } else {
                    a = read8(de());
                    memptr = (de() + 1) & 0xFFFF;
                }
                return 7;
            case 2: {
                int address = fetch16();
                if (q == 0) write16(address, indexReg());
                else setIndexReg(read16(address));
                memptr = (address + 1) & 0xFFFF;
                return 16;
            }
            default: {
                int address = fetch16();
                if (q == 0) {
                    write8(address, a);
                    memptr = (a << 8) | ((address + 1) & 0xFF);
                } else {
                    a = read8(address);
                    memptr = (address + 1) & 0xFFFF;
                }
                return 13;
            }
        }
    }

    private void executeAccumulatorOp(int y) {
        // RLCA, RRCA, RLA, RRA, DAA, CPL, SCF and CCF; unlike the CB shifts they keep S, Z and PV.
        int keep = f & (FLAG_S | FLAG_Z | FLAG_PV);
        switch (y) {
            case 0: {
                int carry = a >>> 7;
                a = ((a << 1) | carry) & 0xFF;
                f = keep | (a & FLAGS_XY) | carry;
                break;
            }
            case 1: {
                int carry = a & 1;
                a = (a >>> 1) | (carry << 7);
                f = keep | (a & FLAGS_XY) | carry;
                break;
            }
            case 2: {
                int carry = a >>> 7;
                a = ((a << 1) | (f & FLAG_C)) & 0xFF;
                f = keep | (a & FLAGS_XY) | carry;
                break;
            }
            case 3: {
                int carry = a & 1;
                a = (a >>> 1) | ((f & FLAG_C) << 7);
                f = keep | (a & FLAGS_XY) | carry;
                break;
            }
            case 4:
                daa();
                break;
            case 5:
                a ^= 0xFF;
                f = (f & (FLAG_S | FLAG_Z | FLAG_PV | FLAG_C)) | FLAG_H | FLAG_N | (a & FLAGS_XY);
                break;
            case 6:
                f = keep | (a & FLAGS_XY) | FLAG_C;
                break;
            default: {
                int carry = f & FLAG_C;
                // CCF moves the old carry into H before inverting C.
                f = keep | (a & FLAGS_XY) | (carry != 0 ? FLAG_H : 0) | (carry ^ FLAG_C);
                break;
            }
        }
    }

    private int executeBlock3(int y, int z, int p, int q) {
        switch (z) {
            case 0:
                if (condition(y)) {
                    pc = pop();
                    memptr = pc;
                    return 11;
                }
                return 5;
            case 1:
                if (q == 0) {
                    setRp2(p, pop());
                    return 10;
                }
                switch (p) {
                    case 0:
                        pc = pop();
                        memptr = pc;
                        return 10;
                    case 1: {
                        int t = bc();
                        setBc(bc2);
                        bc2 = t;
                        t = de();
                        setDe(de2);
                        de2 = t;
                        t = hl();
                        setHl(hl2);
                        hl2 = t;
                        return 4;
                    }
                    case 2:
                        // JP (HL) or JP (IX): PC takes the register value itself, with no memory
                        // read.
                        pc = indexReg();
                        return 4;
                    default:
                        sp = indexReg();
                        return 6;
                }
            case 2: {
                int address = fetch16();
                // MEMPTR takes the target whether the jump is taken or not, and both cases cost 10
                // T-states.
                memptr = address;
                if (condition(y)) pc = address;
                return 10;
            }
            case 3:
                switch (y) {
                    case 0: {
                        pc = fetch16();
                        memptr = pc;
                        return 10;
                    }
                    case 1:
                        return executeCb();
                    case 2: {
                        int port = fetch8();
                        // The port's high byte is A, and Bus.in and Bus.out drop it again.
                        bus.out((a << 8) | port, a);
                        memptr = (a << 8) | ((port + 1) & 0xFF);
                        return 11;
                    }
                    case 3: {
                        int port = (a << 8) | fetch8();
                        a = bus.in(port) & 0xFF;
                        memptr = (port + 1) & 0xFFFF;
                        return 11;
                    }
                    case 4: {
                        // Swaps the word at SP with HL, IX or IY; MEMPTR ends as the word taken
                        // from the stack.
                        int t = read16(sp);
                        write16(sp, indexReg());
                        setIndexReg(t);
                        memptr = t;
                        return 19;
                    }
                    case 5: {
                        int t = de();
                        setDe(hl());
                        setHl(t);
                        return 4;
                    }
                    case 6:
                        iff1 = iff2 = false;
                        return 4;
                    default:
                        // Both flags are set now, but eiDelay holds off a maskable interrupt for
                        // one more step.
                        iff1 = iff2 = true;
                        eiDelay = true;
                        return 4;
                }
            case 4: {
                int address = fetch16();
                memptr = address;
                if (condition(y)) {
                    push(pc);
                    pc = address;
                    return 17;
                }
                return 10;
            }
            case 5:
                if (q == 0) {
                    push(rp2(p));
                    return 11;
                }
                switch (p) {
                    case 0: {
                        int address = fetch16();
                        push(pc);
                        pc = address;
                        memptr = pc;
                        return 17;
                    }
                    case 1:
                        return prefixed(1);
                    case 2:
                        return executeEd();
                    default:
                        return prefixed(2);
                }
            case 6:
                alu(y, fetch8());
                return 7;
            default:
                push(pc);
                // RST: y × 8 gives the targets 0x00, 0x08 and so on up to 0x38.
                pc = y << 3;
                memptr = pc;
                return 11;
        }
    }

    /** DD/FD: the next opcode runs with IX/IY in place of HL; a prefix that changes nothing costs 4. */
    private int prefixed(int which) {
        // The second fetch advances R again, as each prefix byte counts as an opcode fetch.
        int op = fetchOpcode();
        if (op == 0xDD || op == 0xFD || op == 0xED) {
            // The prefix acts as a NOP; the following prefix starts a new instruction.
            pc = (pc - 1) & 0xFFFF;
            r = (r & 0x80) | ((r - 1) & 0x7F);
            return 4;
        }
        index = which;
        if (op == 0xCB) {
            return executeIndexedCb();
        }
        // The prefix costs 4 more T-states: DD 21 nn nn (LD IX,nn) is 10 + 4 = 14. index is
        // cleared after execute so later steps see plain HL.
        int cycles = execute(op) + 4;
        index = 0;
        return cycles;
    }

    // ---- CB ----

    private int executeCb() {
        // Only unprefixed CB opcodes reach this method, so index is 0 and z 6 means (HL).
        int op = fetchOpcode();
        int x = op >>> 6;
        int y = (op >>> 3) & 7;
        int z = op & 7;
        int v = reg(z);
        switch (x) {
            case 0:
                setReg(z, rotate(y, v));
                break;
            case 1:
                // For BIT n,(HL), bits 3 and 5 come from MEMPTR's high byte as left by an earlier
                // instruction.
                bit(y, v, z == 6 ? memptr >>> 8 : v);
                return z == 6 ? 12 : 8;
            case 2:
                setReg(z, v & ~(1 << y));
                break;
            default:
                setReg(z, v | (1 << y));
                break;
        }
        return z == 6 ? 15 : 8;
    }

    /** DDCB d op / FDCB d op: always on (IX+d); rotations, RES and SET also copy into r[z] when z != 6. */
    private int executeIndexedCb() {
        // In DDCB/FDCB the displacement comes before the opcode, and that opcode byte is read with
        // fetch8, so R is not advanced.
        int displacement = (byte) fetch8();
        int op = fetch8();
        int address = (indexReg() + displacement) & 0xFFFF;
        memptr = address;
        // Clearing index makes setReg(z) below write the real H or L, not an index half.
        index = 0;
        int x = op >>> 6;
        int y = (op >>> 3) & 7;
        int z = op & 7;
        int v = read8(address);
        int result;
        switch (x) {
            case 0: result = rotate(y, v); break;
            case 1:
                bit(y, v, address >>> 8);
                return 20;
            case 2: result = v & ~(1 << y); break;
            default: result = v | (1 << y); break;
        }
        write8(address, result);
        if (z != 6) {
            setReg(z, result);
        }
        return 23;
    }

    // ---- ED ----

    private int executeEd() {
        int op = fetchOpcode();
        int x = op >>> 6;
        int y = (op >>> 3) & 7;
        int z = op & 7;
        int p = y >>> 1;
        int q = y & 1;
        // x 2 with y 4-7 and z 0-3 covers LDI-style block ops. Every other ED opcode outside x 1
        // acts as an 8 T-state no-op.
        if (x == 2 && z <= 3 && y >= 4) {
            return executeBlockOp(y, z);
        }
        if (x != 1) {
            return 8;
        }
        switch (z) {
            case 0: {
                int v = bus.in(bc()) & 0xFF;
                memptr = (bc() + 1) & 0xFFFF;
                f = (f & FLAG_C) | SZP[v];
                // With y 6 this is IN F,(C): only the flags change.
                if (y != 6) setPlainReg(y, v);
                return 12;
            }
            case 1:
                // With y 6 this is OUT (C),0.
                bus.out(bc(), y == 6 ? 0 : plainReg(y));
                memptr = (bc() + 1) & 0xFFFF;
                return 12;
            case 2:
                if (q == 0) sbc16(rp(p));
                else adc16(rp(p));
                return 15;
            case 3: {
                int address = fetch16();
                if (q == 0) write16(address, rp(p));
                else setRp(p, read16(address));
                memptr = (address + 1) & 0xFFFF;
                return 20;
            }
            case 4: {
                int v = a;
                // A is cleared first so sub8 computes 0 - v. Example: v = 0x01 gives 0xFF with C
                // and N.
                a = 0;
                a = sub8(v, 0);
                return 8;
            }
            case 5:
                // RETN and RETI both copy IFF2 back to IFF1.
                iff1 = iff2;
                pc = pop();
                memptr = pc;
                return 14;
            case 6:
                // Example: ED 46 (y 0) gives mode 0, ED 56 (y 2) mode 1 and ED 5E (y 3) mode 2;
                // the other y values fold onto these through y & 3.
                interruptMode = (y & 3) == 2 ? 1 : (y & 3) == 3 ? 2 : 0;
                return 8;
            default:
                return executeEdMisc(y);
        }
    }

    /**
     * y 0-3 are LD I,A / LD R,A / LD A,I / LD A,R, where PV copies iff2. y 4 is RRD and y 5 is
     * RLD.
     */
    private int executeEdMisc(int y) {
        switch (y) {
            case 0:
                i = a;
                return 9;
            case 1:
                r = a;
                return 9;
            case 2:
                a = i;
                f = (f & FLAG_C) | SZ[a] | (iff2 ? FLAG_PV : 0);
                return 9;
            case 3:
                a = r;
                f = (f & FLAG_C) | SZ[a] | (iff2 ? FLAG_PV : 0);
                return 9;
            case 4: {
                int address = hl();
                int v = read8(address);
                // RRD example: A = 0x12 and (HL) = 0x34 leave (HL) = 0x23 (write8 drops the bits
                // above 8) and A = 0x14.
                write8(address, (a << 4) | (v >>> 4));
                a = (a & 0xF0) | (v & 0x0F);
                f = (f & FLAG_C) | SZP[a];
                memptr = (address + 1) & 0xFFFF;
                return 18;
            }
            case 5: {
                int address = hl();
                int v = read8(address);
                write8(address, (v << 4) | (a & 0x0F));
                a = (a & 0xF0) | (v >>> 4);
                f = (f & FLAG_C) | SZP[a];
                memptr = (address + 1) & 0xFFFF;
                return 18;
            }
            default:
                return 8;
        }
    }

    /** LDI/CPI/INI/OUTI (y 4), the D forms (y 5) and their repeating forms (y 6, 7). */
    private int executeBlockOp(int y, int z) {
        // y 4 and 6 go up and y 5 and 7 go down. A repeating form repeats the whole instruction
        // each step, so interrupts can be taken between iterations.
        int step = (y & 1) == 0 ? 1 : -1;
        boolean repeat = y >= 6;
        boolean again;
        switch (z) {
            case 0: {
                int v = read8(hl());
                write8(de(), v);
                setHl(hl() + step);
                setDe(de() + step);
                setBc(bc() - 1);
                int n = v + a;
                // PV stays set while BC is non-zero. X comes from bit 3 of A + value and Y from
                // its bit 1, moved up by << 4.
                f = (f & (FLAG_S | FLAG_Z | FLAG_C)) | (bc() != 0 ? FLAG_PV : 0) | (n & FLAG_X) | ((n << 4) & FLAG_Y);
                again = bc() != 0;
                break;
            }
            case 1: {
                int v = read8(hl());
                int result = (a - v) & 0xFF;
                int halfCarry = (a ^ v ^ result) & FLAG_H;
                setHl(hl() + step);
                setBc(bc() - 1);
                // X and Y use the compare result minus 1 when the compare borrowed from bit 4.
                int n = result - (halfCarry != 0 ? 1 : 0);
                f = (f & FLAG_C) | FLAG_N | (SZ[result] & ~FLAGS_XY) | halfCarry | (bc() != 0 ? FLAG_PV : 0)
                        | (n & FLAG_X) | ((n << 4) & FLAG_Y);
                memptr = (memptr + step) & 0xFFFF;
                // CPIR/CPDR stop on a match as well as when BC reaches 0.
                again = bc() != 0 && result != 0;
                break;
            }
            case 2: {
                // INI reads the port with the old B before decrementing it; OUTI decrements B
                // first, so its port's high byte is the new B.
                int v = bus.in(bc()) & 0xFF;
                memptr = (bc() + step) & 0xFFFF;
                write8(hl(), v);
                b = (b - 1) & 0xFF;
                setHl(hl() + step);
                int k = v + ((c + step) & 0xFF);
                ioBlockFlags(v, k);
                again = b != 0;
                break;
            }
            default: {
                int v = read8(hl());
                b = (b - 1) & 0xFF;
                memptr = (bc() + step) & 0xFFFF;
                bus.out(bc(), v);
                setHl(hl() + step);
                ioBlockFlags(v, v + l);
                again = b != 0;
                break;
            }
        }
        if (repeat && again) {
            // Stepping PC back over the two opcode bytes makes the next step run the instruction
            // again, at 21 T-states instead of 16.
            pc = (pc - 2) & 0xFFFF;
            memptr = (pc + 1) & 0xFFFF;
            return 21;
        }
        return 16;
    }

    private void ioBlockFlags(int value, int k) {
        // H and C mark k passing 0xFF. PV is the parity of (k & 7) XOR B. N copies bit 7 of the
        // transferred byte.
        f = SZ[b] | ((value & 0x80) != 0 ? FLAG_N : 0) | (k > 0xFF ? FLAG_H | FLAG_C : 0)
                | (SZP[(k & 7) ^ b] & FLAG_PV);
    }

    // ---- state ----

    public byte[] saveState() {
        ByteBuffer out = ByteBuffer.allocate(STATE_SIZE);
        out.putInt(STATE_MAGIC);
        // The order here must match the reads in loadState one for one.
        int[] values = {a, f, b, c, d, e, h, l, af2, bc2, de2, hl2, ix, iy, sp, pc, i, r, memptr,
                iff1 ? 1 : 0, iff2 ? 1 : 0, halted ? 1 : 0, interruptMode, eiDelay ? 1 : 0,
                irqLine ? 1 : 0, nmiPending ? 1 : 0};
        for (int value : values) out.putInt(value);
        return out.array();
    }

    public void loadState(byte[] state) {
        // The length check comes before the magic, so any wrongly sized array is refused before
        // being read.
        if (state == null || state.length != STATE_SIZE) {
            throw new IllegalArgumentException("Estado Z80 incompatible");
        }
        ByteBuffer in = ByteBuffer.wrap(state);
        if (in.getInt() != STATE_MAGIC) {
            throw new IllegalArgumentException("Estado Z80 incompatible");
        }
        a = in.getInt() & 0xFF;
        f = in.getInt() & 0xFF;
        b = in.getInt() & 0xFF;
        c = in.getInt() & 0xFF;
        d = in.getInt() & 0xFF;
        e = in.getInt() & 0xFF;
        h = in.getInt() & 0xFF;
        l = in.getInt() & 0xFF;
        af2 = in.getInt() & 0xFFFF;
        bc2 = in.getInt() & 0xFFFF;
        de2 = in.getInt() & 0xFFFF;
        hl2 = in.getInt() & 0xFFFF;
        ix = in.getInt() & 0xFFFF;
        iy = in.getInt() & 0xFFFF;
        sp = in.getInt() & 0xFFFF;
        pc = in.getInt() & 0xFFFF;
        i = in.getInt() & 0xFF;
        r = in.getInt() & 0xFF;
        memptr = in.getInt() & 0xFFFF;
        iff1 = in.getInt() != 0;
        iff2 = in.getInt() != 0;
        halted = in.getInt() != 0;
        // interruptMode is masked to 0-3; acceptInterrupt handles any value other than 1 and 2 as
        // mode 0.
        interruptMode = in.getInt() & 3;
        eiDelay = in.getInt() != 0;
        irqLine = in.getInt() != 0;
        nmiPending = in.getInt() != 0;
    }
}
