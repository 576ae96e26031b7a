/*
 * Parses an NTRO container whose chunks 0x2800 to 0x2803 hold a string count, one 32-bit ID per
 * string, a 12-byte entry per string and a shared UTF-8 pool. read walks the entries in order and
 * requires each string to start exactly where the previous one's zero-padded slot ended, so the
 * strings account for the whole pool with no gaps or overlaps. Each nonempty string becomes a unit
 * named after its ID. recognizes only inspects the header, so a recognized file can still be
 * rejected by read.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;
import com.pelririo.nelkano.translation.formats.archive.NtroChunks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** NTRO indexed UTF-8 text; runtime font and writing are outside these bytes. */
public final class NtroTextFormat implements TextFormat {
    @Override
    public String id() {
        return "ntro-utf8-string-database-v1";
    }

    @Override
    public boolean recognizes(String fileName, byte[] bytes) {
        // Bytes 12 to 15 must be 00 28 00 00, which as a little-endian 32-bit value is 0x2800.
        return BinaryData.magic(bytes, 0, "NTRO")
                && bytes.length >= 60 && bytes[12] == 0 && bytes[13] == 0x28 && bytes[14] == 0 && bytes[15] == 0;
    }

    @Override
    public Document read(byte[] bytes) throws IOException {
        Map<Long, NtroChunks.Chunk> chunks = NtroChunks.read(bytes);
        NtroChunks.Chunk countChunk = chunks.get(0x2800L), ids = chunks.get(0x2801L);
        NtroChunks.Chunk entries = chunks.get(0x2802L), pool = chunks.get(0x2803L);
        if (countChunk == null || countChunk.length != 4 || ids == null || entries == null || pool == null)
            throw new IOException("Missing NTRO text chunks");
        int count = BinaryData.integer(bytes, countChunk.offset);
        // The ID chunk must hold exactly 4 bytes per string and the entry chunk exactly 12; for
        // example, count 3 needs a 12-byte ID chunk and a 36-byte entry chunk.
        if (count < 1 || count > 100_000 || 4L * count != ids.length || 12L * count != entries.length)
            throw new IOException("NTRO text count");
        List<TextUnit> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        int expectedOffset = 0;
        for (int i = 0; i < count; i++) {
            long id = BinaryData.u32(bytes, ids.offset + 4 * i);
            int entry = entries.offset + 12 * i;
            int characters = BinaryData.integer(bytes, entry);
            int relative = BinaryData.integer(bytes, entry + 4);
            int byteLength = BinaryData.integer(bytes, entry + 8);
            // seen rejects duplicate IDs. relative must equal expectedOffset, so strings are
            // packed in entry order. The strict >= keeps relative + byteLength inside the pool,
            // which leaves room for the NUL checked next.
            if (!seen.add(id) || relative != expectedOffset || byteLength > 65_536 || byteLength >= pool.length - relative)
                throw new IOException("NTRO text range or ID");
            int terminator = pool.offset + relative + byteLength;
            if (bytes[terminator] != 0) throw new IOException("NTRO text terminator");
            String text = TextDecoding.decode(bytes, pool.offset + relative, byteLength, "UTF-8");
            // The count is in code points, so a supplementary character counts once even though it
            // takes two Java chars.
            if (text.codePointCount(0, text.length()) != characters) throw new IOException("NTRO text character length");
            // The next slot begins after the terminator, rounded up to a multiple of 4. For
            // example, relative 0 with byteLength 5 gives (0+5+4)&~3 = 8, so bytes 5 to 7 are the
            // NUL and its padding.
            expectedOffset = (relative + byteLength + 4) & ~3;
            if (expectedOffset > pool.length) throw new IOException("NTRO pool alignment");
            // The loop starts at the terminator itself, so the NUL and every padding byte must all
            // be zero.
            for (int pad = pool.offset + relative + byteLength; pad < pool.offset + expectedOffset; pad++)
                if (bytes[pad] != 0) throw new IOException("NTRO nonzero padding");
            // Empty strings still use an ID and advance the offset, but they produce no unit.
            if (!text.isEmpty()) out.add(StructuredTextSupport.string(bytes, pool.offset + relative,
                    pool.offset + relative + byteLength, "UTF-8", "entry:" + id,
                    "NTRO indexed text; runtime font and writing unsupported", "und"));
        }
        // The padded end of the last string must be the pool end, so trailing pool bytes that no
        // entry references are rejected.
        if (expectedOffset != pool.length) throw new IOException("NTRO unindexed text bytes");
        return StructuredTextSupport.document(bytes, out);
    }

    @Override
    public boolean hasDefinitiveSignature() {
        return false;
    }
}
