/*
 * Immutable record of one class or global object found in a script, with its kind, optional
 * parent, source script name, index and line.
 */
package core.rpgmaker.backends.rgss.ruby;

/** Clase u objeto global declarado en un script RGSS. */
public final class RgssRubyClassInfo {
    private final String name;
    private final String kind;
    private final String parent;
    private final String scriptName;
    private final int scriptIndex;
    private final int line;

    /**
     * Used for declarations without a parent, which is then stored as an empty string.
     */
    public RgssRubyClassInfo(String name, String kind, String scriptName, int scriptIndex, int line) {
        this(name, kind, "", scriptName, scriptIndex, line);
    }

    public RgssRubyClassInfo(String name, String kind, String parent,
                             String scriptName, int scriptIndex, int line) {
        this.name = name;
        this.kind = kind;
        // A null parent also becomes an empty string, so parent() does not return null.
        this.parent = parent == null ? "" : parent;
        this.scriptName = scriptName;
        this.scriptIndex = scriptIndex;
        this.line = line;
    }

    public String name() { return name; }
    public String kind() { return kind; }
    public String parent() { return parent; }
    public String scriptName() { return scriptName; }
    public int scriptIndex() { return scriptIndex; }
    public int line() { return line; }
}
