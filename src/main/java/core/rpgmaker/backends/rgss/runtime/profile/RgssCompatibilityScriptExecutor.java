/*
 * Sets the contract for a profile-supplied runner of event script text. execute receives the
 * event, the whole script and a callback for running single statements. The Bridge is the set of
 * operations the executor uses to read and change game state, open menus and choices, move the
 * camera and queue audio. A profile passes the bridge in when it creates the executor, as
 * PokemonEssentialsProfile.createScriptExecutor does, so the same bridge serves every execute call
 * on that executor.
 */
package core.rpgmaker.backends.rgss.runtime.profile;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;
import core.rpgmaker.backends.rgss.data.RgssColorToneSummary;
import core.rpgmaker.backends.rgss.data.RgssEventSummary;
import core.rpgmaker.backends.rgss.runtime.RgssAudioCommand;

import java.util.List;
import java.util.function.BiConsumer;

public interface RgssCompatibilityScriptExecutor {
    /**
     * statementExecutor is handed the event and a statement, for the executor to run each split
     * statement through the full dispatch.
     */
    void execute(RgssEventSummary event, String script, BiConsumer<RgssEventSummary, String> statementExecutor);

    /**
     * Every game effect the executor has goes through these methods. Some take variable ids, such
     * as the choice and selection methods, and these return or store their outcome through the
     * given variable or the int result.
     */
    interface Bridge {
        boolean isBlockingInteractionOpen();

        String normalizeMessageText(String text);

        String lastAction();

        void setLastAction(String action);

        int mapId();

        int playerX();

        int playerY();

        int playerDirection();

        /**
         * Wait frames are added to the current wait rather than replacing it, as the name
         * addWaitFrames states.
         */
        void addWaitFrames(int waitFrames);

        void openShop(List<String> goods);

        void openPc(String action);

        void healParty(String reason);

        String firstPartyMemberName();

        void setLastBattleResult(int result);

        void setLastMessage(String message);

        void startBattle(String label, boolean trainerBattle);

        void changeGold(int delta);

        void changeItem(int itemId, int delta);

        void removeTextVariable(int variableId);

        void rememberItemName(int itemId, String name);

        void setPlayerName(String name);

        void setActorName(int actorId, String name);

        void setVariable(int variableId, int value);

        void setTextVariable(int variableId, String value);

        int variableValue(int variableId);

        int playerActorId();

        void applyPartyStatus(String code);

        void setSwitch(int switchId, boolean value);

        void changePlayer(int actorId);

        void setCompanion(boolean active, String companionName);

        void addPartyMember(int actorId, String partyName);

        int chooseInventoryItem(int variableId, List<String> itemSymbols, String message);

        void setSelfSwitch(int mapId, int eventId, String switchName, boolean value);

        void startFade(int fade, int frames);

        void startTone(RgssColorToneSummary tone, int frames);

        /**
         * Unlike most mutators here, transfer reports its outcome as a boolean.
         */
        boolean transfer(int targetMap, int x, int y, int direction);

        void panCameraBy(int dx, int dy);

        void queueAudio(RgssAudioCommand.Kind command, RgssAudioFileSummary audio);

        String playerName();

        int learnPartyMove(String moveName);

        /**
         * The event is passed with the raw payload, so the bridge can apply the move route to that
         * event.
         */
        boolean applyScriptMoveRoute(RgssEventSummary event, String payload);

        void eraseEvent(int eventId);

        void centerCameraOnPlayer();

        void moveCameraToEvent(int eventId);

        /**
         * Unlike setSelfSwitch, which takes map and event ids, this is keyed by the event object
         * and a switch name.
         */
        void setTempSwitch(RgssEventSummary event, String switchName, boolean on);

        int itemCount(int itemId);

        int firstPartyMemberId();

        int firstInventoryItemId();

        void openScriptChoice(int variableId, List<String> choices, int cancelChoiceIndex, String message);

        void openScriptTextChoice(int variableId, List<String> options, String prompt, boolean playerName);

        int choosePartyMove(int actorId, String label);

        int choosePartyMember(int variableId, boolean ableOnly, String message);
    }
}
