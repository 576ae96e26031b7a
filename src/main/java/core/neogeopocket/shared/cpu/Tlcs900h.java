/*
 * Emulates the TLCS-900H one instruction per step() over a MemoryBus, with system calls served by
 * BiosCalls rather than by BIOS code. Each step polls devices, then either takes the highest
 * pending interrupt at or above the SR mask, services a jump into the BIOS bank as a call and
 * returns through the stacked address, or fetches one opcode. That opcode is dispatched by execute
 * to executeSingle, executeRegister, executeSource or executeDestination. Register state in gpr,
 * pc and sr is shared with BiosCalls through get and set. The cycles field is cleared at the start
 * of each step and grows with every fetch, read and write; reset lays out the stack, SR and the
 * BIOS work area.
 */
package core.neogeopocket.shared.cpu;

import core.neogeopocket.shared.NgpBios;
import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.memory.MemoryBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The TLCS-900H. Four banks of XWA/XBC/XDE/XHL plus XIX, XIY, XIZ and XSP live in gpr; operands are
 * named by full register codes (0xE0 + 4*register + byte in the current bank, 0xD0 the previous
 * bank, 0x00-0x3F a bank by number, 0xF0 the index registers). An instruction is a first byte,
 * either a whole instruction or a prefix naming a register, a source memory operand or a
 * destination memory operand, then a second byte chosen from the table of that prefix kind.
 * Sizes are 0 byte, 1 word, 2 long. Cycles count 2 per fetched byte and 2 per byte of data moved.
 */
public final class Tlcs900h {
    /**
     * Flag bits in the low byte of sr: carry, subtract, parity/overflow, half carry, zero and
     * sign.
     */
    static final int FC = 0x01, FN = 0x02, FV = 0x04, FH = 0x10, FZ = 0x40, FS = 0x80;
    /**
     * Value mask per operand size; MASK[2] has all 32 bits set, so it is -1 as an int and masking
     * with it leaves a value unchanged.
     */
    private static final int[] MASK = {0xFF, 0xFFFF, 0xFFFFFFFF};
    /**
     * Sign bit of each operand size, used for S and for overflow tests.
     */
    private static final int[] SIGN = {0x80, 0x8000, 0x80000000};

    private final MemoryBus bus;
    /**
     * Built with this CPU so that system calls read their arguments from, and write their answers
     * to, the same registers.
     */
    private final BiosCalls bios;
    /**
     * Indices 0-15 are four banks of XWA, XBC, XDE and XHL at bank*4 + register, 16-18 are XIX,
     * XIY and XIZ, and 19 is XSP, which push and pop change directly.
     */
    final int[] gpr = new int[20];
    int pc;
    /**
     * Bits 12-14 hold the interrupt mask, bits 8-9 the register bank pointer read by rfp, and the
     * low byte the flags.
     */
    int sr;
    /**
     * Flag byte swapped with the live flags by opcode 0x16.
     */
    private int flagsAlternate;
    /**
     * Bit n set means a request at level n is waiting; pendingVectors[n] holds its handler
     * address, and a later request at the same level replaces the earlier vector.
     */
    private int pendingLevels;
    private final int[] pendingVectors = new int[8];
    private boolean halted;
    private boolean stopped;
    private String stopReason = "";
    /**
     * Counts opcode encodings with no handler; each one is consumed and then acts as a no-op.
     */
    private int unsupportedOpcodeCount;
    private int lastOpcode;
    private int lastOpcodeAddress;
    /**
     * Cost of the current step, cleared when step begins.
     */
    private int cycles;
    /**
     * 3-bit register of the last 0x80-0xBF prefix, or -1 after a 0xC0-0xE5 prefix whose low nibble
     * is 0-5; the block instructions choose their pointers from it.
     */
    private int prefixRegister;

    public Tlcs900h(MemoryBus bus) {
        this.bus = bus;
        this.bios = new BiosCalls(this, bus);
        bus.attachCpu(this);
    }

    /** Sets the registers as the BIOS leaves them and jumps to the cartridge's entry point. */
    public void reset(Cartridge cartridge) {
        // Registers, pending requests and status are all cleared before the boot values are set.
        java.util.Arrays.fill(gpr, 0);
        java.util.Arrays.fill(pendingVectors, 0);
        pendingLevels = 0;
        flagsAlternate = 0;
        halted = false;
        stopped = false;
        stopReason = "";
        unsupportedOpcodeCount = 0;
        lastOpcode = 0;
        lastOpcodeAddress = 0;
        // Interrupt mask 7, so only level-7 requests are accepted; bank 0 and clear flags. Bit 15
        // survives every later mask write, because those writes keep sr & 0x8FFF.
        sr = 0xF800;
        // The stack grows down from 0x6C00, just below the block that boot fills from 0x6C00
        // upward.
        gpr[19] = 0x6C00;
        // Without a cartridge the CPU is left stopped at address 0, so each later step returns 8
        // idle cycles.
        if (cartridge == null) {
            pc = 0;
            stopped = true;
            stopReason = "no cartridge";
            return;
        }
        // boot writes the BIOS work RAM, the video registers and the font before pc takes the
        // cartridge's entry point.
        bios.boot(cartridge);
        pc = cartridge.getEntryPoint();
    }

    public int step() {
        cycles = 0;
        // Devices are polled first so that a request raised during this call can be accepted in
        // the same step.
        bus.pollDeviceInterrupts();
        // An accepted interrupt runs no instruction in this step; it costs the push cycles (8 for
        // pc, 4 for sr) plus 18, so 30 in all.
        if (takeInterrupt()) {
            return cycles + 18;
        }
        // A halted CPU leaves this state only when takeInterrupt clears halted.
        if (stopped || halted) {
            return 8;
        }
        // Any pc in the BIOS bank other than the default handler is taken as a system call entry.
        // An address with no vector index stops the CPU and records the address. After BiosCalls
        // runs, a 32-bit return address is popped, just as the CALL forms push it, so the game
        // continues after its call.
        if ((pc & 0xFF0000) == NgpBios.BIOS_BASE && pc != NgpBios.DEFAULT_INTERRUPT_HANDLER) {
            int index = NgpBios.vectorIndexForAddress(pc);
            if (index < 0) {
                stop(String.format("BIOS %06X", pc));
                return 8;
            }
            bios.call(index);
            pc = pop(2);
            // Cost of a system call: 40 cycles plus the 8 spent by the pop.
            return cycles + 40;
        }
        lastOpcodeAddress = pc;
        int op = fetch8();
        lastOpcode = op;
        execute(op);
        // Each executed step is worth at least 2 cycles, so emulated time always advances.
        return Math.max(cycles, 2);
    }

    /** Accepted when the level is at least the mask (IFF); a held request waits for a lower mask. */
    public void requestInterrupt(int level, int vector) {
        // Level 0 and levels above 7 are dropped; the vector is kept to 24 bits.
        if (level <= 0 || level > 7) {
            return;
        }
        pendingLevels |= 1 << level;
        pendingVectors[level] = vector & 0xFFFFFF;
    }

    private boolean takeInterrupt() {
        if (pendingLevels == 0) {
            return false;
        }
        // The mask comes from SR bits 12-14, with at least 1 because no level 0 exists. The scan
        // from 7 downward takes the highest pending level that is at or above the mask. For
        // example, with mask 3 and levels 2 and 5 pending, 5 is taken and 2 waits until the mask
        // is 1 or 2.
        int mask = Math.max(1, (sr >>> 12) & 7);
        for (int level = 7; level >= mask; level--) {
            if ((pendingLevels & (1 << level)) != 0) {
                pendingLevels &= ~(1 << level);
                halted = false;
                push(2, pc);
                push(1, sr);
                // The new mask is level + 1, capped at 7. A level-4 handler therefore blocks
                // further level-4 requests until RETI restores SR, while level 7 leaves the mask
                // at 7, so another level-7 request can still nest.
                sr = (sr & 0x8FFF) | Math.min(7, level + 1) << 12;
                // Control register 0x3C goes up by one per accepted interrupt and down by one on
                // RETI (opcode 0x07).
                bus.setControlRegister(0x3C, bus.getControlRegister(0x3C) + 1);
                pc = pendingVectors[level];
                return true;
            }
        }
        return false;
    }

    // ---- registers ----

    private int rfp() {
        return (sr >>> 8) & 3;
    }

    /**
     * Bits 2-3 of the code pick the register. Codes below 0x40 name a bank directly: 0x31 is bank
     * 3, register 0, so gpr[12]. Codes 0xF0 and above reach gpr[16-19]. Codes 0xD0-0xDF use the
     * previous bank, wrapping from bank 0 to bank 3. All other codes use the current bank.
     */
    private int index32(int code) {
        int register = (code >>> 2) & 3;
        if (code < 0x40) {
            return (code >>> 4) * 4 + register;
        }
        if (code >= 0xF0) {
            return 16 + register;
        }
        if (code >= 0xD0 && code < 0xE0) {
            return ((rfp() - 1) & 3) * 4 + register;
        }
        return rfp() * 4 + register;
    }

    /**
     * A byte is chosen by code & 3 and a word by bit 1 of the code (0 gives the low half, 2 the
     * high half); a long ignores the low bits.
     */
    int get(int size, int code) {
        int value = gpr[index32(code)];
        switch (size) {
            case 0: return (value >>> ((code & 3) * 8)) & 0xFF;
            case 1: return (value >>> ((code & 2) * 8)) & 0xFFFF;
            default: return value;
        }
    }

    /**
     * Only the addressed byte or word slice of the 32-bit register is replaced; the other bits are
     * kept.
     */
    void set(int size, int code, int value) {
        int index = index32(code);
        switch (size) {
            case 0: {
                int shift = (code & 3) * 8;
                gpr[index] = (gpr[index] & ~(0xFF << shift)) | (value & 0xFF) << shift;
                break;
            }
            case 1: {
                int shift = (code & 2) * 8;
                gpr[index] = (gpr[index] & ~(0xFFFF << shift)) | (value & 0xFFFF) << shift;
                break;
            }
            default: gpr[index] = value;
        }
    }

    /** Full code of a 3-bit register field: W A B C D E H L for bytes, WA..SP or XWA..XSP otherwise. */
    static int code(int size, int r) {
        // Bytes pair up inside each register with the odd code first. r=1 (A) gives 0xE0, r=0 (W)
        // gives 0xE1, r=2 (B) gives 0xE5 and r=7 (L) gives 0xEC. For words and longs, r=4-7 give
        // 0xF0-0xFC, which index32 maps to XIX through XSP.
        return size == 0 ? 0xE0 + (r >>> 1) * 4 + ((r & 1) ^ 1) : 0xE0 + r * 4;
    }

    private int flags() {
        return sr & 0xFF;
    }

    private void setFlags(int value) {
        sr = (sr & 0xFF00) | (value & 0xFF);
    }

    private boolean flag(int bit) {
        return (sr & bit) != 0;
    }

    private void setFlag(int bit, boolean on) {
        sr = on ? sr | bit : sr & ~bit;
    }

    // ---- memory ----

    private int fetch8() {
        // Each fetched byte costs 2 cycles; pc wraps within 24 bits.
        cycles += 2;
        int value = bus.read8(pc);
        pc = (pc + 1) & 0xFFFFFF;
        return value;
    }

    private int fetch16() {
        // Little-endian; Java evaluates the left operand first, so the low byte is fetched first.
        return fetch8() | fetch8() << 8;
    }

    private int fetch24() {
        return fetch16() | fetch8() << 16;
    }

    private int fetch(int size) {
        // A long immediate is two words, low word first.
        return size == 0 ? fetch8() : size == 1 ? fetch16() : fetch16() | fetch16() << 16;
    }

    int read(int size, int address) {
        // A byte, word or long access costs 2, 4 or 8 cycles.
        cycles += 2 << size;
        address &= 0xFFFFFF;
        return size == 0 ? bus.read8(address) : size == 1 ? bus.read16(address) : bus.read32(address);
    }

    void write(int size, int address, int value) {
        cycles += 2 << size;
        address &= 0xFFFFFF;
        if (size == 0) {
            bus.write8(address, value);
        } else if (size == 1) {
            bus.write16(address, value);
        } else {
            bus.write32(address, value);
        }
    }

    /**
     * Push pre-decrements XSP by 1, 2 or 4 and then writes; pop reads and then increments, so
     * pop(size) undoes a matching push(size).
     */
    void push(int size, int value) {
        gpr[19] -= 1 << size;
        write(size, gpr[19], value);
    }

    int pop(int size) {
        int value = read(size, gpr[19]);
        gpr[19] += 1 << size;
        return value;
    }

    // ---- arithmetic ----

    private static boolean parity(int value) {
        // True for an even count of set bits; this is the P/V flag for logic, shift and DAA
        // results.
        return Integer.bitCount(value) % 2 == 0;
    }

    private void setSz(int size, int result) {
        result &= MASK[size];
        setFlag(FS, (result & SIGN[size]) != 0);
        setFlag(FZ, result == 0);
    }

    /**
     * Both operands are widened unsigned into a long, so a carry out of bit 31 can be seen. The
     * carry test groups as (carry above width && size < 2) || (size 2 && above 32 bits). For
     * example, byte 0x7F + 0x01 gives 0x80 with S, H and V set and C clear.
     */
    private int add(int size, int a, int b, int carry) {
        long ua = a & (long) MASK[size] & 0xFFFFFFFFL;
        long ub = b & (long) MASK[size] & 0xFFFFFFFFL;
        long wide = ua + ub + carry;
        int result = (int) wide & MASK[size];
        setSz(size, result);
        setFlag(FH, ((a ^ b ^ result) & 0x10) != 0);
        setFlag(FV, ((a ^ result) & (b ^ result) & SIGN[size]) != 0);
        setFlag(FN, false);
        setFlag(FC, (wide >>> (8 << size)) != 0 && size < 2 || size == 2 && wide > 0xFFFFFFFFL);
        return result;
    }

    /**
     * C means the unsigned difference went below zero (a borrow). V means the operands' signs
     * differ and the result's sign differs from a. For example, byte 0x00 - 0x01 gives 0xFF with
     * S, N and C set.
     */
    private int sub(int size, int a, int b, int carry) {
        long ua = a & (long) MASK[size] & 0xFFFFFFFFL;
        long ub = b & (long) MASK[size] & 0xFFFFFFFFL;
        long wide = ua - ub - carry;
        int result = (int) wide & MASK[size];
        setSz(size, result);
        setFlag(FH, ((a ^ b ^ result) & 0x10) != 0);
        setFlag(FV, ((a ^ b) & (a ^ result) & SIGN[size]) != 0);
        setFlag(FN, true);
        setFlag(FC, wide < 0);
        return result;
    }

    /**
     * The caller passes H (set by AND, cleared by OR and XOR); V takes parity, and N and C are
     * cleared.
     */
    private int logic(int size, int result, boolean half) {
        result &= MASK[size];
        setSz(size, result);
        setFlag(FH, half);
        setFlag(FV, parity(result));
        setFlag(FN, false);
        setFlag(FC, false);
        return result;
    }

    /** ADD ADC SUB SBC AND XOR OR CP; CP returns the first operand unchanged. */
    private int alu(int op, int size, int a, int b) {
        // op is the 3-bit group field of the encoding. Case 7 (CP) keeps sub's flags and returns
        // a, and its callers skip the store anyway.
        switch (op) {
            case 0: return add(size, a, b, 0);
            case 1: return add(size, a, b, flags() & FC);
            case 2: return sub(size, a, b, 0);
            case 3: return sub(size, a, b, flags() & FC);
            case 4: return logic(size, a & b, true);
            case 5: return logic(size, a ^ b, false);
            case 6: return logic(size, a | b, false);
            default: sub(size, a, b, 0); return a & MASK[size];
        }
    }

    /**
     * Without setFlags this is a plain wrapping add or subtract; executeRegister passes false for
     * word and long registers. With flags, C is saved and restored, so INC and DEC never change
     * carry. For example, byte INC 8 on 0xF8 gives 0x00 with Z set and C left as it was.
     */
    private int incDec(int size, int value, int amount, boolean decrement, boolean setFlags) {
        if (!setFlags) {
            return (decrement ? value - amount : value + amount) & MASK[size];
        }
        int carry = flags() & FC;
        int result = decrement ? sub(size, value, amount, 0) : add(size, value, amount, 0);
        setFlag(FC, carry != 0);
        return result;
    }

    /** RLC RRC RL RR SLA SRA SLL SRL by count, carry holding the last bit out. */
    private int shift(int op, int size, int value, int count) {
        // One bit moves per pass. Cases: 0 rotates the top bit into bit 0, 1 rotates bit 0 into
        // the top, 2 and 3 rotate through carry, 4 and 6 shift left bringing in 0, 5 shifts right
        // keeping the sign, 7 shifts right bringing in 0. A count of 0 moves nothing, but flags
        // are still rewritten.
        int bits = 8 << size;
        int sign = SIGN[size];
        value &= MASK[size];
        boolean carry = flag(FC);
        for (int i = 0; i < count; i++) {
            boolean top = (value & sign) != 0;
            boolean bottom = (value & 1) != 0;
            switch (op) {
                case 0: value = value << 1 | (top ? 1 : 0); carry = top; break;
                case 1: value = value >>> 1 | (bottom ? sign : 0); carry = bottom; break;
                case 2: value = value << 1 | (carry ? 1 : 0); carry = top; break;
                case 3: value = value >>> 1 | (carry ? sign : 0); carry = bottom; break;
                case 4: case 6: value <<= 1; carry = top; break;
                case 5: value = value >>> 1 | (top ? sign : 0); carry = bottom; break;
                default: value >>>= 1; carry = bottom;
            }
            value &= MASK[size];
        }
        setSz(size, value);
        setFlag(FH, false);
        setFlag(FV, parity(value));
        setFlag(FN, false);
        setFlag(FC, carry);
        // Only long shifts add cycles, one per bit shifted; byte and word shifts add none.
        cycles += bits > 16 ? count : 0;
        return value;
    }

    /**
     * Adjusts A after BCD arithmetic, subtracting the correction when N is set. For example, after
     * 0x15 + 0x27 = 0x3C with H clear, the low nibble 0xC is above 9, so the correction is 0x06
     * and the result is 0x42 with C clear.
     */
    private int daa(int value) {
        int correction = 0;
        boolean carry = flag(FC);
        if (flag(FH) || (value & 0x0F) > 9) {
            correction = 0x06;
        }
        if (carry || value > 0x99) {
            correction |= 0x60;
            carry = true;
        }
        boolean subtract = flag(FN);
        int result = (subtract ? value - correction : value + correction) & 0xFF;
        boolean half = subtract ? flag(FH) && (value & 0x0F) < 6 : (value & 0x0F) > 9;
        setSz(0, result);
        setFlag(FV, parity(result));
        setFlag(FH, half);
        setFlag(FC, carry);
        return result;
    }

    /**
     * The low three bits select: never, S xor V (signed less), that or Z (signed less or equal), C
     * or Z (unsigned less or equal), V, S, Z and C. Codes 8-15 invert these, so code 8 is always
     * true.
     */
    private boolean condition(int cc) {
        boolean s = flag(FS), z = flag(FZ), v = flag(FV), c = flag(FC);
        boolean result;
        switch (cc & 7) {
            case 0: result = false; break;
            case 1: result = s ^ v; break;
            case 2: result = (s ^ v) || z; break;
            case 3: result = c || z; break;
            case 4: result = v; break;
            case 5: result = s; break;
            case 6: result = z; break;
            default: result = c;
        }
        return cc >= 8 ? !result : result;
    }

    /** MUL, MULS, DIV, DIVS of a register pair: byte ops use the word holding the byte operand register, word ops the long. */
    private void multiplyDivide(int kind, int size, int targetCode, int operand) {
        // Long operands count as unsupported and change nothing.
        if (size == 2) {
            unsupported();
            return;
        }
        // A byte op targets the word that contains the named byte register (A 0xE0 and W 0xE1 both
        // become WA 0xE0). A word op targets the long: clearing the low two bits gives its code.
        // For example, MUL with A = 0x12 and operand 0x10 leaves WA = 0x0120.
        if (size == 0) {
            targetCode &= ~1;
        } else {
            targetCode &= ~3;
        }
        int wide = size + 1;
        int dividendOrFactor = get(wide, targetCode);
        // Fixed extra cost: 14 cycles for byte forms and 22 for word forms.
        cycles += size == 0 ? 14 : 22;
        switch (kind) {
            case 0: set(wide, targetCode, (dividendOrFactor & MASK[size]) * (operand & MASK[size])); return;
            case 1: set(wide, targetCode, size == 0 ? (byte) dividendOrFactor * (byte) operand
                    : (short) dividendOrFactor * (short) operand); return;
            default: break;
        }
        boolean signed = kind == 3;
        // A signed byte divide sign-extends the 16-bit dividend, while a signed word divide takes
        // the whole 32-bit register. Unsigned divides mask the dividend to double width.
        long dividend = signed ? (size == 0 ? (short) dividendOrFactor : dividendOrFactor)
                : dividendOrFactor & (long) MASK[wide] & 0xFFFFFFFFL;
        long divisor = signed ? (size == 0 ? (byte) operand : (short) operand) : operand & MASK[size];
        int bits = 8 << size;
        // On divide by zero, V is set and the old low part moves up, with the inverted old high
        // part stored below it. For example, a byte divide of 0x1234 stores 0x34ED.
        if (divisor == 0) {
            setFlag(FV, true);
            set(wide, targetCode, (dividendOrFactor << bits) | ((dividendOrFactor >>> bits) ^ MASK[size]) & MASK[size]);
            return;
        }
        // Java division truncates toward zero, and the remainder keeps the dividend's sign.
        long quotient = dividend / divisor;
        long remainder = dividend % divisor;
        // V marks a quotient that does not fit the operand width, but the truncated quotient (low
        // half) and remainder (high half) are still stored. For example, unsigned byte 0x0100 / 1
        // sets V and stores 0x0000.
        boolean overflow = signed ? quotient < -(1L << (bits - 1)) || quotient >= (1L << (bits - 1))
                : quotient > MASK[size];
        setFlag(FV, overflow);
        set(wide, targetCode, ((int) quotient & MASK[size]) | ((int) remainder & MASK[size]) << bits);
    }

    // ---- decoding ----

    private void execute(int op) {
        // Opcodes 0x00-0x7F are complete instructions. Opcodes 0x80-0xBF are register-indirect
        // memory prefixes. Opcodes 0xC0-0xFF carry a size in bits 4-5 and a mode in the low
        // nibble.
        if (op < 0x80) {
            executeSingle(op);
            return;
        }
        if (op < 0xC0) {
            // The base address comes from the long register named by op & 7; fields 4-7 give XIX
            // to XSP. Bit 3 adds a signed 8-bit displacement. For example, 0x99 is a word source
            // at XBC + d8.
            int address = gpr[index32(code(2, op & 7))];
            if ((op & 0x08) != 0) {
                address += (byte) fetch8();
            }
            prefixRegister = op & 7;
            // For 0x80-0xAF, bits 4-5 give the operand size; 0xB0-0xBF are destination forms,
            // which carry no size.
            int kind = (op >>> 4) & 3;
            if (op >= 0xB0) {
                executeDestination(address & 0xFFFFFF);
            } else {
                executeSource(kind, address & 0xFFFFFF);
            }
            return;
        }
        int size = (op >>> 4) & 3;
        int low = op & 0x0F;
        // Size field 3 (0xF0-0xFF): modes 0-5 are destination memory operands. 0xF7 reads five
        // more bytes and uses the second and fourth as an 8-bit address and a value. 0xF8-0xFF are
        // software interrupts 0-7.
        if (size == 3) {
            if (low <= 5) {
                executeDestination(memoryOperand(low));
            } else if (low == 7) {
                fetch8();
                int address = fetch8();
                fetch8();
                int value = fetch8();
                fetch8();
                write(0, address, value);
            } else if (low >= 8) {
                softwareInterrupt(low & 7);
            } else {
                unsupported();
            }
            return;
        }
        // No register prefix was used, so blockCompare falls back to XHL.
        if (low <= 5) {
            prefixRegister = -1;
            executeSource(size, memoryOperand(low));
        } else if (low == 7) {
            // Low nibble 7: the next byte is a full register code, so no 3-bit field exists.
            executeRegister(size, fetch8(), -1);
        } else if (low >= 8) {
            executeRegister(size, code(size, low & 7), low & 7);
        } else {
            unsupported();
        }
    }

    /** (n8), (n16), (n24), register-indirect forms, -(r32) and (r32+). */
    private int memoryOperand(int mode) {
        // Mode 0-2 are 8-, 16- and 24-bit absolute addresses. Mode 3 reads a mode byte: 0x03 adds
        // a signed byte register to a long base, 0x07 adds a signed word register, and 0x13 adds a
        // 16-bit displacement to pc as it stands after that displacement. Any other value uses
        // register data & 0xFC, plus a signed 16-bit displacement when its low bits are 1. Modes 4
        // and 5 pre-decrement and post-increment.
        switch (mode) {
            case 0: return fetch8();
            case 1: return fetch16();
            case 2: return fetch24();
            case 3: {
                int data = fetch8();
                // Two extra cycles for the mode byte.
                cycles += 2;
                if (data == 0x03) {
                    int base = fetch8();
                    int offset = fetch8();
                    return (get(2, base) + (byte) get(0, offset)) & 0xFFFFFF;
                }
                if (data == 0x07) {
                    int base = fetch8();
                    int offset = fetch8();
                    return (get(2, base) + (short) get(1, offset)) & 0xFFFFFF;
                }
                if (data == 0x13) {
                    int displacement = (short) fetch16();
                    return (pc + displacement) & 0xFFFFFF;
                }
                int base = get(2, data & 0xFC);
                if ((data & 3) == 1) {
                    base += (short) fetch16();
                }
                return base & 0xFFFFFF;
            }
            case 4: {
                int data = fetch8();
                int registerCode = data & 0xFC;
                // The low two bits give the step: 0 steps by 1, 1 by 2, and 2 or 3 by 4. For
                // example, 0xE9 moves XHL of the current bank by 2.
                int amount = 1 << Math.min(2, data & 3);
                set(2, registerCode, get(2, registerCode) - amount);
                return get(2, registerCode) & 0xFFFFFF;
            }
            default: {
                int data = fetch8();
                int registerCode = data & 0xFC;
                int amount = 1 << Math.min(2, data & 3);
                int address = get(2, registerCode);
                set(2, registerCode, address + amount);
                return address & 0xFFFFFF;
            }
        }
    }

    /**
     * SWI 1 calls BiosCalls directly, using the index in the byte at code 0x31, and pushes
     * nothing. Every other SWI pushes pc and then sr. SWI 3-6 jump through the user vector table
     * at 0x6FB8, which boot fills with the default handler; SWI 0, 2 and 7 go straight to that
     * handler. The interrupt mask is left unchanged.
     */
    private void softwareInterrupt(int number) {
        if (number == 1) {
            bios.call(get(0, 0x31));
            cycles += 40;
            return;
        }
        push(2, pc);
        push(1, sr);
        if (number >= 3 && number <= 6) {
            pc = bus.read32(0x6FB8 + (number - 3) * 4) & 0xFFFFFF;
        } else {
            pc = NgpBios.DEFAULT_INTERRUPT_HANDLER;
        }
    }

    private void executeSingle(int op) {
        // For 0x20-0x7F, op >>> 3 picks the group and r = op & 7 the register. Groups: load byte,
        // push word, load word, push long, load long, pop word, unsupported, pop long, then short
        // and long relative jumps on condition op & 0x0F.
        if (op >= 0x20) {
            int r = op & 7;
            switch (op >>> 3) {
                case 4: set(0, code(0, r), fetch8()); return;
                case 5: push(1, get(1, code(1, r))); return;
                case 6: set(1, code(1, r), fetch16()); return;
                case 7: push(2, get(2, code(2, r))); return;
                case 8: set(2, code(2, r), fetch(2)); return;
                case 9: set(1, code(1, r), pop(1)); return;
                case 10: unsupported(); return;
                case 11: set(2, code(2, r), pop(2)); return;
                case 12: case 13: {
                    // The displacement counts from pc after the operand; a taken branch adds 4
                    // cycles.
                    int displacement = (byte) fetch8();
                    if (condition(op & 0x0F)) {
                        pc = (pc + displacement) & 0xFFFFFF;
                        cycles += 4;
                    }
                    return;
                }
                default: {
                    int displacement = (short) fetch16();
                    if (condition(op & 0x0F)) {
                        pc = (pc + displacement) & 0xFFFFFF;
                        cycles += 4;
                    }
                    return;
                }
            }
        }
        switch (op) {
            case 0x00: case 0x01: return;
            case 0x02: push(1, sr); return;
            case 0x03: sr = pop(1); return;
            case 0x05: halted = true; return;
            // Sets the interrupt mask from the low three bits of the immediate, keeping bit 15 and
            // the low 12 bits of sr.
            case 0x06: sr = (sr & 0x8FFF) | (fetch8() & 7) << 12; return;
            // Pops sr and then pc, the reverse of takeInterrupt's push order, and undoes its count
            // in control register 0x3C.
            case 0x07:
                sr = pop(1);
                pc = pop(2) & 0xFFFFFF;
                bus.setControlRegister(0x3C, bus.getControlRegister(0x3C) - 1);
                return;
            case 0x08: { int address = fetch8(); write(0, address, fetch8()); return; }
            case 0x09: push(0, fetch8()); return;
            case 0x0A: { int address = fetch8(); write(1, address, fetch16()); return; }
            case 0x0B: push(1, fetch16()); return;
            // Moves the register bank pointer up or down by one, modulo 4.
            case 0x0C: sr = (sr & ~0x0300) | ((rfp() + 1) & 3) << 8; return;
            case 0x0D: sr = (sr & ~0x0300) | ((rfp() - 1) & 3) << 8; return;
            case 0x0E: pc = pop(2) & 0xFFFFFF; return;
            // Returns, then adds a signed 16-bit amount to XSP, which drops arguments the caller
            // pushed.
            case 0x0F: { int adjust = (short) fetch16(); pc = pop(2) & 0xFFFFFF; gpr[19] += adjust; return; }
            case 0x10: setFlag(FC, false); setFlag(FH, false); setFlag(FN, false); return;
            case 0x11: setFlag(FC, true); setFlag(FH, false); setFlag(FN, false); return;
            case 0x12: setFlag(FH, flag(FC)); setFlag(FC, !flag(FC)); setFlag(FN, false); return;
            // Sets C to the inverse of Z.
            case 0x13: setFlag(FC, !flag(FZ)); setFlag(FN, false); return;
            case 0x14: push(0, get(0, 0xE0)); return;
            case 0x15: set(0, 0xE0, pop(0)); return;
            case 0x16: { int t = flags(); setFlags(flagsAlternate); flagsAlternate = t; return; }
            case 0x17: sr = (sr & ~0x0300) | (fetch8() & 3) << 8; return;
            case 0x18: push(0, flags()); return;
            case 0x19: setFlags(pop(0)); return;
            // A 16-bit jump target is zero-extended, so it reaches only the first 64 KiB.
            case 0x1A: pc = fetch16(); return;
            case 0x1B: pc = fetch24(); return;
            case 0x1C: { int target = fetch16(); push(2, pc); pc = target; return; }
            case 0x1D: { int target = fetch24(); push(2, pc); pc = target; return; }
            // The displacement counts from pc after the operand, which is also the return address
            // pushed.
            case 0x1E: { int displacement = (short) fetch16(); push(2, pc); pc = (pc + displacement) & 0xFFFFFF; return; }
            default: unsupported();
        }
    }

    /** Second byte after a register prefix; rc is the operand's full code, r3 its 3-bit field or -1. */
    private void executeRegister(int size, int rc, int r3) {
        // The register value is read before dispatch. For 0x80-0xFF with bit 3 clear, the other
        // register is the destination. For example, prefix 0xC9 (A) followed by 0x82 sets B = B +
        // A; group 7 (CP) stores nothing.
        int op = fetch8();
        int value = get(size, rc);
        if (op >= 0x80) {
            int r = op & 7;
            int other = code(size, r);
            if ((op & 0x08) == 0) {
                int group = (op >>> 4) & 7;
                int result = alu(group, size, get(size, other), value);
                if (group != 7) {
                    set(size, other, result);
                }
                return;
            }
            // With bit 3 set: 0x88 loads other from this register, 0x98 the reverse, 0xA8 loads
            // the constant r (0-7), and 0xB8 exchanges. 0xC8 applies ALU op r with an immediate,
            // 0xD8 compares with r, and 0xE8 and 0xF8 shift by an immediate count or by A's low
            // nibble, where 0 means 16.
            switch (op >>> 4) {
                case 0x8: set(size, other, value); return;
                case 0x9: set(size, rc, get(size, other)); return;
                case 0xA: set(size, rc, r); return;
                case 0xB: { int t = get(size, other); set(size, other, value); set(size, rc, t); return; }
                case 0xC: {
                    int result = alu(r, size, value, fetch(size));
                    if (r != 7) {
                        set(size, rc, result);
                    }
                    return;
                }
                case 0xD: alu(7, size, value, r); return;
                case 0xE: { int count = fetch8() & 0x0F; set(size, rc, shift(r, size, value, count == 0 ? 16 : count)); return; }
                default: { int count = get(0, 0xE0) & 0x0F; set(size, rc, shift(r, size, value, count == 0 ? 16 : count)); return; }
            }
        }
        // 0x40-0x5F multiply or divide register code(size, r) by this register. 0x60-0x6F
        // increment or decrement by 1-7, where 0 means 8, and only byte registers change flags.
        // 0x70-0x7F store 1 or 0 according to the condition.
        if (op >= 0x40) {
            int r = op & 7;
            if (op < 0x60) {
                multiplyDivide((op >>> 3) & 3, size, code(size, r), value);
            } else if (op < 0x70) {
                int amount = r == 0 ? 8 : r;
                set(size, rc, incDec(size, value, amount, op >= 0x68, size == 0));
            } else {
                set(size, rc, condition(op & 0x0F) ? 1 : 0);
            }
            return;
        }
        switch (op) {
            case 0x03: set(size, rc, fetch(size)); return;
            case 0x04: push(size, value); return;
            case 0x05: set(size, rc, pop(size)); return;
            // Ones' complement; only H and N change.
            case 0x06: set(size, rc, ~value); setFlag(FH, true); setFlag(FN, true); return;
            // Negation as 0 - value, with sub's full flags.
            case 0x07: set(size, rc, sub(size, 0, value, 0)); return;
            case 0x08: case 0x09: case 0x0A: case 0x0B:
                multiplyDivide(op - 0x08, size, rc, fetch(size));
                return;
            // 0x0C pushes the register, points it at the new XSP, then moves XSP by a signed
            // 16-bit amount. 0x0D reverses this: XSP takes the register's value, and the register
            // is then popped.
            case 0x0C: { int displacement = (short) fetch16(); push(2, value); set(2, rc, gpr[19]); gpr[19] += displacement; return; }
            case 0x0D: gpr[19] = value; set(2, rc, pop(2)); return;
            // 0x0E puts the lowest set bit's index into A and 0x0F the highest. For example,
            // 0x0028 gives 3 and 5. V is set and A is untouched when the value is zero.
            case 0x0E: case 0x0F: {
                setFlag(FV, value == 0);
                if (value != 0) {
                    set(0, 0xE0, op == 0x0E ? Integer.numberOfTrailingZeros(value) : 31 - Integer.numberOfLeadingZeros(value));
                }
                return;
            }
            case 0x10: set(0, rc, daa(value)); return;
            // 0x12 clears the upper half of the operand (word keeps its byte, long keeps its
            // word); 0x13 sign-extends that lower half instead.
            case 0x12: set(size, rc, value & (size == 1 ? 0xFF : 0xFFFF)); return;
            case 0x13: set(size, rc, size == 1 ? (byte) value : (short) value); return;
            // An odd value goes up by one; an even value is left as it is.
            case 0x14: if ((value & 1) != 0) { set(size, rc, value + 1); } return;
            // Reverses the low 16 bits of the value and stores them as a word.
            case 0x16: set(1, rc, Integer.reverse(value) >>> 16); return;
            case 0x19: {
                // Reads signed words at XDE and XHL of the current bank, adds their product to the
                // long register containing rc, sets S, Z and V, and then moves XHL back by 2.
                int product = (short) read(1, gpr[index32(code(2, 2))]) * (short) read(1, gpr[index32(code(2, 3))]);
                int accumulator = get(2, rc & ~3);
                int result = accumulator + product;
                setSz(2, result);
                setFlag(FV, ((accumulator ^ result) & (product ^ result) & 0x80000000) != 0);
                set(2, rc & ~3, result);
                gpr[index32(code(2, 3))] -= 2;
                return;
            }
            case 0x1C: {
                // Decrements without touching flags and branches by a signed 8-bit displacement
                // while the result is nonzero; a count of 1 falls through. A taken branch adds 4
                // cycles.
                int displacement = (byte) fetch8();
                int result = (value - 1) & MASK[size];
                set(size, rc, result);
                if (result != 0) {
                    pc = (pc + displacement) & 0xFFFFFF;
                    cycles += 4;
                }
                return;
            }
            // The bit number comes from the immediate's low nibble (0x20-0x24) or from A's low
            // nibble (0x28-0x2C); only the STCF kind changes the register.
            case 0x20: case 0x21: case 0x22: case 0x23: case 0x24:
                set(size, rc, carryBit(op - 0x20, value, fetch8() & 0x0F));
                return;
            case 0x28: case 0x29: case 0x2A: case 0x2B: case 0x2C:
                set(size, rc, carryBit(op - 0x28, value, get(0, 0xE0) & 0x0F));
                return;
            // Moves between this register and the control register numbered by the next byte.
            case 0x2E: bus.setControlRegister(fetch8(), value); return;
            case 0x2F: set(size, rc, bus.getControlRegister(fetch8())); return;
            case 0x30: case 0x31: case 0x32: case 0x33: case 0x34:
                set(size, rc, bitOp(op - 0x30, value, fetch8() & 0x0F));
                return;
            // 0x38-0x3A step up by 1, 2 or 4 and 0x3C-0x3E step down, inside a window of size
            // immediate + step. For example, with immediate 7 and step 1 (window 8), stepping up
            // from 0x0107 wraps to 0x0100, and stepping down from 0x0100 gives 0x0107.
            case 0x38: case 0x39: case 0x3A: case 0x3C: case 0x3D: case 0x3E: {
                int step = 1 << (op & 3);
                int modulo = (fetch16() + step) & 0xFFFF;
                int word = value & 0xFFFF;
                if (op < 0x3C) {
                    set(1, rc, word % modulo == modulo - step ? word - (modulo - step) : word + step);
                } else {
                    set(1, rc, word % modulo == 0 ? word + (modulo - step) : word - step);
                }
                return;
            }
            default: unsupported();
        }
    }

    /** ANDCF ORCF XORCF LDCF STCF on one bit; returns the operand, changed only by STCF. */
    private int carryBit(int kind, int value, int bit) {
        // bit is 0-15 for registers and 0-7 for memory bytes; kinds 0-3 only change C.
        boolean current = ((value >>> bit) & 1) != 0;
        boolean carry = flag(FC);
        switch (kind) {
            case 0: setFlag(FC, carry && current); return value;
            case 1: setFlag(FC, carry || current); return value;
            case 2: setFlag(FC, carry ^ current); return value;
            case 3: setFlag(FC, current); return value;
            default: return carry ? value | 1 << bit : value & ~(1 << bit);
        }
    }

    /** RES SET CHG BIT TSET; BIT and TSET set Z from the old bit. */
    private int bitOp(int kind, int value, int bit) {
        // RES, SET and CHG (kinds 0-2) leave flags alone; BIT also leaves the value as it is.
        int mask = 1 << bit;
        switch (kind) {
            case 0: return value & ~mask;
            case 1: return value | mask;
            case 2: return value ^ mask;
            default:
                setFlag(FZ, (value & mask) == 0);
                setFlag(FH, true);
                setFlag(FN, false);
                return kind == 4 ? value | mask : value;
        }
    }

    private void executeSource(int size, int address) {
        int op = fetch8();
        // Memory is read first. With bit 3 clear the register receives register op memory; with
        // bit 3 set memory receives memory op register. CP (group 7) writes neither.
        if (op >= 0x80) {
            int r = op & 7;
            int other = code(size, r);
            int group = (op >>> 4) & 7;
            int memory = read(size, address);
            if ((op & 0x08) == 0) {
                int result = alu(group, size, get(size, other), memory);
                if (group != 7) {
                    set(size, other, result);
                }
            } else {
                int result = alu(group, size, memory, get(size, other));
                if (group != 7) {
                    write(size, address, result);
                }
            }
            return;
        }
        // 0x40-0x5F multiply or divide a register by the memory operand. 0x60-0x6F increment or
        // decrement memory, always setting flags but keeping C. 0x78-0x7F shift memory by one bit.
        // 0x70-0x77 are unsupported.
        if (op >= 0x40) {
            int r = op & 7;
            if (op < 0x60) {
                multiplyDivide((op >>> 3) & 3, size, code(size, r), read(size, address));
            } else if (op < 0x70) {
                int amount = r == 0 ? 8 : r;
                write(size, address, incDec(size, read(size, address), amount, op >= 0x68, true));
            } else if (op >= 0x78) {
                write(size, address, shift(r, size, read(size, address), 1));
            } else {
                unsupported();
            }
            return;
        }
        // 0x20-0x27 load a register from memory, 0x30-0x37 exchange memory with a register, and
        // 0x38-0x3F apply ALU op r to memory with an immediate; 0x28-0x2F are unsupported.
        if (op >= 0x20) {
            int r = op & 7;
            switch (op >>> 3) {
                case 4: set(size, code(size, r), read(size, address)); return;
                case 6: { int t = read(size, address); write(size, address, get(size, code(size, r))); set(size, code(size, r), t); return; }
                case 7: {
                    int immediate = fetch(size);
                    int result = alu(r, size, read(size, address), immediate);
                    if (r != 7) {
                        write(size, address, result);
                    }
                    return;
                }
                default: unsupported(); return;
            }
        }
        switch (op) {
            case 0x04: push(size, read(size, address)); return;
            // Rotates BCD digits between A's low nibble and the memory byte. With A = 0x12 and
            // memory 0x34, opcode 0x07 stores 0x23 and gives A = 0x14. Opcode 0x06 gives A = 0x13
            // and a stored value whose low byte is 0x42. Flags follow the new A.
            case 0x06: case 0x07: {
                int memory = read(0, address);
                int a = get(0, 0xE0);
                int stored = op == 0x06 ? (memory << 4 | (a & 0x0F)) : ((a & 0x0F) << 4 | memory >>> 4);
                a = (a & 0xF0) | (op == 0x06 ? memory >>> 4 : memory & 0x0F);
                write(0, address, stored);
                set(0, 0xE0, a);
                setSz(0, a);
                setFlag(FH, false);
                setFlag(FV, parity(a));
                setFlag(FN, false);
                return;
            }
            case 0x10: case 0x11: case 0x12: case 0x13: blockTransfer(size, op); return;
            case 0x14: case 0x15: case 0x16: case 0x17: blockCompare(size, op); return;
            // Copies the memory operand to a 16-bit absolute address.
            case 0x19: write(size, fetch16(), read(size, address)); return;
            default: unsupported();
        }
    }

    /** LDI LDIR LDD LDDR: (XDE),(XHL) or, after prefix register 5, (XIX),(XIY); BC counts. */
    private void blockTransfer(int size, int op) {
        // Uses XDE and XHL, or XIX and XIY after prefix register 5. Bit 1 of op picks decrement,
        // bit 0 repeat, and the step is the operand size. Register indices are worked out again on
        // each pass, and BC is the counter. The body runs at least once, so a repeating form
        // entered with BC = 0 wraps it to 0xFFFF and copies 65536 items. V ends set while BC is
        // nonzero.
        int destination = prefixRegister == 5 ? 4 : 2;
        int source = prefixRegister == 5 ? 5 : 3;
        int step = (op & 2) == 0 ? 1 << size : -(1 << size);
        boolean repeat = (op & 1) != 0;
        int counterCode = code(1, 1);
        do {
            int d = index32(code(2, destination));
            int s = index32(code(2, source));
            write(size, gpr[d], read(size, gpr[s]));
            gpr[d] += step;
            gpr[s] += step;
            set(1, counterCode, get(1, counterCode) - 1);
        } while (repeat && get(1, counterCode) != 0);
        setFlag(FV, get(1, counterCode) != 0);
        setFlag(FH, false);
        setFlag(FN, false);
    }

    /** CPI CPIR CPD CPDR: A or WA against (r32) stepping the prefix register; stops on a match. */
    private void blockCompare(int size, int op) {
        // The pointer is the prefix register, or XHL after a memory-operand prefix. The loop stops
        // when BC reaches 0 or on a match (Z set). For example, A = 0x41 against bytes 0x10, 0x41
        // with BC = 5 stops after two passes with Z set, BC = 3 and V set. The pointer is left
        // past the match, and C is restored.
        int pointer = index32(code(2, prefixRegister < 0 ? 3 : prefixRegister));
        int step = (op & 2) == 0 ? 1 << size : -(1 << size);
        boolean repeat = (op & 1) != 0;
        int counterCode = code(1, 1);
        int accumulator = get(size, 0xE0);
        boolean carry = flag(FC);
        do {
            int memory = read(size, gpr[pointer]);
            gpr[pointer] += step;
            set(1, counterCode, get(1, counterCode) - 1);
            sub(size, accumulator, memory, 0);
        } while (repeat && get(1, counterCode) != 0 && !flag(FZ));
        setFlag(FV, get(1, counterCode) != 0);
        setFlag(FC, carry);
    }

    private void executeDestination(int address) {
        int op = fetch8();
        int r = op & 7;
        // 0xD0-0xDF jump to the address on a condition, 0xE0-0xEF call it (pushing pc as it stands
        // after the instruction), and 0xF0-0xFF return when the condition holds.
        if (op >= 0xD0) {
            int cc = op & 0x0F;
            if (op < 0xE0) {
                if (condition(cc)) {
                    pc = address;
                }
            } else if (op < 0xF0) {
                if (condition(cc)) {
                    push(2, pc);
                    pc = address;
                }
            } else if (condition(cc)) {
                pc = pop(2) & 0xFFFFFF;
            }
            return;
        }
        // Memory bit ops take the bit number from r (0-7). Kinds 0-4 are the carry-bit ops, and
        // only STCF writes. Kinds 5-9 map to TSET, RES, SET, CHG and BIT, and all but BIT write
        // the byte back.
        if (op >= 0x80) {
            int kind = (op - 0x80) >>> 3;
            int value = read(0, address);
            if (kind < 5) {
                int result = carryBit(kind, value, r);
                if (kind == 4) {
                    write(0, address, result);
                }
            } else {
                int bitKind = kind == 5 ? 4 : kind - 6;
                int result = bitOp(bitKind, value, r);
                if (bitKind != 3) {
                    write(0, address, result);
                }
            }
            return;
        }
        // 0x20-0x27 and 0x30-0x37 load the effective address itself into a word or long register.
        // 0x28-0x2C are carry-bit ops using bit A & 7. 0x40, 0x50 and 0x60 store byte, word and
        // long registers.
        switch (op >>> 3) {
            case 4: set(1, code(1, r), address); return;
            case 5:
                if (r <= 4) {
                    int value = read(0, address);
                    int result = carryBit(r, value, get(0, 0xE0) & 7);
                    if (r == 4) {
                        write(0, address, result);
                    }
                    return;
                }
                unsupported();
                return;
            case 6: set(2, code(2, r), address); return;
            case 8: write(0, address, get(0, code(0, r))); return;
            case 10: write(1, address, get(1, code(1, r))); return;
            case 12: write(2, address, get(2, code(2, r))); return;
            default: break;
        }
        switch (op) {
            // Stores an immediate byte or word, pops a byte or word into memory, or copies a byte
            // or word from a 16-bit absolute address.
            case 0x00: write(0, address, fetch8()); return;
            case 0x02: write(1, address, fetch16()); return;
            case 0x04: write(0, address, pop(0)); return;
            case 0x06: write(1, address, pop(1)); return;
            case 0x14: write(0, address, read(0, fetch16())); return;
            case 0x16: write(1, address, read(1, fetch16())); return;
            default: unsupported();
        }
    }

    private void unsupported() {
        // Bytes already fetched stay consumed, and execution continues from the current pc with no
        // other state changed.
        unsupportedOpcodeCount++;
    }

    void stop(String reason) {
        // Called by BiosCalls on shutdown and by step for an unknown BIOS address; step then idles
        // until reset clears the flag.
        stopped = true;
        stopReason = reason;
    }

    // ---- queries and state ----

    public int getPc() {
        return pc;
    }

    public int getSr() {
        return sr;
    }

    /** A register by full code (see the class comment), e.g. 0xE0 XWA of the current bank. */
    public int getRegister32(int code) {
        return get(2, code);
    }

    public int getUnsupportedOpcodeCount() {
        return unsupportedOpcodeCount;
    }

    public int getLastOpcode() {
        return lastOpcode;
    }

    public int getLastOpcodeAddress() {
        return lastOpcodeAddress;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isHalted() {
        return halted;
    }

    public String getStopReason() {
        return stopReason;
    }

    public String debugSummary() {
        // Shows only the four main registers of the current bank.
        int bank = rfp() * 4;
        return String.format("PC=%06X SR=%04X XWA=%08X XBC=%08X XDE=%08X XHL=%08X XIX=%08X XIY=%08X XIZ=%08X XSP=%08X",
                pc, sr, gpr[bank], gpr[bank + 1], gpr[bank + 2], gpr[bank + 3], gpr[16], gpr[17], gpr[18], gpr[19]);
    }

    /**
     * The write order defines the format, and loadState reads in exactly this order, so a field
     * must be added to both. cycles and prefixRegister are not saved, since each step sets them
     * before use.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int value : gpr) {
                out.writeInt(value);
            }
            out.writeInt(pc);
            out.writeInt(sr);
            out.writeInt(flagsAlternate);
            out.writeInt(pendingLevels);
            for (int value : pendingVectors) {
                out.writeInt(value);
            }
            out.writeBoolean(halted);
            out.writeBoolean(stopped);
            out.writeUTF(stopReason);
            out.writeInt(unsupportedOpcodeCount);
            out.writeInt(lastOpcode);
            out.writeInt(lastOpcodeAddress);
            return bytes.toByteArray();
        } catch (IOException exception) {
            // The byte-array stream does not fail in practice; the checked exception is wrapped.
            throw new IllegalStateException(exception);
        }
    }

    public void loadState(byte[] state) {
        try {
            // Short data raises an EOFException, which becomes IllegalArgumentException. Fields
            // read before the failure keep their new values, and bytes after the last field are
            // ignored.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            for (int i = 0; i < gpr.length; i++) {
                gpr[i] = in.readInt();
            }
            pc = in.readInt();
            sr = in.readInt();
            flagsAlternate = in.readInt();
            pendingLevels = in.readInt();
            for (int i = 0; i < pendingVectors.length; i++) {
                pendingVectors[i] = in.readInt();
            }
            halted = in.readBoolean();
            stopped = in.readBoolean();
            stopReason = in.readUTF();
            unsupportedOpcodeCount = in.readInt();
            lastOpcode = in.readInt();
            lastOpcodeAddress = in.readInt();
        } catch (IOException exception) {
            throw new IllegalArgumentException("Estado de CPU Neo Geo Pocket incompatible", exception);
        }
    }
}
