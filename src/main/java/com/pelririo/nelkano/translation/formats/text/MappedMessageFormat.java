/*
 * Decodes a font-mapped message table into editable text units and rebuilds the table from edited
 * strings. The constructor turns the companion into a glyph-to-character array and a
 * character-to-glyph map. read checks the layout and decodes each string through the array. The
 * returned document's encode goes back through the map, and replace lays the strings out again
 * with fresh offsets.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message tables whose strings are 16-bit glyph codes of a font that a companion resource in the
 * same directory maps to characters. The companion holds an 8-byte signature (checked by
 * CompanionTextFormats), a 32-bit glyph count of at least 256 and one UTF-16 code per glyph (0
 * for a glyph without a character). A message table is a 32-bit count, one 32-bit offset per
 * message (the first right after the table), and strings ending in 0xFFFF, with 0xFFFE as line
 * break. Anything else is refused.
 */
public final class MappedMessageFormat implements TextFormat {
    /**
     * Four uppercase hex digits, the same shape read writes with %04X, so a token read out is
     * accepted back by encode.
     */
    private static final Pattern CONTROL = Pattern.compile("\\{\\{CTRL:([0-9A-F]{4})\\}\\}");
    private final char[] glyphs;
    /**
     * Maps each character to the lowest glyph index that shows it; encoding writes only these
     * glyphs.
     */
    private final Map<Character, Integer> codes = new HashMap<>();

    public MappedMessageFormat(byte[] companion) throws IOException {
        int count = BinaryData.integer(companion, 8);
        // The count follows the 8-byte signature and the codes start at byte 12. Capping the count
        // at 0xfffe keeps every glyph index below the line-break and terminator codes.
        if (count < 256 || count > 0xfffe || companion.length < 12 + 2L * count) {
            throw new IOException("Glyph map size");
        }
        glyphs = new char[count];
        for (int glyph = 0; glyph < count; glyph++) {
            glyphs[glyph] = (char) BinaryData.u16(companion, 12 + glyph * 2);
            // The first glyph of a character is the one written back.
            if (glyphs[glyph] >= 0x20 && !Character.isSurrogate(glyphs[glyph])) codes.putIfAbsent(glyphs[glyph], glyph);
        }
        if (codes.isEmpty()) throw new IOException("Empty glyph map");
    }

    @Override public String id() { return "font-mapped-text-v1"; }
    @Override public boolean hasDefinitiveSignature() { return false; }

    @Override public boolean recognizes(String path, byte[] data) {
        try {
            long count = BinaryData.u32(data, 0);
            // The first offset must equal the table's own size: 3 messages give 4 + 3 * 4 = 16.
            return count >= 1 && count <= 20_000 && BinaryData.u32(data, 4) == 4 + 4 * count;
        } catch (IOException invalid) {
            return false;
        }
    }

    @Override public Document read(byte[] input) throws IOException {
        // The document keeps its own copy, so later changes to the caller's array do not reach it.
        byte[] data = input.clone();
        if (!recognizes("", data)) throw new IOException("Mapped message table");
        int count = BinaryData.integer(data, 0);
        int[] offsets = new int[count + 1];
        for (int i = 0; i < count; i++) offsets[i] = BinaryData.integer(data, 4 + i * 4);
        List<TextUnit> units = new ArrayList<>();
        int end = 4 + 4 * count;
        for (int i = 0; i < count; i++) {
            // Strings follow one another in table order; each ends at its first 0xFFFF.
            if (offsets[i] != end) throw new IOException("Mapped message order");
            StringBuilder text = new StringBuilder();
            int p = offsets[i];
            for (int code; (code = BinaryData.u16(data, p)) != 0xffff; p += 2) {
                // A glyph becomes its character only when that character maps back to this very
                // glyph and is not a brace. Duplicate, unmapped and brace glyphs become control
                // tokens, so encode returns the same codes that were read.
                if (code == 0xfffe) text.append('\n');
                else if (code < glyphs.length && codes.containsKey(glyphs[code]) && codes.get(glyphs[code]) == code
                        && glyphs[code] != '{' && glyphs[code] != '}') text.append(glyphs[code]);
                else text.append(String.format(Locale.ROOT, "{{CTRL:%04X}}", code));
            }
            // The next string must start just past this terminator; the unit's length counts the
            // terminator too.
            end = p + 2;
            // An empty string gets no unit but still keeps its place and bytes in the table.
            if (text.length() > 0) units.add(new TextUnit("entry:" + i, text.toString(), id(),
                    "Font-mapped message", offsets[i], end - offsets[i], TextUnit.Kind.DIALOGUE));
        }
        BinaryData.padding(data, end, 3);
        int last = end;
        return new EditableMessageDocument() {
            @Override public List<TextUnit> units() { return Collections.unmodifiableList(units); }
            @Override public byte[] reconstruct() { return data.clone(); }
            @Override public byte[] encode(TextUnit unit, String replacement) throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Matcher control = CONTROL.matcher(replacement);
                int cursor = 0;
                // Text between tokens goes through the glyph map and each token is written as its
                // raw code. For example, "Hi{{CTRL:0102}}" yields the codes of H and i, then
                // 0x0102, then 0xFFFF.
                while (control.find()) {
                    glyphs(out, replacement.substring(cursor, control.start()));
                    RotatingMessageFormat.word(out, Integer.parseInt(control.group(1), 16));
                    cursor = control.end();
                }
                glyphs(out, replacement.substring(cursor));
                RotatingMessageFormat.word(out, 0xffff);
                return out.toByteArray();
            }
            @Override public byte[] replace(Map<String, byte[]> replacements) throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] table = new byte[4 + 4 * count];
                System.arraycopy(data, 0, table, 0, 4);
                out.write(table);
                int start = 4 + 4 * count;
                for (int i = 0; i < count; i++) {
                    // An untouched string is copied byte for byte from its old span, terminator
                    // included. An edited one is written as given, so it must carry its own
                    // terminator, as encode's output does.
                    int stop = i + 1 < count ? offsets[i + 1] : last;
                    RotatingMessageFormat.put32(table, 4 + i * 4, out.size());
                    byte[] edited = replacements.get("entry:" + i);
                    if (edited == null) out.write(data, start, stop - start); else out.write(edited);
                    start = stop;
                }
                while (out.size() % 4 != 0) out.write(0);
                byte[] result = out.toByteArray();
                // The header went out first as placeholder bytes; the offsets recorded from
                // out.size() during the loop now overwrite it.
                System.arraycopy(table, 0, result, 0, table.length);
                return result;
            }
        };
    }

    /** Characters the font lacks, and braces, are refused. */
    private void glyphs(ByteArrayOutputStream out, String text) throws IOException {
        for (char c : text.toCharArray()) {
            // A line break becomes 0xFFFE; braces are refused so literal text can never be read
            // back as a control token.
            Integer code = c == '\n' ? Integer.valueOf(0xfffe) : c == '{' || c == '}' ? null : codes.get(c);
            if (code == null) throw new IOException("Character missing from font");
            RotatingMessageFormat.word(out, code);
        }
    }
}
