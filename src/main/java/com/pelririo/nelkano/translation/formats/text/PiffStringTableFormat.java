/*
 * Parses a PIFF file tagged RBHF as a flat list of chunks with 8-byte headers, of which exactly
 * two must be BODY chunks. The first BODY is an index of string offsets and the second holds the
 * strings. Index slots alternate between key and value. Each key must look like an identifier, and
 * each nonempty value becomes a unit labelled with its key.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** PIFF/RBHF key/value string tables; only values are exposed as text. */
public final class PiffStringTableFormat implements TextFormat {
    @Override
    public String id() {
        return "piff-key-value-text-v1";
    }

    @Override
    public boolean recognizes(String fileName, byte[] bytes) {
        return BinaryData.magic(bytes, 0, "PIFF") && BinaryData.magic(bytes, 8, "RBHF");
    }

    @Override
    public Document read(byte[] bytes) throws IOException {
        // The size field must equal the file length minus the 8-byte PIFF header.
        if (!recognizes("", bytes) || BinaryData.u32(bytes, 4) != bytes.length - 8L)
            throw new IOException("Invalid PIFF size");
        List<int[]> bodies = new ArrayList<>();
        // Chunks begin after the PIFF header and RBHF tag. Each header and body is range-checked
        // before use, and chunks that are not BODY are stepped over by their size.
        for (int offset = 12; offset < bytes.length;) {
            BinaryData.range(bytes, offset, 8L);
            int size = BinaryData.integer(bytes, offset + 4);
            BinaryData.range(bytes, offset + 8, size);
            if (BinaryData.magic(bytes, offset, "BODY")) bodies.add(new int[] {offset + 8, size});
            offset += 8 + size;
        }
        if (bodies.size() != 2) throw new IOException("Unsupported PIFF bodies");
        int indexOffset = bodies.get(0)[0], indexSize = bodies.get(0)[1];
        int valueOffset = bodies.get(1)[0], valueSize = bodies.get(1)[1];
        if (indexSize < 12) throw new IOException("Empty PIFF index");
        int entries = BinaryData.integer(bytes, indexOffset);
        // The index is a count followed by 2 × entries offsets, so 3 entries need 4 + 24 = 28
        // bytes. The first offset must be 0, so the first key starts the value body.
        if (entries < 1 || entries > 20_000 || 4L * entries * 2L + 4L != indexSize
                || BinaryData.integer(bytes, indexOffset + 4) != 0) throw new IOException("PIFF key/value index");
        List<TextUnit> units = new ArrayList<>();
        String key = "";
        for (int i = 0; i < entries * 2; i++) {
            int current = BinaryData.integer(bytes, indexOffset + 4 + 4 * i);
            // A string's slot ends where the next slot begins, and the last slot ends at the end
            // of the value body. next <= current rejects empty or backward slots.
            int next = i + 1 < entries * 2 ? BinaryData.integer(bytes, indexOffset + 8 + 4 * i) : valueSize;
            if (current < 0 || next <= current || next > valueSize) throw new IOException("PIFF string bounds");
            int start = valueOffset + current, end = valueOffset + next;
            int terminator = StructuredTextSupport.terminator(bytes, start, end, 1);
            // At most 4 bytes may lie between the first NUL and the slot end, and all of them must
            // be zero.
            if (end - terminator > 4) throw new IOException("PIFF unexplained string padding");
            for (int pad = terminator; pad < end; pad++) if (bytes[pad] != 0) throw new IOException("PIFF string padding");
            // The encoding is detected separately for each string.
            String encoding = StructuredTextSupport.encoding(bytes, start, terminator - start);
            String text = TextDecoding.decode(bytes, start, terminator - start, encoding);
            if (!TextDecoding.printable(text)) throw new IOException("PIFF nontext value");
            // Even slots are keys and odd slots are values. entry:i/2 pairs a value with the key
            // just before it; for example, i = 5 gives entry:2, whose key came from slot 4.
            if (i % 2 == 0) {
                if (!text.matches("[A-Za-z_][A-Za-z0-9_./:-]{0,255}"))
                    throw new IOException("PIFF nonlocalization key");
                key = text;
            } else if (!text.isEmpty()) {
                // A value made only of letters, digits and _./- that contains a _ or /, such as
                // "menu/title_2", is a CANDIDATE. "Hello world" contains a space, so it is
                // DIALOGUE.
                units.add(new TextUnit("entry:" + i / 2, text,
                        encoding,
                        "Localization key " + key + "; reinsertion unsupported", start, terminator - start,
                        text.matches("[A-Za-z0-9_./-]*[_/][A-Za-z0-9_./-]*") ? TextUnit.Kind.CANDIDATE : TextUnit.Kind.DIALOGUE));
            }
        }
        return StructuredTextSupport.document(bytes, units);
    }

    @Override
    public boolean hasDefinitiveSignature() {
        return false;
    }
}
