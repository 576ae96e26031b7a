/*
 * Expands the object record pointed to by zero-page $00/$01 into a grid of 4-byte sprite entries
 * in the shadow area at $0200.
 */
package core.nes.fds;

public final class FdsHleObjectRoutine {

    public static final int UPLOAD_OBJECT = 0xEC22;

    private static final int OAM_SHADOW = 0x0200;
    private static final int HIDDEN_Y = 0xF8;
    private static final int OBJECT_POINTER = 0x00;
    private static final int SPRITE_COUNT = 0x40;
    private static final int SPRITE_SIZE = 4;

    private FdsHleObjectRoutine() { }

    public static void upload(FdsHleMemory memory) {
        int object = read16(memory, OBJECT_POINTER);
        int y = memory.readCpu(object) & 0xFF;
        int tile = memory.readCpu(object + 1) & 0xFF;
        int xBase = memory.readCpu(object + 3) & 0xFF;
        int blocks = memory.readCpu(object + 5) & 0xFF;
        // Unlike read16, the tile base is stored high byte first at offset 6. Values below $100
        // act as a tile number offset, while larger ones are the address of a tile table.
        int tileBase = ((memory.readCpu(object + 6) & 0xFF) << 8)
                | (memory.readCpu(object + 7) & 0xFF);

        int hiddenByte = memory.readCpu(object + 8);
        // Bit 0 of byte 8 sets attribute bit 7, bit 4 sets bit 6, and byte 9 supplies the two low
        // bits.
        int attrBase = (hiddenByte & 0x01) != 0 ? 0x80 : 0x00;
        attrBase |= (memory.readCpu(object + 9) & 0x03);
        if ((hiddenByte & 0x10) != 0) {
            attrBase |= 0x40;
        }

        int shape = memory.readCpu(object + 10) & 0xFF;
        int columns = (shape >>> 4) & 0x0F;
        int rows = shape & 0x0F;
        int writeIndex = memory.readCpu(object + 11) & 0xFF;
        writeIndex &= SPRITE_COUNT - 1;
        // Only y = 0 or y >= $80 proceed. For y >= $80, every sprite's Y byte becomes $F8.
        if (rows == 0 || columns == 0 || (y > 0 && y < 0x80)) {
            return;
        }

        // Skips earlier frames. With shape $23 (2 columns, 3 rows) and blocks = 1, the pattern
        // indexes start at 6.
        int animationBase = rows * columns * blocks;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int patternIndex = animationBase + row * columns + column;
                int patternTile = tileBase < 0x100
                        ? ((patternIndex + tileBase) & 0xFF)
                        : memory.readCpu(patternIndex + tileBase);
                // Slots wrap at 64. With writeIndex 62 and 2 columns, row 0 column 1 uses slot 63
                // and row 1 column 0 wraps to slot 0.
                int sprite = ((row * columns) + (writeIndex + column)) & (SPRITE_COUNT - 1);
                int destination = OAM_SHADOW + sprite * SPRITE_SIZE;
                int represented = y >= 0x80 ? HIDDEN_Y : ((tile + column * 8) & 0xFF);
                memory.writeCpu(destination, represented);
                memory.writeCpu(destination + 1, patternTile);
                memory.writeCpu(destination + 2, attrBase);
                memory.writeCpu(destination + 3, (xBase + row * 8) & 0xFF);
            }
        }
    }

    private static int read16(FdsHleMemory memory, int address) {
        int low = memory.readCpu(address);
        return memory.readCpu(address + 1) << 8 | low;
    }
}
