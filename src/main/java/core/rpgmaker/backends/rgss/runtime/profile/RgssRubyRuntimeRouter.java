/*
 * Declares a router with one entry point, handle, which takes a called name, its argument values
 * and a Bridge, and may throw IOException. Its Bridge repeats the sixteen name predicates and most
 * handler methods of RgssRubyCompatibilityHandlers, but it has no partyArray, player, battler or
 * side. Both its fieldHelper and its mysteryGiftHelper also take the argument list.
 */
package core.rpgmaker.backends.rgss.runtime.profile;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;

import java.io.IOException;
import java.util.List;

/**
 * Because the bridge comes with every handle call, an implementation needs no bridge at
 * construction time.
 */
public interface RgssRubyRuntimeRouter {
    /**
     * The only method here that can throw IOException, which startLoadScreen on the bridge also
     * declares.
     */
    RgssRubyValue handle(String name, List<RgssRubyValue> args, Bridge bridge) throws IOException;

    interface Bridge {
        boolean isVisualHelper(String name);
        boolean isMapHelper(String name);
        boolean isDependencyHelper(String name);
        boolean isChallengeHelper(String name);
        boolean isStorageHelper(String name);
        boolean isRuntimeStateHelper(String name);
        boolean isConditionHelper(String name);
        boolean isFieldHelper(String name);
        boolean isFlowStateHelper(String name);
        boolean isMysteryGiftHelper(String name);
        boolean isBattleFlowHelper(String name);
        boolean isBattleMoveHelper(String name);
        boolean isBattlePartyHelper(String name);
        boolean isBattleSideHelper(String name);
        boolean isBattleStatHelper(String name);
        boolean isBitmapHelper(String name);
        RgssRubyValue visualHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue mapHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue dependencyHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue challengeHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue runtimeStateHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue bitmapHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue conditionHelper(String name, List<RgssRubyValue> args);
        /**
         * Takes arguments, while RgssRubyCompatibilityHandlers.fieldHelper takes only the name.
         */
        RgssRubyValue fieldHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue flowStateHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue trainerFlow(String name, List<RgssRubyValue> args);
        RgssRubyValue textEntry(String name, List<RgssRubyValue> args);
        RgssRubyValue encounter(List<RgssRubyValue> args);
        RgssRubyValue partyStartScene();
        RgssRubyValue partyScreen();
        RgssRubyValue startBattle(List<RgssRubyValue> args, String sceneName, int counterVariableId);
        RgssRubyValue startLoadScreen() throws IOException;
        RgssRubyValue storageHelper(String name, List<RgssRubyValue> args);
        /**
         * Takes arguments, while the handlers interface's mysteryGiftHelper takes only the name.
         */
        RgssRubyValue mysteryGiftHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue bagMutation(boolean adding, List<RgssRubyValue> args);
        RgssRubyValue battleFlowHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue battleSideHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue battleMoveHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue battlePartyHelper(String name, List<RgssRubyValue> args);
        RgssRubyValue battleStatHelper(String name, List<RgssRubyValue> args);
    }
}
