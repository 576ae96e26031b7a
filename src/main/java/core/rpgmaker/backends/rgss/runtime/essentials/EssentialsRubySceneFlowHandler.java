/*
 * Carries out party, load-screen, battle and trainer scene transitions through the bridge. There
 * is one public method per flow, and the handler holds no state besides the bridge. The scene
 * methods follow a fixed order: change engine state, name the active Ruby scene, increment a
 * counter variable, then sync scene state to Ruby, so the sync includes the new scene and counter.
 * The last-action tag is written last. encounter and trainerFlow skip the scene and sync steps.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.io.IOException;
import java.util.List;

/** RGSS-compatibility handler for Pokemon Essentials party, load, battle and trainer scene flows. */
public final class EssentialsRubySceneFlowHandler {
  private final RgssRubyCompatibilityHandlers.SceneFlowBridge bridge;

  public EssentialsRubySceneFlowHandler(RgssRubyCompatibilityHandlers.SceneFlowBridge bridge) {
    this.bridge = bridge;
  }

  /**
   * The true flag is the only difference in the menu call from partyScreen, apart from the counter
   * and the tag. The first member id is returned, clamped to 0 when there is no member.
   */
  public RgssRubyValue partyStartScene() {
    bridge.openPartyMenu(true);
    bridge.setLastMessage(bridge.partySummary());
    bridge.setRubyActiveScene("PokemonPartyScreen");
    bridge.incrementVariable(100097);
    bridge.syncSceneStateToRuby();
    bridge.setLastAction("ruby-party-start-scene");
    return RgssRubyValue.number(Math.max(0, bridge.firstPartyMemberId()));
  }

  public RgssRubyValue partyScreen() {
    bridge.openPartyMenu(false);
    bridge.setLastMessage(bridge.partySummary());
    bridge.setRubyActiveScene("PokemonPartyScreen");
    bridge.incrementVariable(100098);
    bridge.syncSceneStateToRuby();
    bridge.setLastAction("ruby-party-pokemon-screen");
    return RgssRubyValue.number(Math.max(0, bridge.firstPartyMemberId()));
  }

  /**
   * The map is loaded, the menu closed and the player placed and centered before the scene is
   * named and synced. Automatic map events run only after that sync. An IOException from
   * loadStartMap stops the method before any later step.
   */
  public RgssRubyValue startLoadScreen() throws IOException {
    bridge.loadStartMap();
    bridge.enterMapMode();
    bridge.closeMenu();
    bridge.setPlayerToSystemStart();
    bridge.centerCameraOnPlayer();
    bridge.setRubyActiveScene("Scene_Map");
    bridge.incrementVariable(100099);
    bridge.syncSceneStateToRuby();
    bridge.runAutomaticMapEvents();
    bridge.setLastAction("ruby-load-start-screen:" + bridge.mapId());
    return RgssRubyValue.NIL;
  }

  public RgssRubyValue startBattle(List<RgssRubyValue> args, String sceneName, int counterVariableId) {
    // The first argument's display text is the label. Null or empty args, blank text, or the
    // literal "nil" all give the default.
    String label = args == null || args.isEmpty() ? "Pokemon battle" : args.get(0).display();
    if (label == null || label.isBlank() || "nil".equals(label)) {
      label = "Pokemon battle";
    }
    // Only the scene name "PokeBattle_Battle" counts as a trainer battle, and any other sceneName
    // starts a non-trainer battle. The tag reads battleLabel back from the bridge rather than
    // using the local label.
    boolean trainerBattle = "PokeBattle_Battle".equals(sceneName);
    bridge.startBattle(label, trainerBattle);
    bridge.setRubyActiveScene(sceneName);
    // counterVariableId is the id of the variable incremented here.
    bridge.incrementVariable(counterVariableId);
    bridge.syncSceneStateToRuby();
    bridge.setLastAction("ruby-battle-start:" + sceneName + ":" + bridge.battleLabel());
    return RgssRubyValue.number(0);
  }

  public RgssRubyValue encounter(List<RgssRubyValue> args) {
    String label = args == null || args.isEmpty() ? "Wild encounter" : args.get(0).display();
    if (label == null || label.isBlank() || "nil".equals(label)) {
      label = "Wild encounter";
    }
    // Always a non-trainer battle. No scene name, counter or sync is applied here.
    bridge.startBattle(label, false);
    bridge.setLastAction("ruby-encounter-battle:" + label);
    return RgssRubyValue.number(0);
  }

  public RgssRubyValue trainerFlow(String methodName, List<RgssRubyValue> args) {
    String label = args == null || args.isEmpty() ? "Trainer" : args.get(0).display();
    if (label == null || label.isBlank() || "nil".equals(label)) {
      label = "Trainer";
    }
    // Waits at least 12 frames, raises switch 67 and bumps a counter. It returns true whatever the
    // label is.
    bridge.waitFramesAtLeast(12);
    bridge.setSwitch(67, true);
    bridge.incrementVariable(100024);
    bridge.setLastMessage(label);
    bridge.setLastAction("ruby-trainer-flow:" + methodName + ":" + label);
    return RgssRubyValue.TRUE;
  }

  public interface Bridge {
    void openPartyMenu(boolean startScene);

    String partySummary();

    void setRubyActiveScene(String sceneName);

    void incrementVariable(int variableId);

    void syncSceneStateToRuby();

    void setLastAction(String action);

    void setLastMessage(String message);

    void loadStartMap() throws java.io.IOException;

    void enterMapMode();

    void closeMenu();

    void setPlayerToSystemStart();

    void centerCameraOnPlayer();

    int mapId();

    void runAutomaticMapEvents() throws java.io.IOException;

    void startBattle(String label, boolean trainerBattle);

    String battleLabel();

    void waitFramesAtLeast(int frames);

    void setSwitch(int switchId, boolean value);

    int firstPartyMemberId();
  }
}
