package core.rpgmaker.backends.rgss.marshal;

import java.util.LinkedHashMap;
import java.util.Map;

/** A Ruby object read from Marshal data: class name and instance variables ("@name" keys). */
public final class RubyObject {
    private final String className;
    private final Map<String, Object> ivars = new LinkedHashMap<>();

    RubyObject(String className) {
        this.className = className;
    }

    public String className() {
        return className;
    }

    public Map<String, Object> ivars() {
        return ivars;
    }

    public Object get(String ivar) {
        return ivars.get(ivar);
    }
}
