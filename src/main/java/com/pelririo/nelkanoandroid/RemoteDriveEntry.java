/*
 * Holds the metadata for one game entry on a remote drive: its ROM, save, state and memory-card
 * paths, cover, timestamps, play time and collections. Every shorter constructor chains to the
 * thirteen-argument one and fills the fields it doesn't take with empty lists, an empty sync kind,
 * or addedAt as lastPlayedAt. The full constructor stores lists by reference, so a caller that
 * later changes a list it passed in also changes this entry. Only memoryCardPaths, syncKind and
 * collections are guarded against null; name, statePaths and coverPath are kept exactly as given.
 */
package com.pelririo.nelkanoandroid;

import java.util.ArrayList;
import java.util.List;

final class RemoteDriveEntry {
    final String id;
    final RomType type;
    final String name;
    final String romPath;
    final String savePath;
    final List<String> statePaths;
    final List<String> memoryCardPaths;
    final String syncKind;
    final String coverPath;
    final long addedAt;
    final long lastPlayedAt;
    final long playMillis;
    final List<String> collections;
    static final String SYNC_KIND_PS1_STATE_ONLY = "ps1_state_only";

    RemoteDriveEntry(
            String id,
            RomType type,
            String name,
            String romPath,
            String savePath,
            List<String> statePaths,
            long addedAt,
            long playMillis) {
        // With no last-played time given, addedAt is used for both timestamps, and the entry gets
        // no memory cards, an empty sync kind and no collections.
        this(id, type, name, romPath, savePath, statePaths, new ArrayList<>(), "", "", addedAt, addedAt, playMillis,
                new ArrayList<>());
    }

    RemoteDriveEntry(
            String id,
            RomType type,
            String name,
            String romPath,
            String savePath,
            List<String> statePaths,
            String coverPath,
            long addedAt,
            long playMillis) {
        // Same defaults as the shortest constructor, but with a cover path.
        this(id, type, name, romPath, savePath, statePaths, new ArrayList<>(), "", coverPath, addedAt, addedAt,
                playMillis, new ArrayList<>());
    }

    RemoteDriveEntry(
            String id,
            RomType type,
            String name,
            String romPath,
            String savePath,
            List<String> statePaths,
            String coverPath,
            long addedAt,
            long playMillis,
            List<String> collections) {
        // A null collections list is still replaced with an empty one, because the full
        // constructor checks it.
        this(id, type, name, romPath, savePath, statePaths, new ArrayList<>(), "", coverPath, addedAt, addedAt,
                playMillis, collections);
    }

    RemoteDriveEntry(
            String id,
            RomType type,
            String name,
            String romPath,
            String savePath,
            List<String> statePaths,
            String coverPath,
            long addedAt,
            long lastPlayedAt,
            long playMillis,
            List<String> collections) {
        this(id, type, name, romPath, savePath, statePaths, new ArrayList<>(), "", coverPath, addedAt, lastPlayedAt,
                playMillis, collections);
    }

    RemoteDriveEntry(
            String id,
            RomType type,
            String name,
            String romPath,
            String savePath,
            List<String> statePaths,
            List<String> memoryCardPaths,
            String syncKind,
            String coverPath,
            long addedAt,
            long lastPlayedAt,
            long playMillis,
            List<String> collections) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.romPath = romPath;
        this.savePath = savePath;
        this.statePaths = statePaths;
        // Null lists become new empty lists and a null sync kind becomes "", so callers can
        // iterate or compare without null checks.
        this.memoryCardPaths = memoryCardPaths == null ? new ArrayList<>() : memoryCardPaths;
        this.syncKind = syncKind == null ? "" : syncKind;
        this.coverPath = coverPath;
        this.addedAt = addedAt;
        this.lastPlayedAt = lastPlayedAt;
        this.playMillis = playMillis;
        this.collections = collections == null ? new ArrayList<>() : collections;
    }

    boolean isPs1StateOnly() {
        // The type and the sync kind must both match. A non-PS1 entry that carries this sync kind
        // still returns false.
        return type == RomType.PS1 && SYNC_KIND_PS1_STATE_ONLY.equals(syncKind);
    }

    String displayName() {
        // Only the last extension is removed: "Game.v1.gba" gives "Game.v1". A name such as ".gba"
        // has its dot at index 0 and is returned unchanged.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
