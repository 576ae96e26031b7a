package com.pelririo.nelkanoandroid.pokemon.gen3;

import com.pelririo.nelkano.gen3.Gen3Profile;
import com.pelririo.nelkano.gen3.Gen3Profiles;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Android facade over the core Gen 3 profile registry, which owns all
 * profile metadata.
 */
public final class PokemonGen3ProfileRegistry {
    private PokemonGen3ProfileRegistry() {}

    /**
     * Resolution uses both the ROM bytes and the detected title. The core result is wrapped for
     * Android callers.
     */
    public static PokemonGen3OnlineProfile detect(byte[] romBytes, String detectedTitle) {
        return PokemonGen3OnlineProfile.fromCore(
                Gen3Profiles.DEFAULT.resolve(romBytes, detectedTitle));
    }

    /** Read-only copy of the core registry's known profiles. */
    public static Map<String, PokemonGen3OnlineProfile> hashProfiles() {
        // LinkedHashMap keeps the core registry's order. Fresh wrappers are built on every call,
        // so instances differ between calls.
        Map<String, PokemonGen3OnlineProfile> result = new LinkedHashMap<>();
        for (Map.Entry<String, Gen3Profile> entry
                : Gen3Profiles.DEFAULT.knownProfiles().entrySet()) {
            result.put(entry.getKey(), PokemonGen3OnlineProfile.fromCore(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }
}
