/*
 * Saves runtime state as flat java.util.Properties and reads it back, with each map entry stored
 * as a "prefix.key" property. Callers fill one Properties object with the write methods and turn
 * it into bytes with storeProperties. To restore, they call loadProperties, then the matching read
 * methods with the same prefixes. Integer keys are stored as decimal text, while string keys and
 * string values are stored as Base64 of their UTF-8 bytes, so dots, '=' and non-ASCII text survive
 * the properties format. Numbers that fail to parse fall back to defaults rather than raising
 * errors.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;
import core.rpgmaker.backends.rgss.data.RgssColorToneSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties based snapshot helpers for RGSS XP sparse maps and small records.
 */
public final class RgssXpStateCodec {

    /**
     * Written as the header comment by Properties.store; Properties.load skips comment lines, so
     * it plays no part when reading.
     */
    private static final String STATE_COMMENT = "Nelkano RGSS XP runtime state";

    /**
     * loadProperties accepts only a "version" property equal to this value.
     */
    public static final String STATE_VERSION = "1";

    private RgssXpStateCodec() {
    }

    /**
     * Changes the caller's object by setting "version", overwriting any entry with that key.
     * Properties.store also writes a timestamp comment, so two calls with the same content can
     * give different bytes.
     */
    public static byte[] storeProperties(Properties properties) throws IOException {
        properties.setProperty("version", STATE_VERSION);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        properties.store(output, STATE_COMMENT);
        return output.toByteArray();
    }

    /**
     * Null or zero-length input fails at once. A stream with no "version" key fails the equality
     * check below and is rejected as well.
     */
    public static Properties loadProperties(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            throw new IOException("empty RGSS state");
        }
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(bytes));
        if (!STATE_VERSION.equals(properties.getProperty("version"))) {
            throw new IOException("unsupported RGSS state version");
        }
        return properties;
    }

    public static void writeBooleanMap(Properties properties, String prefix, Map<Integer, Boolean> values) {
        for (Map.Entry<Integer, Boolean> entry : values.entrySet()) {
            // A null value and Boolean.FALSE both become "0"; the readers turn only "1" into true.
            properties.setProperty(prefix + "." + entry.getKey(), Boolean.TRUE.equals(entry.getValue()) ? "1" : "0");
        }
    }

    public static void writeIntegerMap(Properties properties, String prefix, Map<Integer, Integer> values) {
        for (Map.Entry<Integer, Integer> entry : values.entrySet()) {
            // The value is unboxed by Integer.toString, so entries must not hold null.
            properties.setProperty(prefix + "." + entry.getKey(), Integer.toString(entry.getValue()));
        }
    }

    public static void writeBooleanStringMap(Properties properties, String prefix, Map<String, Boolean> values) {
        for (Map.Entry<String, Boolean> entry : values.entrySet()) {
            // Encoding the key keeps it free of dots and separators, for example "a.b" is stored
            // under prefix + ".YS5i".
            properties.setProperty(prefix + "." + encodeString(entry.getKey()), Boolean.TRUE.equals(entry.getValue()) ? "1" : "0");
        }
    }

    public static void writeIntegerStringMap(Properties properties, String prefix, Map<String, Integer> values) {
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            properties.setProperty(prefix + "." + encodeString(entry.getKey()), Integer.toString(entry.getValue()));
        }
    }

    public static void writeStringMap(Properties properties, String prefix, Map<Integer, String> values) {
        for (Map.Entry<Integer, String> entry : values.entrySet()) {
            properties.setProperty(prefix + "." + entry.getKey(), encodeString(entry.getValue()));
        }
    }

    public static void writeAudioFile(Properties properties, String prefix, RgssAudioFileSummary value) {
        // Writes nothing for an absent or empty clip; readAudioFile then finds no name and returns
        // null.
        if (value == null || value.isEmpty()) {
            return;
        }
        properties.setProperty(prefix + ".name", encodeString(value.name()));
        properties.setProperty(prefix + ".volume", Integer.toString(value.volume()));
        properties.setProperty(prefix + ".pitch", Integer.toString(value.pitch()));
    }

    public static void writeColorTone(Properties properties, String prefix, RgssColorToneSummary value) {
        // A null tone is stored as four zeros, which readColorTone returns in the same form as a
        // missing entry.
        RgssColorToneSummary source = value == null ? new RgssColorToneSummary(0, 0, 0, 0) : value;
        properties.setProperty(prefix + ".red", Integer.toString(source.red()));
        properties.setProperty(prefix + ".green", Integer.toString(source.green()));
        properties.setProperty(prefix + ".blue", Integer.toString(source.blue()));
        properties.setProperty(prefix + ".gray", Integer.toString(source.gray()));
    }

    public static void readBooleanMap(Properties properties, String prefix, Map<Integer, Boolean> target) {
        String keyPrefix = prefix + ".";
        for (String name : properties.stringPropertyNames()) {
            if (!name.startsWith(keyPrefix)) {
                continue;
            }
            // A suffix that is not a number, such as "x" or "2.1", gives -1. The check below then
            // keeps only indexes of 1 or more, so index 0 and negative keys are dropped.
            int index = parseInt(name.substring(keyPrefix.length()), -1);
            if (index > 0) {
                // Any stored text other than "1" reads as false.
                target.put(index, "1".equals(properties.getProperty(name)));
            }
        }
    }

    public static void readIntegerMap(Properties properties, String prefix, Map<Integer, Integer> target) {
        String keyPrefix = prefix + ".";
        for (String name : properties.stringPropertyNames()) {
            if (!name.startsWith(keyPrefix)) {
                continue;
            }
            int index = parseInt(name.substring(keyPrefix.length()), -1);
            if (index > 0) {
                // An unparsable value is read as 0, not skipped.
                target.put(index, parseInt(properties.getProperty(name), 0));
            }
        }
    }

    public static void readBooleanStringMap(Properties properties, String prefix, Map<String, Boolean> target) {
        String keyPrefix = prefix + ".";
        for (String name : properties.stringPropertyNames()) {
            // No suffix filtering here, so every key under the prefix is decoded. A suffix that is
            // not valid Base64 decodes to "", so several bad keys merge into one "" entry.
            if (name.startsWith(keyPrefix)) {
                target.put(decodeString(name.substring(keyPrefix.length())), "1".equals(properties.getProperty(name)));
            }
        }
    }

    public static void readIntegerStringMap(Properties properties, String prefix, Map<String, Integer> target) {
        String keyPrefix = prefix + ".";
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(keyPrefix)) {
                target.put(decodeString(name.substring(keyPrefix.length())), parseInt(properties.getProperty(name), 0));
            }
        }
    }

    public static void readStringMap(Properties properties, String prefix, Map<Integer, String> target) {
        String keyPrefix = prefix + ".";
        for (String name : properties.stringPropertyNames()) {
            if (!name.startsWith(keyPrefix)) {
                continue;
            }
            int index = parseInt(name.substring(keyPrefix.length()), -1);
            if (index > 0) {
                target.put(index, decodeString(properties.getProperty(name, "")));
            }
        }
    }

    public static RgssAudioFileSummary readAudioFile(Properties properties, String prefix) {
        // Only the name decides presence; a stored name that fails to decode also gives "" and so
        // null.
        String name = decodeString(properties.getProperty(prefix + ".name", ""));
        if (name.isEmpty()) {
            return null;
        }
        // Volume and pitch default to 100 when missing or malformed.
        return new RgssAudioFileSummary(
                name,
                readInt(properties, prefix + ".volume", 100),
                readInt(properties, prefix + ".pitch", 100));
    }

    public static RgssColorToneSummary readColorTone(Properties properties, String prefix) {
        return new RgssColorToneSummary(
                readInt(properties, prefix + ".red", 0),
                readInt(properties, prefix + ".green", 0),
                readInt(properties, prefix + ".blue", 0),
                readInt(properties, prefix + ".gray", 0));
    }

    /**
     * Values are sorted ascending and joined with commas: {5, 1, 3} gives "1,3,5", and an empty
     * set gives "".
     */
    public static String joinIntegers(Set<Integer> values) {
        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        StringBuilder builder = new StringBuilder();
        for (int value : sorted) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    public static int readInt(Properties properties, String key, int fallback) {
        return parseInt(properties.getProperty(key), fallback);
    }

    /**
     * Surrounding whitespace is trimmed first, so " 42 " gives 42, while "4x" or an out-of-range
     * number returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A null value encodes exactly like "", so the two cannot be told apart after a round trip.
     */
    public static String encodeString(String value) {
        if (value == null) {
            value = "";
        }
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Malformed Base64 gives "" instead of an exception, and null input is treated as "".
     */
    public static String decodeString(String value) {
        try {
            byte[] bytes = Base64.getDecoder().decode(value == null ? "" : value);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
