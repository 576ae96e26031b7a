/*
 * Pulls the emulator's EWRAM and IWRAM out of native memory and hands both to the shared migration
 * service as an import. The long baseAddr is passed unchanged to GbaMemoryReader, and each GBA
 * region is addressed by its bus base plus an offset. EWRAM goes through a chunked reader that
 * yields null if any read comes back short.
 */
package com.pelririo.nelkanoandroid.migration;

import com.pelririo.nelkano.migration.Gen3MigrationContext;
import com.pelririo.nelkano.migration.NelkanoMigrationService;
import com.pelririo.nelkanoandroid.GbaMemoryReader;

public final class NelkanoAndroidMemoryAdapter {
    private static final int EWRAM_BASE = 0x02000000;
    private static final int IWRAM_BASE = 0x03000000;

    private NelkanoAndroidMemoryAdapter() {}

    public static NelkanoMigrationService.ImportResult importFromGba(long baseAddr, String outputFamily) {
        return importFromGba(baseAddr, Gen3MigrationContext.family(outputFamily));
    }

    public static NelkanoMigrationService.ImportResult importFromGba(
            long baseAddr, Gen3MigrationContext migrationContext) {
        // IWRAM, 0x8000 bytes (32 KiB), is read in a single call with no length check, while EWRAM
        // may arrive here as null.
        return NelkanoMigrationService.importFromGba(
                readEwram(baseAddr),
                GbaMemoryReader.read(baseAddr, IWRAM_BASE, 0x8000),
                migrationContext
        );
    }

    public static byte[] readEwram(long baseAddr) {
        // 0x40000 bytes is 256 KiB, so readInChunks makes four 64 KiB reads at offsets 0, 0x10000,
        // 0x20000 and 0x30000.
        return readInChunks(baseAddr, EWRAM_BASE, 0x40000);
    }

    /** Reads the region in 64 KiB pieces; returns null if any piece comes back short. */
    private static byte[] readInChunks(long baseAddr, int gbaBase, int size) {
        final byte[] out = new byte[size];
        final int chunk = 64 * 1024;
        for (int offset = 0; offset < out.length; offset += chunk) {
            final int length = Math.min(chunk, out.length - offset);
            final byte[] part = GbaMemoryReader.read(baseAddr, gbaBase + offset, length);
            if (part == null || part.length != length) return null;
            System.arraycopy(part, 0, out, offset, part.length);
        }
        return out;
    }
}
