package com.pelririo.nelkanoandroid;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys that let the library lists skip work: a content key changes whenever anything a card shows
 * changes, a stable id turns a string key into a RecyclerView item id, and activity totals are
 * summed once per render pass.
 */
final class LibraryPerformanceSupport {
    private LibraryPerformanceSupport() {
    }

    /** Every field a local card or row shows, plus the cover file's size and time. */
    static String localContentKey(RomEntry entry) {
        if (entry == null) return "";
        StringBuilder key = new StringBuilder(160)
                .append(entry.type).append('|')
                .append(entry.name).append('|')
                .append(entry.path).append('|')
                .append(entry.identity).append('|')
                .append(entry.addedAt).append('|')
                .append(entry.lastPlayedAt).append('|')
                .append(entry.playMillis).append('|')
                .append(entry.favorite).append('|')
                .append(entry.selectedSaveStateSlot).append('|')
                .append(entry.collections).append('|');
        appendFile(key, entry.coverPath);
        appendFile(key, entry.selectedSaveStateImagePath);
        return key.toString();
    }

    /** Every field a remote card or row shows. */
    static String remoteContentKey(RemoteDriveEntry entry) {
        if (entry == null) return "";
        return entry.type + "|" + entry.id + "|" + entry.name + "|" + entry.romPath + "|"
                + entry.savePath + "|" + entry.statePaths + "|" + entry.memoryCardPaths + "|"
                + entry.syncKind + "|" + entry.coverPath + "|" + entry.addedAt + "|"
                + entry.lastPlayedAt + "|" + entry.playMillis + "|" + entry.collections;
    }

    /**
     * 64-bit FNV-1a of the key's characters, the same on every run. RecyclerView.NO_ID (-1) is
     * never returned.
     */
    static long stableLong(String key) {
        long hash = 0xcbf29ce484222325L;
        String value = key == null ? "" : key;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash == -1L ? 0L : hash;
    }

    /** Sums durationMs per itemId. */
    static Map<String, Long> activityDurationTotals(List<ActivityEvent> events) {
        Map<String, Long> totals = new HashMap<>();
        if (events == null) return totals;
        for (ActivityEvent event : events) {
            if (event == null || event.itemId == null) continue;
            totals.merge(event.itemId, event.durationMs, Long::sum);
        }
        return totals;
    }

    private static void appendFile(StringBuilder key, String path) {
        key.append(path);
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            key.append('@').append(file.length()).append(':').append(file.lastModified());
        }
        key.append('|');
    }
}
