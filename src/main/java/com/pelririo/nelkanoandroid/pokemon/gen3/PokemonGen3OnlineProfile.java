/*
 * Wraps a core Gen 3 profile in Android-side enums; every public field is read from the wrapped
 * core profile, and online-layer support, compatibility keys, labels and hash normalizing are
 * delegated to it. Instances are built either from loose values, which are first turned into a
 * core profile, or from an existing core profile through fromCore.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

import com.pelririo.nelkano.gen3.Gen3Family;
import com.pelririo.nelkano.gen3.Gen3Profile;

/**
 * Android-facing view of a Generation 3 profile produced by the
 * Android-free core detector.
 */
public final class PokemonGen3OnlineProfile {
    /**
     * Each constant carries a presenceGame string, which is empty for UNKNOWN.
     */
    public enum Family {
        EMERALD("emerald"),
        FRLG("frlg"),
        RUBY_SAPPHIRE("ruby_sapphire"),
        UNKNOWN("");

        public final String presenceGame;

        Family(String presenceGame) {
            this.presenceGame = presenceGame;
        }
    }

    public enum Status {
        VALIDATED,
        EXPERIMENTAL,
        BASIC_ONLY
    }

    /**
     * Kept so the delegating methods use the core's own logic.
     */
    public final Gen3Profile coreProfile;
    public final String profileId;
    public final Family family;
    public final String compatibilityGroup;
    public final String romHash;
    public final String label;
    public final Status status;

    /**
     * Values make a round trip through the core, so the public fields can differ from the
     * arguments: a null family ends up UNKNOWN and a null status ends up BASIC_ONLY.
     */
    public PokemonGen3OnlineProfile(String profileId, Family family,
            String compatibilityGroup, String romHash, String label, Status status) {
        this(new Gen3Profile(profileId, toCoreFamily(family), compatibilityGroup,
                romHash, label, toCoreStatus(status)));
    }

    private PokemonGen3OnlineProfile(Gen3Profile coreProfile) {
        this.coreProfile = coreProfile;
        profileId = coreProfile.profileId;
        family = fromCoreFamily(coreProfile.family);
        compatibilityGroup = coreProfile.compatibilityGroup;
        romHash = coreProfile.romHash;
        label = coreProfile.label;
        status = fromCoreStatus(coreProfile.status);
    }

    /**
     * Package-private entry used by PokemonGen3ProfileRegistry to wrap profiles the core has
     * already built.
     */
    static PokemonGen3OnlineProfile fromCore(Gen3Profile profile) {
        return new PokemonGen3OnlineProfile(profile);
    }

    public boolean supportsOnlineLayer() {
        return coreProfile.supportsOnlineLayer();
    }

    /** Alias of {@link #supportsOnlineLayer()}. */
    public boolean supportsAdvancedOverlay() {
        return supportsOnlineLayer();
    }

    public boolean isEmerald() {
        return family == Family.EMERALD;
    }

    public boolean isFrLg() {
        return family == Family.FRLG;
    }

    public String compatibilityKey(String modVersion) {
        return coreProfile.compatibilityKey(modVersion);
    }

    public String displayLabel(String modLabel, String modVersion) {
        return coreProfile.displayLabel(modLabel, modVersion);
    }

    public static String normalizeHash(String hash) {
        return Gen3Profile.normalizeHash(hash);
    }

    /**
     * Any family not matched, including null, maps to UNKNOWN.
     */
    private static Gen3Family toCoreFamily(Family family) {
        if (family == Family.EMERALD) return Gen3Family.EMERALD;
        if (family == Family.FRLG) return Gen3Family.FRLG;
        if (family == Family.RUBY_SAPPHIRE) return Gen3Family.RUBY_SAPPHIRE;
        return Gen3Family.UNKNOWN;
    }

    /**
     * Core families without an Android counterpart map to UNKNOWN.
     */
    private static Family fromCoreFamily(Gen3Family family) {
        if (family == Gen3Family.EMERALD) return Family.EMERALD;
        if (family == Gen3Family.FRLG) return Family.FRLG;
        if (family == Gen3Family.RUBY_SAPPHIRE) return Family.RUBY_SAPPHIRE;
        return Family.UNKNOWN;
    }

    /**
     * Anything other than VALIDATED or EXPERIMENTAL, including null, becomes BASIC_ONLY.
     */
    private static Gen3Profile.Status toCoreStatus(Status status) {
        if (status == Status.VALIDATED) return Gen3Profile.Status.VALIDATED;
        if (status == Status.EXPERIMENTAL) return Gen3Profile.Status.EXPERIMENTAL;
        return Gen3Profile.Status.BASIC_ONLY;
    }

    /**
     * Same rule in reverse: unmatched core statuses become BASIC_ONLY.
     */
    private static Status fromCoreStatus(Gen3Profile.Status status) {
        if (status == Gen3Profile.Status.VALIDATED) return Status.VALIDATED;
        if (status == Gen3Profile.Status.EXPERIMENTAL) return Status.EXPERIMENTAL;
        return Status.BASIC_ONLY;
    }
}
