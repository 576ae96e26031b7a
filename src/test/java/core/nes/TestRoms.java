package core.nes;

import java.util.Arrays;

/**
 * Builds iNES images for the tests: PRG bytes placed by CPU address ($8000-$FFFF of a 32 KiB
 * NROM, or any bank of a larger PRG), vectors, and the 16-byte header.
 */
public final class TestRoms {
    private final byte[] prg;
    private int pc;

    public TestRoms(int prgSize) {
        prg = new byte[prgSize];
    }

    public static TestRoms nrom() {
        return new TestRoms(0x8000);
    }

    /** Continues emitting at a CPU address of the last 32 KiB. */
    public TestRoms at(int address) {
        pc = prg.length - 0x8000 + (address - 0x8000);
        return this;
    }

    public int here() {
        return 0x8000 + pc - (prg.length - 0x8000);
    }

    public TestRoms emit(int... bytes) {
        for (int value : bytes) {
            prg[pc++] = (byte) value;
        }
        return this;
    }

    /** JMP to itself: the program's idle loop. */
    public TestRoms jmpSelf() {
        int self = here();
        return emit(0x4C, self & 0xFF, self >>> 8);
    }

    /** Writes a byte at a raw PRG offset (for bank markers). */
    public TestRoms poke(int offset, int value) {
        prg[offset] = (byte) value;
        return this;
    }

    public TestRoms vectors(int nmi, int reset, int irq) {
        int saved = pc;
        at(0xFFFA).emit(nmi & 0xFF, nmi >>> 8, reset & 0xFF, reset >>> 8, irq & 0xFF, irq >>> 8);
        pc = saved;
        return this;
    }

    public byte[] ines(int mapper, int flags6, byte[] chr) {
        byte[] header = {'N', 'E', 'S', 0x1A, (byte) (prg.length / 0x4000), (byte) (chr.length / 0x2000),
            (byte) ((mapper & 0x0F) << 4 | flags6), (byte) (mapper & 0xF0), 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] image = Arrays.copyOf(header, 16 + prg.length + chr.length);
        System.arraycopy(prg, 0, image, 16, prg.length);
        System.arraycopy(chr, 0, image, 16 + prg.length, chr.length);
        return image;
    }

    /** NROM with 8 KiB of CHR whose tile 1 is solid colour 1 (plane 0 all set). */
    public byte[] nromImage() {
        byte[] chr = new byte[0x2000];
        Arrays.fill(chr, 0x10, 0x18, (byte) 0xFF);
        return ines(0, 0x01, chr);
    }
}
