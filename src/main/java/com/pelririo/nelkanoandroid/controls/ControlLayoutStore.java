/*
 * Saves each control's placement in SharedPreferences, one key per field under a versioned prefix,
 * kept separately per profile and orientation. Placement means normalized position, scale and
 * visibility. load walks the profile's items and falls back to the item's default for any missing
 * key, so its map holds every item in catalog order. save writes only the items found in the map,
 * clamping their values, and commits synchronously. reset removes the keys, so the next load
 * returns the defaults.
 */
package com.pelririo.nelkanoandroid.controls;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ControlLayoutStore {
    public enum Orientation { PORTRAIT, LANDSCAPE }

    public static final class Value {
        public float x;
        public float y;
        public float scale;
        public boolean visible;

        public Value(float x, float y, float scale, boolean visible) {
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.visible = visible;
        }

        /**
         * Gives a separate Value, so changes to the copy leave the original untouched.
         */
        public Value copy() {
            return new Value(x, y, scale, visible);
        }
    }

    private static final String PREFIX = "emulation-controls-v2.";
    private final SharedPreferences preferences;

    public ControlLayoutStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public Map<String, Value> load(EmulationControlsCatalog.Profile profile, Orientation orientation) {
        // A LinkedHashMap keeps profile.items order when callers iterate.
        Map<String, Value> result = new LinkedHashMap<>();
        for (EmulationControlsCatalog.Item item : profile.items) {
            Value defaultValue = item.defaultValue(orientation);
            String base = itemKey(profile.key, orientation, item.id);
            result.put(item.id, new Value(
                    preferences.getFloat(base + ".x", defaultValue.x),
                    preferences.getFloat(base + ".y", defaultValue.y),
                    preferences.getFloat(base + ".scale", defaultValue.scale),
                    preferences.getBoolean(base + ".visible", defaultValue.visible)
            ));
        }
        return result;
    }

    public boolean save(EmulationControlsCatalog.Profile profile,
                        Orientation orientation,
                        Map<String, Value> values) {
        SharedPreferences.Editor editor = preferences.edit();
        for (EmulationControlsCatalog.Item item : profile.items) {
            Value value = values.get(item.id);
            // Items missing from the map keep whatever values are already stored.
            if (value == null) continue;
            String base = itemKey(profile.key, orientation, item.id);
            // x and y are stored as fractions in 0..1; scale is kept within the editor's allowed
            // range.
            editor.putFloat(base + ".x", clamp(value.x, 0f, 1f));
            editor.putFloat(base + ".y", clamp(value.y, 0f, 1f));
            editor.putFloat(base + ".scale", clamp(value.scale, ControlEditorDialog.MIN_SCALE, ControlEditorDialog.MAX_SCALE));
            editor.putBoolean(base + ".visible", value.visible);
        }
        // commit blocks until the write finishes and reports success, whereas reset uses apply,
        // which returns at once and writes in the background.
        return editor.commit();
    }

    public void reset(EmulationControlsCatalog.Profile profile, Orientation orientation) {
        SharedPreferences.Editor editor = preferences.edit();
        for (EmulationControlsCatalog.Item item : profile.items) {
            String base = itemKey(profile.key, orientation, item.id);
            editor.remove(base + ".x");
            editor.remove(base + ".y");
            editor.remove(base + ".scale");
            editor.remove(base + ".visible");
        }
        editor.apply();
    }

    static String itemKey(String profileKey, Orientation orientation, String itemId) {
        // Example: profile "p", LANDSCAPE, item "a" gives "emulation-controls-v2.p.landscape.a";
        // each field suffix is then appended.
        return PREFIX + profileKey + "." + orientation.name().toLowerCase() + "." + itemId;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
