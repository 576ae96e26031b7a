package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An RPG::EventCommand: code, indent and its parameters as plain Java values. */
public record RgssEventCommandSummary(int code, int indent, List<Object> parameters) {
    public RgssEventCommandSummary {
        // Parameters may hold nulls (Ruby nil), so List.copyOf cannot be used.
        parameters = parameters == null ? List.of()
                : Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    /** Parameter {@code index} as an int; a missing or non-numeric one gives {@code fallback}. */
    public int intParameter(int index, int fallback) {
        if (index < 0 || index >= parameters.size()) {
            return fallback;
        }
        Object value = parameters.get(index);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /** Parameter {@code index} as text; a missing or nil one gives {@code fallback}. */
    public String textParameter(int index, String fallback) {
        if (index < 0 || index >= parameters.size()) {
            return fallback;
        }
        Object value = parameters.get(index);
        return value == null ? fallback : String.valueOf(value);
    }
}
