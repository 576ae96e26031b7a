/*
 * Implements RgssRubyCompatibilityHandlers by forwarding every call unchanged to one of fifteen
 * Essentials handlers, each built once in the constructor around its own bridge. The class keeps
 * no state beyond those final references, so any call order comes from the handlers themselves.
 * For the name-based families, the caller uses an is-method and the matching helper method with
 * the same name. Several handlers serve more than one family: field flow covers flow-state,
 * dependency and field calls; battle flow covers battle-flow, challenge and mystery-gift calls;
 * the visual bitmap handler covers both bitmap and visual calls.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.io.IOException;
import java.util.List;

public final class EssentialsRubyCompatibilityHandlers implements RgssRubyCompatibilityHandlers {
    /**
     * Shared by the bitmap and visual families, which use separate query and dispatch methods on
     * it.
     */
    private final EssentialsRubyVisualBitmapHandler visualBitmapHandler;
    private final EssentialsRubyMapHandler mapHandler;
    private final EssentialsRubyBattleFlowHandler battleFlowHandler;
    /**
     * Backs three helper families; its field helpers take no arguments, which is why fieldHelper
     * forwards only the name.
     */
    private final EssentialsRubyFieldFlowHandler fieldFlowHandler;
    /**
     * Builds the script-visible player, party array, side and battler objects rather than handling
     * named helpers.
     */
    private final EssentialsRubyBattleObjectFactory battleObjects;
    private final EssentialsRubyBattleMoveHandler battleMoveHandler;
    private final EssentialsRubyBattlePartyHandler battlePartyHandler;
    private final EssentialsRubyBattleSideHandler battleSideHandler;
    private final EssentialsRubyBattleStatHandler battleStatHandler;
    private final EssentialsRubyConditionHandler conditionHandler;
    private final EssentialsRubyBagHandler bagHandler;
    private final EssentialsRubyStorageHandler storageHandler;
    private final EssentialsRubyRuntimeStateHandler runtimeStateHandler;
    private final EssentialsRubyTextEntryHandler textEntryHandler;
    private final EssentialsRubySceneFlowHandler sceneFlowHandler;

    /**
     * Each handler receives only the bridge from the matching field of bridges, so it can reach
     * only what that bridge exposes; a null bridges argument fails here on the first field read.
     */
    public EssentialsRubyCompatibilityHandlers(Bridges bridges) {
        this.visualBitmapHandler = new EssentialsRubyVisualBitmapHandler(bridges.visualBitmapBridge);
        this.mapHandler = new EssentialsRubyMapHandler(bridges.mapBridge);
        this.battleFlowHandler = new EssentialsRubyBattleFlowHandler(bridges.battleFlowBridge);
        this.fieldFlowHandler = new EssentialsRubyFieldFlowHandler(bridges.fieldFlowBridge);
        this.battleObjects = new EssentialsRubyBattleObjectFactory(bridges.battleObjectBridge);
        this.battleMoveHandler = new EssentialsRubyBattleMoveHandler(bridges.battleMoveBridge);
        this.battlePartyHandler = new EssentialsRubyBattlePartyHandler(bridges.battlePartyBridge);
        this.battleSideHandler = new EssentialsRubyBattleSideHandler(bridges.battleSideBridge);
        this.battleStatHandler = new EssentialsRubyBattleStatHandler(bridges.battleStatBridge);
        this.conditionHandler = new EssentialsRubyConditionHandler(bridges.conditionBridge);
        this.bagHandler = new EssentialsRubyBagHandler(bridges.bagBridge);
        this.storageHandler = new EssentialsRubyStorageHandler(bridges.storageBridge);
        this.runtimeStateHandler = new EssentialsRubyRuntimeStateHandler(bridges.runtimeStateBridge);
        this.textEntryHandler = new EssentialsRubyTextEntryHandler(bridges.textEntryBridge);
        this.sceneFlowHandler = new EssentialsRubySceneFlowHandler(bridges.sceneFlowBridge);
    }

    @Override
    public RgssRubyValue startLoadScreen() throws IOException {
        return sceneFlowHandler.startLoadScreen();
    }

    @Override
    public RgssRubyValue partyStartScene() {
        return sceneFlowHandler.partyStartScene();
    }

    @Override
    public RgssRubyValue partyScreen() {
        return sceneFlowHandler.partyScreen();
    }

    /**
     * sceneName and counterVariableId are passed through unchanged. Scene flow also handles the
     * load screen, the party screen, encounters and trainer flow.
     */
    @Override
    public RgssRubyValue startBattle(List<RgssRubyValue> args, String sceneName, int counterVariableId) {
        return sceneFlowHandler.startBattle(args, sceneName, counterVariableId);
    }

    @Override
    public RgssRubyValue encounter(List<RgssRubyValue> args) {
        return sceneFlowHandler.encounter(args);
    }

    @Override
    public RgssRubyValue trainerFlow(String helper, List<RgssRubyValue> args) {
        return sceneFlowHandler.trainerFlow(helper, args);
    }

    @Override
    public RgssRubyValue textEntry(String helper, List<RgssRubyValue> args) {
        // Unlike the paired families, text entry has no is-method in this class; the helper name
        // goes straight to the handler.
        return textEntryHandler.handle(helper, args);
    }

    /**
     * adding is forwarded as given. The bag handler is dispatched directly, with no
     * is-helper check and no helper name.
     */
    @Override
    public RgssRubyValue bagMutation(boolean adding, List<RgssRubyValue> args) {
        return bagHandler.handle(adding, args);
    }

    @Override
    public boolean isBitmapHelper(String helper) {
        return visualBitmapHandler.isBitmapHelper(helper);
    }

    @Override
    public RgssRubyValue bitmapHelper(String helper, List<RgssRubyValue> args) {
        return visualBitmapHandler.handleBitmap(helper, args);
    }

    @Override
    public boolean isMapHelper(String helper) {
        return mapHandler.isHelper(helper);
    }

    @Override
    public RgssRubyValue mapHelper(String helper, List<RgssRubyValue> args) {
        return mapHandler.handle(helper, args);
    }

    @Override
    public boolean isVisualHelper(String helper) {
        return visualBitmapHandler.isVisualHelper(helper);
    }

    @Override
    public RgssRubyValue visualHelper(String helper, List<RgssRubyValue> args) {
        return visualBitmapHandler.handleVisual(helper, args);
    }

    @Override
    public boolean isBattlePartyHelper(String helper) {
        return battlePartyHandler.isHelper(helper);
    }

    @Override
    public RgssRubyValue battlePartyHelper(String helper, List<RgssRubyValue> args) {
        return battlePartyHandler.handle(helper, args);
    }

    @Override
    public boolean isBattleSideHelper(String helper) {
        return battleSideHandler.isHelper(helper);
    }

    @Override
    public RgssRubyValue battleSideHelper(String helper, List<RgssRubyValue> args) {
        return battleSideHandler.handle(helper, args);
    }

    @Override
    public boolean isBattleStatHelper(String helper) {
        return battleStatHandler.isHelper(helper);
    }

    @Override
    public RgssRubyValue battleStatHelper(String helper, List<RgssRubyValue> args) {
        // Reaches EssentialsRubyBattleStatHandler.handle, which records the helper as the last
        // action before it chooses a result.
        return battleStatHandler.handle(helper, args);
    }

    @Override
    public boolean isConditionHelper(String helper) {
        return conditionHandler.isHelper(helper);
    }

    @Override
    public RgssRubyValue conditionHelper(String helper, List<RgssRubyValue> args) {
        // The condition handler counts every call in a variable before dispatching, so even an
        // unknown name changes state.
        return conditionHandler.handle(helper, args);
    }

    @Override
    public boolean isFlowStateHelper(String helper) {
        // Flow-state, dependency and field checks read three sets in the same handler; the sets
        // share no names, so at most one of these three is-methods is true for a given name.
        return fieldFlowHandler.isFlowStateHelper(helper);
    }

    @Override
    public RgssRubyValue flowStateHelper(String helper, List<RgssRubyValue> args) {
        return fieldFlowHandler.flowStateHelper(helper, args);
    }

    @Override
    public boolean isDependencyHelper(String helper) {
        return fieldFlowHandler.isDependencyHelper(helper);
    }

    @Override
    public RgssRubyValue dependencyHelper(String helper, List<RgssRubyValue> args) {
        return fieldFlowHandler.dependencyHelper(helper, args);
    }

    @Override
    public boolean isFieldHelper(String helper) {
        return fieldFlowHandler.isFieldHelper(helper);
    }

    @Override
    public RgssRubyValue fieldHelper(String helper) {
        // Only the helper name is forwarded; the field handler decides everything from the name.
        return fieldFlowHandler.fieldHelper(helper);
    }

    @Override
    public boolean isRuntimeStateHelper(String helper) {
        return runtimeStateHandler.isHelper(helper);
    }

    @Override
    public RgssRubyValue runtimeStateHelper(String helper, List<RgssRubyValue> args) {
        return runtimeStateHandler.handle(helper, args);
    }

    @Override
    public boolean isStorageHelper(String helper) {
        return storageHandler.isHelper(helper);
    }

    @Override
    public RgssRubyValue storageHelper(String helper, List<RgssRubyValue> args) {
        return storageHandler.handle(helper, args);
    }

    @Override
    public boolean isBattleFlowHelper(String helper) {
        // Battle-flow, challenge and mystery-gift calls share one handler; mystery gift, like
        // field helpers, receives no arguments.
        return battleFlowHandler.isBattleFlowHelper(helper);
    }

    @Override
    public RgssRubyValue battleFlowHelper(String helper, List<RgssRubyValue> args) {
        return battleFlowHandler.battleFlowHelper(helper, args);
    }

    @Override
    public boolean isChallengeHelper(String helper) {
        return battleFlowHandler.isChallengeHelper(helper);
    }

    @Override
    public RgssRubyValue challengeHelper(String helper, List<RgssRubyValue> args) {
        return battleFlowHandler.challengeHelper(helper, args);
    }

    @Override
    public boolean isMysteryGiftHelper(String helper) {
        return battleFlowHandler.isMysteryGiftHelper(helper);
    }

    @Override
    public RgssRubyValue mysteryGiftHelper(String helper) {
        return battleFlowHandler.mysteryGiftHelper(helper);
    }

    @Override
    public boolean isBattleMoveHelper(String helper) {
        return battleMoveHandler.isHelper(helper);
    }

    @Override
    public RgssRubyValue battleMoveHelper(String helper, List<RgssRubyValue> args) {
        return battleMoveHandler.handle(helper, args);
    }

    @Override
    public RgssRubyValue player() {
        // The four object methods bypass the name-based families and return whatever the battle
        // object factory builds.
        return battleObjects.player();
    }

    @Override
    public RgssRubyValue partyArray() {
        return battleObjects.partyArray();
    }

    @Override
    public RgssRubyValue side(String sideName, boolean ownSide) {
        // sideName and ownSide pass through unchanged; the factory decides which side object
        // results.
        return battleObjects.side(sideName, ownSide);
    }

    @Override
    public RgssRubyValue battler(int actorId, String name, boolean owned) {
        // actorId, name and owned are forwarded as given to the factory.
        return battleObjects.battler(actorId, name, owned);
    }
}
