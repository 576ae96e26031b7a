package core.nes.fds;

/**
 * Tile data held in the synthetic BIOS at $FA00-$FDFF: 64 glyph tiles (plane 0 outlined boxes
 * with the tile number's bits inside, plane 1 empty). The high-level tileset transfer reads BIOS
 * sources from here, and the BIOS image carries the same bytes for the 6502 body.
 */
final class FdsHleBiosTileData {
    static final int BASE = 0xFA00;
    static final int SIZE = 0x400;

    private FdsHleBiosTileData() {
    }

    /**
     * The byte at a BIOS address: glyph data inside the block, 0 elsewhere.
     */
    static int read(int address) {
        int offset = (address & 0xFFFF) - BASE;
        if (offset < 0 || offset >= SIZE) {
            return 0;
        }
        int tile = offset >>> 4;
        int row = offset & 0x0F;
        if (row >= 8) {
            return 0;
        }
        if (row == 0 || row == 7) {
            return 0x7E;
        }
        return 0x42 | (((tile >>> (row - 1)) & 0x01) != 0 ? 0x18 : 0);
    }

    static void install(byte[] bios) {
        int[] data = new int[SIZE];
        for (int index = 0; index < SIZE; index++) {
            data[index] = read(BASE + index);
        }
        FdsHleBiosWriter.writeBytes(bios, BASE, data);
    }
}
