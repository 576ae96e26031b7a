/*
 * Reads several banks of UTF-16LE strings that share one entry count. The header holds the bank
 * count, the entries per bank, then one start offset per bank. Each bank runs to the next bank's
 * start, or to the end of data for the last one. It begins with its own table of per-entry offsets
 * relative to the bank start, and each non-empty string becomes a unit named by bank and entry.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** UTF-16LE language banks with consistent offset tables. */
public final class LanguageBankFormat implements TextFormat {
    @Override public String id() { return "utf16-language-banks-v1"; }
    @Override public boolean recognizes(String name, byte[] data) {
        try {
            long banks = BinaryData.u32(data, 0), entries = BinaryData.u32(data, 4);
            // The first bank must start right after the header. With 3 banks the header is 8 + 12
            // = 20 bytes, so the word at byte 8 must be 20.
            return banks >= 2 && banks <= 32 && entries > 1 && entries <= 20_000 &&
                    BinaryData.u32(data, 8) == 4 * banks + 8;
        } catch (IOException unreadable) { return false; }
    }
    @Override public Document read(byte[] data) throws IOException {
        if (!recognizes("", data)) throw new IOException("Not language banks");
        int banks = BinaryData.integer(data, 0), entries = BinaryData.integer(data, 4);
        List<TextUnit> units = new ArrayList<>(); if ((long) banks * entries > 100_000) throw new IOException("Language bank field limit");
        for (int bank = 0; bank < banks; ++bank) {
            int base = BinaryData.integer(data, 8 + 4 * bank);
            int end = bank + 1 < banks ? BinaryData.integer(data, 12 + 4 * bank) : data.length;
            // A bank must start after the header, be non-empty, end within the data and be large
            // enough to hold its `entries` offset words.
            if (base < 8 + 4 * banks || end <= base || end > data.length || 4 * (long) entries > end - base) throw new IOException("Language bank range");
            for (int item = 0; item < entries; ++item) {
                long raw = BinaryData.u32(data, base + 4 * item);
                // An entry offset must point past the bank's own table, stay inside the bank and
                // be even, keeping UTF-16 code units aligned. With 5 entries the smallest valid
                // offset is 20.
                if (raw < 4L * entries || raw >= end - base || (raw & 1L) != 0)
                    throw new IOException("Language bank string offset");
                int start = base + (int) raw;
                // A unit size of 2 makes the terminator search work on 16-bit code units.
                int terminal = StructuredTextSupport.terminator(data, start, end, 2);
                if (terminal > start) units.add(StructuredTextSupport.string(data, start, terminal, "UTF-16LE", "bank:" + bank + ":entry:" + item, "Language bank; language not named by format / language-bank-slot:" + bank, "und"));
            }
        }
        return StructuredTextSupport.document(data, units);
    }
    @Override public boolean hasDefinitiveSignature() { return false; }
}
