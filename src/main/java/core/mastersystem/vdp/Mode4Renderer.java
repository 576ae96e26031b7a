/*
 * Draws Master System and Game Gear mode 4 graphics one scanline at a time into a caller-owned
 * 256-wide ARGB buffer, reading tiles, sprites and colours from the VRAM, CRAM and register arrays
 * it is handed. Each line is first filled with colour entry 0, then background tiles are drawn and
 * their priority pixels marked in backgroundPriority, then sprites are drawn around those marks,
 * so the background pass has to come first. evaluateSpriteStatus rescans the whole sprite table
 * for overflow and collision on its own, and visibleFrameBuffer crops the Game Gear viewport out
 * of the full buffer.
 */
package core.mastersystem.vdp;

import core.mastersystem.common.SmsMachine;

import java.util.Arrays;

final class Mode4Renderer {
    private static final int NAME_TABLE_ROWS = 28;

    private final byte[] vram;
    private final byte[] cram;
    private final int[] registers;
    private final int[] frameBuffer;
    /**
     * One flag per pixel of the 256×192 buffer, set where an opaque background pixel has its
     * priority bit; renderSpritesLine leaves those pixels alone, and clearScanline resets a line
     * before it is redrawn.
     */
    private final boolean[] backgroundPriority = new boolean[256 * 192];
    /**
     * Reused output for the Game Gear crop; each visibleFrameBuffer call overwrites it and returns
     * the same array.
     */
    private final int[] gameGearFrameBuffer = new int[160 * 144];

    /**
     * Keeps the given arrays themselves, so writes made elsewhere to VRAM, CRAM or registers show
     * up on the next scanline drawn.
     */
    Mode4Renderer(byte[] vram, byte[] cram, int[] registers, int[] frameBuffer) {
        this.vram = vram;
        this.cram = cram;
        this.registers = registers;
        this.frameBuffer = frameBuffer;
    }

    void reset() {
        Arrays.fill(backgroundPriority, false);
        // Opaque black until the first Game Gear crop fills it.
        Arrays.fill(gameGearFrameBuffer, 0xFF000000);
    }

    void renderScanline(int line, SmsMachine machine, boolean displayEnabled, int verticalScroll) {
        clearScanline(line, machine);
        // A disabled display leaves the line filled with colour entry 0.
        if (!displayEnabled) {
            return;
        }
        renderBackgroundLine(line, machine, verticalScroll);
        renderSpritesLine(line, machine);
        // Register 0 bit 5 blanks the leftmost 8 pixels with colour entry 0 after everything else
        // is drawn; Game Gear output skips this.
        if ((registers[0] & 0x20) != 0 && machine != SmsMachine.GAME_GEAR) {
            int color = paletteColor(machine, 0);
            int lineOffset = line * 256;
            for (int x = 0; x < 8; x++) {
                frameBuffer[lineOffset + x] = color;
            }
        }
    }

    void clearScanline(int line, SmsMachine machine) {
        int color = paletteColor(machine, 0);
        int offset = line * 256;
        Arrays.fill(frameBuffer, offset, offset + 256, color);
        Arrays.fill(backgroundPriority, offset, offset + 256, false);
    }

    SpriteStatus evaluateSpriteStatus() {
        // Register 5 bits 1–6 give a 256-byte-aligned table: 0x7F gives 0x7E << 7 = 0x3F00, with Y
        // bytes at base + n and X/tile pairs from base + 0x80.
        int spriteAttrBase = (registers[5] & 0x7E) << 7;
        boolean tallSprites = (registers[1] & 0x02) != 0;
        int spriteHeight = tallSprites ? 16 : 8;
        // Counts and flags are rebuilt on each call over all 192 lines; a line reaching nine
        // sprites sets overflow.
        int[] perLine = new int[192];
        boolean[] occupied = new boolean[256 * 192];
        boolean overflow = false;
        boolean collision = false;
        for (int sprite = 0; sprite < 64; sprite++) {
            int y = vram[(spriteAttrBase + sprite) & 0x3FFF] & 0xFF;
            // A Y of 0xD0 ends the sprite list; later entries are not checked.
            if (y == 0xD0) {
                break;
            }
            int xAttr = spriteAttrBase + 0x80 + (sprite * 2);
            int x = vram[xAttr & 0x3FFF] & 0xFF;
            int tile = vram[(xAttr + 1) & 0x3FFF] & 0xFF;
            int screenY = spriteScreenY(y);
            for (int py = 0; py < spriteHeight; py++) {
                int line = screenY + py;
                if (line < 0 || line >= 192) {
                    continue;
                }
                perLine[line]++;
                if (perLine[line] > 8) {
                    overflow = true;
                }
                int effectiveTile = spriteTile(tile, tallSprites, py);
                int localY = py & 7;
                for (int px = 0; px < 8; px++) {
                    int screenX = x + px;
                    if (screenX < 0 || screenX >= 256) {
                        continue;
                    }
                    // Bit 7 of a pattern byte is the leftmost pixel, hence 7 - px.
                    int colorIndex = patternPixel(effectiveTile, 7 - px, localY);
                    if (colorIndex == 0) {
                        continue;
                    }
                    int pixelOffset = (line * 256) + screenX;
                    // Two opaque sprite pixels at the same screen position mean a collision;
                    // transparent pixels never count.
                    if (occupied[pixelOffset]) {
                        collision = true;
                    } else {
                        occupied[pixelOffset] = true;
                    }
                }
            }
        }
        return new SpriteStatus(overflow, collision);
    }

    int[] visibleFrameBuffer(SmsMachine machine) {
        if (machine != SmsMachine.GAME_GEAR) {
            return frameBuffer;
        }

        // Each viewport row is copied from (viewportX, viewportY + y) of the 256-wide buffer into
        // a row of visibleWidth pixels.
        int visibleWidth = machine.visibleWidth();
        int visibleHeight = machine.visibleHeight();
        int x0 = machine.viewportX();
        int y0 = machine.viewportY();
        for (int y = 0; y < visibleHeight; y++) {
            System.arraycopy(
                    frameBuffer,
                    ((y0 + y) * 256) + x0,
                    gameGearFrameBuffer,
                    y * visibleWidth,
                    visibleWidth);
        }
        return gameGearFrameBuffer;
    }

    private void renderBackgroundLine(int line, SmsMachine machine, int verticalScroll) {
        // Register 2 bits 1–3 place the name table on a 2 KB boundary: 0x0E gives 0x3800.
        int nameTableBase = (registers[2] & 0x0E) << 10;
        int horizontalScroll = registers[8] & 0xFF;
        // Register 0 bit 7 freezes vertical scroll for x ≥ 192, and bit 6 freezes horizontal
        // scroll for the top 16 lines.
        boolean lockRightColumns = (registers[0] & 0x80) != 0;
        boolean lockLeftColumns = (registers[0] & 0x40) != 0 && line < 16;
        int effectiveHorizontalScroll = lockLeftColumns ? 0 : horizontalScroll;
        // Scroll splits into a starting column and a pixel offset: scroll 27 gives leftCoarse (32
        // - 3) & 31 = 29 and fineX 3, so x = 3 shows column 29 pixel 0.
        int leftCoarse = (32 - (effectiveHorizontalScroll >>> 3)) & 0x1F;
        int fineX = effectiveHorizontalScroll & 7;

        for (int x = 0; x < 256; x++) {
            int effectiveY = (lockRightColumns && x >= 192) ? 0 : verticalScroll;
            int sourceY = line + effectiveY;
            // Wraps at 224 lines (28 rows): sourceY 230 gives line 6, which is row 0.
            int row = (sourceY % (NAME_TABLE_ROWS * 8)) >>> 3;
            int localY = sourceY & 7;
            int sourceX = x - fineX;
            // The first fineX pixels have no tile source and keep the backdrop colour.
            if (sourceX < 0) {
                continue;
            }
            int fineCoarse = (sourceX >>> 3) & 0x1F;
            int column = (leftCoarse + fineCoarse) & 0x1F;
            // Each entry is two bytes and a row holds 32 entries.
            int entryAddress = nameTableBase + ((row * 32 + column) * 2);
            int low = vram[entryAddress & 0x3FFF] & 0xFF;
            int high = vram[(entryAddress + 1) & 0x3FFF] & 0xFF;
            // High-byte bit 0 is tile bit 8, giving 512 patterns; bits 1–4 are the flips, palette
            // select and priority.
            int tile = low | ((high & 0x01) << 8);
            boolean hFlip = (high & 0x02) != 0;
            boolean vFlip = (high & 0x04) != 0;
            boolean spritePalette = (high & 0x08) != 0;
            boolean priority = (high & 0x10) != 0;
            int px = sourceX & 7;
            // Unflipped, pixel px reads bit 7 - px; a horizontal flip reads bit px.
            int mappedX = hFlip ? px : 7 - px;
            int mappedY = vFlip ? 7 - localY : localY;
            int colorIndex = patternPixel(tile, mappedX, mappedY);
            // Colour 0 is transparent: the backdrop stays and priority is not set, so sprites can
            // still cover it.
            if (colorIndex == 0) {
                continue;
            }
            int palette = spritePalette ? 16 : 0;
            int offset = (line * 256) + x;
            frameBuffer[offset] = paletteColor(machine, palette + colorIndex);
            if (priority) {
                backgroundPriority[offset] = true;
            }
        }
    }

    private void renderSpritesLine(int line, SmsMachine machine) {
        int spriteAttrBase = (registers[5] & 0x7E) << 7;
        boolean tallSprites = (registers[1] & 0x02) != 0;
        int spriteHeight = tallSprites ? 16 : 8;
        // Register 0 bit 3 moves every sprite 8 pixels left.
        int spriteShift = (registers[0] & 0x08) != 0 ? -8 : 0;
        int spritesOnLine = 0;
        // The lowest-index sprite with an opaque pixel at a given x is the one shown there.
        boolean[] spritePixelDrawn = new boolean[256];
        for (int sprite = 0; sprite < 64; sprite++) {
            int y = vram[(spriteAttrBase + sprite) & 0x3FFF] & 0xFF;
            if (y == 0xD0) {
                break;
            }
            int xAttr = spriteAttrBase + 0x80 + (sprite * 2);
            int x = (vram[xAttr & 0x3FFF] & 0xFF) + spriteShift;
            int tile = vram[(xAttr + 1) & 0x3FFF] & 0xFF;
            int py = line - spriteScreenY(y);
            if (py < 0 || py >= spriteHeight) {
                continue;
            }
            // On the ninth sprite that meets this line the pass stops; sprites drawn earlier keep
            // their pixels.
            if (++spritesOnLine > 8) {
                return;
            }
            int effectiveTile = spriteTile(tile, tallSprites, py);
            int localY = py & 7;
            for (int px = 0; px < 8; px++) {
                int screenX = x + px;
                if (screenX < 0 || screenX >= 256) {
                    continue;
                }
                int colorIndex = patternPixel(effectiveTile, 7 - px, localY);
                if (colorIndex == 0) {
                    continue;
                }
                if (spritePixelDrawn[screenX]) {
                    continue;
                }
                // The pixel is claimed before the priority test, so a sprite hidden behind a
                // priority tile still hides higher-numbered sprites at that x.
                spritePixelDrawn[screenX] = true;
                int offset = (line * 256) + screenX;
                if (backgroundPriority[offset]) {
                    continue;
                }
                // Sprites always take colours from CRAM entries 16–31.
                frameBuffer[offset] = paletteColor(machine, 16 + colorIndex);
            }
        }
    }

    private int patternPixel(int tile, int x, int y) {
        // Each tile is 32 bytes, four per row, one bitplane per byte; bit x of the four bytes
        // forms the index with plane 0 lowest, so bytes 0x80, 0x80, 0x00, 0x00 at x = 7 give 3.
        // Addresses wrap at 16 KB.
        int addr = (tile * 32 + y * 4) & 0x3FFF;
        int bit = 1 << x;
        int value = 0;
        if ((vram[addr] & bit) != 0) {
            value |= 0x01;
        }
        if ((vram[(addr + 1) & 0x3FFF] & bit) != 0) {
            value |= 0x02;
        }
        if ((vram[(addr + 2) & 0x3FFF] & bit) != 0) {
            value |= 0x04;
        }
        if ((vram[(addr + 3) & 0x3FFF] & bit) != 0) {
            value |= 0x08;
        }
        return value;
    }

    // In 8x16 mode the low tile bit is ignored and the lower half uses the next tile.
    private int spriteTile(int rawTile, boolean tallSprites, int py) {
        int tile = rawTile;
        if (tallSprites) {
            tile = (rawTile & 0xFE) + (py >>> 3);
        }
        // Register 6 bit 2 adds 256: raw 0x43 in 8x16 mode at py = 10 gives 0x42 + 1 = 0x43, then
        // 0x143.
        return tile | ((registers[6] & 0x04) << 6);
    }

    private int paletteColor(SmsMachine machine, int colorIndex) {
        if (machine.usesGameGearPalette()) {
            // Two bytes per Game Gear entry holding 4 bits per channel; × 17 maps 15 to 255.
            // The even byte holds green and red (GGGGRRRR), the odd byte blue (----BBBB).
            int cramAddress = (colorIndex & 0x1F) << 1;
            // The odd-byte read wraps within the 64-byte table. Bytes 0x5A and 0x0C give red 10 ×
            // 17 = 170, green 5 × 17 = 85, blue 12 × 17 = 204.
            int color = (cram[cramAddress] & 0xFF) | ((cram[(cramAddress + 1) & 0x3F] & 0xFF) << 8);
            int r = (color & 0x0F) * 17;
            int g = ((color >>> 4) & 0x0F) * 17;
            int b = ((color >>> 8) & 0x0F) * 17;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }

        // Master System entries are one byte, --BBGGRR, two bits per channel; × 85 maps 3 to 255.
        int cramEntry = cram[colorIndex & 0x1F] & 0xFF;
        int r = (cramEntry & 0x03) * 85;
        int g = ((cramEntry >>> 2) & 0x03) * 85;
        int b = ((cramEntry >>> 4) & 0x03) * 85;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private int spriteScreenY(int rawY) {
        rawY &= 0xFF;
        return rawY + 1 >= 0xE0 ? rawY - 255 : rawY + 1;
    }

    /**
     * Frame-wide result of evaluateSpriteStatus: more than eight sprites on some line, and any
     * opaque sprite overlap.
     */
    static final class SpriteStatus {
        final boolean overflow;
        final boolean collision;

        SpriteStatus(boolean overflow, boolean collision) {
            this.overflow = overflow;
            this.collision = collision;
        }
    }
}
