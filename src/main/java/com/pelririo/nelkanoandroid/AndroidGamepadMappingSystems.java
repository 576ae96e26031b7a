/*
 * Builds, once when the class is first used, a fixed list of gamepad mapping options with one
 * option per EmulationControlsCatalog profile. buildSystems walks each profile's items, expands a
 * DPAD item into four direction targets, turns each INPUT item into a button code through
 * buttonForInput, and then appends a full-screen target. A per-profile set of button codes drops
 * repeats, so the first label seen for a code is kept. system() normalizes the key through the
 * catalog and falls back to the first option when no key matches.
 */
package com.pelririo.nelkanoandroid;

import com.pelririo.nelkanoandroid.controls.EmulationControlsCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class AndroidGamepadMappingSystems {
    /**
     * Filled during static initialization, so the catalog's profiles are read only once and later
     * catalog changes are not seen here.
     */
    private static final List<SystemOption> SYSTEMS = buildSystems();
    private AndroidGamepadMappingSystems() {}
    static List<SystemOption> systems() { return SYSTEMS; }
    /**
     * Lookup is a linear scan over exact normalized keys; a key that normalizes to no known
     * profile gets SYSTEMS.get(0) rather than null.
     */
    static SystemOption system(String key) {
        String normalized = EmulationControlsCatalog.normalizedSystemKey(key);
        for (SystemOption option : SYSTEMS) if (option.key.equals(normalized)) return option;
        return SYSTEMS.get(0);
    }
    private static List<SystemOption> buildSystems() {
        List<SystemOption> out = new ArrayList<>();
        for (EmulationControlsCatalog.Profile profile : EmulationControlsCatalog.profiles()) {
            ArrayList<Target> targets = new ArrayList<>();
            // Keyed by button code and shared by every add() call for this profile. A DPAD item
            // followed by an UP input yields only the "Arriba" target, because GBA_BUTTON_UP is
            // already present.
            LinkedHashSet<Integer> seen = new LinkedHashSet<>();
            for (EmulationControlsCatalog.Item item : profile.items) {
                if (item.kind == EmulationControlsCatalog.Kind.DPAD) {
                    add(targets, seen, MainActivityState.GBA_BUTTON_UP, "Arriba", "DP");
                    add(targets, seen, MainActivityState.GBA_BUTTON_DOWN, "Abajo", "DP");
                    add(targets, seen, MainActivityState.GBA_BUTTON_LEFT, "Izquierda", "DP");
                    add(targets, seen, MainActivityState.GBA_BUTTON_RIGHT, "Derecha", "DP");
                } else if (item.kind == EmulationControlsCatalog.Kind.INPUT) {
                    int button = buttonForInput(item.input);
                    // Inputs with no mapping return -1 and are skipped. Direction inputs take the
                    // shared "DP" icon, while every other input uses its own label as the icon
                    // text.
                    if (button >= 0) add(targets, seen, button, item.label, directional(item.input) ? "DP" : item.label);
                }
            }
            // Added after the profile's own items so the full-screen target sits at the end of
            // each list, unless an earlier item already took the same code.
            add(targets, seen, MainActivityState.GAMEPAD_BUTTON_HOME, "Pantalla completa", "FS");
            out.add(new SystemOption(profile.key, fullSystemName(profile.key), profile.label, targets));
        }
        return Collections.unmodifiableList(out);
    }
    private static void add(List<Target> out, Set<Integer> seen, int button, String label, String icon) {
        // Set.add returns false for a code already present, so a repeated code neither adds a
        // target nor replaces the earlier label.
        if (seen.add(button)) out.add(new Target(button, label, icon));
    }
    private static boolean directional(EmulationControlsCatalog.Input input) {
        return input == EmulationControlsCatalog.Input.UP || input == EmulationControlsCatalog.Input.DOWN
                || input == EmulationControlsCatalog.Input.LEFT || input == EmulationControlsCatalog.Input.RIGHT;
    }
    /**
     * Several inputs from different systems share one code, for example A, ONE and CROSS. Returns
     * -1 for null and for any name the switch and the CHIP8_ rule do not handle.
     */
    private static int buttonForInput(EmulationControlsCatalog.Input input) {
        if (input == null) return -1;
        switch (input) {
            case A: case ONE: case CROSS: return MainActivityState.GBA_BUTTON_A;
            case B: case TWO: case CIRCLE: return MainActivityState.GBA_BUTTON_B;
            case X: case SQUARE: return 11;
            case Y: case TRIANGLE: return 12;
            case L: case L1: return MainActivityState.GBA_BUTTON_L;
            case R: case R1: case C: return MainActivityState.GBA_BUTTON_R;
            case L2: return 13;
            case R2: return 14;
            case SELECT: return MainActivityState.GBA_BUTTON_SELECT;
            case START: case OPTION: return MainActivityState.GBA_BUTTON_START;
            case UP: return MainActivityState.GBA_BUTTON_UP;
            case DOWN: return MainActivityState.GBA_BUTTON_DOWN;
            case LEFT: return MainActivityState.GBA_BUTTON_LEFT;
            case RIGHT: return MainActivityState.GBA_BUTTON_RIGHT;
            default:
                String name = input.name();
                if (!name.startsWith("CHIP8_")) return -1;
                // The text after the six-character "CHIP8_" prefix is read as hex and offset by
                // 16. A name ending in "F" gives 16 + 15 = 31, and a suffix that is not hex gives
                // -1.
                try { return 16 + Integer.parseInt(name.substring(6), 16); } catch (NumberFormatException ignored) { return -1; }
        }
    }
    private static String fullSystemName(String key) {
        // Locale.ROOT keeps the upper-casing independent of the device locale, so "gba" and "GBA"
        // both match.
        switch (key.toUpperCase(Locale.ROOT)) {
            case "GBA": return "Game Boy Advance";
            case "GAME_BOY": return "Game Boy / Game Boy Color";
            case "NES": return "NES / Famicom Disk System";
            case "NDS": return "Nintendo DS";
            case "MEGADRIVE": return "Sega Mega Drive";
            case "PS1": return "PlayStation";
            case "NEO_GEO_POCKET": return "Neo Geo Pocket / Color";
            case "GAME_GEAR": return "Sega Game Gear";
            case "MASTER_SYSTEM": return "Sega Master System";
            case "CHIP8": return "CHIP-8";
            case "RPG_MAKER": return "RPG Maker";
            // Keys without a known display name are shown as the raw key.
            default: return key;
        }
    }
    /**
     * label holds the full display name and shortLabel the profile's own label, following the
     * argument order used in buildSystems.
     */
    static final class SystemOption {
        final String key; final String label; final String shortLabel; final List<Target> targets;
        SystemOption(String key, String label, String shortLabel, List<Target> targets) {
            this.key = key; this.label = label; this.shortLabel = shortLabel; this.targets = Collections.unmodifiableList(targets);
        }
    }
    static final class Target {
        final int button; final String label; final String icon;
        Target(int button, String label, String icon) { this.button = button; this.label = label; this.icon = icon; }
    }
}
