package core.neogeopocket.shared.audio;

/**
 * The sound processor: a Z80 decoded by the x/y/z fields of each opcode, with the CB, ED and DD/FD
 * (IX/IY) tables. Cycle counts are 4 per opcode fetch and 3 per other memory access, plus the
 * internal cycles of the slower instructions.
 */
final class Z80Core {
    interface Bus {
        int read(int address);

        void write(int address, int value);

        int in(int port);

        void out(int port, int value);
    }

    private static final int FC = 0x01, FN = 0x02, FP = 0x04, FH = 0x10, FZ = 0x40, FS = 0x80;
    private final Bus bus;
    int a, f, b, c, d, e, h, l, a2, f2, b2, c2, d2, e2, h2, l2, ix, iy, sp, pc, i, r, im;
    boolean iff1, iff2, halted, irqLine, nmiPending;
    private int cycles;
    private int index; // 0 HL, 1 IX, 2 IY
    private int displacementAddress;

    Z80Core(Bus bus) {
        this.bus = bus;
        reset();
    }

    void reset() {
        a = f = b = c = d = e = h = l = a2 = f2 = b2 = c2 = d2 = e2 = h2 = l2 = 0;
        ix = iy = 0xFFFF;
        sp = 0xFFFF;
        pc = i = r = im = 0;
        iff1 = iff2 = halted = irqLine = nmiPending = false;
    }

    int step() {
        cycles = 0;
        if (nmiPending) {
            nmiPending = false;
            halted = false;
            iff1 = false;
            push(pc);
            pc = 0x66;
            return 11;
        }
        if (irqLine && iff1) {
            halted = false;
            iff1 = iff2 = false;
            push(pc);
            if (im == 2) {
                int vector = (i << 8) | 0xFF;
                pc = read(vector) | read((vector + 1) & 0xFFFF) << 8;
            } else {
                pc = 0x38;
            }
            return 13 + cycles;
        }
        if (halted) {
            return 4;
        }
        index = 0;
        execute(fetchOpcode());
        return cycles;
    }

    private int fetchOpcode() {
        cycles += 4;
        r = (r & 0x80) | ((r + 1) & 0x7F);
        int value = bus.read(pc);
        pc = (pc + 1) & 0xFFFF;
        return value;
    }

    private int fetch() {
        cycles += 3;
        int value = bus.read(pc);
        pc = (pc + 1) & 0xFFFF;
        return value;
    }

    private int fetch16() {
        int low = fetch();
        return low | fetch() << 8;
    }

    private int read(int address) {
        cycles += 3;
        return bus.read(address & 0xFFFF);
    }

    private void write(int address, int value) {
        cycles += 3;
        bus.write(address & 0xFFFF, value & 0xFF);
    }

    private void push(int value) {
        sp = (sp - 1) & 0xFFFF;
        write(sp, value >>> 8);
        sp = (sp - 1) & 0xFFFF;
        write(sp, value);
    }

    private int pop() {
        int low = read(sp);
        sp = (sp + 1) & 0xFFFF;
        int high = read(sp);
        sp = (sp + 1) & 0xFFFF;
        return low | high << 8;
    }

    private int hl() {
        return index == 0 ? (h << 8 | l) : index == 1 ? ix : iy;
    }

    private void setHl(int value) {
        value &= 0xFFFF;
        if (index == 0) {
            h = value >>> 8;
            l = value & 0xFF;
        } else if (index == 1) {
            ix = value;
        } else {
            iy = value;
        }
    }

    /** Address of (HL) or (IX+d); the displacement is fetched once per instruction. */
    private int memoryOperand() {
        if (index == 0) {
            return h << 8 | l;
        }
        displacementAddress = (hl() + (byte) fetch()) & 0xFFFF;
        cycles += 5;
        return displacementAddress;
    }

    /** r[n] where 6 is memory and 4/5 are IXH/IXL under a prefix unless raw is set. */
    private int getR(int n, int memAddress, boolean raw) {
        switch (n) {
            case 0: return b;
            case 1: return c;
            case 2: return d;
            case 3: return e;
            case 4: return raw || index == 0 ? h : hl() >>> 8;
            case 5: return raw || index == 0 ? l : hl() & 0xFF;
            case 6: return read(memAddress);
            default: return a;
        }
    }

    private void setR(int n, int value, int memAddress, boolean raw) {
        value &= 0xFF;
        switch (n) {
            case 0: b = value; break;
            case 1: c = value; break;
            case 2: d = value; break;
            case 3: e = value; break;
            case 4: if (raw || index == 0) { h = value; } else { setHl((hl() & 0xFF) | value << 8); } break;
            case 5: if (raw || index == 0) { l = value; } else { setHl((hl() & 0xFF00) | value); } break;
            case 6: write(memAddress, value); break;
            default: a = value;
        }
    }

    private int getRp(int p) {
        switch (p) {
            case 0: return b << 8 | c;
            case 1: return d << 8 | e;
            case 2: return hl();
            default: return sp;
        }
    }

    private void setRp(int p, int value) {
        value &= 0xFFFF;
        switch (p) {
            case 0: b = value >>> 8; c = value & 0xFF; break;
            case 1: d = value >>> 8; e = value & 0xFF; break;
            case 2: setHl(value); break;
            default: sp = value;
        }
    }

    private int getRp2(int p) {
        return p == 3 ? (a << 8 | f) : getRp(p);
    }

    private void setRp2(int p, int value) {
        if (p == 3) {
            a = (value >>> 8) & 0xFF;
            f = value & 0xFF;
        } else {
            setRp(p, value);
        }
    }

    private boolean condition(int cc) {
        switch (cc) {
            case 0: return (f & FZ) == 0;
            case 1: return (f & FZ) != 0;
            case 2: return (f & FC) == 0;
            case 3: return (f & FC) != 0;
            case 4: return (f & FP) == 0;
            case 5: return (f & FP) != 0;
            case 6: return (f & FS) == 0;
            default: return (f & FS) != 0;
        }
    }

    private static int szp(int value) {
        value &= 0xFF;
        return (value & FS) | (value == 0 ? FZ : 0) | (Integer.bitCount(value) % 2 == 0 ? FP : 0) | (value & 0x28);
    }

    private void alu(int op, int value) {
        int result;
        switch (op) {
            case 0: case 1: { // ADD, ADC
                int carry = op == 1 ? f & FC : 0;
                result = a + value + carry;
                f = (result & 0x80) | ((result & 0xFF) == 0 ? FZ : 0) | ((a ^ value ^ result) & FH)
                        | (((a ^ ~value) & (a ^ result) & 0x80) != 0 ? FP : 0) | (result > 0xFF ? FC : 0);
                a = result & 0xFF;
                return;
            }
            case 2: case 3: case 7: { // SUB, SBC, CP
                int carry = op == 3 ? f & FC : 0;
                result = a - value - carry;
                f = (result & 0x80) | ((result & 0xFF) == 0 ? FZ : 0) | ((a ^ value ^ result) & FH)
                        | (((a ^ value) & (a ^ result) & 0x80) != 0 ? FP : 0) | (result < 0 ? FC : 0) | FN;
                if (op != 7) {
                    a = result & 0xFF;
                }
                return;
            }
            case 4: a &= value; f = szp(a) | FH; return;
            case 5: a = (a ^ value) & 0xFF; f = szp(a); return;
            default: a = (a | value) & 0xFF; f = szp(a);
        }
    }

    private int inc8(int value) {
        int result = (value + 1) & 0xFF;
        f = (f & FC) | (result & FS) | (result == 0 ? FZ : 0) | ((value & 0x0F) == 0x0F ? FH : 0) | (value == 0x7F ? FP : 0);
        return result;
    }

    private int dec8(int value) {
        int result = (value - 1) & 0xFF;
        f = (f & FC) | (result & FS) | (result == 0 ? FZ : 0) | ((value & 0x0F) == 0 ? FH : 0) | (value == 0x80 ? FP : 0) | FN;
        return result;
    }

    private int rotate(int op, int value) {
        int carry;
        int result;
        switch (op) {
            case 0: carry = value >>> 7; result = (value << 1) | carry; break; // RLC
            case 1: carry = value & 1; result = (value >>> 1) | carry << 7; break; // RRC
            case 2: carry = value >>> 7; result = (value << 1) | (f & FC); break; // RL
            case 3: carry = value & 1; result = (value >>> 1) | (f & FC) << 7; break; // RR
            case 4: carry = value >>> 7; result = value << 1; break; // SLA
            case 5: carry = value & 1; result = (value >>> 1) | (value & 0x80); break; // SRA
            case 6: carry = value >>> 7; result = (value << 1) | 1; break; // SLL
            default: carry = value & 1; result = value >>> 1; // SRL
        }
        result &= 0xFF;
        f = szp(result) | carry;
        return result;
    }

    private void execute(int op) {
        int x = op >>> 6;
        int y = (op >>> 3) & 7;
        int z = op & 7;
        int p = y >>> 1;
        int q = y & 1;
        switch (x) {
            case 0: executeBlock0(y, z, p, q); return;
            case 1:
                if (y == 6 && z == 6) {
                    halted = true;
                } else if (y == 6 || z == 6) {
                    int address = memoryOperand();
                    setR(y, getR(z, address, true), address, true);
                } else {
                    setR(y, getR(z, 0, false), 0, false);
                }
                return;
            case 2: {
                int address = z == 6 ? memoryOperand() : 0;
                alu(y, getR(z, address, false));
                return;
            }
            default: executeBlock3(y, z, p, q);
        }
    }

    private void executeBlock0(int y, int z, int p, int q) {
        switch (z) {
            case 0:
                if (y == 0) {
                    return;
                } else if (y == 1) {
                    int t = a; a = a2; a2 = t; t = f; f = f2; f2 = t;
                } else if (y == 2) {
                    int offset = (byte) fetch();
                    b = (b - 1) & 0xFF;
                    if (b != 0) {
                        pc = (pc + offset) & 0xFFFF;
                        cycles += 5;
                    }
                    cycles += 1;
                } else {
                    int offset = (byte) fetch();
                    if (y == 3 || condition(y - 4)) {
                        pc = (pc + offset) & 0xFFFF;
                        cycles += 5;
                    }
                }
                return;
            case 1:
                if (q == 0) {
                    setRp(p, fetch16());
                } else {
                    int left = hl();
                    int right = getRp(p);
                    int result = left + right;
                    f = (f & (FS | FZ | FP)) | (((left ^ right ^ result) >>> 8) & FH) | (result > 0xFFFF ? FC : 0);
                    setHl(result);
                    cycles += 7;
                }
                return;
            case 2: {
                switch (y) {
                    case 0: write(b << 8 | c, a); break;
                    case 1: a = read(b << 8 | c); break;
                    case 2: write(d << 8 | e, a); break;
                    case 3: a = read(d << 8 | e); break;
                    case 4: { int address = fetch16(); write(address, hl()); write(address + 1, hl() >>> 8); break; }
                    case 5: { int address = fetch16(); setHl(read(address) | read(address + 1) << 8); break; }
                    case 6: write(fetch16(), a); break;
                    default: a = read(fetch16());
                }
                return;
            }
            case 3:
                setRp(p, getRp(p) + (q == 0 ? 1 : -1));
                cycles += 2;
                return;
            case 4: case 5: {
                int address = y == 6 ? memoryOperand() : 0;
                int value = getR(y, address, false);
                setR(y, z == 4 ? inc8(value) : dec8(value), address, false);
                return;
            }
            case 6: {
                int address = y == 6 ? memoryOperand() : 0;
                setR(y, fetch(), address, false);
                return;
            }
            default:
                executeAccumulatorOp(y);
        }
    }

    private void executeAccumulatorOp(int y) {
        switch (y) {
            case 0: { int carry = a >>> 7; a = ((a << 1) | carry) & 0xFF; f = (f & (FS | FZ | FP)) | carry; break; }
            case 1: { int carry = a & 1; a = (a >>> 1) | carry << 7; f = (f & (FS | FZ | FP)) | carry; break; }
            case 2: { int carry = a >>> 7; a = ((a << 1) | (f & FC)) & 0xFF; f = (f & (FS | FZ | FP)) | carry; break; }
            case 3: { int carry = a & 1; a = (a >>> 1) | (f & FC) << 7; f = (f & (FS | FZ | FP)) | carry; break; }
            case 4: { // DAA
                int correction = 0;
                int carry = f & FC;
                if ((f & FH) != 0 || (a & 0x0F) > 9) {
                    correction = 0x06;
                }
                if (carry != 0 || a > 0x99) {
                    correction |= 0x60;
                    carry = FC;
                }
                int result = (f & FN) != 0 ? a - correction : a + correction;
                int half = (f & FN) != 0 ? ((f & FH) != 0 && (a & 0x0F) < 6 ? FH : 0) : ((a & 0x0F) > 9 ? FH : 0);
                a = result & 0xFF;
                f = szp(a) | (f & FN) | carry | half;
                break;
            }
            case 5: a ^= 0xFF; f |= FH | FN; break;
            case 6: f = (f & (FS | FZ | FP)) | FC; break;
            default: f = (f & (FS | FZ | FP)) | ((f & FC) != 0 ? FH : FC);
        }
    }

    private void executeBlock3(int y, int z, int p, int q) {
        switch (z) {
            case 0:
                cycles += 1;
                if (condition(y)) {
                    pc = pop();
                }
                return;
            case 1:
                if (q == 0) {
                    setRp2(p, pop());
                } else if (p == 0) {
                    pc = pop();
                } else if (p == 1) {
                    int t;
                    t = b; b = b2; b2 = t; t = c; c = c2; c2 = t; t = d; d = d2; d2 = t;
                    t = e; e = e2; e2 = t; t = h; h = h2; h2 = t; t = l; l = l2; l2 = t;
                } else if (p == 2) {
                    pc = hl();
                } else {
                    sp = hl();
                    cycles += 2;
                }
                return;
            case 2: {
                int target = fetch16();
                if (condition(y)) {
                    pc = target;
                }
                return;
            }
            case 3:
                switch (y) {
                    case 0: pc = fetch16(); break;
                    case 1: executeCb(); break;
                    case 2: bus.out(fetch() | a << 8, a); cycles += 4; break;
                    case 3: a = bus.in(fetch() | a << 8) & 0xFF; cycles += 4; break;
                    case 4: { int low = read(sp); int high = read(sp + 1); write(sp, hl()); write(sp + 1, hl() >>> 8); setHl(low | high << 8); cycles += 3; break; }
                    case 5: { int t = d; d = h; h = t; t = e; e = l; l = t; break; }
                    case 6: iff1 = iff2 = false; break;
                    default: iff1 = iff2 = true;
                }
                return;
            case 4: {
                int target = fetch16();
                if (condition(y)) {
                    push(pc);
                    pc = target;
                    cycles += 1;
                }
                return;
            }
            case 5:
                if (q == 0) {
                    cycles += 1;
                    push(getRp2(p));
                } else if (p == 0) {
                    int target = fetch16();
                    push(pc);
                    pc = target;
                    cycles += 1;
                } else if (p == 2) {
                    executeEd(fetchOpcode());
                } else {
                    index = p == 1 ? 1 : 2;
                    execute(fetchOpcode());
                }
                return;
            case 6:
                alu(y, fetch());
                return;
            default:
                cycles += 1;
                push(pc);
                pc = y * 8;
        }
    }

    private void executeCb() {
        int address = 0;
        if (index != 0) {
            address = memoryOperand();
        }
        int op = index != 0 ? fetch() : fetchOpcode();
        int x = op >>> 6;
        int y = (op >>> 3) & 7;
        int z = op & 7;
        if (index == 0 && z == 6) {
            address = h << 8 | l;
        }
        int register = index != 0 ? 6 : z;
        int value = getR(register, address, true);
        switch (x) {
            case 0: value = rotate(y, value); break;
            case 1: f = (f & FC) | FH | ((value & (1 << y)) == 0 ? FZ | FP : 0) | (y == 7 ? value & FS : 0); return;
            case 2: value &= ~(1 << y); break;
            default: value |= 1 << y;
        }
        setR(register, value, address, true);
        if (index != 0 && z != 6) {
            setR(z, value, 0, true);
        }
    }

    private void executeEd(int op) {
        int x = op >>> 6;
        int y = (op >>> 3) & 7;
        int z = op & 7;
        int p = y >>> 1;
        int q = y & 1;
        index = 0;
        if (x == 1) {
            switch (z) {
                case 0: {
                    int value = bus.in(b << 8 | c) & 0xFF;
                    if (y != 6) {
                        setR(y, value, 0, true);
                    }
                    f = (f & FC) | szp(value);
                    cycles += 4;
                    return;
                }
                case 1: bus.out(b << 8 | c, y == 6 ? 0 : getR(y, 0, true)); cycles += 4; return;
                case 2: {
                    int left = hl();
                    int right = getRp(p);
                    int carry = f & FC;
                    int result = q == 0 ? left - right - carry : left + right + carry;
                    int overflow = q == 0 ? ((left ^ right) & (left ^ result) & 0x8000) : ((left ^ ~right) & (left ^ result) & 0x8000);
                    f = ((result >>> 8) & FS) | ((result & 0xFFFF) == 0 ? FZ : 0) | (((left ^ right ^ result) >>> 8) & FH)
                            | (overflow != 0 ? FP : 0) | ((result & 0x10000) != 0 ? FC : 0) | (q == 0 ? FN : 0);
                    setHl(result);
                    cycles += 7;
                    return;
                }
                case 3: {
                    int address = fetch16();
                    if (q == 0) {
                        int value = getRp(p);
                        write(address, value);
                        write(address + 1, value >>> 8);
                    } else {
                        setRp(p, read(address) | read(address + 1) << 8);
                    }
                    return;
                }
                case 4: { int value = a; a = 0; alu(2, value); return; }
                case 5: pc = pop(); iff1 = iff2; return;
                case 6: im = (y & 3) == 0 || (y & 3) == 1 ? 0 : (y & 3) - 1; return;
                default:
                    switch (y) {
                        case 0: i = a; break;
                        case 1: r = a; break;
                        case 2: a = i; f = (f & FC) | (szp(a) & ~FP) | (iff2 ? FP : 0); break;
                        case 3: a = r; f = (f & FC) | (szp(a) & ~FP) | (iff2 ? FP : 0); break;
                        case 4: { int address = h << 8 | l; int m = read(address); write(address, (a << 4 | m >>> 4)); a = (a & 0xF0) | (m & 0x0F); f = (f & FC) | szp(a); cycles += 4; break; }
                        case 5: { int address = h << 8 | l; int m = read(address); write(address, (m << 4 | (a & 0x0F))); a = (a & 0xF0) | (m >>> 4); f = (f & FC) | szp(a); cycles += 4; break; }
                        default: break;
                    }
                    return;
            }
        }
        if (x == 2 && y >= 4 && z <= 3) {
            executeBlockTransfer(y, z);
        }
    }

    private void executeBlockTransfer(int y, int z) {
        int step = (y & 1) == 0 ? 1 : -1;
        boolean repeat = y >= 6;
        int hlValue = h << 8 | l;
        int bc = (b << 8 | c);
        switch (z) {
            case 0: { // LDI/LDD
                int de = d << 8 | e;
                write(de, read(hlValue));
                setRp(1, de + step);
                setRp(2, hlValue + step);
                bc = (bc - 1) & 0xFFFF;
                setRp(0, bc);
                f = (f & (FS | FZ | FC)) | (bc != 0 ? FP : 0);
                cycles += 2;
                if (repeat && bc != 0) {
                    pc = (pc - 2) & 0xFFFF;
                    cycles += 5;
                }
                return;
            }
            case 1: { // CPI/CPD
                int value = read(hlValue);
                int result = (a - value) & 0xFF;
                setRp(2, hlValue + step);
                bc = (bc - 1) & 0xFFFF;
                setRp(0, bc);
                f = (f & FC) | FN | (result & FS) | (result == 0 ? FZ : 0) | ((a ^ value ^ result) & FH) | (bc != 0 ? FP : 0);
                cycles += 5;
                if (repeat && bc != 0 && result != 0) {
                    pc = (pc - 2) & 0xFFFF;
                    cycles += 5;
                }
                return;
            }
            case 2: { // INI/IND
                write(hlValue, bus.in(bc));
                setRp(2, hlValue + step);
                b = (b - 1) & 0xFF;
                break;
            }
            default: { // OUTI/OUTD
                int value = read(hlValue);
                b = (b - 1) & 0xFF;
                bus.out(b << 8 | c, value);
                setRp(2, hlValue + step);
            }
        }
        f = (f & FC) | FN | (b == 0 ? FZ : 0);
        cycles += 5;
        if (repeat && b != 0) {
            pc = (pc - 2) & 0xFFFF;
            cycles += 5;
        }
    }

    int[] saveRegisters() {
        return new int[] {a, f, b, c, d, e, h, l, a2, f2, b2, c2, d2, e2, h2, l2, ix, iy, sp, pc, i, r, im,
            iff1 ? 1 : 0, iff2 ? 1 : 0, halted ? 1 : 0, irqLine ? 1 : 0, nmiPending ? 1 : 0};
    }

    void loadRegisters(int[] v) {
        a = v[0]; f = v[1]; b = v[2]; c = v[3]; d = v[4]; e = v[5]; h = v[6]; l = v[7];
        a2 = v[8]; f2 = v[9]; b2 = v[10]; c2 = v[11]; d2 = v[12]; e2 = v[13]; h2 = v[14]; l2 = v[15];
        ix = v[16]; iy = v[17]; sp = v[18]; pc = v[19]; i = v[20]; r = v[21]; im = v[22];
        iff1 = v[23] != 0; iff2 = v[24] != 0; halted = v[25] != 0; irqLine = v[26] != 0; nmiPending = v[27] != 0;
    }
}
