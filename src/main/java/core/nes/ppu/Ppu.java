package core.nes.ppu;

import core.nes.cartridge.Cartridge;
import core.nes.cartridge.Mirroring;
import core.nes.mapper.Mapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 2C02 picture processor, dot by dot: registers $2000-$2007, loopy scrolling, background and
 * sprite pipelines, palette RAM, vblank/NMI and the mapper hooks. Output is 256x240 ARGB.
 */
public final class Ppu {
    public static final int WIDTH = 256;
    public static final int HEIGHT = 240;
    private static final int PRE_RENDER_LINE = 261;

    /**
     * Has 64 RGB entries indexed by a 6-bit palette value; color() adds opaque alpha.
     */
    private static final int[] NES_PALETTE = {
        0x545454, 0x001E74, 0x081090, 0x300088, 0x440064, 0x5C0030, 0x540400, 0x3C1800,
        0x202A00, 0x083A00, 0x004000, 0x003C00, 0x00323C, 0x000000, 0x000000, 0x000000,
        0x989698, 0x084CC4, 0x3032EC, 0x5C1EE4, 0x8814B0, 0xA01464, 0x982220, 0x783C00,
        0x545A00, 0x287200, 0x087C00, 0x007628, 0x006678, 0x000000, 0x000000, 0x000000,
        0xECEEEC, 0x4C9AEC, 0x787CEC, 0xB062EC, 0xE454EC, 0xEC58B4, 0xEC6A64, 0xD48820,
        0xA0AA00, 0x74C400, 0x4CD020, 0x38CC6C, 0x38B4CC, 0x3C3C3C, 0x000000, 0x000000,
        0xECEEEC, 0xA8CCEC, 0xBCBCEC, 0xD4B2EC, 0xECAEEC, 0xECAED4, 0xECB4B0, 0xE4C490,
        0xCCD278, 0xB4DE78, 0xA8E290, 0x98E2B4, 0xA0D6E4, 0xA0A2A0, 0x000000, 0x000000,
    };

    /**
     * Lines are drawn into renderBuffer; frameBuffer receives each finished frame, so readers
     * never see half of one.
     */
    private final int[] renderBuffer = new int[WIDTH * HEIGHT];
    private final int[] frameBuffer = new int[WIDTH * HEIGHT];
    /**
     * Room for four 1 KiB nametables; ciramIndex picks which of them a logical table uses.
     */
    private final byte[] ciram = new byte[0x1000];
    /**
     * Entries are stored masked to 6 bits; paletteIndex folds the sprite backdrop slots onto the
     * background ones.
     */
    private final byte[] paletteRam = new byte[32];
    private final byte[] oam = new byte[256];

    private Mapper mapper;

    /**
     * Bits of control read here: 0x03 nametable, 0x04 increment by 32, 0x08 8x8 sprite table, 0x10
     * background table, 0x20 8x16 sprites, 0x80 NMI enable.
     */
    private int control;
    /**
     * Bits of mask read here: 0x01 grayscale, 0x02 and 0x04 show background and sprites in the
     * left 8 pixels, 0x08 background, 0x10 sprites.
     */
    private int mask;
    /**
     * Bit 0x80 is vblank, 0x40 is sprite-zero hit and 0x20 is sprite overflow.
     */
    private int status;
    private int oamAddress;
    /**
     * Both addresses use one layout: bits 0-4 coarse X, 5-9 coarse Y, 10-11 nametable, 12-14 fine
     * Y.
     */
    private int vramAddress;
    private int tempAddress;
    private int fineX;
    /**
     * Shared by $2005 and $2006 to pick the first or second write, and cleared by a $2002 read.
     */
    private boolean writeToggle;
    /**
     * Holds the byte that a $2007 read returns on the next read, for non-palette addresses.
     */
    private int readBuffer;
    /**
     * Last value written or read; reads of write-only registers return it.
     */
    private int ioLatch;
    private int scanline;
    private int dot;
    private boolean oddFrame;
    /**
     * Set at vblank start or on a late NMI enable, and cleared only by pollNmi.
     */
    private boolean nmiPending;
    private long frameCount;

    /**
     * Tile data fetched during the current 8 dots, loaded into the shifters at the next reload.
     * Bit 8 of the attribute marks a mapper-supplied extended attribute.
     */
    private int nextTileId;
    private int nextTileAttribute;
    private int nextTileLow;
    private int nextTileHigh;
    /**
     * 16-bit shifters: the high byte is the tile being drawn and the low byte the next one.
     * renderPixel samples bit 15 minus fineX.
     */
    private int patternShiftLow;
    private int patternShiftHigh;
    private int attributeShiftLow;
    private int attributeShiftHigh;

    private int spriteCount;
    private final int[] spritePatternLow = new int[8];
    private final int[] spritePatternHigh = new int[8];
    private final int[] spriteAttributes = new int[8];
    private final int[] spriteX = new int[8];
    private boolean spriteZeroOnLine;

    public Ppu() {
        reset();
    }

    public void insertCartridge(Cartridge cartridge) {
        // The mapper is captured here; a null cartridge leaves pattern reads at 0 and nametables
        // in CIRAM with horizontal mirroring.
        this.mapper = cartridge == null ? null : cartridge.mapper();
    }

    public void reset() {
        control = 0;
        mask = 0;
        status = 0;
        oamAddress = 0;
        vramAddress = 0;
        tempAddress = 0;
        fineX = 0;
        writeToggle = false;
        readBuffer = 0;
        ioLatch = 0;
        scanline = 0;
        dot = 0;
        oddFrame = false;
        nmiPending = false;
        frameCount = 0;
        spriteCount = 0;
        java.util.Arrays.fill(renderBuffer, 0xFF000000);
        java.util.Arrays.fill(frameBuffer, 0xFF000000);
    }

    public int[] getFrameBuffer() {
        return frameBuffer;
    }

    /**
     * True once after vblank started with NMI enabled (or NMI was enabled during vblank).
     */
    public boolean pollNmi() {
        boolean pending = nmiPending;
        nmiPending = false;
        return pending;
    }

    /**
     * CPU read of $2000-$3FFF (mirrored every 8 bytes).
     */
    public int readRegister(int address) {
        switch (address & 0x07) {
            case 2 -> {
                // The top three status bits combine with the stale low five latch bits. The read
                // then clears vblank and the write toggle, but it leaves nmiPending as it is.
                ioLatch = (status & 0xE0) | (ioLatch & 0x1F);
                status &= ~0x80;
                writeToggle = false;
            }
            case 4 -> ioLatch = oam[oamAddress] & 0xFF;
            case 7 -> {
                int addr = vramAddress & 0x3FFF;
                if (addr >= 0x3F00) {
                    // Palette data returns at once, with its top two bits from the latch. The
                    // buffer is refilled from the nametable byte below, so $3F05 reads $2F05.
                    ioLatch = (ioLatch & 0xC0) | readPalette(addr);
                    readBuffer = readMemory(addr - 0x1000);
                } else {
                    // Other reads return the previous buffer, so the first read after setting an
                    // address gives stale data.
                    ioLatch = readBuffer;
                    readBuffer = readMemory(addr);
                }
                incrementVramAddress();
            }
            default -> {
            }
        }
        return ioLatch;
    }

    /**
     * CPU write of $2000-$3FFF (mirrored every 8 bytes).
     */
    public void writeRegister(int address, int value) {
        int data = value & 0xFF;
        ioLatch = data;
        switch (address & 0x07) {
            case 0 -> {
                boolean nmiWasEnabled = (control & 0x80) != 0;
                control = data;
                // Copies the nametable select bits into bits 10-11 of the temporary address.
                tempAddress = (tempAddress & ~0x0C00) | ((data & 0x03) << 10);
                // Turning NMI on while the vblank flag is still set raises an NMI at once, without
                // waiting for the next vblank.
                if (!nmiWasEnabled && (data & 0x80) != 0 && (status & 0x80) != 0) {
                    nmiPending = true;
                }
            }
            case 1 -> mask = data;
            case 3 -> oamAddress = data;
            case 4 -> {
                oam[oamAddress] = (byte) data;
                oamAddress = (oamAddress + 1) & 0xFF;
            }
            case 5 -> {
                if (!writeToggle) {
                    // The first write sets coarse X from the top five bits and fine X from the low
                    // three: 0x7D gives coarse X 15 and fine X 5.
                    tempAddress = (tempAddress & ~0x001F) | (data >>> 3);
                    fineX = data & 0x07;
                } else {
                    // The second write sets fine Y from the low three bits and coarse Y from the
                    // top five: 0x5E gives fine Y 6 and coarse Y 11.
                    tempAddress = (tempAddress & ~0x73E0) | ((data & 0x07) << 12) | ((data & 0xF8) << 2);
                }
                writeToggle = !writeToggle;
            }
            case 6 -> {
                if (!writeToggle) {
                    // The high byte keeps six bits and bit 14 is cleared, so the temporary address
                    // stays within $0000-$3FFF.
                    tempAddress = (tempAddress & 0x00FF) | ((data & 0x3F) << 8);
                } else {
                    tempAddress = (tempAddress & 0xFF00) | data;
                    // Only the second write makes the address live for $2007 and rendering.
                    vramAddress = tempAddress;
                }
                writeToggle = !writeToggle;
            }
            case 7 -> {
                writeMemory(vramAddress, data);
                incrementVramAddress();
            }
            default -> {
            }
        }
    }

    /**
     * Reads the PPU address space ($0000-$3FFF) without touching registers.
     */
    public int peekMemory(int address) {
        int addr = address & 0x3FFF;
        return addr >= 0x3F00 ? readPalette(addr) : readMemory(addr);
    }

    /**
     * Writes the PPU address space: CHR through the mapper, nametables, palette RAM.
     */
    public void writeMemory(int address, int value) {
        int addr = address & 0x3FFF;
        int data = value & 0xFF;
        if (addr < 0x2000) {
            if (mapper != null) {
                mapper.ppuWrite(addr, data);
            }
        } else if (addr < 0x3F00) {
            // Addresses $2000-$3EFF fold to $2000-$2FFF. The write goes to CIRAM unless the mapper
            // returns true to claim it.
            int nametableAddress = 0x2000 | (addr & 0x0FFF);
            if (mapper == null || !mapper.ppuWriteNametable(nametableAddress, data)) {
                ciram[ciramIndex(nametableAddress)] = (byte) data;
            }
        } else {
            paletteRam[paletteIndex(addr)] = (byte) (data & 0x3F);
        }
    }

    /**
     * Advances the given number of dots.
     */
    public void step(int dots) {
        // A zero or negative count advances nothing.
        for (int index = 0; index < dots; index++) {
            tick();
        }
    }

    private void tick() {
        // Either background or sprites enabled makes the fetch pipeline and scroll updates run for
        // the whole line.
        boolean rendering = (mask & 0x18) != 0;
        boolean visibleLine = scanline < HEIGHT;
        if (visibleLine || scanline == PRE_RENDER_LINE) {
            if (scanline == PRE_RENDER_LINE && dot == 1) {
                status &= ~0xE0;
                spriteCount = 0;
            }
            if (rendering) {
                renderingDot(visibleLine);
            } else if (visibleLine && dot >= 1 && dot <= WIDTH) {
                // With rendering off, the backdrop is drawn, or the palette entry that vramAddress
                // points at when it lies in $3F00-$3FFF.
                int backdrop = (vramAddress & 0x3F00) == 0x3F00 ? readPalette(vramAddress) : paletteRam[0];
                renderBuffer[scanline * WIDTH + dot - 1] = color(backdrop);
            }
        } else if (scanline == HEIGHT && dot == 0) {
            System.arraycopy(renderBuffer, 0, frameBuffer, 0, frameBuffer.length);
        } else if (scanline == 241 && dot == 1) {
            status |= 0x80;
            if ((control & 0x80) != 0) {
                nmiPending = true;
            }
        }
        dot++;
        // Odd frames skip the last dot of the pre-render line while rendering.
        if (scanline == PRE_RENDER_LINE && dot == 340 && oddFrame && rendering) {
            dot = 341;
        }
        if (dot > 340) {
            dot = 0;
            scanline++;
            if (scanline > PRE_RENDER_LINE) {
                scanline = 0;
                oddFrame = !oddFrame;
                frameCount++;
            }
        }
    }

    private void renderingDot(boolean visibleLine) {
        // Shifting starts at dot 2, so dot 1 draws from the shifters exactly as they were left
        // after the prefetch.
        if ((dot >= 2 && dot <= 257) || (dot >= 322 && dot <= 337)) {
            shiftBackground();
        }
        if ((dot >= 1 && dot <= 256) || (dot >= 321 && dot <= 336)) {
            // Each 8-dot group reloads the shifters with the previous tile, then fetches
            // nametable, attribute, low plane and high plane, and steps coarse X. Dot 9, offset 0,
            // loads the tile fetched over dots 1-8.
            switch ((dot - 1) & 0x07) {
                case 0 -> {
                    if (dot != 1 && dot != 321) {
                        reloadBackground();
                    }
                    fetchNametableByte();
                }
                case 2 -> fetchAttribute();
                case 4 -> nextTileLow = fetchTilePattern(0);
                case 6 -> nextTileHigh = fetchTilePattern(8);
                case 7 -> incrementCoarseX();
                default -> {
                }
            }
        }
        // Dot 256 moves to the next pixel row; dot 257 restores coarse X and the horizontal
        // nametable bit from tempAddress.
        if (dot == 256) {
            incrementFineY();
        } else if (dot == 257) {
            reloadBackground();
            vramAddress = (vramAddress & ~0x041F) | (tempAddress & 0x041F);
            if (visibleLine) {
                evaluateSprites();
            }
        } else if (dot == 337) {
            // The eight shifts since the reload at dot 329 have moved the first prefetched tile
            // into the high byte, so this reload puts the second one behind it.
            reloadBackground();
        } else if (dot == 260 && mapper != null) {
            // The mapper hook runs once per rendered visible or pre-render line, and only while
            // rendering is on.
            mapper.onPpuScanline();
        } else if (scanline == PRE_RENDER_LINE && dot >= 280 && dot <= 304) {
            // Repeats over dots 280-304 to copy fine Y, coarse Y and the vertical nametable bit
            // for the new frame.
            vramAddress = (vramAddress & ~0x7BE0) | (tempAddress & 0x7BE0);
        }
        if (visibleLine && dot >= 1 && dot <= WIDTH) {
            renderPixel(dot - 1);
        }
    }

    private void renderPixel(int x) {
        int backgroundPixel = 0;
        int backgroundPalette = 0;
        if ((mask & 0x08) != 0 && (x >= 8 || (mask & 0x02) != 0)) {
            // fineX picks the column inside the high byte: a fineX of 3 tests bit 0x1000.
            int bit = 0x8000 >>> fineX;
            backgroundPixel = ((patternShiftLow & bit) != 0 ? 1 : 0) | ((patternShiftHigh & bit) != 0 ? 2 : 0);
            backgroundPalette = ((attributeShiftLow & bit) != 0 ? 1 : 0) | ((attributeShiftHigh & bit) != 0 ? 2 : 0);
        }
        int spritePixel = 0;
        int spritePalette = 0;
        boolean spriteBehind = false;
        boolean spriteZero = false;
        if ((mask & 0x10) != 0 && (x >= 8 || (mask & 0x04) != 0)) {
            // The first opaque sprite in slot order wins; a transparent pixel in a lower slot does
            // not block later slots.
            for (int index = 0; index < spriteCount; index++) {
                int offset = x - spriteX[index];
                if (offset < 0 || offset > 7) {
                    continue;
                }
                int shift = 7 - offset;
                int pixel = ((spritePatternLow[index] >>> shift) & 1) | (((spritePatternHigh[index] >>> shift) & 1) << 1);
                if (pixel != 0) {
                    spritePixel = pixel;
                    spritePalette = (spriteAttributes[index] & 0x03) + 4;
                    spriteBehind = (spriteAttributes[index] & 0x20) != 0;
                    // Marks sprite zero only when slot 0 was filled from OAM entry 0.
                    spriteZero = index == 0 && spriteZeroOnLine;
                    break;
                }
            }
        }
        int paletteAddress;
        if (backgroundPixel == 0 && spritePixel == 0) {
            // When both pixels are transparent, the backdrop at $3F00 is drawn.
            paletteAddress = 0;
        } else if (backgroundPixel == 0) {
            paletteAddress = spritePalette * 4 + spritePixel;
        } else if (spritePixel == 0) {
            paletteAddress = backgroundPalette * 4 + backgroundPixel;
        } else {
            // The hit needs both pixels opaque and is never set at x 255.
            if (spriteZero && x != 255) {
                status |= 0x40;
            }
            // Attribute bit 0x20 puts the opaque background in front of the sprite.
            paletteAddress = spriteBehind ? backgroundPalette * 4 + backgroundPixel : spritePalette * 4 + spritePixel;
        }
        // Sprite palettes 4-7 land in $3F10-$3F1F: palette 5 with pixel 2 reads $3F16.
        renderBuffer[scanline * WIDTH + x] = color(paletteRam[paletteIndex(0x3F00 + paletteAddress)]);
    }

    private int color(int paletteValue) {
        // Grayscale keeps only the brightness column, bits 4-5, of the palette value.
        int index = paletteValue & ((mask & 0x01) != 0 ? 0x30 : 0x3F);
        return 0xFF000000 | NES_PALETTE[index];
    }

    /**
     * Finds the first eight sprites on the next line and fetches their pattern rows; a ninth
     * sets the overflow flag.
     */
    private void evaluateSprites() {
        int height = (control & 0x20) != 0 ? 16 : 8;
        int count = 0;
        spriteZeroOnLine = false;
        for (int index = 0; index < 64; index++) {
            // The row inside the sprite comes from comparing the OAM Y byte with the current line,
            // and the sprite is drawn on the line after it.
            int row = scanline - (oam[index * 4] & 0xFF);
            if (row < 0 || row >= height) {
                continue;
            }
            // A ninth sprite in range sets overflow and stops the scan, so later entries are never
            // examined.
            if (count == 8) {
                status |= 0x20;
                break;
            }
            int tile = oam[index * 4 + 1] & 0xFF;
            int attributes = oam[index * 4 + 2] & 0xFF;
            if ((attributes & 0x80) != 0) {
                // Vertical flip reverses the row: in a 16-tall sprite, row 3 becomes 12.
                row = height - 1 - row;
            }
            int address;
            if (height == 16) {
                // For 8x16 sprites, tile bit 0 picks the table, and rows 8-15 use the odd tile.
                // Tile 0x25 at row 10 gives 0x1252.
                address = ((tile & 0x01) << 12) | (((tile & 0xFE) + (row >= 8 ? 1 : 0)) << 4) | (row & 0x07);
            } else {
                address = ((control & 0x08) != 0 ? 0x1000 : 0) | (tile << 4) | row;
            }
            int low = readPattern(address);
            int high = readPattern(address + 8);
            if ((attributes & 0x40) != 0) {
                // Integer.reverse moves bit 0 to bit 31, and the shift brings the reversed byte
                // back down, so 0x01 becomes 0x80.
                low = Integer.reverse(low) >>> 24;
                high = Integer.reverse(high) >>> 24;
            }
            spritePatternLow[count] = low;
            spritePatternHigh[count] = high;
            spriteAttributes[count] = attributes;
            spriteX[count] = oam[index * 4 + 3] & 0xFF;
            if (index == 0) {
                spriteZeroOnLine = true;
            }
            count++;
        }
        spriteCount = count;
    }

    private void fetchNametableByte() {
        nextTileId = readMemory(0x2000 | (vramAddress & 0x0FFF));
    }

    private void fetchAttribute() {
        // Builds the attribute byte from the nametable bits, coarse Y over 4 and coarse X over 4.
        // Coarse Y 10 and coarse X 7 give $23D1.
        int address = 0x23C0 | (vramAddress & 0x0C00) | ((vramAddress >>> 4) & 0x38) | ((vramAddress >>> 2) & 0x07);
        // A negative result, or no mapper at all, falls back to the standard attribute table.
        int extended = mapper == null ? -1
                : mapper.ppuReadExtendedAttribute(0x2000 | (vramAddress & 0x0FFF), vramAddress & 0x1F, (vramAddress >>> 5) & 0x1F);
        if (extended >= 0) {
            // Bits 6-7 give the palette and bits 0-5 a 4 KiB CHR bank for this tile.
            nextTileAttribute = 0x100 | extended;
            return;
        }
        int attribute = readMemory(address);
        // Coarse Y bit 1 and coarse X bit 1 select the 2-bit quadrant: byte 0xE4 in the
        // bottom-right quadrant gives 3.
        if ((vramAddress & 0x40) != 0) {
            attribute >>>= 4;
        }
        if ((vramAddress & 0x02) != 0) {
            attribute >>>= 2;
        }
        nextTileAttribute = attribute & 0x03;
    }

    private int fetchTilePattern(int plane) {
        int fineY = (vramAddress >>> 12) & 0x07;
        if ((nextTileAttribute & 0x100) != 0) {
            // In extended mode, the 6-bit bank shifted by 12 replaces the background table
            // selection for this tile only.
            return readPattern(((nextTileAttribute & 0x3F) << 12) | (nextTileId << 4) | plane | fineY);
        }
        int table = (control & 0x10) != 0 ? 0x1000 : 0;
        return readPattern(table | (nextTileId << 4) | plane | fineY);
    }

    private void reloadBackground() {
        // Extended attributes carry the palette in bits 6-7, and standard ones carry it in bits
        // 0-1.
        int palette = (nextTileAttribute & 0x100) != 0 ? (nextTileAttribute >>> 6) & 0x03 : nextTileAttribute & 0x03;
        patternShiftLow = (patternShiftLow & 0xFF00) | nextTileLow;
        patternShiftHigh = (patternShiftHigh & 0xFF00) | nextTileHigh;
        // Each palette bit fills all eight pixels of the next tile, so the attribute shifters stay
        // aligned with the pattern shifters.
        attributeShiftLow = (attributeShiftLow & 0xFF00) | ((palette & 0x01) != 0 ? 0xFF : 0);
        attributeShiftHigh = (attributeShiftHigh & 0xFF00) | ((palette & 0x02) != 0 ? 0xFF : 0);
    }

    private void shiftBackground() {
        patternShiftLow = (patternShiftLow << 1) & 0xFFFF;
        patternShiftHigh = (patternShiftHigh << 1) & 0xFFFF;
        attributeShiftLow = (attributeShiftLow << 1) & 0xFFFF;
        attributeShiftHigh = (attributeShiftHigh << 1) & 0xFFFF;
    }

    private void incrementCoarseX() {
        if ((vramAddress & 0x001F) == 31) {
            // After column 31, coarse X wraps to 0 and the horizontal nametable bit flips.
            vramAddress = (vramAddress & ~0x001F) ^ 0x0400;
        } else {
            vramAddress++;
        }
    }

    private void incrementFineY() {
        if ((vramAddress & 0x7000) != 0x7000) {
            vramAddress += 0x1000;
            return;
        }
        vramAddress &= ~0x7000;
        int coarseY = (vramAddress & 0x03E0) >>> 5;
        // Row 29 is the last tile row, so it wraps and flips the vertical nametable bit. Rows 30
        // and 31 count on to 0 without a flip.
        if (coarseY == 29) {
            coarseY = 0;
            vramAddress ^= 0x0800;
        } else if (coarseY == 31) {
            coarseY = 0;
        } else {
            coarseY++;
        }
        vramAddress = (vramAddress & ~0x03E0) | (coarseY << 5);
    }

    private void incrementVramAddress() {
        // Steps across (1) or down (32) and keeps the address to 15 bits.
        vramAddress = (vramAddress + ((control & 0x04) != 0 ? 32 : 1)) & 0x7FFF;
    }

    private int readPattern(int address) {
        return mapper == null ? 0 : mapper.ppuReadPattern(address) & 0xFF;
    }

    private int readMemory(int address) {
        int addr = address & 0x3FFF;
        if (addr < 0x2000) {
            return mapper == null ? 0 : mapper.ppuRead(addr) & 0xFF;
        }
        int nametableAddress = 0x2000 | (addr & 0x0FFF);
        // A non-negative mapper value replaces the CIRAM byte.
        int value = mapper == null ? -1 : mapper.ppuReadNametable(nametableAddress);
        return value >= 0 ? value & 0xFF : ciram[ciramIndex(nametableAddress)] & 0xFF;
    }

    private int readPalette(int address) {
        return paletteRam[paletteIndex(address)] & ((mask & 0x01) != 0 ? 0x30 : 0x3F);
    }

    private int ciramIndex(int address) {
        int table = (address >>> 10) & 0x03;
        Mirroring mirroring = mapper == null ? Mirroring.HORIZONTAL : mapper.getMirroring();
        // Vertical mirroring joins tables 0 and 2, and horizontal joins 0 and 1. $2C05 under
        // vertical mirroring maps to index 0x405.
        int physical = switch (mirroring) {
            case VERTICAL -> table & 0x01;
            case HORIZONTAL -> table >>> 1;
            case ONE_SCREEN_LOWER -> 0;
            case ONE_SCREEN_UPPER -> 1;
            case FOUR_SCREEN -> table;
        };
        return (physical << 10) | (address & 0x03FF);
    }

    private static int paletteIndex(int address) {
        int index = address & 0x1F;
        // $3F10/$3F14/$3F18/$3F1C mirror the backdrop entries below them.
        return (index & 0x13) == 0x10 ? index & 0x0F : index;
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The order here must match loadState field by field. The frame buffers and the mapper
            // are not saved.
            int[] values = {control, mask, status, oamAddress, vramAddress, tempAddress, fineX, writeToggle ? 1 : 0,
                readBuffer, ioLatch, scanline, dot, oddFrame ? 1 : 0, nmiPending ? 1 : 0, nextTileId, nextTileAttribute,
                nextTileLow, nextTileHigh, patternShiftLow, patternShiftHigh, attributeShiftLow, attributeShiftHigh,
                spriteCount, spriteZeroOnLine ? 1 : 0};
            for (int value : values) {
                out.writeInt(value);
            }
            for (int index = 0; index < 8; index++) {
                out.writeInt(spritePatternLow[index]);
                out.writeInt(spritePatternHigh[index]);
                out.writeInt(spriteAttributes[index]);
                out.writeInt(spriteX[index]);
            }
            out.writeLong(frameCount);
            out.write(ciram);
            out.write(paletteRam);
            out.write(oam);
            return buffer.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void loadState(byte[] data) {
        try {
            // Fields are read in saveState's order. Short data raises IllegalArgumentException,
            // and the fields assigned before the failure keep their new values.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            control = in.readInt();
            mask = in.readInt();
            status = in.readInt();
            oamAddress = in.readInt();
            vramAddress = in.readInt();
            tempAddress = in.readInt();
            fineX = in.readInt();
            writeToggle = in.readInt() != 0;
            readBuffer = in.readInt();
            ioLatch = in.readInt();
            scanline = in.readInt();
            dot = in.readInt();
            oddFrame = in.readInt() != 0;
            nmiPending = in.readInt() != 0;
            nextTileId = in.readInt();
            nextTileAttribute = in.readInt();
            nextTileLow = in.readInt();
            nextTileHigh = in.readInt();
            patternShiftLow = in.readInt();
            patternShiftHigh = in.readInt();
            attributeShiftLow = in.readInt();
            attributeShiftHigh = in.readInt();
            spriteCount = in.readInt();
            spriteZeroOnLine = in.readInt() != 0;
            for (int index = 0; index < 8; index++) {
                spritePatternLow[index] = in.readInt();
                spritePatternHigh[index] = in.readInt();
                spriteAttributes[index] = in.readInt();
                spriteX[index] = in.readInt();
            }
            frameCount = in.readLong();
            in.readFully(ciram);
            in.readFully(paletteRam);
            in.readFully(oam);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Estado de PPU NES invalido", ex);
        }
    }
}
