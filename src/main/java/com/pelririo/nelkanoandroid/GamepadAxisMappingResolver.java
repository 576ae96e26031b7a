/*
 * Adds custom analog-axis bindings to a button bitmask: each stored mapping of the form
 * AXIS:<axis>:POS or AXIS:<axis>:NEG whose axis reading passes ±0.45 sets its button's bit on top
 * of analogMask.
 */
package com.pelririo.nelkanoandroid;

import java.util.Map;
import java.util.Set;

final class GamepadAxisMappingResolver {
    private static final float CUSTOM_AXIS_THRESHOLD = 0.45f;

    interface AxisReader {
        float value(int axis);
    }

    private GamepadAxisMappingResolver() {
    }

    static int resolve(Map<Integer, String> customMap, Set<Integer> movementButtons,
                       AxisReader axes, int analogMask) {
        int mask = analogMask;
        for (Map.Entry<Integer, String> entry : customMap.entrySet()) {
            int button = entry.getKey();
            // A null movementButtons set means every mapped button is considered.
            if (movementButtons != null && !movementButtons.contains(button)) continue;
            String code = entry.getValue();
            if (code == null || !code.startsWith("AXIS:")) continue;
            String[] parts = code.split(":");
            if (parts.length != 3) continue;
            try {
                int axis = Integer.parseInt(parts[1]);
                boolean triggerActive = ("POS".equals(parts[2])
                        && axes.value(axis) > CUSTOM_AXIS_THRESHOLD)
                        || ("NEG".equals(parts[2])
                        && axes.value(axis) < -CUSTOM_AXIS_THRESHOLD);
                // Example: button 5 mapped to "AXIS:1:NEG" with a reading of -0.6 sets bit 1 << 5
                // = 32; entries that fail any check leave the mask unchanged.
                if (triggerActive) mask |= 1 << button;
            } catch (NumberFormatException ignored) {
                // Corrupt stored mapping: ignore only the affected entry.
            }
        }
        return mask;
    }
}
