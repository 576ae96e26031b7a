/*
 * Builds a 4x4 RGBA sprite sheet for an overworld character from a raw ROM image. It finds a table
 * of pointers to 36-byte graphics info records, then reads the chosen record's animation commands,
 * its 4-bit tiled images and a tagged 16-color palette. The graphics ID comes either from voting
 * over plausible 36-byte object-event records, optionally weighted by the current map in the
 * presence state, or from matching decoded first frames against a 240x160 screen capture near the
 * player's position. Each structure is found by scanning and range checks rather than fixed
 * addresses, and failed checks return null or -1. The assembled sheet is then cropped to the
 * shared bounding box of all cells and scaled into fixed 32x48 cells.
 */
package com.pelririo.nelkano.gen3.graphics;

import com.pelririo.nelkano.gen3.presence.PokemonGen3PresenceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Gen3OverworldSpriteExtractor {
    /**
     * Base address that romOffset subtracts to turn stored 32-bit pointers into indices into the
     * ROM array.
     */
    private static final long ROM_BASE = 0x08000000L;
    /**
     * Size of a graphics info record; validInfo requires this many bytes from the record start to
     * lie inside the ROM.
     */
    private static final int INFO_BYTES = 36;
    /**
     * Stride between consecutive object-event records when counting neighbours, and the minimum
     * block length that findPlayerGraphicsId accepts.
     */
    private static final int OBJECT_EVENT_BYTES = 36;
    private static final int MAX_GRAPHICS_ID = 0x00ff;
    /**
     * Cell size of the produced sheet; normalizeForNelkano fits the cropped content of every
     * source frame into a cell of this width and height.
     */
    private static final int NELKANO_FRAME_WIDTH = 32;
    private static final int NELKANO_FRAME_HEIGHT = 48;
    /**
     * Upper bound on a record's declared frame size in bytes, checked in validInfo.
     */
    private static final int MAX_FRAME_BYTES = 4096;
    /**
     * Animation indices read for sheet rows 0 to 3, in this order; WALK_ANIMS gives the walking
     * animation for the same row at the same position.
     */
    private static final int[] IDLE_ANIMS = {0, 2, 3, 1};
    private static final int[] WALK_ANIMS = {4, 6, 7, 5};

    private Gen3OverworldSpriteExtractor() {
    }

    /**
     * Rejects ROMs under 1 MiB and missing object events, picks a graphics ID from the object
     * events, then delegates; returns null when no ID qualifies.
     */
    public static Gen3OverworldSpriteSheet extract(byte[] rom, byte[] objectEvents, PokemonGen3PresenceState state) {
        if (rom == null || rom.length < 1024 * 1024 || objectEvents == null) {
            return null;
        }
        int graphicsId = findPlayerGraphicsId(objectEvents, state);
        if (graphicsId < 0) {
            return null;
        }
        return extractForGraphicsId(rom, graphicsId);
    }

    /**
     * Returns null when the table, the record, the palette, any of the eight animations or any
     * frame image cannot be found, or when normalization fails.
     */
    public static Gen3OverworldSpriteSheet extractForGraphicsId(byte[] rom, int graphicsId) {
        if (rom == null || rom.length < 1024 * 1024 || graphicsId < 0) {
            return null;
        }
        // The table search also confirms that the entry for this ID points at a valid record, so
        // the pointer read below is in range.
        int table = findGraphicsInfoTable(rom, graphicsId);
        if (table < 0) {
            return null;
        }
        long infoAddress = readU32(rom, table + graphicsId * 4);
        int info = romOffset(rom, infoAddress);
        if (!validInfo(rom, info)) {
            return null;
        }

        // Record fields used here: palette tag at +2, frame width and height at +8 and +10,
        // animation table pointer at +24 and image table pointer at +28.
        int frameWidth = readS16(rom, info + 8);
        int frameHeight = readS16(rom, info + 10);
        // Images are 4 bits per pixel, so a 16x32 frame takes 16*32/2 = 256 bytes, and decodeImage
        // requires the image entry's size to equal this exactly.
        int frameBytes = frameWidth * frameHeight / 2;
        int imagesOffset = romOffset(rom, readU32(rom, info + 28));
        int paletteTag = readU16(rom, info + 2);
        int animationsOffset = romOffset(rom, readU32(rom, info + 24));

        // The palette is looked up by tag rather than by pointer, with candidates near the
        // graphics info table preferred.
        int[] palette = findPalette(rom, table, paletteTag);
        if (imagesOffset < 0 || animationsOffset < 0 || palette == null) {
            return null;
        }

        // The intermediate sheet is four frames wide and four tall at the native frame size.
        int sourceWidth = frameWidth * 4;
        int sourceHeight = frameHeight * 4;
        int[] sourceRgba = new int[sourceWidth * sourceHeight];
        for (int row = 0; row < IDLE_ANIMS.length; row++) {
            List<Frame> idle = readAnimation(rom, animationsOffset, IDLE_ANIMS[row]);
            List<Frame> walk = readAnimation(rom, animationsOffset, WALK_ANIMS[row]);
            if (idle.isEmpty() || walk.isEmpty()) {
                return null;
            }
            for (int col = 0; col < 4; col++) {
                // Even columns repeat the first idle frame; odd columns take walk frame (col/2)
                // mod count, so column 1 shows walk frame 0 and column 3 walk frame 1, or frame 0
                // again when the walk animation has only one frame.
                Frame source = (col & 1) == 0 ? idle.get(0) : walk.get((col / 2) % walk.size());
                int[] image = decodeImage(rom, imagesOffset, source.image, frameWidth, frameHeight, frameBytes, palette);
                if (image == null) {
                    return null;
                }
                // Mirroring is applied while copying, so one stored image serves both directions
                // when an animation command sets the flip bits.
                blit(sourceRgba, sourceWidth, image, frameWidth, frameHeight, col * frameWidth, row * frameHeight, source.hFlip, source.vFlip);
            }
        }

        // Cropping and scaling read the whole native-size grid, so this must run after all sixteen
        // cells are filled.
        int[] rgba = normalizeForNelkano(sourceRgba, frameWidth, frameHeight);
        if (rgba == null) {
            return null;
        }
        Gen3OverworldSpriteSheet sheet = new Gen3OverworldSpriteSheet(NELKANO_FRAME_WIDTH, NELKANO_FRAME_HEIGHT, graphicsId, table, frameWidth, frameHeight, rgba);
        return sheet.valid() ? sheet : null;
    }

    /**
     * Resolves the graphics ID whose first idle frame best matches the pixels
     * around the player's fixed on-screen position. A match must reproduce many
     * exact sprite pixels before it is allowed to resolve.
     */
    public static int resolveGraphicsIdFromFrame(byte[] rom, int[] rgb, int width, int height) {
        // Only a 240x160 frame is accepted, because matchAtPlayer derives the player position from
        // that size and relies on it to stay in bounds.
        if (rom == null || rgb == null || width != 240 || height != 160 || rgb.length < width * height) {
            return -1;
        }
        // Passing 0 only requires entry 0 to be valid; the loop below then tries every ID up to
        // 511 whose entry lies inside the ROM.
        int table = findGraphicsInfoTable(rom, 0);
        if (table < 0) {
            return -1;
        }
        // Palettes for all tags in the table are resolved in one ROM pass rather than one scan per
        // candidate ID.
        Map<Integer, int[]> palettes = indexPalettes(rom, table);
        Match best = null;
        for (int graphicsId = 0; graphicsId < 512; graphicsId++) {
            int entryAddress = table + graphicsId * 4;
            if (entryAddress > rom.length - 4) {
                break;
            }
            int info = romOffset(rom, readU32(rom, entryAddress));
            if (!validInfo(rom, info)) {
                continue;
            }
            int frameWidth = readS16(rom, info + 8);
            int frameHeight = readS16(rom, info + 10);
            // Only 16x32 sprites are considered.
            if (frameWidth != 16 || frameHeight != 32) {
                continue;
            }
            int imagesOffset = romOffset(rom, readU32(rom, info + 28));
            int animationsOffset = romOffset(rom, readU32(rom, info + 24));
            int paletteTag = readU16(rom, info + 2);
            int[] palette = palettes.get(paletteTag);
            if (imagesOffset < 0 || animationsOffset < 0 || palette == null) {
                continue;
            }
            // Animations 0 to 3 are each tried by their first frame, so the player can be
            // recognised whichever of them is showing.
            for (int animation = 0; animation < 4; animation++) {
                List<Frame> frames = readAnimation(rom, animationsOffset, animation);
                if (frames.isEmpty()) {
                    continue;
                }
                Frame source = frames.get(0);
                int[] image = decodeImage(rom, imagesOffset, source.image, frameWidth, frameHeight, frameWidth * frameHeight / 2, palette);
                if (image == null) {
                    continue;
                }
                Match candidate = matchAtPlayer(rgb, width, image, frameWidth, frameHeight, source.hFlip, source.vFlip, graphicsId);
                if (candidate != null && (best == null || candidate.betterThan(best))) {
                    best = candidate;
                }
            }
        }
        // Accepts the best match only with at least 50 exactly equal pixels and at least a quarter
        // of its opaque pixels equal: 60 of 200 gives ratio 0.3 and resolves, while 45 of 60 fails
        // on the count.
        return best == null || best.exact < 50 || best.ratio() < 0.25f ? -1 : best.graphicsId;
    }

    /**
     * Slides the frame over a small window around the player's expected top-left corner and keeps
     * the best position. For a 16-wide frame on a 240-wide screen the centre is x 112, y 56, so x
     * runs 108 to 116 and y 52 to 64, 117 positions in all; with 16x32 frames every read stays
     * inside a 240x160 buffer.
     */
    private static Match matchAtPlayer(int[] rgb, int screenWidth, int[] image, int frameWidth, int frameHeight, boolean hFlip, boolean vFlip, int graphicsId) {
        Match best = null;
        int expectedX = (screenWidth - frameWidth) / 2;
        int expectedY = 56;
        for (int y = expectedY - 4; y <= expectedY + 8; y++) {
            for (int x = expectedX - 4; x <= expectedX + 4; x++) {
                int exact = 0;
                int opaque = 0;
                for (int py = 0; py < frameHeight; py++) {
                    int sy = vFlip ? frameHeight - 1 - py : py;
                    for (int px = 0; px < frameWidth; px++) {
                        int sx = hFlip ? frameWidth - 1 - px : px;
                        int pixel = image[sy * frameWidth + sx];
                        // Transparent pixels (alpha 0, from color index 0) are neither counted nor
                        // compared, so the background behind the sprite does not affect the score.
                        if ((pixel >>> 24) == 0) {
                            continue;
                        }
                        opaque++;
                        // Whole ints are compared, alpha included, so screen pixels only match
                        // when they carry the same opaque alpha byte and 8-bit channel expansion
                        // that gbaColor produces.
                        if (rgb[(y + py) * screenWidth + x + px] == pixel) {
                            exact++;
                        }
                    }
                }
                // Manhattan distance from the expected corner only breaks ties between equally
                // good positions.
                int distance = Math.abs(x - expectedX) + Math.abs(y - expectedY);
                Match candidate = new Match(graphicsId, exact, opaque, distance);
                if (best == null || candidate.betterThan(best)) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Crops every cell to one shared bounding box of opaque pixels, so all frames keep the same
     * alignment relative to each other. It then scales by a whole factor and places the result
     * horizontally centred and bottom-aligned in a 32x48 cell. Returns null when the whole sheet
     * is transparent or the content is wider than 32 or taller than 48.
     */
    private static int[] normalizeForNelkano(int[] source, int frameWidth, int frameHeight) {
        int sourceWidth = frameWidth * 4;
        int left = frameWidth;
        int top = frameHeight;
        int right = -1;
        int bottom = -1;
        for (int v = 0; v < 4; v++) {
            for (int d = 0; d < 4; d++) {
                int cellX = d * frameWidth;
                int cellY = v * frameHeight;
                for (int y = 0; y < frameHeight; y++) {
                    for (int x = 0; x < frameWidth; x++) {
                        // Box bounds are cell-local coordinates, merged over all 16 cells.
                        if (source[(cellY + y) * sourceWidth + cellX + x] >>> 24 != 0) {
                            left = Math.min(left, x);
                            top = Math.min(top, y);
                            right = Math.max(right, x);
                            bottom = Math.max(bottom, y);
                        }
                    }
                }
            }
        }
        if (right < left || bottom < top) {
            return null;
        }

        int contentWidth = right - left + 1;
        int contentHeight = bottom - top + 1;
        // Largest integer scale that fits both dimensions, later capped at 4: content 14x30 gives
        // min(32/14, 48/30) = min(2, 1) = 1, while 12x16 gives min(2, 3) = 2.
        int scale = Math.min(NELKANO_FRAME_WIDTH / contentWidth, NELKANO_FRAME_HEIGHT / contentHeight);
        if (scale < 1) {
            return null;
        }
        scale = Math.min(scale, 4);

        // The output is four 32x48 cells across and down, 128x192 pixels, and pixels that are
        // never written stay 0 (transparent).
        int[] output = new int[NELKANO_FRAME_WIDTH * 4 * NELKANO_FRAME_HEIGHT * 4];
        int cellWidth = contentWidth * scale;
        int cellHeight = contentHeight * scale;
        // For 14x30 content at scale 1 the content starts 9 pixels in from the left and 18 down
        // from the top, so its bottom rests on the cell's last row.
        int xOffset = (NELKANO_FRAME_WIDTH - cellWidth) / 2;
        int yOffset = NELKANO_FRAME_HEIGHT - cellHeight;
        int outputWidth = NELKANO_FRAME_WIDTH * 4;
        for (int v = 0; v < 4; v++) {
            for (int d = 0; d < 4; d++) {
                int cellX = d * frameWidth;
                int cellY = v * frameHeight;
                int targetX = d * NELKANO_FRAME_WIDTH + xOffset;
                int targetY = v * NELKANO_FRAME_HEIGHT + yOffset;
                for (int y = 0; y < contentHeight; y++) {
                    for (int x = 0; x < contentWidth; x++) {
                        int pixel = source[(cellY + top + y) * sourceWidth + cellX + left + x];
                        for (int sy = 0; sy < scale; sy++) {
                            int target = (targetY + y * scale + sy) * outputWidth + targetX + x * scale;
                            for (int sx = 0; sx < scale; sx++) {
                                output[target + sx] = pixel;
                            }
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * Scores each graphics ID seen in plausible object-event records and returns the highest
     * total, or -1 when none qualifies. Records are tried at every 4-byte offset rather than every
     * 36 bytes, so the block need not start on a record boundary. Each accepted record adds one
     * vote, and an ID's total is votes * 10 plus its best single-record score.
     */
    public static int findPlayerGraphicsId(byte[] objectEvents, PokemonGen3PresenceState state) {
        if (objectEvents == null || objectEvents.length < OBJECT_EVENT_BYTES) {
            return -1;
        }
        Map<Integer, Integer> voteCount = new HashMap<>();
        Map<Integer, Integer> bestScore = new HashMap<>();
        for (int slot = 0; slot <= objectEvents.length - OBJECT_EVENT_BYTES; slot += 4) {
            int flags = readU8(objectEvents[slot]);
            int invisible = readU8(objectEvents[slot + 1]);
            int spriteMove = readU8(objectEvents[slot + 2]);
            // Both bit 0 of the first byte and bit 0 of the third byte must be set.
            if ((flags & 0x01) == 0 || (spriteMove & 0x01) == 0) {
                continue;
            }
            int localId = readU8(objectEvents[slot + 4]);
            int graphicsId = readU8(objectEvents[slot + 5]);
            int movementType = readU8(objectEvents[slot + 6]);
            int mapNumber = readU8(objectEvents[slot + 9]);
            int mapGroup = readU8(objectEvents[slot + 10]);
            int width = readS16(objectEvents, slot + 16);
            int height = readS16(objectEvents, slot + 18);
            // Bit 0x80 of the second byte is used as the trainerPresent marker; it lets graphics
            // ID 0 through and adds 100 to the record's score.
            boolean trainerPresent = (invisible & 0x80) != 0;
            // Range checks on local ID, movement type, map numbers and size reject most misaligned
            // or random byte runs.
            if (localId >= 0x40 || (graphicsId == 0 && !trainerPresent) || movementType > 0x60
                    || width <= 0 || width > 0xff
                    || height <= 0 || height > 0xff || mapGroup > 0x3f || mapNumber > 0x7f) {
                continue;
            }
            int candidateScore = 0;
            if (trainerPresent) {
                candidateScore += 100;
            }
            boolean currentMap = state != null && state.valid
                    && state.mapNumber == mapNumber
                    && state.mapGroup == mapGroup;
            if (currentMap) {
                candidateScore += 80;
            }
            // Records inside a dense run of plausible neighbours are favoured: each plausible
            // record in the best 16-record window adds 50, up to 800.
            candidateScore += objectEventNeighborhood(objectEvents, slot) * 50;
            voteCount.put(graphicsId, voteCount.getOrDefault(graphicsId, 0) + 1);
            bestScore.put(graphicsId, Math.max(bestScore.getOrDefault(graphicsId, 0), candidateScore));
        }

        int selected = -1;
        int selectedScore = -1;
        for (Map.Entry<Integer, Integer> entry : voteCount.entrySet()) {
            // Example: an ID seen in 3 records whose best record has the marker bit, matches the
            // current map and sits in a full window scores 3*10 + 100 + 80 + 16*50 = 1010. Equal
            // totals keep whichever ID the HashMap yields first.
            int score = entry.getValue() * 10 + bestScore.getOrDefault(entry.getKey(), 0);
            if (score > selectedScore) {
                selected = entry.getKey();
                selectedScore = score;
            }
        }
        return selected;
    }

    /**
     * Counts plausible records in each of the 16 windows of 16 consecutive 36-byte slots that
     * contain the given slot, and returns the largest count, from 0 to 16. Slots of a window that
     * fall before the block start or past its end count as implausible.
     */
    private static int objectEventNeighborhood(byte[] block, int slot) {
        int maxRun = 0;
        // Every window of 16 slots containing this one; the densest count wins.
        for (int back = 0; back < 16; back++) {
            int start = slot - back * OBJECT_EVENT_BYTES;
            int count = 0;
            for (int index = 0; index < 16; index++) {
                if (plausibleObjectEvent(block, start + index * OBJECT_EVENT_BYTES)) {
                    count++;
                }
            }
            maxRun = Math.max(maxRun, count);
        }
        return maxRun;
    }

    /**
     * Applies the same bit 0 and range checks as findPlayerGraphicsId, but neither the third-byte
     * bit nor the graphics ID rule, and returns false for any slot not fully inside the block.
     */
    private static boolean plausibleObjectEvent(byte[] block, int slot) {
        if (slot < 0 || slot + OBJECT_EVENT_BYTES > block.length) {
            return false;
        }
        int flags = readU8(block[slot]);
        if ((flags & 0x01) == 0) {
            return false;
        }
        int localId = readU8(block[slot + 4]);
        int movementType = readU8(block[slot + 6]);
        int mapNumber = readU8(block[slot + 9]);
        int mapGroup = readU8(block[slot + 10]);
        int width = readS16(block, slot + 16);
        int height = readS16(block, slot + 18);
        return localId < 0x40
                && movementType <= 0x60
                && mapGroup <= 0x3f
                && mapNumber <= 0x7f
                && width > 0
                && width <= 0xff
                && height > 0
                && height <= 0xff;
    }

    /**
     * Locates the graphics info pointer table as the longest run of consecutive 4-byte words that
     * each point at a valid info record, needing at least 40 entries, then extends its start
     * backwards. Returns -1 unless the entry for playerGraphicsId is itself valid.
     */
    static int findGraphicsInfoTable(byte[] rom, int playerGraphicsId) {
        int bestStart = -1;
        int bestLength = 0;
        for (int start = 0; start <= rom.length - 4; start += 4) {
            if (!validInfoPointer(rom, start)) {
                continue;
            }
            int length = 0;
            while (start + length * 4 <= rom.length - 4 && validInfoPointer(rom, start + length * 4)) {
                length++;
            }
            if (length > bestLength) {
                bestStart = start;
                bestLength = length;
            }
            // Skips past the run just measured; with the loop's own +4 the next start is the first
            // word after the run, so each run is measured once.
            start += Math.max(0, length - 1) * 4;
        }
        if (bestStart < 0 || bestLength < 40) {
            return -1;
        }

        int table = bestStart;
        int zeroRun = 0;
        // Walks back at most 255 words, moving the start to each valid pointer found and
        // tolerating up to four invalid words in a row, so entries whose records fail validInfo do
        // not cut the table short.
        for (int candidate = bestStart - 4, steps = 0; candidate >= 0 && steps < 255; candidate -= 4, steps++) {
            if (validInfoPointer(rom, candidate)) {
                table = candidate;
                zeroRun = 0;
            } else {
                zeroRun++;
                if (zeroRun >= 5) {
                    // The fifth invalid word sits 20 bytes below the last valid one, so this
                    // restores the start to that last valid entry, or to bestStart when none was
                    // found.
                    table = candidate + zeroRun * 4;
                    break;
                }
            }
        }
        // Makes the table start on a valid pointer, never moving past bestStart.
        while (table < bestStart && !validInfoPointer(rom, table)) {
            table += 4;
        }
        return playerGraphicsId * 4 + table <= rom.length - 4 && validInfoPointer(rom, table + playerGraphicsId * 4) ? table : -1;
    }

    private static boolean validInfoPointer(byte[] rom, int pointerAddress) {
        if (pointerAddress < 0 || pointerAddress + 4 > rom.length) {
            return false;
        }
        return validInfo(rom, romOffset(rom, readU32(rom, pointerAddress)));
    }

    /**
     * Checks a 36-byte record: frame width and height must be multiples of 8 from 8 to 64, and the
     * size at +6 must lie between the 4-bit raw size and four times it and be at most 4096. The
     * pointers at +16, +24 and +28 must land inside the ROM. For 16x32 the raw size is 256, so
     * sizes 256 to 1024 pass.
     */
    private static boolean validInfo(byte[] rom, int offset) {
        if (offset < 0 || offset + INFO_BYTES > rom.length) {
            return false;
        }
        int size = readU16(rom, offset + 6);
        int width = readS16(rom, offset + 8);
        int height = readS16(rom, offset + 10);
        int expectedRawBytes = width * height / 2;
        return width >= 8 && width <= 64
                && height >= 8 && height <= 64
                && (width & 7) == 0
                && (height & 7) == 0
                && size >= expectedRawBytes
                && size <= expectedRawBytes * 4
                && size <= MAX_FRAME_BYTES
                && romOffset(rom, readU32(rom, offset + 16)) >= 0
                && romOffset(rom, readU32(rom, offset + 24)) >= 0
                && romOffset(rom, readU32(rom, offset + 28)) >= 0;
    }

    /**
     * Reads up to four frames of one animation: the table holds one pointer per animation, each
     * pointing to 4-byte commands of a signed image index and a flags word. A negative image index
     * ends the list, and an unreadable pointer yields an empty list, which callers treat as
     * failure or skip.
     */
    private static List<Frame> readAnimation(byte[] rom, int animationTable, int animationIndex) {
        List<Frame> frames = new ArrayList<>();
        int animationPointerAddress = animationTable + animationIndex * 4;
        int command = animationPointerAddress <= rom.length - 4
                ? romOffset(rom, readU32(rom, animationPointerAddress))
                : -1;
        for (int guard = 0; command >= 0 && command + 4 <= rom.length && guard < 32; guard++) {
            int imageValue = readS16(rom, command);
            if (imageValue < 0) {
                break;
            }
            int flags = readU16(rom, command + 2);
            // Bit 0x40 of the flags word marks horizontal mirroring and bit 0x80 vertical
            // mirroring.
            frames.add(new Frame(imageValue, (flags & 0x40) != 0, (flags & 0x80) != 0));
            if (frames.size() >= 4) {
                break;
            }
            command += 4;
        }
        return frames;
    }

    /**
     * Decodes one 8-byte image table entry, a data pointer and a 16-bit size, into ARGB pixels.
     * The size must equal expectedBytes exactly, which rejects entries for other frame sizes.
     * Pixels are stored in 8x8 tiles of 32 bytes, tiles ordered row by row across the frame, two
     * pixels per byte.
     */
    private static int[] decodeImage(byte[] rom, int table, int index, int expectedWidth, int expectedHeight, int expectedBytes, int[] palette) {
        int entryOffset = table + index * 8;
        if (entryOffset < 0 || entryOffset + 8 > rom.length) {
            return null;
        }
        int dataOffset = romOffset(rom, readU32(rom, entryOffset));
        int size = readU16(rom, entryOffset + 4);
        if (dataOffset < 0 || size != expectedBytes || dataOffset + size > rom.length) {
            return null;
        }
        int[] pixels = new int[expectedWidth * expectedHeight];
        int tilesWide = expectedWidth / 8;
        for (int y = 0; y < expectedHeight; y++) {
            for (int x = 0; x < expectedWidth; x++) {
                int tile = (y / 8) * tilesWide + (x / 8);
                // Example for a 16-wide frame at x 9, y 10: tile (1 * 2) + 1 = 3, byte 3 * 32 + 2
                // * 4 + 0 = 104, and odd x takes the high nibble.
                int tileByte = tile * 32 + (y & 7) * 4 + (x & 7) / 2;
                int packed = readU8(rom[dataOffset + tileByte]);
                int colorIndex = (x & 1) == 0 ? packed & 0x0f : packed >>> 4;
                // Color index 0 becomes fully transparent 0 whatever the palette holds.
                pixels[y * expectedWidth + x] = colorIndex == 0 ? 0 : palette[colorIndex];
            }
        }
        return pixels;
    }

    /**
     * Finds the palette for a tag by scanning for 8-byte entries made of a data pointer followed
     * by the 16-bit tag, with the 16-bit field at +6 zero. The candidate inside the longest run of
     * such entries wins, and on equal runs the one nearest the graphics info table wins. Only
     * colors 1 to 15 are converted, because decodeImage never reads index 0.
     */
    static int[] findPalette(byte[] rom, int graphicsInfoTable, int paletteTag) {
        PaletteCandidate best = null;
        // tagAddress starts at 4 so the pointer word four bytes earlier is always inside the
        // array.
        for (int tagAddress = 4; tagAddress <= rom.length - 4; tagAddress += 4) {
            if (readU16(rom, tagAddress) != paletteTag) {
                continue;
            }
            int data = romOffset(rom, readU32(rom, tagAddress - 4));
            if (data < 0 || data + 32 > rom.length) {
                continue;
            }
            int tableScore = paletteTableScore(rom, tagAddress - 4);
            if (tableScore == 0) {
                continue;
            }
            PaletteCandidate candidate = new PaletteCandidate(data, Math.abs((tagAddress - 4) - graphicsInfoTable), tableScore);
            if (best == null || candidate.betterThan(best)) {
                best = candidate;
            }
        }
        if (best == null) {
            return null;
        }
        int[] palette = new int[16];
        for (int color = 1; color < 16; color++) {
            palette[color] = gbaColor(readU16(rom, best.data + color * 2));
        }
        return palette;
    }

    /**
     * Applies the same selection as findPalette to every tag referenced by the graphics info table
     * in a single scan, keeping the best candidate per tag.
     */
    private static Map<Integer, int[]> indexPalettes(byte[] rom, int graphicsInfoTable) {
        Set<Integer> wantedTags = graphicsPaletteTags(rom, graphicsInfoTable);
        Map<Integer, PaletteCandidate> bestByTag = new HashMap<>();
        for (int tagAddress = 4; tagAddress <= rom.length - 4; tagAddress += 4) {
            int paletteTag = readU16(rom, tagAddress);
            if (!wantedTags.contains(paletteTag)) {
                continue;
            }
            int data = romOffset(rom, readU32(rom, tagAddress - 4));
            if (data < 0 || data + 32 > rom.length) {
                continue;
            }
            int tableScore = paletteTableScore(rom, tagAddress - 4);
            if (tableScore == 0) {
                continue;
            }
            PaletteCandidate candidate = new PaletteCandidate(data, Math.abs((tagAddress - 4) - graphicsInfoTable), tableScore);
            PaletteCandidate existing = bestByTag.get(paletteTag);
            if (existing == null || candidate.betterThan(existing)) {
                bestByTag.put(paletteTag, candidate);
            }
        }

        Map<Integer, int[]> palettes = new HashMap<>();
        for (Map.Entry<Integer, PaletteCandidate> entry : bestByTag.entrySet()) {
            int[] palette = new int[16];
            for (int color = 1; color < 16; color++) {
                palette[color] = gbaColor(readU16(rom, entry.getValue().data + color * 2));
            }
            palettes.put(entry.getKey(), palette);
        }
        return palettes;
    }

    /**
     * Collects palette tags from valid records for IDs 0 to 511, stopping at the end of the ROM;
     * invalid entries are skipped without ending the scan.
     */
    private static Set<Integer> graphicsPaletteTags(byte[] rom, int graphicsInfoTable) {
        Set<Integer> tags = new HashSet<>();
        for (int id = 0; id < 512; id++) {
            int entryAddress = graphicsInfoTable + id * 4;
            if (entryAddress < 0 || entryAddress > rom.length - 4) {
                break;
            }
            int info = romOffset(rom, readU32(rom, entryAddress));
            if (!validInfo(rom, info)) {
                continue;
            }
            tags.add(readU16(rom, info + 2));
        }
        return tags;
    }

    /**
     * Returns 0 for an invalid entry, otherwise 1 plus the number of consecutive valid 8-byte
     * entries before and after it, up to 32 each way, so at most 65.
     */
    private static int paletteTableScore(byte[] rom, int entryAddress) {
        if (!validPaletteEntry(rom, entryAddress)) {
            return 0;
        }
        int score = 1;
        for (int direction : new int[] { -1, 1 }) {
            for (int index = 1; index <= 32; index++) {
                if (!validPaletteEntry(rom, entryAddress + direction * index * 8)) {
                    break;
                }
                score++;
            }
        }
        return score;
    }

    private static boolean validPaletteEntry(byte[] rom, int entryAddress) {
        if (entryAddress < 0 || entryAddress + 8 > rom.length || readU16(rom, entryAddress + 6) != 0) {
            return false;
        }
        int data = romOffset(rom, readU32(rom, entryAddress));
        return data >= 0 && data + 32 <= rom.length;
    }

    /**
     * Copies every pixel, transparent ones included, into the destination at the origin, reading
     * mirrored source coordinates when a flip flag is set; the caller keeps the frame inside the
     * destination.
     */
    private static void blit(int[] destination, int destinationWidth, int[] source, int sourceWidth, int sourceHeight,
                             int originX, int originY, boolean hFlip, boolean vFlip) {
        for (int y = 0; y < sourceHeight; y++) {
            int sy = vFlip ? sourceHeight - 1 - y : y;
            for (int x = 0; x < sourceWidth; x++) {
                int sx = hFlip ? sourceWidth - 1 - x : x;
                destination[(originY + y) * destinationWidth + originX + x] = source[sy * sourceWidth + sx];
            }
        }
    }

    /**
     * Pointers below ROM_BASE, including 0, and those past the array end map to -1, which every
     * caller treats as invalid.
     */
    private static int romOffset(byte[] rom, long gbaAddress) {
        long offset = gbaAddress - ROM_BASE;
        return offset < 0 || offset >= rom.length ? -1 : (int) offset;
    }

    /**
     * Little-endian; an out-of-range read gives 0, which romOffset then rejects.
     */
    private static long readU32(byte[] bytes, int offset) {
        if (offset < 0 || offset + 4 > bytes.length) {
            return 0;
        }
        return (long) readU8(bytes[offset])
                | ((long) readU8(bytes[offset + 1]) << 8)
                | ((long) readU8(bytes[offset + 2]) << 16)
                | ((long) readU8(bytes[offset + 3]) << 24);
    }

    /**
     * Little-endian; returns 0 when the two bytes are not both inside the array.
     */
    private static int readU16(byte[] bytes, int offset) {
        if (offset < 0 || offset + 2 > bytes.length) {
            return 0;
        }
        return readU8(bytes[offset]) | (readU8(bytes[offset + 1]) << 8);
    }

    private static int readS16(byte[] bytes, int offset) {
        int value = readU16(bytes, offset);
        return value >= 0x8000 ? value - 0x10000 : value;
    }

    /**
     * Expands a 15-bit color with red in the low 5 bits and blue in bits 10 to 14 into opaque
     * ARGB, copying each channel's top 3 bits into its low bits so 31 becomes 255 and 0 stays 0.
     */
    private static int gbaColor(int value) {
        int red = value & 0x1f;
        int green = (value >>> 5) & 0x1f;
        int blue = (value >>> 10) & 0x1f;
        red = (red << 3) | (red >>> 2);
        green = (green << 3) | (green >>> 2);
        blue = (blue << 3) | (blue >>> 2);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private static int readU8(byte value) {
        return value & 0xff;
    }

    /**
     * One animation command: the index into the image table plus the mirroring flags.
     */
    private static final class Frame {
        final int image;
        final boolean hFlip;
        final boolean vFlip;

        Frame(int image, boolean hFlip, boolean vFlip) {
            this.image = image;
            this.hFlip = hFlip;
            this.vFlip = vFlip;
        }
    }

    /**
     * Palette data offset together with its table run score and byte distance from the graphics
     * info table.
     */
    private static final class PaletteCandidate {
        final int data;
        final int distance;
        final int tableScore;

        PaletteCandidate(int data, int distance, int tableScore) {
            this.data = data;
            this.distance = distance;
            this.tableScore = tableScore;
        }

        /**
         * Longer table runs win; distance only decides between equal runs.
         */
        boolean betterThan(PaletteCandidate other) {
            if (tableScore != other.tableScore) {
                return tableScore > other.tableScore;
            }
            return distance < other.distance;
        }
    }

    /**
     * Result of one frame at one screen position: exactly equal pixels, opaque pixels compared,
     * and Manhattan distance from the expected position.
     */
    private static final class Match {
        final int graphicsId;
        final int exact;
        final int opaque;
        final int distance;

        Match(int graphicsId, int exact, int opaque, int distance) {
            this.graphicsId = graphicsId;
            this.exact = exact;
            this.opaque = opaque;
            this.distance = distance;
        }

        float ratio() {
            return opaque == 0 ? 0f : exact / (float) opaque;
        }

        /**
         * Ranks by exact count first, then by exact-to-opaque ratio, then by closeness, so a
         * sprite with more opaque pixels can win on count despite a lower ratio.
         */
        boolean betterThan(Match other) {
            if (exact != other.exact) {
                return exact > other.exact;
            }
            if (Float.compare(ratio(), other.ratio()) != 0) {
                return ratio() > other.ratio();
            }
            return distance < other.distance;
        }
    }
}
