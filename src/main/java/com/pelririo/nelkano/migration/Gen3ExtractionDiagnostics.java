/*
 * Immutable record of one Gen III extraction. It copies profile ID, family and ID namespace from a
 * migration context and adds a confidence label, the offsets used, per-section availability flags
 * and warnings. The JSON codec reads it to fill its extraction section and to pick translation
 * statuses.
 */
package com.pelririo.nelkano.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Gen3ExtractionDiagnostics {

    public final String profileId;
    public final String family;
    public final String confidence;
    public final int partyOffset;
    public final int trainerOffset;
    public final int storageOffset;
    public final boolean trainerAvailable;
    public final boolean partyAvailable;
    public final boolean storageAvailable;
    public final Gen3MigrationContext.IdNamespace idNamespace;
    public final List<String> warnings;

    /**
     * context and warnings must be non-null, and a null confidence is stored as partial. The
     * warnings are copied into an unmodifiable list, so later edits to the caller's list do not
     * show through.
     */
    Gen3ExtractionDiagnostics(Gen3MigrationContext context,
            String confidence, int partyOffset, int trainerOffset, int storageOffset,
            boolean trainerAvailable, boolean partyAvailable, boolean storageAvailable,
            List<String> warnings) {
        profileId = context.profileId;
        family = context.family;
        this.confidence = confidence == null ? "partial" : confidence;
        this.partyOffset = partyOffset;
        this.trainerOffset = trainerOffset;
        this.storageOffset = storageOffset;
        this.trainerAvailable = trainerAvailable;
        this.partyAvailable = partyAvailable;
        this.storageAvailable = storageAvailable;
        idNamespace = context.idNamespace;
        this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
    }
}
