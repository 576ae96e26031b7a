/*
 * A mutable record for one game in the local library. Path, type, addedAt and the collections list
 * are fixed at creation. Name, play statistics, identity, cover, the selected save-state slot and
 * image, and the favourite flag can be changed in place. The two shorter constructors pass a null
 * identity to the full one, and the shortest also starts with no collections.
 */
package com.pelririo.nelkanoandroid;

import java.util.ArrayList;
import java.util.List;

final class RomEntry {
    String name;
    final String path;
    final RomType type;
    final long addedAt;
    long lastPlayedAt;
    long playMillis;
    String identity;
    String coverPath;
    int selectedSaveStateSlot;
    String selectedSaveStateImagePath;
    boolean favorite;
    final List<String> collections;

    RomEntry(String name, String path, RomType type, long addedAt, long lastPlayedAt, long playMillis, String coverPath,
            int selectedSaveStateSlot, String selectedSaveStateImagePath, boolean favorite) {
        // The identity starts as null here, and a new empty list is used for collections.
        this(name, path, type, addedAt, lastPlayedAt, playMillis, null, coverPath,
                selectedSaveStateSlot, selectedSaveStateImagePath, favorite, new ArrayList<>());
    }

    RomEntry(
            String name,
            String path,
            RomType type,
            long addedAt,
            long lastPlayedAt,
            long playMillis,
            String coverPath,
            int selectedSaveStateSlot,
            String selectedSaveStateImagePath,
            boolean favorite,
            List<String> collections) {
        // The identity is still null. The collections list passed in is stored as given, or
        // replaced with an empty one if null.
        this(name, path, type, addedAt, lastPlayedAt, playMillis, null, coverPath,
                selectedSaveStateSlot, selectedSaveStateImagePath, favorite, collections);
    }

    RomEntry(
            String name,
            String path,
            RomType type,
            long addedAt,
            long lastPlayedAt,
            long playMillis,
            String identity,
            String coverPath,
            int selectedSaveStateSlot,
            String selectedSaveStateImagePath,
            boolean favorite,
            List<String> collections) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.addedAt = addedAt;
        this.lastPlayedAt = lastPlayedAt;
        this.playMillis = playMillis;
        this.identity = identity;
        this.coverPath = coverPath;
        this.selectedSaveStateSlot = selectedSaveStateSlot;
        this.selectedSaveStateImagePath = selectedSaveStateImagePath;
        this.favorite = favorite;
        // Only collections is guarded against null. The list itself is final, but its contents can
        // still change.
        this.collections = collections == null ? new ArrayList<>() : collections;
    }

    String displayName() {
        // The logic matches RemoteDriveEntry.displayName: "Zelda.gb" becomes "Zelda", while ".gb"
        // stays as it is because its dot is at index 0.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
