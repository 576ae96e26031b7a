/*
 * Carries what a presence read needs: a native emulator handle, an online profile, and the current
 * save-block-1 address. The address and the debug pointer and reason can be replaced during a
 * read, and debugSummary formats them. Memory reads go through GbaMemoryReader using the stored
 * handle.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

import com.pelririo.nelkanoandroid.GbaMemoryReader;

public final class PokemonPresenceContext {
    public final long gbaHandle;
    public final PokemonGen3OnlineProfile profile;
    private int saveBlock1Address;
    private int debugPointerAddress;
    private String debugReason = "";

    public PokemonPresenceContext(
            long gbaHandle,
            PokemonGen3OnlineProfile profile,
            int saveBlock1Address
    ) {
        this.gbaHandle = gbaHandle;
        this.profile = profile;
        this.saveBlock1Address = saveBlock1Address;
    }

    public byte[] readMemory(int address, int length) {
        // A zero handle or non-positive length returns an empty array without calling the reader.
        if (gbaHandle == 0L || length <= 0) return new byte[0];
        return GbaMemoryReader.read(gbaHandle, address, length);
    }

    public int saveBlock1Address() {
        return saveBlock1Address;
    }

    public void setSaveBlock1Address(
            int saveBlock1Address,
            int pointerAddress,
            String reason
    ) {
        // The address, pointer and reason are replaced together so debugSummary describes where
        // the current address came from.
        this.saveBlock1Address = saveBlock1Address;
        this.debugPointerAddress = pointerAddress;
        this.debugReason = reason == null ? "" : reason;
    }

    public void setDebugReason(String reason) {
        this.debugReason = reason == null ? "" : reason;
    }

    public String debugSummary() {
        // A null profile prints an empty id. Addresses are printed in lowercase hex without
        // padding.
        return "profile=" + (profile == null ? "" : profile.profileId)
                + " saveBlock1=0x" + Integer.toHexString(saveBlock1Address)
                + " pointer=0x" + Integer.toHexString(debugPointerAddress)
                + " reason=" + debugReason;
    }
}
