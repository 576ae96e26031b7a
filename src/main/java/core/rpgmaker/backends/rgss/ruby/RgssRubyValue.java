/*
 * Models a Ruby value as a string type tag plus a Java payload, built only through static
 * factories. Because the constructor is private and no factory makes nil, true or false, the three
 * shared constants are the only instances with those tags. Arrays and hashes hold copies of the
 * collections passed in. Objects hold a private class name and an attribute map that the attribute
 * methods read and change in place. Accessors never throw on a mismatched type; they return a
 * fallback, an empty collection or NIL instead.
 */
package core.rpgmaker.backends.rgss.ruby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RgssRubyValue {
    public static final RgssRubyValue NIL = new RgssRubyValue("nil", null);
    public static final RgssRubyValue TRUE = new RgssRubyValue("true", Boolean.TRUE);
    public static final RgssRubyValue FALSE = new RgssRubyValue("false", Boolean.FALSE);

    private final String type;
    private final Object value;

    private RgssRubyValue(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static RgssRubyValue string(String value) {
        return new RgssRubyValue("string", value);
    }

    public static RgssRubyValue number(int value) {
        return new RgssRubyValue("number", value);
    }

    public static RgssRubyValue number(double value) {
        return new RgssRubyValue("number", value);
    }

    public static RgssRubyValue symbol(String value) {
        return new RgssRubyValue("symbol", value);
    }

    public static RgssRubyValue object(String className) {
        return object(className, Collections.emptyMap());
    }

    public static RgssRubyValue object(String className, Map<String, RgssRubyValue> attributes) {
        return new RgssRubyValue("object", new RubyObject(className, attributes));
    }

    public static RgssRubyValue array(List<RgssRubyValue> values) {
        return new RgssRubyValue("array", new ArrayList<>(values));
    }

    public static RgssRubyValue hash(Map<String, RgssRubyValue> values) {
        return new RgssRubyValue("hash", new LinkedHashMap<>(values));
    }

    public String type() {
        return type;
    }

    public Object raw() {
        return value;
    }

    /**
     * Compares by identity, which works because no other nil or false instance can exist; numbers
     * including zero and empty strings count as truthy, as in Ruby.
     */
    public boolean truthy() {
        return this != NIL && this != FALSE;
    }

    /**
     * A double payload is truncated by intValue, so number(2.9).asInt(0) gives 2; strings, symbols
     * and nil return the fallback.
     */
    public int asInt(int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        return fallback;
    }

    public double asDouble(double fallback) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        return fallback;
    }

    @SuppressWarnings("unchecked")
    public List<RgssRubyValue> asList() {
        if (value instanceof List<?> list) {
            return (List<RgssRubyValue>) list;
        }
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    public Map<String, RgssRubyValue> asMap() {
        if (value instanceof Map<?, ?> map) {
            return (Map<String, RgssRubyValue>) map;
        }
        return Collections.emptyMap();
    }

    /**
     * Non-object values fall back to their display text, so number(3) yields "3".
     */
    public String objectClassName() {
        if (value instanceof RubyObject object) {
            return object.className;
        }
        return display();
    }

    public RgssRubyValue attribute(String name) {
        if (value instanceof RubyObject object) {
            return object.attributes.getOrDefault(name, NIL);
        }
        return NIL;
    }

    /**
     * Silently does nothing on non-object values; a null argument is stored as NIL so attribute
     * lookups never return null.
     */
    public void putAttribute(String name, RgssRubyValue value) {
        if (this.value instanceof RubyObject object) {
            object.attributes.put(name, value == null ? NIL : value);
        }
    }

    public boolean hasAttribute(String name) {
        return value instanceof RubyObject object && object.attributes.containsKey(name);
    }

    /**
     * A missing name and a stored NIL both return NIL; use hasAttribute to tell them apart.
     */
    public RgssRubyValue removeAttribute(String name) {
        if (value instanceof RubyObject object) {
            RgssRubyValue removed = object.attributes.remove(name);
            return removed == null ? NIL : removed;
        }
        return NIL;
    }

    /**
     * Read-only view over the live map, so it reflects later putAttribute calls.
     */
    public Map<String, RgssRubyValue> attributes() {
        if (value instanceof RubyObject object) {
            return Collections.unmodifiableMap(object.attributes);
        }
        return Collections.emptyMap();
    }

    /**
     * Arrays and hashes print through their elements' toString, which comes back here. A null
     * payload prints the type tag, so NIL shows "nil".
     */
    public String display() {
        if ("array".equals(type)) {
            return asList().toString();
        }
        if ("hash".equals(type)) {
            return asMap().toString();
        }
        if ("object".equals(type)) {
            return objectClassName();
        }
        if (value == null) {
            return type;
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return display();
    }

    /**
     * A null class name becomes "Object". The attribute map is always copied, so the immutable
     * empty map from object(className) still yields a map putAttribute can write to.
     */
    private static final class RubyObject {
        private final String className;
        private final Map<String, RgssRubyValue> attributes;

        private RubyObject(String className, Map<String, RgssRubyValue> attributes) {
            this.className = className == null ? "Object" : className;
            this.attributes = new LinkedHashMap<>(attributes);
        }
    }
}
