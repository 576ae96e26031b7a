/*
 * Reads UTF-16LE strings from a table with the same count-plus-offsets header as
 * CountedStringTableFormat, reusing its recognizes check. Offsets and ends must be multiples of
 * four. Each string ends in a two-byte terminator padded up to the next 4-byte boundary, and its
 * decoded text must be printable. Non-empty strings become units, and StructuredTextSupport builds
 * the document.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 32-bit-aligned UTF-16 string table sharing the counted-table header.
 * A final offset of zero or of the file length is treated as an end marker.
 */
public final class CountedUtf16Format implements TextFormat {
  public String id() { return "count32-offset32-utf16-v1"; }
  public boolean hasDefinitiveSignature() { return false; }

  public boolean recognizes(String path, byte[] data) {
    return new CountedStringTableFormat().recognizes(path, data);
  }

  public Document read(byte[] data) throws IOException {
    if (!recognizes("", data)) throw new IOException("Not counted UTF16");
    int declaredCount = BinaryData.integer(data, 0);
    int expected = declaredCount * 4 + 4; List<TextUnit> units = new ArrayList<TextUnit>();
    int count = declaredCount;
    // A last declared offset of zero or of the file length is dropped as an end marker, and at
    // least two entries must remain.
    int sentinelOffset = BinaryData.integer(data, (count - 1) * 4 + 4);
    if (sentinelOffset == 0 || sentinelOffset == data.length) count--;
    if (count < 2) throw new IOException("Insufficient UTF16 table entries");
    for (int index = 0; index < count; index++) {
      int start = BinaryData.integer(data, 4 + index * 4);
      int end = index + 1 < count ? BinaryData.integer(data, 8 + index * 4) : data.length;
      if (start < expected || start % 4 != 0 || end % 4 != 0 || end <= start
          || end > data.length) throw new IOException("Counted UTF16 offsets");
      int terminator = StructuredTextSupport.terminator(data, start, end, 2);
      // end must be the terminator position plus two, rounded up to a multiple of four; e.g. a
      // terminator at 8 or at 10 both require end 12.
      if ((terminator + 4 + 1 & ~3) != end) throw new IOException("Counted UTF16 alignment");
      if (terminator > start) {
        TextUnit unit = StructuredTextSupport.string(data, start, terminator, "UTF-16LE", "entry:" + index,
            "UTF16 indexed string; alignment bytes preserved", "");
        // Entries whose decoded text is not printable are rejected, so binary tables that happen
        // to match the header fail here.
        if (!TextDecoding.printable(unit.original)) throw new IOException("Nontext UTF16 field");
        units.add(unit);
      }
    }
    return StructuredTextSupport.document(data, units);
  }
}
