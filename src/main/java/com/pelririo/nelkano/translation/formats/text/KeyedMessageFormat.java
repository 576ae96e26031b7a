package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Keyed message pool of ID/offset pairs whose strings end in NUL padding. */
public final class KeyedMessageFormat implements TextFormat {
    @Override public String id() { return "msg-keyed-offset-text-v1"; }
    @Override public boolean recognizes(String name, byte[] data) { return BinaryData.magic(data, 0, "MSG\u0000"); }
    @Override public Document read(byte[] data) throws IOException {
        if (!recognizes("", data)) throw new IOException("Not MSG");
        int count = BinaryData.integer(data, 4);
        if (count < 1 || count > 20_000 || 8L * count + 8 >= data.length) throw new IOException("MSG count");
        List<int[]> entries = new ArrayList<>(); Set<Long> ids = new HashSet<>();
        for (int i = 0; i < count; ++i) {
            int base = 8 + i * 8; long id = BinaryData.u32(data, base);
            int offset = BinaryData.integer(data, base + 4);
            if (!ids.add(id)) throw new IOException("Duplicate MSG ID");
            if (offset != 0) entries.add(new int[] { i, offset });
        }
        if (entries.isEmpty() || entries.get(0)[1] != 8 * count + 8) throw new IOException("MSG pool boundary");
        List<TextUnit> units = new ArrayList<>();
        for (int i = 0; i < entries.size(); ++i) {
            int start = entries.get(i)[1]; int end = i + 1 < entries.size() ? entries.get(i + 1)[1] : data.length;
            if (end <= start || end > data.length) throw new IOException("MSG overlapping strings");
            int terminator = StructuredTextSupport.terminator(data, start, end, 1);
            if (end - terminator > 4) throw new IOException("MSG string padding");
            for (int p = terminator; p < end; ++p) if (data[p] != 0) throw new IOException("MSG nonzero padding");
            if (terminator > start) {
                long id = BinaryData.u32(data, 8 + entries.get(i)[0] * 8);
                units.add(StructuredTextSupport.string(data, start, terminator, null, "entry:" + id, "Keyed message; controls/font and reinsertion unverified", "und"));
            }
        }
        return StructuredTextSupport.document(data, units);
    }
    @Override public boolean hasDefinitiveSignature() { return false; }
}
