package core.gameboy;

/**
 * Builds small ROM images for the tests: a header with the boot logo and a valid checksum, an
 * entry jump to 0x0150, and the test's code there.
 */
public final class GbRom {
    static final int[] LOGO = {
        0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D, 0x00, 0x0B, 0x03, 0x73, 0x00, 0x83,
        0x00, 0x0C, 0x00, 0x0D, 0x00, 0x08, 0x11, 0x1F, 0x88, 0x89, 0x00, 0x0E,
        0xDC, 0xCC, 0x6E, 0xE6, 0xDD, 0xDD, 0xD9, 0x99, 0xBB, 0xBB, 0x67, 0x63,
        0x6E, 0x0E, 0xEC, 0xCC, 0xDD, 0xDC, 0x99, 0x9F, 0xBB, 0xB9, 0x33, 0x3E
    };

    private GbRom() {
    }

    /**
     * type is the cartridge type byte (0x147), romSizeCode 0x148 (image of 32 KiB << code),
     * ramSizeCode 0x149, cgbFlag 0x143.
     */
    public static byte[] build(int type, int romSizeCode, int ramSizeCode, int cgbFlag, int... code) {
        byte[] rom = new byte[0x8000 << romSizeCode];
        put(rom, 0x100, 0x00, 0xC3, 0x50, 0x01);
        put(rom, 0x104, LOGO);
        put(rom, 0x134, 'T', 'E', 'S', 'T');
        rom[0x143] = (byte) cgbFlag;
        rom[0x147] = (byte) type;
        rom[0x148] = (byte) romSizeCode;
        rom[0x149] = (byte) ramSizeCode;
        put(rom, 0x150, code);
        fixChecksum(rom);
        return rom;
    }

    public static byte[] program(int... code) {
        return build(0x00, 0, 0, 0x00, code);
    }

    public static void put(byte[] rom, int address, int... bytes) {
        for (int i = 0; i < bytes.length; i++) {
            rom[address + i] = (byte) bytes[i];
        }
    }

    public static void fixChecksum(byte[] rom) {
        int sum = 0;
        for (int i = 0x134; i <= 0x14C; i++) {
            sum = sum - (rom[i] & 0xFF) - 1;
        }
        rom[0x14D] = (byte) sum;
    }
}
