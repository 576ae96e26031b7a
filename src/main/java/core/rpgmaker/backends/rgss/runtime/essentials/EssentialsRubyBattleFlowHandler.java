/*
 * Emulates Essentials battle, challenge and mystery-gift helpers for the Ruby layer. Callers test
 * an identifier with one of the three is-methods and then call the matching helper. Each helper
 * first bumps its own call-counter variable. It then updates switches, variables, the battle
 * state, the scene or the message through the bridge, and logs a last action. Battles start
 * through startBattle and set the active scene to PokeBattle_Battle, so later Ruby code sees the
 * battle scene.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EssentialsRubyBattleFlowHandler {
    private static final Set<String> BATTLE_FLOW = Set.of(
            "pbTrainerBattle",
            "pbWildBattle",
            "pbPlayLastBattle");
    /**
     * pbBattleChallenge has no case of its own in challengeHelper and takes the default battle
     * branch.
     */
    private static final Set<String> CHALLENGE = Set.of(
            "pbBugContestState",
            "pbSafariState",
            "pbBattleChallenge",
            "pbSetContestMap",
            "pbSetJudgingPoint",
            "pbStartJudging",
            "pbSetReception",
            "pbAddWin");
    private static final Set<String> MYSTERY_GIFT = Set.of(
            "pbNextMysteryGiftID",
            "pbReceiveMysteryGift");
    private final RgssRubyCompatibilityHandlers.BattleFlowBridge bridge;

    public EssentialsRubyBattleFlowHandler(RgssRubyCompatibilityHandlers.BattleFlowBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isBattleFlowHelper(String identifier) {
        return BATTLE_FLOW.contains(identifier);
    }

    public boolean isChallengeHelper(String identifier) {
        return CHALLENGE.contains(identifier);
    }

    public boolean isMysteryGiftHelper(String identifier) {
        return MYSTERY_GIFT.contains(identifier);
    }

    /**
     * Every call counts in variable 100107, and a replay through pbPlayLastBattle also counts in
     * 100108. Only pbWildBattle starts a non-trainer battle, unless a replay's stored trainer flag
     * says otherwise.
     */
    public RgssRubyValue battleFlowHelper(String methodName, List<RgssRubyValue> args) {
        bridge.incrementVariable(100107, 1);
        boolean trainer = !"pbWildBattle".equals(methodName);
        String label;
        if ("pbPlayLastBattle".equals(methodName)) {
            label = bridge.battleLabel();
            if (label == null || label.isBlank()) {
                label = bridge.battleTrainer() ? "Trainer" : "Wild Pokemon";
            }
            // A replay takes both its label and its trainer flag from the battle state the bridge
            // already holds, ignoring args.
            trainer = bridge.battleTrainer();
            bridge.incrementVariable(100108, 1);
        } else {
            label = args.isEmpty() ? (trainer ? "Trainer" : "Wild Pokemon") : args.get(0).display();
            if (args.size() > 1 && "pbWildBattle".equals(methodName)) {
                // For a wild battle the second argument is a level floored at 1, so a first
                // argument shown as "X" with level 0 gives "X Lv.1".
                label += " Lv." + Math.max(1, args.get(1).asInt(1));
            }
        }
        // Catches labels that come back blank or as the Ruby text "nil" from display().
        if (label == null || label.isBlank() || "nil".equals(label)) {
            label = trainer ? "Trainer" : "Wild Pokemon";
        }
        bridge.startBattle(label, trainer);
        bridge.setRubyActiveScene("PokeBattle_Battle");
        // Logs the bridge's stored label rather than the local one, so the record shows what
        // startBattle kept.
        bridge.setLastAction("ruby-battle-flow:" + methodName + ":" + bridge.battleLabel());
        return RgssRubyValue.TRUE;
    }

    public RgssRubyValue challengeHelper(String methodName, List<RgssRubyValue> args) {
        bridge.incrementVariable(100102, 1);
        // A null name falls through to the generic battle challenge
        return switch (methodName == null ? "" : methodName) {
            case "pbBugContestState" -> {
                bridge.setSwitch(100034, true);
                // Raises the variable to at least 1, then reads it back for the score: a stored 0
                // becomes 1, and the returned object has @score 1.
                bridge.setVariable(100034, Math.max(1, bridge.variableValue(100034)));
                bridge.setLastAction("ruby-challenge:bug-contest-state");
                yield RgssRubyValue.object("BugContestState", Map.of(
                        "@active", RgssRubyValue.TRUE,
                        "@score", RgssRubyValue.number(bridge.variableValue(100034))));
            }
            case "pbSafariState" -> {
                bridge.setSwitch(100035, true);
                bridge.setVariable(100035, Math.max(1, bridge.variableValue(100035)));
                bridge.setLastAction("ruby-challenge:safari-state");
                yield RgssRubyValue.object("SafariState", Map.of(
                        "@active", RgssRubyValue.TRUE,
                        "@steps", RgssRubyValue.number(bridge.variableValue(100035))));
            }
            case "pbSetContestMap" -> {
                // With an argument, the current map id is asInt's fallback and the result is
                // floored at 1. With no argument, the current map id is used as it is.
                int mapId = args.isEmpty() ? bridge.currentMapId() : Math.max(1, args.get(0).asInt(bridge.currentMapId()));
                bridge.setVariable(100036, mapId);
                bridge.setLastAction("ruby-challenge:contest-map:" + mapId);
                yield RgssRubyValue.TRUE;
            }
            case "pbSetJudgingPoint" -> {
                // Uses the last argument, not the first, floored at 1.
                int point = args.isEmpty() ? 1 : Math.max(1, args.get(args.size() - 1).asInt(1));
                bridge.setVariable(100037, point);
                bridge.setLastAction("ruby-challenge:judging-point:" + point);
                yield RgssRubyValue.TRUE;
            }
            case "pbSetReception" -> {
                // No argument means reception is open.
                boolean open = args.isEmpty() || args.get(0).truthy();
                bridge.setSwitch(100038, open);
                bridge.setLastAction("ruby-challenge:reception:" + open);
                yield open ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
            }
            case "pbStartJudging" -> {
                // Counts judging rounds: a stored 4 becomes 5, 12 wait frames are added, and the
                // new count is returned.
                bridge.setVariable(100044, Math.max(1, bridge.variableValue(100044) + 1));
                bridge.setLastMessage("Judging completed.");
                bridge.addWaitFrames(12);
                bridge.setLastAction("ruby-challenge:judging");
                yield RgssRubyValue.number(bridge.variableValue(100044));
            }
            case "pbAddWin" -> {
                bridge.incrementVariable(100031, 1);
                bridge.setLastAction("ruby-challenge:add-win:" + bridge.variableValue(100031));
                yield RgssRubyValue.number(bridge.variableValue(100031));
            }
            // Reached by pbBattleChallenge and by any other name. It always starts a trainer
            // battle, which is also counted in 100103.
            default -> {
                String label = args.isEmpty() ? "Battle challenge" : args.get(0).display();
                if (label == null || label.isBlank() || "nil".equals(label)) {
                    label = "Battle challenge";
                }
                bridge.startBattle(label, true);
                bridge.incrementVariable(100103, 1);
                bridge.setRubyActiveScene("PokeBattle_Battle");
                bridge.setLastAction("ruby-challenge:battle:" + bridge.battleLabel());
                yield RgssRubyValue.TRUE;
            }
        };
    }

    /**
     * Never delivers a gift. pbNextMysteryGiftID resets variable 100191 and returns 0. Any other
     * name logs a failed receive, counts it in 100192 and returns FALSE.
     */
    public RgssRubyValue mysteryGiftHelper(String methodName) {
        bridge.incrementVariable(100190, 1);
        if ("pbNextMysteryGiftID".equals(methodName)) {
            bridge.setVariable(100191, 0);
            bridge.setLastAction("ruby-mystery-gift:next-id:none");
            return RgssRubyValue.number(0);
        }
        bridge.setLastMessage("No mystery gift available.");
        bridge.incrementVariable(100192, 1);
        bridge.setLastAction("ruby-mystery-gift:receive:none");
        return RgssRubyValue.FALSE;
    }

    public interface Bridge {
        int variableValue(int variableId);

        void incrementVariable(int variableId, int delta);

        void setVariable(int variableId, int value);

        void setSwitch(int switchId, boolean value);

        int currentMapId();

        String battleLabel();

        boolean battleTrainer();

        void startBattle(String label, boolean trainer);

        void setRubyActiveScene(String sceneName);

        void setLastMessage(String message);

        void setLastAction(String action);

        void addWaitFrames(int frames);
    }
}
