/*
 * Shares one memory source and one profile among presence providers, and tracks the current
 * save-block address. It also keeps the pointer address and reason that were used, so debugSummary
 * can report how the address was chosen. setSaveBlock1Address updates all three together.
 */
package com.pelririo.nelkano.gen3.presence;

import com.pelririo.nelkano.gen3.Gen3Profile;

/**
 * Shared read context for presence providers.
 */
public final class PokemonPresenceContext {

    public final Gen3Profile profile;
    private final MemorySource memory;
    private int saveBlock1Address;
    private int debugPointerAddress;
    private String debugReason = "";

    public PokemonPresenceContext(MemorySource memory, Gen3Profile profile,
            int saveBlock1Address) {
        // The memory source is required, but profile may be null; debugSummary prints it as empty.
        if (memory == null) throw new IllegalArgumentException("memory source is required");
        this.memory = memory;
        this.profile = profile;
        this.saveBlock1Address = saveBlock1Address;
    }

    public byte[] readMemory(int address, int length) {
        // A non-positive length returns an empty array without touching memory, and a null read is
        // also turned into an empty array, so callers get a non-null result.
        if (length <= 0) return new byte[0];
        byte[] data = memory.read(address, length);
        return data == null ? new byte[0] : data;
    }

    public int saveBlock1Address() {
        return saveBlock1Address;
    }

    public void setSaveBlock1Address(int saveBlock1Address, int pointerAddress, String reason) {
        this.saveBlock1Address = saveBlock1Address;
        this.debugPointerAddress = pointerAddress;
        this.debugReason = reason == null ? "" : reason;
    }

    public void setDebugReason(String reason) {
        this.debugReason = reason == null ? "" : reason;
    }

    public String debugSummary() {
        // Integer.toHexString prints an address with its high bit set as its 32-bit
        // two's-complement form rather than with a minus sign.
        return "profile=" + (profile == null ? "" : profile.profileId)
                + " saveBlock1=0x" + Integer.toHexString(saveBlock1Address)
                + " pointer=0x" + Integer.toHexString(debugPointerAddress)
                + " reason=" + debugReason;
    }
}
