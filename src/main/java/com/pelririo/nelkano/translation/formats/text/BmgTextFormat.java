/*
 * Parses a BMG message container and returns its messages as dialogue units. Byte order comes from
 * whichever reading of the size field is plausible. The sections after the 32-byte header are
 * walked and a raw copy of each is kept, then the message index is decoded against the string
 * pool. Control sequences inside messages become text tokens carrying their raw bytes, so their
 * meaning need not be known. The returned document rebuilds the file by concatenating the saved
 * header and section copies, and its notes list each tolerated irregularity.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** BMG message container; opaque control sequences are kept as tokens. */
public final class BmgTextFormat implements TextFormat {
  private static final String MAGIC = "";

  public String id() { return ""; }
  public boolean recognizes(String path, byte[] data) {
    return data.length >= 8 && new String(data, 0, 8, StandardCharsets.US_ASCII).equals(MAGIC);
  }

  /**
   * Reads an unsigned integer of size bytes in either order; e.g. bytes 01 02 give 0x0102
   * big-endian and 0x0201 little-endian. Bounds are checked first, so callers get IOException
   * rather than an array error.
   */
  private static long number(byte[] data, int offset, int size, boolean big) throws IOException {
    if (offset < 0 || offset > data.length - size) throw new IOException("BMG number out of bounds");
    long value = 0;
    for (int i = 0; i < size; i++)
      value |= (long) (data[offset + i] & 0xff) << ((big ? size - 1 - i : i) * 8);
    return value;
  }

  public Document read(byte[] data) throws IOException {
    if (!recognizes("", data) || data.length < 32) throw new IOException("Invalid BMG header");
    long littleSize = number(data, 8, 4, false);
    long bigSize = number(data, 8, 4, true);
    // A size is plausible if it covers the header and is no larger than the file length rounded up
    // to a 32-byte multiple.
    boolean littleValid = littleSize >= 32 && littleSize <= (long) data.length + 31;
    boolean bigValid = bigSize >= 32 && bigSize <= (long) data.length + 31;
    // If both byte orders fit, or neither does, the order cannot be decided and the file is
    // rejected.
    if (littleValid == bigValid) throw new IOException("Invalid/ambiguous BMG byte order or size");
    // The size field is considered only after exactly one byte-order hypothesis validates.
    long declaredSize = bigValid ? bigSize : littleSize;
    int sections = (int) number(data, 12, 4, bigValid);
    if (sections < 2 || sections > 64) throw new IOException("BMG section limit");
    int encodingId = data[16] & 0xff;
    // The encoding id selects the charset, and UTF-16 follows the detected byte order.
    String encoding = encodingId == 1 ? "windows-1252" : encodingId == 2
        ? (bigValid ? "UTF-16BE" : "UTF-16LE") : encodingId == 3 ? "windows-31j"
        : encodingId == 4 ? "UTF-8" : null;
    if (encoding == null) throw new IOException("Unknown BMG encoding");
    // unit is the byte width of one code unit; it sets the scan step, the pointer alignment and
    // the control-length rules.
    final int unit = encodingId == 2 ? 2 : 1;
    List<byte[]> rawSections = new ArrayList<byte[]>();
    // The header copy is the first piece reconstruct writes, and 32 is recorded as a boundary that
    // the declared size may match.
    rawSections.add(Arrays.copyOf(data, 32));
    Set<Integer> boundaries = new HashSet<Integer>();
    boundaries.add(32);
    StringBuilder notes = new StringBuilder();
    int pointer = 32;
    int inf = -1, dat = -1, infEnd = 0, datEnd = 0;
    for (int section = 0; section < sections; section++) {
      if (pointer == data.length && section == sections - 1) {
        // The header may count one trailing section that is not present.
        notes.append("Header counts one absent trailing section; preserved. ");
        break;
      }
      // Each section starts with a 4-byte marker and a 4-byte length that includes those 8 bytes,
      // hence the minimum of 8.
      long rawLength = number(data, pointer + 4, 4, bigValid);
      if (rawLength < 8) throw new IOException("BMG section bounds");
      String marker = new String(data, pointer, 4, StandardCharsets.US_ASCII);
      long length = rawLength;
      if (rawLength > data.length - pointer) {
        int minimalIncrement = data.length - pointer;
        // An overlong length is accepted only for the last section. The bytes present must equal
        // 16 plus count*8 with an entry size of 8, and the declared length must be exactly that
        // rounded up to 32; e.g. 3 entries give 40 bytes present and a declared 64.
        boolean compactFli = marker.equals("") && section == sections - 1
            && minimalIncrement >= 16 && rawLength - minimalIncrement <= 31
            && rawLength == (minimalIncrement + 31L) / 32 * 32
            && number(data, pointer + 10, 2, bigValid) == 8
            && number(data, pointer + 8, 2, bigValid) * 8 + 16 == minimalIncrement;
        if (!compactFli) throw new IOException("BMG section bounds");
        // A final FLI1 section may omit its trailing alignment; the bytes present are kept as is.
        length = minimalIncrement;
        notes.append("FLI1 omitted alignment padding; preserved. ");
      }
      if (marker.equals("")) {
        if (inf >= 0) throw new IOException("Duplicate INF1");
        inf = pointer; infEnd = pointer + (int) length;
      }
      if (marker.equals("")) {
        if (dat >= 0) throw new IOException("Duplicate DAT1");
        // dat skips the 8-byte section header, so message offsets count from the pool's first
        // byte.
        dat = pointer + 8; datEnd = pointer + (int) length;
      }
      rawSections.add(Arrays.copyOfRange(data, pointer, pointer + (int) length));
      boundaries.add(pointer + (int) length);
      pointer += (int) length;
    }
    // The sections must tile the file exactly, and both the index and the pool must be present.
    if (pointer != data.length || inf < 0 || dat < 0) throw new IOException("Incomplete BMG sections");
    int infSize = infEnd - inf;
    if (infSize < 16) throw new IOException("Incomplete BMG sections");
    boolean strictBoundary = declaredSize == data.length;
    // A declared size equal to the file length rounded up to 32 is also accepted, e.g. a 1000-byte
    // file declaring 1024.
    boolean alignedEof = declaredSize == ((long) data.length + 31) / 32 * 32;
    if (!strictBoundary) {
      // Otherwise the declared size must fall on the end of the header or of some section.
      if (!boundaries.contains((int) declaredSize) && !alignedEof)
        throw new IOException("BMG declared size not a section boundary or aligned file size");
      notes.append("Header size excludes trailing sections; preserved. ");
    }
    int messageCount = (int) number(data, inf + 8, 2, bigValid);
    int entrySize = (int) number(data, inf + 10, 2, bigValid);
    // Each index entry starts with a 4-byte pool offset; the long multiply keeps the size check
    // from overflowing int.
    if (entrySize < 4 || messageCount > 20_000 || messageCount * (long) entrySize + 16 > infSize)
      throw new IOException("Invalid BMG index");
    List<TextUnit> units = new ArrayList<TextUnit>();
    long decodedLength = 0;
    messages:
    for (int i = 0; i < messageCount; i++) {
      long off = number(data, inf + 16 + i * entrySize, 4, bigValid);
      // Offsets past the pool end, or not aligned to the code unit, are rejected; an offset
      // exactly at the end is the sentinel.
      int compare = Long.compare(off, datEnd - dat);
      if (compare > 0 || off % unit != 0) throw new IOException("Invalid BMG string pointer");
      if (compare == 0) {
        // An offset at the end of the pool is an empty sentinel message.
        notes.append("Empty end-of-pool message sentinel; preserved. ");
        continue;
      }
      int start = dat + (int) off;
      StringBuilder value = new StringBuilder();
      int segment = start; int literal = start; int controls = 0;
      int p = start;
      // Scans code units until a NUL ends the message; a 0x1a unit starts a control whose length
      // byte follows that first code unit.
      while (p <= datEnd - unit) {
        long glyph = number(data, p, unit, bigValid);
        if (glyph == 0 || glyph == 0x1a) {
          // The literal text since the last control is decoded at each NUL or control, so controls
          // split the text into separate runs.
          value.append(TextDecoding.decode(data, literal, p - literal, encoding));
          if (glyph == 0) {
            int messageBytes = p - segment;
            // The total runs across all messages, including ones that point into the same bytes,
            // and caps the decoding work at 16 MiB.
            decodedLength += messageBytes;
            if (decodedLength > 16 * 1024 * 1024) throw new IOException("BMG aliased text budget exceeded");
            // Empty messages yield no unit; the unit's span runs from the message start to its
            // terminator.
            if (!value.toString().isEmpty())
              units.add(new TextUnit("message:" + i, value.toString(), encoding,
                  "BMG message " + i + "; " + controls + " opaque controls; preserve {{BMG:hex}} tokens",
                  segment, messageBytes, TextUnit.Kind.DIALOGUE));
            continue messages;
          }
          if (p + unit >= datEnd) throw new IOException("Truncated BMG control");
          // The control length counts from the 0x1a unit, must cover at least that unit plus the
          // length byte, must be unit-aligned and must fit in the pool; e.g. in UTF-16 it must be
          // even and at least 4.
          int control = data[p + unit] & 0xff; if (control < unit + 2 || control % unit != 0 || control > datEnd - p)
            throw new IOException("Invalid BMG control length");
          value.append("");
          for (int b = p; b < p + control; b++) value.append(String.format(Locale.ROOT, "", data[b] & 0xff));
          // The whole control is skipped, and literal decoding resumes right after it.
          value.append("}}"); literal = p += control; controls++;
        } else {
          p += unit;
        }
        // A single message may span at most 65536 bytes from its start.
        if (p - segment > 65_536) throw new IOException("BMG message length limit");
      }
      // Reached only when the pool ends before a NUL.
      throw new IOException("Unterminated BMG message");
    }
    final List<TextUnit> publicUnits = Collections.unmodifiableList(units);
    final String documentNotes = notes.toString();
    final List<byte[]> preservedSections = rawSections;
    return new Document() {
      public List<TextUnit> units() { return publicUnits; }
      public byte[] reconstruct() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (byte[] section : preservedSections) out.write(section, 0, section.length);
        return out.toByteArray();
      }
      public String notes() { return documentNotes; }
    };
  }
}
