/*
 * Applies a Ruby-level bag add or remove. It resolves the first argument to an item name and id,
 * takes an optional count from the second, and changes the stored count. It then bumps a running
 * total, variable 100083 for adds and 100084 for removes. It returns TRUE on any valid add, and on
 * a remove only when the item was held beforehand.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;

public final class EssentialsRubyBagHandler {
    private final RgssRubyCompatibilityHandlers.BagBridge bridge;

    public EssentialsRubyBagHandler(RgssRubyCompatibilityHandlers.BagBridge bridge) {
        this.bridge = bridge;
    }

    public RgssRubyValue handle(boolean add, List<RgssRubyValue> args) {
        if (args == null || args.isEmpty()) {
            bridge.setLastAction("ruby-bag-" + operation(add) + ":missing");
            return RgssRubyValue.FALSE;
        }
        String itemName = bridge.itemName(args.get(0));
        // The name is resolved first because the id lookup takes it as a second input.
        int itemId = bridge.itemId(args.get(0), itemName);
        // The count is floored at 1, and 1 is also passed as rubyInt's fallback.
        int count = Math.max(1, args.size() > 1 ? bridge.rubyInt(args.get(1), 1) : 1);
        if (itemId <= 0) {
            bridge.setLastAction("ruby-bag-" + operation(add) + ":invalid");
            return RgssRubyValue.FALSE;
        }
        bridge.rememberItemName(itemId, itemName);
        int before = bridge.itemCount(itemId);
        if (add) {
            bridge.changeItemCount(itemId, count);
            bridge.setVariable(100083, bridge.variable(100083) + count);
        } else if (before > 0) {
            // The 100084 total grows only by the amount held: removing 5 when 2 are held adds 2.
            int actual = Math.min(count, before);
            bridge.changeItemCount(itemId, -count);
            bridge.setVariable(100084, bridge.variable(100084) + actual);
        }
        // after is read back from the bridge, so the log shows the count it actually stored.
        int after = bridge.itemCount(itemId);
        bridge.setLastAction("ruby-bag-" + operation(add) + ":" + itemId + ":" + before + "->" + after);
        return add || before > 0 ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
    }

    private static String operation(boolean add) {
        return add ? "add" : "remove";
    }

    public interface Bridge {
        String itemName(RgssRubyValue value);

        int itemId(RgssRubyValue value, String itemName);

        int rubyInt(RgssRubyValue value, int fallback);

        void rememberItemName(int itemId, String itemName);

        int itemCount(int itemId);

        void changeItemCount(int itemId, int delta);

        int variable(int variableId);

        void setVariable(int variableId, int value);

        void setLastAction(String action);
    }
}
