/*
 * Expands an LZ10 stream: a type byte 0x10, a 24-bit little-endian output size, then flag bytes
 * that each govern up to eight literals or back-references into the output. Decoding stops as soon
 * as the declared size is written, after which only alignment padding may remain.
 */
package com.pelririo.nelkano.translation.formats.compression;

import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Direct BIOS/Nitro LZ10 command stream. */
public final class Lz10Decoder implements ResourceDecoder {
    @Override public String id() { return "nitro-lz10-v1"; }
    @Override public boolean hasDefinitiveSignature() { return false; }
    @Override public boolean recognizes(byte[] data) { return data.length >= 4 && (data[0]&0xff) == 0x10; }

    @Override public List<Part> decode(byte[] data,int limit,TaskMonitor monitor) throws IOException {
        if (!recognizes(data)) throw new IOException("Not LZ10");
        int expanded = (data[1]&0xff)|((data[2]&0xff)<<8)|((data[3]&0xff)<<16);
        if (expanded == 0 || expanded > limit) throw new IOException("LZ10 output budget");
        byte[] result = new byte[expanded]; int read = 4, write = 0;
        while (write < expanded) {
            monitor.check(); if (read >= data.length) throw new IOException("Truncated LZ10 flags");
            int flags = data[read++] & 0xff;
            // Bits are read from the high bit down. Leftover bits in the last flags byte are
            // ignored once the output is complete.
            for (int mask = 0x80; mask != 0 && write < expanded; mask >>= 1) if ((flags & mask) == 0) {
                if (read >= data.length) throw new IOException("Truncated LZ10 literal"); result[write++] = data[read++];
            } else {
                if (read > data.length - 2) throw new IOException("Truncated LZ10 match");
                int high = data[read++] & 0xff, low = data[read++] & 0xff;
                // A match copies 3 to 18 bytes from 1 to 4096 bytes back. Example: high 0x30 and
                // low 0x00 copy 6 bytes from distance 1.
                int count = (high >>> 4) + 3, distance = (((high & 0xf) << 8) | low) + 1;
                if (distance > write || count > expanded - write) throw new IOException("Invalid LZ10 backreference");
                // Copying one byte at a time lets a short distance repeat a pattern, so distance 1
                // repeats the last byte count times.
                for (int i = 0; i < count; i++) { result[write] = result[write - distance]; write++; }
            }
        }
        // At most three trailing bytes are allowed, and each must be 0x00 or 0xFF.
        if (data.length - read > 3) throw new IOException("Unexpected LZ10 trailing data");
        while (read < data.length) { int pad = data[read++]&0xff; if (pad != 0 && pad != 0xff) throw new IOException("Invalid LZ10 padding"); }
        return Collections.singletonList(new Part("decoded",0,result));
    }
}
