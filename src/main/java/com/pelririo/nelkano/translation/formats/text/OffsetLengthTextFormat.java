/*
 * Reads a table of 8-byte offset/length records followed directly by a string pool. The table's
 * size is not stored; it is found by growing the known pool extent until table plus pool cover the
 * file exactly. A second pass requires each string to end in a single NUL at its last byte and
 * turns the nonempty ones into units. Records may overlap, so the total decoded length is capped.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Offset+length records pointing to compact, contiguous in-file strings. */
public final class OffsetLengthTextFormat implements TextFormat {
    @Override
    public String id() {
        return "relative-offset-length-pool-v1";
    }

    @Override
    public boolean recognizes(String fileName, byte[] bytes) {
        try {
            // The first record must have offset 0 and a length from 1 to 65536, and the second
            // record's offset must not exceed that length.
            return bytes.length >= 20 && BinaryData.u32(bytes, 0) == 0
                    && BinaryData.u32(bytes, 4) > 0 && BinaryData.u32(bytes, 4) <= 65_536
                    && BinaryData.u32(bytes, 8) <= BinaryData.u32(bytes, 4);
        } catch (IOException invalid) {
            return false;
        }
    }

    @Override
    public Document read(byte[] bytes) throws IOException {
        long poolBytesLong = 0;
        int count = 0;
        // Each offset must lie within the extent already seen, which keeps the pool contiguous.
        // Example: a 24-byte file with records (0,4) and (4,4) reaches extent 8, then 16 + 8 = 24
        // stops the loop with count 2.
        while (count * 8L + poolBytesLong < bytes.length) {
            int record = count * 8;
            int offset = BinaryData.integer(bytes, record), length = BinaryData.integer(bytes, record + 4);
            if (count >= 100_000 || offset < 0 || offset > poolBytesLong || length < 1
                    || length > 65_536 || (long) offset + length > bytes.length) throw new IOException("Offset/length pool bounds");
            poolBytesLong = Math.max(poolBytesLong, offset + length);
            count++;
        }
        int tableBytes = count * 8;
        if (count < 2 || tableBytes + poolBytesLong != bytes.length) throw new IOException("Offset/length pool extent mismatch");
        List<TextUnit> units = new ArrayList<>();
        long logicalBytes = 0;
        for (int i = 0; i < count; i++) {
            int record = i * 8, offset = BinaryData.integer(bytes, record), length = BinaryData.integer(bytes, record + 4);
            // Offsets are relative to the end of the table, and end is the string's last byte.
            int start = offset + tableBytes, end = start + length - 1;
            // The first NUL found from start must be at end, which rules out a NUL embedded inside
            // the string.
            if (bytes[end] != 0 || StructuredTextSupport.terminator(bytes, start, end + 1, 1) != end)
                throw new IOException("Offset/length string terminator");
            logicalBytes += length;
            // Records may point at the same bytes, so the summed lengths are capped at 32 MiB.
            if (logicalBytes > 32L * 1024 * 1024) throw new IOException("Offset/length alias budget");
            // A length-1 record holds only the NUL, so it yields no unit but still counts toward
            // the budget and the indices.
            if (end > start) units.add(StructuredTextSupport.string(bytes, start, end, null, "entry:" + i,
                    "Offset/length pool entry; semantic role unverified", "und"));
        }
        return StructuredTextSupport.document(bytes, units);
    }

    @Override
    public boolean hasDefinitiveSignature() {
        return false;
    }
}
