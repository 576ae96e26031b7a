/*
 * Runs the same three-step search as the other provider: the context address, then the pointer
 * candidates, then an aligned-word scan of 0x8000 bytes from 0x03000000. Here, though, each
 * candidate region is parsed first as a live player object and then as a save-block header. Any
 * valid result passes through withCurrentMapHeader before it is returned. The debug reason records
 * which parse succeeded.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

public final class FrLgPresenceProvider implements PokemonPresenceProvider {
    public static final FrLgPresenceProvider INSTANCE = new FrLgPresenceProvider();
    private static final int[] OBJECT_EVENT_ADDRESSES = new int[] {0x02036E38, 0x02036E40, 0x02036E48};

    private FrLgPresenceProvider() {
    }

    @Override
    public String id() {
        return "frlg-mapheader-object";
    }

    @Override
    public PokemonGen3PresenceState readPresence(PokemonPresenceContext ctx) {
        if (ctx == null || ctx.gbaHandle == 0L) {
            return PokemonGen3PresenceState.invalid();
        }
        PokemonGen3PresenceState presence = readMapAnchorPresence(ctx);
        if (presence.valid) {
            return presence;
        }

        // Set here because readMapAnchorPresence sets no reason when nothing is found.
        ctx.setDebugReason("no-frlg-presence");
        return PokemonGen3PresenceState.invalid();
    }

    private PokemonGen3PresenceState readMapAnchorPresence(PokemonPresenceContext ctx) {
        PokemonGen3PresenceState presence = readPresenceAtSaveBlock1(ctx, ctx.saveBlock1Address());
        if (presence.valid) {
            return withCurrentMapHeader(ctx, presence);
        }

        // Cleared before searching, so a failed search leaves 0 stored, which isRamAddress rejects
        // without a read next time.
        ctx.setSaveBlock1Address(0, 0, "cached-invalid");
        for (int ptrAddress : PokemonFrLgRamPresence.SAVE_BLOCK_1_PTR_CANDIDATES) {
            int ptr = PokemonFrLgRamPresence.pointer(ctx.readMemory(ptrAddress, 4));
            presence = readPresenceAtSaveBlock1(ctx, ptr);
            if (presence.valid) {
                ctx.setSaveBlock1Address(ptr, ptrAddress, "ptr");
                return withCurrentMapHeader(ctx, presence);
            }
        }

        // The scan returns only the pointer, so the region is read and parsed again here to get
        // the presence value. That second parse sets the debug reason once more.
        int iwramPtr = scanIwramForSaveBlock1Pointer(ctx);
        presence = readPresenceAtSaveBlock1(ctx, iwramPtr);
        if (presence.valid) {
            ctx.setSaveBlock1Address(iwramPtr, 0x03000000, "iwram-scan");
            return withCurrentMapHeader(ctx, presence);
        }

        return PokemonGen3PresenceState.invalid();
    }

    private PokemonGen3PresenceState withCurrentMapHeader(
            PokemonPresenceContext ctx,
            PokemonGen3PresenceState base) {
        // Combines the save-block result with the bytes read at MAP_HEADER; the merge itself
        // happens in withMapHeaderIdentity.
        return PokemonFrLgRamPresence.withMapHeaderIdentity(
                base,
                ctx.readMemory(PokemonFrLgRamPresence.MAP_HEADER, PokemonFrLgRamPresence.MAP_HEADER_BYTES));
    }

    private PokemonGen3PresenceState scanLiveObjectPresence(
            PokemonPresenceContext ctx,
            PokemonGen3PresenceState base) {
        for (int address : OBJECT_EVENT_ADDRESSES) {
            byte[] data = ctx.readMemory(address, 576);
            PokemonGen3PresenceState presence = PokemonFrLgRamPresence.parseObjectEventArray(data, base);
            if (presence.valid) {
                if (base != null && base.valid) {
                    return new PokemonGen3PresenceState(
                            true,
                            presence.game,
                            base.mapGroup,
                            base.mapNumber,
                            presence.tileX,
                            presence.tileY);
                }
                return presence;
            }
        }
        return PokemonGen3PresenceState.invalid();
    }

    private PokemonGen3PresenceState readPresenceAtSaveBlock1(PokemonPresenceContext ctx, int address) {
        if (!PokemonFrLgRamPresence.isRamAddress(address, PokemonFrLgRamPresence.SAVE_BLOCK_1_BYTES)) {
            return PokemonGen3PresenceState.invalid();
        }
        byte[] state = ctx.readMemory(address, PokemonFrLgRamPresence.SAVE_BLOCK_1_BYTES);
        // The live object parse wins when both parses would succeed. The header parse is tried on
        // the same bytes only when the first one is invalid. An invalid final result leaves the
        // debug reason unchanged.
        PokemonGen3PresenceState presence = PokemonFrLgRamPresence.parseLivePlayerObjectEvent(state);
        if (presence.valid) {
            ctx.setDebugReason("saveblock-live");
            return presence;
        }
        presence = PokemonFrLgRamPresence.parseSaveBlock1(state);
        if (presence.valid) {
            ctx.setDebugReason("saveblock-header");
        }
        return presence;
    }

    /**
     * Tries up to 8192 aligned words. The first valid probe sets the debug reason and ends the
     * scan.
     */
    private int scanIwramForSaveBlock1Pointer(PokemonPresenceContext ctx) {
        byte[] data = ctx.readMemory(0x03000000, 0x8000);
        if (data == null || data.length < 4) {
            return 0;
        }
        for (int offset = 0; offset <= data.length - 4; offset += 4) {
            int pointer = PokemonFrLgRamPresence.pointer(data, offset);
            PokemonGen3PresenceState presence = readPresenceAtSaveBlock1(ctx, pointer);
            if (presence.valid) {
                return pointer;
            }
        }
        return 0;
    }
}
