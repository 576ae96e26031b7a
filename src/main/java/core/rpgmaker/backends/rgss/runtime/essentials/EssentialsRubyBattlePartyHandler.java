/*
 * Handles the Ruby battle-party and trainer-speech helper names. Effects are applied through the
 * bridge to the first party member, and choices are delegated to the bridge's script chooser
 * methods. Each handle call resolves that lead member once, prepares its stats when the id is
 * positive, then dispatches by name. Effect branches change the lead only when it exists, but they
 * still bump their counter and record a trace. isHelper lets callers check a name against the list
 * before dispatching.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class EssentialsRubyBattlePartyHandler {
    /**
     * Every name here has a branch in handle. Names outside this set reach the nil default.
     */
    private static final Set<String> HELPERS = Set.of(
            "pbCanUseItem",
            "pbItemHPHealCheck",
            "pbReduceHP",
            "pbRecoverHP",
            "pbCureStatus",
            "pbFaint",
            "pbChangePokemon",
            "pbChoosePokemon",
            "pbChooseAblePokemon",
            "pbChooseNonEggPokemon",
            "pbAbleNonActiveCount",
            "pbCanChooseNonActive",
            "pbCanChooseMove",
            "pbCanUseMove",
            "pbChooseMove",
            "pbAutoLearnMove",
            "pbLearnMove",
            "pbChooseItemFromList",
            "pbChooseItem",
            "pbStartSpeech",
            "pbForceEndSpeech");

    private final RgssRubyCompatibilityHandlers.BattlePartyBridge bridge;

    public EssentialsRubyBattlePartyHandler(RgssRubyCompatibilityHandlers.BattlePartyBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isHelper(String functionName) {
        return HELPERS.contains(functionName);
    }

    public RgssRubyValue handle(String functionName, List<RgssRubyValue> arguments) {
        // The lead is resolved before dispatch because many branches use it. An id of zero or
        // below means there is no lead, and effect branches then skip the party change.
        int actorId = bridge.firstPartyMemberId();
        if (actorId > 0) {
            bridge.ensurePartyStats(actorId);
        }
        // Both speech helpers queue 12 wait frames, turn switch 67 on and count in variable
        // 100024. Their trace uses the ruby-trainer-flow prefix instead of the party prefix.
        if ("pbStartSpeech".equals(functionName) || "pbForceEndSpeech".equals(functionName)) {
            bridge.addWaitFrames(12);
            bridge.setSwitch(67, true);
            bridge.incrementVariable(100024, 1);
            bridge.setLastAction("ruby-trainer-flow:" + functionName);
            return RgssRubyValue.TRUE;
        }
        if ("pbRecoverHP".equals(functionName) || "pbItemHPHealCheck".equals(functionName)) {
            if (actorId > 0) {
                bridge.healPartyMember(actorId);
            }
            bridge.incrementVariable(100064, 1);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName);
            return RgssRubyValue.TRUE;
        }
        if ("pbCureStatus".equals(functionName)) {
            if (actorId > 0) {
                bridge.curePartyStatus(actorId);
            }
            bridge.incrementVariable(100064, 1);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName);
            return RgssRubyValue.TRUE;
        }
        if ("pbReduceHP".equals(functionName)) {
            if (actorId > 0) {
                // Damage comes from the first argument, floored at 1: 30 gives 30, while 0, -5 or
                // no argument give 1. The result is the lead's id, which is zero or below when
                // there is no lead.
                int amount = arguments.isEmpty() ? 1 : Math.max(1, arguments.get(0).asInt(1));
                bridge.reducePartyHp(actorId, amount);
            }
            bridge.incrementVariable(100028, 1);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName);
            return RgssRubyValue.number(actorId);
        }
        if ("pbFaint".equals(functionName)) {
            if (actorId > 0) {
                bridge.faintPartyMember(actorId);
            }
            bridge.incrementVariable(100028, 1);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName);
            return RgssRubyValue.TRUE;
        }
        if ("pbAbleNonActiveCount".equals(functionName)) {
            bridge.setLastAction("ruby-battle-party-helper:" + functionName);
            // Counts able members other than the lead: with 3 able members and a lead, 3 - 1 = 2;
            // with none able and a lead, max(0, -1) = 0.
            return RgssRubyValue.number(Math.max(0, bridge.ablePartyCount() - (actorId > 0 ? 1 : 0)));
        }
        if ("pbChangePokemon".equals(functionName)) {
            bridge.incrementVariable(100065, 1);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName);
            // Returns the lead's id, or 0 when there is no lead.
            return RgssRubyValue.number(Math.max(0, actorId));
        }
        if ("pbChoosePokemon".equals(functionName)
                || "pbChooseAblePokemon".equals(functionName)
                || "pbChooseNonEggPokemon".equals(functionName)) {
            int partyIndex = arguments.isEmpty() ? 0 : arguments.get(0).asInt(0);
            // Only pbChoosePokemon allows choosing a member that is not able; the Able and NonEgg
            // variants both pass requireAble true. The chosen id is appended to the trace.
            boolean requireAble = !"pbChoosePokemon".equals(functionName);
            int selectedActorId = bridge.choosePartyMemberForScript(partyIndex, requireAble, functionName);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName + ":" + selectedActorId);
            return RgssRubyValue.number(selectedActorId);
        }
        if ("pbCanUseItem".equals(functionName)
                || "pbCanChooseMove".equals(functionName)
                || "pbCanUseMove".equals(functionName)
                || "pbCanChooseNonActive".equals(functionName)) {
            bridge.setLastAction("ruby-battle-party-helper:" + functionName);
            // All four checks reduce to whether a lead exists.
            return actorId > 0 ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
        }
        if ("pbChooseMove".equals(functionName)) {
            int moveIndex = arguments.isEmpty() ? 0 : arguments.get(0).asInt(0);
            // The second argument's display text names the requested move. It is an empty string
            // when only one argument is given.
            String requestedMove = arguments.size() > 1 ? arguments.get(1).display() : "";
            int selectedMoveId = bridge.choosePartyMoveForScript(moveIndex, requestedMove);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName + ":" + selectedMoveId);
            return RgssRubyValue.number(selectedMoveId);
        }
        if ("pbAutoLearnMove".equals(functionName) || "pbLearnMove".equals(functionName)) {
            String moveName = arguments.isEmpty() ? "" : arguments.get(0).display();
            int selectedMoveId = bridge.learnPartyMoveForScript(moveName);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName + ":" + selectedMoveId);
            // Learning counts as successful only when the bridge returns an id above zero.
            return selectedMoveId > 0 ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
        }
        if ("pbChooseItem".equals(functionName)) {
            bridge.setLastAction("ruby-battle-party-helper:" + functionName);
            return RgssRubyValue.number(bridge.firstInventoryItemId());
        }
        if ("pbChooseItemFromList".equals(functionName)) {
            int listIndex = arguments.isEmpty() ? 0 : arguments.get(0).asInt(0);
            List<String> names = new ArrayList<>();
            // Arguments after the first are the candidate names. For example, a call with (2, a,
            // b) passes index 2 and the display text of a and b.
            for (int index = 1; index < arguments.size(); index++) {
                names.add(arguments.get(index).display());
            }
            int selectedItemId = bridge.chooseInventoryItemForScript(listIndex, names, functionName);
            bridge.setLastAction("ruby-battle-party-helper:" + functionName + ":" + selectedItemId);
            return RgssRubyValue.number(selectedItemId);
        }
        // Reached only by names without a branch above. The trace still records them.
        bridge.setLastAction("ruby-battle-party-helper:" + functionName);
        return RgssRubyValue.NIL;
    }

    public interface Bridge {
        void incrementVariable(int variableId, int amount);

        void setLastAction(String value);

        void setSwitch(int switchId, boolean value);

        void addWaitFrames(int waitFrames);

        int firstPartyMemberId();

        int ablePartyCount();

        int firstInventoryItemId();

        int choosePartyMemberForScript(int index, boolean requireAble, String helperName);

        int choosePartyMoveForScript(int index, String requestedMove);

        int learnPartyMoveForScript(String moveId);

        int chooseInventoryItemForScript(int index, List<String> names, String helperName);

        void healPartyMember(int actorId);

        void curePartyStatus(int actorId);

        int reducePartyHp(int actorId, int amount);

        void faintPartyMember(int actorId);

        void ensurePartyStats(int actorId);
    }
}
