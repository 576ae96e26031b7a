/*
 * Runs the console CPU one step at a time over a CpuMemoryBus. The opcode table is parsed once at
 * class load into arrays indexed by opcode byte. step then either spends a pending DMA stall,
 * enters NMI or IRQ, idles while jammed, or fetches and executes one instruction. execute first
 * lets operandAddress consume the operand bytes and note page crossings, then performs the
 * operation and adds the page-cross and branch cycles. The HLE helpers let outside code finish a
 * routine entered by JSR, popping its return address and setting registers, and
 * saveState/loadState store the registers in a fixed byte layout.
 */
package core.nes.cpu;

import core.nes.memory.CpuMemoryBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 2A03 CPU core (6502 without decimal mode): official and the usual unofficial opcodes, NMI/IRQ,
 * cycle counts with page-cross penalties, plus the return helpers of the Disk System HLE.
 */
public final class Cpu6502 {
    /**
     * Status register bit masks; B only appears in pushed copies (PHP and BRK set it, PLP and RTI
     * clear it) and U is kept set.
     */
    private static final int FLAG_C = 0x01;
    private static final int FLAG_Z = 0x02;
    private static final int FLAG_I = 0x04;
    private static final int FLAG_D = 0x08;
    private static final int FLAG_B = 0x10;
    private static final int FLAG_U = 0x20;
    private static final int FLAG_V = 0x40;
    private static final int FLAG_N = 0x80;

    /**
     * IMP and ACC read no operand byte, so operandAddress returns 0 for them.
     */
    private enum Mode { IMP, ACC, IMM, ZP, ZPX, ZPY, ABS, ABX, ABY, IND, IZX, IZY, REL }

    private enum Op {
        ADC, AND, ASL, BCC, BCS, BEQ, BIT, BMI, BNE, BPL, BRK, BVC, BVS, CLC, CLD, CLI, CLV, CMP, CPX,
        CPY, DEC, DEX, DEY, EOR, INC, INX, INY, JMP, JSR, LDA, LDX, LDY, LSR, NOP, ORA, PHA, PHP, PLA,
        PLP, ROL, ROR, RTI, RTS, SBC, SEC, SED, SEI, STA, STX, STY, TAX, TAY, TSX, TXA, TXS, TYA,
        SLO, RLA, SRE, RRA, SAX, LAX, DCP, ISC, ANC, ALR, ARR, XAA, AXS, AHX, TAS, SHY, SHX, LAS, KIL
    }

    /**
     * The opcode matrix, one row per high nibble: operation, addressing mode and base cycles.
     */
    private static final String[] TABLE = {
        "BRK IMP 7,ORA IZX 6,KIL IMP 2,SLO IZX 8,NOP ZP 3,ORA ZP 3,ASL ZP 5,SLO ZP 5,PHP IMP 3,ORA IMM 2,ASL ACC 2,ANC IMM 2,NOP ABS 4,ORA ABS 4,ASL ABS 6,SLO ABS 6",
        "BPL REL 2,ORA IZY 5,KIL IMP 2,SLO IZY 8,NOP ZPX 4,ORA ZPX 4,ASL ZPX 6,SLO ZPX 6,CLC IMP 2,ORA ABY 4,NOP IMP 2,SLO ABY 7,NOP ABX 4,ORA ABX 4,ASL ABX 7,SLO ABX 7",
        "JSR ABS 6,AND IZX 6,KIL IMP 2,RLA IZX 8,BIT ZP 3,AND ZP 3,ROL ZP 5,RLA ZP 5,PLP IMP 4,AND IMM 2,ROL ACC 2,ANC IMM 2,BIT ABS 4,AND ABS 4,ROL ABS 6,RLA ABS 6",
        "BMI REL 2,AND IZY 5,KIL IMP 2,RLA IZY 8,NOP ZPX 4,AND ZPX 4,ROL ZPX 6,RLA ZPX 6,SEC IMP 2,AND ABY 4,NOP IMP 2,RLA ABY 7,NOP ABX 4,AND ABX 4,ROL ABX 7,RLA ABX 7",
        "RTI IMP 6,EOR IZX 6,KIL IMP 2,SRE IZX 8,NOP ZP 3,EOR ZP 3,LSR ZP 5,SRE ZP 5,PHA IMP 3,EOR IMM 2,LSR ACC 2,ALR IMM 2,JMP ABS 3,EOR ABS 4,LSR ABS 6,SRE ABS 6",
        "BVC REL 2,EOR IZY 5,KIL IMP 2,SRE IZY 8,NOP ZPX 4,EOR ZPX 4,LSR ZPX 6,SRE ZPX 6,CLI IMP 2,EOR ABY 4,NOP IMP 2,SRE ABY 7,NOP ABX 4,EOR ABX 4,LSR ABX 7,SRE ABX 7",
        "RTS IMP 6,ADC IZX 6,KIL IMP 2,RRA IZX 8,NOP ZP 3,ADC ZP 3,ROR ZP 5,RRA ZP 5,PLA IMP 4,ADC IMM 2,ROR ACC 2,ARR IMM 2,JMP IND 5,ADC ABS 4,ROR ABS 6,RRA ABS 6",
        "BVS REL 2,ADC IZY 5,KIL IMP 2,RRA IZY 8,NOP ZPX 4,ADC ZPX 4,ROR ZPX 6,RRA ZPX 6,SEI IMP 2,ADC ABY 4,NOP IMP 2,RRA ABY 7,NOP ABX 4,ADC ABX 4,ROR ABX 7,RRA ABX 7",
        "NOP IMM 2,STA IZX 6,NOP IMM 2,SAX IZX 6,STY ZP 3,STA ZP 3,STX ZP 3,SAX ZP 3,DEY IMP 2,NOP IMM 2,TXA IMP 2,XAA IMM 2,STY ABS 4,STA ABS 4,STX ABS 4,SAX ABS 4",
        "BCC REL 2,STA IZY 6,KIL IMP 2,AHX IZY 6,STY ZPX 4,STA ZPX 4,STX ZPY 4,SAX ZPY 4,TYA IMP 2,STA ABY 5,TXS IMP 2,TAS ABY 5,SHY ABX 5,STA ABX 5,SHX ABY 5,AHX ABY 5",
        "LDY IMM 2,LDA IZX 6,LDX IMM 2,LAX IZX 6,LDY ZP 3,LDA ZP 3,LDX ZP 3,LAX ZP 3,TAY IMP 2,LDA IMM 2,TAX IMP 2,LAX IMM 2,LDY ABS 4,LDA ABS 4,LDX ABS 4,LAX ABS 4",
        "BCS REL 2,LDA IZY 5,KIL IMP 2,LAX IZY 5,LDY ZPX 4,LDA ZPX 4,LDX ZPY 4,LAX ZPY 4,CLV IMP 2,LDA ABY 4,TSX IMP 2,LAS ABY 4,LDY ABX 4,LDA ABX 4,LDX ABY 4,LAX ABY 4",
        "CPY IMM 2,CMP IZX 6,NOP IMM 2,DCP IZX 8,CPY ZP 3,CMP ZP 3,DEC ZP 5,DCP ZP 5,INY IMP 2,CMP IMM 2,DEX IMP 2,AXS IMM 2,CPY ABS 4,CMP ABS 4,DEC ABS 6,DCP ABS 6",
        "BNE REL 2,CMP IZY 5,KIL IMP 2,DCP IZY 8,NOP ZPX 4,CMP ZPX 4,DEC ZPX 6,DCP ZPX 6,CLD IMP 2,CMP ABY 4,NOP IMP 2,DCP ABY 7,NOP ABX 4,CMP ABX 4,DEC ABX 7,DCP ABX 7",
        "CPX IMM 2,SBC IZX 6,NOP IMM 2,ISC IZX 8,CPX ZP 3,SBC ZP 3,INC ZP 5,ISC ZP 5,INX IMP 2,SBC IMM 2,NOP IMP 2,SBC IMM 2,CPX ABS 4,SBC ABS 4,INC ABS 6,ISC ABS 6",
        "BEQ REL 2,SBC IZY 5,KIL IMP 2,ISC IZY 8,NOP ZPX 4,SBC ZPX 4,INC ZPX 6,ISC ZPX 6,SED IMP 2,SBC ABY 4,NOP IMP 2,ISC ABY 7,NOP ABX 4,SBC ABX 4,INC ABX 7,ISC ABX 7",
    };
    /**
     * Filled by the static block below and indexed by the opcode byte.
     */
    private static final Op[] OPS = new Op[256];
    private static final Mode[] MODES = new Mode[256];
    private static final int[] CYCLES = new int[256];
    private static final boolean[] PAGE_PENALTY = new boolean[256];

    static {
        // Each entry is "OP MODE CYCLES", e.g. row $A, column 9 gives opcode $A9 = LDA IMM 2; a
        // misspelled name makes valueOf throw during class initialisation.
        for (int row = 0; row < 16; row++) {
            String[] entries = TABLE[row].split(",");
            for (int column = 0; column < 16; column++) {
                String[] parts = entries[column].split(" ");
                int opcode = row * 16 + column;
                OPS[opcode] = Op.valueOf(parts[0]);
                MODES[opcode] = Mode.valueOf(parts[1]);
                CYCLES[opcode] = Integer.parseInt(parts[2]);
                // Reads through an indexed mode cost one more cycle on a page cross; stores and
                // read-modify-write instructions always pay it, and their base count says so.
                PAGE_PENALTY[opcode] = ((MODES[opcode] == Mode.ABX || MODES[opcode] == Mode.ABY) && CYCLES[opcode] == 4)
                        || (MODES[opcode] == Mode.IZY && CYCLES[opcode] == 5);
            }
        }
    }

    private final CpuMemoryBus bus;
    private int a;
    private int x;
    private int y;
    private int sp;
    private int pc;
    private int status;
    /**
     * Set by KIL; while set, step burns 2 cycles per call (interrupts still taken) until reset or
     * softReset clears it.
     */
    private boolean jammed;
    /**
     * Includes DMA stall cycles and is part of the saved state.
     */
    private long totalCycles;
    /**
     * Per-instruction scratch values, cleared at the start of execute and not saved.
     */
    private boolean pageCrossed;
    private int extraCycles;

    /**
     * reset reads the $FFFC vector through the bus, so the bus must already answer reads when the
     * CPU is built.
     */
    public Cpu6502(CpuMemoryBus bus) {
        this.bus = bus;
        reset();
    }

    /**
     * Power-on state: registers cleared, SP $FD, interrupts masked, PC from $FFFC.
     */
    public void reset() {
        a = 0;
        x = 0;
        y = 0;
        sp = 0xFD;
        status = FLAG_I | FLAG_U;
        jammed = false;
        totalCycles = 0;
        pc = read16(0xFFFC);
    }

    /**
     * The reset line: SP drops by three as if three pushes ran, I is set, PC from $FFFC.
     */
    public void softReset() {
        // Only SP moves; nothing is written to the stack, and A, X, Y keep their values.
        sp = (sp - 3) & 0xFF;
        status |= FLAG_I;
        jammed = false;
        pc = read16(0xFFFC);
    }

    public int getProgramCounter() {
        return pc;
    }

    public CpuRegisters copyRegisters() {
        return new CpuRegisters(pc, a, x, y, sp, status);
    }

    /**
     * Runs one instruction, an interrupt entry or a pending DMA stall, and returns its cycles.
     */
    public int step() {
        // A stall is spent in one call: its full count is returned and no instruction or interrupt
        // runs in that step.
        int stall = bus.getPendingStallCycles();
        if (stall > 0) {
            bus.setPendingStallCycles(0);
            totalCycles += stall;
            return stall;
        }
        int cycles;
        if (bus.pollNmi()) {
            interrupt(0xFFFA, false);
            cycles = 7;
        } else if ((status & FLAG_I) == 0 && bus.isIrqAsserted()) {
            interrupt(0xFFFE, false);
            cycles = 7;
        } else if (jammed) {
            cycles = 2;
        } else {
            // pc++ can reach $10000 after fetching from $FFFF, so it is masked back afterwards.
            cycles = execute(read(pc++ & 0xFFFF));
            pc &= 0xFFFF;
        }
        totalCycles += cycles;
        return cycles;
    }

    /**
     * Address of the first inline byte after the JSR that called the current routine.
     */
    public int subroutineInlineArgumentAddress() {
        // JSR pushed the address of its own last byte, low byte at SP+1; e.g. JSR at $C000 pushes
        // $C002 and inline bytes start at $C003.
        int low = read(0x100 | ((sp + 1) & 0xFF));
        int high = read(0x100 | ((sp + 2) & 0xFF));
        return (((high << 8) | low) + 1) & 0xFFFF;
    }

    /**
     * Returns from the current routine as RTS would, skipping returnPops inline bytes, with A and
     * Y set and N/Z taken from A.
     */
    public void completeHleSubroutine(int returnPops, int accumulator, int yRegister) {
        completeHleSubroutinePreservingStatus(returnPops, accumulator, yRegister);
        setZn(a);
    }

    public void completeHleSubroutinePreservingStatus(int returnPops, int accumulator, int yRegister) {
        // Like RTS the popped address gets +1, then returnPops inline bytes are skipped: pushed
        // $C002 with 2 pops resumes at $C005.
        int returnAddress = pull16();
        pc = (returnAddress + 1 + returnPops) & 0xFFFF;
        a = accumulator & 0xFF;
        y = yRegister & 0xFF;
    }

    public void completeHleSubroutineWithStatus(int returnPops, int accumulator, int yRegister, int newStatus) {
        completeHleSubroutinePreservingStatus(returnPops, accumulator, yRegister);
        // The caller's status is forced like PLP does: B cleared, U set.
        status = (newStatus & ~FLAG_B) | FLAG_U;
    }

    public void completeHleSubroutineWithRegisters(int returnPops, int accumulator, int indexX, int indexY) {
        // N/Z are taken from A before X is set; X does not touch the flags.
        completeHleSubroutine(returnPops, accumulator, indexY);
        x = indexX & 0xFF;
    }

    /**
     * Layout: A, X, Y, SP, P as one byte each, PC as two, the jam flag, then 8 bytes of cycles;
     * loadState reads the same order.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(a);
            out.writeByte(x);
            out.writeByte(y);
            out.writeByte(sp);
            out.writeByte(status);
            out.writeShort(pc);
            out.writeBoolean(jammed);
            out.writeLong(totalCycles);
            return buffer.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * pageCrossed and extraCycles are not restored because execute resets them for every
     * instruction.
     */
    public void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            a = in.readUnsignedByte();
            x = in.readUnsignedByte();
            y = in.readUnsignedByte();
            sp = in.readUnsignedByte();
            status = in.readUnsignedByte();
            pc = in.readUnsignedShort();
            jammed = in.readBoolean();
            totalCycles = in.readLong();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Estado de CPU NES invalido", ex);
        }
    }

    /**
     * operandAddress must run first: it moves pc past the operand, which branches, JSR and BRK
     * rely on.
     */
    private int execute(int opcode) {
        Mode mode = MODES[opcode];
        pageCrossed = false;
        extraCycles = 0;
        int address = operandAddress(mode);
        int cycles = CYCLES[opcode];
        switch (OPS[opcode]) {
            case ADC -> adc(read(address));
            // SBC is ADC of the complement, so carry set means no borrow: A=5, value 3, C=1 gives
            // 5+$FC+1=$102, A=2, C=1.
            case SBC -> adc(read(address) ^ 0xFF);
            case AND -> setZn(a &= read(address));
            case ORA -> setZn(a |= read(address));
            case EOR -> setZn(a ^= read(address));
            case CMP -> compare(a, read(address));
            case CPX -> compare(x, read(address));
            case CPY -> compare(y, read(address));
            case BIT -> {
                int value = read(address);
                // V and N are copied from bits 6 and 7 of memory, and Z from A AND memory.
                status = (status & ~(FLAG_Z | FLAG_V | FLAG_N)) | (value & (FLAG_V | FLAG_N)) | ((a & value) == 0 ? FLAG_Z : 0);
            }
            case LDA -> setZn(a = read(address));
            case LDX -> setZn(x = read(address));
            case LDY -> setZn(y = read(address));
            case LAX -> setZn(a = x = read(address));
            case STA -> write(address, a);
            case STX -> write(address, x);
            case STY -> write(address, y);
            case SAX -> write(address, a & x);
            case ASL, LSR, ROL, ROR -> {
                if (mode == Mode.ACC) {
                    a = shift(OPS[opcode], a);
                } else {
                    write(address, shift(OPS[opcode], read(address)));
                }
            }
            case INC -> write(address, setZn((read(address) + 1) & 0xFF));
            case DEC -> write(address, setZn((read(address) - 1) & 0xFF));
            case INX -> setZn(x = (x + 1) & 0xFF);
            case INY -> setZn(y = (y + 1) & 0xFF);
            case DEX -> setZn(x = (x - 1) & 0xFF);
            case DEY -> setZn(y = (y - 1) & 0xFF);
            case TAX -> setZn(x = a);
            case TAY -> setZn(y = a);
            case TXA -> setZn(a = x);
            case TYA -> setZn(a = y);
            // TSX sets N/Z, while TXS below leaves the flags alone.
            case TSX -> setZn(x = sp);
            case TXS -> sp = x;
            case PHA -> push(a);
            case PHP -> push(status | FLAG_B | FLAG_U);
            case PLA -> setZn(a = pull());
            case PLP -> status = (pull() & ~FLAG_B) | FLAG_U;
            case CLC -> status &= ~FLAG_C;
            case SEC -> status |= FLAG_C;
            case CLI -> status &= ~FLAG_I;
            case SEI -> status |= FLAG_I;
            case CLV -> status &= ~FLAG_V;
            case CLD -> status &= ~FLAG_D;
            case SED -> status |= FLAG_D;
            case BPL -> branch(address, (status & FLAG_N) == 0);
            case BMI -> branch(address, (status & FLAG_N) != 0);
            case BVC -> branch(address, (status & FLAG_V) == 0);
            case BVS -> branch(address, (status & FLAG_V) != 0);
            case BCC -> branch(address, (status & FLAG_C) == 0);
            case BCS -> branch(address, (status & FLAG_C) != 0);
            case BNE -> branch(address, (status & FLAG_Z) == 0);
            case BEQ -> branch(address, (status & FLAG_Z) != 0);
            case JMP -> pc = address;
            case JSR -> {
                // Pushing pc-1 stores the address of the JSR's last byte; RTS adds the 1 back.
                push16((pc - 1) & 0xFFFF);
                pc = address;
            }
            case RTS -> pc = (pull16() + 1) & 0xFFFF;
            case RTI -> {
                status = (pull() & ~FLAG_B) | FLAG_U;
                pc = pull16();
            }
            case BRK -> {
                // BRK skips its padding byte, so the pushed return address is opcode address + 2.
                pc = (pc + 1) & 0xFFFF;
                interrupt(0xFFFE, true);
            }
            case NOP -> {
                // Memory-mode NOPs still perform their read so any side effect of reading the
                // addressed location happens.
                if (mode != Mode.IMP && mode != Mode.IMM) {
                    read(address);
                }
            }
            // The unofficial read-modify-write opcodes store the shifted or stepped value, then
            // combine it with A as the named official instruction would.
            case SLO -> {
                int value = shift(Op.ASL, read(address));
                write(address, value);
                setZn(a |= value);
            }
            case RLA -> {
                int value = shift(Op.ROL, read(address));
                write(address, value);
                setZn(a &= value);
            }
            case SRE -> {
                int value = shift(Op.LSR, read(address));
                write(address, value);
                setZn(a ^= value);
            }
            case RRA -> {
                int value = shift(Op.ROR, read(address));
                write(address, value);
                adc(value);
            }
            case DCP -> {
                int value = (read(address) - 1) & 0xFF;
                write(address, value);
                compare(a, value);
            }
            case ISC -> {
                int value = (read(address) + 1) & 0xFF;
                write(address, value);
                adc(value ^ 0xFF);
            }
            case ANC -> {
                setZn(a &= read(address));
                status = (status & ~FLAG_C) | ((a & 0x80) != 0 ? FLAG_C : 0);
            }
            case ALR -> {
                a &= read(address);
                a = shift(Op.LSR, a);
            }
            case ARR -> {
                a &= read(address);
                // Carry enters bit 7; then C comes from bit 6 and V from bit 6 XOR bit 5, e.g. A
                // AND operand $C0 with C=0 gives $60, C=1, V=0.
                a = ((a >>> 1) | ((status & FLAG_C) << 7)) & 0xFF;
                setZn(a);
                int bit6 = (a >>> 6) & 1;
                int bit5 = (a >>> 5) & 1;
                status = (status & ~(FLAG_C | FLAG_V)) | (bit6 != 0 ? FLAG_C : 0) | ((bit6 ^ bit5) != 0 ? FLAG_V : 0);
            }
            case XAA -> setZn(a = (a | 0xEE) & x & read(address));
            case AXS -> {
                int value = read(address);
                // No borrow comes in; C is set when A AND X is at least the operand, e.g. $10 -
                // $20 clears C and leaves X=$F0.
                int result = (a & x) - value;
                status = (status & ~FLAG_C) | (result >= 0 ? FLAG_C : 0);
                setZn(x = result & 0xFF);
            }
            case AHX -> writeUnstable(address, a & x);
            case TAS -> {
                sp = a & x;
                writeUnstable(address, sp);
            }
            case SHY -> writeUnstable(address, y);
            case SHX -> writeUnstable(address, x);
            case LAS -> setZn(a = x = sp = read(address) & sp);
            case KIL -> {
                // pc is moved back onto the KIL opcode so a saved state shows where the CPU
                // stopped.
                jammed = true;
                pc = (pc - 1) & 0xFFFF;
            }
        }
        if (pageCrossed && PAGE_PENALTY[opcode]) {
            cycles++;
        }
        return cycles + extraCycles;
    }

    private int operandAddress(Mode mode) {
        switch (mode) {
            case IMM -> {
                // IMM returns the address of the immediate byte itself, so the operation reads it
                // like any memory operand.
                return pc++ & 0xFFFF;
            }
            case ZP -> {
                return read(pc++ & 0xFFFF);
            }
            case ZPX -> {
                // Zero-page indexing wraps inside page zero: base $F0 with X=$20 gives $10.
                return (read(pc++ & 0xFFFF) + x) & 0xFF;
            }
            case ZPY -> {
                return (read(pc++ & 0xFFFF) + y) & 0xFF;
            }
            case ABS -> {
                int address = read16(pc);
                pc = (pc + 2) & 0xFFFF;
                return address;
            }
            case ABX -> {
                int base = read16(pc);
                pc = (pc + 2) & 0xFFFF;
                return indexed(base, x);
            }
            case ABY -> {
                int base = read16(pc);
                pc = (pc + 2) & 0xFFFF;
                return indexed(base, y);
            }
            case IND -> {
                int pointer = read16(pc);
                pc = (pc + 2) & 0xFFFF;
                // The high byte comes from the same page: JMP ($10FF) reads $10FF and $1000.
                return read(pointer) | (read((pointer & 0xFF00) | ((pointer + 1) & 0xFF)) << 8);
            }
            case IZX -> {
                int pointer = (read(pc++ & 0xFFFF) + x) & 0xFF;
                // The pointer's high byte wraps within page zero, so pointer $FF reads $FF and
                // $00.
                return read(pointer) | (read((pointer + 1) & 0xFF) << 8);
            }
            case IZY -> {
                int pointer = read(pc++ & 0xFFFF);
                int base = read(pointer) | (read((pointer + 1) & 0xFF) << 8);
                return indexed(base, y);
            }
            case REL -> {
                // The byte is sign-extended; the target is relative to pc after the offset, e.g.
                // pc $C010 with $F0 (-16) gives $C000.
                int offset = (byte) read(pc++ & 0xFFFF);
                pc &= 0xFFFF;
                return (pc + offset) & 0xFFFF;
            }
            default -> {
                return 0;
            }
        }
    }

    private int indexed(int base, int index) {
        int address = (base + index) & 0xFFFF;
        // A crossing is a change in the high byte, e.g. base $C0F0 plus $20 gives $C110, crossed.
        pageCrossed = (base & 0xFF00) != (address & 0xFF00);
        return address;
    }

    private void branch(int target, boolean taken) {
        if (!taken) {
            return;
        }
        // A taken branch costs 1 extra cycle, or 2 when the target is on a different page from the
        // pc after the branch.
        extraCycles += (pc & 0xFF00) != (target & 0xFF00) ? 2 : 1;
        pc = target;
    }

    private void interrupt(int vector, boolean software) {
        push16(pc);
        push((status & ~FLAG_B) | FLAG_U | (software ? FLAG_B : 0));
        status |= FLAG_I;
        pc = read16(vector);
    }

    private void adc(int value) {
        int sum = a + value + (status & FLAG_C);
        // V is set when both inputs share a sign and the result's sign differs, e.g. $50 + $50 =
        // $A0 sets V.
        int overflow = (~(a ^ value) & (a ^ sum) & 0x80) != 0 ? FLAG_V : 0;
        status = (status & ~(FLAG_C | FLAG_V)) | (sum > 0xFF ? FLAG_C : 0) | overflow;
        setZn(a = sum & 0xFF);
    }

    private void compare(int register, int value) {
        int result = register - value;
        // C is set when the register is unsigned greater than or equal to the value; Z and N come
        // from the 8-bit difference.
        status = (status & ~FLAG_C) | (result >= 0 ? FLAG_C : 0);
        setZn(result & 0xFF);
    }

    private int shift(Op op, int value) {
        int carryIn = status & FLAG_C;
        int result;
        int carryOut;
        switch (op) {
            case ASL -> {
                carryOut = value >>> 7;
                result = (value << 1) & 0xFF;
            }
            case LSR -> {
                carryOut = value & 1;
                result = value >>> 1;
            }
            case ROL -> {
                carryOut = value >>> 7;
                result = ((value << 1) | carryIn) & 0xFF;
            }
            default -> {
                carryOut = value & 1;
                // The default branch is ROR: the old carry moves into bit 7.
                result = (value >>> 1) | (carryIn << 7);
            }
        }
        // carryOut is always 0 or 1, which is exactly the FLAG_C bit.
        status = (status & ~FLAG_C) | carryOut;
        return setZn(result);
    }

    /**
     * SHX, SHY, AHX and TAS store the value ANDed with the base address's high byte + 1; on a
     * page cross the high byte of the address takes that value too.
     */
    private void writeUnstable(int address, int register) {
        // address already includes the index, so on a crossing its high byte is one above the
        // base; e.g. base $12F0 with X=$20 gives $1310, the value is register AND $13 and the
        // store goes to (value << 8) | $10.
        int baseHigh = (address >>> 8) - (pageCrossed ? 1 : 0);
        int value = register & ((baseHigh + 1) & 0xFF);
        int target = pageCrossed ? ((value << 8) | (address & 0xFF)) : address;
        write(target, value);
    }

    private int setZn(int value) {
        // N is copied straight from bit 7 of the value.
        status = (status & ~(FLAG_Z | FLAG_N)) | (value == 0 ? FLAG_Z : 0) | (value & FLAG_N);
        return value;
    }

    private void push(int value) {
        // The stack lives in $0100-$01FF; push writes then decrements, pull increments then reads,
        // and SP wraps within 8 bits.
        write(0x100 | sp, value & 0xFF);
        sp = (sp - 1) & 0xFF;
    }

    private int pull() {
        sp = (sp + 1) & 0xFF;
        return read(0x100 | sp);
    }

    private void push16(int value) {
        // High byte first leaves the low byte at the lower address, which pull16 reads first.
        push(value >>> 8);
        push(value);
    }

    private int pull16() {
        int low = pull();
        return low | (pull() << 8);
    }

    private int read(int address) {
        // Every access is masked, so the bus sees a 16-bit address and the CPU gets a value in
        // 0-255.
        return bus.read(address & 0xFFFF) & 0xFF;
    }

    private int read16(int address) {
        return read(address) | (read((address + 1) & 0xFFFF) << 8);
    }

    private void write(int address, int value) {
        bus.write(address & 0xFFFF, value & 0xFF);
    }
}
