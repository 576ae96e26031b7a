/*
 * Packs a typed, sequenced, timestamped payload into one byte array and parses it back. encode
 * writes a fixed big-endian header (version, kind, sequence, timestamp, payload length) followed
 * by the payload. decode reads the same layout and returns a Decoded: either valid with every
 * field filled in, or invalid with a short reason and zeroed fields.
 */
package com.pelririo.nelkanoandroid.multiplayer;

import java.nio.ByteBuffer;

public final class GameLinkFrameCodec {
    public static final byte VERSION = 1;
    public static final byte KIND_GBA_SIO_BATCH = 1;
    public static final byte KIND_ONLINE_JSON = 2;
    public static final byte KIND_ONLINE_PRESENCE = 3;
    public static final byte KIND_ONLINE_BATTLE = 4;
    public static final byte KIND_ONLINE_TRADE = 5;
    /**
     * Header size is 1 byte version + 1 byte kind + 8 bytes sequence + 8 bytes timestamp + 4 bytes
     * length = 22, and both encode and decode rely on this sum.
     */
    public static final int HEADER_BYTES = 22;

    private GameLinkFrameCodec() {
    }

    public static byte[] encode(
            final byte kind,
            final long sequence,
            final long timestampMs,
            final byte[] payload
    ) {
        // A null payload encodes as a zero-length frame of exactly HEADER_BYTES bytes.
        final byte[] safePayload = payload == null ? new byte[0] : payload;
        final ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + safePayload.length);
        buffer.put(VERSION);
        buffer.put(kind);
        buffer.putLong(sequence);
        buffer.putLong(timestampMs);
        buffer.putInt(safePayload.length);
        buffer.put(safePayload);
        return buffer.array();
    }

    public static Decoded decode(final byte[] raw) {
        if (raw == null || raw.length < HEADER_BYTES) {
            return Decoded.invalid("short");
        }
        final ByteBuffer buffer = ByteBuffer.wrap(raw);
        final byte version = buffer.get();
        final byte kind = buffer.get();
        final long sequence = buffer.getLong();
        final long timestampMs = buffer.getLong();
        // The length test above guarantees the 22 header bytes exist, so these reads cannot run
        // past the buffer even when the version later turns out wrong.
        final int payloadLength = buffer.getInt();
        // The kind byte is not checked here; any value reaches the caller.
        if (version != VERSION) {
            return Decoded.invalid("version");
        }
        // A negative length, or one larger than the bytes after the header, is rejected. Bytes
        // beyond the declared length are never read, so a 30-byte frame declaring 5 payload bytes
        // yields 5 bytes and leaves 3 unread.
        if (payloadLength < 0 || payloadLength > buffer.remaining()) {
            return Decoded.invalid("length");
        }
        final byte[] payload = new byte[payloadLength];
        buffer.get(payload);
        return new Decoded(
                true,
                "",
                kind,
                sequence,
                timestampMs,
                payload
        );
    }

    public static final class Decoded {
        public final boolean valid;
        public final String error;
        public final byte kind;
        public final long sequence;
        public final long timestampMs;
        public final byte[] payload;

        private Decoded(
                final boolean valid,
                final String error,
                final byte kind,
                final long sequence,
                final long timestampMs,
                final byte[] payload
        ) {
            this.valid = valid;
            this.error = error == null ? "" : error;
            this.kind = kind;
            this.sequence = sequence;
            this.timestampMs = timestampMs;
            this.payload = payload == null ? new byte[0] : payload;
        }

        static Decoded invalid(final String error) {
            return new Decoded(false, error, (byte) 0, 0, 0, new byte[0]);
        }
    }
}
