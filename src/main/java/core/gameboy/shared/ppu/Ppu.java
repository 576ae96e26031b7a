package core.gameboy.shared.ppu;

import core.gameboy.gbc.CgbPaletteColorizer;
import core.gameboy.gbc.CgbTileAttributes;
import core.gameboy.gbc.ColorPaletteRam;
import core.gameboy.gbc.VramBankController;
import core.gameboy.shared.HardwareMode;

import java.io.Serializable;
import java.util.Arrays;

public final class Ppu implements Serializable
{
    public static final int WIDTH = 160;
    public static final int HEIGHT = 144;

    private static final long serialVersionUID = 1L;
    /**
     * Four ARGB shades from white to black, indexed by the 2-bit shade a palette byte selects for
     * a colour number.
     */
    private static final int[] DMG = {0xFFFFFFFF, 0xFFAAAAAA, 0xFF555555, 0xFF000000};

    private final byte[] vram;
    private final byte[] oam;
    private final byte[] io;
    private final HardwareMode hardwareMode;
    private final VramBankController vramBanks;
    private final CgbPaletteColorizer cgbPaletteColorizer;
    private final int[] frameBuffer = new int[WIDTH * HEIGHT];

    /**
     * Raw 2-bit colour number per x from the background or window, before any palette is applied;
     * the sprite pass checks it for 0.
     */
    private final int[] bgIndex = new int[WIDTH];

    /**
     * Per-x priority flag from CGB tile attributes, cleared whenever it must not hide sprites.
     */
    private final boolean[] bgPriority = new boolean[WIDTH];

    /**
     * OAM indices (at most 10) chosen for the line being drawn; spriteX holds their raw OAM X for
     * sorting.
     */
    private final int[] spriteOrder = new int[10];

    private final int[] spriteX = new int[10];

    /**
     * Marks x positions already taken by an opaque pixel of an earlier sprite in draw order, so
     * the first such sprite wins.
     */
    private final boolean[] spritePixelDrawn = new boolean[WIDTH];

    /**
     * Position within the current line, 0 to 455.
     */
    private int dot;

    /**
     * Row counter inside the window; it advances only on lines where the window actually drew.
     */
    private int windowLine;

    /**
     * Previous level of the STAT signal, kept so that only a false-to-true change raises 0x02.
     */
    private boolean statLine;

    /**
     * True from LCD switch-on until LY leaves 0; on that line the dots that are normally mode 2
     * report mode 0.
     */
    private boolean lcdStartupLine;

    public Ppu(byte[] vram, byte[] oam, byte[] io, HardwareMode hardwareMode, VramBankController vramBanks, ColorPaletteRam colorPaletteRam)
    {
        this.vram = vram;
        this.oam = oam;
        this.io = io;
        this.hardwareMode = hardwareMode;
        this.vramBanks = vramBanks;
        this.cgbPaletteColorizer = new CgbPaletteColorizer(colorPaletteRam);
        // The buffer starts all white, the same fill used whenever the LCD is off.
        Arrays.fill(frameBuffer, DMG[0]);
    }

    public int tick(int cycles)
    {
        // With LCDC bit 7 clear, the counters are held at zero and no interrupts come back,
        // whatever the cycle count.
        if ((readIo(0x40) & 0x80) == 0)
        {
            dot = 0;
            windowLine = 0;
            io[0x44] = 0;
            setMode(0);
            return 0;
        }

        int interruptMask = 0;
        for (int i = 0; i < cycles; i++)
        {
            dot++;
            if (dot >= 456)
            {
                dot = 0;
                // LY wraps after 153: 153 + 1 = 154 is over 153, so LY becomes 0 and the window
                // row restarts for the new frame.
                int ly = readIo(0x44) + 1 & 0xFF;
                if (ly > 153)
                {
                    windowLine = 0;
                    ly = 0;
                }
                io[0x44] = (byte) ly;
                if (ly != 0)
                {
                    lcdStartupLine = false;
                }
                // Coincidence is rechecked on every LY change so the STAT check below sees the new
                // flag.
                updateCoincidence();
                if (ly == HEIGHT)
                {
                    interruptMask |= 0x01;
                }
            }

            // updateMode always returns 0, but it must run first so updateStatLine reads the mode
            // for this dot.
            interruptMask |= updateMode();
            interruptMask |= updateStatLine();
        }
        return interruptMask;
    }

    public int writeLcdc(int value)
    {
        boolean wasOn = (readIo(0x40) & 0x80) != 0;
        io[0x40] = (byte) value;
        boolean isOn = (value & 0x80) != 0;
        // Switching off resets the counters, forces mode 0 and blanks the picture.
        if (wasOn && !isOn)
        {
            dot = 0;
            windowLine = 0;
            io[0x44] = 0;
            lcdStartupLine = false;
            setMode(0);
            Arrays.fill(frameBuffer, DMG[0]);
        }
        else if (!wasOn && isOn)
        {
            dot = 0;
            windowLine = 0;
            io[0x44] = 0;
            lcdStartupLine = true;
            updateCoincidence();
            updateMode();
            return updateStatLine();
        }
        return 0;
    }

    public int writeStat(int value)
    {
        // The low three bits (mode and coincidence) are kept from the current value, so writes
        // cannot change them.
        io[0x41] = (byte) ((value & 0xF8) | (io[0x41] & 0x07));
        return updateStatLine();
    }

    public int writeLyc(int value)
    {
        io[0x45] = (byte) value;
        // While the LCD is off, only the register is stored and the coincidence flag stays as it
        // was.
        if ((readIo(0x40) & 0x80) == 0)
        {
            return 0;
        }
        updateCoincidence();
        return updateStatLine();
    }

    public boolean canAccessVram()
    {
        // VRAM is blocked only during mode 3, and OAM during modes 2 and 3.
        return getMode() != 3;
    }

    public boolean canAccessOam()
    {
        int mode = getMode();
        return mode != 2 && mode != 3;
    }

    public int[] getFrameBuffer()
    {
        // The buffer is reblanked first while the LCD is off, so a caller never gets a stale
        // picture.
        if ((readIo(0x40) & 0x80) == 0)
        {
            Arrays.fill(frameBuffer, DMG[0]);
        }
        return Arrays.copyOf(frameBuffer, frameBuffer.length);
    }

    public void copyFrameBufferTo(int[] target)
    {
        // A null or short target (under 160 × 144 = 23040 entries) is ignored without an error.
        if (target == null || target.length < frameBuffer.length)
        {
            return;
        }
        if ((readIo(0x40) & 0x80) == 0)
        {
            Arrays.fill(frameBuffer, DMG[0]);
        }
        System.arraycopy(frameBuffer, 0, target, 0, frameBuffer.length);
    }

    public int getDot()
    {
        return dot;
    }

    public int readLy()
    {
        return readIo(0x44);
    }

    public int readMode()
    {
        return getMode();
    }

    public int readRawLy()
    {
        return readIo(0x44);
    }

    private int updateMode()
    {
        int ly = readIo(0x44);
        int mode;
        if (ly >= HEIGHT)
        {
            mode = 1;
        }
        else if (lcdStartupLine && ly == 0)
        {
            mode = dot < 80 ? 0 : dot < mode3End() ? 3 : 0;
        }
        else
        {
            mode = dot < 80 ? 2 : dot < mode3End() ? 3 : 0;
        }

        int oldMode = getMode();
        if (mode != oldMode)
        {
            // Each visible line is drawn exactly when mode 3 turns into mode 0.
            if (oldMode == 3 && mode == 0 && ly < HEIGHT)
            {
                renderScanline(ly);
            }
            setMode(mode);
        }
        return 0;
    }

    private void renderScanline(int y)
    {
        int lcdc = readIo(0x40);
        // On non-CGB hardware, LCDC bit 0 clear makes the line white and every colour number 0, so
        // any opaque sprite pixel shows.
        if (hardwareMode != HardwareMode.CGB && (lcdc & 0x01) == 0)
        {
            Arrays.fill(bgIndex, 0);
            Arrays.fill(bgPriority, false);
            for (int x = 0; x < WIDTH; x++)
            {
                frameBuffer[y * WIDTH + x] = DMG[0];
            }
        }
        else
        {
            if (hardwareMode == HardwareMode.CGB)
            {
                renderBackgroundLineCgb(lcdc, y, bgIndex, bgPriority);
                // On CGB, LCDC bit 0 clear still draws the background but removes its priority
                // over sprites.
                if ((lcdc & 0x01) == 0)
                {
                    Arrays.fill(bgPriority, false);
                }
            }
            else
            {
                renderBackgroundLineDmg(lcdc, y, bgIndex);
                // Non-CGB tiles carry no priority attribute.
                Arrays.fill(bgPriority, false);
            }
        }
        // The window needs LCDC bit 5 on CGB, and bits 5 and 0 together elsewhere.
        if (hardwareMode == HardwareMode.CGB ? (lcdc & 0x20) != 0 : (lcdc & 0x21) == 0x21)
        {
            if (hardwareMode == HardwareMode.CGB)
            {
                renderWindowLineCgb(lcdc, y, bgIndex, bgPriority);
                if ((lcdc & 0x01) == 0)
                {
                    Arrays.fill(bgPriority, false);
                }
            }
            else
            {
                renderWindowLineDmg(lcdc, y, bgIndex);
            }
        }
        if ((lcdc & 0x02) != 0)
        {
            renderSpriteLine(lcdc, y, bgIndex);
        }
    }

    private void renderBackgroundLineDmg(int lcdc, int y, int[] colorIndex)
    {
        // LCDC bit 3 chooses the tile map at 0x1C00 or 0x1800; the scroll sums are masked so the
        // 256-pixel map wraps.
        int tileMap = (lcdc & 0x08) != 0 ? 0x1C00 : 0x1800;
        int scy = readIo(0x42);
        int scx = readIo(0x43);
        int bgp = readIo(0x47);
        int sourceY = scy + y & 0xFF;
        for (int x = 0; x < WIDTH; x++)
        {
            int sourceX = x + scx & 0xFF;
            int color = colorIndex[x] = dmgTileColor(lcdc, tileMap, sourceX, sourceY);
            // The shade is (bgp >> colour*2) & 3; with bgp 0xE4 and colour 2, (0xE4 >> 4) & 3 = 2,
            // giving DMG[2].
            frameBuffer[y * WIDTH + x] = DMG[bgp >> color * 2 & 3];
        }
    }

    private void renderBackgroundLineCgb(int lcdc, int y, int[] colorIndex, boolean[] priority)
    {
        int tileMap = (lcdc & 0x08) != 0 ? 0x1C00 : 0x1800;
        int scy = readIo(0x42);
        int scx = readIo(0x43);
        int sourceY = y + scy & 0xFF;
        for (int x = 0; x < WIDTH; x++)
        {
            int sourceX = x + scx & 0xFF;
            int tileOffset = tileMap + ((sourceY >> 3) & 31) * 32 + ((sourceX >> 3) & 31);
            int tile = vram[tileOffset] & 0xFF;
            // Tile attributes sit in bank 1 at the same map offset as the tile number in bank 0.
            CgbTileAttributes attributes = new CgbTileAttributes(vramBanks.bankData(1)[tileOffset] & 0xFF);
            int tileX = sourceX & 7;
            if (attributes.xFlip())
            {
                tileX = 7 - tileX;
            }
            int tileY = sourceY & 7;
            if (attributes.yFlip())
            {
                tileY = 7 - tileY;
            }
            int color = colorIndex[x] = cgbTileColor(lcdc, tile, attributes.vramBank(), tileX, tileY);
            priority[x] = attributes.bgPriority();
            frameBuffer[y * WIDTH + x] = cgbPaletteColorizer.backgroundColorArgb(attributes.paletteIndex(), color);
        }
    }

    private void renderWindowLineDmg(int lcdc, int y, int[] colorIndex)
    {
        int wy = readIo(0x4A);
        // wx is WX minus 7, so WX = 7 starts the window at column 0. Lines above WY, or wx outside
        // -7 to 159, draw nothing and leave windowLine alone.
        int wx = readIo(0x4B) - 7;
        if (y < wy || wx >= WIDTH || wx < -7)
        {
            return;
        }
        int tileMap = (lcdc & 0x40) != 0 ? 0x1C00 : 0x1800;
        int bgp = readIo(0x47);
        // A negative wx starts drawing at column 0 with sourceX = -wx, skipping the window's left
        // edge.
        for (int x = Math.max(0, wx); x < WIDTH; x++)
        {
            int sourceX = x - wx;
            int color = colorIndex[x] = dmgTileColor(lcdc, tileMap, sourceX, windowLine);
            frameBuffer[y * WIDTH + x] = DMG[bgp >> color * 2 & 3];
        }
        windowLine++;
    }

    private void renderWindowLineCgb(int lcdc, int y, int[] colorIndex, boolean[] priority)
    {
        int wy = readIo(0x4A);
        int wx = readIo(0x4B) - 7;
        if (y < wy || wx >= WIDTH || wx < -7)
        {
            return;
        }
        // LCDC bit 6 selects the window tile map, independent of the background's bit 3.
        int tileMap = (lcdc & 0x40) != 0 ? 0x1C00 : 0x1800;
        for (int x = Math.max(0, wx); x < WIDTH; x++)
        {
            int sourceX = x - wx;
            int tileOffset = tileMap + ((windowLine >> 3) & 31) * 32 + ((sourceX >> 3) & 31);
            int tile = vram[tileOffset] & 0xFF;
            CgbTileAttributes attributes = new CgbTileAttributes(vramBanks.bankData(1)[tileOffset] & 0xFF);
            int tileX = sourceX & 7;
            if (attributes.xFlip())
            {
                tileX = 7 - tileX;
            }
            int tileY = windowLine & 7;
            if (attributes.yFlip())
            {
                tileY = 7 - tileY;
            }
            int color = colorIndex[x] = cgbTileColor(lcdc, tile, attributes.vramBank(), tileX, tileY);
            priority[x] = attributes.bgPriority();
            frameBuffer[y * WIDTH + x] = cgbPaletteColorizer.backgroundColorArgb(attributes.paletteIndex(), color);
        }
        windowLine++;
    }

    private int dmgTileColor(int lcdc, int tileMap, int x, int y)
    {
        int tileIndex = vram[tileMap + ((y >> 3) & 31) * 32 + ((x >> 3) & 31)] & 0xFF;
        return cgbTileColor(lcdc, tileIndex, 0, x & 7, y & 7);
    }

    private int cgbTileColor(int lcdc, int tileIndex, int vramBank, int tileX, int tileY)
    {
        // With LCDC bit 4 set, tiles are unsigned from 0x0000; otherwise the index is signed
        // around 0x1000, so 0x80 gives 0x1000 - 0x800 = 0x0800 and 0x7F gives 0x17F0.
        int tileAddress = (lcdc & 0x10) != 0 ? tileIndex * 16 : 0x1000 + (byte) tileIndex * 16;
        return readTilePixel(vramBank, tileAddress, tileX, tileY);
    }

    private void renderSpriteLine(int lcdc, int y, int[] colorIndex)
    {
        int height = (lcdc & 0x04) != 0 ? 16 : 8;
        int count = 0;
        // OAM is scanned in index order, and only the first 10 entries covering the line are kept;
        // OAM Y is offset by 16 and X by 8.
        for (int sprite = 0; sprite < 40 && count < 10; sprite++)
        {
            int base = sprite * 4;
            int spriteY = (oam[base] & 0xFF) - 16;
            if (y < spriteY || y >= spriteY + height)
            {
                continue;
            }
            spriteOrder[count] = sprite;
            spriteX[count] = oam[base + 1] & 0xFF;
            count++;
        }

        // Non-CGB hardware draws sprites in X order; CGB keeps the OAM order.
        if (hardwareMode != HardwareMode.CGB)
        {
            sortSpritesByDmgPriority(spriteOrder, spriteX, count);
        }
        Arrays.fill(spritePixelDrawn, false);

        for (int i = 0; i < count; i++)
        {
            int base = spriteOrder[i] * 4;
            int spriteY = (oam[base] & 0xFF) - 16;
            int spriteXPos = (oam[base + 1] & 0xFF) - 8;
            int tile = oam[base + 2] & 0xFF;
            int flags = oam[base + 3] & 0xFF;
            CgbTileAttributes attributes = new CgbTileAttributes(flags);
            int lineInSprite = y - spriteY;
            if (attributes.yFlip())
            {
                lineInSprite = height - 1 - lineInSprite;
            }
            // 8x16 sprites use the even tile, and rows 8 to 15 read into the next tile because the
            // offset is tile*16 + row*2.
            if (height == 16)
            {
                tile &= 0xFE;
            }
            // This palette byte is used only on the non-CGB path, selected by flag bit 4.
            int palette = readIo((flags & 0x10) != 0 ? 0x49 : 0x48);

            for (int px = 0; px < 8; px++)
            {
                int screenX = spriteXPos + px;
                if (screenX < 0 || screenX >= WIDTH || spritePixelDrawn[screenX])
                {
                    continue;
                }
                int tileX = attributes.xFlip() ? 7 - px : px;
                int color = readTilePixel(hardwareMode == HardwareMode.CGB
                        ? attributes.vramBank()
                        : 0, tile * 16, tileX, lineInSprite);
                // Colour 0 is transparent and does not claim the x position.
                if (color == 0)
                {
                    continue;
                }
                // The position is claimed even if the background then hides this pixel, so a later
                // sprite cannot show through there.
                spritePixelDrawn[screenX] = true;
                if (hardwareMode == HardwareMode.CGB)
                {
                    // On CGB a sprite pixel shows if neither the tile attribute nor the sprite
                    // flag asks for background priority, or if the background colour number is 0.
                    if (!(bgPriority[screenX] || attributes.bgPriority()) || colorIndex[screenX] == 0)
                    {
                        frameBuffer[y * WIDTH + screenX] = cgbPaletteColorizer.objectColorArgb(attributes.paletteIndex(), color);
                    }
                }
                else if ((flags & 0x80) == 0 || colorIndex[screenX] == 0)
                {
                    frameBuffer[y * WIDTH + screenX] = DMG[palette >> color * 2 & 3];
                }
            }
        }
    }

    /**
     * Sorts by X first, then sprite number. The scanline renderer needs one pass
     * and still keeps higher-priority pixels on every overlapped X coordinate.
     */
    private void sortSpritesByDmgPriority(int[] order, int[] xs, int count)
    {
        for (int i = 1; i < count; i++)
        {
            int spriteIndex = order[i];
            int spriteX = xs[i];
            int j = i - 1;
            // Insertion sort over at most 10 entries; equal X falls back to the lower OAM index.
            while (j >= 0 && (xs[j] > spriteX || xs[j] == spriteX && order[j] > spriteIndex))
            {
                order[j + 1] = order[j];
                xs[j + 1] = xs[j];
                j--;
            }
            order[j + 1] = spriteIndex;
            xs[j + 1] = spriteX;
        }
    }

    private int readTilePixel(int vramBank, int tileBaseOffset, int tileX, int tileY)
    {
        // Each tile row is two bytes, low bit plane then high, masked to stay inside the 8 KiB
        // bank; bit 7 is the leftmost pixel, so low 0x80 and high 0x80 at tileX 0 give colour 3.
        int offset = tileBaseOffset + tileY * 2 & 0x1FFF;
        byte[] bank = vramBank == 0 ? vram : vramBanks.bankData(1);
        int low = bank[offset] & 0xFF;
        int high = bank[offset + 1 & 0x1FFF] & 0xFF;
        int bit = 7 - tileX;
        return (high >> bit & 1) << 1 | low >> bit & 1;
    }

    private int readIo(int address)
    {
        return io[address] & 0xFF;
    }

    private void updateCoincidence()
    {
        setCoincidence(readIo(0x44) == readIo(0x45));
    }

    private int updateStatLine()
    {
        boolean signal = statSignal();
        // Only a false-to-true change reports 0x02, so a condition that stays true does not repeat
        // the interrupt.
        int interruptMask = signal && !statLine ? 0x02 : 0;
        statLine = signal;
        return interruptMask;
    }

    private boolean statSignal()
    {
        int stat = readIo(0x41);
        int mode = getMode();
        // Sources are ORed: bit 6 with the coincidence flag (bit 2), bit 5 with mode 2, bit 4 with
        // mode 1, and bit 3 with mode 0.
        return (stat & 0x40) != 0 && (stat & 0x04) != 0
                || (stat & 0x20) != 0 && mode == 2
                || (stat & 0x10) != 0 && mode == 1
                || (stat & 0x08) != 0 && mode == 0;
    }

    private int getMode()
    {
        return readIo(0x41) & 0x03;
    }

    private int mode3End()
    {
        // The fine-scroll cost is 0 when SCX & 7 is 0, 4 for 1 to 4, and 8 for 5 to 7; with the
        // 10-sprite maximum, mode 3 can run to 80 + 172 + 8 + 60 = 320 dots.
        int scxPenalty = (readIo(0x43) & 7) == 0 ? 0 : (readIo(0x43) & 7) <= 4 ? 4 : 8;
        return 80 + 172 + scxPenalty + spriteMode3Penalty(readIo(0x44));
    }

    private int spriteMode3Penalty(int line)
    {
        // No sprite cost applies when sprites are off or the line is outside the visible 144.
        if ((readIo(0x40) & 0x02) == 0 || line >= HEIGHT)
        {
            return 0;
        }

        int spriteHeight = (readIo(0x40) & 0x04) != 0 ? 16 : 8;
        int count = 0;
        // The count uses the same first-10 OAM scan as renderSpriteLine, with 6 dots per sprite.
        for (int sprite = 0; sprite < 40 && count < 10; sprite++)
        {
            int spriteY = (oam[sprite * 4] & 0xFF) - 16;
            if (line >= spriteY && line < spriteY + spriteHeight)
            {
                count++;
            }
        }
        return count * 6;
    }

    private void setMode(int mode)
    {
        // Only the low two mode bits change; enable bits and the coincidence flag are kept.
        io[0x41] = (byte) ((readIo(0x41) & 0xFC) | mode & 0x03);
    }

    private void setCoincidence(boolean coincidence)
    {
        int stat = readIo(0x41);
        io[0x41] = (byte) (coincidence ? stat | 0x04 : stat & ~0x04);
    }
}
