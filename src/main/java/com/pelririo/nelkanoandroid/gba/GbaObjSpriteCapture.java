/*
 * Finds the on-screen object sprite whose foot point lies closest to a fixed spot just below
 * screen centre, then renders it to a cropped Base64 PNG. It reads DISPCNT, object palette RAM,
 * object VRAM and OAM from the core in one pass. Each of the 128 OAM entries is scored by
 * candidate(), which decodes its attributes and samples pixels through objPixel(). render() draws
 * only the lowest-scoring entry, using the same objPixel() decoder. All helpers read from these
 * byte snapshots, not from the live core.
 */
package com.pelririo.nelkanoandroid.gba;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pelririo.nelkanoandroid.GbaMemoryReader;

import java.io.ByteArrayOutputStream;

public final class GbaObjSpriteCapture {
    private static final int DISPCNT = 0x04000000;
    private static final int OBJ_PALETTE = 0x05000200;
    private static final int OBJ_VRAM = 0x06010000;
    private static final int OAM = 0x07000000;
    /**
     * Target point (120, 88) that each candidate's foot point is measured against when scoring.
     */
    private static final int SCREEN_CENTER_X = 120;
    private static final int SCREEN_FOOT_Y = 88;
    /**
     * Indexed by shape (square, wide, tall), with width and height pairs stored for each of the
     * four size codes.
     */
    private static final int[][] OBJ_SIZES = new int[][] {
            {8, 8, 16, 16, 32, 32, 64, 64},
            {16, 8, 32, 8, 32, 16, 64, 32},
            {8, 16, 8, 32, 16, 32, 32, 64}
    };

    private GbaObjSpriteCapture() {}

    public static CapturedSprite captureCenteredPlayer(long coreHandle) {
        if (coreHandle == 0) return null;

        byte[] dispcnt = GbaMemoryReader.read(coreHandle, DISPCNT, 2);
        byte[] palette = GbaMemoryReader.read(coreHandle, OBJ_PALETTE, 0x200);
        byte[] vram = GbaMemoryReader.read(coreHandle, OBJ_VRAM, 0x8000);
        byte[] oam = GbaMemoryReader.read(coreHandle, OAM, 0x400);
        // Any short read aborts the capture, so later indexing can assume full-size arrays.
        if (dispcnt.length < 2 || palette.length < 0x200 || vram.length < 0x8000 || oam.length < 0x400) {
            return null;
        }

        // DISPCNT bit 6 selects one-dimensional object tile mapping; otherwise tiles are laid out
        // on a 32-tile-wide grid.
        boolean oneDimensional = (u16(dispcnt, 0) & 0x40) != 0;
        Candidate best = null;
        for (int i = 0; i < 128; i++) {
            Candidate candidate = candidate(oam, i, oneDimensional, vram, palette);
            // Strict less-than means that on a tied score the lower OAM index is kept.
            if (candidate != null && (best == null || candidate.score < best.score)) {
                best = candidate;
            }
        }
        if (best == null) return null;

        Bitmap sprite = render(best, oneDimensional, vram, palette);
        if (sprite == null) return null;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (!sprite.compress(Bitmap.CompressFormat.PNG, 100, stream)) return null;
        return new CapturedSprite(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP), sprite.getWidth(),
                sprite.getHeight(), best.footX, best.footY, best.index);
    }

    /**
     * Returns null for entries that are hidden, in a rejected mode or shape, fully off-screen or
     * blank at every sampled pixel. Otherwise it builds a Candidate with a score where lower is
     * better.
     */
    private static Candidate candidate(byte[] oam, int index, boolean oneDimensional, byte[] vram,
            byte[] palette) {
        int offset = index * 8;
        int attr0 = u16(oam, offset);
        int attr1 = u16(oam, offset + 2);
        int attr2 = u16(oam, offset + 4);
        boolean affine = (attr0 & 0x100) != 0;
        // For non-affine objects, attr0 bit 9 is the disable flag.
        if (!affine && (attr0 & 0x200) != 0) return null;

        int mode = (attr0 >> 10) & 3;
        if (mode >= 2) return null;
        int shape = (attr0 >> 14) & 3;
        if (shape >= 3) return null;
        int sizeIndex = (((attr1 >> 14) & 3) * 2);
        int width = OBJ_SIZES[shape][sizeIndex];
        int height = OBJ_SIZES[shape][sizeIndex + 1];
        // The 9-bit X and 8-bit Y positions wrap around; for example, x = 500 becomes -12 and y =
        // 200 becomes -56.
        int x = attr1 & 0x1ff;
        if (x >= 240) x -= 512;
        int y = attr0 & 0xff;
        if (y >= 160) y -= 256;
        if (x + width <= 0 || x >= 240 || y + height <= 0 || y >= 160) return null;
        if (!hasOpaquePixel(attr0, attr1, attr2, width, height, oneDimensional, vram, palette)) return null;

        // The foot point is the horizontal middle at 86% of the height; a 16x32 object at (112,
        // 60) gives (120, 87.52).
        float footX = x + width * 0.5f;
        float footY = y + height * 0.86f;
        float dx = footX - SCREEN_CENTER_X;
        float dy = footY - SCREEN_FOOT_Y;
        // For that 16x32 example, dx = 0 and dy = -0.48, so the base score is about 0.04. The size
        // rule then subtracts 220, and neither foot rule applies, leaving about -219.96.
        float score = dx * dx * 0.45f + dy * dy * 0.18f;
        if (width > 32 || height > 32) score += 260f;
        if (affine) score += 180f;
        if (width >= 16 && width <= 32 && height >= 24 && height <= 32) score -= 220f;
        if (footY < 74f) score += 420f;
        // A foot below the target line gets a bonus of 7.5 per pixel, capped at 220 (reached 29.3
        // pixels down).
        if (footY >= SCREEN_FOOT_Y) score -= Math.min(220f, (footY - SCREEN_FOOT_Y) * 7.5f);
        return new Candidate(index, attr0, attr1, attr2, width, height, x, y, footX, footY, score);
    }

    /**
     * Draws the whole object box, returns null if fewer than 8 pixels are opaque, and otherwise
     * crops to the opaque bounding box.
     */
    private static Bitmap render(Candidate candidate, boolean oneDimensional, byte[] vram, byte[] palette) {
        int[] pixels = new int[candidate.width * candidate.height];
        int opaque = 0;
        for (int y = 0; y < candidate.height; y++) {
            for (int x = 0; x < candidate.width; x++) {
                int color = objPixel(candidate.attr0, candidate.attr1, candidate.attr2, candidate.width,
                        x, y, oneDimensional, vram, palette);
                pixels[y * candidate.width + x] = color;
                if ((color >>> 24) != 0) opaque++;
            }
        }
        if (opaque < 8) return null;

        // The min values start past the box and the max values start at -1, so the first opaque
        // pixel sets all four.
        int minX = candidate.width;
        int minY = candidate.height;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < candidate.height; y++) {
            for (int x = 0; x < candidate.width; x++) {
                if ((pixels[y * candidate.width + x] >>> 24) != 0) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < minX || maxY < minY) return null;

        int cropWidth = maxX - minX + 1;
        int cropHeight = maxY - minY + 1;
        int[] cropped = new int[cropWidth * cropHeight];
        for (int row = 0; row < cropHeight; row++) {
            // Copies each cropped row straight from its offset in the full-box array.
            System.arraycopy(pixels, (minY + row) * candidate.width + minX, cropped, row * cropWidth, cropWidth);
        }
        return Bitmap.createBitmap(cropped, cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
    }

    private static boolean hasOpaquePixel(int attr0, int attr1, int attr2, int width, int height,
            boolean oneDimensional, byte[] vram, byte[] palette) {
        // Samples an evenly spaced grid of about 8 by 8 points; a 64-wide object is checked every
        // 8 pixels, an 8-wide one at every pixel.
        int stepX = Math.max(1, width / 8);
        int stepY = Math.max(1, height / 8);
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                if ((objPixel(attr0, attr1, attr2, width, x, y, oneDimensional, vram, palette) >>> 24) != 0) return true;
            }
        }
        return false;
    }

    /**
     * Returns an opaque ARGB colour, or 0 (fully transparent) for colour index 0 or a VRAM offset
     * outside the snapshot. Flips are applied before the tile lookup.
     */
    private static int objPixel(int attr0, int attr1, int attr2, int width, int x, int y, boolean oneDimensional,
            byte[] vram, byte[] palette) {
        // attr0 bit 13: 256-color (8bpp) tiles instead of 16-color (4bpp)
        boolean eightBit = (attr0 & 0x2000) != 0;
        boolean vFlip = (attr1 & 0x2000) != 0;
        boolean hFlip = (attr1 & 0x1000) != 0;
        int sourceX = hFlip ? width - 1 - x : x;
        int height = heightFromAttr(attr0, attr1);
        int sourceY = vFlip ? height - 1 - y : y;
        int px = sourceX & 7;
        int py = sourceY & 7;
        int tx = sourceX / 8;
        int ty = sourceY / 8;
        int base = attr2 & 0x3ff;
        int tileRow;
        int tile;
        if (oneDimensional) {
            // In 1D mapping an object's tiles follow each other in VRAM row by row; 8bpp tiles
            // take two 32-byte tile slots each.
            tile = base + (ty * (width / 8) + tx) * (eightBit ? 2 : 1);
        } else {
            // In 2D mapping each tile row of the object starts 32 tile slots after the previous
            // one.
            tileRow = base + ty * 32;
            tile = tileRow + tx * (eightBit ? 2 : 1);
        }
        if (eightBit) {
            // An 8bpp tile is 64 bytes with one byte per pixel, and its start is rounded down to
            // an even tile slot.
            int offset = ((tile & ~1) * 32) + py * 8 + px;
            if (offset < 0 || offset >= vram.length) return 0;
            int index = u8(vram[offset]);
            if (index == 0) return 0;
            return gbaColorToArgb(u16(palette, index * 2));
        }
        // A 4bpp tile is 32 bytes, 4 bytes per row, and the low nibble of each byte is the left
        // pixel.
        int offset = tile * 32 + py * 4 + px / 2;
        if (offset < 0 || offset >= vram.length) return 0;
        int pixelPair = u8(vram[offset]);
        int index = (sourceX & 1) == 0 ? pixelPair & 0xf : pixelPair >> 4;
        if (index == 0) return 0;
        int paletteBank = (attr2 >> 12) & 0xf;
        // Each of the 16 palette banks holds 16 two-byte colours, so a bank spans 32 bytes.
        return gbaColorToArgb(u16(palette, paletteBank * 32 + index * 2));
    }

    /**
     * Returns 8 for the invalid shape 3; candidate() already rejects that shape.
     */
    private static int heightFromAttr(int attr0, int attr1) {
        int shape = (attr0 >> 14) & 3;
        int sizeIndex = ((attr1 >> 14) & 3);
        if (shape >= 3) return 8;
        return OBJ_SIZES[shape][sizeIndex * 2 + 1];
    }

    /**
     * Little-endian read that returns 0 for a null array or an offset whose two bytes do not both
     * fit.
     */
    private static int u16(byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || offset + 1 >= bytes.length) return 0;
        return u8(bytes[offset]) | (u8(bytes[offset + 1]) << 8);
    }

    /**
     * Expands each 5-bit channel to 8 bits by repeating its top bits; 31 becomes 248 | 7 = 255 and
     * 0 stays 0.
     */
    private static int gbaColorToArgb(int bgr555) {
        int r5 = bgr555 & 0x1f;
        int g5 = (bgr555 >> 5) & 0x1f;
        int b5 = (bgr555 >> 10) & 0x1f;
        int r8 = r5 << 3 | r5 >> 2;
        int g8 = g5 << 3 | g5 >> 2;
        int b8 = b5 << 3 | b5 >> 2;
        return 0xff000000 | (r8 << 16) | (g8 << 8) | b8;
    }

    private static int u8(byte value) {
        return value & 0xff;
    }

    public static final class CapturedSprite {
        public final String pngBase64;
        public final int width;
        public final int height;
        public final float footX;
        public final float footY;
        public final int oamIndex;

        /**
         * Without a foot point, the target point and OAM index -1 are used.
         */
        CapturedSprite(String pngBase64, int width, int height) {
            this(pngBase64, width, height, SCREEN_CENTER_X, SCREEN_FOOT_Y, -1);
        }

        CapturedSprite(String pngBase64, int width, int height, float footX, float footY) {
            this(pngBase64, width, height, footX, footY, -1);
        }

        CapturedSprite(String pngBase64, int width, int height, float footX, float footY, int oamIndex) {
            this.pngBase64 = pngBase64 == null ? "" : pngBase64;
            this.width = width;
            this.height = height;
            this.footX = footX;
            this.footY = footY;
            this.oamIndex = oamIndex;
        }

        /**
         * Only checks for a non-empty image and positive size; unlike CapturedFrame, any
         * dimensions are accepted.
         */
        public boolean valid() {
            return !pngBase64.isEmpty() && width > 0 && height > 0;
        }
    }

    /**
     * Keeps the decoded OAM attributes so render() can redraw the chosen entry without reading OAM
     * again.
     */
    private static final class Candidate {
        final int index;
        final int attr0;
        final int attr1;
        final int attr2;
        final int width;
        final int height;
        final int x;
        final int y;
        final float footX;
        final float footY;
        final float score;

        Candidate(int index, int attr0, int attr1, int attr2, int width, int height, int x, int y,
                float footX, float footY, float score) {
            this.index = index;
            this.attr0 = attr0;
            this.attr1 = attr1;
            this.attr2 = attr2;
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
            this.footX = footX;
            this.footY = footY;
            this.score = score;
        }
    }
}
