/*
 * Emulates the SM83 processor against a MemoryBus that supplies memory, interrupt flags and the
 * clock for the other units. Each step takes one of four paths, checked in order. A stopped core
 * waits for a joypad request, a halted core waits for a pending interrupt, an enabled pending
 * interrupt is serviced, and otherwise one opcode is fetched and dispatched through execute to
 * executeMisc, executeHigh or executeCb. The path's cycle count is added to the running total and
 * passed to bus.tick, so the other units advance in lockstep. IME, the EI countdown and the HALT
 * and STOP flags carry state from one step to the next.
 */
package core.gameboy.shared.cpu;

import core.gameboy.shared.HardwareMode;
import core.gameboy.shared.memory.MemoryBus;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The SM83 core. Each step runs one instruction (or services one interrupt, or idles 4 cycles
 * while halted or stopped), then hands its cycles to the bus. Registers start with the values the
 * boot ROM leaves, since no boot ROM runs.
 */
public final class Cpu implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int FLAG_Z = 0x80;
    private static final int FLAG_N = 0x40;
    private static final int FLAG_H = 0x20;
    private static final int FLAG_C = 0x10;
    private static final int TRACE_LENGTH = 64;

    private final MemoryBus bus;
    private int a;
    /**
     * F keeps its low nibble zero: every write either builds it from the four flag masks or, for
     * POP AF, masks the low nibble off.
     */
    private int f;
    private int b;
    private int c;
    private int d;
    private int e;
    private int h;
    private int l;
    private int sp;
    private int pc;
    /**
     * Total cycles over all steps, including the idle 4-cycle steps while halted or stopped.
     */
    private long cycles;
    private boolean ime;
    /**
     * EI sets 2 and each instruction counts it down, so IME turns on after the instruction that
     * follows EI. DI clears it.
     */
    private int eiDelay;
    private boolean halted;
    /**
     * Set by halt() in place of halting; fetchOpcode consumes it so that the next opcode byte is
     * read without advancing PC.
     */
    private boolean haltBug;
    private boolean stopped;
    /**
     * A STOP instruction wakes on a joypad line; an illegal opcode locks the core for good.
     */
    private boolean lockedUp;
    /**
     * Empty while running; stop() and illegal() fill it for display, and waking from STOP empties
     * it again.
     */
    private String stopReason = "";
    private boolean traceEnabled;
    /**
     * Holds at most TRACE_LENGTH formatted instruction lines, oldest first, and is filled only
     * while tracing is on.
     */
    private final ArrayDeque<String> trace = new ArrayDeque<>();

    /**
     * Only bus.getHardwareMode chooses between the two register sets; SP and PC start the same in
     * both.
     */
    public Cpu(MemoryBus bus) {
        this.bus = bus;
        if (bus.getHardwareMode() == HardwareMode.CGB) {
            a = 0x11;
            f = 0x80;
            b = 0x00;
            c = 0x00;
            d = 0xFF;
            e = 0x56;
            h = 0x00;
            l = 0x0D;
        } else {
            a = 0x01;
            f = 0xB0;
            b = 0x00;
            c = 0x13;
            d = 0x00;
            e = 0xD8;
            h = 0x01;
            l = 0x4D;
        }
        sp = 0xFFFE;
        pc = 0x0100;
    }

    /**
     * Returns the cycles this step took; every path yields at least 4, so a caller looping on step
     * always moves the clock forward.
     */
    public int step() {
        int spent;
        if (stopped) {
            // The wake test reads IF without IE, so a joypad request ends STOP even when that
            // interrupt is disabled; after an illegal opcode lockedUp keeps the core from ever
            // waking.
            if (!lockedUp && (bus.requestedInterrupts() & MemoryBus.INT_JOYPAD) != 0) {
                stopped = false;
                stopReason = "";
            }
            spent = 4;
        } else if (halted) {
            // Any requested and enabled interrupt ends HALT, whether or not IME lets it run.
            if (bus.pendingInterrupts() != 0) {
                halted = false;
                // With IME set the interrupt is serviced in the same step for 24 cycles, 4 for the
                // wake plus 20 for the dispatch; with IME clear, execution resumes at the byte
                // after HALT on the next step.
                spent = ime ? serviceInterrupt() + 4 : 4;
            } else {
                spent = 4;
            }
        } else if (ime && bus.pendingInterrupts() != 0) {
            spent = serviceInterrupt();
        } else {
            // PC is saved before the fetch so that the trace shows the opcode's own address rather
            // than the advanced PC.
            int opcodeAddress = pc;
            int opcode = fetchOpcode();
            if (traceEnabled) {
                record(opcodeAddress, opcode);
            }
            spent = execute(opcode);
            // The countdown runs only on the opcode path, after execute: EI leaves 1 behind, and
            // the following instruction brings it to 0, so the earliest interrupt comes before the
            // instruction after that.
            if (eiDelay > 0 && --eiDelay == 0) {
                ime = true;
            }
        }
        cycles += spent;
        // The bus is ticked after the instruction has run, so timer and picture effects of these
        // cycles become visible from the next step.
        bus.tick(spent);
        return spent;
    }

    private int serviceInterrupt() {
        int pending = bus.pendingInterrupts();
        // The lowest set bit wins, so priority rises toward bit 0: for pending 0b00110, bit 1 is
        // chosen, its IF bit is cleared, and PC jumps to 0x40 + 1 * 8 = 0x48.
        int bit = Integer.numberOfTrailingZeros(pending);
        // Clearing IME here keeps further interrupts out until EI's countdown or RETI sets it
        // again.
        ime = false;
        bus.acknowledgeInterrupt(1 << bit);
        // The pushed address is the PC of the instruction that had not yet run, so RET or RETI
        // resumes there.
        push(pc);
        pc = 0x40 + bit * 8;
        return 20;
    }

    private int fetchOpcode() {
        int opcode = bus.read8(pc);
        // The HALT bug reads the byte after HALT twice: PC fails to advance once.
        if (haltBug) {
            haltBug = false;
        } else {
            pc = (pc + 1) & 0xFFFF;
        }
        return opcode;
    }

    private void record(int address, int opcode) {
        // The oldest line is dropped before adding, so the deque never exceeds TRACE_LENGTH; the
        // registers shown are their values before this opcode runs.
        if (trace.size() >= TRACE_LENGTH) {
            trace.removeFirst();
        }
        trace.addLast(String.format("%04X %02X A=%02X F=%02X BC=%02X%02X DE=%02X%02X HL=%02X%02X SP=%04X",
            address, opcode, a, f, b, c, d, e, h, l, sp));
    }

    private int fetch8() {
        int value = bus.read8(pc);
        pc = (pc + 1) & 0xFFFF;
        return value;
    }

    private int fetch16() {
        int low = fetch8();
        // Operands are little-endian: bytes 0x34 then 0x12 give 0x1234.
        return low | fetch8() << 8;
    }

    /**
     * The stack grows down, with the high byte at SP-1 and the low byte at SP-2; write8 keeps only
     * the low 8 bits, so value >> 8 and value need no mask here. SP wraps at 16 bits.
     */
    private void push(int value) {
        sp = (sp - 1) & 0xFFFF;
        bus.write8(sp, value >> 8);
        sp = (sp - 1) & 0xFFFF;
        bus.write8(sp, value);
    }

    /**
     * Reverses push: the low byte comes from SP and the high byte from SP+1, leaving SP two
     * higher.
     */
    private int pop() {
        int low = bus.read8(sp);
        sp = (sp + 1) & 0xFFFF;
        int high = bus.read8(sp);
        sp = (sp + 1) & 0xFFFF;
        return low | high << 8;
    }

    private int hl() {
        return h << 8 | l;
    }

    private void setHl(int value) {
        h = value >> 8 & 0xFF;
        l = value & 0xFF;
    }

    /**
     * Pairs by opcode bits 4-5: 0 BC, 1 DE, 2 HL, 3 SP (or AF for PUSH/POP).
     */
    private int pair(int index) {
        return switch (index) {
            case 0 -> b << 8 | c;
            case 1 -> d << 8 | e;
            case 2 -> hl();
            default -> sp;
        };
    }

    private void setPair(int index, int value) {
        // Masking first lets INC and DEC of a pair pass 0x10000 or -1 and store 0x0000 or 0xFFFF.
        value &= 0xFFFF;
        switch (index) {
            case 0 -> {
                b = value >> 8;
                c = value & 0xFF;
            }
            case 1 -> {
                d = value >> 8;
                e = value & 0xFF;
            }
            case 2 -> setHl(value);
            default -> sp = value;
        }
    }

    /**
     * Registers by opcode bits: 0 B, 1 C, 2 D, 3 E, 4 H, 5 L, 6 (HL), 7 A.
     */
    private int reg(int index) {
        return switch (index) {
            case 0 -> b;
            case 1 -> c;
            case 2 -> d;
            case 3 -> e;
            case 4 -> h;
            case 5 -> l;
            // Index 6 reads memory at HL through the bus, so it meets the same VRAM and OAM locks
            // as any CPU read.
            case 6 -> bus.read8(hl());
            default -> a;
        };
    }

    private void setReg(int index, int value) {
        // The value is masked to 8 bits here, so callers may pass unmasked results; index 6 writes
        // memory at HL instead of a register.
        value &= 0xFF;
        switch (index) {
            case 0 -> b = value;
            case 1 -> c = value;
            case 2 -> d = value;
            case 3 -> e = value;
            case 4 -> h = value;
            case 5 -> l = value;
            case 6 -> bus.write8(hl(), value);
            default -> a = value;
        }
    }

    private boolean flag(int mask) {
        return (f & mask) != 0;
    }

    private void setFlags(boolean z, boolean n, boolean hc, boolean carry) {
        // F is rebuilt from scratch, so any flag not passed as true ends up cleared.
        f = (z ? FLAG_Z : 0) | (n ? FLAG_N : 0) | (hc ? FLAG_H : 0) | (carry ? FLAG_C : 0);
    }

    /**
     * Conditions by opcode bits 3-4: NZ, Z, NC, C.
     */
    private boolean condition(int index) {
        // Only the low two bits matter: for JR Z (0x28), 0x28 >> 3 = 5 and 5 & 3 = 1 selects Z.
        return switch (index & 3) {
            case 0 -> !flag(FLAG_Z);
            case 1 -> flag(FLAG_Z);
            case 2 -> !flag(FLAG_C);
            default -> flag(FLAG_C);
        };
    }

    private int execute(int op) {
        // 0x40-0x7F is LD r,r' with the source in bits 0-2 and the destination in bits 3-5; the
        // slot that would be LD (HL),(HL), 0x76, is HALT.
        if (op >= 0x40 && op < 0x80) {
            if (op == 0x76) {
                return halt();
            }
            int src = op & 7;
            int dst = op >> 3 & 7;
            setReg(dst, reg(src));
            // A memory operand on either side costs 8 cycles instead of 4.
            return src == 6 || dst == 6 ? 8 : 4;
        }
        if (op >= 0x80 && op < 0xC0) {
            // The ALU operation comes from bits 3-5 and the operand register from bits 0-2: 0x91
            // is operation 2 (SUB) on register 1 (C).
            alu(op >> 3 & 7, reg(op & 7));
            return (op & 7) == 6 ? 8 : 4;
        }
        if (op < 0x40) {
            // Below 0x40 the low three bits select INC, DEC and LD r,n for every register; op >> 3
            // is already 0-7 there, so it needs no mask.
            switch (op & 0x07) {
                case 0x04 -> {
                    int r = op >> 3;
                    int value = reg(r);
                    int result = value + 1 & 0xFF;
                    setReg(r, result);
                    // C is kept and N cleared, and H is set only when the low nibble rolls over:
                    // 0x0F + 1 gives 0x10 with H, and 0xFF + 1 gives 0x00 with Z and H.
                    f = (f & FLAG_C) | (result == 0 ? FLAG_Z : 0) | ((value & 0x0F) == 0x0F ? FLAG_H : 0);
                    return r == 6 ? 12 : 4;
                }
                case 0x05 -> {
                    int r = op >> 3;
                    int value = reg(r);
                    int result = value - 1 & 0xFF;
                    setReg(r, result);
                    // DEC sets N and sets H on a borrow from the low nibble: 0x10 - 1 gives 0x0F
                    // with H.
                    f = (f & FLAG_C) | FLAG_N | (result == 0 ? FLAG_Z : 0) | ((value & 0x0F) == 0 ? FLAG_H : 0);
                    return r == 6 ? 12 : 4;
                }
                case 0x06 -> {
                    int r = op >> 3;
                    setReg(r, fetch8());
                    return r == 6 ? 12 : 8;
                }
                default -> {
                }
            }
            // What is left below 0x40 is grouped by the low nibble, with the register pair or
            // indirect mode taken from bits 4-5.
            switch (op & 0x0F) {
                case 0x01 -> {
                    setPair(op >> 4, fetch16());
                    return 12;
                }
                case 0x03 -> {
                    setPair(op >> 4, pair(op >> 4) + 1);
                    return 8;
                }
                case 0x0B -> {
                    setPair(op >> 4, pair(op >> 4) - 1);
                    return 8;
                }
                case 0x09 -> {
                    int hl = hl();
                    int value = pair(op >> 4);
                    int result = hl + value;
                    // Z is kept, H is the carry out of bit 11 and C is the carry out of bit 15:
                    // 0x0FFF + 0x0001 gives 0x1000 with H set and C clear.
                    f = (f & FLAG_Z) | ((hl & 0x0FFF) + (value & 0x0FFF) > 0x0FFF ? FLAG_H : 0)
                        | (result > 0xFFFF ? FLAG_C : 0);
                    setHl(result & 0xFFFF);
                    return 8;
                }
                case 0x02 -> {
                    bus.write8(indirectAddress(op >> 4), a);
                    return 8;
                }
                case 0x0A -> {
                    a = bus.read8(indirectAddress(op >> 4));
                    return 8;
                }
                default -> {
                }
            }
            return executeMisc(op);
        }
        return executeHigh(op);
    }

    /**
     * (BC), (DE), (HL+) and (HL-) for the indirect A loads.
     */
    private int indirectAddress(int index) {
        // Cases 2 and 3 return HL before changing it, so (HL+) and (HL-) use the old address and
        // then move HL by one, wrapping at 16 bits.
        switch (index) {
            case 0:
                return b << 8 | c;
            case 1:
                return d << 8 | e;
            case 2: {
                int address = hl();
                setHl(address + 1 & 0xFFFF);
                return address;
            }
            default: {
                int address = hl();
                setHl(address - 1 & 0xFFFF);
                return address;
            }
        }
    }

    /**
     * The remaining opcodes below 0x40: NOP, STOP, jumps, rotates of A and the flag operations.
     */
    private int executeMisc(int op) {
        switch (op) {
            case 0x00:
                return 4;
            case 0x07: {
                // RLCA copies bit 7 into both bit 0 and C; unlike the CB rotates, it always clears
                // Z.
                int carry = a >> 7;
                a = (a << 1 | carry) & 0xFF;
                setFlags(false, false, false, carry != 0);
                return 4;
            }
            case 0x0F: {
                int carry = a & 1;
                a = a >> 1 | carry << 7;
                setFlags(false, false, false, carry != 0);
                return 4;
            }
            case 0x17: {
                // The old C is read before setFlags rewrites F, so RLA shifts the previous carry
                // into bit 0; RRA below does the same into bit 7.
                int carry = a >> 7;
                a = (a << 1 | (flag(FLAG_C) ? 1 : 0)) & 0xFF;
                setFlags(false, false, false, carry != 0);
                return 4;
            }
            case 0x1F: {
                int carry = a & 1;
                a = a >> 1 | (flag(FLAG_C) ? 0x80 : 0);
                setFlags(false, false, false, carry != 0);
                return 4;
            }
            case 0x08: {
                int address = fetch16();
                // LD (a16),SP stores the low byte first, and write8 keeps only the low 8 bits of
                // sp.
                bus.write8(address, sp);
                bus.write8(address + 1 & 0xFFFF, sp >> 8);
                return 20;
            }
            case 0x10:
                return stop();
            case 0x18: {
                // The (byte) cast sign-extends the offset, which is added to a PC already past the
                // operand: with PC at 0x0152 after the fetch, 0xFE gives 0x0150.
                int offset = (byte) fetch8();
                pc = pc + offset & 0xFFFF;
                return 12;
            }
            case 0x20: case 0x28: case 0x30: case 0x38: {
                // The operand is always fetched, so an untaken jump still skips it and costs 8
                // cycles instead of 12.
                int offset = (byte) fetch8();
                if (condition(op >> 3)) {
                    pc = pc + offset & 0xFFFF;
                    return 12;
                }
                return 8;
            }
            case 0x27:
                daa();
                return 4;
            case 0x2F:
                a = ~a & 0xFF;
                // CPL sets N and H and leaves Z and C as they were.
                f |= FLAG_N | FLAG_H;
                return 4;
            case 0x37:
                // SCF keeps Z, clears N and H and sets C; CCF below clears N and H the same way
                // but inverts C.
                f = (f & FLAG_Z) | FLAG_C;
                return 4;
            case 0x3F:
                f = (f & FLAG_Z) | (flag(FLAG_C) ? 0 : FLAG_C);
                return 4;
            default:
                return illegal(op);
        }
    }

    private int executeHigh(int op) {
        switch (op) {
            case 0xC0: case 0xC8: case 0xD0: case 0xD8:
                // condition masks op >> 3 down to bits 3-4; a taken return costs 20 cycles, an
                // untaken one 8.
                if (condition(op >> 3)) {
                    pc = pop();
                    return 20;
                }
                return 8;
            case 0xC9:
                pc = pop();
                return 16;
            case 0xD9:
                pc = pop();
                // RETI sets IME at once, with no EI countdown.
                ime = true;
                return 16;
            case 0xC1: case 0xD1: case 0xE1:
                // op >> 4 & 3 maps 0xC1, 0xD1 and 0xE1 to BC, DE and HL; 0xF1 is handled on its
                // own because pair 3 means SP, not AF.
                setPair(op >> 4 & 3, pop());
                return 12;
            case 0xF1: {
                int value = pop();
                a = value >> 8;
                // The low nibble of F always reads 0.
                f = value & 0xF0;
                return 12;
            }
            case 0xC5: case 0xD5: case 0xE5:
                push(pair(op >> 4 & 3));
                return 16;
            case 0xF5:
                push(a << 8 | f);
                return 16;
            case 0xC2: case 0xCA: case 0xD2: case 0xDA: {
                // The address is fetched whether or not the jump is taken, so PC always moves past
                // the operand.
                int address = fetch16();
                if (condition(op >> 3)) {
                    pc = address;
                    return 16;
                }
                return 12;
            }
            case 0xC3:
                pc = fetch16();
                return 16;
            case 0xE9:
                pc = hl();
                return 4;
            case 0xC4: case 0xCC: case 0xD4: case 0xDC: {
                int address = fetch16();
                if (condition(op >> 3)) {
                    // The pushed return address is PC after the operand, the instruction following
                    // the CALL.
                    push(pc);
                    pc = address;
                    return 24;
                }
                return 12;
            }
            case 0xCD: {
                int address = fetch16();
                push(pc);
                pc = address;
                return 24;
            }
            case 0xC7: case 0xCF: case 0xD7: case 0xDF: case 0xE7: case 0xEF: case 0xF7: case 0xFF:
                push(pc);
                // The RST target is bits 3-5 of the opcode: 0xEF & 0x38 = 0x28.
                pc = op & 0x38;
                return 16;
            case 0xC6: case 0xCE: case 0xD6: case 0xDE: case 0xE6: case 0xEE: case 0xF6: case 0xFE:
                alu(op >> 3 & 7, fetch8());
                return 8;
            case 0xCB:
                return executeCb(fetch8());
            case 0xE0:
                // The address is 0xFF00 plus the operand, so only the I/O and high RAM page can be
                // reached: operand 0x44 gives 0xFF44.
                bus.write8(0xFF00 | fetch8(), a);
                return 12;
            case 0xF0:
                a = bus.read8(0xFF00 | fetch8());
                return 12;
            case 0xE2:
                bus.write8(0xFF00 | c, a);
                return 8;
            case 0xF2:
                a = bus.read8(0xFF00 | c);
                return 8;
            case 0xEA:
                bus.write8(fetch16(), a);
                return 16;
            case 0xFA:
                a = bus.read8(fetch16());
                return 16;
            case 0xE8:
                sp = addSpOffset((byte) fetch8());
                return 16;
            case 0xF8:
                setHl(addSpOffset((byte) fetch8()));
                return 12;
            case 0xF9:
                sp = hl();
                return 8;
            case 0xF3:
                ime = false;
                // DI also cancels a running EI countdown, so EI directly followed by DI leaves IME
                // off.
                eiDelay = 0;
                return 4;
            case 0xFB:
                // EI while IME is already set starts no countdown.
                if (!ime) {
                    eiDelay = 2;
                }
                return 4;
            default:
                return illegal(op);
        }
    }

    /**
     * SP plus a signed byte; H and C come from the unsigned low-byte addition, Z and N are cleared.
     */
    private int addSpOffset(int offset) {
        // The offset is sign-extended, but the flags use its unsigned low byte: SP 0xFFF8 with
        // offset -8 (0xF8) gives 0xFFF0, with H from 0x8 + 0x8 > 0xF and C from 0xF8 + 0xF8 >
        // 0xFF.
        int result = sp + offset & 0xFFFF;
        setFlags(false, false, (sp & 0x0F) + (offset & 0x0F) > 0x0F, (sp & 0xFF) + (offset & 0xFF) > 0xFF);
        return result;
    }

    /**
     * Operations by opcode bits 3-5: ADD, ADC, SUB, SBC, AND, XOR, OR, CP.
     */
    private void alu(int operation, int value) {
        // The carry is read before any case rewrites F; only ADC and SBC use it.
        int carry = flag(FLAG_C) ? 1 : 0;
        switch (operation) {
            case 0 -> {
                int result = a + value;
                // H is the carry out of bit 3: 0x0F + 0x01 sets H, and 0xFF + 0x01 gives 0x00 with
                // Z, H and C.
                setFlags((result & 0xFF) == 0, false, (a & 0x0F) + (value & 0x0F) > 0x0F, result > 0xFF);
                a = result & 0xFF;
            }
            case 1 -> {
                int result = a + value + carry;
                setFlags((result & 0xFF) == 0, false, (a & 0x0F) + (value & 0x0F) + carry > 0x0F, result > 0xFF);
                a = result & 0xFF;
            }
            case 2 -> {
                int result = a - value;
                // SUB sets H on a borrow from the low nibble and C on a borrow from the whole
                // byte: 0x10 - 0x01 gives 0x0F with H set and C clear.
                setFlags((result & 0xFF) == 0, true, (a & 0x0F) < (value & 0x0F), result < 0);
                a = result & 0xFF;
            }
            case 3 -> {
                int result = a - value - carry;
                // The incoming carry is subtracted as well, so 0x00 - 0x00 with C set gives 0xFF
                // with H and C set.
                setFlags((result & 0xFF) == 0, true, (a & 0x0F) - (value & 0x0F) - carry < 0, result < 0);
                a = result & 0xFF;
            }
            case 4 -> {
                a &= value;
                // AND always sets H and clears C.
                setFlags(a == 0, false, true, false);
            }
            case 5 -> {
                a ^= value;
                setFlags(a == 0, false, false, false);
            }
            case 6 -> {
                a |= value;
                setFlags(a == 0, false, false, false);
            }
            default -> {
                // CP computes the SUB flags but leaves A unchanged.
                int result = a - value;
                setFlags((result & 0xFF) == 0, true, (a & 0x0F) < (value & 0x0F), result < 0);
            }
        }
    }

    /**
     * Adjusts A to packed BCD after an addition (N clear) or a subtraction (N set).
     */
    private void daa() {
        int value = a;
        boolean carry = flag(FLAG_C);
        if (!flag(FLAG_N)) {
            // After 0x45 + 0x38 = 0x7D with N, H and C clear, no 0x60 is added, the low nibble 0xD
            // is above 9, and adding 0x06 gives 0x83.
            if (carry || value > 0x99) {
                value += 0x60;
                carry = true;
            }
            if (flag(FLAG_H) || (value & 0x0F) > 0x09) {
                value += 0x06;
            }
        } else {
            // After a subtraction only the incoming C and H decide the correction, and C is never
            // newly set.
            if (carry) {
                value -= 0x60;
            }
            if (flag(FLAG_H)) {
                value -= 0x06;
            }
        }
        a = value & 0xFF;
        // H always ends cleared, N is kept, and C shows whether the 0x60 correction applied.
        f = (a == 0 ? FLAG_Z : 0) | (f & FLAG_N) | (carry ? FLAG_C : 0);
    }

    /**
     * CB opcodes: bits 6-7 pick rotate/shift, BIT, RES or SET; bits 3-5 the operation or bit; bits
     * 0-2 the register.
     */
    private int executeCb(int op) {
        int r = op & 7;
        int y = op >> 3 & 7;
        // The operand is read once up front, so (HL) is fetched a single time even when the result
        // is written back.
        int value = reg(r);
        switch (op >> 6) {
            case 0 -> {
                int result;
                boolean carry;
                switch (y) {
                    case 0 -> {
                        carry = (value & 0x80) != 0;
                        // Left shifts can produce a ninth bit, which the mask after the switch
                        // drops: RLC of 0x85 gives 0x10B, stored as 0x0B with C set.
                        result = value << 1 | value >> 7;
                    }
                    case 1 -> {
                        carry = (value & 1) != 0;
                        result = value >> 1 | (value & 1) << 7;
                    }
                    case 2 -> {
                        carry = (value & 0x80) != 0;
                        result = value << 1 | (flag(FLAG_C) ? 1 : 0);
                    }
                    case 3 -> {
                        carry = (value & 1) != 0;
                        result = value >> 1 | (flag(FLAG_C) ? 0x80 : 0);
                    }
                    case 4 -> {
                        carry = (value & 0x80) != 0;
                        result = value << 1;
                    }
                    case 5 -> {
                        carry = (value & 1) != 0;
                        // SRA keeps bit 7 so that the sign is preserved, while SRL in the default
                        // case shifts in 0.
                        result = value >> 1 | value & 0x80;
                    }
                    case 6 -> {
                        carry = false;
                        result = (value & 0x0F) << 4 | value >> 4;
                    }
                    default -> {
                        carry = (value & 1) != 0;
                        result = value >> 1;
                    }
                }
                result &= 0xFF;
                setReg(r, result);
                setFlags(result == 0, false, false, carry);
                return r == 6 ? 16 : 8;
            }
            case 1 -> {
                // BIT keeps C, sets H, clears N and sets Z when bit y is zero; it writes nothing
                // back, so BIT n,(HL) costs 12 rather than 16.
                f = (f & FLAG_C) | FLAG_H | ((value & 1 << y) == 0 ? FLAG_Z : 0);
                return r == 6 ? 12 : 8;
            }
            case 2 -> {
                // RES and SET write back through setReg, so for index 6 they store to memory at
                // HL.
                setReg(r, value & ~(1 << y));
                return r == 6 ? 16 : 8;
            }
            default -> {
                setReg(r, value | 1 << y);
                return r == 6 ? 16 : 8;
            }
        }
    }

    /**
     * With IME clear and an interrupt already pending, HALT does not halt and the next opcode byte
     * is read twice (the HALT bug). Right after EI, IME counts as set: the halt ends at once and
     * the interrupt runs.
     */
    private int halt() {
        // A nonzero eiDelay counts as IME being set here, so the core halts instead of taking the
        // HALT-bug path.
        if (!ime && eiDelay == 0 && bus.pendingInterrupts() != 0) {
            haltBug = true;
        } else {
            halted = true;
        }
        return 4;
    }

    /**
     * STOP skips its padding byte. On the Color machine with KEY1 armed it switches speed;
     * otherwise the core stops until a joypad line goes low.
     */
    private int stop() {
        // PC already points past the 0x10 opcode, so PC - 1 is its address; the following fetch8
        // consumes the padding byte.
        int address = pc - 1 & 0xFFFF;
        fetch8();
        // After a speed switch the core keeps running, and the next step continues after the
        // padding byte.
        if (bus.trySpeedSwitch()) {
            return 4;
        }
        stopped = true;
        stopReason = String.format("STOP at %04X, waiting for a joypad press", address);
        return 4;
    }

    /**
     * The unused opcodes hang the real chip; the core stops for good and tells which opcode.
     */
    private int illegal(int op) {
        // PC is already past the one-byte opcode, so PC - 1 is the address shown; lockedUp stops
        // the stopped path from ever waking.
        int address = pc - 1 & 0xFFFF;
        stopped = true;
        lockedUp = true;
        stopReason = String.format("Illegal opcode %02X at %04X", op, address);
        return 4;
    }

    public int getA() {
        return a;
    }

    public int getF() {
        return f;
    }

    public int getB() {
        return b;
    }

    public int getC() {
        return c;
    }

    public int getD() {
        return d;
    }

    public int getE() {
        return e;
    }

    public int getH() {
        return h;
    }

    public int getL() {
        return l;
    }

    public int getSp() {
        return sp;
    }

    public int getPc() {
        return pc;
    }

    public long getCycles() {
        return cycles;
    }

    public boolean isHalted() {
        return halted;
    }

    public boolean isImeEnabled() {
        return ime;
    }

    public boolean isStopped() {
        return stopped;
    }

    public String getStopReason() {
        return stopReason;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
        // Disabling also empties the buffer, so re-enabling starts a fresh history.
        if (!traceEnabled) {
            trace.clear();
        }
    }

    public List<String> getRecentTrace() {
        // Returns a copy ordered oldest first, which callers can keep while tracing goes on.
        return new ArrayList<>(trace);
    }
}
