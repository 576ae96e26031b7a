/*
 * Lists which save slots, from 0 to LAST_SLOT, have at least one file with an accepted extension
 * in a directory. logicalSlot maps each file name to a slot, and each slot found is returned once,
 * in ascending order. Null input, no usable extensions or an unreadable directory give an empty
 * list.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SaveStateSlotDiscovery {
    private static final int LAST_SLOT = 5;

    private SaveStateSlotDiscovery() {}

    static List<Integer> availableSlots(final File directory, final List<String> extensions) {
        final List<Integer> slots = new ArrayList<>();
        if (directory == null || !directory.isDirectory() || extensions == null) return slots;
        final Set<String> accepted = new HashSet<>();
        for (final String extension : extensions) {
            // Extensions are compared without a dot and ignoring case; null or blank ones are
            // ignored.
            if (extension != null && !extension.trim().isEmpty()) accepted.add(extension.toLowerCase(Locale.ROOT));
        }
        if (accepted.isEmpty()) return slots;

        // The index equals the slot number, so several files for one slot collapse into a single
        // entry.
        final boolean[] hasFile = new boolean[LAST_SLOT + 1];
        final File[] files = directory.listFiles(File::isFile);
        if (files == null) return slots;
        for (final File file : files) {
            final int slot = logicalSlot(file.getName(), accepted);
            if (slot >= 0) hasFile[slot] = true;
        }
        for (int slot = 0; slot <= LAST_SLOT; ++slot) if (hasFile[slot]) slots.add(slot);
        return slots;
    }

    /**
     * Returns -1 unless the extension is accepted. After that, slot-0-auto and slot-1-auto both
     * map to slot 0, and slot-N maps to N for N from 1 to 5. For example, Slot-3.STATE gives 3,
     * slot-01.state gives 1, and slot-6.state gives -1.
     */
    private static int logicalSlot(final String name, final Set<String> accepted) {
        if (name == null) return -1;
        final String lower = name.toLowerCase(Locale.ROOT);
        final int dot = lower.lastIndexOf('.');
        // dot <= 0 rejects names with no dot or only a leading one; a trailing dot means an empty
        // extension.
        if (dot <= 0 || dot == lower.length() - 1
                || !accepted.contains(lower.substring(dot + 1))) {
            return -1;
        }

        final String stem = lower.substring(0, dot);
        if ("slot-0-auto".equals(stem) || "slot-1-auto".equals(stem)) return 0;
        if (!stem.startsWith("slot-")) return -1;
        try {
            final int slot = Integer.parseInt(stem.substring("slot-".length()));
            return slot >= 1 && slot <= LAST_SLOT ? slot : -1;
        } catch (final NumberFormatException ignored) {
            return -1;
        }
    }
}
