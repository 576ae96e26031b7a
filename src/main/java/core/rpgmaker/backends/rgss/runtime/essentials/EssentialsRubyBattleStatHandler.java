/*
 * Answers battle-stat and status queries from scripts and forwards stat-stage changes to the
 * bridge. Some answers are fixed and others come from party data. Callers check isHelper against
 * the name set and then call handle, which records the helper name as the last action before
 * branching on the name. Every name in the set has a branch, so NIL comes back only for other
 * names.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EssentialsRubyBattleStatHandler {
    /**
     * The names isHelper accepts; a name added here without a branch in handle would make handle
     * return NIL for it.
     */
    private static final Set<String> HELPERS = Set.of(
            "pbCanRaiseStatStage",
            "pbCanLowerStatStage",
            "pbRaiseStatStage",
            "pbLowerStatStage",
            "pbHasType",
            "pbCheckGlobalAbility",
            "pbOnStartUse",
            "pbChangeForm",
            "pbRaiseStatStageByAbility",
            "pbRaiseStatStageByCause",
            "pbAllFainted",
            "pbCanPoison",
            "pbCanParalyze",
            "pbCanBurn",
            "pbCanConfuse"
    );

    private final RgssRubyCompatibilityHandlers.BattleStatBridge bridge;

    public EssentialsRubyBattleStatHandler(RgssRubyCompatibilityHandlers.BattleStatBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isHelper(String name) {
        return HELPERS.contains(name);
    }

    public RgssRubyValue handle(String name, List<RgssRubyValue> args) {
        bridge.setLastAction("ruby-battle-stat-helper:" + name);
        if ("pbHasType".equals(name)) {
            // With no arguments the type is the empty string, which matches neither form, so the
            // result is FALSE; only NORMAL in any case, with or without a leading colon, gives
            // TRUE, e.g. ":normal" gives TRUE and "FIRE" gives FALSE.
            String type = args.isEmpty() ? "" : args.get(0).display();
            if ("NORMAL".equalsIgnoreCase(type) || ":NORMAL".equalsIgnoreCase(type)) {
                return RgssRubyValue.TRUE;
            }
            return RgssRubyValue.FALSE;
        }
        if ("pbAllFainted".equals(name)) {
            // Only entries mapped to TRUE are checked, and each checked member's stats are ensured
            // before its HP is read; the first with HP above zero gives FALSE, while an empty map
            // or all-zero HP gives TRUE.
            for (var entry : bridge.partyMembers().entrySet()) {
                if (!Boolean.TRUE.equals(entry.getValue())) {
                    continue;
                }
                bridge.ensurePartyStats(entry.getKey());
                if (bridge.partyHp(entry.getKey()) > 0) {
                    return RgssRubyValue.FALSE;
                }
            }
            return RgssRubyValue.TRUE;
        }
        if ("pbCanRaiseStatStage".equals(name) || "pbCanLowerStatStage".equals(name)) {
            // TRUE whenever the bridge reports a first party member id above zero; the stat named
            // in the arguments is not inspected.
            return bridge.firstPartyMemberId() > 0 ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
        }
        if ("pbRaiseStatStage".equals(name)
                || "pbRaiseStatStageByAbility".equals(name)
                || "pbRaiseStatStageByCause".equals(name)) {
            // Raises pass +1 and lowers pass -1 along with the raw script arguments, and both add
            // one to variable 100029, so it counts stage-change calls in either direction.
            bridge.changeBattleStatStage(args, 1);
            bridge.setVariable(100029, bridge.variable(100029) + 1);
            return RgssRubyValue.TRUE;
        }
        if ("pbLowerStatStage".equals(name)) {
            bridge.changeBattleStatStage(args, -1);
            bridge.setVariable(100029, bridge.variable(100029) + 1);
            return RgssRubyValue.TRUE;
        }
        if ("pbCheckGlobalAbility".equals(name) || "pbOnStartUse".equals(name)) {
            return RgssRubyValue.FALSE;
        }
        if ("pbCanPoison".equals(name)
                || "pbCanParalyze".equals(name)
                || "pbCanBurn".equals(name)
                || "pbCanConfuse".equals(name)) {
            return bridge.firstPartyMemberId() > 0 ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
        }
        if ("pbChangeForm".equals(name)) {
            // Form changes are only counted, in variable 100066; no other state is touched and the
            // result is always TRUE.
            bridge.setVariable(100066, bridge.variable(100066) + 1);
            return RgssRubyValue.TRUE;
        }
        return RgssRubyValue.NIL;
    }

    public interface Bridge {
        void setLastAction(String action);

        Map<Integer, Boolean> partyMembers();

        void ensurePartyStats(int monIndex);

        int partyHp(int monIndex);

        int firstPartyMemberId();

        void changeBattleStatStage(List<RgssRubyValue> args, int delta);

        int variable(int id);

        void setVariable(int id, int value);
    }
}
