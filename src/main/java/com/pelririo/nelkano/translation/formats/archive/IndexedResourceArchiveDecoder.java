/*
 * Splits a headerless archive made of a u32 entry count, then 12-byte key, offset and length
 * records, then the payloads packed back to back. recognizes tests only header arithmetic. decode
 * re-runs that test and walks the records, requiring each payload to start where the previous one
 * ended and the last one to end exactly at the end of the file.
 */
package com.pelririo.nelkano.translation.formats.archive;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class IndexedResourceArchiveDecoder implements ResourceDecoder {
    @Override public String id() { return "key-offset-length-archive-v1"; }

    @Override public boolean recognizes(byte[] data) {
        try {
            long count = BinaryData.u32(data, 0);
            // With 2 entries the table ends at 4 + 2*12 = 28, so the first record's offset at byte
            // 8 must be 28 and the file must be longer than 28 bytes.
            return count >= 1 && count <= 8192 && 4 + count * 12 < data.length
                    && BinaryData.u32(data, 8) == 4 + count * 12;
        } catch (IOException ignore) { return false; }
    }

    @Override public List<Part> decode(byte[] data, int max, TaskMonitor monitor) throws IOException {
        if (!recognizes(data)) throw new IOException("Not indexed archive");
        int count = BinaryData.integer(data, 0);
        int expected = 4 + count * 12;
        List<Part> result = new ArrayList<>();
        long expanded = 0;
        for (int i = 0; i < count; i++) {
            monitor.check();
            // Each 12-byte record after the count holds key, offset and length.
            int offset = BinaryData.integer(data, i * 12 + 8);
            int length = BinaryData.integer(data, i * 12 + 12);
            if (offset != expected || length < 1) throw new IOException("Indexed archive gap or overlap");
            BinaryData.range(data, offset, length);
            expanded += length;
            // The budget counts the total payload bytes copied across all entries, not the size of
            // each entry.
            if (expanded > max) throw new IOException("Indexed archive expansion limit");
            expected += length;
            // Names are built from the entry index and the record's key in hex.
            result.add(new Part("entry-" + i + "-"
                    + Long.toHexString(BinaryData.u32(data, i * 12 + 4)) + ".bin",
                    offset, Arrays.copyOfRange(data, offset, offset + length)));
        }
        if (expected != data.length) throw new IOException("Indexed archive trailing data");
        return result;
    }

    /**
     * Recognition relies only on header arithmetic, not on a magic tag.
     */
    @Override public boolean hasDefinitiveSignature() { return false; }
}
