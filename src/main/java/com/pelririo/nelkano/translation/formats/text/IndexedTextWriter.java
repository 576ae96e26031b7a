/*
 * Rewrites a binary or text resource with translated messages and checks the result. replace tries
 * each known format in turn until one reads the data. It then filters the edits with problem, the
 * encoding rules and the size and line limits, and encodes the survivors. The encoded bytes go to
 * one format-specific rebuilder, which relocates strings and patches offsets or lengths. Finally
 * the rebuilt bytes are read back with the same format to confirm that only the edited messages
 * changed. number and put read and write 32-bit integers for all rebuilders, and encode and plain
 * turn text with {{KIND:HEX}} escapes into bytes.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.draft.ProtectedText;
import com.pelririo.nelkano.translation.formats.archive.NtroChunks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IndexedTextWriter {
    /**
     * Order matters here: the first format whose recognizes accepts the name and data, and whose
     * read succeeds, is used for the whole rewrite.
     */
    private static final List<TextFormat> FORMATS = Arrays.asList(new TextFormat[] {
            new RotatingMessageFormat(),
            new FullWidthScriptFormat(),
            new BmgTextFormat(),
            new LangTableFormat(),
            new LanguageBankFormat(),
            new HashLengthTableFormat(),
            new IndexedLengthTextFormat(),
            new VersionedStringBankFormat(),
            new CountedStringTableFormat(),
            new CountedUtf16Format(),
            new KeyedMessageFormat(),
            new NtroTextFormat(),
            new KeyValueLocalizationFormat(),
            new LocalizedXmlTextFormat()
    });
    // Raw byte / control escapes embedded in text as {{KIND:HEX}}.
    private static final Pattern RAW = Pattern.compile("\\{\\{(BMG|BYTE|CTRL):([0-9A-F]+)\\}\\}");
    /**
     * Same as the five-argument form with no preferred format, so only the built-in list is tried.
     */
    public static Result replace(String name, byte[] data, List<TranslationBuildService.Text> edits,
                                 TaskMonitor monitor) throws IOException {
        return replace(name, data, edits, monitor, null);
    }

    /**
     * Returns null when no format can read the data. Throws IOException for a duplicate or stale
     * edit, an oversized result or a failed read-back check. Otherwise returns the new bytes
     * together with the accepted ids.
     */
    public static Result replace(String name, byte[] data, List<TranslationBuildService.Text> edits,
                                 TaskMonitor monitor, TextFormat preferred) throws IOException {
        // Arrays.asList gives a fixed-size list, so it is copied before the preferred format is
        // inserted at the front.
        List<TextFormat> formats = new ArrayList<>(FORMATS);
        if (preferred != null) {
            formats.add(0, preferred);
        }
        TextFormat active = null;
        TextFormat.Document source = null;
        for (TextFormat candidate : formats) {
            if (!candidate.recognizes(name, data)) {
                continue;
            }
            try {
                source = candidate.read(data);
                active = candidate;
                break;
            } catch (IOException ignored) {
                // A parse failure normally just moves on to the next format, but a format with a
                // definitive signature ends the search with null, so a looser format never gets to
                // read that data.
                if (candidate.hasDefinitiveSignature()) {
                    return null;
                }
            }
        }
        if (source == null) {
            return null;
        }
        // units maps ids to source messages, and characters gathers every code point used in the
        // originals once protected tokens are removed; problem uses that set to decide which
        // non-ASCII characters are allowed.
        Map<String, TextUnit> units = new HashMap<>();
        HashSet<Integer> characters = new HashSet<>();
        for (TextUnit unit : source.units()) {
            units.put(unit.id, unit);
            ProtectedText.TOKENS.matcher(unit.original).replaceAll("").codePoints()
                    .forEach(characters::add);
        }
        Map<String, byte[]> replacements = new LinkedHashMap<>();
        Map<String, String> applied = new HashMap<>();
        Set<String> accepted = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (TranslationBuildService.Text edit : edits) {
            monitor.check();
            // One repeated id aborts the whole rewrite, even if the first copy was skipped.
            if (!seen.add(edit.id)) {
                throw new IOException("Duplicate translation identity");
            }
            TextUnit unit = units.get(edit.id);
            // Ids not in the document and CANDIDATE units are skipped silently and never added to
            // accepted.
            if (unit == null || unit.kind == TextUnit.Kind.CANDIDATE) {
                continue;
            }
            // The edit must carry the exact current original text; a mismatch means the source
            // changed since translation, and it aborts everything.
            if (!unit.original.equals(edit.original)) {
                throw new IOException("Stale translation identity");
            }
            // An edit with any problem is dropped rather than failing the batch.
            if (problem(unit.original, edit.translation, unit.encoding, characters) != null) {
                continue;
            }
            byte[] encoded;
            try {
                String text = edit.translation;
                // XML targets get the five entity escapes, so "A & B" is stored as "A &amp; B".
                if (active instanceof LocalizedXmlTextFormat) {
                    text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                            .replace("\"", "&quot;").replace("'", "&apos;");
                }
                // These two formats keep each value on a single line, so any CR, LF or tab drops
                // the edit, even though the line-count rule alone would allow some.
                if ((active instanceof LocalizedXmlTextFormat || active instanceof KeyValueLocalizationFormat)
                        && (text.indexOf(13) >= 0 || text.indexOf(10) >= 0 || text.indexOf(9) >= 0)) {
                    continue;
                }
                // A document that can encode messages itself takes precedence; otherwise the
                // unit's declared encoding is used through encode.
                encoded = source instanceof EditableMessageDocument
                        ? ((EditableMessageDocument) source).encode(unit, text)
                        : encode(text, unit.encoding);
            } catch (IOException ignored) {
                continue;
            }
            // The checks are repeated on the actual encoded bytes, because self-encoding documents
            // and XML escaping can produce a different length than problem measured. split with -1
            // keeps trailing empty pieces, so "a\n" counts as two lines.
            if (encoded.length > 65530
                    || edit.translation.split("\n", -1).length > unit.original.split("\n", -1).length) {
                continue;
            }
            // An unchanged translation still counts as accepted, but it is not replaced, so it
            // does not count towards Result.applied.
            accepted.add(edit.id);
            if (edit.translation.equals(edit.original)) {
                continue;
            }
            replacements.put(edit.id, encoded);
            applied.put(edit.id, edit.translation);
        }
        if (replacements.isEmpty()) {
            // With nothing to change, the original array is returned as is and no read-back check
            // is done.
            return new Result(data, accepted, 0);
        }
        // Self-editing documents are handled first. Then the active format class picks a
        // rebuilder, and every remaining format falls through to the generic counted table.
        byte[] rewritten = source instanceof EditableMessageDocument
                ? ((EditableMessageDocument) source).replace(replacements)
                : active instanceof BmgTextFormat ? bmg(data, source.units(), replacements)
                : active instanceof NtroTextFormat ? ntro(data, replacements)
                : active instanceof LangTableFormat ? lang(data, replacements)
                : active instanceof LanguageBankFormat ? languageBanks(data, replacements)
                : active instanceof HashLengthTableFormat ? hashLength(data, replacements)
                : active instanceof IndexedLengthTextFormat ? indexedLength(data, replacements)
                : active instanceof VersionedStringBankFormat ? versioned(data, replacements)
                : active instanceof LocalizedXmlTextFormat || active instanceof KeyValueLocalizationFormat
                ? spans(data, source.units(), replacements)
                : table(data, active, source.units(), replacements);
        // The rebuilt file may be at most 8388608 bytes (8 × 1024 × 1024).
        if (rewritten.length > 8388608) {
            throw new IOException("Edited text resource limit");
        }
        // Re-read the result and make sure only the edited messages changed.
        Map<String, TextUnit> result = new HashMap<>();
        // The read-back must yield the same number of ids, and each source id must read as its
        // applied translation or, if not edited, its unchanged original.
        for (TextUnit unit : active.read(rewritten).units()) {
            result.put(unit.id, unit);
        }
        if (result.size() != units.size()) {
            throw new IOException("Edited bank changed message identities");
        }
        for (TextUnit unit : source.units()) {
            if (!result.containsKey(unit.id)
                    || !result.get(unit.id).original.equals(applied.getOrDefault(unit.id, unit.original))) {
                throw new IOException("Edited bank changed an unexpected message");
            }
        }
        return new Result(rewritten, accepted, replacements.size());
    }

    /**
     * Returns the first problem found as a user-facing message, or null if the translation is
     * usable. The checks run in order: protected tokens, characters, line count, then encoded
     * size. For example, a translation containing "é" (code point 233) passes the character check
     * only if some original in the same bank already contains "é". Characters up to 126 are always
     * allowed.
     */
    public static String problem(String original, String translated, String encoding, Set<Integer> source) {
        if (!ProtectedText.preserved(original, translated)) {
            return "Restore original placeholders and controls in order.";
        }
        if (ProtectedText.TOKENS.matcher(translated).replaceAll("").codePoints()
                .anyMatch(c -> c > 126 && !source.contains(c))) {
            return "Use basic Latin or characters already present in this text bank."
                    + " Use plain Latin equivalents for unsupported accented letters.";
        }
        if (translated.split("\n", -1).length > original.split("\n", -1).length) {
            return "Keep at most the original number of lines.";
        }
        try {
            return encode(translated, encoding).length <= 65530 ? null : "Text exceeds the message byte limit.";
        } catch (IOException ignored) {
            // Any encode failure is reported as an encoding problem, including a rejected control
            // character or a stray "{{".
            return "Use characters representable in " + encoding + " and preserve controls.";
        }
    }

    /**
     * Text between escape matches goes through plain, the name "windows-1252-icons" is encoded as
     * windows-1252, and the escapes are expanded in place. For example, "Hi{{BYTE:0A1B}}" becomes
     * the encoded "Hi" followed by the raw bytes 0x0A and 0x1B.
     */
    private static byte[] encode(String text, String encoding) throws IOException {
        if (encoding.equals("windows-1252-icons")) {
            encoding = "windows-1252";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Matcher matcher = RAW.matcher(text);
        int cursor = 0;
        while (matcher.find()) {
            buffer.write(plain(text.substring(cursor, matcher.start()), encoding));
            String value = matcher.group(2);
            if (matcher.group(1).equals("CTRL")) {
                // CTRL turns its hex value into one char and encodes it in the target charset, so
                // {{CTRL:0A}} gives the charset's newline. {{CTRL:1A}} and {{CTRL:00}} fail
                // because plain rejects those characters.
                buffer.write(plain(Character.toString((char) Integer.parseInt(value, 16)), encoding));
            } else {
                // BMG and BYTE values are copied as raw bytes, two hex digits per byte, without
                // passing through the charset.
                for (int index = 0; index < value.length(); index += 2) {
                    buffer.write(Integer.parseInt(value.substring(index, index + 2), 16));
                }
            }
            cursor = matcher.end();
        }
        buffer.write(plain(text.substring(cursor), encoding));
        return buffer.toByteArray();
    }

    /**
     * NUL and character 26 may only appear through escapes, and any leftover "{{" is a malformed
     * escape, so all three fail instead of being written literally.
     */
    private static byte[] plain(String text, String encoding) throws IOException {
        if (text.indexOf(0) >= 0 || text.indexOf(26) >= 0 || text.contains("{{")) {
            throw new IOException("Unexpected binary control");
        }
        try {
            // REPORT makes unmappable characters throw CharacterCodingException (an IOException)
            // instead of being silently replaced.
            ByteBuffer buffer = Charset.forName(encoding).newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(text));
            byte[] out = new byte[buffer.remaining()];
            buffer.get(out);
            return out;
        } catch (IllegalArgumentException error) {
            throw new IOException("Unsupported encoding", error);
        }
    }

    /**
     * Reads four bytes as a signed int. For bytes 01 02 03 04, big-endian gives 0x01020304 and
     * little-endian gives 0x04030201.
     */
    static int number(byte[] data, int offset, boolean big) {
        return big
                ? (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16
                | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255
                : data[offset] & 255 | (data[offset + 1] & 255) << 8
                | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }

    /**
     * Writes the inverse of number; in big-endian order the most significant byte goes first.
     */
    static void put(byte[] data, int offset, int value, boolean big) {
        for (int index = 0; index < 4; index++) {
            data[offset + index] = (byte) (value >>> (big ? 3 - index : index) * 8);
        }
    }

    /**
     * Rebuilds the INF1 offset table and DAT1 text chunk. The old DAT1 contents are kept and new
     * strings are appended after them, then INF1 entries are repointed to the new strings. The new
     * chunk's size is patched in, and the file size at offset 8 is patched too when it covers
     * DAT1.
     */
    private static byte[] bmg(byte[] source, List<TextUnit> units, Map<String, byte[]> replacements)
            throws IOException {
        // The file size field is only plausible when read in the file's own byte order.
        boolean big = number(source, 8, false) < 32 || number(source, 8, false) > source.length + 31;
        int textAlignment = 1;
        int table = -1;
        int text = -1;
        // Chunks start at 32, each with a 4-byte magic and a 4-byte size; the last INF1 and DAT1
        // found are used.
        for (int offset = 32; offset < source.length; ) {
            String magic = new String(source, offset, 4, StandardCharsets.US_ASCII);
            int size = number(source, offset + 4, big);
            if (magic.equals("INF1")) {
                table = offset;
            }
            if (magic.equals("DAT1")) {
                text = offset;
            }
            // Clamping to the remaining length stops a size that is too large from reading past
            // the end.
            offset += Math.min(size, source.length - offset);
        }
        // A value of 2 at byte 16 switches terminators and alignment to two bytes.
        if ((source[16] & 255) == 2) {
            textAlignment = 2;
        }
        // The INF1 entry size is a 16-bit field at table+10, read in the file's byte order.
        int entrySize = ((source[table + 10] & 255) << (big ? 8 : 0)) | ((source[table + 11] & 255)
                << (big ? 0 : 8));
        int oldSize = number(source, text + 4, big);
        byte[] patched = source.clone();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The old chunk is copied whole, header included, and followed by one terminator so
        // appended strings start after it.
        stream.write(source, text, oldSize);
        for (int index = 0; index < textAlignment; index++) {
            stream.write(0);
        }
        for (TextUnit unit : units) {
            if (!replacements.containsKey(unit.id)) {
                continue;
            }
            // String offsets are relative to DAT1 data, which begins after the 8-byte chunk
            // header, hence the minus 8 here and below.
            while ((stream.size() - 8) % textAlignment != 0) {
                stream.write(0);
            }
            // The entry index is taken from the id after its first eight characters, and the
            // entry's first word receives the new string offset.
            int entry = Integer.parseInt(unit.id.substring(8));
            put(patched, table + 16 + entry * entrySize, stream.size() - 8, big);
            stream.write(replacements.get(unit.id));
            for (int index = 0; index < textAlignment; index++) {
                stream.write(0);
            }
        }
        // The chunk is padded to a multiple of 32 before its size is written into its header.
        while (stream.size() % 32 != 0) {
            stream.write(0);
        }
        byte[] newChunk = stream.toByteArray();
        put(newChunk, 4, newChunk.length, big);
        int changed = newChunk.length - oldSize;
        int size = number(patched, 8, big);
        if (size >= text + oldSize) {
            put(patched, 8, size + changed, big);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(patched, 0, text);
        output.write(newChunk);
        output.write(patched, text + oldSize, source.length - (text + oldSize));
        return output.toByteArray();
    }

    /**
     * Rebuilds a counted offset table. Plain layouts hold the count at 0 and 4-byte offsets from
     * 4. Keyed layouts hold the count at 4 and 8-byte entries from 8, with the offset in each
     * entry's second word. Strings are rewritten in table order and each slot gets its new
     * position.
     */
    private static byte[] table(byte[] source, TextFormat format, List<TextUnit> units,
                                Map<String, byte[]> replacements) throws IOException {
        boolean keyed = format instanceof KeyedMessageFormat;
        boolean utf16 = format instanceof CountedUtf16Format;
        int count = number(source, keyed ? 4 : 0, false);
        int header = keyed ? 8 + count * 8 : 4 + count * 4;
        byte[] fixed = Arrays.copyOf(source, header);
        Map<Integer, TextUnit> byOffset = new HashMap<>();
        for (TextUnit unit : units) {
            byOffset.put(unit.offset, unit);
        }
        List<Integer> slots = new ArrayList<>();
        int nullSlot = -1;
        for (int index = 0; index < count; index++) {
            // Zero offsets are left alone, and an offset equal to the file length marks an empty
            // slot that must point at the new end.
            int slot = keyed ? 12 + index * 8 : 4 + index * 4;
            int value = number(source, slot, false);
            if (value == source.length) {
                nullSlot = slot;
            } else if (value != 0) {
                slots.add(slot);
            }
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(fixed);
        for (int index = 0; index < slots.size(); index++) {
            int slot = slots.get(index);
            int offset = number(source, slot, false);
            // Each string runs to the next listed slot's offset, or to the end of the file for the
            // last one, so original padding and terminators are copied with unchanged strings.
            int end = index + 1 < slots.size() ? number(source, slots.get(index + 1), false) : source.length;
            put(fixed, slot, payload.size(), false);
            TextUnit unit = byOffset.get(offset);
            byte[] replacement = unit == null ? null : replacements.get(unit.id);
            if (replacement == null) {
                payload.write(source, offset, end - offset);
            } else {
                // A replacement gets a one-byte terminator, or for UTF-16 a two-byte terminator
                // plus padding to a multiple of 4.
                payload.write(replacement);
                payload.write(0);
                if (utf16) {
                    payload.write(0);
                }
                if (utf16) {
                    while (payload.size() % 4 != 0) {
                        payload.write(0);
                    }
                }
            }
        }
        if (nullSlot >= 0) {
            put(fixed, nullSlot, payload.size(), false);
        }
        byte[] out = payload.toByteArray();
        // The header is written last because offsets are only known once the whole payload is
        // built.
        System.arraycopy(fixed, 0, out, 0, fixed.length);
        return out;
    }

    /**
     * Swaps byte ranges in a text file: each replaced unit's byteLength bytes at its offset are
     * replaced, and everything between them is copied verbatim. Sorting by offset lets one forward
     * pass copy the gaps.
     */
    private static byte[] spans(byte[] source, List<TextUnit> units, Map<String, byte[]> replacements)
            throws IOException {
        List<TextUnit> ordered = new ArrayList<>(units);
        ordered.sort(Comparator.comparingInt(unit -> unit.offset));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int cursor = 0;
        for (TextUnit unit : ordered) {
            if (!replacements.containsKey(unit.id)) {
                continue;
            }
            // For example, units at offset 10 with length 5 and at offset 12 cannot both be
            // replaced, so this throws.
            if (unit.offset < cursor) {
                throw new IOException("Overlapping text values");
            }
            output.write(source, cursor, unit.offset - cursor);
            output.write(replacements.get(unit.id));
            cursor = unit.offset + unit.byteLength;
        }
        output.write(source, cursor, source.length - cursor);
        return output.toByteArray();
    }

    /**
     * Rebuilds the metadata chunk 10242 and the value chunk 10243, using the id list in chunk
     * 10241. Each metadata record is 12 bytes: a code point count, a value offset and a byte
     * length. Edits are keyed by "entry:" plus the unsigned 32-bit id.
     */
    private static byte[] ntro(byte[] source, Map<String, byte[]> replacements) throws IOException {
        Map<Long, NtroChunks.Chunk> chunks = NtroChunks.read(source);
        NtroChunks.Chunk ids = chunks.get(10241L);
        NtroChunks.Chunk meta = chunks.get(10242L);
        NtroChunks.Chunk value = chunks.get(10243L);
        byte[] metadata = Arrays.copyOfRange(source, meta.offset, meta.offset + meta.length);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int index = 0; index < ids.length / 4; index++) {
            long id = number(source, ids.offset + index * 4, false) & 4294967295L;
            int offset = number(metadata, index * 12 + 4, false);
            int length = number(metadata, index * 12 + 8, false);
            byte[] bytes = replacements.get("entry:" + id);
            if (bytes == null) {
                bytes = Arrays.copyOfRange(source, value.offset + offset, value.offset + offset + length);
            }
            // The first field is recomputed from the UTF-8 decoding, so it stays right for
            // replacements whose byte and character counts differ.
            String text = new String(bytes, StandardCharsets.UTF_8);
            put(metadata, index * 12, text.codePointCount(0, text.length()), false);
            put(metadata, index * 12 + 4, output.size(), false);
            put(metadata, index * 12 + 8, bytes.length, false);
            output.write(bytes);
            // Every value gets at least one zero and then padding to 4, so a 5-byte string takes 8
            // bytes and a 4-byte string also takes 8.
            do {
                output.write(0);
            } while (output.size() % 4 != 0);
        }
        Map<Long, byte[]> patches = new HashMap<>();
        patches.put(10242L, metadata);
        patches.put(10243L, output.toByteArray());
        return NtroChunks.replace(source, patches);
    }

    /**
     * Leaves the whole original file in place and appends replacements after it. The count is at
     * 8, and the 4-byte offsets from 12 are relative to the end of that table. Replaced entries
     * are repointed to the appended copy, and the old strings remain as unreferenced bytes.
     */
    private static byte[] lang(byte[] source, Map<String, byte[]> replacements) throws IOException {
        int count = number(source, 8, false);
        int header = 12 + count * 4;
        byte[] fixed = Arrays.copyOf(source, header);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(source);
        // This zero separates the old data from the first appended string.
        payload.write(0);
        for (int index = 0; index < count; index++) {
            byte[] bytes = replacements.get("entry:" + index);
            if (bytes == null) {
                continue;
            }
            put(fixed, 12 + index * 4, payload.size() - header, false);
            payload.write(bytes);
            payload.write(0);
        }
        byte[] out = payload.toByteArray();
        System.arraycopy(fixed, 0, out, 0, fixed.length);
        return out;
    }

    /**
     * The bank count is at 0 and the entry count per bank at 4, with bank offsets from 8. Each
     * bank starts with an offset table relative to the bank itself. Banks are copied whole,
     * replacements are appended to their own bank, and the bank is then relocated in the output.
     */
    private static byte[] languageBanks(byte[] source, Map<String, byte[]> replacements)
            throws IOException {
        int banks = number(source, 0, false);
        int count = number(source, 4, false);
        int header = 8 + banks * 4;
        byte[] fixed = Arrays.copyOf(source, header);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(fixed);
        for (int bank = 0; bank < banks; bank++) {
            int offset = number(source, 8 + bank * 4, false);
            // The end of a bank is the next bank's offset read from the header, or the end of the
            // file for the last bank.
            int end = bank + 1 < banks ? number(source, 12 + bank * 4, false) : source.length;
            byte[] table = Arrays.copyOfRange(source, offset, offset + count * 4);
            ByteArrayOutputStream bankPayload = new ByteArrayOutputStream();
            bankPayload.write(source, offset, end - offset);
            // Padding to an even size and the two-zero terminators below keep appended strings at
            // 16-bit boundaries.
            while (bankPayload.size() % 2 != 0) {
                bankPayload.write(0);
            }
            for (int index = 0; index < count; index++) {
                byte[] replacement = replacements.get("bank:" + bank + ":entry:" + index);
                if (replacement == null) {
                    continue;
                }
                put(table, index * 4, bankPayload.size(), false);
                bankPayload.write(replacement);
                bankPayload.write(0);
                bankPayload.write(0);
            }
            byte[] bankBytes = bankPayload.toByteArray();
            System.arraycopy(table, 0, bankBytes, 0, table.length);
            put(fixed, 8 + bank * 4, output.size(), false);
            output.write(bankBytes);
        }
        byte[] out = output.toByteArray();
        System.arraycopy(fixed, 0, out, 0, fixed.length);
        return out;
    }

    /**
     * Entries are stored back to back with no offset table, so replacing one only needs the length
     * field in its own header updated, and later entries simply shift.
     */
    private static byte[] hashLength(byte[] source, Map<String, byte[]> replacements) throws IOException {
        int count = number(source, 4, false);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int offset = 8;
        output.write(source, 0, 8);
        // Each entry is an 8-byte header (hash, length) followed by its payload.
        for (int index = 0; index < count; index++) {
            int length = number(source, offset + 4, false);
            byte[] replacement = replacements.get("entry:" + index);
            if (replacement == null) {
                output.write(source, offset, length + 8);
            } else {
                byte[] entry = Arrays.copyOfRange(source, offset, offset + 8);
                put(entry, 4, replacement.length, false);
                output.write(entry);
                output.write(replacement);
            }
            offset += length + 8;
        }
        return output.toByteArray();
    }

    /**
     * The count is at 0, followed by count+1 offsets from 4; the final offset marks the end of the
     * data. Unchanged entries are copied between consecutive offsets. A replaced entry is written
     * as a 4-byte length, its bytes and padding to 4.
     */
    private static byte[] indexedLength(byte[] source, Map<String, byte[]> replacements) throws IOException {
        int count = number(source, 0, false);
        int header = 4 * count + 8;
        byte[] fixed = Arrays.copyOf(source, header);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(fixed);
        for (int index = 0; index < count; index++) {
            int offset = number(source, 4 + index * 4, false);
            int end = number(source, 8 + index * 4, false);
            put(fixed, 4 + index * 4, payload.size(), false);
            byte[] bytes = replacements.get("entry:" + index);
            if (bytes == null) {
                payload.write(source, offset, end - offset);
            } else {
                byte[] prefix = new byte[4];
                put(prefix, 0, bytes.length, false);
                payload.write(prefix);
                payload.write(bytes);
                while (payload.size() % 4 != 0) {
                    payload.write(0);
                }
            }
        }
        // The closing offset is set to the new total size.
        put(fixed, 4 + count * 4, payload.size(), false);
        byte[] out = payload.toByteArray();
        System.arraycopy(fixed, 0, out, 0, fixed.length);
        return out;
    }

    /**
     * The count is at 12, the payload size at 16, and 16-bit offsets from 20 are relative to the
     * payload that follows the offset table. Replacements get a one-byte terminator, and the fixed
     * header is written ahead of the rebuilt payload.
     */
    private static byte[] versioned(byte[] source, Map<String, byte[]> replacements) throws IOException {
        int count = number(source, 12, false);
        int metadata = 20 + count * 2;
        byte[] fixed = Arrays.copyOf(source, metadata);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int index = 0; index < count; index++) {
            int offset = (source[20 + index * 2] & 255) | (source[21 + index * 2] & 255) << 8;
            int end = index + 1 < count
                    ? (source[22 + index * 2] & 255) | (source[23 + index * 2] & 255) << 8
                    : source.length - metadata;
            // The check runs before each offset is stored, so a string starting past 65535 fails
            // instead of wrapping its 16-bit offset.
            if (payload.size() > 65535) {
                throw new IOException("16-bit string bank capacity");
            }
            RotatingMessageFormat.put16(fixed, 20 + index * 2, payload.size());
            byte[] replacement = replacements.get("entry:" + index);
            if (replacement == null) {
                payload.write(source, metadata + offset, end - offset);
            } else {
                payload.write(replacement);
                payload.write(0);
            }
        }
        put(fixed, 16, payload.size(), false);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(fixed);
        payload.writeTo(output);
        return output.toByteArray();
    }

    /**
     * bytes holds the rewritten file, or the original array when nothing changed. accepted holds
     * every edit that passed all checks, including ones equal to their original. applied counts
     * only the messages actually replaced.
     */
    public static final class Result {
        public final byte[] bytes;
        public final Set<String> accepted;
        public final int applied;

        Result(byte[] bytes, Set<String> accepted, int applied) {
            this.bytes = bytes;
            this.accepted = accepted;
            this.applied = applied;
        }
    }
}
