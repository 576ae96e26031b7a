/*
 * Writes a placeholder font and a background palette through a loader target's PPU writes. seed
 * draws a boxed glyph into each text tile's first bit plane, zeroes the second plane, and then
 * fills the background palette entries.
 */
package core.nes.fds;

/**
 * Deterministic startup graphics for the high-level FDS BIOS.
 *
 * Seeds a synthetic font for the text tiles and a default background palette.
 */
public final class FdsHleStartupGraphics {

    private static final int FIRST_TEXT_TILE = 0x20;
    private static final int LAST_TEXT_TILE = 0x7F;
    private static final int TILE_BYTES = 16;
    /**
     * Four identical groups of four, one for each background palette, written to 0x3F00 through
     * 0x3F0F.
     */
    private static final int[] DEFAULT_BACKGROUND_PALETTE = {
            0x0F, 0x30, 0x16, 0x27,
            0x0F, 0x30, 0x16, 0x27,
            0x0F, 0x30, 0x16, 0x27,
            0x0F, 0x30, 0x16, 0x27
    };

    private FdsHleStartupGraphics() {
    }

    public static void seed(FdsDiskFileLoader.Target target) {
        if (target == null) {
            throw new IllegalArgumentException("Destino grafico HLE FDS requerido");
        }
        // Tiles 0x20 to 0x7F are 96 tiles of 16 bytes each, so pattern addresses 0x200 through
        // 0x7FF are written.
        for (int tile = FIRST_TEXT_TILE; tile <= LAST_TEXT_TILE; tile++) {
            writeSyntheticGlyph(target, tile);
        }
        for (int i = 0; i < DEFAULT_BACKGROUND_PALETTE.length; i++) {
            target.writePpu(0x3F00 + i, DEFAULT_BACKGROUND_PALETTE[i]);
        }
    }

    private static void writeSyntheticGlyph(FdsDiskFileLoader.Target target, int tile) {
        int base = tile * TILE_BYTES;
        for (int row = 0; row < 8; row++) {
            target.writePpu(base + row, glyphRow(tile, row));
            target.writePpu(base + 8 + row, 0);
        }
    }

    private static int glyphRow(int tile, int row) {
        if (tile == 0x20) {
            return 0;
        }
        // Rows 0 and 7 form the top and bottom edges of the box, and tile 0x20 is left fully
        // blank.
        if (row == 0 || row == 7) {
            return 0x7E;
        }
        // Rows 1 to 6 keep the side bits 0x42 and add the tile number rotated left by the row
        // number, masked to bits 1 to 6. For tile 0x41 at row 2, (0x01 | 0x104) & 0x7E = 0x04, so
        // the row is 0x46.
        return 0x42 | ((tile >>> (8 - row)) | (tile << row)) & 0x7E;
    }
}
