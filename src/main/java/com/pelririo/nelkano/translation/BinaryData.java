/*
 * Reads little-endian integers and fixed signatures from byte arrays. Bounds are checked first, so
 * bad offsets raise IOException rather than array index errors.
 */
package com.pelririo.nelkano.translation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Checked little-endian and range reads for untrusted data. */
public final class BinaryData {
    private BinaryData() {}

    public static void range(byte[] data, long offset, long length) throws IOException {
        // Comparing length with data.length - offset avoids overflow in offset + length. That
        // subtraction is non-negative once offset <= data.length holds.
        if (offset < 0 || length < 0 || offset > data.length || length > data.length - offset) {
            throw new IOException("Resource range outside data");
        }
    }

    public static int u16(byte[] data, int offset) throws IOException {
        range(data, offset, 2);
        // Masking stops sign extension. Bytes 0x34, 0x12 give 0x1234.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    public static long u32(byte[] data, int offset) throws IOException {
        range(data, offset, 4);
        // Built in a long so a high top byte stays positive. The maximum is 0xFFFFFFFF.
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }

    public static int integer(byte[] data, int offset) throws IOException {
        long value = u32(data, offset);
        // Values with the top bit set, such as 0x80000000, would turn negative as an int, so they
        // are rejected.
        if (value > Integer.MAX_VALUE) throw new IOException("Integer range");
        return (int) value;
    }

    public static boolean magic(byte[] data, int offset, String value) {
        // ISO-8859-1 maps each byte to one char, so this compares byte for byte. An out-of-range
        // offset returns false instead of throwing.
        return offset >= 0 && offset <= data.length - value.length()
                && new String(data, offset, value.length(), StandardCharsets.ISO_8859_1).equals(value);
    }

    public static void padding(byte[] data, int offset, int allowed) throws IOException {
        // Allows at most allowed bytes from offset to the end, and each must be 0x00 or 0xFF.
        if (data.length - offset > allowed) throw new IOException("Unexpected trailing bytes");
        for (int i = offset; i < data.length; i++) if (data[i] != 0 && data[i] != (byte) 0xff) {
            throw new IOException("Invalid alignment padding");
        }
    }
}
