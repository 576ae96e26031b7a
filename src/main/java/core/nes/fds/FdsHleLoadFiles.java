/*
 * Performs the BIOS load-files call at a high level. It reads two inline pointers, picks a catalog
 * side for the disk ID found in CPU memory, and gathers the requested file IDs. It then loads only
 * the declared matching files through a filtering target. The Result carries the error code for A,
 * the loaded count for Y, and the chosen side index.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.List;

public final class FdsHleLoadFiles {

    public static final int ROUTINE_ADDRESS = 0xE1F8;
    public static final int INLINE_ARGUMENT_BYTES = 4;

    private static final int ERROR_NONE = 0;
    private static final int ERROR_NOT_ALL_LOADED = 64;
    private static final int FILE_LIST_END = 0xFF;
    private static final int MAX_FILE_LIST_IDS = 20;

    private final FdsDiskCatalog catalog;

    public FdsHleLoadFiles(FdsDiskCatalog catalog) {
        if (catalog == null) {
            throw new IllegalArgumentException("Catalogo FDS requerido");
        }
        this.catalog = catalog;
    }

    public Result loadFromInlineArguments(int inlineArgumentAddress, FdsHleMemory memory) {
        if (memory == null) {
            throw new IllegalArgumentException("Memoria FDS HLE requerida");
        }
        // The inline arguments are two little-endian pointers, first to the disk ID and then to
        // the file ID list. This is why the dispatcher skips INLINE_ARGUMENT_BYTES = 4.
        int diskIdAddress = read16(memory, inlineArgumentAddress);
        int fileListAddress = read16(memory, inlineArgumentAddress + 2);
        FdsDiskId currentId = FdsDiskId.fromMemory(memory, diskIdAddress);
        FdsDiskSideCatalog side = selectSide(currentId);
        // If no side is found, the result is error 64 with a loaded count of 0 and side index -1.
        if (side == null) {
            return Result.error(ERROR_NOT_ALL_LOADED);
        }

        boolean[] requested = readRequestedFileIds(side, memory, fileListAddress);
        List<FdsDiskFileEntry> selectedFiles = new ArrayList<>();
        // The declared array marks IDs that actually exist on the side. It is compared with the
        // requested array below, so a requested ID that is absent from the side makes the result
        // error 64.
        boolean[] declared = new boolean[256];
        for (FdsDiskFileEntry file : side.files()) {
            int id = file.fileId() & 0xFF;
            if (!file.isDeclared() || !requested[id]) {
                continue;
            }
            selectedFiles.add(file);
            declared[id] = true;
        }

        FdsDiskSideCatalog requestedSide = new FdsDiskSideCatalog(
                side.sideIndex(),
                side.bootReadFileCode(),
                side.diskId(),
                selectedFiles.size(),
                selectedFiles,
                0);
        // CPU writes are filtered, so loaded data never reaches zero page, the stack or hardware
        // registers.
        FdsDiskLoadReport report = FdsDiskFileLoader.loadDeclaredFiles(
                requestedSide, FdsHleFileLoadTarget.sideEffectFree(memory));

        // Success also requires the loader to skip no unsupported file. If the request matches no
        // files at all, for example a boot request on a side with no declared IDs up to the boot
        // code, the result is success with 0 loaded.
        boolean allRequestedLoaded = allRequestedIdsMatched(requested, declared)
                && report.skippedUnsupportedFileCount() == 0;
        return new Result(
                allRequestedLoaded ? ERROR_NONE : ERROR_NOT_ALL_LOADED,
                report.loadedFileCount(),
                side.sideIndex());
    }

    /**
     * Prefers the first side whose disk ID matches. Otherwise it falls back to the side number in
     * the ID read from memory, with $FF treated as side 0, and returns null when that number is
     * past the last side.
     */
    private FdsDiskSideCatalog selectSide(FdsDiskId currentId) {
        for (FdsDiskSideCatalog side : catalog.sides()) {
            if (side.diskId().matches(currentId)) {
                return side;
            }
        }

        int sideNumber = currentId.sideNumber();
        if (sideNumber == 0xFF) {
            sideNumber = 0;
        }
        if (sideNumber < catalog.sides().size()) {
            return catalog.sides().get(sideNumber);
        }
        return null;
    }

    /**
     * Reads at most 20 IDs and stops at the first $FF. Without a terminator, only the first 20
     * bytes count. Duplicate IDs simply mark the same slot. A list that starts with $FF selects
     * the boot files instead.
     */
    private static boolean[] readRequestedFileIds(FdsDiskSideCatalog side,
                                                  FdsHleMemory memory,
                                                  int fileListAddress) {
        boolean[] requested = new boolean[256];
        for (int index = 0; index < MAX_FILE_LIST_IDS; index++) {
            int value = memory.readCpu(fileListAddress + index) & 0xFF;
            if (value == FILE_LIST_END) {
                if (index == 0) {
                    markBootFiles(side, requested);
                }
                break;
            }
            requested[value] = true;
        }
        return requested;
    }

    /**
     * Boot files are the declared files whose ID is at most the side's boot read file code. For
     * example, code 2 selects IDs 0, 1 and 2 when they are present.
     */
    private static void markBootFiles(FdsDiskSideCatalog side, boolean[] requested) {
        int bootMax = side.bootReadFileCode();
        for (FdsDiskFileEntry file : side.files()) {
            int id = file.fileId() & 0xFF;
            if (file.isDeclared() && id <= bootMax) {
                requested[id] = true;
            }
        }
    }

    private static boolean allRequestedIdsMatched(boolean[] requested, boolean[] declared) {
        for (int id = 0; id < requested.length; id++) {
            if (requested[id] && !declared[id]) {
                return false;
            }
        }
        return true;
    }

    private static int read16(FdsHleMemory memory, int address) {
        int low = memory.readCpu(address);
        return memory.readCpu(address + 1) << 8 | low;
    }

    public static final class Result {
        private final int errorCode;
        private final int loadedFileCount;
        private final int selectedSideIndex;

        private Result(int errorCode, int loadedFileCount, int selectedSideIndex) {
            // The code and count are cut to 8 bits for the registers, so 300 loaded files would
            // report 44. The side index is left unmasked so that -1 survives.
            this.errorCode = errorCode & 0xFF;
            this.loadedFileCount = loadedFileCount & 0xFF;
            this.selectedSideIndex = selectedSideIndex;
        }

        static Result error(int errorCode) {
            return new Result(errorCode, 0, -1);
        }

        public int errorCode() {
            return errorCode;
        }

        public int loadedFileCount() {
            return loadedFileCount;
        }

        public int selectedSideIndex() {
            return selectedSideIndex;
        }
    }
}
