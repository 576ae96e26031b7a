/*
 * Maps the name of a Ruby call target onto Bridge operations for Essentials scripts. handle tests
 * a fixed set of known method names first, then asks each of the bridge's category predicates in
 * turn. The first match decides, and its bridge result is returned. Null is returned when the
 * target or bridge is null, or when nothing claims the target.
 */
package core.rpgmaker.backends.rgss.runtime.profile;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class PokemonEssentialsRubyRuntimeRouter implements RgssRubyRuntimeRouter {
    @Override
    public RgssRubyValue handle(String target, List<RgssRubyValue> arguments, Bridge bridge) throws IOException {
        if (target == null || bridge == null) {
            return null;
        }
        // Null arguments become an empty list, so no bridge method receives null.
        List<RgssRubyValue> values = arguments == null ? Collections.emptyList() : arguments;
        // Matches the bare name, or any receiver followed by the method, such as
        // "$scene.pbStartLoadScreen".
        if (target.endsWith(".pbStartLoadScreen") || "pbStartLoadScreen".equals(target)) {
            return bridge.startLoadScreen();
        }
        // && binds tighter than ||. Besides the exact name, any target that ends in the method and
        // mentions the class anywhere qualifies, for example
        // "x.PokemonPartyScreen.y.pbStartScene".
        if ("PokemonPartyScreen.pbStartScene".equals(target)
                || target.endsWith(".pbStartScene") && target.contains("PokemonPartyScreen")) {
            return bridge.partyStartScene();
        }
        if ("PokemonPartyScreen.pbPokemonScreen".equals(target)
                || target.endsWith(".pbPokemonScreen") && target.contains("PokemonPartyScreen")) {
            return bridge.partyScreen();
        }
        // Both battle classes share startBattle and differ only in the class label and the numeric
        // constant passed with it.
        if ("PokeBattle_Battle.pbStartBattle".equals(target)
                || target.endsWith(".pbStartBattle") && target.contains("PokeBattle_Battle")) {
            return bridge.startBattle(values, "PokeBattle_Battle", 100100);
        }
        if ("PokeBattle_Scene.pbStartBattle".equals(target)
                || target.endsWith(".pbStartBattle") && target.contains("PokeBattle_Scene")) {
            return bridge.startBattle(values, "PokeBattle_Scene", 100101);
        }
        if ("pbEncounter".equals(target)) {
            return bridge.encounter(values);
        }
        if ("pbTrainerIntro".equals(target) || "pbTrainerEnd".equals(target)) {
            return bridge.trainerFlow(target, values);
        }
        if ("pbTrainerName".equals(target)
                || "pbEnterPlayerName".equals(target)
                || "pbEnterText".equals(target)
                || "pbEnterNPCName".equals(target)) {
            return bridge.textEntry(target, values);
        }
        if ("PokemonBag.add".equals(target) || "PokemonBag.remove".equals(target)) {
            // A single call covers both bag methods: true means add and false means remove.
            return bridge.bagMutation(target.endsWith(".add"), values);
        }
        // The helper predicates are checked in this fixed order, so a target claimed by two of
        // them goes to the earlier one. Reordering these checks changes routing.
        if (bridge.isBitmapHelper(target)) {
            return bridge.bitmapHelper(target, values);
        }
        if (bridge.isMapHelper(target)) {
            return bridge.mapHelper(target, values);
        }
        if (bridge.isVisualHelper(target)) {
            return bridge.visualHelper(target, values);
        }
        if (bridge.isBattlePartyHelper(target)) {
            return bridge.battlePartyHelper(target, values);
        }
        if (bridge.isBattleSideHelper(target)) {
            return bridge.battleSideHelper(target, values);
        }
        if (bridge.isBattleStatHelper(target)) {
            return bridge.battleStatHelper(target, values);
        }
        if (bridge.isConditionHelper(target)) {
            return bridge.conditionHelper(target, values);
        }
        if (bridge.isFlowStateHelper(target)) {
            return bridge.flowStateHelper(target, values);
        }
        if (bridge.isDependencyHelper(target)) {
            return bridge.dependencyHelper(target, values);
        }
        if (bridge.isFieldHelper(target)) {
            return bridge.fieldHelper(target, values);
        }
        if (bridge.isRuntimeStateHelper(target)) {
            return bridge.runtimeStateHelper(target, values);
        }
        if (bridge.isStorageHelper(target)) {
            return bridge.storageHelper(target, values);
        }
        if (bridge.isBattleFlowHelper(target)) {
            return bridge.battleFlowHelper(target, values);
        }
        if (bridge.isChallengeHelper(target)) {
            return bridge.challengeHelper(target, values);
        }
        if (bridge.isMysteryGiftHelper(target)) {
            return bridge.mysteryGiftHelper(target, values);
        }
        if (bridge.isBattleMoveHelper(target)) {
            return bridge.battleMoveHelper(target, values);
        }
        // Null means this router does not handle the target.
        return null;
    }
}
