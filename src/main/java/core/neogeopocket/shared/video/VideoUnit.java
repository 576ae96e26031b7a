/*
 * Holds the 16 KB video region in one byte array that both the CPU-side read8/write8 and the
 * renderer read through reg, so a register write made between two captureLineState calls affects
 * only later lines. The caller sets frameCycle through beginFrameTiming and setFrameCycle so the
 * timing registers report the beam position. It calls captureLineState once per line to draw into
 * the working buffer. endFrame then publishes that buffer as the visible frame. saveState and
 * loadState carry the mode, the memory, the counters and the visible frame.
 */
package core.neogeopocket.shared.video;

import core.neogeopocket.shared.HardwareMode;
import core.neogeopocket.shared.NgpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * K1GE (monochrome) and K2GE (colour) video: registers and RAM at 0x8000-0xBFFF, rendered a line at
 * a time when NgpClock captures the line, so mid-frame register changes show where they happen.
 * Layers from back to front: background colour, sprites of priority 1, the back scroll plane,
 * sprites of priority 2, the front plane, sprites of priority 3; outside the window the window
 * colour fills the line.
 */
public final class VideoUnit {
    public static final int BASE = 0x8000;
    public static final int SIZE = 0x4000;
    private static final int WIDTH = NgpConstants.SCREEN_WIDTH;
    private static final int HEIGHT = NgpConstants.SCREEN_HEIGHT;
    /**
     * Divides frameCycle into scanlines and gives the horizontal position within a line.
     */
    private static final int CYCLES_PER_LINE = 515;
    private static final int SPRITE_TABLE = 0x8800;
    private static final int SPRITE_PALETTE_CODES = 0x8C00;
    private static final int TILE_RAM = 0xA000;

    /**
     * Indexed as (address - BASE) & (SIZE - 1), so any address wraps into the 16 KB window instead
     * of going out of bounds.
     */
    private final byte[] mem = new byte[SIZE];
    /**
     * renderLine fills this buffer row by row. It is copied to frame only at endFrame, so readers
     * of frame see a completed frame, not one half drawn.
     */
    private final int[] working = new int[WIDTH * HEIGHT];
    private final int[] frame = new int[WIDTH * HEIGHT];
    private final int[] lineColor = new int[WIDTH];
    /**
     * One row per sprite priority 1 to 3. A value of 0 marks an empty pixel. This works because
     * every colour from colorAt and shade carries alpha 0xFF and so is nonzero.
     */
    private final int[][] spriteLayer = new int[3][WIDTH];
    private HardwareMode hardwareMode = HardwareMode.MONOCHROME;
    private long frameCount;
    private int frameCycle;
    private boolean renderActivity;

    public void reset(HardwareMode mode) {
        hardwareMode = mode;
        java.util.Arrays.fill(mem, (byte) 0);
        java.util.Arrays.fill(working, 0xFF000000);
        java.util.Arrays.fill(frame, 0xFF000000);
        frameCount = 0;
        frameCycle = 0;
        renderActivity = false;
    }

    public boolean isColorMode() {
        // Colour output needs both colour hardware and bit 7 of 0x87E2 clear. Setting that bit
        // makes colour hardware use the monochrome shade palettes.
        return hardwareMode == HardwareMode.COLOR && (reg(0x87E2) & 0x80) == 0;
    }

    public int read8(int address) {
        switch (address) {
            // Scales the cycle within the line to 0-255. For example, frameCycle 1287 gives 1287 %
            // 515 = 257, and 257 * 256 / 515 = 127.
            case 0x8008: return (frameCycle % CYCLES_PER_LINE) * 256 / CYCLES_PER_LINE;
            case 0x8009: return currentLine();
            // Bit 6 reads as set once the current line is at or past the visible height.
            case 0x8010: return currentLine() >= HEIGHT ? 0x40 : 0x00;
            default: return reg(address);
        }
    }

    public void write8(int address, int value) {
        // These three registers are computed on every read, so writes to them are dropped and do
        // not reach mem.
        if (address == 0x8008 || address == 0x8009 || address == 0x8010) {
            return;
        }
        mem[(address - BASE) & (SIZE - 1)] = (byte) value;
    }

    public void beginFrameTiming() {
        frameCycle = 0;
    }

    public void setFrameCycle(int cycle) {
        frameCycle = cycle;
    }

    public int currentLine() {
        // Clamped to the last scanline if frameCycle runs past a full frame.
        return Math.min(NgpConstants.SCANLINES_PER_FRAME - 1, frameCycle / CYCLES_PER_LINE);
    }

    public void captureLineState(int line) {
        // Lines outside the visible height are skipped, so captures during blanking draw nothing.
        if (line >= 0 && line < HEIGHT) {
            renderLine(line);
        }
    }

    public void endFrame() {
        System.arraycopy(working, 0, frame, 0, frame.length);
        frameCount++;
    }

    public int[] getFrameBuffer() {
        return frame;
    }

    public void copyFrameBufferTo(int[] destination) {
        System.arraycopy(frame, 0, destination, 0, Math.min(frame.length, destination.length));
    }

    public long frameCount() {
        return frameCount;
    }

    public boolean hasRenderActivity() {
        return renderActivity;
    }

    public void renderLine(int line) {
        boolean color = isColorMode();
        int winX = reg(0x8002);
        int winY = reg(0x8003);
        int winRight = winX + reg(0x8004);
        int winBottom = winY + reg(0x8005);
        // The low three bits of 0x8012 pick the window-outside colour: a colour from 0x83F0 in
        // colour mode, or a grey level in monochrome.
        int outside = color ? colorAt(0x83F0 + (reg(0x8012) & 7) * 2) : shade(reg(0x8012) & 7);
        int bgc = reg(0x8118);
        int background;
        if (color) {
            // The background colour applies only when bits 7-6 of 0x8118 are 10. Otherwise colour
            // mode uses black and monochrome uses shade 0, which is white.
            background = (bgc & 0xC0) == 0x80 ? colorAt(0x83E0 + (bgc & 7) * 2) : 0xFF000000;
        } else {
            background = shade((bgc & 0xC0) == 0x80 ? bgc & 7 : 0);
        }
        for (int x = 0; x < WIDTH; x++) {
            lineColor[x] = background;
        }
        // A line above or below the window is filled entirely with the outside colour, and no
        // sprites or planes are drawn on it.
        if (line < winY || line >= winBottom) {
            java.util.Arrays.fill(lineColor, outside);
        } else {
            // Bit 7 of 0x8030 swaps which map is drawn behind and which in front. The plane index
            // passed in still follows the map, so scroll and palette registers stay with their
            // map.
            boolean plane2Front = (reg(0x8030) & 0x80) != 0;
            collectSprites(line, color);
            // Priority-1 sprites go down first, so both planes can cover them. Each later draw
            // overwrites earlier non-transparent pixels.
            composeSprites(0);
            drawPlane(line, plane2Front ? 0x9000 : 0x9800, plane2Front ? 0 : 1, color);
            composeSprites(1);
            drawPlane(line, plane2Front ? 0x9800 : 0x9000, plane2Front ? 1 : 0, color);
            composeSprites(2);
            for (int x = 0; x < WIDTH; x++) {
                // The horizontal clip runs after all layers, so the window colour covers planes
                // and sprites alike.
                if (x < winX || x >= winRight) {
                    lineColor[x] = outside;
                }
            }
        }
        // Bit 7 of 0x8012 inverts the RGB bits of the whole line and leaves alpha opaque.
        boolean negative = (reg(0x8012) & 0x80) != 0;
        int row = line * WIDTH;
        for (int x = 0; x < WIDTH; x++) {
            working[row + x] = negative ? lineColor[x] ^ 0x00FFFFFF : lineColor[x];
        }
    }

    /** plane 0 is scroll plane 1 (map 0x9000, scroll 0x8032), plane 1 is scroll plane 2. */
    private void drawPlane(int line, int mapBase, int plane, boolean color) {
        int scrollX = reg(0x8032 + plane * 2);
        int scrollY = reg(0x8033 + plane * 2);
        // The plane is 256x256 pixels, so scrolled coordinates wrap modulo 256.
        int py = (line + scrollY) & 0xFF;
        for (int x = 0; x < WIDTH; x++) {
            int px = (x + scrollX) & 0xFF;
            // The map is 32x32 two-byte entries. For example, px 100 and py 20 give tile row 2 and
            // column 12, so the entry is mapBase + (2 * 32 + 12) * 2 = mapBase + 152.
            int entry = mapBase + ((py >>> 3) * 32 + (px >>> 3)) * 2;
            int low = reg(entry);
            int high = reg(entry + 1);
            // Bit 0 of the high byte extends the tile number to 9 bits (0-511).
            int tile = low | (high & 1) << 8;
            int pixel = tilePixel(tile, px & 7, py & 7, (high & 0x80) != 0, (high & 0x40) != 0);
            // Pixel value 0 is transparent and leaves whatever lies behind.
            if (pixel == 0) {
                continue;
            }
            renderActivity = true;
            // In colour mode, bits 4-1 of the high byte select an 8-byte palette of four 2-byte
            // colours, and each plane has its own 0x80-byte block from 0x8280. In monochrome, bit
            // 5 picks one of two four-entry shade palettes for the plane.
            lineColor[x] = color
                    ? colorAt(0x8280 + plane * 0x80 + ((high >>> 1) & 0x0F) * 8 + pixel * 2)
                    : shade(reg(0x8108 + plane * 8 + ((high >>> 5) & 1) * 4 + pixel) & 7);
        }
    }

    private void collectSprites(int line, boolean color) {
        for (int[] layer : spriteLayer) {
            java.util.Arrays.fill(layer, 0);
        }
        int offsetX = reg(0x8020);
        int offsetY = reg(0x8021);
        // Previous sprite position, used by sprites that chain their coordinates to the one
        // before.
        int lastX = 0;
        int lastY = 0;
        for (int sprite = 0; sprite < 64; sprite++) {
            int address = SPRITE_TABLE + sprite * 4;
            int attributes = reg(address + 1);
            int x = reg(address + 2);
            int y = reg(address + 3);
            // Attribute bits 2 and 1 make x and y offsets from the previous sprite rather than
            // absolute positions, wrapping mod 256.
            if ((attributes & 0x04) != 0) {
                x = (lastX + x) & 0xFF;
            }
            if ((attributes & 0x02) != 0) {
                y = (lastY + y) & 0xFF;
            }
            lastX = x;
            lastY = y;
            int priority = (attributes >>> 3) & 3;
            int row = (line - ((y + offsetY) & 0xFF)) & 0xFF;
            if (priority == 0 || row >= 8) {
                continue;
            }
            int tile = reg(address) | (attributes & 1) << 8;
            int[] layer = spriteLayer[priority - 1];
            for (int column = 0; column < 8; column++) {
                int screenX = (x + offsetX + column) & 0xFF;
                // Within one priority the first sprite to set a pixel keeps it, so lower-numbered
                // sprites appear over higher ones.
                if (screenX >= WIDTH || layer[screenX] != 0) {
                    continue;
                }
                int pixel = tilePixel(tile, column, row, (attributes & 0x80) != 0, (attributes & 0x40) != 0);
                if (pixel == 0) {
                    continue;
                }
                // In colour mode, a per-sprite code at 0x8C00 + sprite selects one of 16 palettes
                // from 0x8200. In monochrome, attribute bit 5 picks one of two shade palettes at
                // 0x8100.
                layer[screenX] = color
                        ? colorAt(0x8200 + (reg(SPRITE_PALETTE_CODES + sprite) & 0x0F) * 8 + pixel * 2)
                        : shade(reg(0x8100 + ((attributes >>> 5) & 1) * 4 + pixel) & 7);
            }
        }
    }

    private void composeSprites(int layerIndex) {
        int[] layer = spriteLayer[layerIndex];
        for (int x = 0; x < WIDTH; x++) {
            if (layer[x] != 0) {
                lineColor[x] = layer[x];
                renderActivity = true;
            }
        }
    }

    /** Rows are little-endian words with the leftmost pixel in bits 15-14. */
    private int tilePixel(int tile, int column, int row, boolean flipX, boolean flipY) {
        int r = flipY ? 7 - row : row;
        int c = flipX ? 7 - column : column;
        // Each tile takes 16 bytes: eight rows of two bytes.
        int address = TILE_RAM + tile * 16 + r * 2;
        int word = reg(address) | reg(address + 1) << 8;
        // Column 0 takes bits 15-14 and column 7 takes bits 1-0, giving a value from 0 to 3.
        return (word >>> (14 - c * 2)) & 3;
    }

    /** 12-bit 0BGR colour, four bits each. */
    private int colorAt(int address) {
        int value = reg(address) | reg(address + 1) << 8;
        int r = value & 0x0F;
        int g = (value >>> 4) & 0x0F;
        int b = (value >>> 8) & 0x0F;
        // Each 4-bit channel is scaled by 17 to fill 0-255, so 15 becomes 255 and 8 becomes 136.
        return 0xFF000000 | r * 17 << 16 | g * 17 << 8 | b * 17;
    }

    /** Monochrome shade 0 is white and 7 black. */
    private static int shade(int level) {
        // For example, level 3 gives 255 - 765 / 7 = 255 - 109 = 146.
        int gray = 255 - level * 255 / 7;
        return 0xFF000000 | gray << 16 | gray << 8 | gray;
    }

    private int reg(int address) {
        return mem[(address - BASE) & (SIZE - 1)] & 0xFF;
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order here must match the read order in loadState exactly.
            out.writeUTF(hardwareMode.name());
            out.write(mem);
            out.writeLong(frameCount);
            out.writeInt(frameCycle);
            out.writeBoolean(renderActivity);
            for (int pixel : frame) {
                out.writeInt(pixel);
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            hardwareMode = HardwareMode.valueOf(in.readUTF());
            in.readFully(mem);
            frameCount = in.readLong();
            frameCycle = in.readInt();
            renderActivity = in.readBoolean();
            for (int i = 0; i < frame.length; i++) {
                frame[i] = in.readInt();
            }
            // Copying the restored frame into working lets lines not yet redrawn in the next frame
            // show the restored image instead of stale pixels.
            System.arraycopy(frame, 0, working, 0, frame.length);
        } catch (IOException exception) {
            // A state that is too short ends in an EOFException, which is reported here as
            // incompatible.
            throw new IllegalArgumentException("Estado de video Neo Geo Pocket incompatible", exception);
        }
    }
}
