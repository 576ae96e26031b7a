package core.neogeopocket.shared.cpu;

import core.neogeopocket.shared.HardwareMode;
import core.neogeopocket.shared.NgpBios;
import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.memory.MemoryBus;

/**
 * The BIOS done in Java, since no BIOS image is used: the machine state the BIOS leaves before it
 * jumps to the game, and the system calls of the NgpBios vector table. Calls take their arguments
 * in register bank 3 (RA3 0x30, RW3 0x31, RC3 0x34, RB3 0x35, QC3 0x36, BC3, XDE3 0x38, XHL3 0x3C) and
 * answer in RA3 (0 for success). The system font is a plain 5x7 font drawn here.
 */
final class BiosCalls {
    private static final int RA3 = 0x30, RC3 = 0x34, RB3 = 0x35, QC3 = 0x36, XDE3 = 0x38, XHL3 = 0x3C;
    private static final int USER_VECTORS = 0x6FB8;
    private static final int USER_VECTOR_COUNT = 18;

    /** Columns of the glyphs 0x20-0x5F, bit 0 at the top. */
    private static final String FONT_COLUMNS =
            "0000000000" + "00005F0000" + "0007000700" + "147F147F14" + "242A7F2A12" + "2313086462"
            + "3649562050" + "0008070300" + "001C224100" + "0041221C00" + "2A1C7F1C2A" + "08083E0808"
            + "0080703000" + "0808080808" + "0000606000" + "2010080402" + "3E5149453E" + "00427F4000"
            + "7249494946" + "2141494D33" + "1814127F10" + "2745454539" + "3C4A494931" + "4121110907"
            + "3649494936" + "464949291E" + "0000140000" + "0040340000" + "0008142241" + "1414141414"
            + "0041221408" + "0201590906" + "3E415D594E" + "7C1211127C" + "7F49494936" + "3E41414122"
            + "7F4141413E" + "7F49494941" + "7F09090901" + "3E41415173" + "7F0808087F" + "00417F4100"
            + "2040413F01" + "7F08142241" + "7F40404040" + "7F021C027F" + "7F0408107F" + "3E4141413E"
            + "7F09090906" + "3E4151215E" + "7F09192946" + "2649494932" + "03017F0103" + "3F4040403F"
            + "1F2040201F" + "3F4038403F" + "6314081463" + "0304780403" + "61594D4943" + "007F414141"
            + "0204081020" + "004141417F" + "0402010204" + "4040404040";

    private final Tlcs900h cpu;
    private final MemoryBus bus;

    BiosCalls(Tlcs900h cpu, MemoryBus bus) {
        this.cpu = cpu;
        this.bus = bus;
    }

    /** 8 rows of the 8x8 glyph for a character code, leftmost pixel in bit 7. */
    static int[] glyph(int character) {
        int[] rows = new int[8];
        if (character >= 0x60 && character < 0x80) {
            character -= 0x20;
        }
        if (character < 0x20 || character >= 0x60) {
            return rows;
        }
        int base = (character - 0x20) * 10;
        for (int column = 0; column < 5; column++) {
            int bits = Integer.parseInt(FONT_COLUMNS.substring(base + column * 2, base + column * 2 + 2), 16);
            for (int row = 0; row < 8; row++) {
                if ((bits & (1 << row)) != 0) {
                    rows[row] |= 0x40 >>> column;
                }
            }
        }
        return rows;
    }

    void boot(Cartridge cartridge) {
        for (int i = 0; i < USER_VECTOR_COUNT; i++) {
            bus.write32(USER_VECTORS + i * 4, NgpBios.DEFAULT_INTERRUPT_HANDLER);
        }
        bus.write32(0x6C00, cartridge.getEntryPoint());
        bus.write16(0x6C04, cartridge.getCatalog());
        bus.write8(0x6C06, cartridge.getSubCatalog());
        String title = cartridge.getTitle();
        for (int i = 0; i < 12; i++) {
            bus.write8(0x6C08 + i, i < title.length() ? title.charAt(i) : ' ');
        }
        bus.write8(0x6C55, 1);
        bus.write8(0x6C58, cartridge.chipSize(0) > 0 ? 1 : 0);
        bus.write8(0x6C59, cartridge.chipSize(1) > 0 ? 1 : 0);
        // User settings: full battery, power-on start, English.
        bus.write8(0x6F80, 0xFF);
        bus.write8(0x6F81, 0x03);
        bus.write8(0x6F84, 0x40);
        bus.write8(0x6F85, 0x00);
        bus.write8(0x6F86, 0x00);
        bus.write8(0x6F87, 0x01);
        boolean colorMachine = bus.getHardwareMode() == HardwareMode.COLOR;
        bus.write8(0x6F91, colorMachine ? 0x10 : 0x00);
        bus.write8(0x6F95, cartridge.getModeByte());
        // Video as the BIOS leaves it: both interrupts on, the window on the whole screen.
        bus.write8(0x8000, 0xC0);
        bus.write8(0x8002, 0x00);
        bus.write8(0x8003, 0x00);
        bus.write8(0x8004, 0xA0);
        bus.write8(0x8005, 0x98);
        bus.write8(0x8006, 0xC6);
        bus.write8(0x8118, 0x80);
        if (colorMachine && cartridge.getModeByte() != 0x10) {
            bus.write8(0x87E2, 0x80);
        }
        bus.write16(0x83E0, 0x0FFF);
        // Sound chip and Z80 off until the game starts them.
        bus.write8(0xB8, 0xAA);
        bus.write8(0xB9, 0xAA);
        setFont(0x03);
    }

    void call(int index) {
        switch (NgpBios.vectorAddress(index)) {
            case 0xFF27A2: cpu.stop("shutdown"); break;
            case 0xFF1440: getClock(); break;
            case 0xFF1222: setInterruptLevel(cpu.get(0, RB3) & 7, cpu.get(0, RC3)); break;
            case 0xFF8D8A: setFont(cpu.get(0, RA3)); break;
            case 0xFF6FD8: flashWrite(); break;
            case 0xFF7042: flashEraseAll(); break;
            case 0xFF7082: flashEraseBlock(); break;
            case 0xFF149B: setAlarm(0x98); break;
            case 0xFF1487: setAlarm(0x9C); break;
            case 0xFF70CA: case 0xFF2BBD: cpu.set(0, RA3, 0); break;
            case 0xFF2CB4: case 0xFF2D85: cpu.set(0, RA3, 1); break;
            case 0xFF2D27: bus.write8(0xB2, 0); break;
            case 0xFF2D33: bus.write8(0xB2, 1); break;
            case 0xFF2D3A: case 0xFF2D4E: cpu.set(1, RA3, 0); break;
            case 0xFF2D6C: cpu.set(0, RB3, 0); break;
            default: break; // clock gear, display mode and the link-cable sends need no work here
        }
    }

    /** Seven BCD bytes at XHL3: year, month, day, hour, minute, second, leap-year/weekday. */
    private void getClock() {
        int destination = cpu.get(2, XHL3);
        for (int i = 0; i < 7; i++) {
            bus.write8(destination + i, bus.read8(0x91 + i));
        }
    }

    /** Alarm day (QC3), hour (RB3) and minute (RC3) into the RTC's alarm registers. */
    private void setAlarm(int base) {
        bus.write8(base, cpu.get(0, QC3));
        bus.write8(base + 1, cpu.get(0, RB3));
        bus.write8(base + 2, cpu.get(0, RC3));
        cpu.set(0, RA3, 0);
    }

    /** RC3 names the source: alarm, Z80, timers 0-3, DMA ends 0-3. */
    private void setInterruptLevel(int level, int source) {
        int[] registers = {0x70, 0x71, 0x73, 0x73, 0x74, 0x74, 0x79, 0x79, 0x7A, 0x7A};
        boolean[] high = {false, true, false, true, false, true, false, true, false, true};
        if (source < 0 || source >= registers.length) {
            return;
        }
        int address = registers[source];
        int value = bus.read8(address);
        value = high[source] ? (value & 0x0F) | level << 4 : (value & 0xF0) | level;
        bus.write8(address, value);
    }

    /** 256 characters into tile RAM at 0xA000: set pixels take colour RA3 & 3, clear ones RA3 >> 4. */
    private void setFont(int colors) {
        int foreground = colors & 3;
        int background = (colors >>> 4) & 3;
        for (int character = 0; character < 256; character++) {
            int[] rows = glyph(character);
            for (int row = 0; row < 8; row++) {
                int word = 0;
                for (int column = 0; column < 8; column++) {
                    word = word << 2 | ((rows[row] & (0x80 >>> column)) != 0 ? foreground : background);
                }
                bus.write16(0xA000 + character * 16 + row * 2, word);
            }
        }
    }

    /** RA3 chip, BC3 count of 256-byte units, XDE3 offset in the chip, XHL3 source address. */
    private void flashWrite() {
        Cartridge cartridge = bus.getCartridge();
        int chip = cpu.get(0, RA3);
        int length = cpu.get(1, RC3) * 256;
        int offset = cpu.get(2, XDE3) & 0x1FFFFF;
        int source = cpu.get(2, XHL3);
        if (cartridge == null || chip > 1 || offset + length > cartridge.chipSize(chip)) {
            cpu.set(0, RA3, 0xFF);
            return;
        }
        for (int i = 0; i < length; i++) {
            cartridge.writeDirect(chip, offset + i, bus.read8(source + i));
        }
        cpu.set(0, RA3, 0);
    }

    private void flashEraseAll() {
        Cartridge cartridge = bus.getCartridge();
        int chip = cpu.get(0, RA3);
        if (cartridge == null || chip > 1) {
            cpu.set(0, RA3, 0xFF);
            return;
        }
        cartridge.eraseChip(chip);
        cpu.set(0, RA3, 0);
    }

    /** RA3 chip, RB3 block number. */
    private void flashEraseBlock() {
        Cartridge cartridge = bus.getCartridge();
        int chip = cpu.get(0, RA3);
        int block = cpu.get(0, RB3);
        if (cartridge == null || chip > 1 || block >= cartridge.blockCount(chip)) {
            cpu.set(0, RA3, 0xFF);
            return;
        }
        cartridge.eraseBlock(chip, block);
        cpu.set(0, RA3, 0);
    }
}
