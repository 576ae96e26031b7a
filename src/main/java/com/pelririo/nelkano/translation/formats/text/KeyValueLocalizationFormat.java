/*
 * Turns line-based localization text into translatable units. A file is either sectioned, with
 * `[Section]` headers followed by `key=value` lines, or flat, with `key<TAB>value` lines, and
 * mixing the two is rejected. `read` splits the decoded text into records that keep their line
 * endings, so a running sum of record lengths gives each record's character offset and the unit
 * span covers only the value. Values become DIALOGUE or CANDIDATE by key name and value shape, and
 * the whole file fails unless at least two DIALOGUE values contain a letter.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;
import com.pelririo.nelkano.translation.language.LanguageHints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Unambiguous {@code [Section]}/flat key-value localization resources. */
public final class KeyValueLocalizationFormat implements TextFormat {
    @Override public String id() { return "locale-key-value-text-v1"; }
    @Override public boolean recognizes(String name, byte[] data) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Accepts 6 bytes up to 4 MiB, a path from which a language can be inferred, and one of
        // the listed extensions.
        return data.length > 5 && data.length <= 4 * 1024 * 1024 &&
                !LanguageHints.fromPath(name).equals("und") &&
                lower.matches(".*\\.(lng|lang|ini|inx|tsv|txt)$");
    }
    @Override public Document read(byte[] data) throws IOException {
        EncodedSourceText source = new EncodedSourceText(data);
        List<TextUnit> units = new ArrayList<>(); int dialogueValues = 0;
        // The lookbehind splits just after each newline, so every record keeps its terminator. The
        // -1 limit keeps a trailing empty record, and summing record lengths stays equal to the
        // character position in `source.text`.
        String[] records = source.text.split("(?<=\n)", -1);
        int offset = 0, line = 0; String section = ""; boolean entries = false; boolean flat = false;
        for (String record : records) {
            // A leading U+FEFF is dropped from the content but still counted through
            // `record.length()`, which is why `bomShift` is added back when the value start is
            // computed.
            int bomShift = record.startsWith("\uFEFF") ? 1 : 0;
            // The following loop strips trailing CR/LF but never cuts into the skipped BOM
            // character.
            int end = record.length();
            while (end > bomShift && (record.charAt(end - 1) == '\r' || record.charAt(end - 1) == '\n')) --end;
            String content = record.substring(bomShift, end), trim = content.trim();
            if (trim.isEmpty() || trim.startsWith("#") || trim.startsWith(";") || trim.startsWith("//")) {
                offset += record.length(); ++line; continue;
            }
            // A header switches the file into sectioned mode. A header after any flat line throws,
            // and tab lines after a header fail the `'='` lookup below, so neither mix is
            // accepted.
            if (trim.matches("\\[[A-Za-z0-9_ .:-]+\\]")) {
                if (flat) throw new IOException("Mixed localization grammar");
                entries = true; section = trim; offset += record.length(); ++line; continue;
            }
            int separator = entries ? content.indexOf('=') : content.indexOf('\t');
            // Rejects both a missing separator (-1) and an empty key (separator at 0).
            if (separator < 1) throw new IOException("Not a localization assignment");
            if (!entries) flat = true;
            String key = content.substring(0, separator).trim();
            if (!key.matches("[A-Za-z_][A-Za-z0-9_.-]{0,127}")) throw new IOException("Invalid localization key");
            String text = content.substring(separator + 1); if (text.length() > 8000) throw new IOException("Localization value limit");
            if (!text.trim().isEmpty()) {
                // In flat files every key counts as a text key. In sectioned files only names such
                // as `title` or `Label2` (case-insensitive, optional digits) do.
                boolean explicitTextKey = !entries || key.toLowerCase(Locale.ROOT).matches("(caption|text|description|title|label|message|dialogue|tooltip)[0-9]*");
                // Marks path- or ID-like values as identifiers, for example `ui/icon_ok`: only
                // ASCII letters, digits and `_./-`, with at least one `_` or `/`.
                boolean identifier = text.trim().matches("[A-Za-z0-9_./-]*[_/][A-Za-z0-9_./-]*");
                TextUnit.Kind kind = explicitTextKey && !identifier ? TextUnit.Kind.DIALOGUE : TextUnit.Kind.CANDIDATE;
                // For "k\tHi\r\n" at offset 10, start is 12 and contentEnd is 14, which excludes the
                // key, the tab and the line ending.
                int start = bomShift + offset + separator + 1, contentEnd = end + offset;
                int[] span = source.span(start, contentEnd);
                units.add(new TextUnit("line:" + line, text, source.encoding,
                        "Localization " + section + " / " + key + "; escapes and reinsertion unverified",
                        span[0], span[1], kind));
                // Only DIALOGUE values containing a letter count toward the minimum of two checked
                // after the loop.
                if (kind != TextUnit.Kind.CANDIDATE && text.codePoints().anyMatch(Character::isLetter)) ++dialogueValues;
            }
            offset += record.length(); ++line;
            if (units.size() > 20_000) throw new IOException("Localization entry limit");
        }
        if (dialogueValues < 2) throw new IOException("Insufficient localization values");
        return StructuredTextSupport.document(data, units);
    }
    @Override public boolean hasDefinitiveSignature() { return false; }
}
