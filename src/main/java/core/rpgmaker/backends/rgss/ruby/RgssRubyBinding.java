/*
 * Lets Ruby code call host functions by qualified name, with a flag for runtime delegate support.
 */
package core.rpgmaker.backends.rgss.ruby;

import java.util.List;

public interface RgssRubyBinding {
    /** Indica si el binding admite delegados runtime. */
    default boolean supportsRuntimeDelegates() {
        return false;
    }

    RgssRubyValue call(String qualifiedName, List<RgssRubyValue> args);

    /**
     * Shared no-op binding: every call returns RgssRubyValue.NIL, and it reports runtime delegates
     * as unsupported.
     */
    RgssRubyBinding NONE = new RgssRubyBinding() {
        @Override public boolean supportsRuntimeDelegates() { return false; }
        @Override public RgssRubyValue call(String qualifiedName, List<RgssRubyValue> args) {
            return RgssRubyValue.NIL;
        }
    };
}
