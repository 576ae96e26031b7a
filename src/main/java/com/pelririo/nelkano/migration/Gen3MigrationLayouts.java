/*
 * Chooses a memory layout for a profile. An exact match of the trimmed profile ID in the override
 * map wins; otherwise Gen3MigrationLayout.standard supplies the family's layout.
 */
package com.pelririo.nelkano.migration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Gen3MigrationLayouts {

    private static final Map<String, Gen3MigrationLayout> OVERRIDES = buildOverrides();
    private Gen3MigrationLayouts() {}

    public static Gen3MigrationLayout resolve(String profileId, String family) {
        Gen3MigrationLayout exact = OVERRIDES.get(profileId == null ? "" : profileId.trim());
        return exact != null ? exact : Gen3MigrationLayout.standard(family);
    }

    /**
     * Returns the same unmodifiable map that resolve() consults, so callers can list overrides but
     * cannot add to them.
     */
    public static Map<String, Gen3MigrationLayout> overrides() { return OVERRIDES; }

    // No profile-specific overrides are registered; resolve() falls back to the standard layout.
    private static Map<String, Gen3MigrationLayout> buildOverrides() {
        return Collections.unmodifiableMap(new LinkedHashMap<>());
    }
}
