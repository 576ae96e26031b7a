/*
 * Extends the Ruby binding with hooks through which Ruby code reaches the host for graphics,
 * input, audio, data loading, the game map, the player, interpreter commands and the scene
 * runtime. Every hook has a default that returns nil, so an implementation overrides only the ones
 * it serves.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.ruby.RgssRubyBinding;
import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;

import java.util.List;

public interface RgssRubyHostBridge extends RgssRubyBinding {
    default RgssRubyValue callGraphics(String method, List<RgssRubyValue> args) {
        return RgssRubyValue.NIL;
    }

    default RgssRubyValue callInput(String method, List<RgssRubyValue> args) {
        return RgssRubyValue.NIL;
    }

    default RgssRubyValue callAudio(String method, List<RgssRubyValue> args) {
        return RgssRubyValue.NIL;
    }

    default RgssRubyValue loadData(String filename) {
        return RgssRubyValue.NIL;
    }

    default RgssRubyValue callGameMap(String method, List<RgssRubyValue> args) {
        return RgssRubyValue.NIL;
    }

    default RgssRubyValue callGamePlayer(String method, List<RgssRubyValue> args) {
        return RgssRubyValue.NIL;
    }

    /**
     * Unlike the other hooks, this one receives an object name instead of a method name.
     */
    default RgssRubyValue executeInterpreterCommand(String objectName, List<RgssRubyValue> args) {
        return RgssRubyValue.NIL;
    }

    default RgssRubyValue callSceneRuntime(String method, List<RgssRubyValue> args) {
        return RgssRubyValue.NIL;
    }

    /**
     * Fixed to true, so every implementer reports runtime delegate support even if it overrides
     * none of the hooks.
     */
    @Override
    default boolean supportsRuntimeDelegates() {
        return true;
    }
}
