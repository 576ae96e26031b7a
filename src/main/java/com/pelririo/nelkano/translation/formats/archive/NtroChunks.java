/*
 * Parses and rebuilds NTRO containers: an "NTRO" magic, the total length, a chunk count and
 * 12-byte records of type, length and offset, followed by the chunks in record order with no gaps.
 * read maps each type to its chunk in file order. replace relies on that order to rewrite each
 * record in place while it writes the new payloads, then re-reads its own output.
 */
package com.pelririo.nelkano.translation.formats.archive;

import com.pelririo.nelkano.translation.BinaryData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NtroChunks {
    private NtroChunks() {}

    public static final class Chunk {
        public final int offset;
        public final int length;

        Chunk(int offset, int length) { this.offset = offset; this.length = length; }
    }

    public static Map<Long, Chunk> read(byte[] data) throws IOException {
        if (!BinaryData.magic(data, 0, "NTRO") || BinaryData.integer(data, 4) != data.length) {
            throw new IOException("Invalid NTRO size");
        }
        int count = BinaryData.integer(data, 8);
        // At most 64 chunks are allowed, and the record table must fit in the file.
        if (count < 1 || count > 64 || 12L + (long) count * 12 > data.length) {
            throw new IOException("Invalid NTRO count");
        }
        Map<Long, Chunk> result = new LinkedHashMap<>();
        int expected = 12 + count * 12;
        for (int i = 0; i < count; i++) {
            int record = 12 + i * 12;
            int length = BinaryData.integer(data, record + 4);
            int offset = BinaryData.integer(data, record + 8);
            BinaryData.range(data, offset, length);
            // Each chunk must start where the previous one ended, so with 2 chunks the first
            // starts at 12 + 24 = 36.
            if (offset != expected || result.put(BinaryData.u32(data, record), new Chunk(offset, length)) != null) {
                throw new IOException("NTRO gap, overlap or duplicate type");
            }
            expected = offset + length;
        }
        if (expected != data.length) throw new IOException("NTRO trailing data");
        return result;
    }

    public static byte[] replace(byte[] data, Map<Long, byte[]> replacements) throws IOException {
        Map<Long, Chunk> chunks = read(data);
        if (!chunks.keySet().containsAll(replacements.keySet())) throw new IOException("Unknown NTRO replacement");
        byte[] header = Arrays.copyOf(data, 12 + chunks.size() * 12);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(header);
        int index = 0;
        for (Map.Entry<Long, Chunk> chunk : chunks.entrySet()) {
            Chunk old = chunk.getValue();
            byte[] payload = replacements.get(chunk.getKey());
            // Types without a replacement keep their original bytes.
            if (payload == null) {
                payload = Arrays.copyOfRange(data, old.offset, old.offset + old.length);
            }
            int record = 12 + index * 12;
            put(header, record + 4, payload.length);
            // result.size() already includes the header written first, so offsets are absolute
            // even though the header is patched only at the end.
            put(header, record + 8, result.size());
            result.write(payload);
            index++;
        }
        byte[] output = result.toByteArray();
        put(header, 4, output.length);
        System.arraycopy(header, 0, output, 0, header.length);
        // read re-validates the rebuilt container before it is returned.
        read(output);
        return output;
    }

    private static void put(byte[] data, int offset, int value) {
        // Writes value as four little-endian bytes.
        for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >>> (8 * i));
    }
}
