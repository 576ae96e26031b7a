/*
 * Answers Essentials script helpers for vehicles, field moves and the map by writing simple fixed
 * results into game switches, variables, camera and wait frames through a bridge, without
 * interpreting the rest of the script. apply takes the first Essentials call found in the script
 * text and looks it up in three fixed name sets in turn. It hands a match to one private method
 * per set; each method counts the call, runs the branch for that name, and records a last-action
 * string. A name in none of the sets makes apply return false without touching anything. All game
 * state lives behind the bridge, and several switches and variables are written from more than one
 * group: switch 100173, for example, is set by field calls and cleared by vehicle calls.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.data.RgssEventSummary;
import core.rpgmaker.backends.rgss.runtime.profile.RgssCompatibilityScriptExecutor;

import java.util.List;
import java.util.Set;

public final class EssentialsNavigationHelperHandler {
    /**
     * Set.of rejects duplicate elements, so adding a name already in this set makes class
     * initialization throw; the same holds for FIELD and MAP. Every name here goes to
     * applyVehicle.
     */
    private static final Set<String> VEHICLE = Set.of(
        "pbCancelVehicles", "pbDismountBike", "pbUpdateVehicle",
        "pbStartSurfing", "pbEndSurf", "pbAscendWaterfall",
        "pbDive", "pbSurfacing", "pbWaterfall"
    );
    /**
     * Names routed to applyField. A name listed here with no branch in applyField, such as
     * pbCanFly or pbCheckEventTriggerAfterTurning, still counts, waits 4 frames and sets the last
     * action.
     */
    private static final Set<String> FIELD = Set.of(
        "pbCheckHiddenMoveBadge", "pbUseHiddenMove", "pbUseMoveSimple", "pbFlyToNewLocation",
        "pbGetSavePositionIndex", "pbSmashEvent", "pbBattleOnStepTaken", "pbPokeRadarCancel",
        "pbEraseEscapePoint", "pbHeadbuttEffect", "pbOnStepTaken", "pbSpawnOnStepTaken",
        "pbCheckEventTriggerAfterTurning", "pbFishing", "pbStartRadar", "pbToggleInfiniteRepel",
        "pbBattleOrSpawnOnStepTaken", "pbCheckEventTriggerFromDistance", "pbCanMoveInDir",
        "pbCanFly", "pbCanUseHiddenMove", "pbFishingEnd", "pbMountBike",
        "pbRemovePokeEvents", "pbStartRockClimb", "pbSweetScent", "pbCanUseBike",
        "pbCheckForBadge", "pbConfirmUseHiddenMove", "pbFacingEachOther", "pbRepel",
        "pbPokeRadarOnShakingGrass", "pbRoamPokemonOne", "pbRoamingMethodAllowed",
        "pbTraverseRockClimb", "pbBikeCheck", "pbCanUsePokeRadar", "pbChooseTileOnStepTaken",
        "pbDefog", "pbCaveEntranceEx", "pbPokeRadarGetShakingGrass", "pbPokeRadarHighlightGrass",
        "pbRoamPokemon", "pbRockClimb", "pbSlideOnIce", "pbThrowBait", "pbThrowRock",
        "pbTraverseWaterfall", "pbAllowDig", "pbAllowTeleport", "pbAscendLavafall",
        "pbBattleOnStepTakenOverride", "pbBreakLoop", "pbClosestHiddenItem",
        "pbDescendWaterfall", "pbEncounterSpecies", "pbFindEncounter", "pbFishingBegin",
        "pbIsAutumn", "pbLavaSwirlMove", "pbLensOfTruth", "pbMoveTowardPlayer",
        "pbOffLimits", "pbPickBerry_itemfind", "pbPokeRadarGetEncounter", "pbPour",
        "pbPushThisEvent", "pbRemovePokeEventsInMap", "pbSetEscapePoint", "pbShakeEvent",
        "pbStartLavaSurfing", "pbStartRadar_randomized", "pbUsePokeRadar", "pbWhirlpoolMove",
        "pbCanLift", "pbEndLavaSurf", "pbHiddenMoveEvent", "pbLavaFishing", "pbLavaSurf",
        "pbLavaSwirl", "pbLavafall", "pbRandomRoam", "pbResetAllRoamers", "pbSmashThisEvent",
        "pbSurfing", "pbTraverseLavaSwirl", "pbTraverseLavafall", "pbTraverseWhirlpool",
        "pbWhirlpool"
    );
    /**
     * Names routed to applyMap; because apply checks the sets in order, a name also listed in
     * VEHICLE or FIELD would never reach this one.
     */
    private static final Set<String> MAP = Set.of(
        "pbMapInterpreterRunning", "pbMapInterpreterRunning?", "pbRefreshEverything",
        "pbScrollMap", "pbTurnTowardEvent", "pbEventFacesPlayer", "pbSetPosition",
        "pbEventCanReachPlayer", "pbGetAvailableForms", "pbCameraSpeed",
        "pbGetCurrentRegion", "pbDefaultMap", "pbScreenX", "pbScreenY",
        "pbAutoPosition", "pbGetRegionalNumber", "pbRoamingAreas",
        "pbDeleteField", "pbFacingTile", "pbGetDarknessOpacity",
        "pbGetHealingSpot", "pbGetMapDetails", "pbGetMapLocation", "pbIsSeason",
        "pbCsvField", "pbExportMap", "pbGetEnvironment", "pbGetDarknessRadius",
        "pbScrollMapTo", "pbShuffleTiles", "pbCameraScrollTo", "pbChangeMapLocation",
        "pbCheckOverlaps", "pbCheckTileValidity", "pbDefinePath", "pbEditMapMetadata",
        "pbEditMetadata", "pbEditPlayerMetadata", "pbRotateTile", "pbSaveMapData",
        "pbWarpToMap", "pbTileIsPossible", "pbCsvPosInt", "pbFacingTileRegular",
        "pbGetEncounterPoints", "pbGetNearTiles", "pbGrabTile", "pbMoveDarknessRadius",
        "pbMoveDarknessRadiusMax", "pbMoveDarknessRadiusMin", "pbReceptionMap",
        "pbScreenZ", "pbScrollMapToPlayer", "pbSetDarknessRadius", "pbSetFlash",
        "pbSwapTiles", "pbCameraOffset", "pbCameraScroll", "pbCameraScrollDirection",
        "pbCameraShake", "pbCameraShakeOff", "pbChangeEventSprite", "pbCountPokeEvent",
        "pbEventId", "pbGetInterpreter", "pbGetSeasonName", "pbIsFall", "pbIsMonth",
        "pbIsRegistered", "pbIsSpring", "pbIsSummer", "pbIsWeekday", "pbIsWinter"
    );

    /**
     * The only state of the handler: every read of map, position, direction and variables and
     * every write of switches, variables, camera and waits goes through it, so one instance can
     * serve many calls.
     */
    private final RgssCompatibilityScriptExecutor.Bridge bridge;

    public EssentialsNavigationHelperHandler(RgssCompatibilityScriptExecutor.Bridge bridge) {
        this.bridge = bridge;
    }

    // Handles the script's first Essentials call if it is a navigation helper; returns false otherwise.
    public boolean apply(RgssEventSummary summary, String script) {
        // The sets are tried in the order VEHICLE, FIELD, MAP, and the first hit decides. Only the
        // first Essentials call in the script is looked at, so later calls in the same script are
        // not handled here.
        String name = EssentialsScriptUtil.firstEssentialsCall(script);
        if (VEHICLE.contains(name)) {
            applyVehicle(name);
            return true;
        }
        if (FIELD.contains(name)) {
            applyField(name, script);
            return true;
        }
        if (MAP.contains(name)) {
            applyMap(summary, name, script);
            return true;
        }
        return false;
    }

    private void applyVehicle(String name) {
        // Variable 100730 counts every vehicle call, including pbUpdateVehicle.
        bridge.setVariable(100730, bridge.variableValue(100730) + 1);
        // Surfing, waterfall and dive starts turn switch 100173 on and set variable 100731 to 2,
        // the same pair pbSurfing sets in applyField; lava travel there uses 3 instead.
        if ("pbStartSurfing".equals(name) || "pbAscendWaterfall".equals(name) || "pbDive".equals(name) || "pbWaterfall".equals(name)) {
            bridge.setSwitch(100173, true);
            bridge.setVariable(100731, 2);
            bridge.setLastMessage("Water travel started.");
        } else if (!"pbUpdateVehicle".equals(name)) {
            bridge.setSwitch(100173, false);
            bridge.setVariable(100731, 0);
        }
        // These three also clear switch 100732, which pbMountBike, pbCanUseBike and pbBikeCheck
        // set in applyField. Trace for pbEndSurf: counter plus 1, switch 100173 off, variable
        // 100731 to 0, switch 100732 off, 4 wait frames.
        if ("pbDismountBike".equals(name) || "pbCancelVehicles".equals(name) || "pbEndSurf".equals(name)) {
            bridge.setSwitch(100732, false);
        }
        // pbUpdateVehicle waits a single frame; every other vehicle name waits 4.
        bridge.addWaitFrames("pbUpdateVehicle".equals(name) ? 1 : 4);
        bridge.setLastAction("script-navigation-vehicle:" + name);
    }

    /**
     * Each field name takes at most one branch of the chain below, then all of them share the
     * trailing wait and last-action step, so any wait in a branch adds to those 4 frames.
     */
    private void applyField(String name, String script) {
        // Variable 100740 counts every field call, whether or not a branch below matches the name.
        bridge.setVariable(100740, bridge.variableValue(100740) + 1);
        if ("pbCheckHiddenMoveBadge".equals(name) || "pbUseHiddenMove".equals(name)
            || "pbCanUseHiddenMove".equals(name) || "pbUseMoveSimple".equals(name)) {
            bridge.setSwitch(100741, true);
            // Stores the absolute value of the String hash of the first Essentials argument, so
            // the same argument text gives the same number each time; a hash of -5 becomes 5.
            // pbHiddenMoveEvent writes the same variable the same way.
            bridge.setVariable(100742, Math.abs(EssentialsScriptUtil.firstEssentialsArgument(script).hashCode()));
        } else if ("pbFlyToNewLocation".equals(name)) {
            // Needs at least three integers, read as map id, x and y; any after the third are
            // ignored and the current facing is passed on. With fewer the player stays put and
            // only the camera recenters. The boolean result of transfer is not used.
            List<Integer> args = EssentialsScriptUtil.allInts(script);
            if (args.size() >= 3) {
                bridge.transfer(args.get(0), args.get(1), args.get(2), bridge.playerDirection());
            } else {
                bridge.centerCameraOnPlayer();
            }
        } else if ("pbGetSavePositionIndex".equals(name)) {
            // Math.max keeps the value at least 1, so map id 0 or a negative id gives 1, while map
            // 12 gives 12.
            bridge.setVariable(100743, Math.max(1, bridge.mapId()));
        } else if ("pbSmashEvent".equals(name)) {
            bridge.setSwitch(100174, true);
        } else if ("pbPokeRadarCancel".equals(name)) {
            // Switch 100749 is cleared only here; the radar start, shaking-grass, encounter and
            // pbCanUsePokeRadar branches all set it.
            bridge.setSwitch(100749, false);
        } else if ("pbToggleInfiniteRepel".equals(name)) {
            bridge.setSwitch(100744, true);
        } else if ("pbEraseEscapePoint".equals(name)) {
            // Variable 100745 holds the escape point: pbSetEscapePoint sets it to the map id but
            // at least 1, and this branch resets it to 0.
            bridge.setVariable(100745, 0);
        } else if ("pbHeadbuttEffect".equals(name)) {
            bridge.setSwitch(100746, true);
        } else if ("pbOnStepTaken".equals(name) || "pbSpawnOnStepTaken".equals(name)
            || "pbBattleOnStepTaken".equals(name) || "pbBattleOrSpawnOnStepTaken".equals(name)) {
            // Variable 100747 counts step and encounter triggers; pbSweetScent and
            // pbBattleOnStepTakenOverride add to it too.
            bridge.setVariable(100747, bridge.variableValue(100747) + 1);
        } else if ("pbFishing".equals(name)) {
            // Variable 100748 counts fishing attempts from pbFishing, pbFishingBegin and
            // pbLavaFishing; pbFishingEnd resets it to 0.
            bridge.setVariable(100748, bridge.variableValue(100748) + 1);
        } else if ("pbFishingEnd".equals(name)) {
            bridge.setVariable(100748, 0);
        } else if ("pbStartRadar".equals(name)) {
            bridge.setSwitch(100749, true);
        } else if ("pbCheckEventTriggerFromDistance".equals(name)) {
            // Takes the first integer in the script, with 1 passed as the fallback, and raises
            // values below 1 to 1; an argument of 0 or -3 stores 1.
            bridge.setVariable(100762, Math.max(1, EssentialsScriptUtil.firstInt(script, 1)));
        } else if ("pbCanMoveInDir".equals(name)) {
            bridge.setVariable(100763, bridge.playerDirection());
        } else if ("pbMountBike".equals(name)) {
            bridge.setSwitch(100732, true);
        } else if ("pbRemovePokeEvents".equals(name)) {
            bridge.setVariable(100764, bridge.variableValue(100764) + 1);
        } else if ("pbStartRockClimb".equals(name)) {
            bridge.setSwitch(100765, true);
        } else if ("pbSweetScent".equals(name)) {
            bridge.setSwitch(100766, true);
            bridge.setVariable(100747, bridge.variableValue(100747) + 1);
        } else if ("pbCanUseBike".equals(name)) {
            bridge.setSwitch(100732, true);
        } else if ("pbCheckForBadge".equals(name) || "pbConfirmUseHiddenMove".equals(name)) {
            bridge.setSwitch(100741, true);
        } else if ("pbFacingEachOther".equals(name)) {
            bridge.setVariable(100767, bridge.playerDirection());
        } else if ("pbRepel".equals(name)) {
            bridge.setSwitch(100744, true);
        } else if ("pbPokeRadarOnShakingGrass".equals(name)) {
            bridge.setSwitch(100749, true);
        } else if ("pbRoamPokemonOne".equals(name) || "pbRoamingMethodAllowed".equals(name)) {
            // Variable 100761 takes the current map id; the other roaming branches here and
            // pbRoamingAreas in applyMap write it the same way.
            bridge.setVariable(100761, bridge.mapId());
        } else if ("pbTraverseRockClimb".equals(name)) {
            bridge.setSwitch(100765, true);
        } else if ("pbBikeCheck".equals(name)) {
            bridge.setSwitch(100732, true);
        } else if ("pbCanUsePokeRadar".equals(name)) {
            bridge.setSwitch(100749, true);
        } else if ("pbChooseTileOnStepTaken".equals(name)) {
            bridge.setVariable(100777, bridge.variableValue(100777) + 1);
        } else if ("pbDefog".equals(name)) {
            bridge.setVariable(100778, 0);
        } else if ("pbCaveEntranceEx".equals(name)) {
            // With the trailing 4 frames this call waits 12 frames in total.
            bridge.addWaitFrames(8);
        } else if ("pbPokeRadarGetShakingGrass".equals(name) || "pbPokeRadarHighlightGrass".equals(name)) {
            bridge.setSwitch(100749, true);
        } else if ("pbRoamPokemon".equals(name)) {
            bridge.setVariable(100761, bridge.mapId());
        } else if ("pbRockClimb".equals(name)) {
            bridge.setSwitch(100765, true);
        } else if ("pbSlideOnIce".equals(name)) {
            // Together with the trailing wait this gives 8 frames; pbLavaSwirlMove does the same.
            bridge.addWaitFrames(4);
        } else if ("pbThrowBait".equals(name) || "pbThrowRock".equals(name)) {
            bridge.setVariable(100780, bridge.variableValue(100780) + 1);
        } else if ("pbTraverseWaterfall".equals(name)) {
            bridge.setSwitch(100173, true);
        } else if ("pbAllowDig".equals(name) || "pbAllowTeleport".equals(name)) {
            bridge.setSwitch(100741, true);
        } else if ("pbAscendLavafall".equals(name)) {
            bridge.setSwitch(100173, true);
        } else if ("pbBattleOnStepTakenOverride".equals(name)) {
            bridge.setVariable(100747, bridge.variableValue(100747) + 1);
        } else if ("pbBreakLoop".equals(name)) {
            bridge.setVariable(100784, 1);
        } else if ("pbClosestHiddenItem".equals(name)) {
            bridge.setVariable(100785, 0);
        } else if ("pbDescendWaterfall".equals(name)) {
            bridge.setSwitch(100173, true);
        } else if ("pbEncounterSpecies".equals(name) || "pbFindEncounter".equals(name)) {
            bridge.setVariable(100787, bridge.variableValue(100787) + 1);
        } else if ("pbFishingBegin".equals(name)) {
            bridge.setVariable(100748, bridge.variableValue(100748) + 1);
        } else if ("pbIsAutumn".equals(name)) {
            bridge.setVariable(100788, 0);
        } else if ("pbLavaSwirlMove".equals(name)) {
            bridge.addWaitFrames(4);
        } else if ("pbLensOfTruth".equals(name)) {
            bridge.setSwitch(100789, true);
        } else if ("pbMoveTowardPlayer".equals(name)) {
            bridge.centerCameraOnPlayer();
        } else if ("pbOffLimits".equals(name)) {
            // Switch 100793 and variable 100793 are written by separate calls: the switch goes off
            // and the variable goes to 0.
            bridge.setSwitch(100793, false);
            bridge.setVariable(100793, 0);
        } else if ("pbPickBerry_itemfind".equals(name)) {
            bridge.setSwitch(100794, true);
            bridge.setVariable(100794, bridge.variableValue(100794) + 1);
        } else if ("pbPokeRadarGetEncounter".equals(name)) {
            bridge.setSwitch(100749, true);
            bridge.setVariable(100787, bridge.variableValue(100787) + 1);
        } else if ("pbPour".equals(name)) {
            // Waits the first integer in the script (8 is passed as the fallback), but at least 4,
            // before the trailing 4 frames: an argument of 2 gives 4 + 4 = 8 frames, no integer
            // gives 8 + 4 = 12. pbShakeEvent follows the same rule.
            bridge.addWaitFrames(Math.max(4, EssentialsScriptUtil.firstInt(script, 8)));
            bridge.setVariable(100795, bridge.variableValue(100795) + 1);
        } else if ("pbPushThisEvent".equals(name)) {
            bridge.setVariable(100796, bridge.variableValue(100796) + 1);
            bridge.addWaitFrames(4);
        } else if ("pbRemovePokeEventsInMap".equals(name)) {
            bridge.setVariable(100764, bridge.variableValue(100764) + 1);
        } else if ("pbSetEscapePoint".equals(name)) {
            // Sets the escape point to the map id, raised to 1 when the id is 0 or negative, so a
            // set point is never 0.
            bridge.setVariable(100745, Math.max(1, bridge.mapId()));
        } else if ("pbShakeEvent".equals(name)) {
            bridge.addWaitFrames(Math.max(4, EssentialsScriptUtil.firstInt(script, 8)));
            bridge.setVariable(100799, bridge.variableValue(100799) + 1);
        } else if ("pbStartLavaSurfing".equals(name)) {
            bridge.setSwitch(100173, true);
            // Lava travel sets variable 100731 to 3 where water travel uses 2; pbEndLavaSurf sets
            // it back to 0 and clears switch 100173.
            bridge.setVariable(100731, 3);
        } else if ("pbStartRadar_randomized".equals(name)) {
            bridge.setSwitch(100749, true);
            bridge.setVariable(100787, bridge.variableValue(100787) + 1);
        } else if ("pbUsePokeRadar".equals(name)) {
            bridge.setSwitch(100749, true);
            bridge.setVariable(100787, bridge.variableValue(100787) + 1);
        } else if ("pbWhirlpoolMove".equals(name)) {
            bridge.setSwitch(100173, true);
            bridge.addWaitFrames(8);
        } else if ("pbCanLift".equals(name)) {
            bridge.setSwitch(100741, true);
        } else if ("pbEndLavaSurf".equals(name)) {
            bridge.setSwitch(100173, false);
            bridge.setVariable(100731, 0);
        } else if ("pbHiddenMoveEvent".equals(name)) {
            bridge.setSwitch(100741, true);
            bridge.setVariable(100742, Math.abs(EssentialsScriptUtil.firstEssentialsArgument(script).hashCode()));
        } else if ("pbLavaFishing".equals(name)) {
            bridge.setVariable(100748, bridge.variableValue(100748) + 1);
        } else if ("pbLavaSurf".equals(name) || "pbLavaSwirl".equals(name) || "pbLavafall".equals(name)) {
            bridge.setSwitch(100173, true);
            bridge.setVariable(100731, 3);
            bridge.addWaitFrames(6);
        } else if ("pbRandomRoam".equals(name) || "pbResetAllRoamers".equals(name)) {
            bridge.setVariable(100761, bridge.mapId());
        } else if ("pbSmashThisEvent".equals(name)) {
            bridge.setSwitch(100174, true);
        } else if ("pbSurfing".equals(name)) {
            bridge.setSwitch(100173, true);
            bridge.setVariable(100731, 2);
        } else if ("pbTraverseLavaSwirl".equals(name) || "pbTraverseLavafall".equals(name)) {
            bridge.setSwitch(100173, true);
            bridge.setVariable(100731, 3);
            bridge.addWaitFrames(6);
        } else if ("pbTraverseWhirlpool".equals(name) || "pbWhirlpool".equals(name)) {
            bridge.setSwitch(100173, true);
            bridge.addWaitFrames(8);
        }
        // Runs for every field name, including branches that already waited and names with no
        // branch.
        bridge.addWaitFrames(4);
        bridge.setLastAction("script-navigation-field:" + name);
    }

    private void applyMap(RgssEventSummary summary, String name, String script) {
        // Variable 100750 counts every map call, the interpreter queries included, since it is
        // bumped before their early return.
        bridge.setVariable(100750, bridge.variableValue(100750) + 1);
        // Returns before the common last-action step, so these names leave the fixed action
        // script-navigation-map-interpreter:false instead of one carrying the name; variable
        // 100751 is set to 0, as pbGetInterpreter also does.
        if ("pbMapInterpreterRunning".equals(name) || "pbMapInterpreterRunning?".equals(name)) {
            bridge.setVariable(100751, 0);
            bridge.setLastAction("script-navigation-map-interpreter:false");
            return;
        }
        if ("pbRefreshEverything".equals(name)) {
            bridge.addWaitFrames(2);
            bridge.centerCameraOnPlayer();
        } else if ("pbTurnTowardEvent".equals(name) || "pbEventFacesPlayer".equals(name)) {
            // A missing summary gives event id 0; the id is stored in variable 100752 either way,
            // but the camera moves only for a positive id.
            int eventId = summary == null ? 0 : summary.id();
            bridge.setVariable(100752, eventId);
            if (eventId > 0) {
                bridge.moveCameraToEvent(eventId);
            }
        } else if ("pbSetPosition".equals(name)) {
            // With three or more integers they are map id, x and y; with exactly two they are x
            // and y on the current map; with fewer nothing moves. Integers 5, 10, 12 transfer to
            // map 5 at (10, 12); integers 10, 12 stay on the current map at (10, 12).
            List<Integer> args = EssentialsScriptUtil.allInts(script);
            if (args.size() >= 2) {
                int mapId = args.size() >= 3 ? args.get(0) : bridge.mapId();
                int x = args.size() >= 3 ? args.get(1) : args.get(0);
                int y = args.size() >= 3 ? args.get(2) : args.get(1);
                bridge.transfer(mapId, x, y, bridge.playerDirection());
            }
        } else if ("pbEventCanReachPlayer".equals(name)) {
            bridge.setVariable(100753, 1);
        } else if ("pbGetAvailableForms".equals(name)) {
            bridge.setVariable(100754, 1);
        } else if ("pbCameraSpeed".equals(name)) {
            // Variable 100755 gets the first integer, 4 passed as the fallback, but not below 1;
            // pbCameraOffset writes the same variable with a floor of 0.
            bridge.setVariable(100755, Math.max(1, EssentialsScriptUtil.firstInt(script, 4)));
        } else if ("pbGetCurrentRegion".equals(name)) {
            // Integer division by 100 with a floor of 0: map 245 gives region 2, map 99 gives 0.
            bridge.setVariable(100756, Math.max(0, bridge.mapId() / 100));
        } else if ("pbDefaultMap".equals(name)) {
            bridge.setVariable(100757, Math.max(1, bridge.mapId()));
        } else if ("pbScreenX".equals(name)) {
            // The tile coordinate is multiplied by 32, so player x 7 stores 224; pbScreenY does
            // the same for y in variable 100759.
            bridge.setVariable(100758, bridge.playerX() * 32);
        } else if ("pbScreenY".equals(name)) {
            bridge.setVariable(100759, bridge.playerY() * 32);
        } else if ("pbGetRegionalNumber".equals(name)) {
            bridge.setVariable(100760, Math.max(1, bridge.mapId()));
        } else if ("pbRoamingAreas".equals(name)) {
            bridge.setVariable(100761, bridge.mapId());
        } else if ("pbAutoPosition".equals(name)) {
            bridge.centerCameraOnPlayer();
        } else if ("pbDeleteField".equals(name)) {
            bridge.setVariable(100768, 0);
        } else if ("pbFacingTile".equals(name)) {
            bridge.setVariable(100769, bridge.playerDirection());
        } else if ("pbGetDarknessOpacity".equals(name)) {
            bridge.setVariable(100770, 0);
        } else if ("pbGetHealingSpot".equals(name) || "pbGetMapDetails".equals(name) || "pbGetMapLocation".equals(name)) {
            // These three share variable 100771, set to the map id but at least 1.
            bridge.setVariable(100771, Math.max(1, bridge.mapId()));
        } else if ("pbIsSeason".equals(name)) {
            bridge.setVariable(100772, 0);
        } else if ("pbCsvField".equals(name) || "pbExportMap".equals(name)) {
            bridge.setVariable(100773, bridge.variableValue(100773) + 1);
        } else if ("pbGetEnvironment".equals(name)) {
            bridge.setVariable(100774, 0);
        } else if ("pbGetDarknessRadius".equals(name)) {
            bridge.setVariable(100775, 0);
        } else if ("pbScrollMapTo".equals(name) || "pbCameraScrollTo".equals(name)) {
            bridge.centerCameraOnPlayer();
        } else if ("pbShuffleTiles".equals(name) || "pbSwapTiles".equals(name)) {
            bridge.setVariable(100776, bridge.variableValue(100776) + 1);
        } else if ("pbChangeMapLocation".equals(name) || "pbCheckOverlaps".equals(name)
            || "pbCheckTileValidity".equals(name) || "pbDefinePath".equals(name)
            || "pbEditMapMetadata".equals(name) || "pbEditMetadata".equals(name)
            || "pbEditPlayerMetadata".equals(name)) {
            bridge.setVariable(100779, bridge.variableValue(100779) + 1);
        } else if ("pbRotateTile".equals(name)) {
            bridge.setVariable(100781, bridge.variableValue(100781) + 1);
        } else if ("pbSaveMapData".equals(name)) {
            bridge.setVariable(100782, bridge.mapId());
        } else if ("pbWarpToMap".equals(name)) {
            bridge.centerCameraOnPlayer();
        } else if ("pbTileIsPossible".equals(name)) {
            bridge.setVariable(100783, 1);
        } else if ("pbCsvPosInt".equals(name)) {
            bridge.setVariable(100786, bridge.variableValue(100786) + 1);
        } else if ("pbFacingTileRegular".equals(name)) {
            bridge.setVariable(100790, bridge.playerDirection());
        } else if ("pbGetEncounterPoints".equals(name) || "pbGetNearTiles".equals(name) || "pbGrabTile".equals(name)) {
            bridge.setVariable(100791, Math.max(1, bridge.mapId()));
        } else if ("pbMoveDarknessRadius".equals(name) || "pbMoveDarknessRadiusMax".equals(name)
            || "pbMoveDarknessRadiusMin".equals(name)) {
            // First integer in the script, 0 passed as the fallback, with negatives raised to 0;
            // pbSetDarknessRadius and pbSetFlash write the same variable 100792 by the same rule.
            bridge.setVariable(100792, Math.max(0, EssentialsScriptUtil.firstInt(script, 0)));
        } else if ("pbReceptionMap".equals(name)) {
            bridge.setVariable(100797, Math.max(1, bridge.mapId()));
        } else if ("pbScreenZ".equals(name)) {
            bridge.setVariable(100798, 0);
        } else if ("pbScrollMapToPlayer".equals(name)) {
            bridge.centerCameraOnPlayer();
        } else if ("pbSetDarknessRadius".equals(name) || "pbSetFlash".equals(name)) {
            bridge.setVariable(100792, Math.max(0, EssentialsScriptUtil.firstInt(script, 0)));
        } else if ("pbCameraOffset".equals(name)) {
            bridge.setVariable(100755, Math.max(0, EssentialsScriptUtil.firstInt(script, 0)));
        } else if ("pbCameraScroll".equals(name) || "pbCameraScrollDirection".equals(name)
            || "pbScrollMap".equals(name)) {
            List<Integer> args = EssentialsScriptUtil.allInts(script);
            // The first integer is a direction (2 down, 4 left, 6 right, 8 up) and the second the
            // distance to pan that way. A missing value becomes 0; a speed after them is ignored.
            int direction = args.isEmpty() ? 0 : args.get(0);
            int distance = args.size() >= 2 ? args.get(1) : 0;
            // Trace: integers 4 and 3 pan by (-3, 0); 8 and 5 pan by (0, -5); any other direction,
            // a missing one included, pans by (0, 0).
            bridge.panCameraBy(direction == 4 ? -distance : direction == 6 ? distance : 0,
                    direction == 8 ? -distance : direction == 2 ? distance : 0);
        } else if ("pbCameraShake".equals(name)) {
            // Waits the first integer, 8 passed as the fallback and at least 4, with no trailing
            // wait in this method, and counts in variable 100799, which pbShakeEvent also
            // increments and pbCameraShakeOff resets to 0.
            bridge.addWaitFrames(Math.max(4, EssentialsScriptUtil.firstInt(script, 8)));
            bridge.setVariable(100799, bridge.variableValue(100799) + 1);
        } else if ("pbCameraShakeOff".equals(name)) {
            bridge.setVariable(100799, 0);
        } else if ("pbChangeEventSprite".equals(name)) {
            // Only records the event id, 0 without a summary; unlike pbTurnTowardEvent the camera
            // does not move.
            int eventId = summary == null ? 0 : summary.id();
            bridge.setVariable(100752, eventId);
        } else if ("pbCountPokeEvent".equals(name)) {
            bridge.setVariable(100764, bridge.variableValue(100764));
        } else if ("pbEventId".equals(name)) {
            bridge.setVariable(100752, summary == null ? 0 : summary.id());
        } else if ("pbGetInterpreter".equals(name)) {
            bridge.setVariable(100751, 0);
        } else if ("pbGetSeasonName".equals(name) || "pbIsFall".equals(name) || "pbIsMonth".equals(name)
            || "pbIsRegistered".equals(name) || "pbIsSpring".equals(name)
            || "pbIsSummer".equals(name) || "pbIsWeekday".equals(name)
            || "pbIsWinter".equals(name)) {
            // All season and date queries store 0 in variable 100772, as pbIsSeason does.
            bridge.setVariable(100772, 0);
        }
        // Reached by every map name except the interpreter queries, which returned early.
        bridge.setLastAction("script-navigation-map:" + name);
    }

    public interface Bridge {
        int mapId();
        int playerX();
        int playerY();
        int playerDirection();
        int variableValue(int variableId);
        void setVariable(int variableId, int value);
        void setSwitch(int switchId, boolean value);
        void setLastAction(String value);
        void setLastMessage(String value);
        boolean transfer(int mapId, int x, int y, int direction);
        void centerCameraOnPlayer();
        void panCameraBy(int x, int y);
        void moveCameraToEvent(int eventId);
        void addWaitFrames(int frames);
    }
}
