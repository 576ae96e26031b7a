/*
 * Reads a multi-language message table with a 36-byte header. The header words hold: index end
 * (8), message count (12), index start (16), language count (20), language records (24), text
 * pointer array (28) and total file length (32). Each language has an 8-byte record whose first
 * word points at a UTF-8 label. The label is validated and turned into the language hint for that
 * language's units. The text pointer array holds one `count`-long block of string offsets per
 * language, back to back, and every non-empty string becomes a unit.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;
import com.pelririo.nelkano.translation.language.LanguageHints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Bounded localization offset-table reader. */
public final class LocTextFormat implements TextFormat {
    @Override public String id() { return "localization-offset-tables-v1"; }
    @Override public boolean recognizes(String name, byte[] data) {
        // Header checks: first byte zero, the word at 4 equals 36, the word at 32 equals the
        // actual data length, and 1–32 languages.
        try { return data.length >= 36 && data[0] == 0 && BinaryData.u32(data, 4) == 36 &&
                BinaryData.u32(data, 32) == data.length && BinaryData.u32(data, 20) > 0 &&
                BinaryData.u32(data, 20) <= 32; }
        catch (IOException unreadable) { return false; }
    }
    @Override public Document read(byte[] data) throws IOException {
        if (!recognizes("", data)) throw new IOException("Not localization table");
        int count = BinaryData.integer(data, 12), languages = BinaryData.integer(data, 20);
        int languageOffset = BinaryData.integer(data, 24), textOffset = BinaryData.integer(data, 28);
        int indexOffset = BinaryData.integer(data, 16), indexEnd = BinaryData.integer(data, 8);
        // Enforces the region order: header, then index, then language records, then text
        // pointers. The message-times-language product is capped at 100,000.
        if (count <= 0 || (long) count * languages > 100_000 || indexOffset < 36 || indexEnd < indexOffset
                || indexEnd > languageOffset || languageOffset > textOffset)
            throw new IOException("Localization table layout");
        BinaryData.range(data, indexOffset, 4L * count);
        // The index region must be able to hold one 4-byte word per message. Only its bounds are
        // checked here.
        if (indexOffset + 4L * count > indexEnd) throw new IOException("Localization hash bounds");
        BinaryData.range(data, languageOffset, 8L * languages);
        BinaryData.range(data, textOffset, 4L * languages * count);
        // `firstText` is the first byte after the pointer array. For example, with `textOffset`
        // 100, 2 languages and 3 messages it is 124, and string pointers must be at or beyond it.
        int firstText = textOffset + 4 * languages * count; List<TextUnit> units = new ArrayList<>();
        long aliasBytes = 0; for (int language = 0; language < languages; ++language) {
            int labelOffset = BinaryData.integer(data, languageOffset + 8 * language);
            // A label must lie after all language records and before the pointer array.
            if (labelOffset < languageOffset + 8 * languages || labelOffset >= textOffset)
                throw new IOException("Localization language name pointer");
            String code = TextDecoding.decode(data, labelOffset,
                    StructuredTextSupport.terminator(data, labelOffset, textOffset, 1) - labelOffset, "UTF-8");
            // Labels must be 2–32 ASCII letters, spaces, underscores or hyphens.
            if (!code.matches("[A-Za-z _-]{2,32}")) throw new IOException("Unknown localization language label");
            String languageHint = LanguageHints.fromPath(code);
            for (int message = 0; message < count; ++message) {
                // Language L's block starts at entry L*count, so message m of language 1 with
                // count 3 is word 3+m.
                int offset = BinaryData.integer(data, textOffset + 4 * (language * count + message));
                if (offset < firstText || offset >= data.length) throw new IOException("Localization text pointer");
                int end = StructuredTextSupport.terminator(data, offset, data.length, 1);
                // Bytes are summed per pointer, so a string shared by many pointers counts each
                // time. The total is capped at 32 MiB.
                aliasBytes += end - offset; if (aliasBytes > 32L * 1024 * 1024) throw new IOException("Localization alias budget");
                if (end > offset) units.add(StructuredTextSupport.string(data, offset, end, null, "language:" + language + ":entry:" + message, "Localization language " + code + ", indexed message " + message, languageHint));
            }
        }
        return StructuredTextSupport.document(data, units);
    }
    @Override public boolean hasDefinitiveSignature() { return false; }
}
