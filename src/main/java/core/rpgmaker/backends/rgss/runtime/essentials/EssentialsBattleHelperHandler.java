/*
 * Sorts a battle-related Essentials script by the name of its first call into one of six fixed
 * name groups, then applies small bookkeeping effects for that group through the Bridge instead of
 * running battle logic. apply is the single entry point: it tests the groups in a fixed order and
 * sends the name, and for the lifecycle group the whole script, to a group-specific method. Every
 * effect is a Bridge call: integer variables are bumped or set, wait frames are added, the party
 * may be healed, and a battle may be started or given a result. Each handled call ends by
 * recording a last-action string made of a group prefix and the call name. The handler keeps no
 * state of its own beyond the Bridge, so every counter lives behind the Bridge.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import java.util.Set;

/** Applies Essentials battle helper Script Calls without imposing full battle mechanics. */
public final class EssentialsBattleHelperHandler {
    /**
     * Names here are matched exactly and case-sensitively against the first call name, and this
     * group is tested first in apply, so it takes precedence over later groups. Set.of fails class
     * initialization if a name appears twice within one set, so new entries must be unique per
     * set.
     */
    private static final Set<String> BATTLE_LIFECYCLE = Set.of("pbStartBattle", "pbEndBattle", "pbEndTurn",
            "pbCanRun", "pbGetReplacementPokemonIndex", "pbCanSwitchIn", "pbGetOpposingIndicesInOrder",
            "pbGetOwnerFromBattlerIndex", "pbLoadTrainer", "pbLoadTrainer_random", "pbGenerateWildPokemon",
            "pbStoreCaught", "pbGainExp", "pbGainExpFromExpCandy", "pbEvolution", "pbBeginTurn",
            "pbEndOfRoundPhase", "pbCommandPhase", "pbSwitch", "pbChooseToSwitchOut", "pbClearSwitching",
            "pbOnLeavingBattle", "pbPartyStarts", "pbPartyOrder", "pbBattleArenaUpdate", "pbThrowPokeBall",
            "pbBoxesFull", "pbSwitchInBetween", "pbCanSwitchOut", "pbDefaultChooseNewEnemy", "pbProcessTurn",
            "pbRecall", "pbSendOut", "pbRecordAndStoreCaughtPokemon", "pbMoveCaughtToBox", "pbCanUsePokeBall",
            "pbCheckWin", "pbGainExpOne", "pbHatch", "pbLevelUp", "pbAttackPhase", "pbCommandPhaseLoop",
            "pbEORSwitch", "pbEndOfBattle", "pbEndRockClimb", "pbFaintBattler", "pbCanShift",
            "pbDefaultChooseEnemyCommand", "pbStartBattleSendOut", "pbWildBattleSuccess", "pbGenerateEgg",
            "pbCanSwitch", "pbBattle", "pbBattleLoop", "pbBeginAttackPhase", "pbBeginCommandPhase",
            "pbAttackPhaseMegaEvolution", "pbAttackPhaseSwitch", "pbTrainerBattleSuccess", "pbTriggeredTrainerEvents",
            "pbTryUseMove", "pbBattlePokemonDebug", "pbTrainerTypeEditorNew", "pbOnAllBattlersEnteringBattle",
            "pbOnEnteringBattle", "pbPickup", "pbThrowSuccess", "pbTrainerTypeCheck", "pbTriggerActivated",
            "pbTriggeredCounterEvents", "pbVanishCheck", "pbAttackPhaseCall", "pbAttackPhaseItems", "pbAttackPhaseMoves",
            "pbAttackPhasePriorityChangeMessages", "pbBattlerFlee", "pbBeginEndOfRoundPhase", "pbBattleArenaJudgment",
            "pbBattleArenaBattlers", "pbCanTripleBattle", "pbAddSwap", "pbBattleTowerRules", "pbBugContestStartOver",
            "pbEORShiftDistantBattlers", "pbInChallenge", "pbInitSwapScreen", "pbMatchOver", "pbOnScreenEnd",
            "pbOnStartingBattle", "pbOrganizedBattleEx", "pbPlayBattle", "pbPhoneReadyToBattle", "pbPlaceEncounter",
            "pbRegisterShift", "pbReplenishBattlePokemon", "pbResetTempAfterBattle", "pbSafariStart", "pbSendOutBattlers",
            "pbSetBattleRule", "pbSetCaught", "pbSetParty", "pbSetUpSides", "pbShift", "pbStoreTempForBattle",
            "pbTrainerBattleCheck", "pbMoveCaughtToBox_overlay", "pbPlacePokemon", "pbPlace_Multi",
            "pbPlayBattleFromFile", "pbRandomPokemonFromRule", "pbRecordBattlerAsParticipated", "pbRemoveBattleRule",
            "pbRoamingPokemonBattle", "pbRuledBattle", "pbSafariBattle", "pbSetReadyToBattle", "pbSetDefeated",
            "pbStartBattleSendOut_WithTitles", "pbTrainerBattleSuccessPoints", "pbUsePokeBallInBattle", "pbAddEgg",
            "pbBattleChallengeBattle", "pbBattleChallengeBeginSpeech", "pbBattleChallengeGraphic",
            "pbChampionBattleEnd", "pbDebugPlayBattle", "pbDoubleTrainerBattle", "pbDoubleWildBattle",
            "pbEliteFourEnd", "pbEnterHallOfFame", "pbGenEgg", "pbPikaCupRules", "pbPokeCupRules",
            "pbPrimeCupRules", "pbRecordLastBattle", "pbResetRaidProperties", "pbShowdown",
            "pbRecordBattlerAsActive", "pbStrictLittleCupRules", "pbTripleTrainerBattle",
            "pbTripleWildBattle");
    /**
     * Status names only bump one counter, and heal the party for names that look like cures; no
     * status is actually inflicted.
     */
    private static final Set<String> BATTLE_STATUS = Set.of("pbCanSleep", "pbPoison", "pbParalyze", "pbBurn",
            "pbConfuse", "pbInflictStatus", "pbCureConfusion", "pbCanInflictStatus", "pbFlinch", "pbCanFreeze",
            "pbFreeze", "pbCanAttract", "pbPurify", "pbCureAttract", "pbCanSynchronizeStatus", "pbSleep",
            "pbCanSleepYawn", "pbAttract", "pbAromatherapyHeal", "pbContinueStatus", "pbHasAnyStatus",
            "pbHasStatus", "pbAbilityStatusCureCheck", "pbConfusionBerry", "pbCanFrostbite", "pbCanConfuseSelf",
            "pbSleepDuration", "pbCanBurnSynchronize", "pbCanParalyzeSynchronize", "pbCanPoisonSynchronize",
            "pbHasStatusPokemon", "pbFrostbite", "pbAbilityPrompt", "pbAbilityTriggered",
            "pbCanFrostbiteSynchronize", "pbPokerus", "pbResting");
    /**
     * Damage-group names share one counter, and the substring tests in applyDamage choose the
     * extra effects, so a name's wording decides what it does here.
     */
    private static final Set<String> BATTLE_DAMAGE = Set.of("pbDamagingMove", "pbSuccessCheckAgainstTarget",
            "pbModifyDamage", "pbBaseAccuracy", "pbSpeed", "pbChangeTypes", "pbHiddenPower", "pbHasMove",
            "pbSetPP", "pbCancelMoves", "pbEndOfMoveUsageEffect", "pbEffectWhenDealingDamage",
            "pbAbilityOnTerrainChange", "pbTriggerAbilityOnGainingIt", "pbEORCountDownSideEffect", "pbTakeEffectDamage",
            "pbRecoilDamage", "pbSelfKO", "pbMoveFailedAromaVeil", "pbRaiseStatStageBasic", "pbLowerStatStageByAbility",
            "pbItemOnStatDropped", "pbCalcDamage", "pbItemTerrainStatBoostCheck", "pbPursuit", "pbWeight",
            "pbAbilitiesOnDamageTaken", "pbBaseDamageMultiplier", "pbCalcTypeModSingle", "pbCheckFormOnMovesetChange",
            "pbCritialOverride", "pbHasOtherType", "pbHitEffectivenessMessages", "pbIsChargingTurn", "pbMoveCanTarget",
            "pbAccuracyCheck", "pbAdditionalEffectChance", "pbSimpleFormChange", "pbMegaEvolve", "pbGetMoveWithID",
            "pbDisobey", "pbChangeUsageCounters", "pbEORCountDownBattlerEffect", "pbEORCountDownFieldEffect",
            "pbCheckFormOnWeatherChange", "pbEachCombination", "pbEffectsOnMakingHit", "pbGetDefenseStats",
            "pbGetAttackStats", "pbHPChanged", "pbHealAmount", "pbHitAndHPLossAnimation", "pbLowerStatStageByCause",
            "pbMessageOnRecall", "pbMissMessage", "pbMove", "pbRecoverHPFromDrain", "pbCalcTypeMod",
            "pbChargingTurnEffect", "pbCurrentMoveID", "pbEffectivenessMessage", "pbEncoredMoveIndex",
            "pbGetMoveScore", "pbMoveFailedTargetAlreadyMoved", "pbSuccessCheckPerHit", "pbTeamAbleNonActiveCount",
            "pbWeather", "pbMaxUsesOfEVLoweringBerry", "pbMaxUsesOfIVRaisingItem", "pbRaiseHappinessAndLowerEV",
            "pbRaiseHappinessAndReduceHeart", "pbStatIncreasingBerry", "pbUseIVRaisingItem", "pbUseItem",
            "pbUseMove", "pbAbilitiesOnSwitchOut", "pbItemsOnUnnerveEnding", "pbMoveFailedLastInRound",
            "pbMoveImmunityStatRaisingAbility", "pbObedienceCheck", "pbReducePP", "pbResetStatStages", "pbRestorePP",
            "pbSetAbilityTrigger", "pbSymbiosis", "pbHasMegaRing", "pbBattleRestorePP", "pbBaseDamageTera",
            "pbCalcAccuracyModifiers", "pbCalcDamageMultipliers", "pbCalcDamageMults_Random_original", "pbCalcDamage_original",
            "pbCaptureCalc", "pbChangeTargets", "pbCheckForMirrorArmor", "pbCheckForSwitch", "pbCheckForm",
            "pbCheckFormOnStatusChange", "pbCheckOpposingAbility", "pbCrashDamage", "pbEORStatusProblemDamage",
            "pbFightMenu_Action", "pbFightMenu_Cancel", "pbFightMenu_Confirm", "pbFightMenu_End",
            "pbFightMenu_Extra", "pbFightMenu_Shift", "pbGenerateMoveList", "pbGetFreeTrainerParty",
            "pbGetLearnableEggMoves", "pbGetMegaRingName", "pbGetMoveScores", "pbGetOwnerIndexFromPartyIndex",
            "pbHyperMode", "pbInProgress", "pbIsCritical", "pbIsOwner", "pbItemOpposingStatGainCheck",
            "pbItemStatRestoreCheck", "pbLastInTeam", "pbLowerStatStageBasic", "pbAbilitiesOnIntimidated",
            "pbAbleTeamCounts", "pbAttackingTurnEffect", "pbBaseStatTotal", "pbBattleMechanicIsRegistered",
            "pbCanChooseAnyMove", "pbChangeSide", "pbChangeTargetByAbility", "pbCheckBattleAllowed",
            "pbCheckDamageAbsorption", "pbCheckForMove", "pbCheckPurify", "pbConfusionDamage", "pbConsumeItemInBag",
            "pbCriticalCode", "pbDesignateTargetsForHit", "pbEndureKOMessage", "pbEnemyShouldMegaEvolve",
            "pbEscapeRate", "pbFaintLives", "pbFinalizeMoveTriggers", "pbFirstTarget", "pbCheckUseOnPokemon",
            "pbGetBestTypeJudgment", "pbImmunityByAbility", "pbInitialEffect", "pbItem", "pbItemEndOfMoveCheck",
            "pbItemOnIntimidatedCheck", "pbItemUseAnimation", "pbLowerTargetMultipleStats", "pbMaxLevelInTeam",
            "pbMirrorStatUpsOpposing", "pbModifyTargets", "pbNumPositions", "pbOnStartUse_move_original",
            "pbOpposingParty", "pbOverrideSuccessCheckPerHit", "pbPlayerBattlerCount", "pbPredictMoveFailure",
            "pbPrimalReversion", "pbProtectMessage", "pbQuickChargingMove", "pbRageHitCount", "pbRaidStyleCapture",
            "pbRaiseIndividualValues", "pbRecordDamageLost", "pbRegisterMegaEvolution", "pbRegisteredMegaEvolution",
            "pbRest", "pbSleepSelf", "pbTeamLengthFromBattlerIndex", "pbToggleRegisteredMegaEvolution",
            "pbUseItemInBattle", "pbUseItemOnBattler", "pbAbleToTarget", "pbAddFaintedAlly", "pbAddRageHit",
            "pbAddToBattleTriggers", "pbArceusTransform", "pbAttackPhaseSpecialActions1", "pbAttackPhaseSpecialActions2",
            "pbAttackPhaseSpecialActions3", "pbBalancedLevel", "pbCanChooseMovePartial", "pbCanUseAnyBattleMechanic",
            "pbCanUseOnPokemon", "pbCanUseShadowPattern", "pbCheckAllFainted", "pbCheckFlingSuccess",
            "pbCheckFormOnHeldItemChange", "pbCheckRevealed", "pbCalcDamageMults_Abilities",
            "pbCalcDamageMults_Badges", "pbCalcDamageMults_Field", "pbCalcDamageMults_Global",
            "pbCalcDamageMults_Items", "pbCalcDamageMults_Other", "pbCalcDamageMults_Screens",
            "pbCalcDamageMults_Status", "pbCalcDamageMults_Type", "pbCalcDamageMults_Weather",
            "pbCalcOptimalType", "pbCalcTypeMultsJudgment", "pbConfusionDuration", "pbCallTrainer",
            "pbChangeUser", "pbDeleteHazardSprites", "pbEOREffectDamage", "pbEOREndBattlerEffects",
            "pbEOREndFieldEffects", "pbEOREndSideEffects", "pbEORHealingEffects", "pbEORSeaOfFireDamage",
            "pbEORTerrainHealing", "pbEORTrappingDamage", "pbEORUseFutureSight", "pbEORWeatherDamage",
            "pbEORWishHealing", "pbEffectsAfterMove2", "pbEffectsAfterMove3", "pbEndOfBattle_restore",
            "pbEnsureParticipants", "pbEntryHazards", "pbEvolveBattler", "pbFaintPoints", "pbFaintedAllyCount",
            "pbFindUser", "pbFlinchChance", "pbGainExp_evo_en_combate", "pbGenerateBattleTrainer",
            "pbGenerateChallenge", "pbGenerateZMoves", "pbGetEligibleBattleMechanic", "pbGetEvoFamilies",
            "pbGetFinalModifiers", "pbGetJudgmentType", "pbGetLegalMoves", "pbGetLegalMoves2",
            "pbGetMovesToScore", "pbGetOpponent", "pbGetOwnerFromPartyIndex", "pbGetRelearnableMoves",
            "pbGetStartExperience", "pbGiveItems", "pbHasEgg", "pbHasMoveFunction", "pbHasZRing", "pbHit",
            "pbHoneyGather", "pbHyperModeObedience", "pbInflictHPDamage", "pbIsIronThere", "pbIsItemThere",
            "pbJustRaiseEffortValues", "pbLowerAttackStatStageIntimidate", "pbLowerSpecialAttackStatStageIntimidate",
            "pbMessagesOnBattlerEnteringBattle", "pbMessagesOnReplace_WithTitles", "pbMidbattleScripting",
            "pbMindScore", "pbMoveCategory", "pbMove_overlay", "pbNaturalGiftBaseDamage", "pbPinchChange",
            "pbPreTeraTypes", "pbPursuitSpecialActions", "pbRaiseEffortValues", "pbRandomMove",
            "pbRestoreActivations", "pbRestoreUsedItems", "pbReviveInParty", "pbShouldInvertScore",
            "pbTargetHasTypeImmunity", "pbUpdateParticipants", "pbUseIVRaisingItemMulti", "pbWeatherCheck",
            "pbWeatherMoveUse", "pbCanUseBattleMechanic", "pbCheckAble", "pbCheckItems",
            "pbCheckSpecies", "pbChoseMove", "pbEachNonEggPokemon", "pbFirstAblePokemon",
            "pbGetDynamaxPokemon", "pbGetExpPercentage", "pbGetFSpeciesFromForm", "pbGetSpeciesFromFSpecies",
            "pbHasDynamaxBand", "pbHasEligible", "pbHasMoveType", "pbHasTeraOrb",
            "pbJustRaiseIndividualValues", "pbProcessMoveAgainstTarget", "pbReducePPOther", "pbTeamAllFainted");
    /**
     * Item-group names bump their own counter and heal only when the name contains one of the
     * substrings tested in applyItem.
     */
    private static final Set<String> BATTLE_ITEM = Set.of("pbBattleHPItem", "pbHPItem", "pbItemStatusCureCheck",
            "pbBattleItemCanRaiseStat", "pbUseEVRaisingItem", "pbMaxUsesOfEVRaisingItem", "pbUseItemMessage",
            "pbMoveTypePoweringUpGem", "pbMoveTypeWeakeningBerry", "pbBattleItemCanCureStatus", "pbReturnUnusedItemToBag",
            "pbGiveItemToPokemon", "pbItemRestoreHP", "pbItemUsesAllActions");
    /**
     * Scene-group names are handled inline in apply with only a wait, a counter bump and a last
     * action, and no group-specific method.
     */
    private static final Set<String> BATTLE_SCENE = Set.of("pbStartTerrain", "pbEndPrimordialWeather",
            "pbChargingTurnMessage", "pbInitEffects", "pbInitSprites", "pbLoadBattleAnimations",
            "pbReplaceAbilitySplash", "pbStartWeather", "pbStartWeatherAbility", "pbCallItemAnimation", "pbAnim",
            "pbBattleAnimation", "pbBattleAnimationCore", "pbAnimationCore", "pbSpriteSetAnimFrame",
            "pbEOREndBattlerSelfEffects", "pbEOREndWeather", "pbEOREndTerrain", "pbFindMoveAnimDetails",
            "pbUpdateBattlerInfo", "pbDisplayChargeMessage", "pbDeleteTrickRoomBackground",
            "pbAbilitiesOnNeutralizingGasEnding", "pbAnyBattlerLowHP", "pbCalcDamageMults_Random",
            "pbChoseMoveFunctionCode", "pbContinualAbilityChecks", "pbCreateBattle", "pbEffectsAfterMove",
            "pbGainEVsOne", "pbGenerateWildPokemon_randomized", "pbGetBattleRuleList", "pbGetBattleType",
            "pbGetMoveScoreAgainstTarget", "pbMessagesOnReplace", "pbMissingTrainer", "pbMoveCaughtToParty",
            "pbPredictMoveFailureAgainstTarget", "pbProcessMoveHit", "pbReduceDamage", "pbRepeatHit",
            "pbRevertBattlerEnd", "pbRevertBattlerStart", "pbShowFailMessages", "pbShowOpponent",
            "pbShowPartyLineup", "pbSingleOrDoubleWildBattle", "pbStartBattleCore", "pbSwapBattlers",
            "pbStopContinuousWeather", "pbAttackingTurnMessage", "pbMoveImmunityHealingAbility",
            "pbNumHits_original", "pbOnStartUse_original", "pbReduceLauncherPoints", "pbResetTypes",
            "pbSwitchOutTargetEffect", "pbTransform", "pbAnimateHitAndHPLost", "pbAnimateMegaEvolution",
            "pbCreateBattler", "pbCreateDamageNumberSprite", "pbCreateTargetTexts", "pbDecideWinnerScore",
            "pbDoPurify", "pbEffectsOnBattlerEnteringPosition", "pbFindMoveAnimation", "pbGenerateMaxMoves",
            "pbStartContinuousWeather", "pbStartWeatherAnimation", "pbBattleChallengeTrainer",
            "pbBattleDebug", "pbBattleDebugBattlerInfo", "pbBattleDebugPokemonInfo", "pbBattleEvolution",
            "pbBattleEvolutionSuccess", "pbBattleIntroAnimation", "pbBugContestBattle", "pbDecideWinner",
            "pbDecideWinnerEffectiveness", "pbHatchAnimation", "pbHatch_overlay", "pbHideCaptureBall",
            "pbHideDatabox", "pbHideQuantity", "pbItemAnimation", "pbHold_Multi", "pbLoadMoveToAnim",
            "pbPreviewTeam", "pbRegisterEnemySpecialAction", "pbRegisterEnemySpecialAction2",
            "pbRegisterEnemySpecialActionFromMove", "pbSelectBattleSettings", "pbSelectBattlerInfo",
            "pbSetTrickRoomBackground", "pbShowMegaEvolution", "pbShowPrimalReversion",
            "pbSwapBattlerSprites", "pbUpdateTargetIcons", "pbUpdateWeather", "pbViewOpponentCards",
            "pbWeatherMessage");
    /**
     * Targeting-group names are handled inline in apply and always set the same party-derived
     * variable, whichever targeting call it was.
     */
    private static final Set<String> BATTLE_TARGETING = Set.of("pbOpposingBattlerCount", "pbTeamIndexRangeFromBattlerIndex",
            "pbChooseTarget", "pbSelectBattler", "pbConvertBattlerIndex", "pbAutoChooseMove", "pbAble", "pbEachPokemon",
            "pbFindTargets", "pbFirstFreePos", "pbAddTargetRandomFoe", "pbAddTargetRandomAlly", "pbTargetsMultiple");

    /**
     * All reads and writes go through this bridge, so increments are only correct if variableValue
     * returns the value most recently written by setVariable.
     */
    private final Bridge bridge;

    /**
     * The bridge is stored without a check; a null bridge only fails once a recognized call
     * reaches a bridge method, because unmatched scripts never touch it.
     */
    public EssentialsBattleHelperHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns true once one group handles the script and false when none does, in which case the
     * bridge has not been called at all. Groups are tested in declaration order and the first
     * match wins, so a name present in two sets is handled only by the earlier group.
     */
    public boolean apply(String script) {
        // Only the first call name is considered; later calls in the same script have no effect
        // here. Set.of sets throw NullPointerException from contains(null), so this helper must
        // return a non-null name.
        String name = EssentialsScriptUtil.firstEssentialsCall(script);
        if (BATTLE_LIFECYCLE.contains(name)) {
            applyLifecycle(name, script);
            return true;
        }
        if (BATTLE_STATUS.contains(name)) {
            applyStatus(name);
            return true;
        }
        if (BATTLE_DAMAGE.contains(name)) {
            applyDamage(name);
            return true;
        }
        if (BATTLE_ITEM.contains(name)) {
            applyItem(name);
            return true;
        }
        if (BATTLE_SCENE.contains(name)) {
            // The frame count comes from a case-sensitive substring test: pbBattleAnimation and
            // pbItemAnimation wait 6 frames, while pbAnim and pbWeatherMessage wait 2.
            bridge.addWaitFrames(name.contains("Animation") ? 6 : 2);
            // Read-modify-write increment; two handlers writing variable 100046 between the read
            // and the write would lose a count.
            bridge.setVariable(100046, bridge.variableValue(100046) + 1);
            bridge.setLastAction("script-battle-scene-helper:" + name);
            return true;
        }
        if (BATTLE_TARGETING.contains(name)) {
            // Clamped to at least 1, so a first party member id of 0 or -3 stores 1 and an id of
            // 25 stores 25.
            bridge.setVariable(100048, Math.max(1, bridge.firstPartyMemberId()));
            bridge.setVariable(100049, bridge.variableValue(100049) + 1);
            bridge.setLastAction("script-battle-target-helper:" + name);
            return true;
        }
        // No group matched, so nothing was written and no last action was recorded.
        return false;
    }

    private void applyLifecycle(String name, String script) {
        // Every lifecycle name bumps variable 100020 before the branch-specific work, including
        // names that reach only the final else.
        bridge.setVariable(100020, bridge.variableValue(100020) + 1);
        if ("pbStartBattle".equals(name)) {
            bridge.addWaitFrames(18);
            // The battle counts as a trainer battle if the lowercased script contains "trainer"
            // anywhere, so pbStartBattle("TrainerRed") and a trainer-type argument both qualify.
            // The label comes from battleLabel.
            bridge.startBattle(battleLabel(script), script.toLowerCase().contains("trainer"));
        } else if ("pbEndBattle".equals(name)) {
            // Ending a battle always reports result 0 and adds a short 6-frame wait; no outcome is
            // computed.
            bridge.setLastBattleResult(0);
            bridge.addWaitFrames(6);
        } else if ("pbEndTurn".equals(name) || "pbBeginTurn".equals(name)) {
            // Begin and end of turn share counter 100041, so one full turn that calls both adds 2.
            bridge.setVariable(100041, bridge.variableValue(100041) + 1);
            bridge.addWaitFrames(1);
        } else if ("pbRest".equals(name)) {
            bridge.healParty("rest");
            bridge.setVariable(100064, bridge.variableValue(100064) + 1);
            bridge.setLastBattleResult(0);
            bridge.addWaitFrames(4);
        } else if ("pbCanRun".equals(name)) {
            // Set to a fixed 1 rather than incremented, so repeated pbCanRun calls leave it at 1.
            bridge.setVariable(100042, 1);
        } else if ("pbStoreCaught".equals(name) || "pbThrowPokeBall".equals(name)) {
            // Storing and throwing share counter 100043; only a throw also adds an 8-frame wait.
            bridge.setVariable(100043, bridge.variableValue(100043) + 1);
            if ("pbThrowPokeBall".equals(name)) {
                bridge.addWaitFrames(8);
            }
        } else if ("pbRecordAndStoreCaughtPokemon".equals(name) || "pbMoveCaughtToBox".equals(name)) {
            // Bumps the same counter 100043 as pbStoreCaught, so a script that calls both counts
            // twice, and it also reports result 0.
            bridge.setVariable(100043, bridge.variableValue(100043) + 1);
            bridge.setLastBattleResult(0);
        } else if (name.startsWith("pbGainExp") || "pbEvolution".equals(name) || "pbLevelUp".equals(name)
                || "pbHatch".equals(name)) {
            // startsWith makes pbGainExp, pbGainExpOne and pbGainExpFromExpCandy all land here and
            // share counter 100044 with evolution, level-up and hatching.
            bridge.setVariable(100044, bridge.variableValue(100044) + 1);
        } else if (name.contains("Switch") || name.contains("Party")) {
            // Reached only when no earlier branch matched; case-sensitive substrings send names
            // like pbCanSwitchIn, pbClearSwitching and pbPartyOrder here, adding a 2-frame wait on
            // top of what the final else does.
            bridge.setVariable(100025, Math.max(1, bridge.firstPartyMemberId()));
            bridge.addWaitFrames(2);
        } else {
            // Every remaining lifecycle name, for example pbLoadTrainer, stores the clamped party
            // member id in 100025 with no wait.
            bridge.setVariable(100025, Math.max(1, bridge.firstPartyMemberId()));
        }
        // Recorded after all branch effects, so the last action reflects a fully applied call.
        bridge.setLastAction("script-battle-lifecycle-helper:" + name);
    }

    private void applyStatus(String name) {
        // Every status name bumps counter 100045, whether it inflicts, checks or cures.
        bridge.setVariable(100045, bridge.variableValue(100045) + 1);
        // Case-sensitive test: pbCureConfusion, pbCureAttract and pbAbilityStatusCureCheck contain
        // "Cure" and heal, as do pbPurify and pbAromatherapyHeal by exact name.
        if (name.contains("Cure") || "pbPurify".equals(name) || "pbAromatherapyHeal".equals(name)) {
            bridge.healParty("battle-status");
        }
        bridge.setLastAction("script-battle-status-helper:" + name);
    }

    private void applyDamage(String name) {
        // Incremented and then clamped to at least 1, so a stored 0 or -5 becomes 1 and a stored 3
        // becomes 4.
        bridge.setVariable(100027, Math.max(1, bridge.variableValue(100027) + 1));
        // pbRest is a member of the damage group, so this branch heals with source "rest", bumps
        // 100064 and reports result 0. The later substring tests still run, and pbRest matches
        // none of them.
        if ("pbRest".equals(name)) {
            bridge.healParty("rest");
            bridge.setVariable(100064, bridge.variableValue(100064) + 1);
            bridge.setLastBattleResult(0);
        }
        // These tests are independent of the pbRest branch and of each other, so pbCalcDamage only
        // bumps 100028, while pbHealAmount bumps 100028 and also heals below.
        if (name.contains("Damage") || name.contains("KO") || name.contains("Recoil")
                || name.contains("HP") || name.contains("Heal")) {
            bridge.setVariable(100028, bridge.variableValue(100028) + 1);
        }
        // pbRecoverHPFromDrain matches both "HP" above and "Recover" here, so it bumps 100028 and
        // heals with source "battle-heal".
        if (name.contains("Heal") || name.contains("Recover")) {
            bridge.healParty("battle-heal");
        }
        bridge.setLastAction("script-battle-damage-helper:" + name);
    }

    private void applyItem(String name) {
        // Every item name bumps counter 100047 before the heal test.
        bridge.setVariable(100047, bridge.variableValue(100047) + 1);
        // Case-sensitive substrings: pbBattleHPItem and pbHPItem match "HPItem",
        // pbItemStatusCureCheck matches "StatusCure", and pbItemRestoreHP matches "Restore".
        if (name.contains("HPItem") || name.contains("StatusCure") || name.contains("Restore")) {
            bridge.healParty("battle-item");
        }
        bridge.setLastAction("script-battle-item-helper:" + name);
    }

    /**
     * Uses the first quoted string, then a species-like argument, then "Battle". Blank includes
     * whitespace-only values, so pbStartBattle(" ") falls through to the species step. Both
     * helpers must return non-null strings for isBlank to work.
     */
    private static String battleLabel(String script) {
        String quoted = EssentialsScriptUtil.firstQuotedString(script);
        if (!quoted.isBlank()) {
            return quoted;
        }
        String species = EssentialsScriptUtil.firstSpeciesLikeArgument(script);
        return species.isBlank() ? "Battle" : species;
    }

    /**
     * Host hooks that carry every side effect of the handler; setVariable and variableValue must
     * share one store for the counters to accumulate.
     */
    public interface Bridge {
        int firstPartyMemberId();

        void startBattle(String label, boolean trainerBattle);

        void setLastBattleResult(int result);

        /**
         * The source strings passed here are "rest", "battle-status", "battle-heal" and
         * "battle-item", which tell the host which path asked for the heal.
         */
        void healParty(String source);

        /**
         * Frames are added rather than set, so several handled calls in a row accumulate their
         * waits.
         */
        void addWaitFrames(int frames);

        int variableValue(int variableId);

        void setVariable(int variableId, int value);

        void setLastMessage(String message);

        void setLastAction(String action);
    }
}
