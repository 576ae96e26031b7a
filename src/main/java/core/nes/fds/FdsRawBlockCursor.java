package core.nes.fds;

/**
 * A read head over the blocks of one side, for the low-level disk routines: block type checks,
 * byte transfers inside the active block, file counting and skipping. Positions are in the
 * gapless .fds layout.
 */
public final class FdsRawBlockCursor {
    private final FdsDiskImage image;
    private byte[] side;
    private int position;
    private int activeBlockEnd = -1;

    public FdsRawBlockCursor(FdsDiskImage image) {
        if (image == null) {
            throw new IllegalArgumentException("Imagen FDS requerida");
        }
        this.image = image;
        selectSide(0);
    }

    /**
     * Moves to another side (an index past the image is ignored) with the head at its start.
     */
    public void selectSide(int sideIndex) {
        if (sideIndex < 0 || sideIndex >= image.sideCount()) {
            return;
        }
        side = image.side(sideIndex);
        resetHead();
    }

    public void resetHead() {
        position = 0;
        activeBlockEnd = -1;
    }

    public int position() {
        return position;
    }

    /**
     * True when the next block has the expected type; the head then enters it.
     */
    public boolean checkBlockType(int expectedBlock) {
        int type = byteAt(position);
        if (type != (expectedBlock & 0xFF) || type < 1 || type > 4) {
            return false;
        }
        activeBlockEnd = position + blockLength(position);
        position++;
        return true;
    }

    /**
     * The next byte of the active block; with writesToStatus it also tells whether more bytes of
     * the block follow. No active block, or the end of the side, gives an invalid transfer.
     */
    public Transfer transferByte(boolean writesToStatus) {
        if (activeBlockEnd < 0 || position >= side.length) {
            return Transfer.INVALID;
        }
        int value = byteAt(position++);
        return new Transfer(true, value, writesToStatus && position < activeBlockEnd);
    }

    /**
     * Skips what is left of the active block.
     */
    public void finishActiveBlock() {
        if (activeBlockEnd >= 0) {
            position = Math.min(side.length, activeBlockEnd);
        }
        activeBlockEnd = -1;
    }

    /**
     * Reads the file amount block (skipping the disk header when the head is at the start) and
     * leaves the head on the first file; -1 when it is not there.
     */
    public int readFileAmount() {
        if (position == 0 && byteAt(0) == 0x01) {
            position = FdsDiskCatalog.HEADER_BLOCK_SIZE;
        }
        if (byteAt(position) != 0x02) {
            return -1;
        }
        int files = byteAt(position + 1);
        position += 2;
        activeBlockEnd = -1;
        return files;
    }

    /**
     * Skips count files (header and data blocks); false when a block is missing.
     */
    public boolean skipFiles(int count) {
        for (int file = 0; file < (count & 0xFF); file++) {
            if (byteAt(position) != 0x03) {
                return false;
            }
            int dataBlock = position + FdsDiskCatalog.FILE_HEADER_SIZE;
            if (byteAt(dataBlock) != 0x04) {
                return false;
            }
            position = dataBlock + blockLength(dataBlock);
        }
        activeBlockEnd = -1;
        return true;
    }

    private int blockLength(int blockStart) {
        return switch (byteAt(blockStart)) {
            case 1 -> FdsDiskCatalog.HEADER_BLOCK_SIZE;
            case 2 -> 2;
            case 3 -> FdsDiskCatalog.FILE_HEADER_SIZE;
            // A data block's size comes from the file header just before it.
            default -> 1 + (byteAt(blockStart - 3) | (byteAt(blockStart - 2) << 8));
        };
    }

    private int byteAt(int index) {
        return index >= 0 && index < side.length ? side[index] & 0xFF : 0;
    }

    /**
     * One transferred byte: whether it was read, its value, and whether the block goes on.
     */
    public static final class Transfer {
        static final Transfer INVALID = new Transfer(false, 0, false);

        private final boolean valid;
        private final int value;
        private final boolean moreData;

        Transfer(boolean valid, int value, boolean moreData) {
            this.valid = valid;
            this.value = value & 0xFF;
            this.moreData = moreData;
        }

        public boolean valid() {
            return valid;
        }

        public int value() {
            return value;
        }

        public boolean moreData() {
            return moreData;
        }
    }
}
