/*
 * Recognizes and reads a headerless string pool whose leading 32-bit words are absolute offsets
 * into the same file. The first offset also marks where the offset table ends, so it fixes the
 * entry count as first/4. read rechecks recognizes and walks each offset up to the next offset, or
 * to the end of the file for the last one. For each entry it finds the NUL terminator, checks the
 * padding and picks an encoding, then passes non-empty strings to StructuredTextSupport to build
 * the document.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

/** Absolute offsets into a tightly packed string pool. */
public final class AbsoluteTextPoolFormat implements TextFormat {
  public String id() { return "absolute-offset32-text-pool-v1"; }
  public boolean hasDefinitiveSignature() { return false; }

  public boolean recognizes(String path, byte[] data) {
    try {
      long first = BinaryData.u32(data, 0);
      // The first offset must be word-aligned and lie past the table it ends; e.g. first=40 means
      // a 10-entry table occupying bytes 0-39.
      if (first < 8 || first % 4 != 0 || first > 400_000 || first >= data.length) return false;
      // Offsets must not decrease, so the second must be at least the first; any IOException while
      // reading counts as not recognized.
      return BinaryData.u32(data, 4) >= first;
    } catch (IOException ignored) {
      return false;
    }
  }

  public Document read(byte[] data) throws IOException {
    if (!recognizes("", data)) throw new IOException("Not absolute pool");
    final int first = BinaryData.integer(data, 0);
    final int count = first / 4;
    final List<TextUnit> units = new ArrayList<TextUnit>();
    for (int index = 0; index < count;) {
      int start = BinaryData.integer(data, index * 4);
      // The pre-increment moves index onto the next offset, which is why the entry is labelled
      // index-1 below; the last entry runs to the end of the file.
      int end = ++index < count ? BinaryData.integer(data, index * 4) : data.length;
      // A final offset equal to the file length marks the end of the pool.
      if (index == count && start == data.length) continue;
      if (start < first || end <= start || end > data.length) throw new IOException("Absolute pool bounds");
      int terminator = StructuredTextSupport.terminator(data, start, end, 1);
      // At most four bytes may follow the terminator before the next entry, and the next line
      // requires all of them to be zero.
      if (end - terminator > 4) throw new IOException("Absolute pool padding");
      for (int i = terminator; i < end; i++) if (data[i] != 0) throw new IOException("Absolute pool nonzero padding");
      int length = terminator - start;
      String encoding;
      // If the encoding check throws, the entry is labelled with the fallback encoding name
      // instead of rejecting the file.
      try { encoding = StructuredTextSupport.encoding(data, start, length); }
      catch (CharacterCodingException ignored) { encoding = "windows-1252-icons"; }
      // Empty strings are skipped, but the entry ids of later strings still reflect their table
      // position.
      if (terminator > start) {
        TextUnit unit = StructuredTextSupport.string(data, start, terminator, encoding,
            "entry:" + (index - 1), "Indexed text; embedded markup/glyph semantics unverified", "");
        units.add(unit);
      }
    }
    return StructuredTextSupport.document(data, units);
  }
}
