/*
 * Splits a file into strings separated by NUL code units. A unit is one byte wide, or two for
 * UTF-16, which is chosen by a byte-order mark or by TextDecoding.utf16Hint. Every nonempty piece
 * must decode to printable text and becomes a CANDIDATE unit. recognizes only checks the extension
 * and a trailing zero byte, so read does the real validation.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** NUL-separated text pools, including BOM-marked UTF-16 variants. */
public final class NulTextFormat implements TextFormat {
    @Override
    public String id() {
        return "nul-text-pool-v1";
    }

    @Override
    public boolean recognizes(String fileName, byte[] bytes) {
        String name = fileName.toLowerCase(Locale.ROOT);
        return bytes.length > 1 && bytes[bytes.length - 1] == 0
                && (name.endsWith(".lang") || name.endsWith(".mes") || name.endsWith(".str") || name.endsWith(".txt"));
    }

    @Override
    public Document read(byte[] bytes) throws IOException {
        List<TextUnit> units = new ArrayList<>();
        int start = 0, unit = 1, index = 0;
        String encoding;
        // A BOM sets two-byte units and skips the mark. Without one, utf16Hint may still choose
        // UTF-16 with start left at 0. Otherwise encoding stays null and
        // StructuredTextSupport.string settles it per piece.
        if (bytes.length >= 2 && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe) { start = 2; unit = 2; encoding = "UTF-16LE"; }
        else if (bytes.length >= 2 && bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff) { start = 2; unit = 2; encoding = "UTF-16BE"; }
        else { encoding = TextDecoding.utf16Hint(bytes); if (encoding != null) unit = 2; }
        // An odd-length UTF-16 file cannot be split into whole code units.
        if (unit == 2 && bytes.length % 2 != 0) throw new IOException("Unaligned UTF16 NUL pool");
        boolean letters = false;
        while (start < bytes.length) {
            int end = StructuredTextSupport.terminator(bytes, start, bytes.length, unit);
            if (end > start) {
                TextUnit candidate = StructuredTextSupport.string(bytes, start, end, encoding, "entry:" + index,
                        "NUL text; references and semantic role unverified", "und");
                // This uses candidate.encoding because encoding may still be null here.
                String text = TextDecoding.decode(bytes, start, end - start, candidate.encoding);
                if (!TextDecoding.printable(text)) throw new IOException("Nontext NUL pool");
                // Letters are tracked across the whole pool, so a pool of only digits or
                // punctuation is rejected at the end.
                letters = letters || candidate.original.codePoints().anyMatch(Character::isLetter);
                // The unit is rebuilt only to force Kind.CANDIDATE; all other fields are kept.
                units.add(new TextUnit(candidate.id, candidate.original, candidate.encoding,
                        candidate.context, candidate.offset, candidate.byteLength, TextUnit.Kind.CANDIDATE));
            }
            // index counts empty pieces too, so IDs keep their positions: "A\0\0B\0" yields
            // entry:0 and entry:2.
            start = end + unit;
            if (++index > 100_000) throw new IOException("NUL text field limit");
        }
        if (units.isEmpty() || !letters) throw new IOException("Empty NUL pool");
        return StructuredTextSupport.document(bytes, units);
    }

    @Override
    public boolean hasDefinitiveSignature() {
        return false;
    }
}
