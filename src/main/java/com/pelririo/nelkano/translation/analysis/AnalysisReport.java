/*
 * Holds the outcome of inspecting one container: its name, SHA-256 and size, plus an ordered list
 * of items, each pairing a resource with a status, format, reason, round-trip flag and extracted
 * text units. Both constructors copy incoming lists into unmodifiable lists, so later changes to
 * the caller's lists do not show through. AnalysisJson writes the structuredTexts and candidates
 * counts into its header.
 */
package com.pelririo.nelkano.translation.analysis;

import com.pelririo.nelkano.translation.ContainerReader;
import com.pelririo.nelkano.translation.TextUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Source-order inspection of every analyzable resource in a container. */
public final class AnalysisReport {
    public enum Status { STRUCTURED_TEXT, CANDIDATES_ONLY, UNRECOGNIZED, COMPRESSED,
        MALFORMED, TOO_LARGE, EXPANDED }

    public static final class Item {
        public final ContainerReader.Resource resource;
        public final Status status; public final String format, reason;
        public final boolean roundTrip; public final List<TextUnit> units;
        public Item(ContainerReader.Resource r, Status s, String f, String reason,
                    boolean rt, List<TextUnit> u) {
            resource = r; status = s; format = f; this.reason = reason; roundTrip = rt;
            units = Collections.unmodifiableList(new ArrayList<>(u));
        }
    }

    public final String container, sourceSha256;
    public final long sourceBytes;
    public final List<Item> items;
    public AnalysisReport(String container, String sourceSha256, long sourceBytes, List<Item> items) {
        this.container = container; this.sourceSha256 = sourceSha256;
        this.sourceBytes = sourceBytes; this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }
    /**
     * Only round-trip items count and candidates are excluded: a verified item with 3 texts and 2
     * candidates plus an unverified item with 4 non-candidate texts gives 3, while candidates()
     * below counts candidates in every item, giving 2.
     */
    public long structuredTexts() { return items.stream().filter(i -> i.roundTrip)
            .flatMap(i -> i.units.stream()).filter(t -> t.kind != TextUnit.Kind.CANDIDATE).count(); }
    public long candidates() { return items.stream().flatMap(i -> i.units.stream())
            .filter(t -> t.kind == TextUnit.Kind.CANDIDATE).count(); }
    public long verifiedResources() { return items.stream().filter(i -> i.roundTrip).count(); }
}
