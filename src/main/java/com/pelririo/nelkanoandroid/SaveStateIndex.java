/*
 * Caches a list of save states that is scanned outside the lock, using a generation number so that
 * a scan invalidated midway is discarded. Callers call beginScan, scan without the lock, then
 * publish with the returned generation. All state is guarded by the object's monitor.
 */
package com.pelririo.nelkanoandroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SaveStateIndex<T> {
    private List<T> snapshot;
    private long scannedAt;
    private boolean dirty = true;
    private boolean loading;
    private int generation;

    /**
     * Marks the index dirty once the last published scan is more than maxAge old; for example,
     * scannedAt 1000, maxAge 500 and now 1600 mark it.
     */
    synchronized void markStaleIfOlderThan(long now, long maxAge) {
        if (now - scannedAt > maxAge) {
            dirty = true;
        }
    }

    /**
     * Returns -1 when a fresh snapshot exists or a scan is already running. Otherwise it claims
     * the scan and clears dirty, so an invalidate during the scan sets dirty again.
     */
    int beginScan() {
        synchronized (this) {
            if (!dirty && snapshot != null || loading) {
                return -1;
            }
            loading = true;
            dirty = false;
            return ++generation;
        }
    }

    /**
     * Discards the result when invalidate ran after beginScan, because the generation no longer
     * matches. The list is copied so later changes to result do not leak in.
     */
    boolean publish(int expectedGeneration, List<T> result,
            long completedAt) {
        synchronized (this) {
            if (expectedGeneration != generation) {
                return false;
            }
            snapshot = Collections.unmodifiableList(
                    new ArrayList<>(result));
            scannedAt = completedAt;
            loading = false;
            return true;
        }
    }

    /**
     * Bumping generation orphans any running scan, and clearing loading lets beginScan start a new
     * one straight away.
     */
    synchronized void invalidate() {
        dirty = true;
        loading = false;
        generation++;
    }

    /**
     * Null until the first publish; after that, a new mutable copy on each call.
     */
    synchronized List<T> snapshot() {
        return snapshot == null ? null : new ArrayList<>(snapshot);
    }

    synchronized boolean isLoading() {
        return loading;
    }
}
