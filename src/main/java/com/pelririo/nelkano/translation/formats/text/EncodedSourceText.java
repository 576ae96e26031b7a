/*
 * Decodes a whole text source and maps character ranges back to byte ranges. The constructor picks
 * an encoding from a byte-order mark, a UTF-16 hint or a western fallback, and rejects text that
 * is not printable. span converts successive character spans to byte offsets by re-encoding the
 * text, keeping a running position, so each call must start at or after the previous end.
 */
package com.pelririo.nelkano.translation.formats.text;

import java.io.IOException;
import java.nio.charset.Charset;

final class EncodedSourceText {
  final String encoding;
  final String text;
  private final Charset charset;
  /**
   * bytes and characters hold the byte and character position reached by the last span call.
   */
  private int bytes;
  private int characters;
  EncodedSourceText(byte[] data) throws IOException {
    if (data.length > 4 * 1024 * 1024) throw new IOException("Text source limit");
    if (data.length >= 2 && data[0] == (byte) 0xff && data[1] == (byte) 0xfe) {
      encoding = "UTF-16LE";
    } else if (data.length >= 2 && data[0] == (byte) 0xfe && data[1] == (byte) 0xff) {
      encoding = "UTF-16BE";
    } else {
      String hint = TextDecoding.utf16Hint(data);
      encoding = hint == null ? TextDecoding.westernEncoding(data) : hint;
    }
    charset = Charset.forName(encoding); text = TextDecoding.decode(data, 0, data.length, encoding);
    if (!TextDecoding.printable(text)) throw new IOException("Nontext source");
  }
  /** Returns the byte offset and byte length of a character span; spans must be requested in order. */
  int[] span(int start, int end) throws IOException {
    if (start < characters || end < start || end > text.length())
      throw new IOException("Nonmonotonic source span");
    // Adds the encoded length of the gap since the previous span; e.g. spans (0,3) then (5,8)
    // encode characters 3-4 before measuring the second span.
    int before = bytes += text.substring(characters, start).getBytes(charset).length;
    int length = text.substring(start, end).getBytes(charset).length;
    bytes += length; characters = end; return new int[] { before, length };
  }
}
