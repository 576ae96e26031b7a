/*
 * Treats the start of the file as an array of 32-bit pointers. The first pointer also marks where
 * the table ends, since a two-byte zero follows the table and then come UTF-16LE strings. read
 * derives the pointer count from the first pointer, checks each one, and reads up to the next
 * two-byte NUL. Pointers may share strings, so total bytes are capped.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Offset32 table that points to little-endian UTF-16 strings in the same file. */
public final class OffsetUtf16Format implements TextFormat {
    @Override
    public String id() {
        return "offset32-utf16-pool-v1";
    }

    @Override
    public boolean recognizes(String fileName, byte[] bytes) {
        try {
            long first = BinaryData.u32(bytes, 0);
            // For example, first = 10 means two pointers in bytes 0 to 7 and a zero u16 at bytes 8
            // to 9. The limit 80002 allows at most 20000 pointers.
            return first >= 10 && first < bytes.length && first % 4 == 2 && first <= 80_002
                    && BinaryData.u16(bytes, (int) first - 2) == 0;
        } catch (IOException invalid) {
            return false;
        }
    }

    @Override
    public Document read(byte[] bytes) throws IOException {
        if (!recognizes("", bytes)) throw new IOException("Not UTF16 pointer pool");
        // poolOffset is the table length, and count = poolOffset / 4; for example, 10 gives 8,
        // which gives 2.
        int poolOffset = BinaryData.integer(bytes, 0) - 2, count = poolOffset / 4;
        List<TextUnit> units = new ArrayList<>();
        long logicalBytes = 0;
        for (int i = 0; i < count; i++) {
            int pointer = BinaryData.integer(bytes, i * 4);
            // A pointer equal to poolOffset lands on the zero separator and yields an empty
            // string, which is skipped below. Even pointers keep the two-byte units aligned.
            if (pointer < poolOffset || pointer >= bytes.length || (pointer & 1) != 0) throw new IOException("UTF16 pool pointer");
            int end = StructuredTextSupport.terminator(bytes, pointer, bytes.length, 2);
            logicalBytes += end - pointer;
            if (logicalBytes > 32L * 1024 * 1024) throw new IOException("UTF16 alias budget");
            if (end > pointer) {
                units.add(StructuredTextSupport.string(bytes, pointer, end,
                        "UTF-16LE", "entry:" + i, "UTF16 pointer pool entry " + i, "und"));
            }
        }
        return StructuredTextSupport.document(bytes, units);
    }

    @Override
    public boolean hasDefinitiveSignature() {
        return false;
    }
}
