/*
 * Keeps every Western candidate and adds Shift-JIS candidates only when their byte range overlaps
 * none already kept. The result is sorted by offset.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.CandidateScanner;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Merges Western and Shift-JIS candidate scans, skipping overlapping Shift-JIS hits. */
public final class MultilingualCandidateScanner implements CandidateScanner {
    @Override public List<TextUnit> scan(byte[] data, TaskMonitor monitor) throws IOException {
        List<TextUnit> result = new ArrayList<>(new WesternCandidateScanner().scan(data, monitor));
        for (TextUnit japanese : new ShiftJisCandidateScanner().scan(data, monitor)) {
            // Shift-JIS additions stop once the list holds 64 units. Western results alone are not
            // trimmed to that size.
            if (result.size() >= 64) break;
            // Half-open overlap test: the ranges [a, a+len) intersect when each starts before the
            // other ends, so units that only touch do not overlap.
            if (result.stream().noneMatch(existing -> japanese.offset < existing.offset + existing.byteLength &&
                    existing.offset < japanese.offset + japanese.byteLength)) result.add(japanese);
        }
        result.sort(Comparator.comparingInt(unit -> unit.offset));
        return result;
    }
}
