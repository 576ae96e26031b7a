package com.pelririo.nelkano.rompatch;

/** Recognizes patch files from their first bytes. */
public final class PatchFormat {
    private PatchFormat() {}

    /** VCDIFF (RFC 3284, as xdelta3 writes it): 0xD6 0xC3 0xC4 and version 0. */
    public static boolean isVcdiff(byte[] header) {
        return header != null && header.length >= 4 && (header[0] & 0xff) == 0xd6
                && (header[1] & 0xff) == 0xc3 && (header[2] & 0xff) == 0xc4 && header[3] == 0;
    }
}
