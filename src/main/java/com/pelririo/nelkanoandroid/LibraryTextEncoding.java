/*
 * Converts bytes to lowercase hex and escapes text so it fits one tab-separated column; unescape
 * reverses escape.
 */
package com.pelririo.nelkanoandroid;

/**
 * Text helpers of the library file: hex digests, and the escaping that keeps a tab, a line break
 * or a backslash inside one column of desktop-library.tsv.
 */
final class LibraryTextEncoding {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private LibraryTextEncoding() {
    }

    /**
     * Each byte gives two digits, high half first; the mask undoes sign extension, so byte 0xA3
     * gives "a3".
     */
    static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Null is written as an empty column. The backslash is escaped first among the cases, so a
     * stored backslash never starts a false escape.
     */
    static String escape(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') out.append("\\\\");
            else if (c == '\t') out.append("\\t");
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else out.append(c);
        }
        return out.toString();
    }

    static String unescape(String value) {
        // Text without a backslash is returned unchanged, and null becomes "".
        if (value == null || value.indexOf('\\') < 0) return value == null ? "" : value;
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A lone backslash at the end is kept as it is.
            if (c != '\\' || i + 1 == value.length()) {
                out.append(c);
                continue;
            }
            char next = value.charAt(++i);
            // Any other escaped character stands for itself, so an escaped backslash decodes to
            // one backslash.
            if (next == 't') out.append('\t');
            else if (next == 'n') out.append('\n');
            else if (next == 'r') out.append('\r');
            else out.append(next);
        }
        return out.toString();
    }
}
