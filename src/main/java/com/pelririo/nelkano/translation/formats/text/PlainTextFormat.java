/*
 * Decodes a whole file as text and splits it into lines. UTF-16 is chosen by a byte-order mark or
 * utf16Hint, and otherwise StructuredTextSupport.encoding decides. Each line containing a letter
 * becomes a CANDIDATE unit with its byte offset and length in that encoding. recognizes accepts
 * only when the same parse succeeds, so read repeats the work. The document returns the input
 * bytes unchanged from reconstruct.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Plain-text line files; each line containing letters becomes a candidate unit. */
public final class PlainTextFormat implements TextFormat {
    @Override
    public String id() {
        return "plain-text-lines-v1";
    }

    @Override
    public boolean recognizes(String fileName, byte[] bytes) {
        String name = fileName.toLowerCase(Locale.ROOT);
        // && binds tighter than ||, so the test reads "no accepted extension, or an empty file".
        if (!name.endsWith(".txt") && !name.endsWith(".dlg") && !name.endsWith(".lng")
                && !name.endsWith(".csv") && !name.endsWith(".tsv") && !name.endsWith(".mes")
                || bytes.length == 0) return false;
        try { parse(bytes); return true; } catch (IOException invalid) { return false; }
    }

    private static String encoding(byte[] bytes) throws IOException {
        if (bytes.length >= 2 && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe) return "UTF-16LE";
        if (bytes.length >= 2 && bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff) return "UTF-16BE";
        String utf16 = TextDecoding.utf16Hint(bytes);
        if (utf16 != null) return utf16;
        return StructuredTextSupport.encoding(bytes, 0, bytes.length);
    }

    private static List<TextUnit> parse(byte[] bytes) throws IOException {
        String encoding = encoding(bytes), text = TextDecoding.decode(bytes, 0, bytes.length, encoding);
        // Text containing <, = or { is not taken as prose lines.
        if (!TextDecoding.printable(text) || text.indexOf('<') >= 0
                || text.indexOf('=') >= 0 || text.indexOf('{') >= 0) throw new IOException("Not plain prose lines");
        List<TextUnit> units = new ArrayList<>();
        // The lookbehind split keeps each "\n" on its line, so the line byte lengths add up to the
        // whole text, and -1 keeps a trailing empty piece. For example, "a\nb" becomes "a\n" and
        // "b".
        String[] lines = text.split("(?<=\n)", -1);
        int offset = 0, lineNo = 0;
        for (String line : lines) {
            // A leading BOM is skipped as one char, and trailing \r and \n are trimmed, so
            // "Hi\r\n" gives "Hi".
            int prefix = line.startsWith("\ufeff") ? 1 : 0, end = line.length();
            while (end > prefix && (line.charAt(end - 1) == '\r' || line.charAt(end - 1) == '\n')) end--;
            String content = line.substring(prefix, end);
            if (content.codePoints().anyMatch(Character::isLetter)) units.add(new TextUnit("line:" + lineNo, content,
                    encoding, "Plain text line; may contain identifiers or commands; semantic role and references unverified",
                    offset + line.substring(0, prefix).getBytes(Charset.forName(encoding)).length,
                    content.getBytes(Charset.forName(encoding)).length, TextUnit.Kind.CANDIDATE));
            // offset advances by the full line, including the BOM and line break, re-encoded in
            // the detected charset.
            offset += line.getBytes(Charset.forName(encoding)).length;
            // Empty lines count toward the 20000-line limit.
            if (++lineNo > 20_000) throw new IOException("Plain text line limit");
        }
        if (units.isEmpty()) throw new IOException("No prose lines");
        return units;
    }

    @Override
    public Document read(byte[] bytes) throws IOException {
        List<TextUnit> units = parse(bytes);
        // The input is copied on read and again on each reconstruct, so neither the caller's array
        // nor a returned array can change the stored bytes.
        byte[] source = bytes.clone();
        return new Document() {
            @Override
            public List<TextUnit> units() {
                return Collections.unmodifiableList(units);
            }

            @Override
            public byte[] reconstruct() {
                return source.clone();
            }
        };
    }
}
