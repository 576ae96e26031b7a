/*
 * Answers whether a Ruby call name is one the runtime bridge recognizes. Calls with a receiver are
 * fixed class-and-method pairs checked by the is…Method predicates, and runtimeDelegateName turns
 * a matching pair into a delegate name. Calls without a receiver are looked up in immutable name
 * sets, all joined in isDelegatedCompatibilityGlobalMethod. The bag pair also ties the global $bag
 * to the PokemonBag class. Everything is static and fixed once the class is loaded.
 */
package core.rpgmaker.backends.rgss.ruby;

import java.util.Map;
import java.util.Set;

/** Registro compartido de objetos globales y métodos runtime soportados del puente RGSS/Essentials. */
public final class RgssRubyCompatibilityRegistry {
    /**
     * Paired with POKEMON_BAG_GLOBAL: the bag methods are recognized on this class name, and
     * compatibilityGlobalObjectClasses maps the global to it.
     */
    private static final String POKEMON_BAG_CLASS = "PokemonBag";
    private static final String POKEMON_BAG_GLOBAL = "$bag";

    /**
     * Checked on its own by isCompatibilityGlobalMethod and also folded into
     * isDelegatedCompatibilityGlobalMethod. pbStartLoadScreen is also recognized as the
     * PokemonLoad method pair.
     */
    private static final Set<String> ESSENTIALS_GLOBAL_METHODS =
            Set.of(
                    "pbStartLoadScreen",
                    "pbEncounter",
                    "pbTrainerIntro",
                    "pbTrainerEnd"
            );
    /**
     * The helper sets below are read only through isDelegatedCompatibilityGlobalMethod. Set.of
     * throws at class initialization if one set lists a name twice, and lookups are exact and
     * case-sensitive.
     */
    private static final Set<String> ESSENTIALS_VISUAL_HELPERS =
            Set.of(
                    "pbHideAbilitySplash", "pbShowAbilitySplash", "pbDrawTextPositions",
                    "pbDrawImagePositions", "pbDisposeSpriteHash", "pbSetSystemFont",
                    "pbCommonAnimation", "pbDrawShadowText", "pbUpdateHazardSprites",
                    "pbDisposeMessageWindow", "pbCreateMessageWindow", "pbBottomLeftLines",
                    "pbSetHelpText", "pbShowWindow", "pbActivateWindow",
                    "pbDeactivateWindows", "pbListWindow", "pbListScreen",
                    "pbAddSprite", "pbSetSmallFont", "pbUpdateOverlay",
                    "pbShowAnimation", "pbDamageAnimation", "pbCallMoveAnimation",
                    "pbHiddenMoveAnimation", "pbAnimateSubstitute", "pbBottomRight"
            );
    private static final Set<String> ESSENTIALS_TEXT_ENTRY_HELPERS =
            Set.of("pbTrainerName", "pbEnterPlayerName", "pbEnterText", "pbEnterNPCName");
    private static final Set<String> ESSENTIALS_BITMAP_HELPERS =
            Set.of("pbResolveBitmap", "pbBitmap");

    private static final Set<String> ESSENTIALS_MAP_HELPERS =
            Set.of(
                    "pbCaveEntrance", "pbCaveExit", "pbZoomMap", "pbPanoramaMove",
                    "pbCameraReset", "pbCameraToEvent", "pbShowMap", "pbGetPlaceInfo",
                    "pbGetPlayerCharset", "pbFacingTerrainTag", "pbFacingEvent",
                    "pbGetMapNameFromId", "pbTerrainTag", "pbInSafari",
                    "pbLoadMapInfos", "pbWriteCsvRecord", "pbMapInterpreter"
            );
    private static final Set<String> ESSENTIALS_BATTLE_MOVE_HELPERS =
            Set.of(
                    "pbMoveFailed", "pbFailsAgainstTarget", "pbEffectAgainstTarget",
                    "pbEffectGeneral", "pbBaseDamage", "pbPriority",
                    "pbAdditionalEffect", "pbTarget", "pbAddTarget",
                    "pbClearChoice", "pbEffectAfterAllHits", "pbNumHits",
                    "pbRecallAndReplace", "pbBaseType", "pbCalcType",
                    "pbConsumeItem", "pbContactMove", "pbFindBattler",
                    "pbOnLosingAbility", "pbFixedDamage", "pbHeldItemTriggered",
                    "pbHeldItemTriggerCheck", "pbOnBattlerEnteringBattle", "pbCalculatePriority",
                    "pbOpposingTeam"
            );
    private static final Set<String> ESSENTIALS_BATTLE_PARTY_HELPERS =
            Set.of(
                    "pbCanUseItem", "pbItemHPHealCheck", "pbReduceHP", "pbRecoverHP",
                    "pbCureStatus", "pbFaint", "pbChangePokemon",
                    "pbAbleNonActiveCount", "pbCanChooseNonActive", "pbCanChooseMove",
                    "pbCanUseMove", "pbChooseItem", "pbStartSpeech",
                    "pbForceEndSpeech"
            );
    private static final Set<String> ESSENTIALS_CHALLENGE_HELPERS =
            Set.of("pbBugContestState", "pbSafariState", "pbBattleChallenge",
                    "pbSetContestMap", "pbSetJudgingPoint", "pbStartJudging",
                    "pbSetReception", "pbAddWin");
    private static final Set<String> ESSENTIALS_MYSTERY_GIFT_HELPERS =
            Set.of("pbNextMysteryGiftID", "pbReceiveMysteryGift");
    private static final Set<String> ESSENTIALS_BATTLE_FLOW_HELPERS =
            Set.of("pbTrainerBattle", "pbWildBattle", "pbPlayLastBattle");
    private static final Set<String> ESSENTIALS_BATTLE_SIDE_HELPERS =
            Set.of("pbOwnSide", "pbOpposingSide", "pbPlayer", "pbParty",
                    "pbTeam", "pbTypes", "pbSideSize", "pbGetOwnerIndexFromBattlerIndex",
                    "pbBattlerPosition", "pbDirectOpposing", "pbSideBattlerCount");
    private static final Set<String> ESSENTIALS_BATTLE_STAT_HELPERS =
            Set.of("pbCanRaiseStatStage", "pbCanLowerStatStage", "pbRaiseStatStage",
                    "pbLowerStatStage", "pbHasType", "pbCheckGlobalAbility",
                    "pbOnStartUse", "pbChangeForm", "pbRaiseStatStageByAbility",
                    "pbRaiseStatStageByCause", "pbAllFainted", "pbCanPoison",
                    "pbCanParalyze", "pbCanBurn", "pbCanConfuse");
    private static final Set<String> ESSENTIALS_RUNTIME_STATE_HELPERS =
            Set.of("pbOwnedByPlayer", "pbSeenForm", "pbGetPokemon",
                    "pbAbleCount", "pbDeluxeTriggers", "pbGetTimeNow",
                    "pbGetTime", "pbGetMessageFromHash", "pbAIRandom",
                    "pbApplyBattleRule", "pbGetOwnerName", "pbChoosePokemonForTradePC",
                    "pbStartTradePC");
    private static final Set<String> ESSENTIALS_CONDITION_HELPERS =
            Set.of("pbCheck", "pbTrainerCheck", "pbHasItem", "pbHasKeyItem",
                    "pbQuantity", "pbItemQuantity", "pbHasPokemon",
                    "pbHasSpecies");
    private static final Set<String> ESSENTIALS_FLOW_STATE_HELPERS =
            Set.of("pbGoOn", "pbGoToStart", "pbCancel", "pbEnd",
                    "pbStart", "pbSetEventTime", "pbSetTime");
    private static final Set<String> ESSENTIALS_DEPENDENCY_HELPERS =
            Set.of("pbHideVisibleObjects", "pbShowVisibleObjects", "pbRemoveDependencies",
                    "pbAddDependency", "pbDependentEvents");
    private static final Set<String> ESSENTIALS_FIELD_HELPERS =
            Set.of("pbHeadbutt", "pbRockSmashRandomEncounter", "pbRockSmash",
                    "pbCut", "pbSurf", "pbStrength",
                    "pbHiddenMove", "pbBerryPlant", "pbPickBerry",
                    "pbPushThisBoulder", "pbChangeAbility");
    /**
     * A new set added after this one is not consulted until it is added to the chain in
     * isDelegatedCompatibilityGlobalMethod.
     */
    private static final Set<String> ESSENTIALS_POKEMON_STORAGE_HELPERS =
            Set.of("pbStorePokemon", "pbChangeSpecies", "pbSummary",
                    "pbScene", "pbStartTrade", "pbNatureChangingMint");

    private RgssRubyCompatibilityRegistry() { }

    /**
     * A null target or method gives false. Otherwise the result is true when the pair matches any
     * of the five receiver-based checks, for example ("Scene_Menu", "update") or ("PokemonBag",
     * "remove").
     */
    public static boolean isRuntimeCompatibilityMethod(String target, String method) {
        if (target == null || method == null) return false;
        return isCompatibilityBagMethod(target, method)
                || isSceneMenuMethod(target, method)
                || isPokemonPartyScreenMethod(target, method)
                || isPokemonLoadMethod(target, method)
                || isPokeBattleStartMethod(target, method);
    }

    /**
     * Tries the same checks in a fixed order and builds Class.method. A battle pair keeps its own
     * target, so PokeBattle_Scene gives "PokeBattle_Scene.pbStartBattle". Unmatched pairs,
     * including null arguments, return null.
     */
    public static String runtimeDelegateName(String target, String method) {
        if (isSceneMenuMethod(target, method)) return target + "." + method;
        if (isPokemonPartyScreenMethod(target, method)) return "PokemonPartyScreen." + method;
        if (isPokemonLoadMethod(target, method)) return "PokemonLoad." + method;
        if (isPokeBattleStartMethod(target, method)) return target + "." + method;
        if (isCompatibilityBagMethod(target, method)) return POKEMON_BAG_CLASS + "." + method;
        return null;
    }

    /**
     * Only add and remove on the exact class name PokemonBag qualify; "$bag" as the target does
     * not.
     */
    public static boolean isCompatibilityBagMethod(String target, String method) {
        return POKEMON_BAG_CLASS.equals(target) && ("add".equals(method) || "remove".equals(method));
    }

    /**
     * Immutable single-entry map from $bag to PokemonBag.
     */
    public static Map<String, String> compatibilityGlobalObjectClasses() {
        return Map.of(POKEMON_BAG_GLOBAL, POKEMON_BAG_CLASS);
    }

    public static boolean acceptsRuntimeDelegateReceiver(String receiver,
                                                         String target,
                                                         String method) {
        // Any pair other than the bag methods is accepted whatever the receiver.
        if (!isCompatibilityBagMethod(target, method)) return true;
        return POKEMON_BAG_GLOBAL.equals(receiver) || POKEMON_BAG_CLASS.equals(target);
    }

    /**
     * The predicates below compare both names with equals, so matching is exact and
     * case-sensitive, and a null argument yields false.
     */
    public static boolean isPokemonPartyScreenMethod(String target, String method) {
        return "PokemonPartyScreen".equals(target)
                && ("pbStartScene".equals(method) || "pbPokemonScreen".equals(method));
    }

    public static boolean isPokemonLoadMethod(String target, String method) {
        return "PokemonLoad".equals(target) && "pbStartLoadScreen".equals(method);
    }

    /**
     * Either battle class qualifies, and only for pbStartBattle.
     */
    public static boolean isPokeBattleStartMethod(String target, String method) {
        return ("PokeBattle_Battle".equals(target) || "PokeBattle_Scene".equals(target))
                && "pbStartBattle".equals(method);
    }

    public static boolean isSceneMenuMethod(String target, String method) {
        return "Scene_Menu".equals(target)
                && ("main".equals(method) || "update".equals(method));
    }

    /**
     * Checks membership in the global method set only. A null method makes Set.contains throw
     * NullPointerException rather than return false.
     */
    public static boolean isCompatibilityGlobalMethod(String method) {
        return ESSENTIALS_GLOBAL_METHODS.contains(method);
    }

    /**
     * True when the name is in any of the eighteen sets declared above, for example pbBitmap from
     * the bitmap set. The same null rule applies.
     */
    public static boolean isDelegatedCompatibilityGlobalMethod(String method) {
        return isCompatibilityGlobalMethod(method)
                || ESSENTIALS_TEXT_ENTRY_HELPERS.contains(method)
                || ESSENTIALS_VISUAL_HELPERS.contains(method)
                || ESSENTIALS_BITMAP_HELPERS.contains(method)
                || ESSENTIALS_MAP_HELPERS.contains(method)
                || ESSENTIALS_BATTLE_PARTY_HELPERS.contains(method)
                || ESSENTIALS_BATTLE_SIDE_HELPERS.contains(method)
                || ESSENTIALS_BATTLE_STAT_HELPERS.contains(method)
                || ESSENTIALS_CONDITION_HELPERS.contains(method)
                || ESSENTIALS_FLOW_STATE_HELPERS.contains(method)
                || ESSENTIALS_DEPENDENCY_HELPERS.contains(method)
                || ESSENTIALS_FIELD_HELPERS.contains(method)
                || ESSENTIALS_RUNTIME_STATE_HELPERS.contains(method)
                || ESSENTIALS_POKEMON_STORAGE_HELPERS.contains(method)
                || ESSENTIALS_BATTLE_FLOW_HELPERS.contains(method)
                || ESSENTIALS_CHALLENGE_HELPERS.contains(method)
                || ESSENTIALS_MYSTERY_GIFT_HELPERS.contains(method)
                || ESSENTIALS_BATTLE_MOVE_HELPERS.contains(method);
    }

    /**
     * Prefix test only, wider than the sets: pbAnything matches even if it is listed nowhere,
     * while null and "PbX" do not.
     */
    public static boolean isCompatibilityStyleMethodName(String method) {
        return method != null && method.startsWith("pb");
    }
}
