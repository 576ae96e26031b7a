/*
 * Answers script calls to a fixed set of map and overworld helpers by name, without running any
 * script code. A caller checks a name with isHelper, then calls handle, which picks a branch by
 * exact string comparison. Each branch works only through the bridge given at construction. It
 * records a last-action tag, may add wait frames, move the camera or increment a numbered
 * variable, and returns either a fixed Ruby value or one the bridge supplies.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Set;

/** RGSS-compatibility handler for Pokemon Essentials map and overworld helpers. */
public final class EssentialsRubyMapHandler {
  /**
   * Built once and immutable. Set.of rejects duplicate names when the class loads. Every name here
   * has its own branch in handle, so a name added here without a branch reaches the generic
   * fallback at the end of handle.
   */
  private static final Set<String> MAP_HELPERS = Set.of(
      "pbCaveEntrance", "pbCaveExit", "pbZoomMap", "pbPanoramaMove",
      "pbCameraReset", "pbCameraToEvent", "pbShowMap", "pbGetPlaceInfo", "pbGetPlayerCharset",
      "pbFacingTerrainTag", "pbFacingEvent", "pbGetMapNameFromId",
      "pbTerrainTag", "pbInSafari", "pbLoadMapInfos", "pbWriteCsvRecord", "pbMapInterpreter");

  private final RgssRubyCompatibilityHandlers.MapBridge bridge;

  public EssentialsRubyMapHandler(RgssRubyCompatibilityHandlers.MapBridge bridge) {
    this.bridge = bridge;
  }

  public boolean isHelper(String methodName) {
    return MAP_HELPERS.contains(methodName);
  }

  /**
   * The literal is always on the left of each comparison, so a null methodName matches no branch
   * and reaches the fallback. There it is concatenated into the tag as "null". args must be
   * non-null for the branches that read it.
   */
  public RgssRubyValue handle(String methodName, List<RgssRubyValue> args) {
    if ("pbMapInterpreter".equals(methodName)) {
      bridge.incrementVariable(100104, 1);
      bridge.setLastAction("ruby-map-interpreter");
      return bridge.mapInterpreter();
    }
    // Both cave helpers share one branch. The tag carries the method name, so the two calls stay
    // distinguishable in the last action.
    if ("pbCaveEntrance".equals(methodName) || "pbCaveExit".equals(methodName)) {
      bridge.addWaitFrames(8);
      bridge.setLastAction("ruby-map-flow:" + methodName);
      return RgssRubyValue.TRUE;
    }
    if ("pbZoomMap".equals(methodName)) {
      bridge.addWaitFrames(4);
      bridge.setLastAction("ruby-map-camera:" + methodName);
      return RgssRubyValue.NIL;
    }
    if ("pbCameraReset".equals(methodName)) {
      bridge.centerCameraOnPlayer();
      bridge.addWaitFrames(4);
      bridge.setLastAction("ruby-map-camera:" + methodName);
      return RgssRubyValue.NIL;
    }
    if ("pbCameraToEvent".equals(methodName)) {
      // A missing argument gives event 0, and 0 is also the fallback passed to asInt. The id is
      // appended to the tag, so centering on event 5 records "ruby-map-camera:pbCameraToEvent:5".
      int eventId = args.isEmpty() ? 0 : args.get(0).asInt(0);
      bridge.centerCameraOnEvent(eventId);
      bridge.addWaitFrames(4);
      bridge.setLastAction("ruby-map-camera:" + methodName + ":" + eventId);
      return RgssRubyValue.NIL;
    }
    if ("pbPanoramaMove".equals(methodName)) {
      // Each offset defaults to 0 on its own. A single argument 3 moves the camera by (3, 0).
      int dx = args.size() > 0 ? args.get(0).asInt(0) : 0;
      int dy = args.size() > 1 ? args.get(1).asInt(0) : 0;
      bridge.moveCameraBy(dx, dy);
      bridge.addWaitFrames(4);
      bridge.setLastAction("ruby-map-camera:" + methodName);
      return RgssRubyValue.NIL;
    }
    if ("pbShowMap".equals(methodName)) {
      bridge.setLastAction("ruby-map-info:" + methodName);
      return RgssRubyValue.TRUE;
    }
    if ("pbGetPlaceInfo".equals(methodName)) {
      bridge.setLastAction("ruby-map-info:" + methodName);
      return RgssRubyValue.string(bridge.currentMapName());
    }
    if ("pbGetPlayerCharset".equals(methodName)) {
      bridge.setLastAction("ruby-map-info:" + methodName);
      return RgssRubyValue.string(bridge.playerCharacterName());
    }
    if ("pbFacingEvent".equals(methodName)) {
      bridge.setLastAction("ruby-map-query:" + methodName);
      return RgssRubyValue.number(0);
    }
    if ("pbGetMapNameFromId".equals(methodName)) {
      // With no argument the current map id is used unclamped. An argument is raised to at least 1
      // (0 or -2 become 1), and the current id is its asInt fallback.
      int mapId = args.isEmpty() ? bridge.currentMapId() : Math.max(1, args.get(0).asInt(bridge.currentMapId()));
      bridge.setLastAction("ruby-map-query:" + methodName + ":" + mapId);
      return RgssRubyValue.string(bridge.mapName(mapId));
    }
    if ("pbLoadMapInfos".equals(methodName)) {
      bridge.setLastAction("ruby-map-query:" + methodName);
      return bridge.mapInfosHash();
    }
    if ("pbTerrainTag".equals(methodName)) {
      bridge.setLastAction("ruby-map-query:" + methodName);
      return RgssRubyValue.number(0);
    }
    // Both names share one branch that always answers false. The tag gets a ":false" suffix.
    if ("pbFacingTerrainTag".equals(methodName) || "pbInSafari".equals(methodName)) {
      bridge.setLastAction("ruby-map-query:" + methodName + ":false");
      return RgssRubyValue.FALSE;
    }
    if ("pbWriteCsvRecord".equals(methodName)) {
      bridge.incrementVariable(100609, 1);
      bridge.setLastAction("ruby-map-query:" + methodName);
      return RgssRubyValue.TRUE;
    }
    // Reached only for names outside the branches above, that is, names that isHelper would
    // reject.
    bridge.setLastAction("ruby-map-helper:" + methodName);
    return RgssRubyValue.NIL;
  }

  public interface Bridge {
    RgssRubyValue mapInterpreter();

    void addWaitFrames(int frames);

    void centerCameraOnPlayer();

    void centerCameraOnEvent(int eventId);

    void moveCameraBy(int dx, int dy);

    String currentMapName();

    int currentMapId();

    String mapName(int mapId);

    String playerCharacterName();

    RgssRubyValue mapInfosHash();

    void incrementVariable(int variableId, int delta);

    void setLastAction(String action);
  }
}
