/*
 * Finds likely human-readable sentences in a raw binary blob and returns them as candidate text
 * units. A first pass reads the bytes as UTF-16, and a second pass reads NUL-terminated
 * single-byte runs. Both passes feed one shared list through add, which rejects short, long,
 * overlapping or non-sentence-like text, so earlier finds block later ones over the same bytes.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.CandidateScanner;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

public final class WesternCandidateScanner implements CandidateScanner {
  @Override
  public List<TextUnit> scan(byte[] data, TaskMonitor monitor) throws IOException {
    List<TextUnit> out = new ArrayList<>();
    // Four walks: little-endian, then big-endian, each from even and from odd offsets; UTF-16 runs
    // stop being gathered once 48 units exist.
    for (boolean big : new boolean[]{false, true}) for (int start = 0; start < 2; start++) {
      int begin = -1;
      for (int i = start; i + 1 < data.length && out.size() < 48; i += 2) {
        // i advances by 2, so (i & 4095) < 2 holds once per 4096 bytes whatever the starting
        // alignment.
        if ((i & 4095) < 2) monitor.check();
        int code = big ? (data[i] & 0xff) * 256 + (data[i + 1] & 0xff)
            : (data[i + 1] & 0xff) * 256 + (data[i] & 0xff);
        boolean ok = (code >= 0x20 && code <= 0x17f) || code == '\n' || code == '\r' || code == '\t';
        if (ok && begin < 0) begin = i;
        if (!ok && begin >= 0) {
          // Only runs ended by a zero code unit are kept; a run ended by another rejected unit, or
          // by the end of data, is dropped.
          if (code == 0) add(out, data, begin, i - begin, big ? "UTF-16BE" : "UTF-16LE");
          begin = -1;
        }
      }
    }
    int begin = 0;
    for (int i = 0; i <= data.length && out.size() < 64; i++) {
      if ((i & 4095) == 0) monitor.check();
      // i == data.length reads as a zero byte, so a run reaching the end of data still counts as
      // terminated.
      int b = i == data.length ? 0 : data[i] & 0xff;
      // Control bytes other than tab, LF and CR end the run without producing a candidate.
      if (b != 0 && (b >= 0x20 || b == '\t' || b == '\n' || b == '\r')) continue;
      if (b == 0) {
        int length = i - begin;
        if (length >= 6 && length <= 4096 && !overlap(out, begin, length))
          try { add(out, data, begin, length, "UTF-8"); }
          catch (CharacterCodingException ignored) {
            try { add(out, data, begin, length, "windows-1252"); } catch (CharacterCodingException ignored2) {}
          }
      }
      begin = i + 1;
    }
    return out;
  }

  private static boolean overlap(List<TextUnit> units, int off, int len) {
    return units.stream().anyMatch(u -> off < u.offset + u.byteLength && u.offset < off + len);
  }

  private static void add(List<TextUnit> units, byte[] data, int off, int len, String enc)
      throws CharacterCodingException {
    if (len < 6 || len > 4096 || overlap(units, off, len)) return;
    String text = TextDecoding.decode(data, off, len, enc);
    long letters = text.codePoints().filter(Character::isLetter).count();
    // Letters must be at least 55% of the characters: a 20-character text needs 11 letters, since
    // 11*100 = 1100 equals 20*55.
    if (!TextDecoding.printable(text) || letters < 10 || letters * 100 < text.length() * 55
        || !text.matches("(?s).*\\p{L}{2,}\\s+\\p{L}{2,}.*")) return;
    if (text.contains("_") || text.contains("/") || text.contains("\\") || text.contains("=")
        || text.codePoints().anyMatch(c -> c > 0x24f && c != 0x2019 && c != 0x201c && c != 0x201d))
      return;
    units.add(new TextUnit("candidate:" + enc + ":" + off,
        text, enc, "Unverified sentence candidate; language, references and rendering require review",
        off, len, TextUnit.Kind.CANDIDATE));
  }
}
