/*
 * Reads a LANG ordinal string table. The version (2 or 3) sits at byte 4 and the entry count at
 * byte 8, followed at byte 12 by `count` 32-bit offsets measured from the end of that table. Each
 * non-empty string becomes a unit identified by its ordinal, so ids can have gaps.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Relative-offset LANG ordinal string table. */
public final class LangTableFormat implements TextFormat {
    @Override public String id() { return "lang-relative-offsets-v1"; }
    @Override public boolean recognizes(String name, byte[] data) { return BinaryData.magic(data, 0, "LANG"); }
    @Override public Document read(byte[] data) throws IOException {
        int version = BinaryData.integer(data, 4);
        int count = BinaryData.integer(data, 8);
        if ((version != 2 && version != 3) || count < 1 || count > 20_000)
            throw new IOException("Unsupported LANG version/count");
        // Confirms the whole offset table lies inside the data before any entry is read.
        BinaryData.range(data, 12, 4L * count);
        int tableEnd = 12 + 4 * count;
        List<TextUnit> units = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            long relative = BinaryData.u32(data, 12 + i * 4);
            // Worked example: with 100 bytes of data and count 2, `tableEnd` is 20. A relative
            // offset of 80 points exactly at the end and is skipped as an empty entry, while 81
            // throws.
            if (relative > data.length - (long) tableEnd) throw new IOException("LANG offset outside data");
            if (relative == data.length - (long) tableEnd) continue; // empty sentinel
            int start = tableEnd + (int) relative;
            int terminal = StructuredTextSupport.terminator(data, start, data.length, 1);
            if (terminal > start) units.add(StructuredTextSupport.string(data, start, terminal, null, "entry:" + i, "LANG entry " + i, "und"));
        }
        return StructuredTextSupport.document(data, units);
    }
}
