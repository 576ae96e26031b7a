package core.rpgmaker.backends.rgss.marshal;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Ruby Marshal 4.8 data, as RPG Maker writes its Data files. Values come back as plain Java
 * objects: nil is null, true/false are Booleans, Fixnums are Integers (Longs and BigIntegers when
 * larger), Floats are Doubles, Symbols are Strings, Arrays are Lists, Hashes are Maps, Strings are
 * {@link RubyString}, objects {@link RubyObject} and _dump data (Table, Color, Tone) {@link RubyUserData}.
 */
public final class RubyMarshalReader {
    private final byte[] data;
    private int position;
    private final List<String> symbols = new ArrayList<>();
    private final List<Object> objects = new ArrayList<>();

    private RubyMarshalReader(byte[] data) {
        this.data = data;
    }

    /** Reads the single value of a Marshal dump; the version must be 4.8 (4.x with x at most 8). */
    public static Object read(byte[] data) throws IOException {
        RubyMarshalReader reader = new RubyMarshalReader(data);
        int major = reader.u8();
        int minor = reader.u8();
        if (major != 4 || minor > 8) {
            throw new IOException("Unsupported Ruby Marshal version " + major + "." + minor);
        }
        return reader.value();
    }

    private Object value() throws IOException {
        int type = u8();
        switch (type) {
            case '0':
                return null;
            case 'T':
                return Boolean.TRUE;
            case 'F':
                return Boolean.FALSE;
            case 'i':
                return fixnum();
            case ':':
                return symbolBody();
            case ';':
                return symbolAt(fixnum());
            case '@': {
                int index = fixnum();
                if (index < 0 || index >= objects.size()) {
                    throw new IOException("Ruby Marshal object link out of range: " + index);
                }
                return objects.get(index);
            }
            case 'I': {
                // An object with instance variables; for strings these carry the encoding.
                Object inner = value();
                int count = fixnum();
                for (int i = 0; i < count; i++) {
                    String name = symbol();
                    Object ivar = value();
                    if (inner instanceof RubyString) {
                        ((RubyString) inner).setEncodingIvar(name, ivar);
                    } else if (inner instanceof RubyObject) {
                        ((RubyObject) inner).ivars().put(name, ivar);
                    }
                }
                return inner;
            }
            case '"': {
                RubyString string = new RubyString(bytes());
                objects.add(string);
                return string;
            }
            case '[': {
                int count = fixnum();
                List<Object> list = new ArrayList<>(Math.max(0, Math.min(count, 1 << 16)));
                objects.add(list);
                for (int i = 0; i < count; i++) {
                    list.add(value());
                }
                return list;
            }
            case '{':
            case '}': {
                int count = fixnum();
                Map<Object, Object> map = new LinkedHashMap<>();
                objects.add(map);
                for (int i = 0; i < count; i++) {
                    Object key = value();
                    map.put(key, value());
                }
                if (type == '}') {
                    value(); // the default value is not kept
                }
                return map;
            }
            case 'o': {
                RubyObject object = new RubyObject(symbol());
                objects.add(object);
                int count = fixnum();
                for (int i = 0; i < count; i++) {
                    String name = symbol();
                    object.ivars().put(name, value());
                }
                return object;
            }
            case 'S': {
                RubyObject struct = new RubyObject(symbol());
                objects.add(struct);
                int count = fixnum();
                for (int i = 0; i < count; i++) {
                    String name = symbol();
                    struct.ivars().put(name, value());
                }
                return struct;
            }
            case 'u': {
                String className = symbol();
                RubyUserData user = new RubyUserData(className, bytes());
                objects.add(user);
                return user;
            }
            case 'U': {
                // marshal_dump: the class and the dumped value.
                RubyObject object = new RubyObject(symbol());
                objects.add(object);
                object.ivars().put("marshal_dump", value());
                return object;
            }
            case 'C': {
                // A subclass of String, Array, Hash or Regexp; the value is kept as its base type.
                symbol();
                return value();
            }
            case 'e': {
                symbol();
                return value();
            }
            case 'f': {
                String text = new String(bytes(), StandardCharsets.US_ASCII);
                Double number = switch (text) {
                    case "inf" -> Double.POSITIVE_INFINITY;
                    case "-inf" -> Double.NEGATIVE_INFINITY;
                    case "nan" -> Double.NaN;
                    default -> Double.valueOf(text);
                };
                objects.add(number);
                return number;
            }
            case 'l': {
                int sign = u8();
                int words = fixnum();
                byte[] magnitude = take(words * 2);
                byte[] bigEndian = new byte[magnitude.length];
                for (int i = 0; i < magnitude.length; i++) {
                    bigEndian[i] = magnitude[magnitude.length - 1 - i];
                }
                BigInteger number = new BigInteger(1, bigEndian);
                if (sign == '-') {
                    number = number.negate();
                }
                Object result = number.bitLength() < 64 ? (Object) number.longValue() : number;
                objects.add(result);
                return result;
            }
            case '/': {
                RubyString source = new RubyString(bytes());
                u8(); // options
                objects.add(source);
                return source;
            }
            case 'c':
            case 'm':
            case 'M': {
                RubyString name = new RubyString(bytes());
                objects.add(name);
                return name;
            }
            case 'd': {
                RubyObject object = new RubyObject(symbol());
                objects.add(object);
                object.ivars().put("_load_data", value());
                return object;
            }
            default:
                throw new IOException(String.format(
                        "Unsupported Ruby Marshal type 0x%02x at %d", type, position - 1));
        }
    }

    private String symbol() throws IOException {
        int type = u8();
        if (type == ':') {
            return symbolBody();
        }
        if (type == ';') {
            return symbolAt(fixnum());
        }
        throw new IOException("Ruby Marshal symbol expected at " + (position - 1));
    }

    private String symbolBody() throws IOException {
        String symbol = new String(bytes(), StandardCharsets.UTF_8);
        symbols.add(symbol);
        return symbol;
    }

    private String symbolAt(int index) throws IOException {
        if (index < 0 || index >= symbols.size()) {
            throw new IOException("Ruby Marshal symbol link out of range: " + index);
        }
        return symbols.get(index);
    }

    /** Marshal's packed integer: 0, a small value offset by 5, or 1-4 little-endian bytes. */
    private int fixnum() throws IOException {
        int c = (byte) u8();
        if (c == 0) {
            return 0;
        }
        if (c > 4) {
            return c - 5;
        }
        if (c < -4) {
            return c + 5;
        }
        if (c > 0) {
            int result = 0;
            for (int i = 0; i < c; i++) {
                result |= u8() << (8 * i);
            }
            return result;
        }
        int count = -c;
        int result = -1;
        for (int i = 0; i < count; i++) {
            result &= ~(0xff << (8 * i));
            result |= u8() << (8 * i);
        }
        return result;
    }

    private byte[] bytes() throws IOException {
        int length = fixnum();
        if (length < 0) {
            throw new IOException("Negative Ruby Marshal length at " + position);
        }
        return take(length);
    }

    private byte[] take(int length) throws IOException {
        if (length < 0 || length > data.length - position) {
            throw new IOException("Truncated Ruby Marshal data at " + position);
        }
        byte[] out = new byte[length];
        System.arraycopy(data, position, out, 0, length);
        position += length;
        return out;
    }

    private int u8() throws IOException {
        if (position >= data.length) {
            throw new IOException("Truncated Ruby Marshal data at " + position);
        }
        return data[position++] & 0xff;
    }
}
