/*
 * Recognises the Pokemon Nelkano RPG Maker project among library entries. An entry matches if its
 * folder holds a marker file whose trimmed first line equals GAME_ID, or if its display name or
 * folder name normalises to the legacy name.
 */
package com.pelririo.nelkanoandroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

final class PokemonNelkanoGame {
    static final String GAME_ID = "pokemon_nelkano";
    static final String MARKER_FILE = "nelkano_game_id.txt";
    private static final String LEGACY_NAME = "pokemon nelkano";

    private PokemonNelkanoGame() {
    }

    static boolean matches(RomEntry entry) {
        if (entry == null || entry.type != RomType.RPG_MAKER || entry.path == null) {
            return false;
        }
        final File root = new File(entry.path);
        return hasMarker(root)
                || isLegacyName(entry.displayName())
                || isLegacyName(root.getName());
    }

    private static boolean hasMarker(File root) {
        final File marker = new File(root, MARKER_FILE);
        // Files that are empty or larger than 128 bytes are rejected without being opened; read
        // errors also count as no marker.
        if (!marker.isFile() || marker.length() <= 0L || marker.length() > 128L) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(marker), StandardCharsets.UTF_8))) {
            final String value = reader.readLine();
            return GAME_ID.equals(value == null ? "" : value.trim());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isLegacyName(String value) {
        if (value == null) return false;
        // Drops accent marks after NFD decomposition, lowercases, and turns underscores, hyphens
        // and whitespace runs into single spaces, so "Pokémon_Nelkano" becomes "pokemon nelkano".
        final String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ')
                .trim()
                .replaceAll("\\s+", " ");
        return LEGACY_NAME.equals(normalized);
    }
}
