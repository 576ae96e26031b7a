/*
 * Declares the host-facing surface that handles named Ruby helper calls for the RGSS runtime. The
 * outer interface pairs sixteen name predicates with handler methods that take the called name and
 * its argument values and return an RgssRubyValue, and it adds direct entry points for battles,
 * scenes, party and bag changes. Bridges bundles fifteen narrow bridge interfaces, each listing
 * only the host operations one helper group uses. Many bridges repeat the same method signatures,
 * so one host class can implement several of them with a single method each.
 */
package core.rpgmaker.backends.rgss.runtime.profile;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Only startLoadScreen declares IOException, so every other handler must report failures without a
 * checked exception.
 */
public interface RgssRubyCompatibilityHandlers {
    /**
     * Each predicate answers for one helper group and takes only the name, so a caller can test
     * names before building an argument list.
     */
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

    /**
     * Each handler takes the same name the matching predicate accepted, so one handler method can
     * serve many helper names.
     */
    RgssRubyValue visualHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue mapHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue dependencyHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue challengeHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue storageHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue runtimeStateHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue conditionHelper(String name, List<RgssRubyValue> args);

    /**
     * fieldHelper takes no argument list, unlike the router's Bridge.fieldHelper, so any arguments
     * given to a field helper have no parameter to reach here.
     */
    RgssRubyValue fieldHelper(String name);

    RgssRubyValue flowStateHelper(String name, List<RgssRubyValue> args);

    /**
     * trainerFlow, encounter, textEntry and bagMutation have no matching is-predicate in this
     * interface.
     */
    RgssRubyValue trainerFlow(String name, List<RgssRubyValue> args);

    RgssRubyValue encounter(List<RgssRubyValue> args);

    /**
     * partyArray() and player() match BattleSideBridge's signatures exactly, so one class
     * implementing both interfaces satisfies each with a single method.
     */
    RgssRubyValue partyArray();

    RgssRubyValue player();

    /**
     * mysteryGiftHelper takes only the name, while the router's Bridge version also takes
     * arguments.
     */
    RgssRubyValue mysteryGiftHelper(String name);

    RgssRubyValue battleFlowHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue battleMoveHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue battlePartyHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue battleSideHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue battleStatHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue bitmapHelper(String name, List<RgssRubyValue> args);

    RgssRubyValue textEntry(String name, List<RgssRubyValue> args);

    /**
     * One method covers both directions of a bag change, with the adding flag choosing between
     * them.
     */
    RgssRubyValue bagMutation(boolean adding, List<RgssRubyValue> args);

    /**
     * This has the same parameter types as battler on the bridges below, where the boolean is
     * named ally rather than owned.
     */
    RgssRubyValue battler(int actorId, String name, boolean owned);

    /**
     * Same signature as BattleSideBridge.side, so one implementation can serve both declarations.
     */
    RgssRubyValue side(String sideName, boolean ownSide);

    RgssRubyValue partyStartScene();

    RgssRubyValue partyScreen();

    /**
     * Unlike startBattle on BattleFlowBridge and SceneFlowBridge, which take a label and a trainer
     * flag, this one takes the raw script arguments, a scene name and a variable id.
     */
    RgssRubyValue startBattle(List<RgssRubyValue> args, String sceneName, int counterVariableId);

    /**
     * Pairs with SceneFlowBridge.loadStartMap and runAutomaticMapEvents, the bridge methods that
     * also declare IOException.
     */
    RgssRubyValue startLoadScreen() throws IOException;

    /**
     * Immutable holder that lets the bridges be passed around as one value; its fields are public
     * and final, so they are read directly and never reassigned.
     */
    final class Bridges {
        public final VisualBitmapBridge visualBitmapBridge;
        public final MapBridge mapBridge;
        public final BattleFlowBridge battleFlowBridge;
        public final FieldFlowBridge fieldFlowBridge;
        public final BattleObjectBridge battleObjectBridge;
        public final BattleMoveBridge battleMoveBridge;
        public final BattlePartyBridge battlePartyBridge;
        public final BattleSideBridge battleSideBridge;
        public final BattleStatBridge battleStatBridge;
        public final ConditionBridge conditionBridge;
        public final BagBridge bagBridge;
        public final StorageBridge storageBridge;
        public final RuntimeStateBridge runtimeStateBridge;
        public final TextEntryBridge textEntryBridge;
        public final SceneFlowBridge sceneFlowBridge;

        /**
         * Every parameter has a distinct type, so passing bridges in the wrong order fails to
         * compile; no argument is checked, so a null bridge is stored as given.
         */
        public Bridges(VisualBitmapBridge visualBitmapBridge,
                       MapBridge mapBridge,
                       BattleFlowBridge battleFlowBridge,
                       FieldFlowBridge fieldFlowBridge,
                       BattleObjectBridge battleObjectBridge,
                       BattleMoveBridge battleMoveBridge,
                       BattlePartyBridge battlePartyBridge,
                       BattleSideBridge battleSideBridge,
                       BattleStatBridge battleStatBridge,
                       ConditionBridge conditionBridge,
                       BagBridge bagBridge,
                       StorageBridge storageBridge,
                       RuntimeStateBridge runtimeStateBridge,
                       TextEntryBridge textEntryBridge,
                       SceneFlowBridge sceneFlowBridge) {
            this.visualBitmapBridge = visualBitmapBridge;
            this.mapBridge = mapBridge;
            this.battleFlowBridge = battleFlowBridge;
            this.fieldFlowBridge = fieldFlowBridge;
            this.battleObjectBridge = battleObjectBridge;
            this.battleMoveBridge = battleMoveBridge;
            this.battlePartyBridge = battlePartyBridge;
            this.battleSideBridge = battleSideBridge;
            this.battleStatBridge = battleStatBridge;
            this.conditionBridge = conditionBridge;
            this.bagBridge = bagBridge;
            this.storageBridge = storageBridge;
            this.runtimeStateBridge = runtimeStateBridge;
            this.textEntryBridge = textEntryBridge;
            this.sceneFlowBridge = sceneFlowBridge;
        }
    }

    /**
     * setLastAction, addWaitFrames and incrementVariable recur across most bridges with identical
     * signatures, so one host method can satisfy all of them.
     */
    interface VisualBitmapBridge {
        String lastMessage();

        void setLastMessage(String message);

        String normalizeMessageText(String text);

        void addWaitFrames(int frames);

        void setLastAction(String action);

        void incrementVariable(int id, int amount);
    }

    /**
     * mapInfosHash and mapInterpreter return RgssRubyValue, while the other map reads return plain
     * Java ints and strings.
     */
    interface MapBridge {
        int currentMapId();

        String currentMapName();

        String playerCharacterName();

        RgssRubyValue mapInfosHash();

        String mapName(int mapId);

        RgssRubyValue mapInterpreter();

        void centerCameraOnPlayer();

        void centerCameraOnEvent(int eventId);

        /**
         * Takes relative offsets, while the two methods above take no coordinates at all.
         */
        void moveCameraBy(int dx, int dy);

        void setLastAction(String action);

        void addWaitFrames(int frames);

        void incrementVariable(int id, int amount);
    }

    /**
     * battleLabel and battleTrainer return the same two kinds of value that startBattle takes.
     */
    interface BattleFlowBridge {
        void startBattle(String label, boolean trainer);

        String battleLabel();

        boolean battleTrainer();

        void setLastMessage(String message);

        void setLastAction(String action);

        void setSwitch(int id, boolean on);

        void setVariable(int id, int value);

        void incrementVariable(int id, int amount);

        /**
         * Reads a variable under the name variableValue; other bridges declare variable(int)
         * instead, so a host implementing both needs both methods.
         */
        int variableValue(int id);

        int currentMapId();

        void addWaitFrames(int frames);

        void setRubyActiveScene(String sceneName);
    }

    /**
     * selectedMenuIndex and setSelectedMenuIndex form a getter and setter pair over one index.
     */
    interface FieldFlowBridge {
        int selectedMenuIndex();

        void setSelectedMenuIndex(int index);

        int currentMapId();

        int variableValue(int id);

        void setVariable(int id, int value);

        void setSwitch(int id, boolean on);

        void incrementVariable(int id, int amount);

        void closeMenu();

        void addWaitFrames(int frames);

        void setLastAction(String action);
    }

    /**
     * ensurePartyStats is the only method here that returns nothing; the rest are reads, and there
     * is no setLastAction.
     */
    interface BattleObjectBridge {
        int playerActorId();

        String playerCharacterName();

        String playerName();

        int partySize();

        boolean isPartyMember(int partyIndex);

        /**
         * Party reads take a position in the party, while actorDisplayName takes an actor id; the
         * two numbers are not interchangeable.
         */
        int partyLevel(int partyIndex);

        int partyHp(int partyIndex);

        int partyMaxHp(int partyIndex);

        String partyStatus(int partyIndex);

        Iterable<Integer> partyMemberIds();

        void ensurePartyStats(int partyIndex);

        String actorDisplayName(int actorId);

        int battleEnemyHp();

        int battleEnemyMaxHp();
    }

    /**
     * Mixes id-based calls such as battler and actorDisplayName with index-based ones such as
     * partyLevel and partyMemberExists.
     */
    interface BattleMoveBridge {
        int firstPartyMemberId();

        void setLastAction(String action);

        void incrementVariable(int id, int amount);

        void addWaitFrames(int frames);

        void setVariable(int id, int value);

        String actorDisplayName(int actorId);

        int partyLevel(int partyIndex);

        boolean partyMemberExists(int partyIndex);

        RgssRubyValue battler(int actorId, String name, boolean ally);
    }

    interface BattlePartyBridge {
        void setLastAction(String action);

        /**
         * The ForScript methods return an int result rather than an RgssRubyValue, leaving the
         * wrapping to the caller.
         */
        int learnPartyMoveForScript(String moveName);

        int firstInventoryItemId();

        int firstPartyMemberId();

        int chooseInventoryItemForScript(int variableId, List<String> itemNames, String prompt);

        int choosePartyMemberForScript(int startIndex, boolean requireAble, String prompt);

        int choosePartyMoveForScript(int actorId, String prompt);

        /**
         * Unlike faintPartyMember, curePartyStatus and healPartyMember, this party change returns
         * an int.
         */
        int reducePartyHp(int partyIndex, int amount);

        void faintPartyMember(int partyIndex);

        void curePartyStatus(int partyIndex);

        void healPartyMember(int partyIndex);

        void setSwitch(int id, boolean on);

        void incrementVariable(int id, int amount);

        void addWaitFrames(int frames);

        int ablePartyCount();

        void ensurePartyStats(int partyIndex);
    }

    interface BattleSideBridge {
        int firstPartyMemberId();

        void setLastAction(String action);

        int partySize();

        RgssRubyValue partyArray();

        RgssRubyValue player();

        RgssRubyValue side(String sideName, boolean ownSide);

        RgssRubyValue battler(int actorId, String name, boolean ally);

        void ensurePartyStats(int partyIndex);
    }

    interface BattleStatBridge {
        void setLastAction(String action);

        int partyHp(int partyIndex);

        /**
         * Returns a map from Integer to Boolean, while other bridges expose membership as
         * isPartyMember or an Iterable of ids.
         */
        Map<Integer, Boolean> partyMembers();

        int firstPartyMemberId();

        void ensurePartyStats(int partyIndex);

        void setVariable(int id, int value);

        int variable(int id);

        /**
         * Together with ConditionBridge.itemId, one of only two bridge methods that take the
         * script's raw argument list.
         */
        void changeBattleStatStage(List<RgssRubyValue> args, int direction);
    }

    interface ConditionBridge {
        void setLastAction(String action);

        int partySize();

        boolean partyHasSpecies(String speciesName);

        /**
         * BagBridge declares itemId(RgssRubyValue, String); the parameter lists differ, so Java
         * lets one class overload both.
         */
        int itemId(List<RgssRubyValue> args);

        int itemCount(int itemId);

        String partyMemberSymbolName(RgssRubyValue value, String fallbackName);

        void setVariable(int id, int value);

        void incrementVariable(int id, int amount);
    }

    interface BagBridge {
        void setLastAction(String action);

        int itemId(RgssRubyValue value, String itemName);

        void rememberItemName(int itemId, String itemName);

        int itemCount(int itemId);

        void changeItemCount(int itemId, int delta);

        /**
         * Converts one script value to an int, given a fallback int alongside it.
         */
        int rubyInt(RgssRubyValue value, int fallback);

        int variable(int id);

        String itemName(RgssRubyValue value);

        void setVariable(int id, int value);
    }

    interface StorageBridge {
        void setLastAction(String action);

        int variable(int id);

        void setVariable(int id, int value);

        void incrementVariable(int id, int amount);

        void openPartyMenu();

        String partySummary();

        void addWaitFrames(int frames);

        int firstPartyMemberId();

        /**
         * Renaming takes a party index, while addPartyMember takes an actor id, such as one from
         * nextPartyActorId.
         */
        void renamePartyMember(int partyIndex, String name);

        RgssRubyValue battler(int actorId, String name, boolean ally);

        RgssRubyValue partyArray();

        String partyMemberName(int partyIndex, String fallback);

        int nextPartyActorId();

        void addPartyMember(int actorId, String name);

        void ensurePartyStats(int partyIndex);

        String partyMemberSymbolName(RgssRubyValue value, String fallbackName);

        void setLastMessage(String message);
    }

    interface RuntimeStateBridge {
        void setLastAction(String action);

        int firstPartyMemberId();

        void setVariable(int id, int value);

        int variable(int id);

        int partyHp(int partyIndex);

        void addWaitFrames(int frames);

        void ensurePartyStats(int partyIndex);

        void incrementVariable(int id, int amount);

        void setLastMessage(String message);

        RgssRubyValue battler(int actorId, String name, boolean ally);

        void setSwitch(int id, boolean on);

        /**
         * graphicsFrameCount appears on no other bridge.
         */
        int graphicsFrameCount();

        String playerName();

        Iterable<Integer> partyMemberIds();

        int partySize();

        String actorDisplayName(int actorId);

        boolean partyMemberExists(int partyIndex);

        void addPartyMember(int actorId, String name);

        int nextPartyActorId();

        String normalizeMessageText(String text);
    }

    interface TextEntryBridge {
        String playerName();

        void setTrainerName(String name);

        void setLastAction(String action);

        /**
         * The only choice method here with a required flag; it returns nothing, unlike the
         * int-returning choice methods on BattlePartyBridge.
         */
        void openScriptTextChoice(int variableId, List<String> choices, String prompt, boolean required);

        String normalizeMessageText(String text);

        /**
         * Also declared on SceneFlowBridge with the same signature.
         */
        void syncSceneStateToRuby();
    }

    interface SceneFlowBridge {
        void setLastAction(String action);

        void setLastMessage(String message);

        /**
         * Two of the three bridge methods that declare IOException.
         */
        void loadStartMap() throws IOException;

        void enterMapMode();

        void runAutomaticMapEvents() throws IOException;

        void setSwitch(int id, boolean on);

        void setPlayerToSystemStart();

        void centerCameraOnPlayer();

        void closeMenu();

        int firstPartyMemberId();

        String partySummary();

        void openPartyMenu(boolean startScene);

        /**
         * Named mapId here but currentMapId on MapBridge, BattleFlowBridge and FieldFlowBridge.
         */
        int mapId();

        String battleLabel();

        void startBattle(String label, boolean trainer);

        /**
         * Takes no amount, unlike the two-argument incrementVariable on other bridges; a class
         * implementing both provides two overloads.
         */
        void incrementVariable(int id);

        /**
         * A separate name from addWaitFrames, so a host implementing SceneFlowBridge and another
         * bridge must provide both.
         */
        void waitFramesAtLeast(int frames);

        void setRubyActiveScene(String sceneName);

        void syncSceneStateToRuby();
    }
}
