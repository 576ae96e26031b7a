/*
 * Public static pass-through that reads length bytes at an address from the core.
 */
package com.pelririo.nelkanoandroid;

public final class GbaMemoryReader {
    private GbaMemoryReader() {
    }

    public static byte[] read(long handle, int address, int length) {
        return GbaNative.readMemory(handle, address, length);
    }
}
