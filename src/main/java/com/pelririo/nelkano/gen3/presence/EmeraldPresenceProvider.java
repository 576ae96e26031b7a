/*
 * Locates the save block for the EMERALD family in emulated memory and turns its first bytes into
 * a presence state. readPresence tries three sources in order: each fixed pointer slot, then the
 * address the context remembers from an earlier call, then a scan of the region at 0x03000000 for
 * any word pointing at parseable data. Every candidate is validated by parsing it, and the winning
 * address is written back to the context with a tag naming how it was found.
 */
package com.pelririo.nelkano.gen3.presence;

public final class EmeraldPresenceProvider implements PokemonPresenceProvider {

    public static final EmeraldPresenceProvider INSTANCE = new EmeraldPresenceProvider();

    private EmeraldPresenceProvider() {
    }

    @Override
    public String id() {
        return "emerald-saveblock";
    }

    @Override
    public PokemonGen3PresenceState readPresence(PokemonPresenceContext context) {
        if (context == null) return PokemonGen3PresenceState.invalid();

        // Remembered address from an earlier call, tried only after every pointer slot fails.
        int cached = context.saveBlock1Address();
        for (int pointerAddress : PokemonEmeraldRamPresence.SAVE_BLOCK_1_PTR_CANDIDATES) {
            // A null or short read decodes to 0, which readPresenceAtSaveBlock1 rejects as outside
            // RAM.
            int address = PokemonEmeraldRamPresence.pointer(context.readMemory(pointerAddress, 4));
            PokemonGen3PresenceState direct = readPresenceAtSaveBlock1(context, address);
            if (direct.valid) {
                context.setSaveBlock1Address(address, pointerAddress, "ptr");
                return direct;
            }
        }

        PokemonGen3PresenceState fallback = readPresenceAtSaveBlock1(context, cached);
        if (fallback.valid) {
            context.setSaveBlock1Address(cached, 0, "cached-fallback");
            return fallback;
        }

        // Cleared before scanning so that, if the scan also fails, the next call's cached fallback
        // is 0 and is rejected at once.
        context.setSaveBlock1Address(0, 0, "cached-invalid");
        int scanned = scanIwramForSaveBlock1Pointer(context);
        PokemonGen3PresenceState scannedPresence = readPresenceAtSaveBlock1(context, scanned);
        if (scannedPresence.valid) {
            context.setSaveBlock1Address(scanned, 0x03000000, "iwram-scan");
            return scannedPresence;
        }

        context.setDebugReason("no-saveblock");
        return PokemonGen3PresenceState.invalid();
    }

    private PokemonGen3PresenceState readPresenceAtSaveBlock1(PokemonPresenceContext context, int address) {
        // Rejects 0 and any address whose SAVE_BLOCK_1_BYTES range leaves the accepted RAM
        // windows, so no read is made for it.
        if (!PokemonEmeraldRamPresence.isRamAddress(address, PokemonEmeraldRamPresence.SAVE_BLOCK_1_BYTES)) {
            return PokemonGen3PresenceState.invalid();
        }
        return PokemonEmeraldRamPresence.parseSaveBlock1(
                context.readMemory(address, PokemonEmeraldRamPresence.SAVE_BLOCK_1_BYTES)
        );
    }

    /**
     * Treats each 4-byte aligned word of the 32 KiB block as a little-endian pointer and returns
     * the first whose target parses as valid, or 0 if none does; most of the 8192 words fail the
     * range check before any read.
     */
    private int scanIwramForSaveBlock1Pointer(PokemonPresenceContext context) {
        byte[] iwram = context.readMemory(0x03000000, 32 * 1024);
        if (iwram == null || iwram.length < 4) return 0;

        for (int i = 0; i <= iwram.length - 4; i += 4) {
            int address = PokemonEmeraldRamPresence.pointer(iwram, i);
            PokemonGen3PresenceState state = readPresenceAtSaveBlock1(context, address);
            if (state.valid) return address;
        }
        return 0;
    }
}
