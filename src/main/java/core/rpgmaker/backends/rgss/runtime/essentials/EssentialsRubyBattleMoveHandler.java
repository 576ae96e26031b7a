/*
 * Answers a fixed list of Ruby battle-move helper names with set Ruby values. Callers use isHelper
 * to check whether a name is on the list, then call handle, which records the call through the
 * bridge and picks a result by name. Results that depend on the party come from the bridge's first
 * party member. Opposing battlers are built through the bridge as index 0, named Opponent.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Set;

public final class EssentialsRubyBattleMoveHandler {
    /**
     * Names that isHelper accepts. Each one has its own branch in handle, so a name added here
     * without a branch falls through to the true default.
     */
    private static final Set<String> HELPERS = Set.of(
            "pbMoveFailed",
            "pbFailsAgainstTarget",
            "pbEffectAgainstTarget",
            "pbEffectGeneral",
            "pbBaseDamage",
            "pbPriority",
            "pbAdditionalEffect",
            "pbTarget",
            "pbAddTarget",
            "pbClearChoice",
            "pbEffectAfterAllHits",
            "pbNumHits",
            "pbRecallAndReplace",
            "pbBaseType",
            "pbCalcType",
            "pbConsumeItem",
            "pbContactMove",
            "pbFindBattler",
            "pbOnLosingAbility",
            "pbFixedDamage",
            "pbHeldItemTriggered",
            "pbHeldItemTriggerCheck",
            "pbOnBattlerEnteringBattle",
            "pbCalculatePriority",
            "pbOpposingTeam");

    private final RgssRubyCompatibilityHandlers.BattleMoveBridge bridge;

    public EssentialsRubyBattleMoveHandler(RgssRubyCompatibilityHandlers.BattleMoveBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isHelper(String functionName) {
        return HELPERS.contains(functionName);
    }

    /**
     * Every call, whatever the name, first adds one to variable 100027 and stores a trace string,
     * so the counter and last action update even for names outside HELPERS. Branches are tested in
     * order with plain string equality and the first match returns. handle does not consult
     * HELPERS itself.
     */
    public RgssRubyValue handle(String functionName, List<RgssRubyValue> arguments) {
        bridge.incrementVariable(100027, 1);
        bridge.setLastAction("ruby-battle-move-helper:" + functionName);
        if ("pbMoveFailed".equals(functionName) || "pbFailsAgainstTarget".equals(functionName)) {
            return RgssRubyValue.FALSE;
        }
        if ("pbEffectAgainstTarget".equals(functionName)
                || "pbEffectGeneral".equals(functionName)
                || "pbEffectAfterAllHits".equals(functionName)
                || "pbAdditionalEffect".equals(functionName)
                || "pbOnLosingAbility".equals(functionName)
                || "pbOnBattlerEnteringBattle".equals(functionName)
                || "pbHeldItemTriggerCheck".equals(functionName)) {
            return RgssRubyValue.NIL;
        }
        // Damage is the first party member's level plus 8, floored at 1: level 12 gives 20, and a
        // level of -20 gives max(1, -12) = 1.
        if ("pbBaseDamage".equals(functionName)) {
            int actorId = bridge.firstPartyMemberId();
            return RgssRubyValue.number(Math.max(1, bridge.partyLevel(actorId) + 8));
        }
        if ("pbPriority".equals(functionName) || "pbCalculatePriority".equals(functionName)) {
            return RgssRubyValue.number(0);
        }
        if ("pbTarget".equals(functionName)) {
            return RgssRubyValue.symbol("SingleNonUser");
        }
        // Counts the call in variable 100073. With no arguments it returns the opponent battler;
        // otherwise it returns the first argument unchanged.
        if ("pbAddTarget".equals(functionName)) {
            bridge.incrementVariable(100073, 1);
            if (arguments.isEmpty()) {
                return bridge.battler(0, "Opponent", false);
            }
            return arguments.get(0);
        }
        if ("pbClearChoice".equals(functionName)) {
            bridge.setVariable(100074, 0);
            return RgssRubyValue.TRUE;
        }
        if ("pbNumHits".equals(functionName)) {
            return RgssRubyValue.number(1);
        }
        // Counts the call in variable 100065, queues 12 wait frames and returns an owned battler
        // for the first party member.
        if ("pbRecallAndReplace".equals(functionName)) {
            bridge.incrementVariable(100065, 1);
            bridge.addWaitFrames(12);
            int actorId = bridge.firstPartyMemberId();
            return bridge.battler(actorId, bridge.actorDisplayName(actorId), true);
        }
        if ("pbBaseType".equals(functionName) || "pbCalcType".equals(functionName)) {
            return RgssRubyValue.symbol("NORMAL");
        }
        if ("pbConsumeItem".equals(functionName)) {
            bridge.incrementVariable(100075, 1);
            return RgssRubyValue.TRUE;
        }
        if ("pbContactMove".equals(functionName) || "pbHeldItemTriggered".equals(functionName)) {
            return RgssRubyValue.FALSE;
        }
        if ("pbFindBattler".equals(functionName)) {
            // The first argument is read as an actor id, with the first party member's id as the
            // asInt default. An id of zero or below, or one the bridge does not report as a party
            // member, yields the opponent battler instead.
            int actorId = arguments.isEmpty() ? bridge.firstPartyMemberId() : arguments.get(0).asInt(bridge.firstPartyMemberId());
            if (actorId > 0 && bridge.partyMemberExists(actorId)) {
                return bridge.battler(actorId, bridge.actorDisplayName(actorId), true);
            }
            return bridge.battler(0, "Opponent", false);
        }
        if ("pbFixedDamage".equals(functionName)) {
            // The first argument is the damage, floored at 1: an argument of 40 gives 40, while 0
            // or no argument gives 1.
            return RgssRubyValue.number(Math.max(1, arguments.isEmpty() ? 1 : arguments.get(0).asInt(1)));
        }
        if ("pbOpposingTeam".equals(functionName)) {
            return RgssRubyValue.array(List.of(bridge.battler(0, "Opponent", false)));
        }
        // Only names matched by none of the branches above reach here, and they get true.
        return RgssRubyValue.TRUE;
    }

    public interface Bridge {
        void incrementVariable(int variableId, int amount);

        void setVariable(int variableId, int value);

        void setLastAction(String value);

        void addWaitFrames(int waitFrames);

        int firstPartyMemberId();

        int partyLevel(int actorId);

        String actorDisplayName(int actorId);

        boolean partyMemberExists(int actorId);

        RgssRubyValue battler(int index, String name, boolean owned);
    }
}
