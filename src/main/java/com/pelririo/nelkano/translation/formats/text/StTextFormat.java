/*
 * Reads a string table made of a flag byte, a 32-bit count at byte 1 and a table of count 32-bit
 * offsets from byte 5, with the string bytes after the table. With flag 0 the offsets are
 * absolute, each string runs up to the next offset, and the last offset marks the end of the data.
 * With flag 1 each offset is relative to the data start and the string runs to a NUL. Strings are
 * decoded through StructuredTextSupport, and the document hands back the original bytes unchanged.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StTextFormat implements TextFormat {
    public String id() {
        return "flagged-offset-stringtable-v1";
    }

    // Flag byte, u32 count, then the offset table; flag 1 uses offsets relative to the data start.
    public boolean recognizes(String entryPath, byte[] data) {
        try {
            long count = BinaryData.u32(data, 1);
            // Rejects flags other than 0 or 1, counts outside 2 to 20000, and tables that leave no
            // string bytes; count 3, for example, needs more than 17 bytes.
            if (data[0] < 0 || data[0] > 1 || count < 2 || count > 20000 || count * 4 + 5 >= data.length) {
                return false;
            }
            // The first offset fixes the layout: it must be 0 for relative offsets, or exactly
            // dataStart for absolute ones.
            if (data[0] == 1) {
                return BinaryData.u32(data, 5) == 0;
            }
            return BinaryData.u32(data, 5) == count * 4 + 5;
        } catch (IOException exception) {
            return false;
        }
    }

    public Document read(byte[] data) throws IOException {
        if (!recognizes("", data)) {
            throw new IOException("Not flagged string table");
        }
        int count = BinaryData.integer(data, 1);
        int dataStart = count * 4 + 5;
        List<TextUnit> units = new ArrayList<TextUnit>();
        if (data[0] == 0) {
            // The last offset only closes the final string, so there are count - 1 strings;
            // offsets 17, 20 and 25 in 25 bytes give the spans 17-20 and 20-25.
            int entries = count - 1;
            if (BinaryData.integer(data, entries * 4 + 5) != data.length) {
                throw new IOException("Missing end offset");
            }
            for (int index = 0; index < entries; index++) {
                int start = BinaryData.integer(data, index * 4 + 5);
                int end = BinaryData.integer(data, index * 4 + 9);
                if (start < dataStart || end < start || end > data.length) {
                    throw new IOException("Flagged string range");
                }
                // Empty spans produce no unit but keep their index, so each locator stays tied to
                // its table position.
                if (end > start) {
                    units.add(StructuredTextSupport.string(
                            data,
                            start,
                            end,
                            null,
                            "entry:" + index,
                            "Length delimited string " + index,
                            "und"
                    ));
                }
            }
        } else {
            for (int index = 0; index < count; index++) {
                int relative = BinaryData.integer(data, index * 4 + 5);
                // A relative offset must land inside the string area, which keeps the NUL search
                // within the data.
                if (relative >= data.length - dataStart) {
                    throw new IOException("Relative string offset");
                }
                int start = dataStart + relative;
                int end = StructuredTextSupport.terminator(data, start, data.length, 1);
                if (end > start) {
                    units.add(StructuredTextSupport.string(
                            data,
                            start,
                            end,
                            null,
                            "entry:" + index,
                            "Relative NUL string " + index,
                            "und"
                    ));
                }
            }
        }
        return StructuredTextSupport.document(data, units);
    }

    /**
     * recognizes rests on header consistency, not on a magic value.
     */
    public boolean hasDefinitiveSignature() {
        return false;
    }
}
