/*
 * Splits an NTRO container in which chunk 14 holds a u32 entry count, chunk 15 holds a 20-byte
 * index record per entry and chunk 16 holds the packed payloads. Each record gives a key at 0, a
 * payload-relative offset at 8, a length at 12 and flags at 16 that must be zero. The entries must
 * tile the payload exactly.
 */
package com.pelririo.nelkano.translation.formats.archive;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class NtroArchiveDecoder implements ResourceDecoder {
    @Override public String id() { return "ntro-resource-archive-v1"; }

    @Override public boolean recognizes(byte[] data) {
        // Bytes 12 to 15 are the first chunk record's type, so only containers whose first chunk
        // is type 14 are accepted.
        return BinaryData.magic(data, 0, "NTRO") && data.length >= 60
                && data[12] == 14 && data[13] == 0 && data[14] == 0 && data[15] == 0;
    }

    @Override public List<Part> decode(byte[] data, int max, TaskMonitor monitor) throws IOException {
        Map<Long, NtroChunks.Chunk> chunks = NtroChunks.read(data);
        NtroChunks.Chunk countChunk = chunks.get(14L);
        NtroChunks.Chunk indexChunk = chunks.get(15L);
        NtroChunks.Chunk payloadChunk = chunks.get(16L);
        if (countChunk == null || countChunk.length != 4 || indexChunk == null || payloadChunk == null) {
            throw new IOException("Missing NTRO archive chunks");
        }
        int count = BinaryData.integer(data, countChunk.offset);
        // The index chunk length must be exactly 20 bytes per entry.
        if (count < 1 || count > 8192 || (long) count * 20 != indexChunk.length) {
            throw new IOException("NTRO index size");
        }
        // The budget is checked once against the whole payload, which the entries must cover
        // exactly.
        if (payloadChunk.length > max) throw new IOException("NTRO expansion limit");
        List<Part> result = new ArrayList<>();
        int expected = 0;
        for (int i = 0; i < count; i++) {
            monitor.check();
            int record = indexChunk.offset + i * 20;
            int offset = BinaryData.integer(data, record + 8);
            int length = BinaryData.integer(data, record + 12);
            if (offset != expected || length <= 0 || length > payloadChunk.length - offset
                    || BinaryData.u32(data, record + 16) != 0) {
                throw new IOException("NTRO resource bounds/flags");
            }
            // Parts carry absolute file offsets and are named from the entry index and the key in
            // hex.
            int absolute = payloadChunk.offset + offset;
            result.add(new Part("entry-" + i + "-"
                    + Long.toHexString(BinaryData.u32(data, record)) + ".bin",
                    absolute, Arrays.copyOfRange(data, absolute, absolute + length)));
            expected = offset + length;
        }
        if (expected != payloadChunk.length) throw new IOException("Unindexed NTRO payload");
        return result;
    }

    @Override public boolean hasDefinitiveSignature() { return false; }
}
