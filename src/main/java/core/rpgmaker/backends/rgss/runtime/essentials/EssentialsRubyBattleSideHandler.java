/*
 * Answers the Ruby battle-side helper names with player, party, side and battler values obtained
 * from the bridge, or with fixed numbers and symbols. Each call first prepares the first party
 * member's stats when that member exists and records a trace under the battle-side prefix. It then
 * dispatches by name.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Set;

public final class EssentialsRubyBattleSideHandler {
    /**
     * Each name has a branch in handle. Any other name gets nil, and the trace is still recorded
     * for it.
     */
    private static final Set<String> HELPERS = Set.of(
            "pbOwnSide",
            "pbOpposingSide",
            "pbPlayer",
            "pbParty",
            "pbTeam",
            "pbTypes",
            "pbSideSize",
            "pbGetOwnerIndexFromBattlerIndex",
            "pbBattlerPosition",
            "pbDirectOpposing",
            "pbSideBattlerCount");

    private final RgssRubyCompatibilityHandlers.BattleSideBridge bridge;

    public EssentialsRubyBattleSideHandler(RgssRubyCompatibilityHandlers.BattleSideBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isHelper(String functionName) {
        return HELPERS.contains(functionName);
    }

    public RgssRubyValue handle(String functionName, List<RgssRubyValue> arguments) {
        int actorId = bridge.firstPartyMemberId();
        if (actorId > 0) {
            bridge.ensurePartyStats(actorId);
        }
        // The trace is set before dispatch, so it covers every call, including names that reach
        // the nil default.
        bridge.setLastAction("ruby-battle-side-helper:" + functionName);
        if ("pbPlayer".equals(functionName)) {
            return bridge.player();
        }
        if ("pbParty".equals(functionName) || "pbTeam".equals(functionName)) {
            return bridge.partyArray();
        }
        if ("pbTypes".equals(functionName)) {
            return RgssRubyValue.array(List.of(RgssRubyValue.symbol("NORMAL")));
        }
        if ("pbSideSize".equals(functionName) || "pbSideBattlerCount".equals(functionName)) {
            // Both counts use the party size floored at 1, so an empty party reports 1.
            return RgssRubyValue.number(Math.max(1, bridge.partySize()));
        }
        if ("pbGetOwnerIndexFromBattlerIndex".equals(functionName) || "pbBattlerPosition".equals(functionName)) {
            // Owner index and position are fixed at 0 whatever the arguments are.
            return RgssRubyValue.number(0);
        }
        if ("pbDirectOpposing".equals(functionName)) {
            return bridge.battler(0, "Opponent", false);
        }
        if ("pbOwnSide".equals(functionName)) {
            // The labels own and opposing are passed to the bridge together with the side flag.
            return bridge.side("own", true);
        }
        if ("pbOpposingSide".equals(functionName)) {
            return bridge.side("opposing", false);
        }
        return RgssRubyValue.NIL;
    }

    public interface Bridge {
        void setLastAction(String value);

        int firstPartyMemberId();

        void ensurePartyStats(int actorId);

        int partySize();

        RgssRubyValue player();

        RgssRubyValue partyArray();

        RgssRubyValue side(String label, boolean ownSide);

        RgssRubyValue battler(int id, String name, boolean owned);
    }
}
