package com.pelririo.nelkano.translation;

import java.io.IOException;
import java.util.List;

/** Parses and reserializes one resource format. */
public interface TextFormat {
    String id();
    boolean recognizes(String path, byte[] data);
    /** True when the full format signature independently proves format ownership. */
    default boolean hasDefinitiveSignature() { return true; }
    Document read(byte[] data) throws IOException;

    /**
     * Parsed units plus a way to rebuild the bytes. notes() is empty unless overridden.
     */
    interface Document {
        List<TextUnit> units();
        byte[] reconstruct() throws IOException;
        default String notes() { return ""; }
    }
}
