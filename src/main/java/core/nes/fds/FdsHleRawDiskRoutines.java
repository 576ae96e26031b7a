/*
 * Serves the BIOS low-level disk entry points from a raw block cursor over the disk image. handle
 * maps each entry address to a cursor call and returns the new A, Y and status with a cycle count.
 * The dispatcher checks handles first and then calls handle after syncing the cursor's side. Y
 * passes through unchanged on every path.
 */
package core.nes.fds;

public final class FdsHleRawDiskRoutines {

    public static final int CHECK_BLOCK_TYPE = 0xE68F;
    public static final int END_OF_BLOCK_READ = 0xE706;
    public static final int GET_NUM_FILES = 0xE484;
    public static final int SKIP_FILES = 0xE4DA;
    public static final int SKIP_FILES_INTERNAL = 0xE4DC;
    public static final int START_XFER = 0xE6E3;
    public static final int STOP_MOTOR = 0xE685;
    public static final int WAIT_FOR_DRIVE_READY = 0xE64D;
    public static final int XFER_BYTE = 0xE7A3;
    public static final int XFER_BYTE_WITH_MORE_FLAG = 0xE7A7;
    public static final int XFER_DONE = 0xE778;
    public static final int XFER_FIRST_BYTE = 0xE794;

    private static final int ERROR_NONE = 0x00;
    private static final int ERROR_DISK = 0x40;

    private final FdsRawBlockCursor cursor;

    /**
     * The cursor keeps the head position and side across calls, so this object must be reused for
     * one drive's sessions.
     */
    public FdsHleRawDiskRoutines(FdsDiskImage image) {
        this.cursor = new FdsRawBlockCursor(image);
    }

    public void selectSide(int sideIndex) {
        cursor.selectSide(sideIndex);
    }

    public Result handle(int entryAddress, int accumulator, int yRegister, int status) {
        // This switch and the one in handles must list the same addresses. An address listed only
        // here would never be reached through the dispatcher.
        switch (entryAddress & 0xFFFF) {
            case WAIT_FOR_DRIVE_READY:
            case STOP_MOTOR:
            case XFER_DONE:
                // Drive readiness, the motor and transfer completion have no state here, so these
                // entries report A = 0 with carry clear.
                return success(ERROR_NONE, yRegister, status);
            case START_XFER:
                cursor.resetHead();
                return success(ERROR_NONE, yRegister, status);
            case END_OF_BLOCK_READ:
                cursor.finishActiveBlock();
                return success(ERROR_NONE, yRegister, status);
            case GET_NUM_FILES:
                return readFileAmount(yRegister, status);
            case SKIP_FILES:
            case SKIP_FILES_INTERNAL:
                return skipFiles(accumulator, yRegister, status);
            case CHECK_BLOCK_TYPE:
                return checkBlockType(accumulator, yRegister, status);
            case XFER_FIRST_BYTE:
                // XFER_FIRST_BYTE and XFER_BYTE behave identically. Only the more-flag entry asks
                // the cursor to write to status.
                return transferByte(yRegister, status, false);
            case XFER_BYTE_WITH_MORE_FLAG:
                return transferByte(yRegister, status, true);
            case XFER_BYTE:
                return transferByte(yRegister, status, false);
            default:
                return Result.unhandled();
        }
    }

    private Result readFileAmount(int yRegister, int status) {
        int files = cursor.readFileAmount();
        if (files < 0) {
            return failure(yRegister, status);
        }
        return success(files, yRegister, status);
    }

    private Result skipFiles(int requestedSkips, int yRegister, int status) {
        if (!cursor.skipFiles(requestedSkips)) {
            return failure(yRegister, status);
        }
        return success(ERROR_NONE, yRegister, status);
    }

    private Result checkBlockType(int expectedBlock, int yRegister, int status) {
        if (!cursor.checkBlockType(expectedBlock)) {
            return failure(yRegister, status);
        }
        return success(ERROR_NONE, yRegister, status);
    }

    private Result transferByte(int yRegister, int status, boolean writesToStatus) {
        FdsRawBlockCursor.Transfer transfer = cursor.transferByte(writesToStatus);
        if (!transfer.valid()) {
            return failure(yRegister, status);
        }
        // The cursor's more-data flag is reported through the carry bit, and the byte is returned
        // in A.
        return new Result(true, transfer.value(), yRegister,
                updateStatus(status, transfer.value(), transfer.moreData()), ERROR_DISK);
    }

    private static Result success(int accumulator, int yRegister, int status) {
        return new Result(true, accumulator, yRegister,
                updateStatus(status, accumulator, false), ERROR_DISK);
    }

    /**
     * Failure returns A = $40 with carry set. Because $40 has bit 7 clear and is nonzero, N and Z
     * are clear as well.
     */
    private static Result failure(int yRegister, int status) {
        return new Result(true, ERROR_DISK, yRegister,
                updateStatus(status, ERROR_DISK, true), ERROR_DISK);
    }

    /**
     * Clears N, Z and C, always sets bit 5, then sets C on request and derives Z and N from A. For
     * example, status $24 with value $9A and carry requested becomes $A5.
     */
    private static int updateStatus(int status, int accumulator, boolean diskError) {
        int value = accumulator & 0xFF;
        int updated = status & ~0x83;
        updated |= 0x20;
        if (diskError) {
            updated |= 0x01;
        }
        if (value == 0) {
            updated |= 0x02;
        }
        if ((value & 0x80) != 0) {
            updated |= 0x80;
        }
        return updated & 0xFF;
    }

    public boolean handles(int entryAddress) {
        switch (entryAddress & 0xFFFF) {
            case WAIT_FOR_DRIVE_READY:
            case STOP_MOTOR:
            case XFER_DONE:
            case START_XFER:
            case END_OF_BLOCK_READ:
            case GET_NUM_FILES:
            case SKIP_FILES:
            case SKIP_FILES_INTERNAL:
            case CHECK_BLOCK_TYPE:
            case XFER_FIRST_BYTE:
            case XFER_BYTE_WITH_MORE_FLAG:
            case XFER_BYTE:
                return true;
            default:
                return false;
        }
    }

    public static final class Result {

        private final boolean handled;
        private final int accumulator;
        private final int yRegister;
        private final int status;
        private final int cycles;

        private Result(boolean handled, int accumulator, int yRegister, int status, int cycles) {
            this.handled = handled;
            this.accumulator = accumulator & 0xFF;
            this.yRegister = yRegister & 0xFF;
            this.status = status & 0xFF;
            // Every handled entry reports 64 cycles, because the constant $40 is passed here. An
            // unhandled result reports 0.
            this.cycles = cycles;
        }

        private static Result unhandled() {
            return new Result(false, 0, 0, 0, 0);
        }

        public boolean handled() {
            return handled;
        }

        public int a() {
            return accumulator;
        }

        public int y() {
            return yRegister;
        }

        public int status() {
            return status;
        }

        public int cycles() {
            return cycles;
        }
    }
}
