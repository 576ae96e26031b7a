package core.nes.fds;

/**
 * What a load of declared files did: files written and files skipped for an unknown type.
 */
public final class FdsDiskLoadReport {
    private final int loadedFileCount;
    private final int skippedUnsupportedFileCount;

    public FdsDiskLoadReport(int loadedFileCount, int skippedUnsupportedFileCount) {
        this.loadedFileCount = loadedFileCount;
        this.skippedUnsupportedFileCount = skippedUnsupportedFileCount;
    }

    public int loadedFileCount() {
        return loadedFileCount;
    }

    public int skippedUnsupportedFileCount() {
        return skippedUnsupportedFileCount;
    }
}
