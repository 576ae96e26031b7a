/*
 * Parses a string bank made of a 20-byte header, a table of 16-bit offsets and a pool of
 * NUL-terminated strings, turning each non-empty entry into a TextUnit. recognizes() demands
 * version 1, a zero at byte 8, 1-20000 entries, a positive pool size, an exact file size and a
 * first offset of 0. read() then slices the pool between consecutive offsets.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class VersionedStringBankFormat implements TextFormat {
    @Override public String id() { return "versioned-offset16-string-bank-v1"; }

    @Override public boolean recognizes(String name, byte[] data) {
        if (data.length < 23) return false;
        try {
            int version = BinaryData.integer(data, 0);
            int metadata = BinaryData.integer(data, 8);
            int count = BinaryData.integer(data, 12);
            int bytes = BinaryData.integer(data, 16);
            // Size example: 2 entries and a 7-byte pool need a 20 + 4 + 7 = 31-byte file. Bytes
            // 4-7 are not checked.
            return version == 1 && metadata == 0 && count >= 1 && count <= 20000 && bytes > 0
                && 20L + count * 2L + bytes == data.length && BinaryData.u16(data, 20) == 0;
        } catch (IOException e) { return false; }
    }

    @Override public Document read(byte[] data) throws IOException {
        if (!recognizes("", data)) throw new IOException("Not a versioned string bank");
        int count = BinaryData.integer(data, 12), offsets = 20, base = offsets + count * 2;
        int total = BinaryData.integer(data, 16), textual = 0;
        List<TextUnit> units = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int start = BinaryData.u16(data, offsets + i * 2);
            // Entry i runs from its offset to the next one, or to the pool size for the last
            // entry. Offsets must strictly increase, and each range must end in its only NUL. With
            // offsets 0 and 4 in a 7-byte pool, base is 24 and the entries hold 3 and 2 bytes of
            // text.
            int end = i + 1 < count ? BinaryData.u16(data, offsets + (i + 1) * 2) : total;
            if (start >= end || end > total || end - start > 65536
                || data[base + end - 1] != 0)
                throw new IOException("String bank range or terminator");
            int content = base + start, length = end - start - 1;
            for (int j = content; j < base + end - 1; j++) if (data[j] == 0)
                throw new IOException("Unexpected string bank terminator");
            // An entry that is only its terminator is skipped, so entry ids keep the table index
            // and can have gaps.
            if (length == 0) continue;
            // StructuredTextSupport.encoding chooses the encoding per entry, so entries in one
            // bank may decode differently.
            String encoding = StructuredTextSupport.encoding(data, content, length);
            String value = TextDecoding.decode(data, content, length, encoding);
            if (!TextDecoding.printable(value)) throw new IOException("String bank contains nontext data");
            // Path-like values containing _ or / become CANDIDATE. A bank needs at least one entry
            // that contains a letter.
            boolean identifier = value.matches("[A-Za-z0-9_./-]*[_/][A-Za-z0-9_./-]*");
            if (value.codePoints().anyMatch(Character::isLetter)) textual++;
            units.add(new TextUnit("entry:" + i, value, encoding, "Versioned string bank; index "
                + i + "; reinsertion/font not validated", content, length,
                identifier ? TextUnit.Kind.CANDIDATE : TextUnit.Kind.DIALOGUE));
        }
        if (textual == 0) throw new IOException("String bank has no text");
        return StructuredTextSupport.document(data, units);
    }

    @Override public boolean hasDefinitiveSignature() { return false; }
}
