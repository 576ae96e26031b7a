/*
 * Supplies bytes of emulated memory by address and length.
 */
package com.pelririo.nelkano.gen3.presence;

public interface MemorySource {
    byte[] read(int emulatedAddress, int length);
}
