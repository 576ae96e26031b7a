package com.pelririo.nelkano.translation;

import java.io.IOException;
import java.util.List;

/** Decompression boundary for wrapped data. */
public interface ResourceDecoder {
    String id();
    /**
     * A match here may be weak. hasDefinitiveSignature says whether it proves ownership.
     */
    boolean recognizes(byte[] original);
    /** True when the full format signature independently proves decoder ownership. */
    default boolean hasDefinitiveSignature() { return true; }
    List<Part> decode(byte[] original, int maxOutput, TaskMonitor monitor) throws IOException;

    /**
     * One decoded piece. The constructor stores the given array as is, without copying it.
     */
    final class Part {
        public final String name;
        public final int offset;
        public final byte[] bytes;
        public Part(String name, int offset, byte[] bytes) {
            this.name = name; this.offset = offset; this.bytes = bytes;
        }
    }
}
