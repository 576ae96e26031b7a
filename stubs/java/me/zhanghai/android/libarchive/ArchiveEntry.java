/*
 * Answers entry queries from Archive's entry table; an unknown or already replaced handle gives
 * null, 0 or false.
 */
package me.zhanghai.android.libarchive;

/**
 * STAND-IN for libarchive-android's ArchiveEntry: the entry handles returned by
 * {@link Archive#readNextHeader(long)}, read through the same static accessors.
 */
public final class ArchiveEntry {
    /** libarchive's AE_IFREG and AE_IFDIR. */
    static final int AE_IFREG = 0100000;
    static final int AE_IFDIR = 0040000;

    private ArchiveEntry() {
    }

    public static String pathnameUtf8(long entry) {
        Archive.Entry value = Archive.entry(entry);
        return value == null ? null : value.name;
    }

    public static byte[] pathname(long entry) {
        Archive.Entry value = Archive.entry(entry);
        return value == null ? null : value.rawName;
    }

    public static int filetype(long entry) {
        Archive.Entry value = Archive.entry(entry);
        return value == null ? 0 : value.directory ? AE_IFDIR : AE_IFREG;
    }

    public static boolean sizeIsSet(long entry) {
        Archive.Entry value = Archive.entry(entry);
        return value != null && value.size >= 0;
    }

    public static long size(long entry) {
        Archive.Entry value = Archive.entry(entry);
        return value == null ? 0 : Math.max(0, value.size);
    }
}
