/*
 * Value holder for candidate save-memory offsets of party data, party count and storage, with
 * standard() supplying fixed sets per game family. Each array is copied on construction, and a
 * null argument becomes an empty array.
 */
package com.pelririo.nelkano.migration;

import java.util.Arrays;

public final class Gen3MigrationLayout {

    public final int[] partyOffsets;
    public final int[] partyCountOffsets;
    public final int[] storageOffsets;

    public Gen3MigrationLayout(int[] partyOffsets, int[] storageOffsets) {
        // The two-argument form leaves partyCountOffsets empty.
        this(partyOffsets, new int[0], storageOffsets);
    }

    public Gen3MigrationLayout(int[] partyOffsets, int[] partyCountOffsets, int[] storageOffsets) {
        this.partyOffsets = copy(partyOffsets);
        this.partyCountOffsets = copy(partyCountOffsets);
        this.storageOffsets = copy(storageOffsets);
    }

    public static Gen3MigrationLayout standard(String family) {
        // The family is trimmed and lowercased, then matched by substring with emerald checked
        // before frlg, so " Pokemon Emerald" picks the first set. Any other family, including an
        // empty one, gets three empty arrays.
        String f = family == null ? "" : family.trim().toLowerCase();
        if (f.contains("emerald")) {
            return new Gen3MigrationLayout(
                    new int[] {0x244EC, 0x244E4, 0x244F0},
                    new int[] {0x244E9},
                    new int[] {0x29864, 0x29800});
        }
        if (f.contains("frlg")) {
            return new Gen3MigrationLayout(
                    new int[] {0x24284, 0x24280, 0x24288},
                    new int[] {0x24029},
                    new int[] {0x29318, 0x29314, 0x29800});
        }
        return new Gen3MigrationLayout(new int[0], new int[0], new int[0]);
    }

    private static int[] copy(int[] values) {
        return values == null ? new int[0] : Arrays.copyOf(values, values.length);
    }
}
