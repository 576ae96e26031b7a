/*
 * Wraps a native save state in a little-endian header of magic, version, 64-bit content hash,
 * region byte length and UTF-8 region bytes, followed by the payload. unwrap returns the payload
 * only when magic, version, hash and region all match the expected values, and null otherwise.
 */
package com.pelririo.nelkanoandroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Ps1StateEnvelope {
    private static final int MAGIC = 0x3153504E; // "NPS1" little-endian
    private static final int VERSION = 1;

    private Ps1StateEnvelope() {
    }

    static byte[] wrap(String region, long contentHash, byte[] nativeState) {
        if (region == null || nativeState == null) {
            throw new IllegalArgumentException("PS1 state requires content and payload");
        }
        byte[] regionBytes = region.getBytes(StandardCharsets.UTF_8);
        // 20 is the fixed header of 4 + 4 + 8 + 4 bytes; region "USA" with a 1000-byte state gives
        // 1023 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(20 + regionBytes.length + nativeState.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(MAGIC);
        buffer.putInt(VERSION);
        buffer.putLong(contentHash);
        buffer.putInt(regionBytes.length);
        buffer.put(regionBytes);
        buffer.put(nativeState);
        return buffer.array();
    }

    static byte[] unwrap(String region, long contentHash, byte[] envelope) {
        // Anything shorter than the fixed header is rejected before parsing.
        if (region == null || envelope == null || envelope.length < 20) return null;
        ByteBuffer buffer = ByteBuffer.wrap(envelope).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt() != MAGIC || buffer.getInt() != VERSION ||
                buffer.getLong() != contentHash) {
            return null;
        }
        int regionBytes = buffer.getInt();
        // A negative length, or one longer than the bytes left, is rejected before any array is
        // allocated.
        if (regionBytes < 0 || regionBytes > buffer.remaining()) return null;
        byte[] actualRegion = new byte[regionBytes];
        buffer.get(actualRegion);
        if (!Arrays.equals(actualRegion, region.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        // All remaining bytes are the payload, which may be empty.
        byte[] nativeState = new byte[buffer.remaining()];
        buffer.get(nativeState);
        return nativeState;
    }
}
