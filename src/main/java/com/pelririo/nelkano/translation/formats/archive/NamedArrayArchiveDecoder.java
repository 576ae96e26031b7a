/*
 * Unpacks an archive made of a u32 count, a u32 name-block size, the concatenated ASCII names,
 * five parallel u32 arrays of count entries (name length, data offset, name offset, stored size,
 * decoded size) and then the payloads in order. decode requires names and payloads to be consumed
 * consecutively with nothing left over. It verifies that each zlib-compressed entry expands to its
 * declared size, but returns the stored bytes unchanged.
 */
package com.pelririo.nelkano.translation.formats.archive;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.formats.compression.ZlibDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NamedArrayArchiveDecoder implements ResourceDecoder {
    @Override public String id() { return "named-array-archive-v1"; }

    @Override public boolean recognizes(byte[] data) {
        try {
            long count = BinaryData.u32(data, 0);
            long nameSize = BinaryData.u32(data, 4);
            // Each name takes 1 to 512 bytes, which bounds the name block between count and 512
            // times count.
            if (count <= 0 || count > 65535 || nameSize < count || nameSize > 512 * count) return false;
            long nameOffset = 8 + nameSize;
            long dataOffset = nameOffset + 20 * count;
            if (dataOffset > data.length) return false;
            // Element 0 of the offset array must point just past the index; for example, count 2
            // and name size 10 give 8 + 10 + 2*20 = 58.
            return BinaryData.u32(data, (int) (nameOffset + count * 4)) == dataOffset;
        } catch (IOException ignore) { return false; }
    }

    @Override public List<Part> decode(byte[] data, int max, TaskMonitor monitor) throws IOException {
        if (!recognizes(data)) throw new IOException("Not named array archive");
        int count = BinaryData.integer(data, 0);
        int nameSize = BinaryData.integer(data, 4);
        // The index arrays follow the name block.
        int indexStart = 8 + nameSize;
        int dataStart = indexStart + count * 20;
        List<Part> result = new ArrayList<>();
        long expanded = 0;
        int nameCursor = 0;
        for (int i = 0; i < count; i++) {
            monitor.check();
            int length = BinaryData.integer(data, indexStart + i * 4);
            int offset = BinaryData.integer(data, indexStart + count * 4 + i * 4);
            int childNameOffset = BinaryData.integer(data, indexStart + count * 8 + i * 4);
            long rawStored = BinaryData.u32(data, indexStart + count * 12 + i * 4);
            int decodedLength = BinaryData.integer(data, indexStart + count * 16 + i * 4);
            // A stored size of 0xffffffff marks an uncompressed entry whose stored size equals its
            // decoded size.
            int storedLength = (int) (rawStored == 0xffffffffL ? decodedLength : rawStored);
            if (storedLength < 0 || length < 1 || length > 512 || childNameOffset != nameCursor
                    || length > nameSize - nameCursor || offset != dataStart) {
                throw new IOException("Archive index bounds");
            }
            BinaryData.range(data, offset, storedLength);
            String name = new String(data, 8 + childNameOffset, length, StandardCharsets.US_ASCII);
            if (!name.matches("[ -~]+")) throw new IOException("Archive name encoding");
            // Taking the larger of the two sizes charges the budget for whichever is bigger, the
            // compressed or the expanded form.
            expanded += Math.max(storedLength, decodedLength);
            if (expanded > max) throw new IOException("Archive expansion limit");
            dataStart += storedLength;
            byte[] resource = Arrays.copyOfRange(data, offset, offset + storedLength);
            // Compressed entries are fully inflated, with the decoded size as the limit, only to
            // confirm that size; the Part keeps the compressed bytes.
            if (rawStored != 0xffffffffL) {
                if (!new ZlibDecoder().recognizes(resource)) throw new IOException("Unsupported archive compression");
                if (new ZlibDecoder().decode(resource, decodedLength, monitor).get(0).bytes.length != decodedLength) {
                    throw new IOException("Archive expanded size mismatch");
                }
            }
            result.add(new Part(name, offset, resource));
            nameCursor += length;
        }
        if (dataStart != data.length || nameCursor != nameSize) throw new IOException("Archive trailing data");
        return result;
    }

    @Override public boolean hasDefinitiveSignature() { return false; }
}
