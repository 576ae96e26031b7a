/*
 * Maps each ROM entry to one of three fixed, immutable flag sets that say whether the game appears
 * in the library, may open emulator settings, and may take manual or automatic state saves.
 * forEntry picks the set once per entry and caches it, so later lookups for the same entry return
 * the same instance without re-running the match.
 */
package com.pelririo.nelkanoandroid;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-game feature availability: library visibility, emulator settings and state saves.
 *
 * <p>Resolved policies are cached per {@link RomEntry} in a weak map.</p>
 */
final class GameRuntimePolicy {
    /**
     * Used for null entries and for entries that neither match PokemonNelkanoGame nor have type
     * NDS; every flag is true.
     */
    private static final GameRuntimePolicy DEFAULT =
            new GameRuntimePolicy(true, true, true, true);
    private static final GameRuntimePolicy POKEMON_NELKANO =
            new GameRuntimePolicy(false, false, false, false);
    private static final GameRuntimePolicy NDS_EXPERIMENTAL =
            new GameRuntimePolicy(true, true, true, true);
    /**
     * Weak keys let a cached policy go away once its RomEntry is no longer referenced; WeakHashMap
     * is not thread-safe, so forEntry only touches it inside synchronized (CACHE).
     */
    private static final Map<RomEntry, GameRuntimePolicy> CACHE = new WeakHashMap<>();

    private final boolean visibleInLibrary;
    private final boolean emulatorSettingsAllowed;
    private final boolean manualStateOperationsAllowed;
    private final boolean automaticStateSavesAllowed;

    private GameRuntimePolicy(boolean visibleInLibrary, boolean emulatorSettingsAllowed,
            boolean manualStateOperationsAllowed, boolean automaticStateSavesAllowed) {
        this.visibleInLibrary = visibleInLibrary;
        this.emulatorSettingsAllowed = emulatorSettingsAllowed;
        this.manualStateOperationsAllowed = manualStateOperationsAllowed;
        this.automaticStateSavesAllowed = automaticStateSavesAllowed;
    }

    static GameRuntimePolicy forEntry(RomEntry entry) {
        if (entry == null) return DEFAULT;
        synchronized (CACHE) {
            GameRuntimePolicy cached = CACHE.get(entry);
            if (cached != null) return cached;
            // The PokemonNelkanoGame check runs before the NDS type check, so a matching entry
            // gets the all-false policy even if it is an NDS ROM.
            GameRuntimePolicy resolved = PokemonNelkanoGame.matches(entry)
                    ? POKEMON_NELKANO
                    : entry.type == RomType.NDS ? NDS_EXPERIMENTAL : DEFAULT;
            CACHE.put(entry, resolved);
            return resolved;
        }
    }

    boolean visibleInLibrary() { return visibleInLibrary; }
    boolean emulatorSettingsAllowed() { return emulatorSettingsAllowed; }
    boolean manualStateOperationsAllowed() { return manualStateOperationsAllowed; }
    boolean automaticStateSavesAllowed() { return automaticStateSavesAllowed; }

    /**
     * Example: allowsStateSave(true) returns the automatic flag, allowsStateSave(false) the manual
     * one.
     */
    boolean allowsStateSave(boolean automatic) {
        return automatic ? automaticStateSavesAllowed : manualStateOperationsAllowed;
    }
}
