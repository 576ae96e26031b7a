/*
 * Simulates the presentation effect of the first Essentials helper call found in a script line,
 * using a bridge to the script executor. apply gets the helper name from EssentialsScriptUtil and
 * looks it up in three fixed name sets in the order AUDIO, VISUAL, MENU. It then passes the name
 * and the full script text to the matching handler. Each handler reads what it needs from the
 * script, such as a frame count, quoted text, an audio argument or item symbols. It then drives
 * the bridge through queued audio, fades, tones, wait frames, choice prompts, shop and PC screens,
 * and game variable writes. The class holds no state beyond the bridge, and every handled call
 * ends by recording a last-action tag.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;
import core.rpgmaker.backends.rgss.data.RgssColorToneSummary;
import core.rpgmaker.backends.rgss.runtime.RgssAudioCommand;
import core.rpgmaker.backends.rgss.runtime.profile.RgssCompatibilityScriptExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Not meant to be subclassed. The only per-call state lives in the bridge's variables, so one
 * instance can handle script lines in sequence without being reset.
 */
public final class EssentialsPresentationHelperHandler {
    /**
     * Helper names handled by applyAudio. Set.of throws IllegalArgumentException on a duplicate
     * element, so adding a name that is already in this set makes class initialization fail. The
     * same holds for VISUAL and MENU.
     */
    private static final Set<String> AUDIO = Set.of(
            "pbBGMFade", "pbBGMStop", "pbPauseAndPlayBGM", "pbResolveAudioFile", "pbFadeOutInWithMusic",
            "pbCueBGM", "pbResumeBattleBGM", "pbBGSFade", "pbGetTrainerBattleBGM", "pbGetWildBattleBGM",
            "pbMEStop", "pbResolveAudioSE", "pbPlayBGM", "pbBGSStop", "pbGetBattleLowHealthBGM",
            "pbPlayActionSE", "pbPlayCry", "pbPlayTrainerIntroBGM", "pbGetTrainerBattleBGMFromType");
    /**
     * Helper names handled by applyVisual. A name that appears here and also in MENU, such as
     * pbDataTextItems, is always handled as visual, because apply tests this set before MENU.
     */
    private static final Set<String> VISUAL = Set.of(
            "pbSetMosaic", "pbAnimation", "pbSetNarrowFont", "pbDoEnsureBitmap", "pbSetParams",
            "pbTermninarPkmnAnimado", "pbDrawDataNotes", "pbPropertyList", "pbPositionNearMsgWindow",
            "pbSetDisplay", "pbPrepareWindow", "pbSetResizeFactor", "pbSetArrow", "pbPlace",
            "pbDrawDataList", "pbDisplayDots", "pbDelete", "pbDisposed", "pbSetSeen",
            "pbUpdateDummyPokemon", "pbGetSystemFrame", "pbGetSpeechFrame", "pbGetMonthName",
            "pbDisplayMessage", "pbDisplayPausedMessage", "pbCallTitle", "pbCreateCel", "pbMark",
            "pbHideInfoUI", "pbShowInfo", "pbTopRightWindow", "pbMain", "pbUpdateShinyInfo",
            "pbGetSpeaker", "pbCopyBitmap", "pbDrawOutlineText", "pbBottomLeft", "pbDisplayUseMessage",
            "pbGetBTTrainers", "pbFrameUpdate", "pbHideMessageBox", "pbPrintException", "pbRgssExists",
            "pbTryFonts", "pbTryString", "pbWaitMessage", "pbDrawNumber", "pbEXPBar", "pbFlashScreens",
            "pbGetGoldString", "pbGetSystemFontName", "pbHold", "pbCopy", "pbDisplayHappiness",
            "pbInCinematicSpeech", "pbMostrarPkmnAnimado", "pbRefreshUIPrompt", "pbShake", "pbShowOutline",
            "pbSceneStandby", "pbSetQuickSwap", "pbToggleDataboxes", "pbStore", "pbTakeItemFromPokemon",
            "pbGetOwnerItems", "pbReplace", "pbSetOrigin", "pbReleaseBox", "pbChangeBackground",
            "pbAutoPosition", "pbCreateBackdropSprites", "pbDisposeSprites", "pbDrawGauge",
            "pbDrawSpeciesDataList", "pbGetDisplayEffects", "pbPauseScene", "pbPokemonDebug",
            "pbPositionHatchMask", "pbRefreshIndexChanged", "pbSetParameter", "pbSettingToTextSpeed",
            "pbShowSpeakerWindows", "pbFadeInScene", "pbFadeOutScene", "pbDisplayMail", "pbBitmapName",
            "pbDayNightTint", "pbDrawTrainerCardFront", "pbHideSpeaker", "pbHideUIPrompt", "pbOpen",
            "pbPopFade", "pbPushFade", "pbRefreshScreen", "pbSetSpritesToColor", "pbShowAndDispose",
            "pbScreenZoomX", "pbAddEffectsDisplay", "pbAddStatsDisplay", "pbAddTypesDisplay",
            "pbAddWildIconDisplay", "pbConvertAnimToNewFormat", "pbCreateTrainerInfo", "pbDataTextEggGroup",
            "pbDataTextFamily", "pbDataTextGeneral", "pbDataTextHabitat", "pbDataTextMoveSource",
            "pbDataTextShape", "pbDataTextStats", "pbDecisionOnDraw", "pbDisplayShinyLeaf",
            "pbDisposeSprite", "pbEditBG", "pbFlash", "pbGetAbbrevMonthName", "pbGetBattleBGM",
            "pbGetCommands", "pbGetDateDisplay", "pbGetFileChar", "pbGetLanguage", "pbGetTileBitmap",
            "pbGetUserName", "pbUpdateBattlerIcons", "pbUpdateChoices", "pbUpdateColumnNumbers",
            "pbUpdateInfoSprites", "pbUpdateRowNumbers", "pbUpdateSpeakerWindows", "pbMapScene",
            "pbMarking", "pbOnPlace", "pbOpenSetDetail", "pbPlace_overlay", "pbPlayIntroAnimation",
            "pbSelectBG", "pbSelectElement", "pbSetFieldBackground", "pbShadowSize",
            "pbShowSpeaker", "pbSpindaSpots", "pbStartScene2", "pbStorePokemon_overlay",
            "pbToggleBlackBars", "pbToggleUIPrompt", "pbTrainerCard", "pbUpdateAnnotation",
            "pbUpdateBallIcon", "pbUpdateBattlerSelection", "pbUpdateMoveInfoWindow", "pbUpdateScore",
            "pbUpdateSubstituteSprite", "pbVersion21", "pbAddSpriteOutline", "pbAnimEditorHelpWindow",
            "pbCellProperties", "pbCommonAnimationExists", "pbCreateCoins", "pbDataTextAbilitySource",
            "pbDataTextItemSource", "pbDefaultNarrowFontName", "pbDefaultSmallFontName",
            "pbDefaultSystemFontName", "pbDefaultWindowskin", "pbDisplayIVRatings", "pbDoUpdateOverlay",
            "pbDoUpdateOverlay2", "pbDrawPlainText", "pbDrawText", "pbEntry", "pbEventScreen",
            "pbFlashArea", "pbFlashInOut", "pbFlashRefresh", "pbGetAnimation", "pbGetAutotile",
            "pbGetSmallFontName", "pbGetSpriteList", "pbGetTextSpeed", "pbGetTileset",
            "pbGetTrainerInfo", "pbGetTrainerTypeGender", "pbHideHelp", "pbHideMoney", "pbHidePartyTab",
            "pbHideSpeakerWindows", "pbMakeAllStarsInvisible", "pbMarkingSetArrow", "pbGetBattlefieldFiles",
            "pbGetExceptionMessage", "pbInitialize", "pbIsFaded", "pbPlayCryOnOverworld", "pbPocketColor",
            "pbPositionHint", "pbProcessText", "pbReceiveGiftAnimation", "pbRefreshAnnotations",
            "pbRefreshMGCommands", "pbRemoveDuplicates", "pbReset", "pbResetCel", "pbResetFamilyIcons",
            "pbRunPictures", "pbSaveShadows", "pbScreenCapture", "pbScreenZoomY", "pbSelectSE",
            "pbSetSpeechFrame", "pbSetWindowText", "pbSetWithOutline", "pbSpriteHitTest", "pbSrcOver",
            "pbSubtract", "pbToggleBallInfo", "pbToggleBattleInfo", "pbToggleMoveInfo",
            "pbUpdateExpandScreen", "pbUpdateNarrowScreen", "pbUpdateOutline", "pbUpdateSpeaker",
            "pbShiftLine", "pbUpdateBallSelection", "pbAllocateAnimation", "pbAnimList", "pbAnimName",
            "pbAnimatePrimalReversion", "pbAnimateTile", "pbAnimateTrainerIntros", "pbAnimationEditor",
            "pbAnimationLoop", "pbAnimationSpeed", "pbAnimationsOrganiser", "pbApplyMetricsToSprite",
            "pbAutoPositionAll", "pbBatteryLow", "pbBushDepthBitmap", "pbBushDepthTile",
            "pbButtonInputProcessing", "pbCellBatch", "pbClearAnnotations", "pbClearFrames",
            "pbClearIfEnded", "pbClearSlotInfo", "pbCloseSearch", "pbColorOutline",
            "pbConvertRPGAnimation", "pbCopyFrames", "pbCopy_overlay", "pbCreatePokemonSprite",
            "pbCreateSprites", "pbCreateTrainerBackSprite", "pbCreateTrainerFrontSprite",
            "pbCreateWeatherOverlay", "pbDataPageMenu", "pbDataTextEncounters", "pbDataTextItems",
            "pbDecisionOnTime", "pbDefaultCursorPosition", "pbDefaultSpeechFrame", "pbDefaultSystemFrame",
            "pbDefaultTextSpeed", "pbDisplayBattlePointsWindow", "pbDisplayCoinsWindow",
            "pbDisplayGoldWindow", "pbDisplayIVRating", "pbDisplayIVRatingsSV", "pbDisplayTeraType",
            "pbDisposeWeather", "pbDisposeZoomMap", "pbDrawMoveFlagIcons", "pbDrawSpecialFormText",
            "pbDrawStars", "pbDrawTeamPreviewText", "pbDrawTrainerCardBack", "pbDrawTypeEffectiveness",
            "pbEndDuel", "pbEndOpponentPlaceCard", "pbEndPlaceCard", "pbEndSellScene",
            "pbEntireSlide", "pbEntry1", "pbEntry2", "pbFlashBlackRefresh", "pbFlashItems",
            "pbFreeText", "pbFreeTextNoWindow", "pbGetHallOfFameCount", "pbGetHallOfFameSpecies",
            "pbGetNarrowFontName", "pbGetRegionalDexLength", "pbGetStorageCreatorName",
            "pbGetTrainerVictoryBGM", "pbGetWildCaptureME", "pbGetWildVictoryBGM", "pbGlobalLock",
            "pbGlobalUnlock", "pbImportAllAnimations", "pbImportAnim", "pbItemEditor",
            "pbItemEditorNew", "pbItemPrompt", "pbMain_overlay", "pbManageMysteryGifts",
            "pbMapMetadataScreen", "pbMapScreenLoop", "pbMapTree", "pbMarkingChangeSelection",
            "pbMetadataScreen", "pbMostrarMenuCustomizacion", "pbHasAnnotations", "pbMusicBook",
            "pbNotifyCards", "pbOWSpriteFilename", "pbOpponentPlaceCard", "pbPlayerChooseCard",
            "pbPlayerPlaceCard", "pbNextIndex", "pbRefreshParty", "pbRefreshSceneMap",
            "pbRefreshStyle", "pbRefreshWaitCount", "pbRepositionMessageWindow", "pbRevealTruth",
            "pbRotate", "pbScene1", "pbScene2", "pbSceneBrief", "pbSelBitmap", "pbSelectAnim",
            "pbSelectBallInfo", "pbSetScreen", "pbSetSystemFrame", "pbSetTextSpeed", "pbSetTinyFont",
            "pbSetTone", "pbShow", "pbShowAIFM", "pbShowMoney", "pbShowObjects", "pbShowOpponentCards",
            "pbShowPlayerCards", "pbShowPokedex", "pbShowQuantity", "pbShowUserStoreActions",
            "pbShowingPrompt", "pbStoreMail", "pbSuperShinyHue", "pbSwapCanceled", "pbSwapChosen",
            "pbSwap_overlay", "pbSwitchBegin", "pbSwitchEnd", "pbSwitch_overlay", "pbTakePicture",
            "pbTextBitmap", "pbThrow", "pbThrowAndDeflect", "pbTrainerInfo", "pbTrainerMapName",
            "pbTrainerSpecies", "pbTweening", "pbUpdateAlbum", "pbUpdateAnimation", "pbUpdateLowHPMusic",
            "pbUpdateSlotInfo", "pbUpdateSpeakerSprite", "pbWriteCup", "pbActivateWindows",
            "pbAddPlane", "pbAlphaBlend", "pbBallBurstCommonAnimation", "pbBlitz",
            "pbCheckPokemonBitmapFiles", "pbCreateStatusWindow", "pbDisplayStatic", "pbDrawShadow",
            "pbEntryScreen", "pbEvoFamiliesToStrings", "pbGetPlayerGraphic", "pbGetTypeColors",
            "pbHideBattlePoints", "pbLGsrc", "pbLoadRpgxpScene", "pbLockWallpaper",
            "pbConvertAnimsToNewFormat", "pbDecisionOnTime2", "pbMessageWithHelpLines", "pbMoveWithOutline",
            "pbPositionFaceWindow", "pbSetNarrowFontName", "pbSetOverworldShadow", "pbSetSmallFontName",
            "pbSetSystemFontName", "pbSheetAdd", "pbSheetRemove", "pbShowBattlePoints",
            "pbShowPicture", "pbUnlockWallpaper", "pbUpdateMsgWindowPos", "pbWaitText");
    /**
     * Helper names handled by applyMenu. Only names in this set reach applyMenu, so a name tested
     * in one of applyMenu's branches but absent here never reaches that branch.
     */
    private static final Set<String> MENU = Set.of(
            "pbDrawMoveList", "pbBoxCommands", "pbChooseItemScreen", "pbShowMenu", "pbStartBox",
            "pbItemMenu", "pbChooseSpeciesList", "pbEnterPokemonName", "pbBoxName", "pbChooseBox",
            "pbCloseBox", "pbDisplayConfirm", "pbDexEntry", "pbJudge", "pbHeldPokemon", "pbWithdraw",
            "pbChangeSelection", "pbHideMenu", "pbDebugMenu", "pbRegisterMove", "pbChooseFromGameDataList",
            "pbPartyScreen", "pbSortDataList", "pbRefreshDexSearch", "pbOptions", "pbSelect",
            "pbStartLoadScreen", "pbStartOver", "pbGetDexList", "pbPageCustomUse", "pbRelease",
            "pbForgetMove", "pbGoToNext", "pbGoToPrevious", "pbChooseMoveList", "pbCommands2",
            "pbDexSearchCommands", "pbRefreshList", "pbCanRegisterItem", "pbFightMenu", "pbFilterDataList",
            "pbLoadRegionalDexes", "pbRedrawList", "pbRefreshDexList", "pbRegisterItem", "pbSelectBox",
            "pbPartySetArrow", "pbStartFlyScreen", "pbSwap", "pbTrainerPosition", "pbChangeCursor",
            "pbChangeTab", "pbChooseMoveToForget", "pbChooseSpeciesDataList", "pbCommandMenu",
            "pbCommands3", "pbListScreenBlock", "pbJumpToBox", "pbPokemonScreen", "pbStartForgetScene",
            "pbRefreshFilter", "pbBuyScreen", "pbAutoFightMenu", "pbCanShowCommands", "pbChooseAbilityList",
            "pbChooseItemList", "pbChoosePoke", "pbChooseSpecies", "pbChooseTypeList", "pbClose",
            "pbCommandMenuEx", "pbMenu", "pbMoveCursor", "pbPreSelect", "pbUseItemOnPokemon",
            "pbCheckForItem", "pbPageCustomOption", "pbSwapBoxes", "pbSwitchBoxToLeft",
            "pbSwitchBoxToRight", "pbUpdateCoins", "pbChooseLanguage", "pbCanShowFightMenu",
            "pbCancelChoice", "pbAnnotate", "pbAllRegionalSpecies", "pbBugContestScore",
            "pbFightMenu_Update", "pbFindBoxWithSpace", "pbGetBTPokemon", "pbHallOfFamePC",
            "pbJudgeCheckpoint", "pbMoveSelection", "pbPlayerDisplayParty", "pbResetCommandsIndex",
            "pbRibbonSelection", "pbSelectBoxInternal", "pbSelectMoveMenu", "pbSelectPartyInternal",
            "pbShowCommandsWithHelp", "pbStartForgetScreen", "pbStartPokemonMenu", "pbChoose",
            "pbChooseBuyItem", "pbChooseEggFromPC", "pbChooseList", "pbChooseTradablePokemon",
            "pbCloseScene", "pbCloseSet", "pbCommandsSortable", "pbDepositItemScreen",
            "pbDisplayConfirmMessage", "pbEachPage", "pbLegacyMenu", "pbUpdatePC", "pbMassRelease",
            "pbNameEntry", "pbNewGame", "pbNewSecretBase", "pbNewTrainer", "pbNickname",
            "pbNicknameAndStore", "pbTossItemScreen", "pbUseKeyItem", "pbUseKeyItemInField",
            "pbWithdrawItemScreen", "pbAbrirAlbum", "pbBattlePointShop", "pbCanAddForModeList",
            "pbCanFavoriteItem", "pbChooseDataList", "pbChooseForm", "pbChoosePokemonFromPC",
            "pbChooseSet", "pbChooseToUseItem", "pbCloseSetDetail", "pbColumnEmpty", "pbDuel",
            "pbDynamicItemList", "pbEndBuyScene", "pbEndPictureScene", "pbCurrentBox",
            "pbEncounterTypeEditor", "pbGetHallOfFameStats", "pbGetMessage", "pbGetStorageCreator",
            "pbGetTMMoves", "pbLearnEggMoveScreen", "pbMessageWithHelp", "pbOpenBattlerInfo",
            "pbOpenGenericListSearch", "pbOpenSet", "pbPartyChangeSelection", "pbPauseMenu",
            "pbPokemonGiveScreen", "pbPokemonInHallOfFame", "pbPokemonMultipleEntryScreenEx",
            "pbPurifyChamber", "pbRelearnMoveScreen", "pbRuleBook", "pbSafariCommandMenu",
            "pbSaveInProgress", "pbSearch", "pbDexSearch", "pbSearchDexList", "pbSelectParty",
            "pbSetCommands", "pbShowHelp", "pbShowPartyTab", "pbSortBox", "pbStartBuyOrSellScene",
            "pbStartBuyScene", "pbStartReadyMenu", "pbStartSceneSingle", "pbTrackPopupMenu",
            "pbTrainerPCMenu", "pbWriteMail", "pbActionCommands", "pbArrangeByTier", "pbBagUseItem",
            "pbBuyScreen_original", "pbCallMenu", "pbCanStore", "pbChangeMaximum", "pbChangeSet",
            "pbChooseBallList", "pbChooseBoxWithSpace", "pbChooseContact", "pbChooseMoveListForSpecies",
            "pbChooseNum", "pbChoosePokeball", "pbChooseSellItem", "pbChooseSpeciesFormList",
            "pbChooseToUseSpecialCommand", "pbChooseTradablePokemonPC", "pbChooseTradeExpertPokemonPC",
            "pbChooseTriadCard", "pbConfirmSerious", "pbConnectionsEditor", "pbDataTextItems",
            "pbDataTextEncounters", "pbDebugDayCare", "pbDebugFixInvalidTiles", "pbDebugRoamers",
            "pbDebugVariableScreen", "pbEnterBoxName", "pbGenerateDataLists", "pbMoveToMailbox",
            "pbEncounterMapVersionEditor", "pbEncountersEditor", "pbMoveTutorAnnotations",
            "pbMoveTutorChoose", "pbPCItemStorage", "pbPCMailbox", "pbPCSelection", "pbPartyMenu",
            "pbPokedex", "pbPokemonEditor", "pbPokemonGiveMailScreen", "pbPokemonMultipleEntryScreenOrder",
            "pbRegionalDexEditor", "pbRegionalDexEditorMain", "pbRelicStone", "pbRelicStoneScreen",
            "pbRunMenu", "pbSellScreen", "pbStartDeleteScene", "pbStartDeleteScreen", "pbStartDuel",
            "pbStartLoadScreen_overlay", "pbStartPictureScene", "pbStartPurify", "pbStartRent",
            "pbStartRentScene", "pbStartSceneBrief", "pbStartSceneEntry", "pbStartScenePC",
            "pbStartScreenEntry", "pbStartScreenPC", "pbStartSelectMoveMenu", "pbStartSellScene",
            "pbStartSellScene2", "pbStartSwap", "pbStartSwapScene", "pbStoreAllOrNone", "pbTeamPreview",
            "pbTilePuzzle", "pbTilesetScreen", "pbTimingList", "pbTrainerBattleEditor",
            "pbTrainerTypeEditor", "pbWithdraw_overlay", "pbBugContestDecided", "pbBugContestUndecided",
            "pbCanTriadDuel", "pbChooseApricorn", "pbChooseRentals", "pbChooseStatList", "pbChooseSwaps",
            "pbClearData", "pbCloseSubMenu", "pbContestHeld", "pbFluteMenu", "pbLottery", "pbPrepareRentals",
            "pbSellTriads", "pbShowCommandsWithHelpAndText", "pbStartChooseMoveScreen", "pbTextEntry",
            "pbTriadList", "pbViewHallOfFameEntry");

    /**
     * Receives every side effect this handler produces: variables, text variables, messages,
     * audio, fades, waits and screens. It is supplied once at construction and is not replaced.
     */
    private final RgssCompatibilityScriptExecutor.Bridge bridge;

    /**
     * Stores the executor's bridge as given; no null check is done here, so a null bridge fails
     * only on the first handled call.
     */
    public EssentialsPresentationHelperHandler(RgssCompatibilityScriptExecutor.Bridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns true when the script's first Essentials call is in one of the three sets and its
     * effect has been applied, and false when the name is unknown so the caller can try other
     * handlers. For example, a script whose first call is pbBGMStop returns true after queueing a
     * STOP_BGM command. A script starting with an unlisted helper returns false and touches
     * nothing on the bridge.
     */
    public boolean apply(String script) {
        // The immutable sets from Set.of throw NullPointerException on contains(null), so the
        // lookups below depend on firstEssentialsCall returning a non-null name for any script.
        String name = EssentialsScriptUtil.firstEssentialsCall(script);
        // Audio is checked first, so a name in AUDIO and another set is treated as audio.
        if (AUDIO.contains(name)) {
            applyAudio(name, script);
            return true;
        }
        // Reached only when the name is not an audio helper.
        if (VISUAL.contains(name)) {
            applyVisual(name, script);
            return true;
        }
        // Menu is the last set tested, so it only gets names absent from AUDIO and VISUAL.
        if (MENU.contains(name)) {
            applyMenu(name, script);
            return true;
        }
        // No bridge call has been made on this path, so an unrecognised helper leaves variables,
        // audio and last action as they were.
        return false;
    }

    /**
     * Turns an audio helper into queued stop or play commands, optional fades and waits, or, for
     * any name without its own branch, a record of the resolved argument in variable 100521. The
     * branches are tested in order and each returns, so exactly one effect applies per call.
     */
    private void applyAudio(String name, String script) {
        // Extracted before branching because the cue branch and the final resolve path both use
        // it. The fade and stop branches ignore it.
        String argument = EssentialsScriptUtil.firstAudioLikeArgument(script);
        // Fades the screen to full (255), stops the BGM, waits, then fades back to 0. The fade-in
        // is started after the wait is queued, so the bridge sees the fade-out, the pause and then
        // the fade-in in that order.
        if ("pbFadeOutInWithMusic".equals(name)) {
            // The duration falls back to 16 frames when the script has no integer and is floored
            // at 8. A script giving 4 yields 8, and one giving 60 keeps 60.
            int duration = Math.max(8, EssentialsScriptUtil.firstInt(script, 16));
            bridge.startFade(255, duration);
            // The empty file name with the STOP_BGM kind targets whatever BGM is playing, and the
            // fade length travels in the summary's third field.
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_BGM, new RgssAudioFileSummary("", 100, duration));
            // The pause is capped at 30 frames, so a 60-frame fade waits only 30 before the fade
            // back to 0 starts. With the default 16, the wait is 16.
            bridge.addWaitFrames(Math.min(duration, 30));
            bridge.startFade(0, duration);
            // The recorded action includes the clamped duration, for example
            // script-audio:fade-out-in-music:16 when no number was given.
            bridge.setLastAction("script-audio:fade-out-in-music:" + duration);
            return;
        }
        if ("pbBGSFade".equals(name)) {
            // The floor is 1 here rather than 8, so an explicit 0 or a negative number becomes a
            // 1-frame fade and a 1-frame wait.
            int duration = Math.max(1, EssentialsScriptUtil.firstInt(script, 16));
            // Stops background sound with the fade duration in the summary. The wait below uses
            // the same 30-frame cap as the BGM fade.
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_BGS, new RgssAudioFileSummary("", 100, duration));
            bridge.addWaitFrames(Math.min(duration, 30));
            bridge.setLastAction("script-audio:bgs-fade:" + duration);
            return;
        }
        // The plain stops pass 100 as the summary's third field and add no wait frames, so the
        // script continues immediately.
        if ("pbBGMStop".equals(name)) {
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_BGM, new RgssAudioFileSummary("", 100, 100));
            bridge.setLastAction("script-audio:bgm-stop");
            return;
        }
        // Mirrors the BGM stop for background sound.
        if ("pbBGSStop".equals(name)) {
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_BGS, new RgssAudioFileSummary("", 100, 100));
            bridge.setLastAction("script-audio:bgs-stop");
            return;
        }
        // Stops a music effect with the same fixed summary values as the other stops.
        if ("pbMEStop".equals(name)) {
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_ME, new RgssAudioFileSummary("", 100, 100));
            bridge.setLastAction("script-audio:me-stop");
            return;
        }
        // Same shape as the BGS fade but stops BGM. A default script gives a 16-frame fade and a
        // 16-frame wait, and 45 gives a 45-frame fade with a 30-frame wait.
        if ("pbBGMFade".equals(name)) {
            int duration = Math.max(1, EssentialsScriptUtil.firstInt(script, 16));
            bridge.queueAudio(RgssAudioCommand.Kind.STOP_BGM, new RgssAudioFileSummary("", 100, duration));
            bridge.addWaitFrames(Math.min(duration, 30));
            bridge.setLastAction("script-audio:bgm-fade:" + duration);
            return;
        }
        // These three cue-style helpers share one path and differ only in the name written to the
        // last action.
        if ("pbPauseAndPlayBGM".equals(name) || "pbCueBGM".equals(name) || "pbResumeBattleBGM".equals(name)) {
            // A blank argument, or one that begins with "pb", is not queued as a file to play. The
            // action is still recorded below, so the call counts as handled either way.
            if (!argument.isBlank() && !argument.startsWith("pb")) {
                bridge.queueAudio(RgssAudioCommand.Kind.PLAY_BGM, new RgssAudioFileSummary(argument, 100, 100));
            }
            // Records both the helper and the raw argument, even when nothing was queued, for
            // example script-audio:bgm-cue:pbCueBGM: for an empty argument.
            bridge.setLastAction("script-audio:bgm-cue:" + name + ":" + argument);
            return;
        }
        // Every other AUDIO name ends here, for example pbResolveAudioFile, pbPlayBGM or
        // pbPlayCry. None of them queues audio; they store the argument text in text variable
        // 100521 and a number derived from it in the numeric variable with the same id.
        bridge.setTextVariable(100521, argument);
        // The stored number is the absolute value of the string's hash. It is non-negative except
        // when the hash is Integer.MIN_VALUE, which Math.abs returns unchanged, and an empty
        // argument stores 0.
        bridge.setVariable(100521, Math.abs(argument.hashCode()));
        bridge.setLastAction("script-audio-resolve:" + argument);
    }

    /**
     * Counts each visual helper in a hashed variable slot, then applies a small effect (tone,
     * fade, wait or message) and records the helper name as the last action. Every branch adds at
     * least one wait frame, except pbSetMosaic, which starts a tone instead.
     */
    private void applyVisual(String name, String script) {
        // floorMod keeps the offset in 0..59 even for negative hashes, so slots run from 100620 to
        // 100679. For example, a hash of -7 gives offset 53 and id 100673. Different names can
        // share a slot and then share one counter.
        int variableId = 100620 + Math.floorMod(name.hashCode(), 60);
        // This is a read-then-write increment through the bridge. It happens before the branch, so
        // every visual helper is counted, including those that fall to the default one-frame wait.
        bridge.setVariable(variableId, bridge.variableValue(variableId) + 1);
        if ("pbSetMosaic".equals(name)) {
            // Starts a tone of all zeros over the given number of frames, defaulting to 8 and
            // floored at 1. No wait frames are added on this branch.
            bridge.startTone(new RgssColorToneSummary(0, 0, 0, 0), Math.max(1, EssentialsScriptUtil.firstInt(script, 8)));
        } else if ("pbAnimation".equals(name)) {
            // Animations block for at least 6 frames, defaulting to 12 when the script has no
            // integer.
            bridge.addWaitFrames(Math.max(6, EssentialsScriptUtil.firstInt(script, 12)));
        } else if ("pbFadeOutScene".equals(name)) {
            // Uses the same default of 16 and floor of 8 as pbFadeOutInWithMusic, but only fades
            // out, waiting up to 30 frames.
            int duration = Math.max(8, EssentialsScriptUtil.firstInt(script, 16));
            bridge.startFade(255, duration);
            bridge.addWaitFrames(Math.min(duration, 30));
        } else if ("pbFadeInScene".equals(name)) {
            // The fade-in counterpart: the level goes to 0 over the clamped duration, with the
            // same 30-frame wait cap.
            int duration = Math.max(8, EssentialsScriptUtil.firstInt(script, 16));
            bridge.startFade(0, duration);
            bridge.addWaitFrames(Math.min(duration, 30));
        } else if ("pbDisplayMessage".equals(name) || "pbDisplayPausedMessage".equals(name)) {
            String message = EssentialsScriptUtil.firstQuotedString(script);
            // A script without quoted text, or with only blank text, leaves the previous last
            // message in place instead of clearing it.
            if (!message.isBlank()) {
                bridge.setLastMessage(message);
            }
            // The 4-frame wait is added even when no message was set.
            bridge.addWaitFrames(4);
        } else if ("pbDisplayDots".equals(name)) {
            // Dots get a fixed 12-frame wait; any number in the script is ignored.
            bridge.addWaitFrames(12);
        } else {
            // Every other visual helper is reduced to a single-frame wait, which keeps the script
            // advancing one frame per call.
            bridge.addWaitFrames(1);
        }
        // Written after the branch, so every visual path records the same tag format with the
        // helper name.
        bridge.setLastAction("script-presentation-visual:" + name);
    }

    /**
     * Counts each menu helper in a hashed slot, then maps groups of helper names to a bridge
     * screen: a choice prompt, PC, shop or name entry, or to extra counters. The branches are an
     * if-else chain tested top to bottom, so a name listed in two groups gets only the first
     * group's effect.
     */
    private void applyMenu(String name, String script) {
        // floorMod keeps the offset in 0..79, so slots span 100700 to 100779. They do not overlap
        // the visual range of 100620 to 100679 or the fixed ids 100200 to 100211 used below.
        int variableId = 100700 + Math.floorMod(name.hashCode(), 80);
        // Done for every MENU name before the branches, so even helpers that hit the final else
        // still bump their hashed counter.
        bridge.setVariable(variableId, bridge.variableValue(variableId) + 1);
        if ("pbPartyScreen".equals(name) || "pbPlayerDisplayParty".equals(name) || "pbStartPokemonMenu".equals(name)) {
            // Party helpers open a three-entry prompt tied to variable 100204, the same id the
            // Pokemon choice branch uses, with cancel index 0.
            bridge.openScriptChoice(100204, List.of("Party", "Summary", "Cancel"), 0, "Choose a Pokemon.");
            bridge.setLastAction("script-presentation-party-screen:" + name);
        } else if ("pbBoxCommands".equals(name) || "pbStartBox".equals(name) || "pbChooseBox".equals(name)
                || "pbCloseBox".equals(name) || "pbWithdraw".equals(name)) {
            // These box helpers all open the PC with the helper name as the source.
            bridge.openPc(name);
            bridge.setLastAction("script-presentation-box:" + name);
        } else if ("pbSwapBoxes".equals(name) || "pbSwitchBoxToLeft".equals(name) || "pbSwitchBoxToRight".equals(name)) {
            // Box switching opens the PC like the branch above and also increments the shared
            // counter in variable 100209. One call therefore bumps both this counter and the
            // hashed slot.
            bridge.openPc(name);
            bridge.setVariable(100209, bridge.variableValue(100209) + 1);
            bridge.setLastAction("script-presentation-box:" + name);
        } else if ("pbBuyScreen".equals(name) || "pbStartBuyScene".equals(name) || "pbStartBuyOrSellScene".equals(name)
                || "pbBuyScreen_original".equals(name) || "pbSellScreen".equals(name)
                || "pbStartSellScene".equals(name) || "pbStartSellScene2".equals(name)) {
            // scriptSymbols must return a mutable list, because removeIf on an unmodifiable list
            // throws UnsupportedOperationException.
            List<String> items = EssentialsScriptUtil.scriptSymbols(script);
            // The buy-side helper names are removed with a case-insensitive match, so only the
            // other symbols go to the shop. For example, symbols [pbBuyScreen, POTION, POKEBALL]
            // open a two-item shop and record :2.
            items.removeIf(symbol -> symbol.equalsIgnoreCase("pbBuyScreen"));
            items.removeIf(symbol -> symbol.equalsIgnoreCase("pbStartBuyScene"));
            items.removeIf(symbol -> symbol.equalsIgnoreCase("pbStartBuyOrSellScene"));
            items.removeIf(symbol -> symbol.equalsIgnoreCase("pbBuyScreen_original"));
            // The list passed to the shop is the filtered one, and its size after filtering is
            // what the action string reports.
            bridge.openShop(items);
            bridge.setLastAction("script-presentation-buy-screen:" + items.size());
        } else if ("pbChooseBuyItem".equals(name) || "pbBattlePointShop".equals(name)) {
            // Same shop flow as above, but only these two helper names are filtered out of the
            // symbols before the shop opens.
            List<String> items = EssentialsScriptUtil.scriptSymbols(script);
            items.removeIf(symbol -> symbol.equalsIgnoreCase("pbChooseBuyItem"));
            items.removeIf(symbol -> symbol.equalsIgnoreCase("pbBattlePointShop"));
            bridge.openShop(items);
            bridge.setLastAction("script-presentation-buy-screen:" + items.size());
        } else if ("pbChooseItemScreen".equals(name) || "pbItemMenu".equals(name) || "pbChooseItemList".equals(name)
                || "pbCanUseItemOnPokemon".equals(name) || "pbUseItemOnPokemon".equals(name)
                || "pbCheckForItem".equals(name) || "pbDepositItemScreen".equals(name)
                || "pbTossItemScreen".equals(name) || "pbUseKeyItem".equals(name)
                || "pbUseKeyItemInField".equals(name) || "pbWithdrawItemScreen".equals(name)
                || "pbChooseToUseItem".equals(name) || "pbDynamicItemList".equals(name)
                || "pbCheckUseOnPokemon".equals(name) || "pbBagUseItem".equals(name)
                || "pbChooseBallList".equals(name) || "pbChooseSellItem".equals(name)) {
            // The first inventory item id is written into 100200 before the prompt opens with that
            // same variable id, so the variable holds an item id while the prompt is shown.
            int itemId = bridge.firstInventoryItemId();
            bridge.setVariable(100200, itemId);
            // A two-entry prompt where cancel index 0 refers to "Use item".
            bridge.openScriptChoice(100200, List.of("Use item", "Cancel"), 0, "Choose an item.");
            bridge.setLastAction("script-presentation-item-menu:" + name);
        } else if ("pbDrawMoveList".equals(name) || "pbRegisterMove".equals(name)
                || "pbForgetMove".equals(name)) {
            // Move helpers get a fixed three-entry prompt on variable 100201; no move data is read
            // from the script or the party.
            bridge.openScriptChoice(100201, List.of("Move 1", "Move 2", "Cancel"), 0, "Choose a move.");
            bridge.setLastAction("script-presentation-move-menu:" + name);
        } else if ("pbChoosePoke".equals(name) || "pbChooseSpecies".equals(name)
                || "pbChooseSpeciesDataList".equals(name) || "pbChooseEggFromPC".equals(name)
                || "pbChooseTradablePokemon".equals(name) || "pbChoosePokemonFromPC".equals(name)
                || "pbChooseForm".equals(name) || "pbChooseTradablePokemonPC".equals(name)
                || "pbChooseTradeExpertPokemonPC".equals(name) || "pbChooseMoveListForSpecies".equals(name)
                || "pbChooseSpeciesFormList".equals(name)) {
            // Species and Pokemon pickers all share variable 100204 with the party screen branch,
            // so their prompts write to the same id.
            bridge.openScriptChoice(100204, List.of("Pokemon 1", "Pokemon 2", "Cancel"), 0, "Choose a Pokemon.");
            bridge.setLastAction("script-presentation-pokemon-choice:" + name);
        } else if ("pbChooseAbilityList".equals(name)) {
            // Ability choice uses its own variable, 100207, with two placeholder entries and
            // Cancel.
            bridge.openScriptChoice(100207, List.of("Ability 1", "Ability 2", "Cancel"), 0, "Choose an ability.");
            bridge.setLastAction("script-presentation-ability-choice:" + name);
        } else if ("pbChooseTypeList".equals(name)) {
            // Type choice uses variable 100208 and offers three fixed types plus Cancel.
            bridge.openScriptChoice(100208, List.of("Normal", "Fire", "Water", "Cancel"), 0, "Choose a type.");
            bridge.setLastAction("script-presentation-type-choice:" + name);
        } else if ("pbEnterPokemonName".equals(name) || "pbBoxName".equals(name) || "pbNameEntry".equals(name)
                || "pbNickname".equals(name) || "pbNicknameAndStore".equals(name)) {
            // Name-entry helpers open no prompt. They take the first party member's name, or
            // "Pokemon" when it is null or blank, as the entered name.
            String memberName = bridge.firstPartyMemberName();
            if (memberName == null || memberName.isBlank()) {
                memberName = "Pokemon";
            }
            // The text variable and the numeric variable share id 100202: one holds the name and
            // the other a number derived from it.
            bridge.setTextVariable(100202, memberName);
            // Lowercasing with Locale.ROOT makes the hash independent of the default locale, so
            // "Pikachu" and "PIKACHU" store the same value on every system. As with the audio
            // path, Math.abs leaves Integer.MIN_VALUE negative.
            bridge.setVariable(100202, Math.abs(memberName.toLowerCase(Locale.ROOT).hashCode()));
            // Also shows the name as the last message, so the entered name is visible without
            // reading a variable.
            bridge.setLastMessage(memberName);
            bridge.setLastAction("script-presentation-name:" + name);
        } else if ("pbDisplayConfirm".equals(name)) {
            // Cancel index 1 maps a cancel to "No", unlike the other prompts, which use index 0.
            bridge.openScriptChoice(100203, List.of("Yes", "No"), 1, "Confirm.");
            bridge.setLastAction("script-presentation-confirm:" + name);
        } else if ("pbChooseFromGameDataList".equals(name) || "pbSortDataList".equals(name)
                || "pbRefreshDexSearch".equals(name) || "pbGetDexList".equals(name)
                || "pbSelect".equals(name) || "pbGoToNext".equals(name) || "pbGoToPrevious".equals(name)
                || "pbFilterDataList".equals(name) || "pbRedrawList".equals(name) || "pbRefreshDexList".equals(name)
                || "pbLoadRegionalDexes".equals(name) || "pbDexSearchCommands".equals(name)
                || "pbRefreshList".equals(name) || "pbCommandMenuEx".equals(name) || "pbCommandMenu".equals(name)
                || "pbCommands3".equals(name) || "pbMenu".equals(name) || "pbMoveCursor".equals(name)
                || "pbPreSelect".equals(name) || "pbCanShowCommands".equals(name) || "pbAutoFightMenu".equals(name)
                || "pbClose".equals(name) || "pbChoose".equals(name) || "pbChooseList".equals(name)
                || "pbCommandsSortable".equals(name) || "pbEachPage".equals(name) || "pbLegacyMenu".equals(name)
                || "pbAbrirAlbum".equals(name) || "pbCanAddForModeList".equals(name) || "pbChooseDataList".equals(name)
                || "pbChooseSet".equals(name) || "pbColumnEmpty".equals(name) || "pbDuel".equals(name)
                || "pbEncounterTypeEditor".equals(name) || "pbOpenGenericListSearch".equals(name)
                || "pbPauseMenu".equals(name) || "pbSearch".equals(name) || "pbDexSearch".equals(name)
                || "pbSearchDexList".equals(name) || "pbSelectParty".equals(name) || "pbTrackPopupMenu".equals(name)
                || "pbActionCommands".equals(name) || "pbArrangeByTier".equals(name) || "pbCallMenu".equals(name)
                || "pbChooseContact".equals(name) || "pbChooseNum".equals(name) || "pbChoosePokeball".equals(name)
                || "pbChooseToUseSpecialCommand".equals(name) || "pbChooseTriadCard".equals(name)
                || "pbEncounterMapVersionEditor".equals(name) || "pbEncountersEditor".equals(name)
                || "pbPokedex".equals(name) || "pbPokemonEditor".equals(name) || "pbRegionalDexEditor".equals(name)
                || "pbRegionalDexEditorMain".equals(name)) {
            // All list, search, editor and generic menu helpers collapse to one three-entry prompt
            // on variable 100205.
            bridge.openScriptChoice(100205, List.of("Entry 1", "Entry 2", "Cancel"), 0, "Choose an entry.");
            bridge.setLastAction("script-presentation-list:" + name);
        } else if ("pbPageCustomOption".equals(name) || "pbChooseLanguage".equals(name)
                || "pbCanShowFightMenu".equals(name) || "pbCancelChoice".equals(name) || "pbAnnotate".equals(name)
                || "pbBugContestScore".equals(name) || "pbFightMenu_Update".equals(name)
                || "pbGetBTPokemon".equals(name) || "pbJudgeCheckpoint".equals(name) || "pbMoveSelection".equals(name)
                || "pbResetCommandsIndex".equals(name) || "pbRibbonSelection".equals(name)
                || "pbSelectMoveMenu".equals(name) || "pbShowCommandsWithHelp".equals(name)
                || "pbStartForgetScreen".equals(name) || "pbCloseScene".equals(name) || "pbCloseSet".equals(name)
                || "pbDisplayConfirmMessage".equals(name) || "pbNewGame".equals(name)
                || "pbNewSecretBase".equals(name) || "pbNewTrainer".equals(name)
                || "pbCanFavoriteItem".equals(name) || "pbCloseSetDetail".equals(name) || "pbEndBuyScene".equals(name)
                || "pbEndPictureScene".equals(name) || "pbHideHelp".equals(name) || "pbHideMoney".equals(name)
                || "pbHidePartyTab".equals(name) || "pbLearnEggMoveScreen".equals(name)
                || "pbMessageWithHelp".equals(name) || "pbOpenBattlerInfo".equals(name)
                || "pbOpenSet".equals(name) || "pbPartyChangeSelection".equals(name)
                || "pbPokemonGiveScreen".equals(name) || "pbPokemonInHallOfFame".equals(name)
                || "pbPokemonMultipleEntryScreenEx".equals(name) || "pbPurifyChamber".equals(name)
                || "pbRelearnMoveScreen".equals(name) || "pbRuleBook".equals(name)
                || "pbSafariCommandMenu".equals(name) || "pbSaveInProgress".equals(name)
                || "pbSetCommands".equals(name) || "pbShowHelp".equals(name) || "pbShowPartyTab".equals(name)
                || "pbStartReadyMenu".equals(name) || "pbStartSceneSingle".equals(name)
                || "pbWriteMail".equals(name) || "pbCanStore".equals(name)
                || "pbChangeMaximum".equals(name) || "pbChangeSet".equals(name)
                || "pbConfirmSerious".equals(name) || "pbConnectionsEditor".equals(name)
                || "pbDebugDayCare".equals(name) || "pbDebugFixInvalidTiles".equals(name)
                || "pbDebugRoamers".equals(name) || "pbDebugVariableScreen".equals(name)
                || "pbMoveTutorAnnotations".equals(name) || "pbMoveTutorChoose".equals(name)
                || "pbPartyMenu".equals(name) || "pbPokemonGiveMailScreen".equals(name)
                || "pbPokemonMultipleEntryScreenOrder".equals(name) || "pbRelicStone".equals(name)
                || "pbRelicStoneScreen".equals(name) || "pbRunMenu".equals(name)
                || "pbStartDeleteScene".equals(name) || "pbStartDeleteScreen".equals(name)
                || "pbStartDuel".equals(name) || "pbStartLoadScreen_overlay".equals(name)
                || "pbStartPictureScene".equals(name) || "pbStartPurify".equals(name)
                || "pbStartRent".equals(name) || "pbStartRentScene".equals(name)
                || "pbStartSceneBrief".equals(name) || "pbStartSceneEntry".equals(name)
                || "pbStartScreenEntry".equals(name) || "pbStartSelectMoveMenu".equals(name)
                || "pbStartSwap".equals(name) || "pbStartSwapScene".equals(name)
                || "pbStoreAllOrNone".equals(name) || "pbTeamPreview".equals(name)
                || "pbTilePuzzle".equals(name) || "pbTilesetScreen".equals(name) || "pbTimingList".equals(name)
                || "pbTrainerBattleEditor".equals(name) || "pbTrainerTypeEditor".equals(name)
                || "pbBugContestDecided".equals(name) || "pbBugContestUndecided".equals(name)
                || "pbCanTriadDuel".equals(name) || "pbChooseApricorn".equals(name)
                || "pbChooseRentals".equals(name) || "pbChooseStatList".equals(name)
                || "pbChooseSwaps".equals(name) || "pbClearData".equals(name)
                || "pbCloseSubMenu".equals(name) || "pbContestHeld".equals(name) || "pbFluteMenu".equals(name)
                || "pbLottery".equals(name) || "pbPrepareRentals".equals(name) || "pbSellTriads".equals(name)
                || "pbShowCommandsWithHelpAndText".equals(name) || "pbStartChooseMoveScreen".equals(name)
                || "pbTextEntry".equals(name) || "pbTriadList".equals(name) || "pbViewHallOfFameEntry".equals(name)) {
            // These helpers open nothing. Each call only increments the shared counter in variable
            // 100210, on top of the per-name hashed counter.
            int optionVariable = 100210;
            bridge.setVariable(optionVariable, bridge.variableValue(optionVariable) + 1);
            bridge.setLastAction("script-presentation-option:" + name);
        } else if ("pbAllRegionalSpecies".equals(name) || "pbFindBoxWithSpace".equals(name)
                || "pbHallOfFamePC".equals(name) || "pbSelectBoxInternal".equals(name)
                || "pbSelectPartyInternal".equals(name) || "pbUpdatePC".equals(name)
                || "pbMassRelease".equals(name) || "pbCurrentBox".equals(name) || "pbSortBox".equals(name)
                || "pbTrainerPCMenu".equals(name) || "pbChooseBoxWithSpace".equals(name)
                || "pbPCItemStorage".equals(name) || "pbPCMailbox".equals(name) || "pbPCSelection".equals(name)
                || "pbStartScenePC".equals(name) || "pbStartScreenPC".equals(name)
                || "pbWithdraw_overlay".equals(name)) {
            // PC and box-management helpers open the PC with their own name as the source and
            // record the same box tag as the earlier box branches.
            bridge.openPc(name);
            bridge.setLastAction("script-presentation-box:" + name);
        } else if ("pbUpdateCoins".equals(name)) {
            // The coin refresh only increments variable 100211; no coin amount is read or written.
            int coinVariable = 100211;
            bridge.setVariable(coinVariable, bridge.variableValue(coinVariable) + 1);
            bridge.setLastAction("script-presentation-coins:" + name);
        } else if ("pbOptions".equals(name) || "pbStartLoadScreen".equals(name) || "pbStartOver".equals(name)) {
            // Options, load-screen and start-over calls increment the shared counter in variable
            // 100206 without opening a screen.
            int commandVariable = 100206;
            bridge.setVariable(commandVariable, bridge.variableValue(commandVariable) + 1);
            bridge.setLastAction("script-presentation-system-menu:" + name);
        } else {
            // Any other MENU name gets only the hashed counter and a generic menu tag.
            bridge.setLastAction("script-presentation-menu:" + name);
        }
    }

    /**
     * Contract for the game-side operations this handler's logic calls: reading and writing
     * numbered and text variables, recording messages and actions, timing (waits, tones and
     * fades), audio queueing, choice prompts, and opening shop and PC screens. In this class, ids
     * above 100000 are passed to the variable methods, and fade levels of 255 and 0 are passed to
     * startFade.
     */
    public interface Bridge {
        /**
         * Read before each counter increment, so it must return the current value, which this
         * class adds 1 to.
         */
        int variableValue(int id);

        void setVariable(int id, int value);

        /**
         * Used alongside setVariable with the same id. This class writes the text and the numeric
         * value under one id on both the audio and name paths.
         */
        void setTextVariable(int id, String value);

        void setLastMessage(String message);

        /**
         * Called once per handled script with a colon-separated tag, such as
         * script-presentation-box:pbStartBox.
         */
        void setLastAction(String action);

        /**
         * Receives frame counts from 1 up to the larger of 30 and the script-supplied animation
         * length.
         */
        void addWaitFrames(int frames);

        void startTone(RgssColorToneSummary tone, int durationFrames);

        /**
         * This class calls it with 255 to fade out and 0 to fade back in, followed by a clamped
         * frame count.
         */
        void startFade(int level, int durationFrames);

        void queueAudio(RgssAudioCommand.Kind kind, RgssAudioFileSummary file);

        /**
         * The variableId ties the prompt to a game variable, and cancelChoiceIndex is an index
         * into choices: 0 for most prompts here and 1 for the Yes/No confirm.
         */
        void openScriptChoice(int variableId, List<String> choices, int cancelChoiceIndex, String message);

        /**
         * Its result is stored directly in variable 100200 before the item prompt opens.
         */
        int firstInventoryItemId();

        /**
         * This class accepts null or blank results and substitutes "Pokemon".
         */
        String firstPartyMemberName();

        /**
         * Receives the symbol list after the helper's own names have been filtered out.
         */
        void openShop(List<String> itemSymbols);

        /**
         * The source is the helper name that triggered the PC screen.
         */
        void openPc(String source);
    }
}
