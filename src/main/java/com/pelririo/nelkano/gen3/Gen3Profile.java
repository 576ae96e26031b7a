package com.pelririo.nelkano.gen3;

import java.util.Locale;

/**
 * Describes one known ROM (or a compatible fallback for that ROM family).
 */
public final class Gen3Profile {
    /** Confidence level of a profile. */
    public enum Status {
        VALIDATED,
        EXPERIMENTAL,
        BASIC_ONLY
    }

    public final String profileId;
    public final Gen3Family family;
    public final String compatibilityGroup;
    public final String romHash;
    public final String label;
    public final Status status;

    public Gen3Profile(String profileId, Gen3Family family,
                       String compatibilityGroup, String romHash,
                       String label, Status status) {
        this.profileId = safe(profileId);
        this.family = family == null ? Gen3Family.UNKNOWN : family;
        this.compatibilityGroup = safe(compatibilityGroup);
        this.romHash = normalizeHash(romHash);
        this.label = safe(label);
        this.status = status == null ? Status.BASIC_ONLY : status;
    }

    public boolean supportsOnlineLayer() {
        // The online layer needs a known family and a status above BASIC_ONLY, so a null status or
        // family turns it off.
        return status != Status.BASIC_ONLY && family != Gen3Family.UNKNOWN;
    }

    /** Group, then the exact hash, then the normalized fallback hash. */
    public String compatibilityKey(String fallbackHash) {
        // The group wins over the exact hash. The fallback is normalized like stored hashes, so "
        // AB12 " compares as "ab12".
        if (!compatibilityGroup.isEmpty()) return compatibilityGroup;
        if (!romHash.isEmpty()) return romHash;
        return normalizeHash(fallbackHash);
    }

    public String displayLabel(String fallbackFileName, String hashPrefix) {
        String base = label.isEmpty() ? safe(fallbackFileName) : label;
        String hash = safe(hashPrefix);
        // When either part is empty the other is returned alone, so both empty gives "".
        if (base.isEmpty()) return hash;
        if (hash.isEmpty()) return base;
        return base + " (" + hash + ")";
    }

    public static String normalizeHash(String value) {
        // Locale.ROOT keeps lower-casing the same under any default locale, such as Turkish.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
