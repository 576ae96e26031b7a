/*
 * Provides four detectors for fixed-allocation UI string tables in windows-31j byte files. Each
 * detector checks one layout, turns every text slot into a Cell that holds a TextUnit, its byte
 * capacity and its padding byte, and hands the cells to document(). The shared helpers u16, text,
 * identifier, plausible and placeholder supply the bounds checks and text heuristics. cell() also
 * stamps each unit with a context string beginning with CONTEXT, which value() can parse later.
 * The resulting Editable rewrites slots in place within their capacity, so offsets, lengths and
 * all other bytes stay where they were.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiTextFormats {
    /**
     * Marker placed at the front of every context string built by cell(); formatted() looks for it
     * anywhere in a context.
     */
    public static final String CONTEXT = "ui-text-v1:";

    private UiTextFormats() {}

    public static List<TextFormat> all() {
        // Returns the four detectors in a fixed order: StageLabels, Length16Pool, FixedCells,
        // IndexedRecords. None of them reports a definitive signature.
        return Arrays.asList(new StageLabels(), new Length16Pool(), new FixedCells(), new IndexedRecords());
    }

    public static boolean formatted(String context) {
        return context.contains(CONTEXT);
    }

    /**
     * Reads a numeric setting from a context written by cell(). The key must follow ':' or ';',
     * and its digits must end at ';' or at the end of the string. For
     * "ui-text-v1:stgd;bytes=12;width=220;" and key "bytes" the result is 12; an absent key yields
     * fallback.
     */
    public static int value(String context, String key, int fallback) {
        Matcher match = Pattern.compile("(?:;|:)" + key + "=(\\d+)(?:;|$)").matcher(context);
        return match.find() ? Integer.parseInt(match.group(1)) : fallback;
    }

    /**
     * Reads an unsigned little-endian 16-bit value, so bytes 0x34 0x12 give 0x1234. A read past
     * either end throws IOException, which the detectors use to reject a layout.
     */
    private static int u16(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset + 2 > data.length) throw new IOException("Truncated UI table");
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Decodes a windows-31j slice and refuses negative or over-8000-byte lengths, ranges past the
     * array and text that TextDecoding.printable rejects. CRLF is folded to LF, so the returned
     * string can be shorter than the byte length recorded in the unit.
     */
    private static String text(byte[] data, int offset, int length) throws IOException {
        if (length < 0 || length > 8000 || offset < 0 || offset + length > data.length)
            throw new IOException("Invalid UI text range");
        String text = TextDecoding.decode(data, offset, length, "windows-31j");
        if (!TextDecoding.printable(text)) throw new IOException("Non-text UI field");
        return text.replace("\r\n", "\n");
    }

    /**
     * Flags resource-like names. One form is a capital followed by digits, such as "A12". The
     * other is a run of letters, digits and _./- that contains at least one of _ . /, such as
     * "menu/start". The empty string matches neither.
     */
    private static boolean identifier(String s) {
        return s.matches("[A-Z][0-9]+")
            || s.matches("[A-Za-z0-9_./-]*[_./][A-Za-z0-9_./-]*");
    }

    /**
     * Empty text counts as plausible; otherwise the text needs at least one letter and no U+FFFD
     * replacement character.
     */
    private static boolean plausible(String text) {
        if (text.isEmpty()) return true;
        return text.codePoints().anyMatch(Character::isLetter) && !text.contains("\uFFFD");
    }

    /**
     * True when every code point is whitespace, a digit or one of the listed ASCII and full-width
     * punctuation marks, e.g. "1-3" or "……". It is vacuously true for empty text.
     */
    private static boolean placeholder(String text) {
        return text.codePoints().allMatch(c -> Character.isWhitespace(c) || Character.isDigit(c)
            || "-－—….,!?！？。、:;()[]".indexOf(c) >= 0);
    }

    /**
     * Builds one slot: offset and length locate the bytes, capacity is how many bytes replace()
     * may write, and zero selects NUL padding instead of space. The context records family,
     * capacity, width, font and whether a raw CR LF pair occurs, e.g.
     * "ui-text-v1:fixed;bytes=31;width=220;font=0;crlf=0;". The kind is CANDIDATE for identifiers
     * or implausible text, DIALOGUE for multi-line text and LABEL otherwise.
     */
    private static Cell cell(byte[] data, String id, int offset, int length, int capacity,
            boolean zero, String family, int width, int font) throws IOException {
        String value = text(data, offset, length);
        boolean crlf = false;
        for (int i = offset; i < offset + length - 1; i++)
            if (data[i] == '\r' && data[i + 1] == '\n') crlf = true;
        String context = CONTEXT + family + ";bytes=" + capacity + ";width=" + width
            + ";font=" + font + ";crlf=" + (crlf ? 1 : 0) + ";";
        TextUnit.Kind kind = identifier(value) || !plausible(value) ? TextUnit.Kind.CANDIDATE
            : value.contains("\n") ? TextUnit.Kind.DIALOGUE : TextUnit.Kind.LABEL;
        return new Cell(new TextUnit(id, value, "windows-31j", context, offset, length, kind),
            capacity, zero);
    }

    /**
     * Every cell is indexed by id for replace(), but units() exposes only cells whose text is not
     * blank. The input array is cloned, so later changes by the caller do not reach reconstruct()
     * or replace().
     */
    private static Editable document(byte[] data, List<Cell> cells) {
        byte[] original = data.clone();
        Map<String,Cell> index = new LinkedHashMap<>();
        List<TextUnit> units = new ArrayList<>();
        for (Cell cell : cells) {
            index.put(cell.unit.id, cell);
            if (!cell.unit.original.trim().isEmpty()) units.add(cell.unit);
        }
        List<TextUnit> editable = Collections.unmodifiableList(units);
        return new Editable() {
            @Override public List<TextUnit> units() { return editable; }
            @Override public byte[] reconstruct() { return original.clone(); }
            @Override public String notes() {
                return "Fixed allocation UI text. Opaque bytes, lengths, offsets and resource identifiers are preserved.";
            }
            @Override public byte[] replace(Map<String,byte[]> replacements) throws IOException {
                // Each call starts from the unmodified bytes, so edits from earlier calls are not
                // carried over. A thrown IOException discards the partial copy.
                byte[] out = original.clone();
                for (Map.Entry<String,byte[]> entry : replacements.entrySet()) {
                    Cell cell = index.get(entry.getKey());
                    byte[] value = entry.getValue();
                    // Unknown ids, CANDIDATE units, null values and values longer than the slot
                    // capacity are refused. NUL bytes inside a value are refused too, because they
                    // would end the string early.
                    if (cell == null || cell.unit.kind == TextUnit.Kind.CANDIDATE || value == null
                        || value.length > cell.capacity) throw new IOException("Unsupported UI edit or allocation exceeded");
                    for (byte b : value) if (b == 0) throw new IOException("Embedded UI terminator");
                    // The whole capacity is cleared before copying, so a shorter translation
                    // leaves none of the old text behind. For FixedCells the capacity is stride -
                    // 1, so the last byte of the cell, already NUL, stays as the terminator.
                    // StageLabels and Length16Pool pad with spaces, and their stored length fields
                    // keep the original value.
                    Arrays.fill(out, cell.unit.offset, cell.unit.offset + cell.capacity,
                        cell.zero ? (byte) 0 : (byte) 0x20);
                    System.arraycopy(value, 0, out, cell.unit.offset, value.length);
                }
                return out;
            }
        };
    }

    /**
     * One slot: the unit, the number of writable bytes from unit.offset, and whether padding uses
     * NUL (true) or space.
     */
    private static final class Cell {
        final TextUnit unit; final int capacity; final boolean zero;
        Cell(TextUnit unit, int capacity, boolean zero) {
            this.unit = unit; this.capacity = capacity; this.zero = zero;
        }
    }

    /**
     * A Document whose slots can be overwritten in place through replace().
     */
    public interface Editable extends TextFormat.Document {
        byte[] replace(Map<String,byte[]> replacements) throws IOException;
    }

    public static final class StageLabels implements TextFormat {
        @Override public String id() { return "stgd-ui-labels-v1"; }
        @Override public boolean recognizes(String name, byte[] data) {
            // Only the ASCII tag "stgd" and a 73-byte minimum are checked here; read() does the
            // structural validation.
            return data.length >= 73 && data[0] == 's' && data[1] == 't' && data[2] == 'g' && data[3] == 'd';
        }
        @Override public Editable read(byte[] data) throws IOException {
            if (!recognizes("", data)) throw new IOException("Not STGD");
            // A 16-bit count at 65 gives 16-byte entries from 67. Next comes a secondary count
            // that must be zero, then a count of 28-byte entries, then the node count. With count
            // 2 at 65, assets is 99. A zero at 99 moves p to 101, and a count of 1 there puts the
            // node count at 131 and the first node at 133. Long arithmetic keeps the sums from
            // overflowing before the bounds checks.
            long assets = 67L + u16(data, 65) * 16L;
            if (assets + 6 > data.length) throw new IOException("Invalid STGD assets");
            int p = (int) assets;
            if (u16(data, p) != 0) throw new IOException("Unsupported STGD secondary asset table");
            p += 2;
            long children = p + 2L + u16(data, p) * 28L;
            if (children + 2 > data.length) throw new IOException("Invalid STGD children");
            int nodes = u16(data, (int) children), q = (int) children + 2;
            List<Cell> cells = new ArrayList<>();
            for (int i = 0; i < nodes; i++) {
                // Each node is a 66-byte header, then length bytes of text, then a 16-bit zero.
                // Header bytes 0-15 must be printable ASCII or NUL, the width is at +30, the font
                // at +60 and the text length at +64.
                if (q + 68 > data.length) throw new IOException("Truncated STGD node");
                for (int j = q; j < q + 16; j++) if (data[j] != 0 && ((data[j] & 0xff) < 32 || (data[j] & 0xff) > 126))
                    throw new IOException("Invalid STGD node identifier");
                int length = u16(data, q + 64), width = u16(data, q + 30);
                int font = data[q + 60] & 0xff;
                if (length > 8000 || q + 66L + length + 2 > data.length || u16(data, q + 66 + length) != 0)
                    throw new IOException("Unsupported STGD node");
                // Capacity equals the stored length, so an edit cannot grow a label. A width
                // outside 1-512 falls back to 220, and a font outside 4-64 falls back to 0.
                cells.add(cell(data, "node:" + i, q + 66, length, length, false, "stgd",
                    width > 0 && width <= 512 ? width : 220, font >= 4 && font <= 64 ? font : 0));
                q += 68 + length;
            }
            // At least four bytes must follow the last node.
            if (q + 4 > data.length) throw new IOException("Truncated STGD trailer");
            return document(data, cells);
        }
        @Override public boolean hasDefinitiveSignature() { return false; }
    }

    public static final class FixedCells implements TextFormat {
        @Override public String id() { return "fixed-nul-sjis-ui-v1"; }
        @Override public boolean recognizes(String name, byte[] data) {
            // Claims .b, .bin, .dat and .msg names between 24 bytes and 1 MiB; only read() judges
            // the contents.
            return name.toLowerCase(Locale.ROOT).matches(".*\\.(b|bin|dat|msg)$")
                && data.length >= 24 && data.length <= 1048576;
        }
        @Override public Editable read(byte[] data) throws IOException {
            List<Cell> chosen = null;
            // Tries every record size from 8 to 512 that splits the file into three or more
            // records, and exactly one size must pass. In a passing size each record holds a
            // NUL-terminated string followed only by NULs, no string is an identifier or
            // implausible, and at least three strings are non-empty. A divisor of the real size
            // can also pass when every string fits in the smaller record, which ends in the
            // ambiguity error.
            for (int stride = 8; stride <= 512; stride++) {
                if (data.length % stride != 0 || data.length / stride < 3) continue;
                List<Cell> cells = new ArrayList<>();
                boolean ok = true, zeros = true; int nonEmpty = 0;
                for (int offset = 0; offset < data.length; offset += stride) {
                    int end = offset; while (end < offset + stride && data[end] != 0) end++;
                    // A record with no NUL at all cannot be a terminated cell, so this size is
                    // rejected.
                    if (end == offset + stride) { zeros = false; break; }
                    for (int i = end; i < offset + stride; i++) if (data[i] != 0) { zeros = false; break; }
                    if (!zeros) break;
                    try {
                        String value = text(data, offset, end - offset);
                        if (!value.isEmpty() && !plausible(value) || identifier(value)) { ok = false; break; }
                        if (!value.isEmpty()) nonEmpty++;
                        // Capacity is stride - 1, so replace() always leaves one NUL at the end of
                        // each record.
                        cells.add(cell(data, "cell:" + (offset / stride), offset, end - offset,
                            stride - 1, true, "fixed", 220, 0));
                    } catch (IOException e) { ok = false; break; }
                }
                if (ok && zeros && nonEmpty >= 3) {
                    if (chosen != null) throw new IOException("Ambiguous UI cell stride");
                    chosen = cells;
                }
            }
            if (chosen == null) throw new IOException("No validated fixed UI table");
            return document(data, chosen);
        }
        @Override public boolean hasDefinitiveSignature() { return false; }
    }

    public static final class IndexedRecords implements TextFormat {
        @Override public String id() { return "indexed-record-sjis-ui-v1"; }
        @Override public boolean recognizes(String name, byte[] data) {
            // Requires a .b, .bin or .dat name, 48 to 65536 bytes and a first byte of 1, the first
            // record ID.
            return name.toLowerCase(Locale.ROOT).matches(".*\\.(b|bin|dat)$")
                && data.length >= 48 && data.length <= 65536 && data[0] == 1;
        }
        @Override public Editable read(byte[] data) throws IOException {
            int stride = 0;
            // Record sizes 12-256 that give 3-255 records are tried. For a 60-byte file, size 20
            // passes when bytes 0, 20 and 40 are 1, 2 and 3. It also passes when bytes 0 and 20
            // are 1 and 2 and bytes 40-59 are all zero. More than one passing size raises the
            // ambiguity error.
            for (int candidate = 12; candidate <= 256; candidate++) {
                if (data.length % candidate != 0 || data.length / candidate < 3
                    || data.length / candidate > 255) continue;
                // records must carry IDs 1, 2, 3...; only the last may be an all-zero padding record
                boolean sequential = true;
                for (int i = 0; sequential && i < data.length / candidate; i++) {
                    int offset = i * candidate;
                    if ((data[offset] & 0xff) == i + 1) continue;
                    sequential = i == data.length / candidate - 1 && data[offset] == 0;
                    // Because this is the last record, scanning up to data.length covers exactly
                    // its bytes.
                    for (int j = offset; sequential && j < data.length; j++) if (data[j] != 0) sequential = false;
                }
                if (sequential) {
                    if (stride != 0) throw new IOException("Ambiguous indexed record stride");
                    stride = candidate;
                }
            }
            if (stride == 0) throw new IOException("No sequential record IDs");
            List<Cell> cells = new ArrayList<>(); int records = data.length / stride;
            // A trailing all-zero padding record is left out of the rows.
            int rows = data[(records - 1) * stride] == 0 ? records - 1 : records;
            // Each byte position after the ID byte is tried as the start of a column of
            // NUL-terminated strings, one per row. Every row must reach a NUL within its record
            // and within 64 bytes, and every non-empty value must pass the text checks. The column
            // also needs at least max(3, rows/2) non-empty values and a longest value of two or
            // more bytes.
            for (int field = 1; field < stride - 2; field++) {
                int[] lengths = new int[rows]; int valid = 0, max = 0; boolean ok = true;
                for (int i = 0; i < rows; i++) {
                    int offset = i * stride + field, end = offset;
                    while (end < (i + 1) * stride && data[end] != 0) end++;
                    if (end == (i + 1) * stride || end - offset > 64) { ok = false; break; }
                    try {
                        String value = text(data, offset, end - offset);
                        if (value.isEmpty()) continue;
                        // Rejects identifiers, implausible text, upper-case code strings
                        // containing a digit such as "ITEM01", and any control character. As a
                        // result, every accepted value becomes a LABEL cell.
                        if (identifier(value) || !plausible(value) || value.matches("[A-Z0-9_./-]*[0-9][A-Z0-9_./-]*")
                            || value.codePoints().anyMatch(Character::isISOControl)) { ok = false; break; }
                        valid++; lengths[i] = end - offset; max = Math.max(max, lengths[i]);
                    } catch (IOException e) { ok = false; break; }
                }
                if (!ok || valid < Math.max(3, rows / 2) || max < 2) continue;
                // Every row must be zero from the end of its value through offset + max, so the
                // column has a shared width of max + 1 bytes ending in NUL. Empty rows are checked
                // from their first byte.
                for (int i = 0; ok && i < rows; i++) {
                    int offset = i * stride + field;
                    for (int tail = lengths[i]; tail <= max; tail++) if (data[offset + tail] != 0) ok = false;
                }
                if (!ok) continue;
                // Cells are added for every row, empty ones included, each with capacity max and
                // NUL padding. This keeps the final NUL at offset + max.
                for (int i = 0; i < rows; i++)
                    cells.add(cell(data, "record:" + i + ":field:" + field, i * stride + field,
                        lengths[i], max, true, "indexed-record", 220, 0));
                // Skips past the column: with field 1 and max 10, the loop increment makes 12 the
                // next start, just after the terminator slot.
                field += max;
            }
            if (cells.isEmpty()) throw new IOException("No validated indexed name columns");
            return document(data, cells);
        }
        @Override public boolean hasDefinitiveSignature() { return false; }
    }

    public static final class Length16Pool implements TextFormat {
        @Override public String id() { return "length16-sjis-ui-v1"; }
        @Override public boolean recognizes(String name, byte[] data) {
            // Accepts the usual data extensions plus .txt. The first 16-bit length must be
            // non-zero and fit within both 8000 and the rest of the file.
            if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(b|bin|dat|msg|txt)$") || data.length < 8) return false;
            try { return u16(data, 0) > 0 && u16(data, 0) <= Math.min(8000, data.length - 2); }
            catch (IOException e) { return false; }
        }
        @Override public Editable read(byte[] data) throws IOException {
            List<Cell> cells = new ArrayList<>(); int p = 0, textual = 0;
            // The file must be an unbroken chain of [16-bit length][bytes] entries that ends
            // exactly at the last byte; an overrun or a lone trailing byte throws from text() or
            // u16(). For 05 00 "Hello" 02 00 "OK" the cells sit at offsets 2 and 9, and p ends at
            // 11.
            while (p < data.length) {
                int length = u16(data, p), offset = p + 2;
                String value = text(data, offset, length);
                // Any non-empty entry that is neither plausible text nor digits and punctuation
                // rejects the whole stream.
                if (!value.isEmpty() && !plausible(value) && !placeholder(value))
                    throw new IOException("Non-prose length stream");
                // Capacity is the stored length, and padding is space.
                cells.add(cell(data, "string:" + cells.size(), offset, length, length,
                    false, "length16", 220, 0));
                p = offset + length;
                // Only non-empty, plausible, non-identifier entries count as evidence, and at
                // least two are required.
                if (plausible(value) && !value.isEmpty() && !identifier(value)) textual++;
                if (cells.size() > 100000) throw new IOException("UI table limit");
            }
            if (textual < 2) throw new IOException("Insufficient UI text evidence");
            return document(data, cells);
        }
        @Override public boolean hasDefinitiveSignature() { return false; }
    }
}
