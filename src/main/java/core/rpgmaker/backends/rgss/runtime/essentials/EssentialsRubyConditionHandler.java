/*
 * Answers party and item condition queries from scripts. Each call is counted in variable 100109
 * and recorded as a last-action string naming the helper. Item queries resolve an id through the
 * bridge and store it in variable 100110 before reading the count. Species queries store their
 * outcome in variable 100111.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Set;

public final class EssentialsRubyConditionHandler {
    /**
     * Names accepted by isHelper; handle itself does not check this set.
     */
    private static final Set<String> CONDITIONS = Set.of(
            "pbCheck",
            "pbTrainerCheck",
            "pbHasItem",
            "pbHasKeyItem",
            "pbQuantity",
            "pbItemQuantity",
            "pbHasPokemon",
            "pbHasSpecies"
    );

    private final RgssRubyCompatibilityHandlers.ConditionBridge bridge;

    public EssentialsRubyConditionHandler(RgssRubyCompatibilityHandlers.ConditionBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isHelper(String name) {
        return CONDITIONS.contains(name);
    }

    public RgssRubyValue handle(String name, List<RgssRubyValue> args) {
        // The counter and the first last-action string are written before dispatch, so even an
        // unknown name, which returns FALSE, changes both.
        bridge.incrementVariable(100109, 1);
        bridge.setLastAction("ruby-condition-helper:" + name);
        if ("pbCheck".equals(name) || "pbTrainerCheck".equals(name)) {
            return bridge.partySize() > 0 ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
        }
        if ("pbQuantity".equals(name) || "pbItemQuantity".equals(name)) {
            int itemId = bridge.itemId(args);
            bridge.setVariable(100110, itemId);
            // An id of zero or less skips the count lookup and yields 0; otherwise the last action
            // reads, for three of item 12, "ruby-condition-helper:pbQuantity:12=3".
            int quantity = itemId > 0 ? bridge.itemCount(itemId) : 0;
            bridge.setLastAction("ruby-condition-helper:" + name + ":" + itemId + "=" + quantity);
            return RgssRubyValue.number(quantity);
        }
        if ("pbHasItem".equals(name) || "pbHasKeyItem".equals(name)) {
            int itemId = bridge.itemId(args);
            bridge.setVariable(100110, itemId);
            // Short-circuiting keeps itemCount from being called for a non-positive id.
            boolean hasItem = itemId > 0 && bridge.itemCount(itemId) > 0;
            bridge.setLastAction("ruby-condition-helper:" + name + ":" + itemId + "=" + hasItem);
            return hasItem ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
        }
        if ("pbHasPokemon".equals(name) || "pbHasSpecies".equals(name)) {
            // The first argument becomes a species name with an empty fallback; a blank name, or
            // no arguments, means any party member counts, so the answer is partySize() > 0 and
            // the last action shows ANY.
            String speciesName = args.isEmpty() ? "" : bridge.partyMemberSymbolName(args.get(0), "");
            boolean hasPokemon = speciesName.isBlank()
                    ? bridge.partySize() > 0
                    : bridge.partyHasSpecies(speciesName);
            bridge.setVariable(100111, hasPokemon ? 1 : 0);
            bridge.setLastAction("ruby-condition-helper:" + name + ":" + (speciesName.isBlank() ? "ANY" : speciesName)
                    + "=" + hasPokemon);
            return hasPokemon ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
        }
        return RgssRubyValue.FALSE;
    }

    public interface Bridge {
        void incrementVariable(int variableId, int delta);

        void setLastAction(String value);

        int partySize();

        int itemId(List<RgssRubyValue> args);

        int itemCount(int itemId);

        String partyMemberSymbolName(RgssRubyValue member, String fallback);

        boolean partyHasSpecies(String speciesName);

        void setVariable(int variableId, int value);

    }
}
