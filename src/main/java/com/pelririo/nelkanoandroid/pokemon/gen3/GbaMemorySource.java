/*
 * Lets core Gen 3 presence code read emulated GBA memory through the native reader bound to one
 * handle; a zero handle or non-positive size returns an empty array without a native call.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

import com.pelririo.nelkano.gen3.presence.MemorySource;
import com.pelririo.nelkanoandroid.GbaMemoryReader;

/** Adapts the native GBA memory reader to the core MemorySource API. */
public final class GbaMemorySource implements MemorySource {
    private final long gbaHandle;

    public GbaMemorySource(long gbaHandle) {
        this.gbaHandle = gbaHandle;
    }

    @Override
    public byte[] read(int address, int size) {
        return gbaHandle == 0L || size <= 0
                ? new byte[0]
                : GbaMemoryReader.read(gbaHandle, address, size);
    }
}
