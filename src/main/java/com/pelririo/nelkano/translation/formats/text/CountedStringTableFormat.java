/*
 * Reads a string table whose header is a little-endian 32-bit count followed by that many 32-bit
 * offsets, with the strings packed back to back after the table. recognizes requires the first
 * offset to point just past the table. read then requires each string to start exactly where the
 * previous one ended and to be NUL-terminated with at most four zero padding bytes. Non-empty
 * strings become units, and the document's reconstruct returns a copy of the original bytes.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Offset32 string table with count meaningfully distinct from table size. */
public final class CountedStringTableFormat implements TextFormat {
  public String id() { return "count32-offset32-nul-text-v1"; }
  public boolean hasDefinitiveSignature() { return false; }
  private static long u32(byte[] d, int o) {
    return (long) (d[o] & 0xff) | ((long) (d[o + 1] & 0xff) << 8)
        | ((long) (d[o + 2] & 0xff) << 16) | ((long) (d[o + 3] & 0xff) << 24);
  }
  public boolean recognizes(String path, byte[] data) {
    if (data.length < 12) return false;
    // count*4+4 is the header length; e.g. count 3 means the first string must start at 16.
    long count = u32(data, 0); if (count < 2 || count > 20_000 || count * 4 + 4 >= data.length) return false;
    return u32(data, 4) == count * 4 + 4;
  }

  public Document read(byte[] data) throws IOException {
    if (!recognizes("", data)) throw new IOException("Not a counted string table");
    int declaredCount = (int) u32(data, 0);
    // A last offset equal to the file length is an end marker, not an entry.
    int count = declaredCount - (u32(data, (declaredCount - 1) * 4 + 4) == data.length ? 1 : 0);
    int expected = (int) u32(data, 4);
    List<TextUnit> units = new ArrayList<TextUnit>();
    for (int i = 0; i < count; i++) {
      long start = u32(data, 4 + i * 4);
      // The last entry extends to the end of the file.
      long end = i + 1 < count ? u32(data, 8 + i * 4) : data.length;
      // start must equal the previous end, so gaps or overlaps between strings are rejected; each
      // string may span at most 64 KiB.
      if (start != expected || end <= start || end > data.length
          || end - start > 64 * 1024) throw new IOException("Invalid string table range");
      int begin = (int) start; int p = begin;
      while (p < end && data[p] != 0) p++;
      // A NUL must occur inside the range, and no more than four bytes may follow it.
      if (p == end || end - p > 4) throw new IOException("Missing terminator or unexplained string padding");
      for (int z = p; z < end; z++) if (data[z] != 0) throw new IOException("Nonzero string padding");
      String encoding;
      try { encoding = StructuredTextSupport.encoding(data, begin, p - begin); }
      catch (CharacterCodingException ignored) {
        encoding = "windows-1252-icons";
      }
      if (p > start) units.add(StructuredTextSupport.string(data, begin, p, encoding,
          "entry:" + i, "Counted string table entry " + i, ""));
      // The next string must begin where this range ended.
      expected = (int) end;
    }
    // A table whose strings are all empty is not accepted.
    if (units.isEmpty()) throw new IOException("Empty string table");
    // The bytes are cloned here and again on every reconstruct call, so changes to the caller's
    // array or to a returned array do not reach the saved image.
    final List<TextUnit> published = Collections.unmodifiableList(units); final byte[] saved = data.clone();
    return new Document() {
      public List<TextUnit> units() { return published; }
      public byte[] reconstruct() { return saved.clone(); }
    };
  }
}
