/*
 * Groups a ROM hash, profile id, family and requested variant. The constructor replaces null
 * strings with empty strings and a null variant with OTHER, so none of the fields is ever null.
 * active builds a context whose variant is always OTHER.
 */
package com.pelririo.nelkano.gen3.graphics;

public final class Gen3VisualContext {
    public final String romHash;
    public final String profileId;
    public final String family;
    public final Gen3VisualVariant requestedVariant;

    public Gen3VisualContext(String romHash, String profileId, String family,
                             Gen3VisualVariant requestedVariant) {
        this.romHash = safe(romHash);
        this.profileId = safe(profileId);
        this.family = safe(family);
        this.requestedVariant = requestedVariant == null ? Gen3VisualVariant.OTHER : requestedVariant;
    }

    public static Gen3VisualContext active(String romHash, String profileId, String family) {
        return new Gen3VisualContext(romHash, profileId, family, Gen3VisualVariant.OTHER);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
