/*
 * Holds the normalised identity of a Gen III game being migrated, together with the memory layout
 * to read and how far its species and move IDs can be trusted. The profile factories derive the ID
 * namespace from a species catalog read from the ROM, fall back to the profile's status, and pick
 * the layout through Gen3MigrationLayouts.
 */
package com.pelririo.nelkano.migration;

import com.pelririo.nelkano.gen3.Gen3Profile;

public final class Gen3MigrationContext {

    public enum IdNamespace {
        STANDARD_GEN3,
        STANDARD_ASSUMED,
        EXPANDED_OR_UNKNOWN
    }

    public final String family;
    public final String profileId;
    public final String romHash;
    public final Gen3MigrationLayout layout;
    public final IdNamespace idNamespace;
    public final Gen3RomSpeciesCatalog speciesCatalog;

    public Gen3MigrationContext(String family, String profileId, String romHash,
            Gen3MigrationLayout layout, IdNamespace idNamespace) {
        this(family, profileId, romHash, layout, idNamespace, null);
    }

    public Gen3MigrationContext(String family, String profileId, String romHash,
            Gen3MigrationLayout layout, IdNamespace idNamespace, Gen3RomSpeciesCatalog catalog) {
        // Family and ROM hash are trimmed and lowercased with the default locale, while the
        // profile ID is only trimmed. A null layout falls back to the standard layout for the
        // normalised family.
        this.family = safe(family).toLowerCase();
        this.profileId = safe(profileId);
        this.romHash = safe(romHash).toLowerCase();
        this.layout = layout != null ? layout : Gen3MigrationLayout.standard(this.family);
        this.idNamespace = idNamespace != null ? idNamespace : IdNamespace.STANDARD_ASSUMED;
        this.speciesCatalog = catalog;
    }

    public static Gen3MigrationContext family(String family) {
        return new Gen3MigrationContext(family, "", "", null, IdNamespace.STANDARD_ASSUMED);
    }

    public static Gen3MigrationContext profile(Gen3Profile profile, String romHash) {
        return profile(profile, romHash, null);
    }

    public static Gen3MigrationContext profile(Gen3Profile profile, String romHash, byte[] rom) {
        // A null profile yields an empty-family context, whose standard layout has no offsets at
        // all.
        if (profile == null) return family("");
        Gen3RomSpeciesCatalog catalog = Gen3RomSpeciesCatalog.fromRom(rom);
        // A catalog read from the ROM outranks the profile status: standard order gives
        // STANDARD_GEN3, and any other catalog gives EXPANDED_OR_UNKNOWN. Without a catalog,
        // VALIDATED maps to STANDARD_GEN3, EXPERIMENTAL to STANDARD_ASSUMED, and any other status
        // to EXPANDED_OR_UNKNOWN.
        IdNamespace namespace = catalog != null && catalog.standardGen3Order
                ? IdNamespace.STANDARD_GEN3
                : catalog != null ? IdNamespace.EXPANDED_OR_UNKNOWN
                : profile.status == Gen3Profile.Status.VALIDATED
                ? IdNamespace.STANDARD_GEN3
                : profile.status == Gen3Profile.Status.EXPERIMENTAL
                ? IdNamespace.STANDARD_ASSUMED
                : IdNamespace.EXPANDED_OR_UNKNOWN;
        // The profile's own hash wins whenever it is non-empty; the caller's hash is used only
        // otherwise.
        String effectiveRomHash = !profile.romHash.isEmpty() ? profile.romHash : romHash;
        return new Gen3MigrationContext(profile.family.presenceGame,
                profile.profileId, effectiveRomHash,
                Gen3MigrationLayouts.resolve(profile.profileId, profile.family.presenceGame),
                namespace, catalog);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
