/*
 * Finds the save block for the FRLG family using the same three-stage search as the EMERALD
 * provider: fixed pointer slots, the context's remembered address, then a scan of the region at
 * 0x03000000. Each candidate is 2272 bytes read from emulated memory, parsed first as live player
 * object-event data and then as save-block header fields, with the debug reason recording which
 * parser succeeded. Whatever state is found is then passed through withCurrentMapHeader together
 * with 28 bytes read from a fixed address, and that result is returned. If every stage fails, the
 * state is invalid and the debug reason is set to no-frlg-presence.
 */
package com.pelririo.nelkano.gen3.presence;

public final class FrLgPresenceProvider implements PokemonPresenceProvider {

    public static final FrLgPresenceProvider INSTANCE = new FrLgPresenceProvider();

    private static final int[] OBJECT_EVENT_ADDRESSES = {
            0x02036E38,
            0x02036E40,
            0x02036E48
    };

    private FrLgPresenceProvider() {
    }

    @Override
    public String id() {
        return "frlg-mapheader-object";
    }

    @Override
    public PokemonGen3PresenceState readPresence(PokemonPresenceContext context) {
        // A null context gets an invalid state without any memory reads or debug reason.
        if (context == null) return PokemonGen3PresenceState.invalid();

        PokemonGen3PresenceState mapAnchor = readMapAnchorPresence(context);
        if (mapAnchor.valid) return mapAnchor;

        context.setDebugReason("no-frlg-presence");
        return PokemonGen3PresenceState.invalid();
    }

    private PokemonGen3PresenceState readMapAnchorPresence(PokemonPresenceContext context) {
        // Read before the loop; the context's value changes only once a candidate has succeeded.
        int cached = context.saveBlock1Address();
        for (int pointerAddress : PokemonFrLgRamPresence.SAVE_BLOCK_1_PTR_CANDIDATES) {
            // A null or short read decodes to 0, which readPresenceAtSaveBlock1 rejects before
            // reading.
            int address = PokemonFrLgRamPresence.pointer(context.readMemory(pointerAddress, 4));
            PokemonGen3PresenceState direct = readPresenceAtSaveBlock1(context, address);
            if (direct.valid) {
                context.setSaveBlock1Address(address, pointerAddress, "ptr");
                // The slot address is stored with the tag so the debug summary shows which slot
                // matched.
                return withCurrentMapHeader(context, direct);
            }
        }

        PokemonGen3PresenceState fallback = readPresenceAtSaveBlock1(context, cached);
        if (fallback.valid) {
            context.setSaveBlock1Address(cached, 0, "cached-fallback");
            return withCurrentMapHeader(context, fallback);
        }

        // Cleared so that a failed scan leaves 0, which the next call's cached fallback rejects at
        // once instead of retrying a stale address.
        context.setSaveBlock1Address(0, 0, "cached-invalid");
        int scanned = scanIwramForSaveBlock1Pointer(context);
        PokemonGen3PresenceState scannedPresence = readPresenceAtSaveBlock1(context, scanned);
        if (scannedPresence.valid) {
            context.setSaveBlock1Address(scanned, 0x03000000, "iwram-scan");
            return withCurrentMapHeader(context, scannedPresence);
        }

        // readPresence sets the debug reason for this case.
        return PokemonGen3PresenceState.invalid();
    }

    /**
     * Runs only after an address has been validated, so the 28-byte read happens once per
     * successful lookup; the helper's result replaces the anchor state outright.
     */
    private PokemonGen3PresenceState withCurrentMapHeader(PokemonPresenceContext context, PokemonGen3PresenceState ramAnchor) {
        return PokemonFrLgRamPresence.withMapHeaderIdentity(
                ramAnchor,
                context.readMemory(0x02036DFC, 28)
        );
    }

    private PokemonGen3PresenceState scanLiveObjectPresence(PokemonPresenceContext context, PokemonGen3PresenceState anchor) {
        for (int address : OBJECT_EVENT_ADDRESSES) {
            PokemonGen3PresenceState live = PokemonFrLgRamPresence.parseObjectEventArray(
                    context.readMemory(address, 576),
                    anchor
            );
            if (live.valid) {
                if (anchor != null && anchor.valid) {
                    return new PokemonGen3PresenceState(
                            true,
                            live.game,
                            anchor.mapGroup,
                            anchor.mapNumber,
                            live.tileX,
                            live.tileY
                    );
                }
                return live;
            }
        }
        return PokemonGen3PresenceState.invalid();
    }

    private PokemonGen3PresenceState readPresenceAtSaveBlock1(PokemonPresenceContext context, int address) {
        // The same 2272-byte length is used for the range check and the read, so a block that
        // would run past the accepted RAM is never read.
        if (!PokemonFrLgRamPresence.isRamAddress(address, 2272)) {
            return PokemonGen3PresenceState.invalid();
        }
        byte[] saveBlock = context.readMemory(address, 2272);

        // Live object-event data takes precedence over the header fields when both would parse.
        PokemonGen3PresenceState live = PokemonFrLgRamPresence.parseLivePlayerObjectEvent(saveBlock);
        if (live.valid) {
            context.setDebugReason("saveblock-live");
            return live;
        }

        PokemonGen3PresenceState header = PokemonFrLgRamPresence.parseSaveBlock1(saveBlock);
        if (header.valid) {
            context.setDebugReason("saveblock-header");
        }
        // Returned even when invalid, since callers test the valid flag to decide whether to try
        // the next candidate.
        return header;
    }

    /**
     * Scans 32 KiB in 4-byte aligned steps, treating each word as a little-endian pointer, and
     * returns the first address that passes readPresenceAtSaveBlock1, or 0 if none does.
     */
    private int scanIwramForSaveBlock1Pointer(PokemonPresenceContext context) {
        byte[] iwram = context.readMemory(0x03000000, 32 * 1024);
        if (iwram == null || iwram.length < 4) return 0;

        for (int i = 0; i <= iwram.length - 4; i += 4) {
            int address = PokemonFrLgRamPresence.pointer(iwram, i);
            PokemonGen3PresenceState state = readPresenceAtSaveBlock1(context, address);
            if (state.valid) return address;
        }
        return 0;
    }
}
