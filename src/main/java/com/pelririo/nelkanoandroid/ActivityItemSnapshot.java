/*
 * Copies a RomEntry's display and play fields into final values at construction, so later changes
 * to those entry fields leave this snapshot unchanged.
 */
package com.pelririo.nelkanoandroid;

final class ActivityItemSnapshot {
    /**
     * The live entry reference is kept alongside the copied values, so it can still reflect later
     * changes.
     */
    final RomEntry entry;
    final String system;
    final String displayName;
    final boolean favorite;
    final long addedAt;
    final long lastPlayedAt;
    final long playMillis;

    ActivityItemSnapshot(final RomEntry entry) {
        this.entry = entry;
        system = entry.type.name();
        displayName = entry.displayName();
        favorite = entry.favorite;
        addedAt = entry.addedAt;
        lastPlayedAt = entry.lastPlayedAt;
        playMillis = entry.playMillis;
    }
}
