/*
 * Locates a 32-byte save-block region in emulated memory and parses position and map from it. It
 * tries the address the context already holds, then the address stored at each pointer candidate,
 * then every aligned word of the 0x8000 bytes read from 0x03000000. The first address that parses
 * as valid is handed back to the context with its source. The debug reason is set only when all
 * three steps fail.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

public final class EmeraldPresenceProvider implements PokemonPresenceProvider {
    public static final EmeraldPresenceProvider INSTANCE = new EmeraldPresenceProvider();

    private EmeraldPresenceProvider() {
    }

    @Override
    public String id() {
        return "emerald-saveblock";
    }

    @Override
    public PokemonGen3PresenceState readPresence(PokemonPresenceContext ctx) {
        if (ctx == null || ctx.gbaHandle == 0L) {
            return PokemonGen3PresenceState.invalid();
        }
        PokemonGen3PresenceState presence = readPresenceAtSaveBlock1(ctx, ctx.saveBlock1Address());
        if (presence.valid) {
            return presence;
        }

        // Cleared before searching, so a failed search leaves 0 stored; isRamAddress rejects 0
        // without a memory read on the next call.
        ctx.setSaveBlock1Address(0, 0, "cached-invalid");
        for (int ptrAddress : PokemonEmeraldRamPresence.SAVE_BLOCK_1_PTR_CANDIDATES) {
            int ptr = PokemonEmeraldRamPresence.pointer(ctx.readMemory(ptrAddress, 4));
            presence = readPresenceAtSaveBlock1(ctx, ptr);
            if (presence.valid) {
                ctx.setSaveBlock1Address(ptr, ptrAddress, "ptr");
                return presence;
            }
        }

        int iwramPtr = scanIwramForSaveBlock1Pointer(ctx);
        presence = readPresenceAtSaveBlock1(ctx, iwramPtr);
        if (presence.valid) {
            // The scan base is passed as the source, not the address of the word that matched.
            ctx.setSaveBlock1Address(iwramPtr, 0x03000000, "iwram-scan");
            return presence;
        }

        ctx.setDebugReason("no-saveblock");
        return PokemonGen3PresenceState.invalid();
    }

    private PokemonGen3PresenceState readPresenceAtSaveBlock1(PokemonPresenceContext ctx, int address) {
        if (!PokemonEmeraldRamPresence.isRamAddress(address, PokemonEmeraldRamPresence.SAVE_BLOCK_1_BYTES)) {
            return PokemonGen3PresenceState.invalid();
        }
        byte[] state = ctx.readMemory(address, PokemonEmeraldRamPresence.SAVE_BLOCK_1_BYTES);
        return PokemonEmeraldRamPresence.parseSaveBlock1(state);
    }

    private int scanIwramForSaveBlock1Pointer(PokemonPresenceContext ctx) {
        byte[] data = ctx.readMemory(0x03000000, 0x8000);
        if (data == null || data.length < 4) {
            return 0;
        }
        // Tries up to 8192 aligned words, each with its own read and parse; the first valid one
        // ends the scan.
        for (int offset = 0; offset <= data.length - 4; offset += 4) {
            int pointer = PokemonEmeraldRamPresence.pointer(data, offset);
            PokemonGen3PresenceState presence = readPresenceAtSaveBlock1(ctx, pointer);
            if (presence.valid) {
                return pointer;
            }
        }
        return 0;
    }
}
