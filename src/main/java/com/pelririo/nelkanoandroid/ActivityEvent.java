/*
 * Holds one timed activity span linked to an item id, with start, end and a duration all fixed at
 * construction.
 */
package com.pelririo.nelkanoandroid;

final class ActivityEvent {
    final String id;
    final String itemId;
    final long startedAt;
    final long endedAt;
    /**
     * Taken as given by the caller, not computed from endedAt minus startedAt, so the two can
     * disagree.
     */
    final long durationMs;

    ActivityEvent(final String id, final String itemId, final long startedAt, final long endedAt, final long durationMs) {
        this.id = id;
        this.itemId = itemId;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.durationMs = durationMs;
    }
}
