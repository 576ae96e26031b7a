/*
 * Recognizes and expands a block that is decoded from its end toward its start, found by an 8-byte
 * footer that may be followed by 0 to 28 trailing bytes in steps of 4. recognizes and decode both
 * probe the same eight footer positions through footer. decode hands the first position whose
 * expansion succeeds to expand, which rebuilds the block in a larger array. Bytes before the
 * compressed region and the trailing bytes after the footer are carried over unchanged.
 */
package com.pelririo.nelkano.translation.formats.compression;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;

/** Decodes backward LZ streams identified by a footer near the end of the data. */
public final class BackwardLzDecoder implements ResourceDecoder {
    @Override public String id() { return "backward-lz-v1"; }
    @Override public boolean hasDefinitiveSignature() { return false; }

    /**
     * A footer ending delta bytes before the data's end matches only if all of these hold: its top
     * byte (the control length) is 8 to 11; its low 24 bits exceed that length and fit before the
     * footer end; the growth word at end - 4 is from 1 byte to 64 MiB; and every byte between the
     * control start and the footer is 0xFF. Any IOException while reading counts as no match.
     */
    private boolean footer(byte[] data, int delta) {
        try {
            int end = data.length - delta; int headerOffset = end - 8;
            long descriptor = BinaryData.u32(data, headerOffset);
            int controlLength = (int) (descriptor >>> 24); int rawExpanded = (int) (descriptor & 0xffffffL);
            long extra = BinaryData.u32(data, end - 4);
            if (controlLength < 8 || controlLength > 11 || rawExpanded <= controlLength || rawExpanded > end || extra == 0 || extra > (64L<<20)) return false;
            for (int i = end - controlLength; i < headerOffset; i++) if ((data[i] & 0xff) != 0xff) return false;
            return true;
        } catch (IOException ignored) { return false; }
    }

    @Override public boolean recognizes(byte[] data) {
        for (int delta = 0; delta <= 28; delta += 4) if (footer(data, delta)) return true;
        return false;
    }

    @Override public List<Part> decode(byte[] data, int maximumExpandedBytes, TaskMonitor monitor) throws IOException {
        IOException last = new IOException("No backward LZ footer");
        // A cancellation propagates at once. Any other failure is kept so the next footer position
        // can be tried, and the last kept failure is thrown if no position succeeds.
        for (int delta = 0; delta <= 28; delta += 4) if (footer(data, delta)) try {
            return Collections.singletonList(new Part("decoded", 0, expand(data, delta, maximumExpandedBytes, monitor)));
        } catch (InterruptedIOException cancellation) { throw cancellation; }
        catch (IOException failure) { last = failure; }
        throw last;
    }

    private byte[] expand(byte[] data, int delta, int maximumExpandedBytes, TaskMonitor monitor) throws IOException {
        int end = data.length - delta; int extra = BinaryData.integer(data, end - 4);
        // The control length is the footer's top byte. rawStart is the footer end minus its 24-bit
        // length, which is where the compressed region begins, and nothing before it is touched.
        int controlLength = data[end - 5] & 0xff; int rawStart = end - integer24(data,end - 8);
        if ((long) data.length + extra > maximumExpandedBytes) throw new IOException("Backward LZ expansion limit");
        byte[] result = new byte[data.length + extra];
        // The prefix before rawStart is copied as is and the delta trailing bytes are shifted up
        // by extra, so output grows downward from end + extra over the space the compressed bytes
        // held.
        System.arraycopy(data,0,result,0,rawStart); System.arraycopy(data,end,result,end + extra,delta);
        int controlPosition = end - controlLength; int write = end + extra;
        while (write > rawStart) {
            monitor.check(); if (controlPosition <= rawStart) throw new IOException("Truncated backward LZ flags");
            int flags = data[--controlPosition] & 0xff;
            // Flag bits are taken from the high bit down, and a clear bit copies one literal from
            // the next lower stream byte.
            for (int mask = 0x80; mask != 0 && write > rawStart; mask >>= 1) if ((flags & mask) == 0) {
                if (controlPosition <= rawStart) throw new IOException("Truncated backward LZ literal");
                result[--write] = data[--controlPosition];
            } else {
                if (controlPosition - rawStart < 2) throw new IOException("Truncated backward LZ match");
                int high = data[--controlPosition] & 0xff; int low = data[--controlPosition] & 0xff;
                // Example: high 0x25 and low 0x10 give count 2 + 3 = 5 and sourceDelta 0x510 + 3 =
                // 1299, so the run is copied from bytes already written above.
                int count = (high >>> 4) + 3; int sourceDelta = (((high & 0xf) << 8) | low) + 3;
                // The source must lie inside the region already written below end + extra, and the
                // run must not pass rawStart.
                if (count > write - rawStart || sourceDelta > end + extra - write) throw new IOException("Invalid backward LZ match");
                for (int i = 0; i < count; i++) { result[write - 1] = result[write - 1 + sourceDelta]; write--; }
            }
        }
        // The compressed stream must be used up exactly when the output reaches rawStart.
        if (controlPosition != rawStart) throw new IOException("Backward LZ unused stream bytes");
        return result;
    }

    /**
     * Little-endian 24-bit value.
     */
    private static int integer24(byte[] source, int offset) {
        return (source[offset]&0xff) | ((source[offset + 1]&0xff) << 8) | ((source[offset + 2]&0xff) << 16);
    }
}
