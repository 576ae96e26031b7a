/*
 * Turns single lines of event script text into calls on the bridge that set variables, switches,
 * self switches, text variables, messages, choices, fades, audio, battles, shops, party members or
 * wait frames. It matches each statement by substring or regular expression against known call
 * names and assignments. execute is the only public entry point: it splits scripts that hold
 * several statements and passes each piece back through the caller's statementExecutor. A single
 * statement then walks an ordered chain where the first matching branch wins, and the six helper
 * handlers are consulted at fixed points along that chain. Every handled path writes a short tag
 * through setLastAction, which the batch loop reads back to report progress. The fields
 * lastSpecies, lastPokemonId and lastPokemonName carry the most recent species from one call to
 * the next, so the starter, party, trade and pbSet branches depend on what earlier statements
 * stored.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;
import core.rpgmaker.backends.rgss.data.RgssColorToneSummary;
import core.rpgmaker.backends.rgss.data.RgssEventSummary;
import core.rpgmaker.backends.rgss.runtime.RgssAudioCommand;
import core.rpgmaker.backends.rgss.runtime.profile.RgssCompatibilityScriptExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EssentialsScriptExecutor implements RgssCompatibilityScriptExecutor {
    /**
     * Game variable 1 holds the id of the Pokémon a script most recently named, with its species
     * in the matching text variable. pbSet statements that mention pokemon, Pokemon.new
     * assignments and starter choices write this slot, and a pokemon = pbGet(1) statement reads it
     * back into lastPokemonId.
     */
    private static final int TEMP_POKEMON_VARIABLE = 1;
    /**
     * Game variable 3 holds the display name of that Pokémon. Its text slot gets the name and its
     * numeric slot gets the absolute value of the name's hashCode.
     */
    private static final int TEMP_POKEMON_NAME_VARIABLE = 3;

    private final Bridge bridge;
    private final EssentialsPartySelectionHandler partySelection;
    private final EssentialsItemSelectionHandler itemSelection;
    private final EssentialsInventoryMutationHandler inventoryMutation;
    private final EssentialsBattleHelperHandler battleHelper;
    private final EssentialsPresentationHelperHandler presentationHelper;
    private final EssentialsNavigationHelperHandler navigationHelper;
    /**
     * lastSpecies and lastPokemonName change only in rememberPokemon. lastPokemonId also changes
     * in the party-reference and pokemon = pbGet(1) branches, and those leave the other two fields
     * as they were. Party, starter, trade and pbSet branches fall back on these values when a
     * statement names no usable species.
     */
    private String lastSpecies = "BULBASAUR";
    /**
     * Field initializers run in textual order, so lastSpecies must stay declared above this line
     * for pokemonId to receive BULBASAUR rather than null.
     */
    private int lastPokemonId = pokemonId(lastSpecies);
    private String lastPokemonName = lastSpecies;

    /**
     * Every helper handler receives the same bridge, so their writes land in the same game state
     * this class reads and tags. The battle helper instead gets a BattleHelperBridge, which
     * forwards only the methods its own Bridge interface declares.
     */
    public EssentialsScriptExecutor(Bridge bridge) {
        this.bridge = bridge;
        this.partySelection = new EssentialsPartySelectionHandler(bridge);
        this.itemSelection = new EssentialsItemSelectionHandler(bridge);
        this.inventoryMutation = new EssentialsInventoryMutationHandler(bridge);
        this.battleHelper = new EssentialsBattleHelperHandler(new BattleHelperBridge(bridge));
        this.presentationHelper = new EssentialsPresentationHelperHandler(bridge);
        this.navigationHelper = new EssentialsNavigationHelperHandler(bridge);
    }

    /**
     * Handles one event script. Null, blank and #-prefixed text only record script-comment. After
     * the batch split below, a single statement runs through an ordered list of checks; the first
     * check that claims it does its work and returns. A statement that nothing claims ends with a
     * script-stub tag built from firstMessageLine. Most checks are plain substring tests, so
     * moving a branch changes which handler claims a statement that mentions several call names.
     */
    @Override
    public void execute(RgssEventSummary summary, String script, BiConsumer<RgssEventSummary, String> statementExecutor) {
        String normalized = script == null ? "" : script.trim();
        if (normalized.isEmpty() || normalized.startsWith("#")) {
            bridge.setLastAction("script-comment");
            return;
        }
        // A statement list is split, and each piece goes back through statementExecutor, so every
        // piece gets the full dispatch below. The loop stops as soon as a piece leaves a blocking
        // interaction open and records its progress, for example
        // "script-batch-paused:2/3:script-confirm-choice:pbConfirmMessage". This call does not run
        // the remaining pieces.
        List<String> sequentialStatements = EssentialsScriptUtil.splitSequentialStatements(normalized);
        if (sequentialStatements.size() > 1) {
            String lastAction = "";
            int executed = 0;
            for (String statement : sequentialStatements) {
                statementExecutor.accept(summary, statement);
                // lastAction is read right after each piece runs, so both the pause tag and the
                // final tag name the outcome of the last piece that ran. A three-piece batch that
                // never blocks ends as script-batch:3:<tag of the third piece>.
                lastAction = bridge.lastAction();
                executed++;
                if (bridge.isBlockingInteractionOpen()) {
                    bridge.setLastAction("script-batch-paused:" + executed + "/" + sequentialStatements.size() + ":" + lastAction);
                    return;
                }
            }
            bridge.setLastAction("script-batch:" + sequentialStatements.size() + ":" + lastAction);
            return;
        }
        // The player id is whatever firstInt extracts from the statement, with 0 as its default;
        // pbChangePlayer(2) is tagged script-pbChangePlayer:2.
        if (normalized.startsWith("pbChangePlayer")) {
            int playerId = EssentialsScriptUtil.firstInt(normalized, 0);
            bridge.changePlayer(playerId);
            bridge.setLastAction("script-pbChangePlayer:" + playerId);
            return;
        }
        // A quoted name is written both as the player name and as the name of the player's actor,
        // so the two stay equal. With no non-blank quoted text, a text choice offering three fixed
        // names opens for variable 0 and the name is left unchanged for now.
        if (normalized.startsWith("pbTrainerName") || normalized.startsWith("pbEnterPlayerName")) {
            String playerName = EssentialsScriptUtil.firstQuotedString(normalized);
            if (!playerName.isBlank()) {
                bridge.setPlayerName(playerName);
                bridge.setActorName(bridge.playerActorId(), playerName);
                bridge.setLastAction("script-pbTrainerName:" + bridge.playerName());
            } else {
                bridge.openScriptTextChoice(0, List.of("Player", "Rowan", "Ellis"), "Choose your name.", true);
                bridge.setLastAction("script-player-name-choice");
            }
            return;
        }
        // Runs early because several of its patterns would otherwise be claimed by later branches.
        // For example, pokemon = pbGet(1) and species = pbGet(31)[0] both contain pbGet(, and
        // Pokemon.play_cry appears in the audio list further down.
        if (applyPokemonObjectScript(normalized)) {
            return;
        }
        // An unquoted call targets temp switch A, and the On prefix alone decides the value, so
        // setTempSwitchOff("B") clears B for the current event.
        if (normalized.startsWith("setTempSwitchOn") || normalized.startsWith("setTempSwitchOff")) {
            String switchName = EssentialsScriptUtil.firstQuotedString(normalized);
            bridge.setTempSwitch(summary, switchName.isBlank() ? "A" : switchName, normalized.startsWith("setTempSwitchOn"));
            bridge.setLastAction("script-temp-switch:" + (switchName.isBlank() ? "A" : switchName)
                    + "=" + normalized.startsWith("setTempSwitchOn"));
            return;
        }
        // Runs ahead of the self switch, message and pbGet checks. Direct $game_switches,
        // $game_variables and $player, $PokemonGlobal or $PokemonSystem assignments are stored
        // literally here, even when the right-hand side names another call such as pbGet.
        if (applyGlobalAssignment(normalized)) {
            return;
        }
        if (normalized.contains("pbSetSelfSwitch")) {
            applySelfSwitch(summary, normalized);
            return;
        }
        // Without an event summary there is no id to erase, so only the no-event tag is written.
        if (normalized.contains("pbEraseThisEvent")) {
            if (summary != null) {
                bridge.eraseEvent(summary.id());
                bridge.setLastAction("script-pbEraseThisEvent:" + summary.id());
            } else {
                bridge.setLastAction("script-pbEraseThisEvent:no-event");
            }
            return;
        }
        if (presentationHelper.apply(normalized)) {
            return;
        }
        // pbSet( wrappers around these calls, such as pbSet(4, pbShowCommands(...)), are claimed
        // here before the pbSet( branch, so applyMessage reads the target variable from the pbSet
        // prefix itself.
        if (normalized.contains("pbMessage") || normalized.contains("pbConfirmMessage")
                || normalized.contains("pbConfirmMessageBlack")
                || normalized.contains("pbDisplay") || normalized.contains("pbDisplayPaused")
                || normalized.contains("pbMessageDisplay") || normalized.contains("pbConfirm(")
                || normalized.contains("pbThis") || normalized.contains("pbThisEx")
                || normalized.contains("pbMessageWaitForInput")
                || normalized.contains("pbShowCommands")
                || normalized.contains("pbMessageChooseNumber") || normalized.contains("pbChooseNumber")
                || normalized.contains("pbGetMessageFromHash")) {
            applyMessage(summary, normalized);
            return;
        }
        // Reached only by pbSet( statements that mention none of the message calls above.
        // applyVariableSet chooses between the remembered Pokémon slots, a text entry choice and a
        // numeric value.
        if (normalized.contains("pbSet(")) {
            applyVariableSet(normalized);
            return;
        }
        // A bare pbGet only reports the variable's current value in the tag. Statements that also
        // add, set or create a Pokémon are let through so the party branch further down can add
        // the party member.
        if (normalized.contains("pbGet(")
                && !normalized.contains("pbAddPokemon")
                && !normalized.contains("pbAddPokemonSilent")
                && !normalized.contains("pbAddToParty")
                && !normalized.contains("pbSetPokemon")
                && !normalized.contains("Pokemon.new")) {
            int variableId = EssentialsScriptUtil.firstInt(normalized, 0);
            bridge.setLastAction("script-pbGet:" + variableId + "=" + bridge.variableValue(variableId));
            return;
        }
        if (normalized.contains("pbMostrarMenuCustomizacion") || normalized.contains("pbMenuCustomizacion")
                || normalized.contains("pbCustomizePlayer")) {
            applyCustomization(normalized);
            return;
        }
        if (normalized.contains("PartyPicture.new") || normalized.contains("terminarFoto")
                || normalized.contains("todas_fotos_hechas?")) {
            applyPhotoFlow(normalized);
            return;
        }
        // applyScriptTransfer returns false when fewer than three numbers are present or the
        // bridge refuses the transfer. The statement then continues down the chain instead of
        // stopping here.
        if ((normalized.contains("pbTransfer") || normalized.contains("pbWarpToMap"))
                && applyScriptTransfer(normalized)) {
            return;
        }
        // Wait-like calls queue the first integer as frames, at least one: pbWait(20) queues 20
        // frames, and pbUpdate with no number queues 1.
        if (normalized.contains("pbWait") || normalized.contains("pbUpdate")
                || normalized.contains("pbGraphicsUpdate") || normalized.contains("pbInputUpdate")
                || normalized.contains("pbUpdateSceneMap") || normalized.contains("pbResetInterpreterWaitCount")
                || normalized.contains("pbResetWaitCounter") || normalized.contains("pbWaitForInput")) {
            bridge.addWaitFrames(Math.max(1, EssentialsScriptUtil.firstInt(normalized, 1)));
            bridge.setLastAction("script-wait:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        // Refresh calls are modelled as a single wait frame plus a tag naming the first call
        // found.
        if (normalized.contains("pbRefresh") || normalized.contains("pbRefreshSingle")
                || normalized.contains("pbRefreshOne")
                || normalized.contains("pbUpdateSprites") || normalized.contains("pbUpdateSpriteHash")
                || normalized.contains("pbHardRefresh")) {
            bridge.addWaitFrames(1);
            bridge.setLastAction("script-refresh:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        // Scene start, end and fade calls go to applySceneLifecycle, which starts any fade and
        // counts scene starts and ends.
        if (normalized.contains("pbStartScreen") || normalized.contains("pbStartScene")
                || normalized.contains("pbEndScene") || normalized.contains("pbEndScreen")
                || normalized.contains("pbFadeInAndShow") || normalized.contains("pbFadeOutAndHide")) {
            applySceneLifecycle(normalized);
            return;
        }
        // No real random source is used. applyRandom derives the value from the player position
        // and a call counter, so the same position and counter always give the same value.
        if (normalized.contains("pbRandom") || normalized.contains("pbAIRandom") || normalized.contains("rand(")) {
            applyRandom(normalized);
            return;
        }
        if (normalized.contains("pbSEPlay") || normalized.contains("pbPlayDecisionSE")
                || normalized.contains("pbPlayCursorSE") || normalized.contains("pbPlayCancelSE")
                || normalized.contains("pbPlayCloseMenuSE")
                || normalized.contains("pbPlayBuzzerSE") || normalized.contains("Pokemon.play_cry")
                || normalized.contains("pbBGMPlay") || normalized.contains("pbMEPlay")
                || normalized.contains("pbMEFade")
                || normalized.contains("pbBGSPlay") || normalized.contains("pbStringToAudioFile")
                || normalized.contains("pbSEStop") || normalized.contains("pbSEFade")) {
            applyAudio(normalized);
            return;
        }
        // When applyScriptMoveRoute returns false, four wait frames and a partial tag are written
        // here. When it returns true, nothing else is written in this branch.
        if (normalized.contains("pbMoveRoute")) {
            if (!bridge.applyScriptMoveRoute(summary, normalized)) {
                bridge.addWaitFrames(4);
                bridge.setLastAction("script-move-route-partial:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            }
            return;
        }
        if (navigationHelper.apply(summary, normalized)) {
            return;
        }
        // Drawing, window and animation helpers only cost time here: six frames when the statement
        // mentions Splash, one frame otherwise.
        if (normalized.contains("pbResolveBitmap") || normalized.contains("pbSetSystemFont")
                || normalized.contains("pbDrawTextPositions") || normalized.contains("pbDrawImagePositions")
                || normalized.contains("pbDisposeSpriteHash") || normalized.contains("pbBitmap")
                || normalized.contains("pbHideAbilitySplash") || normalized.contains("pbShowAbilitySplash")
                || normalized.contains("pbUpdateHazardSprites") || normalized.contains("pbDrawShadowText")
                || normalized.contains("pbDisposeMessageWindow") || normalized.contains("pbBottomLeftLines")
                || normalized.contains("pbCreateMessageWindow") || normalized.contains("pbSetHelpText")
                || normalized.contains("pbShowWindow") || normalized.contains("pbActivateWindow")
                || normalized.contains("pbDeactivateWindows") || normalized.contains("pbListWindow")
                || normalized.contains("pbListScreen") || normalized.contains("pbAddSprite")
                || normalized.contains("pbUpdateOverlay") || normalized.contains("pbShowAnimation")
                || normalized.contains("pbDamageAnimation") || normalized.contains("pbCallMoveAnimation")
                || normalized.contains("pbHiddenMoveAnimation") || normalized.contains("pbAnimateSubstitute")
                || normalized.contains("pbBottomRight")) {
            bridge.addWaitFrames(normalized.contains("Splash") ? 6 : 1);
            bridge.setLastAction("script-visual-helper:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        if (normalized.contains("pbDisplayBrief") || normalized.contains("pbConfirmMessageSerious")
                || normalized.contains("pbMessageFreeText") || normalized.contains("pbFreeText")
                || normalized.contains("pbFreeTextNoWindow")) {
            applyMessage(summary, normalized);
            return;
        }
        // Any statement mentioning pbEncounter starts a wild battle through applyEncounter.
        if (normalized.contains("pbEncounter")) {
            applyEncounter(normalized);
            return;
        }
        // battleHelper gets first refusal on battle statements. Only statements it declines reach
        // the long battle list below and applyBattle.
        if (battleHelper.apply(normalized)) {
            return;
        }
        // Every name in this list goes to applyBattle, which sorts them into rule, speech, side,
        // move, party, stat and battle-start groups and falls back to a stub tag for the rest.
        if (normalized.contains("setBattleRule") || normalized.contains("TrainerBattle.start")
                || normalized.contains("pbBattleChallenge")
                || normalized.contains("pbTrainerIntro")
                || normalized.contains("pbTrainerEnd")
                || normalized.contains("pbRecordLastBattle")
                || normalized.contains("pbTrainerBattle")
                || normalized.contains("pbWildBattle") || normalized.contains("pbPlayLastBattle")
                || normalized.contains("pbTrainerCheck") || normalized.contains("pbBattleChallengeBeginSpeech")
                || normalized.contains("pbBattleChallengeGraphic") || normalized.contains("pbBattleTowerRules")
                || normalized.contains("pbBattlePalaceRules") || normalized.contains("pbBattleArenaRules")
                || normalized.contains("pbBattleFactoryRules") || normalized.contains("pbPokeCupRules")
                || normalized.contains("pbPikaCupRules") || normalized.contains("pbLittleCupRules")
                || normalized.contains("pbFancyCupRules") || normalized.contains("pbCanUseItem")
                || normalized.contains("pbItemHPHealCheck") || normalized.contains("pbCommonAnimation")
                || normalized.contains("pbReduceHP") || normalized.contains("pbForceEndSpeech")
                || normalized.contains("pbMoveFailed") || normalized.contains("pbCanRaiseStatStage")
                || normalized.contains("pbCanLowerStatStage") || normalized.contains("pbRaiseStatStage")
                || normalized.contains("pbLowerStatStage")
                || normalized.contains("pbEffectAgainstTarget") || normalized.contains("pbEffectGeneral")
                || normalized.contains("pbOwnSide") || normalized.contains("pbOpposingSide")
                || normalized.contains("pbPlayer") || normalized.contains("pbTeam")
                || normalized.contains("pbTypes") || normalized.contains("pbBaseDamage")
                || normalized.contains("pbHasType") || normalized.contains("pbPriority")
                || normalized.contains("pbSideSize") || normalized.contains("pbChangePokemon")
                || normalized.contains("pbCureStatus") || normalized.contains("pbRecoverHP")
                || normalized.contains("pbFaint") || normalized.contains("pbStartSpeech")
                || normalized.contains("pbApplyBattleRule") || normalized.contains("pbOnStartUse")
                || normalized.contains("pbTarget") || normalized.contains("pbAdditionalEffect")
                || normalized.contains("pbCheckGlobalAbility") || normalized.contains("pbAbleNonActiveCount")
                || normalized.contains("pbGetOwnerIndexFromBattlerIndex") || normalized.contains("pbChangeForm")
                || normalized.contains("pbCanChooseNonActive") || normalized.contains("pbCanUseMove")
                || normalized.contains("pbCanChooseMove") || normalized.contains("pbCanBurn")
                || normalized.contains("pbCanPoison") || normalized.contains("pbCanParalyze")
                || normalized.contains("pbCanConfuse") || normalized.contains("pbAllFainted")
                || normalized.contains("pbAddTarget") || normalized.contains("pbBattlerPosition")
                || normalized.contains("pbRaiseStatStageByAbility") || normalized.contains("pbRaiseStatStageByCause")
                || normalized.contains("pbEffectAfterAllHits") || normalized.contains("pbNumHits")
                || normalized.contains("pbRecallAndReplace") || normalized.contains("pbDirectOpposing")
                || normalized.contains("pbSideBattlerCount") || normalized.contains("pbBaseType")
                || normalized.contains("pbCalcType") || normalized.contains("pbConsumeItem")
                || normalized.contains("pbContactMove") || normalized.contains("pbFindBattler") || normalized.contains("pbOnLosingAbility")
                || normalized.contains("pbFixedDamage") || normalized.contains("pbHeldItemTriggered")
                || normalized.contains("pbHeldItemTriggerCheck") || normalized.contains("pbOnBattlerEnteringBattle")
                || normalized.contains("pbOpposingTeam") || normalized.contains("pbCalculatePriority")) {
            applyBattle(normalized);
            return;
        }
        // pbPokemonMart opens the shop with the symbols found in the statement, minus the call's
        // own name.
        if (normalized.contains("pbPokemonMart")) {
            applyShop(normalized);
            return;
        }
        // Stores the current map id and player position in variables 100001, 100002 and 100003.
        // Map 7 at (12, 9) gives the tag script-pbSetPokemonCenter:Map007:12,9.
        if (normalized.contains("pbSetPokemonCenter")) {
            bridge.setVariable(100001, bridge.mapId());
            bridge.setVariable(100002, bridge.playerX());
            bridge.setVariable(100003, bridge.playerY());
            bridge.setLastAction(String.format("script-pbSetPokemonCenter:Map%03d:%d,%d", bridge.mapId(), bridge.playerX(), bridge.playerY()));
            return;
        }
        // The PC is opened under the name of the first call found, so the same bridge call serves
        // both PC kinds.
        if (normalized.contains("pbPokeCenterPC") || normalized.contains("pbTrainerPC")) {
            bridge.openPc(EssentialsScriptUtil.firstEssentialsCall(normalized));
            bridge.setLastAction("script-pc-open:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        // Healing also adds one to counter 100064, the same counter that .heal scripts and
        // pbRecoverHP or pbCureStatus increment, and it resets the last battle result to 0.
        if (normalized.contains("pbRest")) {
            bridge.healParty("rest");
            bridge.setVariable(100064, bridge.variableValue(100064) + 1);
            bridge.setLastBattleResult(0);
            bridge.setLastMessage("Party healed.");
            bridge.setLastAction("script-heal:pbRest");
            return;
        }
        // Item balls add the item and, when run from an event, turn that event's self switch A on
        // and erase it.
        if (normalized.contains("pbItemBall") || normalized.contains("pbItemBall_random")) {
            applyItemBall(summary, normalized);
            return;
        }
        // itemSelection is asked before inventoryMutation; the first one to return true ends the
        // call.
        if (itemSelection.apply(normalized)) {
            return;
        }
        if (inventoryMutation.apply(normalized)) {
            return;
        }
        // State queries write into a variable chosen from the call name's hash;
        // applyMapAndStateQuery shows how each query fills it.
        if (normalized.contains("pbFacingEvent") || normalized.contains("pbGetMapNameFromId")
                || normalized.contains("pbGetOwnerName") || normalized.contains("pbMapInterpreter")
                || normalized.contains("pbScene") || normalized.contains("pbLoadMapInfos")
                || normalized.contains("pbTerrainTag") || normalized.contains("pbInSafari")
                || normalized.contains("pbWriteCsvRecord") || normalized.contains("pbGetBasicMapNameFromId")
                || normalized.contains("pbGetMessage") || normalized.contains("pbGetDayNightMinutes")
                || normalized.contains("pbGetSeason") || normalized.contains("pbGetActiveEventPage")
                || normalized.contains("pbGetCsvRecord")) {
            applyMapAndStateQuery(summary, normalized);
            return;
        }
        // Starter pickers always add a Pokémon to the party and overwrite variable 56. The general
        // party branch below only sets variable 56 when it is still 0.
        if (normalized.contains("pbMostrarListaStarters") || normalized.contains("pbChoosePokeball")
                || normalized.contains("pbChooseFossil") || normalized.contains("show_random_starter_picture")
                || normalized.contains("give_starter_random")) {
            applyStarterChoice(normalized);
            return;
        }
        // Creation, party, level and evolution calls are all handled alike: each adds one party
        // member for the species applyPokemonParty settles on.
        if (normalized.contains("pbAddPokemon") || normalized.contains("pbAddPokemon_random")
                || normalized.contains("pbAddPokemonSilent")
                || normalized.contains("pbAddPokemonSilent_random")
                || normalized.contains("pbAddPokemon_Mono")
                || normalized.contains("pbAddPokemonSilent_Mono")
                || normalized.contains("pbAddForeignPokemon")
                || normalized.contains("pbAddToParty") || normalized.contains("pbAddToPartySilent")
                || normalized.contains("pbSetPokemon") || normalized.contains("pbGetPokemon")
                || normalized.contains("pbGetPokemon2")
                || normalized.contains("pbInitPokemon") || normalized.contains("pbInitBlank") || normalized.contains("pbInitDummyPokemon")
                || normalized.contains("pbDuplicatePokemon")
                || normalized.contains("pbRemoveFromParty") || normalized.contains("pbChangeLevel")
                || normalized.contains("pbChangeExp")
                || normalized.contains("pbAppendEvoToFamilyArray")
                || normalized.contains("pbEvolutionEvent") || normalized.contains("pbEvolutionCheck")
                || normalized.contains("pbEvolutionMethodAfterEvolution")
                || normalized.contains("pbEvolution_overlay")
                || normalized.contains("pbEvolutionSuccess_random") || normalized.contains("pbEvolutionSuccess")) {
            applyPokemonParty(normalized);
            return;
        }
        // Any trade name reaches applyTrade, which tells selection calls apart from trade starts
        // by their names.
        if (normalized.contains("pbChoosePokemonForTradePC") || normalized.contains("pbChoosePokemonForTrade")
                || normalized.contains("pbStartTradePC") || normalized.contains("pbStartTrade")
                || normalized.contains("pbTrade")) {
            applyTrade(normalized);
            return;
        }
        // partySelection is consulted only after the trade branch, so trade selection calls never
        // reach it.
        if (partySelection.apply(normalized)) {
            return;
        }
        // Notice and exclamation calls only cost 12 wait frames.
        if (normalized.contains("pbNoticePlayer") || normalized.contains("pbNoticePlayer2") || normalized.contains("pbExclaim")) {
            bridge.addWaitFrames(12);
            bridge.setLastAction("script-attention:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        // Switch 100010 ends up on after pbBridgeOn and off after pbBridgeOff.
        if (normalized.contains("pbBridgeOn") || normalized.contains("pbBridgeOff")) {
            bridge.setSwitch(100010, normalized.contains("pbBridgeOn"));
            bridge.setLastAction("script-bridge:" + (normalized.contains("pbBridgeOn") ? "on" : "off"));
            return;
        }
        // applyCamera recenters, moves or pans the camera and always adds four wait frames.
        if (normalized.contains("pbZoomMap") || normalized.contains("pbPanoramaMove")
                || normalized.contains("pbCameraToEvent") || normalized.contains("pbCameraReset")) {
            applyCamera(summary, normalized);
            return;
        }
        // pbStart is skipped when it is part of pbStartJudging, so that call reaches
        // applyChallenge further down. Only the fade names start a fade: pbFadeOutIn and
        // pbFadeOutAndHide fade toward 255 and pbFadeInAndShow toward 0, over the first integer or
        // 16 frames, never fewer than 8.
        if (normalized.contains("pbCaveEntrance") || normalized.contains("pbCaveExit")
                || normalized.contains("pbFadeOutIn") || normalized.contains("pbGoOn")
                || normalized.contains("pbGoToStart") || normalized.contains("pbCancel")
                || normalized.contains("pbRepeatAbove") || normalized.contains("pbEnd")
                || (normalized.contains("pbStart") && !normalized.contains("pbStartJudging"))
                || normalized.contains("pbFadeOutAndHide") || normalized.contains("pbFadeInAndShow")) {
            if (normalized.contains("pbFadeOutIn") || normalized.contains("pbFadeOutAndHide")) {
                bridge.startFade(255, Math.max(8, EssentialsScriptUtil.firstInt(normalized, 16)));
            } else if (normalized.contains("pbFadeInAndShow")) {
                bridge.startFade(0, Math.max(8, EssentialsScriptUtil.firstInt(normalized, 16)));
            }
            bridge.setLastAction("script-flow-stub:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        // pbGetTime also matches inside pbGetTimeNow, so both copy the new counter value into
        // their target variable in applyTimeState.
        if (normalized.contains("pbSetEventTime") || normalized.contains("pbSetTime")
                || normalized.contains("pbGetTimeNow") || normalized.contains("pbGetTime")) {
            applyTimeState(summary, normalized);
            return;
        }
        // Hide and remove calls turn switch 100_150 off; the others turn it on. See
        // applyDependencyState.
        if (normalized.contains("pbHideVisibleObjects") || normalized.contains("pbShowVisibleObjects")
                || normalized.contains("pbRemoveDependencies") || normalized.contains("pbAddDependency")
                || normalized.contains("pbDependentEvents")) {
            applyDependencyState(normalized);
            return;
        }
        // Field move and berry calls only update counters and switches in applyFieldState.
        if (normalized.contains("pbHeadbutt") || normalized.contains("pbRockSmashRandomEncounter")
                || normalized.contains("pbRockSmash") || normalized.contains("pbCut")
                || normalized.contains("pbSurf")
                || normalized.contains("pbStrength") || normalized.contains("pbHiddenMove")
                || normalized.contains("pbBerryPlant") || normalized.contains("pbPickBerry")
                || normalized.contains("pbPushThisBoulder") || normalized.contains("pbChangeAbility")
                || normalized.contains("pbFacingTerrainTag") || normalized.contains("pbDeluxeTriggers")
                || normalized.contains("reiniciar_legendario?")) {
            applyFieldState(normalized);
            return;
        }
        // pbStartJudging arrives here because the flow branch above excludes it.
        if (normalized.contains("pbBugContestState") || normalized.contains("pbInBugContest")
                || normalized.contains("pbSafariState") || normalized.contains("pbSetContestMap")
                || normalized.contains("pbSetJudgingPoint") || normalized.contains("pbStartJudging")
                || normalized.contains("pbSetReception") || normalized.contains("pbAddWin")) {
            applyChallenge(normalized);
            return;
        }
        // Save, debug, online, compiler, file and event-helper calls all go to applySystemService.
        // A few of them get their own counter or switch there, and the rest share one counter.
        if (normalized.contains("Game.save") || normalized.contains("pbSaveScreen")
                || normalized.contains("pbSave") || normalized.contains("pbAbort")
                || normalized.contains("pbRun") || normalized.contains("pbCommonEvent")
                || normalized.contains("pbRegisterSwitch") || normalized.contains("pbRegisterTarget")
                || normalized.contains("pbMysteryGiftDecrypt") || normalized.contains("pbCompilerEachPreppedLine")
                || normalized.contains("pbEachFileSection") || normalized.contains("pbConvertTrainerData")
                || normalized.contains("pbDownloadToString") || normalized.contains("pbDownloadToFile")
                || normalized.contains("pbRgssOpen") || normalized.contains("pbSafeCopyFile")
                || normalized.contains("pbCreateMysteryGift") || normalized.contains("pbMysteryGiftEncrypt")
                || normalized.contains("pbRgssChdir") || normalized.contains("pbAutoplayOnSave")
                || normalized.contains("pbCall") || normalized.contains("pbDebugRun")
                || normalized.contains("pbEmergencySave") || normalized.contains("pbDebugSetVariable")
                || normalized.contains("pbDebugVariables") || normalized.contains("pbDownloadData")
                || normalized.contains("pbDownloadMysteryGift") || normalized.contains("pbSaveMetrics")
                || normalized.contains("pbEachCommentedLine") || normalized.contains("pbEachFileSectionNumbered")
                || normalized.contains("pbEachPreppedLine")
                || normalized.contains("pbGetConst") || normalized.contains("pbGetFileString")
                || normalized.contains("pbHallOfFameCount") || normalized.contains("pbGetLatestHallOfFameEntry")
                || normalized.contains("pbHandleHallOfFameError") || normalized.contains("pbInitializeSpecialActions")
                || normalized.contains("pbIsContestant") || normalized.contains("pbEachFileSectionEx")
                || normalized.contains("pbEditMysteryGift") || normalized.contains("pbFindSwitchVariable")
                || normalized.contains("pbConnectDisconnectSetup") || normalized.contains("pbPostData")
                || normalized.contains("pbPostToFile") || normalized.contains("pbPostToString")
                || normalized.contains("pbSaveMapData") || normalized.contains("pbScreenCapture")
                || normalized.contains("pbChangeOnlineLoseText") || normalized.contains("pbChangeOnlineTrainerType")
                || normalized.contains("pbChangeOnlineWinText") || normalized.contains("pbSetLotteryNumber")
                || normalized.contains("pbTimeEvent") || normalized.contains("pbTimeEventDays")
                || normalized.contains("pbTimeEventValid") || normalized.contains("pbSuggestTrainerName")
                || normalized.contains("pbUnregisterAllSpecialActions") || normalized.contains("pbSetSpecialActionModes")
                || normalized.contains("pbToggleSpecialActions") || normalized.contains("pbVariableTriggers")
                || normalized.contains("pbAttemptConnection") || normalized.contains("pbConnectServer")
                || normalized.contains("pbAutoplayOnTransition") || normalized.contains("pbCompilerEachCommentedLine")
                || normalized.contains("pbDownloadGiftWithPassword") || normalized.contains("pbDownloadGiftWithoutPassword")
                || normalized.contains("pbDumpRecord") || normalized.contains("pbEachSection")
                || normalized.contains("pbCurrentEventCommentInput") || normalized.contains("pbEventCommentInput")
                || normalized.contains("pbFindPhoneTrainer") || normalized.contains("pbHasPhoneTrainer") || normalized.contains("pbFindSwitchUsage")
                || normalized.contains("pbFindVariableUsage") || normalized.contains("pbJumpToLabel")
                || normalized.contains("pbExportAMap") || normalized.contains("pbExportAllAnimations")
                || normalized.contains("pbExportAnim") || normalized.contains("pbImportAllAnimations")
                || normalized.contains("pbImportAnim") || normalized.contains("pbGenerateDataLists")
                || normalized.contains("online_limpiar_reglas_previas") || normalized.contains("restore_original_team")
                || normalized.contains("LevelCapsEX.toggle") || normalized.contains("pbCableClub")) {
            applySystemService(normalized);
            return;
        }
        // applyMysteryGift reports no gift in both cases; only the counter handling differs.
        if (normalized.contains("pbNextMysteryGiftID") || normalized.contains("pbReceiveMysteryGift")) {
            applyMysteryGift(normalized);
            return;
        }
        // Every phone call name increments counter 100040 and does nothing else.
        if (normalized.contains("pbPhoneRegisterBattle") || normalized.contains("pbPhoneIncrement")
                || normalized.contains("pbPhoneBattleCount") || normalized.contains("pbPhoneCall")
                || normalized.contains("pbPhoneDeleteContact") || normalized.contains("pbPhoneGenerateCall")
                || normalized.contains("pbPhoneRegister") || normalized.contains("pbPhoneRegisterNPC")
                || normalized.contains("pbRandomPhoneTrainer")
                || normalized.contains("pbRegisterCall") || normalized.contains("pbPhoneReset")) {
            bridge.setVariable(100040, bridge.variableValue(100040) + 1);
            bridge.setLastAction("script-phone-service:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        // Every day-care name increments counter 100194 and does nothing else.
        if (normalized.contains("pbDayCareDeposit") || normalized.contains("pbDayCareGetDeposited")
                || normalized.contains("pbDayCareChoose") || normalized.contains("pbDayCareDeposited")
                || normalized.contains("pbDayCareGenerateEgg")
                || normalized.contains("pbDayCareGetCompatibility")
                || normalized.contains("pbDayCareGetLevelGain")
                || normalized.contains("pbDayCareWithdraw")
                || normalized.contains("pbEggGenerated")) {
            bridge.setVariable(100194, bridge.variableValue(100194) + 1);
            bridge.setLastAction("script-daycare-service:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        // applyMinigame counts the call and adds wait frames based on which minigame it is.
        if (normalized.contains("pbSlotMachine") || normalized.contains("pbTriadDuel")
                || normalized.contains("pbPrepareSwaps") || normalized.contains("pbBuyTriads")
                || normalized.contains("pbVoltorbFlip") || normalized.contains("pbMiningGame")) {
            applyMinigame(normalized);
            return;
        }
        // applyCompanion turns the companion on or off depending on the call names the statement
        // contains.
        if (normalized.contains("pbPokemonFollow") || normalized.contains("pbRegisterPartner")
                || normalized.contains("pbDeregisterPartner") || normalized.contains("FollowingPkmn.")) {
            applyCompanion(normalized);
            return;
        }
        // Each hall of fame entry adds one to counter 100090.
        if (normalized.contains("pbHallOfFameEntry")) {
            bridge.setVariable(100090, bridge.variableValue(100090) + 1);
            bridge.setLastAction("script-hall-of-fame");
            return;
        }
        // Map info calls only record a tag naming the call.
        if (normalized.contains("pbShowMap") || normalized.contains("pbGetPlaceInfo")
                || normalized.contains("pbGetPlayerCharset")) {
            bridge.setLastAction("script-map-info:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return;
        }
        // With a positive first integer, a text choice opens for that variable. It offers the
        // default from variableSetTextValue and the short quoted names, under a prompt taken from
        // the longer or questioning strings. With no target, only the tag is written.
        if (normalized.contains("pbEnterText")) {
            int variableId = EssentialsScriptUtil.firstInt(normalized, 0);
            if (variableId > 0) {
                String textValue = variableSetTextValue(normalized);
                bridge.openScriptTextChoice(variableId, enteredTextOptions(normalized, textValue), enteredTextPrompt(normalized), false);
            }
            bridge.setLastAction("script-enter-text:" + variableId);
            return;
        }
        // Five or more numbers give red, green, blue, gray and the duration. With fewer numbers,
        // the statement continues down the chain, and it normally reaches applyAnilVisualUtility,
        // which fills the missing values with defaults.
        if (normalized.startsWith("pbToneChangeAll")) {
            List<Integer> toneValues = EssentialsScriptUtil.allInts(normalized);
            if (toneValues.size() >= 5) {
                bridge.startTone(new RgssColorToneSummary(
                        toneValues.get(0),
                        toneValues.get(1),
                        toneValues.get(2),
                        toneValues.get(3)
                ), toneValues.get(4));
                bridge.setLastAction("script-pbToneChangeAll");
                return;
            }
        }
        // This is the last check before the stub. It covers the Anil-prefixed helpers, which
        // handle assignments and named routines that none of the pb checks above claim.
        if (applyAnilMapUtility(normalized)) {
            return;
        }
        bridge.setLastAction("script-stub:" + EssentialsScriptUtil.firstMessageLine(normalized));
    }

    /**
     * Tries a fixed list of named routines and global assignments in order and returns true once
     * one is applied. After its own checks it tries applyAnilRewardAndProgress,
     * applyAnilFacilities, applyAnilRaidOrSpecialBattle and applyAnilVisualUtility, and it returns
     * false only when none of them claims the statement, which lets execute write its stub tag.
     * Most cases only bump a counter variable or set a switch.
     */
    private boolean applyAnilMapUtility(String script) {
        String normalized = script == null ? "" : script.trim();
        // The party-status, coins and stars checks use this lowercased copy, so their names match
        // in any case; every other check compares the statement as written.
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (normalized.contains("getItemRandomFromPokeball")) {
            // The item id comes from the position. On map 5 at (10, 7): 485 + 310 + 119 = 914,
            // floorMod 997 leaves 914, and the id becomes 100_914 with the name RANDOM_BALL_914.
            // The id always lies in 100_000..100_996.
            int itemId = Math.floorMod(bridge.mapId() * 97 + bridge.playerX() * 31 + bridge.playerY() * 17, 997) + 100_000;
            String name = "RANDOM_BALL_" + Math.floorMod(itemId, 1000);
            bridge.rememberItemName(itemId, name);
            bridge.changeItem(itemId, 1);
            bridge.setVariable(100200, itemId);
            bridge.setLastMessage("Obtained " + name + ".");
            bridge.setLastAction("script-anil-random-pokeball:" + itemId);
            return true;
        }
        // matches requires the whole statement to be the assignment, so $GameSpeed = 3 stores 3 in
        // variable 100201 and any extra text falls through to later checks.
        if (normalized.matches("\\$GameSpeed\\s*=\\s*-?[0-9]+")) {
            bridge.setVariable(100201, EssentialsScriptUtil.firstInt(normalized, 0));
            bridge.setLastAction("script-anil-game-speed:" + bridge.variableValue(100201));
            return true;
        }
        // Counter 100202 counts the clears, while switch 100202 is turned off on each one.
        if (normalized.contains("delete_all_wild_pkmn_spawned")) {
            bridge.setVariable(100202, bridge.variableValue(100202) + 1);
            bridge.setSwitch(100202, false);
            bridge.setLastAction("script-anil-clear-wild-spawns");
            return true;
        }
        if (normalized.contains("aumentar_entrenadores_importantes")) {
            bridge.setVariable(100203, bridge.variableValue(100203) + 1);
            bridge.setLastAction("script-anil-important-trainers:" + bridge.variableValue(100203));
            return true;
        }
        if (normalized.contains("add_new_vial_charge")) {
            bridge.setVariable(100204, bridge.variableValue(100204) + 1);
            bridge.setLastAction("script-anil-vial-charge:" + bridge.variableValue(100204));
            return true;
        }
        if (normalized.contains("permalocke_restore_slots")) {
            bridge.setVariable(100205, bridge.variableValue(100205) + 1);
            bridge.setLastAction("script-anil-restore-slots");
            return true;
        }
        if (normalized.contains("ChallengeModes.set_loss")) {
            bridge.setSwitch(100206, true);
            bridge.setVariable(100206, bridge.variableValue(100206) + 1);
            bridge.setLastAction("script-anil-challenge-loss");
            return true;
        }
        // The toggle flips variable 100207 between 0 and 1 and mirrors the new value in switch
        // 100207. Any non-zero starting value counts as on and becomes 0.
        if (normalized.contains("ChallengeModes.toggle")) {
            int next = bridge.variableValue(100207) == 0 ? 1 : 0;
            bridge.setVariable(100207, next);
            bridge.setSwitch(100207, next != 0);
            bridge.setLastAction("script-anil-challenge-toggle:" + (next != 0));
            return true;
        }
        // Same flip as ChallengeModes.toggle, kept in variable and switch 100208.
        if (normalized.contains("RandomizerConfigurator.toggle_randomize_pokemon")) {
            int next = bridge.variableValue(100208) == 0 ? 1 : 0;
            bridge.setVariable(100208, next);
            bridge.setSwitch(100208, next != 0);
            bridge.setLastAction("script-anil-randomizer-toggle:" + (next != 0));
            return true;
        }
        if (normalized.contains("WildBattle.start") || normalized.contains("combate_importante_legendario")) {
            applyAnilWildBattle(normalized);
            return true;
        }
        // The first argument is passed to applyPartyStatus, and counter 100209 counts the calls.
        if (lower.contains("give_status_party_pokemon")) {
            bridge.applyPartyStatus(EssentialsScriptUtil.firstEssentialsArgument(normalized));
            int value = bridge.variableValue(100209) + 1;
            bridge.setVariable(100209, value);
            bridge.setLastAction("script-anil-party-status:" + EssentialsScriptUtil.firstEssentialsArgument(normalized));
            return true;
        }
        // Coins live in variable 100210 and never go below 0. With 50 coins, $player.coins -= 80
        // gives max(0, 50 - 80) = 0. Without -=, the first integer is added.
        if (lower.matches("\\$player\\.coins\\s*[+\\-]?=.+")) {
            int amount = EssentialsScriptUtil.firstInt(normalized, 0);
            int delta = normalized.contains("-=") ? -amount : amount;
            int value = Math.max(0, bridge.variableValue(100210) + delta);
            bridge.setVariable(100210, value);
            bridge.setLastAction("script-anil-coins:" + bridge.variableValue(100210));
            return true;
        }
        // Stars use variable 100211 under the same rules as coins.
        if (lower.matches("\\$player\\.stars\\s*[+\\-]?=.+")) {
            int amount = EssentialsScriptUtil.firstInt(normalized, 0);
            int delta = normalized.contains("-=") ? -amount : amount;
            int value = Math.max(0, bridge.variableValue(100211) + delta);
            bridge.setVariable(100211, value);
            bridge.setLastAction("script-anil-stars:" + bridge.variableValue(100211));
            return true;
        }
        // The background name is kept as text in variable 100212, and its absolute hash is kept in
        // the numeric slot.
        if (normalized.contains("$PokemonGlobal.nextBattleBack")) {
            String background = EssentialsScriptUtil.firstQuotedString(normalized);
            bridge.setTextVariable(100212, background);
            bridge.setVariable(100212, Math.abs(background.hashCode()));
            bridge.setLastAction("script-anil-battleback:" + background);
            return true;
        }
        // Each $stats statement gets a variable in 100_300..105_299, chosen from the hash of the
        // statement after non-identifier characters are turned into underscores. A hash of -12
        // gives floorMod 4988, so variable 105_288. The step is at least 1 in size, is subtracted
        // for -=, and the result is clamped at 0.
        if (normalized.contains("$stats.") && (normalized.contains("+=") || normalized.contains("-="))) {
            int variableId = 100_300 + Math.floorMod(normalized.replaceAll("[^A-Za-z0-9_]", "_").hashCode(), 5000);
            int amount = Math.max(1, Math.abs(EssentialsScriptUtil.firstInt(normalized, 1)));
            int delta = normalized.contains("-=") ? -amount : amount;
            int value = Math.max(0, bridge.variableValue(variableId) + delta);
            bridge.setVariable(variableId, value);
            bridge.setLastAction("script-anil-stat:" + variableId + "=" + bridge.variableValue(variableId));
            return true;
        }
        // Each species gets a switch in 110_000..129_999 from its name hash: a hash of 45_123
        // gives 110_000 + 5_123 = 115_123. Counter 100213 counts every registration, repeats
        // included.
        if (normalized.contains("registrar_legendario_derrotado")) {
            String species = EssentialsScriptUtil.firstSpeciesLikeArgument(normalized);
            int switchId = 110_000 + Math.floorMod(species.hashCode(), 20_000);
            bridge.setSwitch(switchId, true);
            bridge.setVariable(100213, bridge.variableValue(100213) + 1);
            bridge.setLastAction("script-anil-legendary-defeated:" + species);
            return true;
        }
        // Only statements that begin with gif( count here; each adds eight wait frames.
        if (normalized.startsWith("gif(")) {
            bridge.setVariable(100214, bridge.variableValue(100214) + 1);
            bridge.addWaitFrames(8);
            bridge.setLastAction("script-anil-gif:" + EssentialsScriptUtil.firstQuotedString(normalized));
            return true;
        }
        // The statement's symbols fill the shop list without the call-name filtering that
        // applyShop does.
        if (normalized.contains("pbBattlePointShop")) {
            bridge.openShop(EssentialsScriptUtil.scriptSymbols(normalized));
            bridge.setLastAction("script-anil-battle-point-shop");
            return true;
        }
        // These two assignment forms go to applyPokemonParty, so they add a party member just as
        // pbAddPokemon does.
        if (normalized.startsWith("pkmn = Pokemon.new") || normalized.startsWith("poke = $player.find_pokemon_of_species")) {
            applyPokemonParty(normalized);
            return true;
        }
        if (normalized.startsWith("conversion_hash")) {
            bridge.setVariable(100215, bridge.variableValue(100215) + 1);
            bridge.setLastAction("script-anil-conversion-hash");
            return true;
        }
        if (normalized.contains("generar_entrenador_torre_batalla")) {
            bridge.setVariable(100216, bridge.variableValue(100216) + 1);
            bridge.setLastAction("script-anil-battle-tower-trainer");
            return true;
        }
        if (applyAnilRewardAndProgress(normalized)) {
            return true;
        }
        if (applyAnilFacilities(normalized)) {
            return true;
        }
        if (applyAnilRaidOrSpecialBattle(normalized)) {
            return true;
        }
        if (applyAnilVisualUtility(normalized)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the label Wild encounter when the species-like argument is blank or is just the call
     * name. Counter 100021 is shared with applyEncounter, and variable 100217 keeps the label as
     * text plus its absolute hash.
     */
    private void applyAnilWildBattle(String script) {
        String species = EssentialsScriptUtil.firstSpeciesLikeArgument(script);
        if (species.isBlank() || species.equals(EssentialsScriptUtil.firstEssentialsCall(script))) {
            species = "Wild encounter";
        }
        bridge.setVariable(100021, bridge.variableValue(100021) + 1);
        bridge.setVariable(100217, Math.abs(species.hashCode()));
        bridge.setTextVariable(100217, species);
        bridge.addWaitFrames(18);
        bridge.startBattle(species, false);
        bridge.setLastAction("script-anil-wild-battle:" + species);
    }

    /**
     * Tries badge, battle point, Pokédex unlock, first-Pokémon count, challenge victory, legendary
     * respawn and Pokémon reward statements in that order, and returns false for anything else.
     */
    private boolean applyAnilRewardAndProgress(String script) {
        String normalized = script == null ? "" : script.trim();
        // $player.badges[3] = true turns switch 100_403 on and raises variable 100400 to at least
        // 4; setting it to false turns the switch off and raises 100400 to at least 3, so that
        // variable never decreases here.
        Matcher badgeMatcher = Pattern.compile("\\$player\\.badges\\s*\\[\\s*([0-9]+)\\s*]\\s*=\\s*(true|false)", Pattern.CASE_INSENSITIVE).matcher(normalized);
        if (badgeMatcher.find()) {
            int badge = EssentialsScriptUtil.parseInt(badgeMatcher.group(1), 0);
            boolean value = Boolean.parseBoolean(badgeMatcher.group(2).toLowerCase(Locale.ROOT));
            bridge.setSwitch(100_400 + badge, value);
            bridge.setVariable(100400, Math.max(bridge.variableValue(100400), badge + (value ? 1 : 0)));
            bridge.setLastMessage(value ? "Badge obtained." : "Badge removed.");
            bridge.setLastAction("script-anil-badge:" + badge + "=" + value);
            return true;
        }
        // (?s) lets the pattern span line breaks. The step is at least 1 in size, and the total in
        // 100409 is clamped at 0: with 3 points, $player.battle_points -= 5 gives max(0, -2) = 0.
        if (normalized.matches("(?s).*\\$player\\.battle_points\\s*[+\\-]?=.*")) {
            int amount = Math.max(1, Math.abs(EssentialsScriptUtil.firstInt(normalized, 1)));
            int delta = normalized.contains("-=") ? -amount : amount;
            int value = Math.max(0, bridge.variableValue(100409) + delta);
            bridge.setVariable(100409, value);
            bridge.setLastAction("script-anil-battle-points:" + bridge.variableValue(100409));
            return true;
        }
        // Variable 100410 keeps the largest unlock amount seen, so a smaller later unlock leaves
        // it unchanged, and switch 100410 stays on.
        if (normalized.contains("$player.pokedex.unlock")) {
            int amount = Math.max(1, EssentialsScriptUtil.firstInt(normalized, 1));
            bridge.setVariable(100410, Math.max(bridge.variableValue(100410), amount));
            bridge.setSwitch(100410, true);
            bridge.setLastAction("script-anil-pokedex-unlock:" + amount);
            return true;
        }
        if (normalized.contains("contar_primeros_pokemon")) {
            int targetVariable = assignedGameVariable(normalized);
            int amount = Math.max(1, EssentialsScriptUtil.firstInt(normalized, 1));
            // captured works out to 1 whatever the party holds: the inner max is 1 both with and
            // without a party, and amount is at least 1. It goes to the $game_variables target
            // named in the statement, when there is one, and to 100414.
            int captured = Math.min(amount, Math.max(1, bridge.firstPartyMemberId() > 0 ? 1 : 0));
            if (targetVariable > 0) {
                bridge.setVariable(targetVariable, captured);
            }
            bridge.setVariable(100414, captured);
            bridge.setLastAction("script-anil-count-first-pokemon:" + captured + "/" + amount);
            return true;
        }
        if (normalized.contains("ChallengeModes.set_victory")) {
            bridge.setSwitch(100411, true);
            bridge.setVariable(100411, bridge.variableValue(100411) + 1);
            bridge.setLastAction("script-anil-challenge-victory");
            return true;
        }
        if (normalized.contains("registrar_legendarios_para_reaparecer")) {
            bridge.setVariable(100412, bridge.variableValue(100412) + 1);
            bridge.setSwitch(100412, true);
            bridge.setLastAction("script-anil-legendary-respawn-register");
            return true;
        }
        // Claims statements that mention poke and = together with Pokemon.new, a :symbol or
        // .sample. The party add runs through applyPokemonParty, so the tag shows the species that
        // call just remembered, and counter 100413 counts these rewards.
        if (normalized.contains("poke") && normalized.contains("=")
                && (normalized.contains("Pokemon.new")
                    || normalized.matches("(?s).*:\\w+.*")
                    || normalized.contains(".sample"))) {
            applyPokemonParty(normalized);
            bridge.setVariable(100413, bridge.variableValue(100413) + 1);
            bridge.setLastAction("script-anil-pokemon-reward:" + lastSpecies);
            return true;
        }
        return false;
    }

    /**
     * Handles DayCare., battle tower reset, random TM mart, bag query, punch bag, casino, stylist,
     * vial and button screen statements in that order, and returns false when none matches.
     */
    private boolean applyAnilFacilities(String script) {
        String normalized = script == null ? "" : script.trim();
        if (normalized.contains("DayCare.")) {
            bridge.setVariable(100420, bridge.variableValue(100420) + 1);
            if (normalized.contains("choose")) {
                // The choice opens for 100421, and that variable is then preset to the first party
                // member's id, at least 1.
                bridge.openScriptChoice(100421, List.of("Pokemon 1", "Pokemon 2", "Cancel"), 0, "Choose a Pokemon.");
                bridge.setVariable(100421, Math.max(1, bridge.firstPartyMemberId()));
            } else if (normalized.contains("get_details")) {
                bridge.setVariable(100422, Math.max(1, bridge.variableValue(100422) + 1));
            } else if (normalized.contains("reset_egg_counters")) {
                bridge.setVariable(100423, 0);
            }
            bridge.setLastAction("script-anil-daycare:" + EssentialsScriptUtil.firstEssentialsCall(normalized));
            return true;
        }
        if (normalized.contains("resetear_entrenadores_torre")) {
            bridge.setVariable(100424, 0);
            bridge.setSwitch(100424, false);
            bridge.setLastAction("script-anil-reset-battle-tower-trainers");
            return true;
        }
        // tm_mart(30, 20) stores 30 in 100425 and 20 in 100426, then lists TM_30_1 through
        // TM_30_12, because the visible list is capped at 12 and never shorter than 1. With no
        // numbers, the level is 0 and the count is 8.
        if (normalized.contains("RandomizedChallenge.tm_mart")) {
            List<Integer> numbers = EssentialsScriptUtil.allInts(normalized);
            int playerLevel = numbers.isEmpty() ? 0 : numbers.get(0);
            int tmCount = numbers.size() > 1 ? numbers.get(1) : 8;
            bridge.setVariable(100425, playerLevel);
            bridge.setVariable(100426, Math.max(1, tmCount));
            List<String> inventory = new ArrayList<>();
            int visible = Math.max(1, Math.min(tmCount, 12));
            for (int index = 0; index < visible; index++) {
                inventory.add("TM_" + playerLevel + "_" + (index + 1));
            }
            bridge.openShop(inventory);
            bridge.setLastAction("script-anil-random-tm-mart:" + playerLevel + ":" + tmCount);
            return true;
        }
        // Each symbol maps to the item id given by the absolute value of its hashCode, and the
        // scan stops at the first one the bag holds. The result goes into a variable and switch
        // chosen from the assigned local name; see assignedLocalBooleanBucket.
        if (normalized.contains("$bag.has_any?")) {
            boolean hasAny = false;
            for (String symbol : EssentialsScriptUtil.scriptSymbols(normalized)) {
                int itemId = Math.abs(symbol.hashCode());
                if (bridge.itemCount(itemId) > 0) {
                    hasAny = true;
                    break;
                }
            }
            int localTarget = assignedLocalBooleanBucket(normalized);
            bridge.setVariable(localTarget, hasAny ? 1 : 0);
            bridge.setSwitch(localTarget, hasAny);
            bridge.setLastAction("script-anil-bag-has-any:" + hasAny);
            return true;
        }
        // Each species gets one of 20 variables starting at 100_430, and the first integer, at
        // least 1, is added to it.
        if (normalized.contains("PunchBag.play_proportional_ev")) {
            String species = EssentialsScriptUtil.firstSpeciesLikeArgument(normalized);
            int variableId = 100_430 + Math.floorMod(species.hashCode(), 20);
            bridge.setVariable(variableId, bridge.variableValue(variableId) + Math.max(1, EssentialsScriptUtil.firstInt(normalized, 1)));
            bridge.setLastAction("script-anil-punchbag:" + species + "=" + bridge.variableValue(variableId));
            return true;
        }
        if (normalized.contains("casino_pokemon_exchange") || normalized.contains("comprar_monedas_casino")) {
            bridge.setVariable(100450, bridge.variableValue(100450) + 1);
            bridge.openShop(List.of("COIN_CASE", "CASINO_PRIZE"));
            bridge.setLastAction("script-anil-casino");
            return true;
        }
        if (normalized.contains("peluquero_furfrou")) {
            bridge.setVariable(100451, bridge.variableValue(100451) + 1);
            bridge.setLastMessage("Furfrou styling processed.");
            bridge.setLastAction("script-anil-furfrou-stylist");
            return true;
        }
        if (normalized.contains("give_vial")) {
            bridge.changeItem(100452, 1);
            bridge.rememberItemName(100452, "VIAL");
            bridge.setLastMessage("Obtained VIAL.");
            bridge.setLastAction("script-anil-give-vial");
            return true;
        }
        if (normalized.contains("pbEventScreen(ButtonEventScene)")) {
            bridge.openScriptChoice(100453, List.of("A", "B", "Cancel"), 0, "Choose a button.");
            bridge.setLastAction("script-anil-button-event-screen");
            return true;
        }
        return false;
    }

    /**
     * Returns the index inside the first $game_variables[...] in the statement, or 0 when there is
     * none, which callers treat as having no target.
     */
    private static int assignedGameVariable(String script) {
        Matcher matcher = Pattern.compile("\\$game_variables\\s*\\[\\s*([0-9]+)\\s*]").matcher(script == null ? "" : script);
        return matcher.find() ? EssentialsScriptUtil.parseInt(matcher.group(1), 0) : 0;
    }

    /**
     * Gives a local boolean assignment a slot in 100_480..100_519 from the hash of its name. found
     * = ... hashes found, and a statement with no leading name hashes local. A hash of -7 gives
     * floorMod 33, so slot 100_513; names whose hashes share a remainder share a slot.
     */
    private static int assignedLocalBooleanBucket(String script) {
        Matcher matcher = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=").matcher(script == null ? "" : script);
        String name = matcher.find() ? matcher.group(1) : "local";
        return 100_480 + Math.floorMod(name.hashCode(), 40);
    }

    /**
     * Handles raid_battle, battle_mewtwo_armadura and combate_torre_batalla. Each bumps its own
     * counter before starting a battle, and only combate_torre_batalla starts it as a trainer
     * battle.
     */
    private boolean applyAnilRaidOrSpecialBattle(String script) {
        String normalized = script == null ? "" : script.trim();
        if (normalized.contains("raid_battle")) {
            String species = EssentialsScriptUtil.firstSpeciesLikeArgument(normalized);
            bridge.setVariable(100460, bridge.variableValue(100460) + 1);
            bridge.setTextVariable(100460, species);
            bridge.addWaitFrames(18);
            bridge.startBattle("Raid " + species, false);
            bridge.setLastAction("script-anil-raid:" + species);
            return true;
        }
        if (normalized.contains("battle_mewtwo_armadura")) {
            bridge.setVariable(100461, bridge.variableValue(100461) + 1);
            bridge.startBattle("MEWTWO", false);
            bridge.setLastAction("script-anil-mewtwo-armor-battle");
            return true;
        }
        if (normalized.contains("combate_torre_batalla")) {
            bridge.setVariable(100462, bridge.variableValue(100462) + 1);
            bridge.startBattle("Battle Tower", true);
            bridge.setLastAction("script-anil-battle-tower");
            return true;
        }
        return false;
    }

    /**
     * Handles weather, the pbToneChangeAll statements that execute's five-number form did not
     * take, and badge animations; returns false for anything else.
     */
    private boolean applyAnilVisualUtility(String script) {
        String normalized = script == null ? "" : script.trim();
        if (normalized.contains("$game_screen.weather")) {
            int weather = Math.max(1, EssentialsScriptUtil.firstInt(normalized, 1));
            bridge.setVariable(100470, weather);
            // The weather id is the first integer, at least 1, and the wait is the last integer,
            // at least 1. If the integers found are 9 and 20, variable 100470 becomes 9 and 20
            // frames are queued.
            bridge.addWaitFrames(Math.max(1, EssentialsScriptUtil.allInts(normalized).stream().reduce((first, second) -> second).orElse(1)));
            bridge.setLastAction("script-anil-weather:" + EssentialsScriptUtil.firstSpeciesLikeArgument(normalized));
            return true;
        }
        if (normalized.contains("pbToneChangeAll")) {
            List<Integer> numbers = EssentialsScriptUtil.allInts(normalized);
            int red = numbers.size() > 0 ? numbers.get(0) : 0;
            // Missing green and blue copy red, so pbToneChangeAll(-68) gives a gray-free tone of
            // -68 on all three channels over the default 12 frames.
            int green = numbers.size() > 1 ? numbers.get(1) : red;
            int blue = numbers.size() > 2 ? numbers.get(2) : red;
            int gray = numbers.size() > 3 ? numbers.get(3) : 0;
            int duration = numbers.size() > 4 ? numbers.get(4) : 12;
            bridge.startTone(new RgssColorToneSummary(red, green, blue, gray), Math.max(0, duration));
            bridge.setLastAction("script-anil-tone-change");
            return true;
        }
        if (normalized.contains("renderBadgeAnimation")) {
            bridge.setVariable(100471, EssentialsScriptUtil.firstInt(normalized, 0));
            bridge.addWaitFrames(24);
            bridge.setLastAction("script-anil-badge-animation:" + bridge.variableValue(100471));
            return true;
        }
        return false;
    }

    /**
     * The first integer in the statement is the target variable. In statements mentioning pokemon,
     * target 1 receives the remembered id and species and target 3 receives the remembered name.
     * pbEnterNPCName and pbEnterText open a text choice instead of writing. Otherwise
     * variableSetValue computes the number, and the variable's text slot is removed unless a
     * non-blank text value came back.
     */
    private void applyVariableSet(String script) {
        List<Integer> numbers = EssentialsScriptUtil.allInts(script);
        if (numbers.isEmpty()) {
            bridge.setLastAction("script-pbSet:no-variable");
            return;
        }
        int variableId = numbers.get(0);
        if (script.contains("pbSet(") && script.contains("pokemon")) {
            if (variableId == TEMP_POKEMON_VARIABLE) {
                bridge.setVariable(variableId, lastPokemonId);
                bridge.setTextVariable(variableId, lastSpecies);
                bridge.setLastAction("script-pbSet-pokemon:" + variableId + "=" + lastSpecies);
                return;
            }
            if (variableId == TEMP_POKEMON_NAME_VARIABLE) {
                bridge.setVariable(variableId, Math.abs(lastPokemonName.hashCode()));
                bridge.setTextVariable(variableId, lastPokemonName);
                bridge.setLastAction("script-pbSet-pokemon-name:" + lastPokemonName);
                return;
            }
        }
        String textValue = variableSetTextValue(script);
        if (textValue != null && (script.contains("pbEnterNPCName") || script.contains("pbEnterText"))) {
            bridge.openScriptTextChoice(variableId, enteredTextOptions(script, textValue), enteredTextPrompt(script), false);
            bridge.setLastAction("script-text-choice:" + variableId);
            return;
        }
        int value = variableSetValue(script, variableId, numbers);
        // A target of 0 or less still produces a tag, but nothing is written.
        if (variableId > 0) {
            bridge.setVariable(variableId, value);
            if (textValue != null && !textValue.isBlank()) {
                bridge.setTextVariable(variableId, textValue);
            } else {
                bridge.removeTextVariable(variableId);
            }
        }
        bridge.setLastAction("script-pbSet:" + variableId + "=" + value);
    }

    /**
     * Mirrors statements that treat a Pokémon as a script object in the remembered fields and the
     * temp variables, and returns true as soon as one of its patterns applies so that execute
     * stops.
     */
    private boolean applyPokemonObjectScript(String script) {
        // Matches name = $player.party[n] for any n; the id always comes from firstPartyMemberId
        // when that is positive, and otherwise lastPokemonId keeps its value. The id is copied to
        // variable 1 and to 100063.
        if (script.matches("(?s).*\\b[A-Za-z_][A-Za-z0-9_]*\\s*=\\s*\\$player\\.party\\s*\\[\\s*[0-9]+\\s*].*")) {
            int partyId = bridge.firstPartyMemberId();
            if (partyId > 0) {
                lastPokemonId = partyId;
            }
            bridge.setVariable(TEMP_POKEMON_VARIABLE, lastPokemonId);
            bridge.setVariable(100063, lastPokemonId);
            bridge.setLastAction("script-party-pokemon-ref:" + lastPokemonId);
            return true;
        }
        // A .heal on a party entry or on any identifier, or any recover_all, heals the whole
        // party, bumps counter 100064 and resets the last battle result to 0.
        if (script.matches("(?s).*(\\$player\\.party\\s*\\[\\s*[0-9]+\\s*]|\\b[A-Za-z_][A-Za-z0-9_]*\\b)\\.heal\\b.*")
                || script.contains("recover_all")) {
            bridge.healParty("script");
            bridge.setVariable(100064, bridge.variableValue(100064) + 1);
            bridge.setLastBattleResult(0);
            bridge.setLastAction("script-pokemon-heal:" + lastPokemonId);
            return true;
        }
        // STARTER_REGIONS[0][2] together with $game_variables[31] picks slot 2, SQUIRTLE, and
        // stores its id and species in variable 31 while also remembering it.
        if (script.contains("STARTER_REGIONS") && script.contains("$game_variables[31]")) {
            int starterSlot = starterSlotFromScript(script);
            String species = defaultStarterSpecies(starterSlot);
            bridge.setVariable(31, pokemonId(species));
            bridge.setTextVariable(31, species);
            rememberPokemon(species);
            bridge.setLastAction("script-starter-region:" + starterSlot + "=" + species);
            return true;
        }
        // species = pbGet(31)[1] picks slot 1 through starterSpeciesFromVariable. Variable 100061
        // keeps the slot, and 100062 keeps the species id and name.
        if (script.matches("(?s).*\\bspecies\\s*=\\s*pbGet\\s*\\(\\s*31\\s*\\)\\s*\\[[0-9]+].*")) {
            int starterSlot = starterSlotFromScript(script);
            String species = starterSpeciesFromVariable(starterSlot);
            rememberPokemon(species);
            bridge.setVariable(100061, starterSlot);
            bridge.setVariable(100062, pokemonId(species));
            bridge.setTextVariable(100062, species);
            bridge.setLastAction("script-starter-species:" + starterSlot + "=" + species);
            return true;
        }
        if (script.matches("(?s).*\\bpokemon\\s*=\\s*Pokemon\\.new\\s*\\(.*")) {
            String species = EssentialsScriptUtil.firstSpeciesLikeArgument(script);
            // Keeps the previous species when the extracted argument is blank, still contains = or
            // (, or is just the Pokemon or new token of the constructor itself.
            rememberPokemon(species.isBlank()
                    || species.contains("=")
                    || species.contains("(")
                    || "Pokemon".equalsIgnoreCase(species)
                    || "new".equalsIgnoreCase(species)
                    ? lastSpecies
                    : species);
            bridge.setVariable(TEMP_POKEMON_VARIABLE, lastPokemonId);
            bridge.setTextVariable(TEMP_POKEMON_VARIABLE, lastSpecies);
            bridge.setVariable(TEMP_POKEMON_NAME_VARIABLE, Math.abs(lastPokemonName.hashCode()));
            bridge.setTextVariable(TEMP_POKEMON_NAME_VARIABLE, lastPokemonName);
            bridge.setLastAction("script-pokemon-new:" + lastSpecies);
            return true;
        }
        // Only the id changes here; lastSpecies and lastPokemonName keep their values, and a
        // non-positive variable 1 leaves the id as it was.
        if (script.matches("(?s).*\\bpokemon\\s*=\\s*pbGet\\s*\\(\\s*1\\s*\\).*")) {
            int fromVariable = bridge.variableValue(TEMP_POKEMON_VARIABLE);
            if (fromVariable > 0) {
                lastPokemonId = fromVariable;
            }
            bridge.setLastAction("script-pokemon-from-variable:" + lastPokemonId);
            return true;
        }
        if (script.contains("Pokemon.play_cry")) {
            bridge.setLastAction("script-pokemon-cry:" + lastSpecies);
            return true;
        }
        // Both spellings of the preview-close call are accepted.
        if (script.contains("pbTermninarPkmnAnimado") || script.contains("pbTerminarPkmnAnimado")) {
            bridge.setLastAction("script-pokemon-preview-close:" + lastSpecies);
            return true;
        }
        if (script.contains("pbMostrarPkmnAnimado")) {
            bridge.setLastAction("script-pokemon-preview:" + lastSpecies);
            return true;
        }
        return false;
    }

    /**
     * Picks the default text for pbEnterNPCName and pbEnterText. Quoted strings are scanned from
     * last to first, skipping any that are blank, contain ? or have no letters. The first string
     * with an upper-case letter wins; otherwise the last-positioned lower-case one is used. For
     * "Name?", "kai", "Mara" the result is Mara, and for "Name?", "kai" it is kai. Returns null
     * for any other statement.
     */
    private String variableSetTextValue(String script) {
        if (script == null || !(script.contains("pbEnterNPCName") || script.contains("pbEnterText"))) {
            return null;
        }
        List<String> quoted = EssentialsScriptUtil.quotedStrings(script);
        String fallback = "";
        for (int index = quoted.size() - 1; index >= 0; index--) {
            String normalized = bridge.normalizeMessageText(quoted.get(index));
            if (!normalized.isBlank()
                    && !normalized.contains("?")
                    && normalized.chars().anyMatch(Character::isLetter)) {
                if (!normalized.equals(normalized.toLowerCase(Locale.ROOT))) {
                    return normalized;
                }
                if (fallback.isBlank()) {
                    fallback = normalized;
                }
            }
        }
        // When no quoted string qualifies, defaultEnteredText supplies the value.
        return fallback.isBlank() ? defaultEnteredText(script) : fallback;
    }

    /**
     * Builds at most four options: the default first, then quoted strings of up to 16 characters
     * without ?, skipping case-insensitive duplicates. With no default and no such strings, three
     * fixed names are offered instead.
     */
    private List<String> enteredTextOptions(String script, String defaultText) {
        List<String> options = new ArrayList<>();
        if (defaultText != null && !defaultText.isBlank()) {
            options.add(defaultText);
        }
        for (String raw : EssentialsScriptUtil.quotedStrings(script)) {
            String normalized = bridge.normalizeMessageText(raw);
            if (normalized.isBlank() || normalized.contains("?") || normalized.length() > 16) {
                continue;
            }
            boolean duplicate = false;
            for (String existing : options) {
                if (existing.equalsIgnoreCase(normalized)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                options.add(normalized);
            }
            if (options.size() >= 4) {
                break;
            }
        }
        if (options.isEmpty()) {
            options.add("Player");
            options.add("Rowan");
            options.add("Ellis");
        }
        return options;
    }

    /**
     * Uses the first quoted string that the options skip, one containing ? or longer than 16
     * characters, so a string never serves as both prompt and option.
     */
    private String enteredTextPrompt(String script) {
        for (String raw : EssentialsScriptUtil.quotedStrings(script)) {
            String normalized = bridge.normalizeMessageText(raw);
            if (!normalized.isBlank() && (normalized.contains("?") || normalized.length() > 16)) {
                return normalized;
            }
        }
        return "Choose a name.";
    }

    /**
     * Order matters: the copy pattern would also match the start of a self-increment. pbSet(5,
     * pbGet(5) + 3) with variable 5 at 10 gives 13; pbSet(5, pbGet(7)) copies variable 7; pbSet(4,
     * 20) gives the second integer, 20. A statement with only the target integer gives 1.
     */
    private int variableSetValue(String script, int variableId, List<Integer> numbers) {
        Matcher addMatcher = Pattern.compile("pbSet\\s*\\(\\s*" + variableId + "\\s*,\\s*pbGet\\s*\\(\\s*" + variableId + "\\s*\\)\\s*([+\\-])\\s*([0-9]+)").matcher(script);
        if (addMatcher.find()) {
            int delta = EssentialsScriptUtil.parseInt(addMatcher.group(2), 0);
            return bridge.variableValue(variableId) + ("-".equals(addMatcher.group(1)) ? -delta : delta);
        }
        Matcher copyMatcher = Pattern.compile("pbSet\\s*\\(\\s*" + variableId + "\\s*,\\s*pbGet\\s*\\(\\s*([0-9]+)\\s*\\)").matcher(script);
        if (copyMatcher.find()) {
            return bridge.variableValue(EssentialsScriptUtil.parseInt(copyMatcher.group(1), 0));
        }
        return numbers.size() >= 2 ? numbers.get(1) : 1;
    }

    /**
     * Each event gets a counter in 100_140..100_179 from its id, and a missing event uses 0. Event
     * 45 uses 100_145; the counter is incremented and never drops below 1. pbGetTime calls also
     * copy the new value into the first integer's variable when that is positive.
     */
    private void applyTimeState(RgssEventSummary summary, String script) {
        int seed = summary == null ? 0 : summary.id();
        int targetVariable = 100_140 + Math.floorMod(seed, 40);
        int next = Math.max(1, bridge.variableValue(targetVariable) + 1);
        bridge.setVariable(targetVariable, next);
        if (script.contains("pbGetTime")) {
            int dest = EssentialsScriptUtil.firstInt(script, 0);
            if (dest > 0) {
                bridge.setVariable(dest, next);
            }
        }
        bridge.setLastAction("script-time-state:" + EssentialsScriptUtil.firstEssentialsCall(script) + ":" + targetVariable + "=" + next);
    }

    /**
     * Hide and remove calls turn switch 100_150 off, and any other dependency call turns it on;
     * counter 100_151 counts every call.
     */
    private void applyDependencyState(String script) {
        boolean hidden = script.contains("pbHideVisibleObjects") || script.contains("pbRemoveDependencies");
        bridge.setSwitch(100_150, !hidden);
        bridge.setVariable(100_151, bridge.variableValue(100_151) + 1);
        bridge.setLastAction("script-dependent-events:" + EssentialsScriptUtil.firstEssentialsCall(script) + ":" + !hidden);
    }

    /**
     * Counter 100_170 counts every field call. Specific names also turn on their own switch.
     * Because checks are substrings, pbRockSmashRandomEncounter sets the pbRockSmash switch
     * 100_174 as well.
     */
    private void applyFieldState(String script) {
        bridge.setVariable(100_170, bridge.variableValue(100_170) + 1);
        if (script.contains("pbPushThisBoulder") || script.contains("pbStrength")) {
            bridge.setSwitch(100_171, true);
        }
        if (script.contains("pbCut")) {
            bridge.setSwitch(100_172, true);
        }
        if (script.contains("pbSurf")) {
            bridge.setSwitch(100_173, true);
        }
        if (script.contains("pbRockSmash")) {
            bridge.setSwitch(100_174, true);
        }
        if (script.contains("pbChangeAbility")) {
            bridge.setVariable(100_175, bridge.variableValue(100_175) + 1);
        }
        bridge.setLastAction("script-field-stub:" + EssentialsScriptUtil.firstEssentialsCall(script));
    }

    /**
     * Counter 100020 is bumped for every battle statement before any grouping. The groups are
     * tried in order: rules, speech, side, move, party and stat helpers, each of which returns
     * early. Only the remaining statements can start a battle.
     */
    private void applyBattle(String script) {
        bridge.setVariable(100020, bridge.variableValue(100020) + 1);
        String functionName = EssentialsScriptUtil.firstEssentialsCall(script);
        if (script.contains("setBattleRule")) {
            bridge.setVariable(100022, bridge.variableValue(100022) + 1);
            bridge.setLastAction("script-battle-rule:" + EssentialsScriptUtil.firstEssentialsArgument(script));
            return;
        }
        if (script.contains("pbApplyBattleRule")) {
            bridge.setVariable(100022, bridge.variableValue(100022) + 1);
            bridge.setLastAction("script-battle-rule:" + functionName);
            return;
        }
        if (script.contains("pbTrainerIntro") || script.contains("pbTrainerEnd")
                || script.contains("pbStartSpeech") || script.contains("pbForceEndSpeech")) {
            bridge.addWaitFrames(12);
            bridge.setSwitch(67, true);
            bridge.setVariable(100024, bridge.variableValue(100024) + 1);
            bridge.setLastMessage(battleLabel(script));
            bridge.setLastAction("script-trainer-flow:" + functionName);
            return;
        }
        if (script.contains("pbOwnSide") || script.contains("pbOpposingSide") || script.contains("pbPlayer")
                || script.contains("pbTeam") || script.contains("pbTypes") || script.contains("pbSideSize")
                || script.contains("pbGetOwnerIndexFromBattlerIndex")) {
            bridge.setVariable(100025, bridge.firstPartyMemberId());
            // Variable 100026 becomes 1 when the party's first id is 0 and 2 otherwise, and 100025
            // keeps that id.
            bridge.setVariable(100026, Math.max(1, bridge.firstPartyMemberId() == 0 ? 1 : 2));
            bridge.setLastAction("script-battle-side-helper:" + functionName);
            return;
        }
        if (script.contains("pbBaseDamage") || script.contains("pbPriority") || script.contains("pbTarget")
                || script.contains("pbAdditionalEffect") || script.contains("pbEffectAgainstTarget")
                || script.contains("pbEffectGeneral") || script.contains("pbFailsAgainstTarget")
                || script.contains("pbMoveFailed")) {
            bridge.setVariable(100027, 1);
            bridge.setLastAction("script-battle-move-helper:" + functionName);
            return;
        }
        if (script.contains("pbCanUseItem") || script.contains("pbItemHPHealCheck")
                || script.contains("pbReduceHP") || script.contains("pbRecoverHP")
                || script.contains("pbCureStatus") || script.contains("pbFaint")
                || script.contains("pbChangePokemon") || script.contains("pbAbleNonActiveCount")) {
            if (script.contains("pbRecoverHP") || script.contains("pbCureStatus")) {
                bridge.setVariable(100064, bridge.variableValue(100064) + 1);
            }
            if (script.contains("pbReduceHP") || script.contains("pbFaint")) {
                bridge.setVariable(100028, bridge.variableValue(100028) + 1);
            }
            bridge.setLastAction("script-battle-party-helper:" + functionName);
            return;
        }
        if (script.contains("pbCanRaiseStatStage") || script.contains("pbCanLowerStatStage")
                || script.contains("pbRaiseStatStage") || script.contains("pbLowerStatStage")
                || script.contains("pbHasType") || script.contains("pbCheckGlobalAbility")
                || script.contains("pbOnStartUse") || script.contains("pbChangeForm")) {
            bridge.setVariable(100029, bridge.variableValue(100029) + 1);
            bridge.setLastAction("script-battle-stat-helper:" + functionName);
            return;
        }
        // TrainerBattle.start turns switch 67 on and bumps counter 100023 before falling into the
        // battle start below.
        if (script.contains("TrainerBattle.start")) {
            bridge.setSwitch(67, true);
            bridge.setVariable(100023, bridge.variableValue(100023) + 1);
        }
        // Battles start after 18 wait frames. They count as trainer battles only for
        // TrainerBattle.start and pbTrainerBattle, so pbWildBattle, pbBattleChallenge and
        // pbPlayLastBattle start non-trainer battles.
        if (script.contains("pbBattleChallenge") || script.contains("pbTrainerBattle")
                || script.contains("pbWildBattle") || script.contains("pbPlayLastBattle")
                || script.contains("TrainerBattle.start")) {
            bridge.addWaitFrames(18);
            bridge.startBattle(
                    battleLabel(script),
                    script.contains("TrainerBattle.start") || script.contains("pbTrainerBattle")
            );
        }
        bridge.setLastAction("script-battle-stub:" + functionName);
    }

    /**
     * The label is the first quoted string, then the species-like argument, then the first call
     * name; a null or blank statement gives Battle.
     */
    private static String battleLabel(String script) {
        if (script == null || script.isBlank()) {
            return "Battle";
        }
        List<String> quoted = EssentialsScriptUtil.quotedStrings(script);
        if (!quoted.isEmpty()) {
            return quoted.get(0);
        }
        String species = EssentialsScriptUtil.firstSpeciesLikeArgument(script);
        if (!species.isBlank()) {
            return species;
        }
        return EssentialsScriptUtil.firstEssentialsCall(script);
    }

    /**
     * Symbols are taken from the statement, and any equal to pbPokemonMart in any case are
     * dropped; the tag records how many remain.
     */
    private void applyShop(String script) {
        List<String> items = EssentialsScriptUtil.scriptSymbols(script);
        items.removeIf(item -> item.equalsIgnoreCase("pbPokemonMart"));
        bridge.openShop(items);
        bridge.setLastAction("script-shop-open:" + items.size() + "-items");
    }

    /**
     * Counter 100030 counts every challenge statement. Each named state call then sets its own
     * switch or variable and returns, and other calls fall through to the generic tag, with
     * pbAddWin also bumping 100031.
     */
    private void applyChallenge(String script) {
        String functionName = EssentialsScriptUtil.firstEssentialsCall(script);
        bridge.setVariable(100030, bridge.variableValue(100030) + 1);
        if (script.contains("pbBugContestState") || script.contains("pbInBugContest")) {
            bridge.setSwitch(100034, true);
            bridge.setVariable(100034, Math.max(1, bridge.variableValue(100034)));
            bridge.setLastAction("script-challenge:bug-contest-state");
            return;
        }
        if (script.contains("pbSafariState")) {
            bridge.setSwitch(100035, true);
            bridge.setVariable(100035, Math.max(1, bridge.variableValue(100035)));
            bridge.setLastAction("script-challenge:safari-state");
            return;
        }
        if (script.contains("pbSetContestMap")) {
            // The contest map is the first integer, or the current map when there is none, and
            // never less than 1.
            bridge.setVariable(100036, Math.max(1, EssentialsScriptUtil.firstInt(script, bridge.mapId())));
            bridge.setLastAction("script-challenge:contest-map:" + bridge.variableValue(100036));
            return;
        }
        if (script.contains("pbSetJudgingPoint")) {
            List<Integer> numbers = EssentialsScriptUtil.allInts(script);
            bridge.setVariable(100037, numbers.isEmpty() ? 1 : numbers.get(numbers.size() - 1));
            bridge.setLastAction("script-challenge:judging-point:" + bridge.variableValue(100037));
            return;
        }
        if (script.contains("pbSetReception")) {
            // Reception is turned off only when the word false appears anywhere in the statement,
            // in any case.
            bridge.setSwitch(100038, !script.toLowerCase(Locale.ROOT).contains("false"));
            bridge.setLastAction("script-challenge:reception:" + bridge.variableValue(100030));
            return;
        }
        if (script.contains("pbStartJudging")) {
            bridge.setVariable(100044, Math.max(1, bridge.variableValue(100044)));
            bridge.setLastMessage("Judging completed.");
            bridge.setLastAction("script-challenge:judging");
            return;
        }
        if (script.contains("pbAddWin")) {
            bridge.setVariable(100031, bridge.variableValue(100031) + 1);
        }
        bridge.setLastAction("script-challenge:" + functionName);
    }

    /**
     * Sets the last message from pbThisText when it yields text, or otherwise from the first
     * quoted string. It then opens a confirm, command or number choice, or records a hash message,
     * depending on which call is named. Any other message call only gets the generic tag.
     */
    private void applyMessage(RgssEventSummary summary, String script) {
        List<String> quoted = EssentialsScriptUtil.quotedStrings(script);
        String resolved = pbThisText(summary, script, quoted);
        if (!resolved.isBlank()) {
            bridge.setLastMessage(resolved);
        }
        if (resolved.isBlank() && !quoted.isEmpty()) {
            bridge.setLastMessage(bridge.normalizeMessageText(quoted.get(0)));
        }
        // Variable 100050 is preset to 1 and the last battle result cleared before the Yes/No
        // choice opens for that variable; the first quoted string serves as the prompt.
        if (script.contains("pbConfirmMessage") || script.contains("pbConfirm(")) {
            bridge.setLastBattleResult(0);
            bridge.setVariable(100050, 1);
            bridge.openScriptChoice(100050, List.of("Yes", "No"), 1, quoted.isEmpty() ? "Confirm?" : bridge.normalizeMessageText(quoted.get(0)));
            bridge.setLastAction("script-confirm-choice:" + EssentialsScriptUtil.firstEssentialsCall(script));
            return;
        }
        // The target comes from a pbSet(n, pbShowCommands wrapper and is 0 without one; the
        // options come from commandOptions.
        if (script.contains("pbShowCommands")) {
            int variableId = assignedVariableId(script);
            List<String> options = commandOptions(script, quoted);
            bridge.openScriptChoice(variableId, options, 0, quoted.isEmpty() ? "Choose." : bridge.normalizeMessageText(quoted.get(0)));
            bridge.setLastAction("script-command-choice:" + options.size());
            return;
        }
        // The first integer is the target, preset to 1, and the options run from 1 up to the
        // largest integer found, capped at 9. pbSet(8, pbChooseNumber("How many?", 5)) targets 8
        // and offers 1 to 8; with no integers, the target is 0 and 1 to 3 are offered.
        if (script.contains("pbMessageChooseNumber") || script.contains("pbChooseNumber")) {
            int dest = EssentialsScriptUtil.firstInt(script, 0);
            if (dest > 0) {
                bridge.setVariable(dest, 1);
            }
            int maxValue = Math.max(1, EssentialsScriptUtil.allInts(script).stream().mapToInt(Integer::intValue).max().orElse(3));
            List<String> numbers = new ArrayList<>();
            for (int value = 1; value <= Math.min(maxValue, 9); value++) {
                numbers.add(Integer.toString(value));
            }
            bridge.openScriptChoice(dest, numbers, 1, quoted.isEmpty() ? "Choose a number." : bridge.normalizeMessageText(quoted.get(0)));
            bridge.setLastAction("script-number-choice:" + dest);
            return;
        }
        if (script.contains("pbGetMessageFromHash")) {
            String selected = quoted.isEmpty() ? "Message" : bridge.normalizeMessageText(quoted.get(0));
            bridge.setLastMessage(selected);
            bridge.setLastAction("script-message-hash:" + EssentialsScriptUtil.firstEssentialsCall(script));
            return;
        }
        bridge.setLastAction("script-message:" + EssentialsScriptUtil.firstEssentialsCall(script));
    }

    /**
     * Returns "" unless the statement mentions pbThis. The name is taken from the first of these
     * that yields one: a quoted argument inside pbThis(...), a bare argument without $ or @ with
     * colons dropped and commas turned into spaces (pbThis(:Oak) gives Oak), the first quoted
     * string, the event's name, and finally This.
     */
    private String pbThisText(RgssEventSummary summary, String script, List<String> quoted) {
        if (script == null || !script.contains("pbThis")) {
            return "";
        }
        Matcher matcher = Pattern.compile("pbThis\\s*\\(([^)]*)\\)").matcher(script);
        if (matcher.find()) {
            String argument = matcher.group(1) == null ? "" : matcher.group(1).trim();
            List<String> argumentQuoted = EssentialsScriptUtil.quotedStrings(argument);
            if (!argumentQuoted.isEmpty()) {
                return bridge.normalizeMessageText(argumentQuoted.get(0));
            }
            if (!argument.isBlank() && !argument.contains("$") && !argument.contains("@")) {
                return bridge.normalizeMessageText(argument.replace(":", "").replace(",", " ").trim());
            }
        }
        if (!quoted.isEmpty()) {
            return bridge.normalizeMessageText(quoted.get(0));
        }
        if (summary != null && summary.name() != null && !summary.name().isBlank()) {
            return bridge.normalizeMessageText(summary.name());
        }
        return "This";
    }

    /**
     * Reads n from pbSet(n, pbShowCommands; any other shape gives 0.
     */
    private static int assignedVariableId(String script) {
        Matcher matcher = Pattern.compile("pbSet\\s*\\(\\s*([0-9]+)\\s*,\\s*pbShowCommands", Pattern.CASE_INSENSITIVE)
                .matcher(script == null ? "" : script);
        return matcher.find() ? EssentialsScriptUtil.parseInt(matcher.group(1), 0) : 0;
    }

    /**
     * With brackets present, every non-blank quoted string becomes an option unless the first one
     * looks like a prompt. Without brackets, the first quoted string is skipped whenever more
     * follow. Both "Pick one", "A", "B" and "Which?", ["A", "B"] give A and B, and no usable
     * strings give Yes and No.
     */
    private List<String> commandOptions(String script, List<String> quoted) {
        List<String> options = new ArrayList<>();
        boolean bracketed = script != null && script.contains("[") && script.contains("]");
        for (String raw : quoted) {
            String normalized = bridge.normalizeMessageText(raw);
            if (normalized.isBlank()) {
                continue;
            }
            if (bracketed && !looksLikePrompt(normalized, options.isEmpty())) {
                options.add(normalized);
                continue;
            }
            // The first quoted string is taken as the prompt when more options follow.
            if (options.isEmpty() && quoted.size() > 1) {
                continue;
            }
            options.add(normalized);
        }
        if (options.isEmpty()) {
            options.add("Yes");
            options.add("No");
        }
        return options;
    }

    /**
     * Only the first candidate can be the prompt: it must end with ? or be longer than 24
     * characters.
     */
    private static boolean looksLikePrompt(String value, boolean first) {
        return first && (value.endsWith("?") || value.length() > 24);
    }

    /**
     * Fades use the first integer or 12 frames, never fewer than 8. Scene starts and scene ends
     * each bump their own counter, and every lifecycle call adds two wait frames.
     */
    private void applySceneLifecycle(String script) {
        if (script.contains("pbFadeOutAndHide")) {
            bridge.startFade(255, Math.max(8, EssentialsScriptUtil.firstInt(script, 12)));
        } else if (script.contains("pbFadeInAndShow")) {
            bridge.startFade(0, Math.max(8, EssentialsScriptUtil.firstInt(script, 12)));
        }
        if (script.contains("pbStartScreen") || script.contains("pbStartScene")) {
            bridge.setVariable(100_130, bridge.variableValue(100_130) + 1);
        } else if (script.contains("pbEndScene")) {
            bridge.setVariable(100_131, bridge.variableValue(100_131) + 1);
        }
        bridge.addWaitFrames(2);
        bridge.setLastAction("script-scene-lifecycle:" + EssentialsScriptUtil.firstEssentialsCall(script));
    }

    /**
     * The result lies in 0 to maxInclusive - 1. On map 2 at (3, 4) with counter 0 and a bound of
     * 6: 62 + 51 + 52 + 0 = 165, and 165 mod 6 = 3. The counter then advances, so the next call at
     * the same spot gives 166 mod 6 = 4.
     */
    private void applyRandom(String script) {
        int maxInclusive = Math.max(1, EssentialsScriptUtil.firstInt(script, 2));
        // Deterministic value derived from the player position and a call counter.
        int random = Math.floorMod(bridge.mapId() * 31 + bridge.playerX() * 17 + bridge.playerY() * 13 + bridge.variableValue(100_132), maxInclusive);
        bridge.setVariable(100_132, bridge.variableValue(100_132) + 1);
        bridge.setVariable(100_133, random);
        bridge.setLastAction("script-random:" + random + "/" + maxInclusive);
    }

    /**
     * Counter 100_212 and its text slot record each minigame call. The slot machine clamps the
     * coin variable 100_210, the same one that $player.coins statements adjust, to at least 0 and
     * reports it.
     */
    private void applyMinigame(String script) {
        String functionName = EssentialsScriptUtil.firstEssentialsCall(script);
        bridge.setVariable(100_212, bridge.variableValue(100_212) + 1);
        bridge.setTextVariable(100_212, functionName);
        if ("pbSlotMachine".equals(functionName)) {
            int coins = Math.max(0, bridge.variableValue(100_210));
            bridge.setVariable(100_210, coins);
            bridge.addWaitFrames(12);
            bridge.setLastMessage("Slot machine");
            bridge.setLastAction("script-minigame-slot-machine:" + coins);
            return;
        }
        if ("pbTriadDuel".equals(functionName) || "pbBuyTriads".equals(functionName)) {
            bridge.addWaitFrames(8);
            bridge.setLastAction("script-minigame-triad:" + functionName);
            return;
        }
        if ("pbVoltorbFlip".equals(functionName) || "pbMiningGame".equals(functionName) || "pbPrepareSwaps".equals(functionName)) {
            bridge.addWaitFrames(8);
            bridge.setLastAction("script-minigame:" + functionName);
            return;
        }
        bridge.addWaitFrames(4);
        bridge.setLastAction("script-minigame:" + functionName);
    }

    private void applyCustomization(String script) {
        bridge.setVariable(100110, bridge.variableValue(100110) + 1);
        bridge.setSwitch(100110, true);
        bridge.setLastMessage("Customization menu processed.");
        bridge.setLastAction("script-customization:" + EssentialsScriptUtil.firstEssentialsCall(script));
    }

    /**
     * PartyPicture.new and terminarFoto each bump and switch their own slot. todas_fotos_hechas?
     * turns switch 100122 on only when variable 71 is at least 1.
     */
    private void applyPhotoFlow(String script) {
        if (script.contains("PartyPicture.new")) {
            bridge.setVariable(100120, bridge.variableValue(100120) + 1);
            bridge.setSwitch(100120, true);
            bridge.setLastAction("script-party-picture");
            return;
        }
        if (script.contains("terminarFoto")) {
            bridge.setVariable(100121, bridge.variableValue(100121) + 1);
            bridge.setSwitch(100121, true);
            bridge.setLastAction("script-finish-photo");
            return;
        }
        bridge.setSwitch(100122, bridge.variableValue(71) >= 1);
        bridge.setLastAction("script-all-photos-check:" + bridge.variableValue(71));
    }

    /**
     * Each call name queues one audio command. The fades pass their duration, at least 1, where
     * the play calls pass 100, and they wait at most 30 frames. Generic sound-effect calls queue a
     * sound only when the extracted name is non-blank and does not start with pb.
     */
    private void applyAudio(String script) {
        String fileName = EssentialsScriptUtil.firstAudioLikeArgument(script);
        if (script.contains("pbStringToAudioFile")) {
            bridge.setTextVariable(100_520, fileName);
            bridge.setVariable(100_520, Math.abs(fileName.hashCode()));
            bridge.setLastAction("script-audio-file:" + fileName);
        } else if (script.contains("pbSEStop")) {
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_SE, new RgssAudioFileSummary("", 100, 100));
            bridge.setLastAction("script-audio:se-stop");
        } else if (script.contains("pbSEFade")) {
            int duration = Math.max(1, EssentialsScriptUtil.firstInt(script, 16));
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_SE, new RgssAudioFileSummary("", 100, duration));
            bridge.addWaitFrames(Math.min(duration, 30));
            bridge.setLastAction("script-audio:se-fade:" + duration);
        } else if (script.contains("pbBGMPlay")) {
            bridge.queueAudio(RgssAudioCommand.Kind.PLAY_BGM, new RgssAudioFileSummary(fileName, 100, 100));
            bridge.setLastAction("script-audio:bgm:" + fileName);
        } else if (script.contains("pbBGSPlay")) {
            bridge.queueAudio(RgssAudioCommand.Kind.PLAY_BGS, new RgssAudioFileSummary(fileName, 100, 100));
            bridge.setLastAction("script-audio:bgs:" + fileName);
        } else if (script.contains("pbMEPlay")) {
            bridge.queueAudio(RgssAudioCommand.Kind.PLAY_ME, new RgssAudioFileSummary(fileName, 100, 100));
            bridge.setLastAction("script-audio:me:" + fileName);
        } else if (script.contains("pbMEFade")) {
            int duration = Math.max(1, EssentialsScriptUtil.firstInt(script, 16));
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_ME, new RgssAudioFileSummary("", 100, duration));
            bridge.addWaitFrames(Math.min(duration, 30));
            bridge.setLastAction("script-audio:me-fade:" + duration);
        } else {
            if (!fileName.isBlank() && !fileName.startsWith("pb")) {
                bridge.queueAudio(RgssAudioCommand.Kind.PLAY_SE, new RgssAudioFileSummary(fileName, 100, 100));
            }
            bridge.setLastAction("script-audio:se:" + EssentialsScriptUtil.firstEssentialsCall(script));
        }
    }

    /**
     * Each query writes into a variable in 100_530..100_609, chosen from the call name's hash.
     * pbGetMapNameFromId(7) stores 7 and the text Map007, pbFacingEvent stores the running event's
     * id, and unlisted queries store 1.
     */
    private void applyMapAndStateQuery(RgssEventSummary summary, String script) {
        String functionName = EssentialsScriptUtil.firstEssentialsCall(script);
        int variableId = 100_530 + Math.floorMod(functionName.hashCode(), 80);
        if (script.contains("pbFacingEvent")) {
            int eventId = summary == null ? 0 : summary.id();
            bridge.setVariable(variableId, eventId);
            bridge.setLastAction("script-map-query:facing-event:" + eventId);
        } else if (script.contains("pbGetMapNameFromId")) {
            int mapId = Math.max(1, EssentialsScriptUtil.firstInt(script, bridge.mapId()));
            String mapName = String.format(Locale.ROOT, "Map%03d", mapId);
            bridge.setVariable(variableId, mapId);
            bridge.setTextVariable(variableId, mapName);
            bridge.setLastAction("script-map-query:map-name:" + mapName);
        } else if (script.contains("pbGetOwnerName")) {
            String owner = bridge.playerName().isBlank() ? "Player" : bridge.playerName();
            bridge.setVariable(variableId, Math.abs(owner.hashCode()));
            bridge.setTextVariable(variableId, owner);
            bridge.setLastAction("script-map-query:owner:" + owner);
        } else if (script.contains("pbLoadMapInfos")) {
            bridge.setVariable(variableId, Math.max(1, bridge.mapId()));
            bridge.setLastAction("script-map-query:load-map-infos");
        } else if (script.contains("pbTerrainTag")) {
            bridge.setVariable(variableId, 0);
            bridge.setLastAction("script-map-query:terrain-tag");
        } else if (script.contains("pbInSafari")) {
            bridge.setVariable(variableId, 0);
            bridge.setSwitch(variableId, false);
            bridge.setLastAction("script-map-query:safari:false");
        } else if (script.contains("pbWriteCsvRecord")) {
            bridge.setVariable(variableId, bridge.variableValue(variableId) + 1);
            bridge.setLastAction("script-map-query:csv-record");
        } else {
            bridge.setVariable(variableId, 1);
            bridge.setLastAction("script-map-query:" + functionName);
        }
    }

    /**
     * The first argument becomes the label unless it is blank or is pbEncounter itself, in which
     * case the label is Wild encounter. Counter 100021 is shared with applyAnilWildBattle.
     */
    private void applyEncounter(String script) {
        bridge.setVariable(100021, bridge.variableValue(100021) + 1);
        bridge.setLastBattleResult(0);
        bridge.addWaitFrames(18);
        String label = EssentialsScriptUtil.firstEssentialsArgument(script);
        if (label == null || label.isBlank() || label.equalsIgnoreCase("pbEncounter")) {
            label = "Wild encounter";
        }
        bridge.startBattle(label, false);
        bridge.setLastAction("script-encounter-battle:" + label);
    }

    /**
     * The quantity is at least 1, and the item's name is registered before the item is added.
     */
    private void applyItemBall(RgssEventSummary summary, String script) {
        int itemId = EssentialsScriptUtil.scriptItemId(script);
        int quantity = Math.max(1, EssentialsScriptUtil.itemQuantity(script));
        bridge.rememberItemName(itemId, EssentialsScriptUtil.scriptItemName(script));
        bridge.changeItem(itemId, quantity);
        if (summary != null) {
            bridge.setSelfSwitch(bridge.mapId(), summary.id(), "A", true);
            bridge.eraseEvent(summary.id());
        }
        String itemName = EssentialsScriptUtil.scriptItemName(script);
        bridge.setLastMessage("Obtained " + itemName + ".");
        bridge.setLastAction("script-item-ball:" + itemName + "x" + quantity);
    }

    /**
     * Random starter calls take their species from the slot in the statement. Blank results and
     * results that are only a call name fall back to lastSpecies, or BULBASAUR. The species is
     * added to the party, variable 56 is always overwritten with its starter index, and the temp
     * variables 1 and 3 are refreshed.
     */
    private void applyStarterChoice(String script) {
        String species = EssentialsScriptUtil.firstSpeciesLikeArgument(script);
        if (script.contains("show_random_starter_picture") || script.contains("give_starter_random")) {
            species = starterSpeciesFromVariable(starterSlotFromScript(script));
        }
        if (species.isBlank()
                || species.equals(EssentialsScriptUtil.firstEssentialsCall(script))
                || "show_random_starter_picture".equalsIgnoreCase(species)
                || "give_starter_random".equalsIgnoreCase(species)
                || "pbMostrarListaStarters".equalsIgnoreCase(species)) {
            species = lastSpecies == null || lastSpecies.isBlank() ? "BULBASAUR" : lastSpecies;
        }
        rememberPokemon(species);
        bridge.addPartyMember(lastPokemonId, lastPokemonName);
        bridge.setVariable(100060, lastPokemonId);
        bridge.setTextVariable(100060, species);
        bridge.setVariable(56, starterChoiceIndex(species));
        bridge.setVariable(TEMP_POKEMON_VARIABLE, lastPokemonId);
        bridge.setTextVariable(TEMP_POKEMON_VARIABLE, species);
        bridge.setVariable(TEMP_POKEMON_NAME_VARIABLE, Math.abs(lastPokemonName.hashCode()));
        bridge.setTextVariable(TEMP_POKEMON_NAME_VARIABLE, lastPokemonName);
        bridge.setLastMessage("Starter selected: " + species + ".");
        bridge.setLastAction("script-starter-choice:" + species);
    }

    private void applyPokemonParty(String script) {
        // Statements mentioning pbGet(1) or lower-case pokemon reuse lastSpecies; other statements
        // take the species-like argument, and call names or blanks fall back to lastSpecies or
        // BULBASAUR.
        String species = script.contains("pbGet(1)") || script.contains("pokemon")
                ? lastSpecies
                : EssentialsScriptUtil.firstSpeciesLikeArgument(script);
        if (species.isBlank()
                || species.equals(EssentialsScriptUtil.firstEssentialsCall(script))
                || species.equalsIgnoreCase("pbAddPokemon")
                || species.equalsIgnoreCase("pbGetPokemon")
                || species.equalsIgnoreCase("pbAddToParty")) {
            species = lastSpecies == null || lastSpecies.isBlank() ? "BULBASAUR" : lastSpecies;
        }
        rememberPokemon(species);
        bridge.addPartyMember(lastPokemonId, lastPokemonName);
        bridge.setVariable(100060, lastPokemonId);
        bridge.setTextVariable(100060, lastSpecies);
        // Variable 56 is set only while it is 0, so the first Pokémon added fixes the starter
        // index and later additions leave it alone.
        if (bridge.variableValue(56) == 0) {
            bridge.setVariable(56, starterChoiceIndex(lastSpecies));
        }
        bridge.setLastAction("script-pokemon-add:" + lastSpecies);
    }

    /**
     * The companion is on unless the statement names pbDeregisterPartner, stop_following or
     * toggle_off. Variable 100_081 gets the larger of the remembered id and the first party id
     * while active, and 0 otherwise.
     */
    private void applyCompanion(String script) {
        boolean active = !script.contains("pbDeregisterPartner")
                && !script.contains("stop_following")
                && !script.contains("toggle_off");
        bridge.setSwitch(100_080, active);
        bridge.setVariable(100_081, active ? Math.max(lastPokemonId, bridge.firstPartyMemberId()) : 0);
        bridge.setCompanion(active, companionCharacterName(script));
        bridge.setLastAction("script-companion:" + EssentialsScriptUtil.firstEssentialsCall(script) + ":" + active);
    }

    /**
     * The first quoted string is preferred, then a species-like argument that is not the call
     * name, otherwise "".
     */
    private String companionCharacterName(String script) {
        String quoted = EssentialsScriptUtil.firstQuotedString(script);
        if (!quoted.isBlank()) {
            return quoted;
        }
        String species = EssentialsScriptUtil.firstSpeciesLikeArgument(script);
        if (!species.isBlank() && !species.equals(EssentialsScriptUtil.firstEssentialsCall(script))) {
            return species;
        }
        return "";
    }

    /**
     * Checks are tried in order, so a statement naming several services gets the first listed
     * treatment. LevelCapsEX.toggle leaves switch 100_182 on unless the statement contains
     * !LevelCapsEX.enabled?, and any unlisted service bumps the shared counter 100_183.
     */
    private void applySystemService(String script) {
        if (script.contains("Game.save") || script.contains("pbSaveScreen")) {
            bridge.setVariable(100_180, bridge.variableValue(100_180) + 1);
            bridge.setLastAction(script.contains("pbSaveScreen") ? "script-save-screen" : "script-game-save");
        } else if (script.contains("pbCableClub")) {
            bridge.setVariable(100_181, bridge.variableValue(100_181) + 1);
            bridge.setLastMessage("Online mode is not available in this runtime.");
            bridge.setLastAction("script-online-stub:pbCableClub");
        } else if (script.contains("pbAbort")) {
            bridge.setVariable(100_184, 1);
            bridge.setLastAction("script-system-abort");
        } else if (script.contains("pbRun")) {
            bridge.setVariable(100_185, bridge.variableValue(100_185) + 1);
            bridge.setLastAction("script-system-run");
        } else if (script.contains("pbCommonEvent")) {
            int eventId = Math.max(0, EssentialsScriptUtil.firstInt(script, 0));
            bridge.setVariable(100_186, eventId);
            bridge.setLastAction("script-system-common-event:" + eventId);
        } else if (script.contains("pbRegisterSwitch") || script.contains("pbRegisterTarget")) {
            bridge.setVariable(100_187, bridge.variableValue(100_187) + 1);
            bridge.setLastAction("script-system-register:" + EssentialsScriptUtil.firstEssentialsCall(script));
        } else if (script.contains("pbMysteryGiftDecrypt") || script.contains("pbMysteryGiftEncrypt")) {
            bridge.setVariable(100_188, 0);
            bridge.setLastAction("script-system-mystery-gift-crypt:none");
        } else if (script.contains("pbRgssChdir")) {
            bridge.setVariable(100_192, bridge.variableValue(100_192) + 1);
            bridge.setLastAction("script-system-rgss-chdir");
        } else if (script.contains("pbCompilerEachPreppedLine") || script.contains("pbEachFileSection")) {
            bridge.setVariable(100_189, bridge.variableValue(100_189) + 1);
            bridge.setLastAction("script-system-compiler-helper:" + EssentialsScriptUtil.firstEssentialsCall(script));
        } else if (script.contains("LevelCapsEX.toggle")) {
            bridge.setSwitch(100_182, !script.contains("!LevelCapsEX.enabled?"));
            bridge.setLastAction("script-levelcaps-toggle");
        } else {
            bridge.setVariable(100_183, bridge.variableValue(100_183) + 1);
            bridge.setLastAction("script-system-service:" + EssentialsScriptUtil.firstMessageLine(script));
        }
    }

    /**
     * pbNextMysteryGiftID resets variable 100_190 to 0, and receiving bumps it while reporting
     * that no gift is available.
     */
    private void applyMysteryGift(String script) {
        if (script.contains("pbNextMysteryGiftID")) {
            bridge.setVariable(100_190, 0);
            bridge.setLastAction("script-mystery-gift:none");
        } else {
            bridge.setVariable(100_190, bridge.variableValue(100_190) + 1);
            bridge.setLastMessage("No mystery gift available.");
            bridge.setLastAction("script-mystery-gift-receive");
        }
    }

    /**
     * Returns the slot's default species when variable 31 is 0. Otherwise slots 0, 1 and 2 map to
     * BULBASAUR, CHARMANDER and SQUIRTLE, and other slots use the default.
     */
    private String starterSpeciesFromVariable(int chosenIndex) {
        String fallback = defaultStarterSpecies(chosenIndex);
        if (bridge.variableValue(31) == 0) {
            return fallback;
        }
        if (chosenIndex == 1) {
            return "CHARMANDER";
        }
        if (chosenIndex == 2) {
            return "SQUIRTLE";
        }
        if (chosenIndex == 0) {
            return "BULBASAUR";
        }
        return fallback;
    }

    /**
     * Reads the slot from STARTER_REGIONS[a][b], then from pbGet(31)[n], then from the first
     * integer, and clamps it to 0..2, so pbGet(31)[5] gives 2 and a statement with no numbers
     * gives 0.
     */
    private static int starterSlotFromScript(String script) {
        String source = script == null ? "" : script;
        Matcher indexedMatcher = Pattern.compile("STARTER_REGIONS\\s*\\[\\s*[0-9]+\\s*]\\s*\\[\\s*([0-9]+)\\s*]", Pattern.CASE_INSENSITIVE).matcher(source);
        if (indexedMatcher.find()) {
            return Math.max(0, Math.min(2, EssentialsScriptUtil.parseInt(indexedMatcher.group(1), 0)));
        }
        Matcher variableMatcher = Pattern.compile("pbGet\\s*\\(\\s*31\\s*\\)\\s*\\[\\s*([0-9]+)\\s*]", Pattern.CASE_INSENSITIVE).matcher(source);
        if (variableMatcher.find()) {
            return Math.max(0, Math.min(2, EssentialsScriptUtil.parseInt(variableMatcher.group(1), 0)));
        }
        return Math.max(0, Math.min(2, EssentialsScriptUtil.firstInt(source, 0)));
    }

    /**
     * Slots outside 0..2 are clamped first, so -1 gives BULBASAUR and 7 gives SQUIRTLE.
     */
    private static String defaultStarterSpecies(int slot) {
        int index = Math.max(0, Math.min(2, slot));
        if (index == 1) {
            return "CHARMANDER";
        }
        if (index == 2) {
            return "SQUIRTLE";
        }
        return "BULBASAUR";
    }

    /**
     * " pikachu " is stored as PIKACHU, with id 200_000 plus the absolute hash of PIKACHU and
     * display name Pikachu; null or blank input gives BULBASAUR.
     */
    private void rememberPokemon(String species) {
        String normalized = species == null || species.isBlank() ? "BULBASAUR" : species.trim();
        lastSpecies = normalized.toUpperCase(Locale.ROOT);
        lastPokemonId = pokemonId(lastSpecies);
        lastPokemonName = displaySpeciesName(lastSpecies);
    }

    /**
     * The species is upper-cased before hashing, so case differences give the same id.
     */
    private static int pokemonId(String species) {
        String normalized = species == null ? "BULBASAUR" : species.toUpperCase(Locale.ROOT);
        return 200_000 + Math.abs(normalized.hashCode());
    }

    /**
     * The first letter is upper-cased and the rest lower-cased, so MR_MIME becomes Mr_mime.
     */
    private static String displaySpeciesName(String species) {
        String normalized = species == null ? "BULBASAUR" : species.trim();
        if (normalized.isBlank()) {
            return "BULBASAUR";
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Maps CHARMANDER to 0, SQUIRTLE to 1 and BULBASAUR to 2 by substring, and anything else to 0;
     * this index order differs from the slot order used by defaultStarterSpecies.
     */
    private static int starterChoiceIndex(String species) {
        String normalized = species == null ? "" : species.toUpperCase(Locale.ROOT);
        if (normalized.contains("CHARMANDER")) {
            return 0;
        }
        if (normalized.contains("SQUIRTLE")) {
            return 1;
        }
        if (normalized.contains("BULBASAUR")) {
            return 2;
        }
        return 0;
    }

    /**
     * Selection calls only record the first party member as the chosen one, writing it to the
     * first integer's variable when that is positive and to 100071. Trade starts remember the
     * received species, add it to the party and store its id and name in 100072, and both kinds
     * bump counter 100070.
     */
    private void applyTrade(String script) {
        int resultId = EssentialsScriptUtil.firstInt(script, 0);
        String functionName = EssentialsScriptUtil.firstEssentialsCall(script);
        if (script.contains("pbChoosePokemonForTradePC") || script.contains("pbChoosePokemonForTrade")) {
            int selected = Math.max(0, bridge.firstPartyMemberId());
            if (resultId > 0) {
                bridge.setVariable(resultId, selected);
                bridge.setTextVariable(resultId, selected == 0 ? "NONE" : lastPokemonName);
            }
            bridge.setVariable(100070, bridge.variableValue(100070) + 1);
            bridge.setVariable(100071, selected);
            bridge.setSwitch(100070, selected > 0);
            bridge.setLastMessage(selected > 0 ? "Pokemon selected for trade." : "No Pokemon available for trade.");
            bridge.setLastAction("script-trade-choice:" + selected);
            return;
        }
        String receivedSpecies = tradeReceivedSpecies(script);
        rememberPokemon(receivedSpecies);
        bridge.addPartyMember(lastPokemonId, lastPokemonName);
        bridge.setVariable(100070, bridge.variableValue(100070) + 1);
        bridge.setVariable(100072, lastPokemonId);
        bridge.setTextVariable(100072, lastPokemonName);
        bridge.setSwitch(100071, true);
        bridge.addWaitFrames(18);
        bridge.setLastMessage("Trade completed: " + lastPokemonName + " joined the party.");
        bridge.setLastAction("script-trade-complete:" + functionName + ":" + lastSpecies);
    }

    /**
     * Symbols are tried first, skipping the trade call names and any shorter than three
     * characters. Next comes a quoted string of at least three letters, digits, underscores,
     * spaces or dashes, with spaces turned into underscores, so "Mr Mime" gives Mr_Mime. Then a
     * species-like argument is tried, and finally TRADED_POKEMON.
     */
    private String tradeReceivedSpecies(String script) {
        for (String symbol : EssentialsScriptUtil.scriptSymbols(script)) {
            if (symbol.equalsIgnoreCase("pbStartTradePC") || symbol.equalsIgnoreCase("pbStartTrade")
                    || symbol.equalsIgnoreCase("pbChoosePokemonForTradePC")
                    || symbol.equalsIgnoreCase("pbChoosePokemonForTrade")
                    || symbol.equalsIgnoreCase("pbTrade")) {
                continue;
            }
            if (symbol.length() >= 3) {
                return symbol;
            }
        }
        for (String quoted : EssentialsScriptUtil.quotedStrings(script)) {
            if (quoted != null && quoted.matches("[A-Za-z0-9_ -]{3,}")) {
                return quoted.replace(' ', '_');
            }
        }
        String species = EssentialsScriptUtil.firstSpeciesLikeArgument(script);
        if (species != null && !species.isBlank() && !species.equalsIgnoreCase(EssentialsScriptUtil.firstEssentialsCall(script))) {
            return species;
        }
        return "TRADED_POKEMON";
    }

    /**
     * The camera target event is the first integer, or the running event, or 0. A pan needs at
     * least two integers and otherwise only waits; every call adds four wait frames.
     */
    private void applyCamera(RgssEventSummary summary, String script) {
        List<Integer> numbers = EssentialsScriptUtil.allInts(script);
        if (script.contains("pbCameraReset")) {
            bridge.centerCameraOnPlayer();
        } else if (script.contains("pbCameraToEvent")) {
            int eventId = numbers.isEmpty() ? (summary == null ? 0 : summary.id()) : numbers.get(0);
            bridge.moveCameraToEvent(eventId);
        } else if (script.contains("pbPanoramaMove") && numbers.size() >= 2) {
            bridge.panCameraBy(numbers.get(0), numbers.get(1));
        }
        bridge.addWaitFrames(4);
        bridge.setLastAction("script-camera:" + EssentialsScriptUtil.firstEssentialsCall(script));
    }

    /**
     * Needs map, x and y as the first three integers. A fourth integer sets the facing, and
     * otherwise the current direction is kept, so pbTransfer(5, 10, 12) moves to map 5 at (10, 12)
     * with the same facing.
     */
    private boolean applyScriptTransfer(String script) {
        List<Integer> numbers = EssentialsScriptUtil.allInts(script);
        if (numbers.size() < 3) {
            return false;
        }
        int direction = numbers.size() >= 4 ? numbers.get(3) : bridge.playerDirection();
        return bridge.transfer(numbers.get(0), numbers.get(1), numbers.get(2), direction);
    }

    private void applySelfSwitch(RgssEventSummary summary, String script) {
        List<Integer> numbers = EssentialsScriptUtil.allInts(script);
        List<String> quoted = EssentialsScriptUtil.quotedStrings(script);
        int mapId = bridge.mapId();
        int eventId = summary == null ? 0 : summary.id();
        // With two integers, or a number as the first argument, the first is the event id. With
        // three or more they are map then event.
        if (numbers.size() >= 2 || Pattern.compile("pbSetSelfSwitch\\s*\\(\\s*[0-9]+\\s*,").matcher(script).find()) {
            eventId = numbers.get(0);
        }
        if (numbers.size() >= 3) {
            mapId = numbers.get(0);
            eventId = numbers.get(1);
        }
        String switchName = quoted.isEmpty() ? "A" : quoted.get(0);
        // The value is false whenever the word false appears anywhere in the statement, and true
        // otherwise. The switch defaults to A when nothing is quoted, and an event id of 0 or less
        // only produces the tag.
        boolean value = !script.toLowerCase(Locale.ROOT).contains("false");
        if (eventId > 0) {
            bridge.setSelfSwitch(mapId, eventId, switchName, value);
        }
        bridge.setLastAction(String.format("script-pbSetSelfSwitch:%03d:%d:%s=%s", mapId, eventId, switchName, value));
    }

    /**
     * Tries four assignment forms in order: a switch set to true or false, a variable set to a
     * literal, a variable set from pbGet with an optional plus or minus, and a $PokemonSystem,
     * $PokemonGlobal or $player field set to a boolean or number. A literal such as
     * $game_variables[5] = 3 never reaches the pbGet pattern. Numeric writes clear the variable's
     * text slot. Field writes store true as 1 and false as 0 in the variable given by
     * essentialsStateVariable.
     */
    private boolean applyGlobalAssignment(String script) {
        Matcher switchMatcher = Pattern.compile("\\$game_switches\\s*\\[\\s*([0-9]+)\\s*]\\s*=\\s*(true|false)", Pattern.CASE_INSENSITIVE).matcher(script);
        if (switchMatcher.find()) {
            int switchId = EssentialsScriptUtil.parseInt(switchMatcher.group(1), 0);
            boolean value = Boolean.parseBoolean(switchMatcher.group(2).toLowerCase(Locale.ROOT));
            if (switchId > 0) {
                bridge.setSwitch(switchId, value);
            }
            bridge.setLastAction("script-game-switch:" + switchId + "=" + value);
            return true;
        }
        Matcher variableMatcher = Pattern.compile("\\$game_variables\\s*\\[\\s*([0-9]+)\\s*]\\s*=\\s*(-?[0-9]+)").matcher(script);
        if (variableMatcher.find()) {
            int variableId = EssentialsScriptUtil.parseInt(variableMatcher.group(1), 0);
            int value = EssentialsScriptUtil.parseInt(variableMatcher.group(2), 0);
            if (variableId > 0) {
                bridge.setVariable(variableId, value);
                bridge.removeTextVariable(variableId);
            }
            bridge.setLastAction("script-game-variable:" + variableId + "=" + value);
            return true;
        }
        Matcher variableGetMatcher = Pattern.compile("\\$game_variables\\s*\\[\\s*([0-9]+)\\s*]\\s*=\\s*pbGet\\s*\\(\\s*([0-9]+)\\s*\\)\\s*([+\\-])?\\s*([0-9]+)?").matcher(script);
        if (variableGetMatcher.find()) {
            int variableId = EssentialsScriptUtil.parseInt(variableGetMatcher.group(1), 0);
            int sourceId = EssentialsScriptUtil.parseInt(variableGetMatcher.group(2), 0);
            int value = bridge.variableValue(sourceId);
            // The offset is applied only when both the sign and the number are present:
            // $game_variables[5] = pbGet(3) - 2 with variable 3 at 10 stores 8.
            if (variableGetMatcher.group(3) != null && variableGetMatcher.group(4) != null) {
                int delta = EssentialsScriptUtil.parseInt(variableGetMatcher.group(4), 0);
                value += "-".equals(variableGetMatcher.group(3)) ? -delta : delta;
            }
            if (variableId > 0) {
                bridge.setVariable(variableId, value);
                bridge.removeTextVariable(variableId);
            }
            bridge.setLastAction("script-game-variable-pbget:" + variableId + "=" + value);
            return true;
        }
        Matcher stateMatcher = Pattern.compile("\\$(PokemonSystem|PokemonGlobal|player)\\.([A-Za-z0-9_!?]+)\\s*=\\s*(true|false|-?[0-9]+)", Pattern.CASE_INSENSITIVE).matcher(script);
        if (stateMatcher.find()) {
            String prefix = stateMatcher.group(1);
            String field = stateMatcher.group(2);
            String raw = stateMatcher.group(3).toLowerCase(Locale.ROOT);
            int value = "true".equals(raw) ? 1 : "false".equals(raw) ? 0 : EssentialsScriptUtil.parseInt(raw, 0);
            bridge.setVariable(EssentialsScriptUtil.essentialsStateVariable(prefix + "." + field), value);
            bridge.setLastAction("script-essentials-state:" + prefix + "." + field + "=" + value);
            return true;
        }
        return false;
    }

    /**
     * Statements that mention rival, nieto, grandson or azul in any case default to Azul; other
     * statements use the player's name, or Player when it is null or blank.
     */
    private String defaultEnteredText(String script) {
        String normalized = script == null ? "" : script.toLowerCase(Locale.ROOT);
        if (normalized.contains("rival") || normalized.contains("nieto")
                || normalized.contains("grandson") || normalized.contains("azul")) {
            return "Azul";
        }
        return bridge.playerName() == null || bridge.playerName().isBlank() ? "Player" : bridge.playerName();
    }

    /**
     * Adapter that passes each EssentialsBattleHelperHandler.Bridge call unchanged to the outer
     * bridge, so the battle helper writes the same variables, messages, battles and party state as
     * the rest of this class.
     */
    private static final class BattleHelperBridge implements EssentialsBattleHelperHandler.Bridge {
        private final Bridge bridge;

        BattleHelperBridge(Bridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public int variableValue(int variableId) {
            return bridge.variableValue(variableId);
        }

        @Override
        public int firstPartyMemberId() {
            return bridge.firstPartyMemberId();
        }

        @Override
        public void setVariable(int variableId, int value) {
            bridge.setVariable(variableId, value);
        }

        @Override
        public void setLastAction(String action) {
            bridge.setLastAction(action);
        }

        @Override
        public void setLastBattleResult(int result) {
            bridge.setLastBattleResult(result);
        }

        @Override
        public void setLastMessage(String message) {
            bridge.setLastMessage(message);
        }

        @Override
        public void addWaitFrames(int frames) {
            bridge.addWaitFrames(frames);
        }

        @Override
        public void startBattle(String label, boolean trainer) {
            bridge.startBattle(label, trainer);
        }

        @Override
        public void healParty(String reason) {
            bridge.healParty(reason);
        }
    }
}
