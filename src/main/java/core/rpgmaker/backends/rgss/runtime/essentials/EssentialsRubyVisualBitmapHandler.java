/*
 * Fakes Essentials drawing and window helpers by creating or updating Ruby-side objects rather
 * than rendering anything. handleVisual and handleBitmap first add wait frames and record a last
 * action through the bridge, then delegate to visualHelper or bitmapHelper for the return value.
 * Window and sprite objects are plain attribute maps whose @visible, @active and @disposed flags
 * are set at creation or flipped in place on the object passed in. Every bitmap reports zero width
 * and height. Names in VISUAL without a branch in visualHelper only cost their wait frames and
 * return nil.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EssentialsRubyVisualBitmapHandler {
  private static final Set<String> VISUAL = Set.of(
      "pbHideAbilitySplash",
      "pbShowAbilitySplash",
      "pbDrawTextPositions",
      "pbDrawImagePositions",
      "pbDisposeSpriteHash",
      "pbSetSystemFont",
      "pbCommonAnimation",
      "pbDrawShadowText",
      "pbUpdateHazardSprites",
      "pbDisposeMessageWindow",
      "pbCreateMessageWindow",
      "pbBottomLeftLines",
      "pbSetHelpText",
      "pbShowWindow",
      "pbActivateWindow",
      "pbDeactivateWindows",
      "pbListWindow",
      "pbListScreen",
      "pbAddSprite",
      "pbSetSmallFont",
      "pbUpdateOverlay",
      "pbShowAnimation",
      "pbDamageAnimation",
      "pbCallMoveAnimation",
      "pbHiddenMoveAnimation",
      "pbAnimateSubstitute",
      "pbBottomRight"
  );
  private static final Set<String> BITMAP = Set.of("pbResolveBitmap", "pbBitmap");

  private final RgssRubyCompatibilityHandlers.VisualBitmapBridge bridge;

  public EssentialsRubyVisualBitmapHandler(RgssRubyCompatibilityHandlers.VisualBitmapBridge bridge) {
    this.bridge = bridge;
  }

  public boolean isVisualHelper(String targetName) {
    return VISUAL.contains(targetName);
  }

  public boolean isBitmapHelper(String targetName) {
    return BITMAP.contains(targetName);
  }

  /**
   * Each branch matches one name exactly; any name that matches no branch, including names outside
   * VISUAL, returns nil.
   */
  public RgssRubyValue visualHelper(String targetName, List<RgssRubyValue> args) {
    if ("pbCreateMessageWindow".equals(targetName)) {
      Map<String, RgssRubyValue> attributes = new HashMap<>();
      // Without arguments the window text comes from the bridge's last message.
      attributes.put("@text", RgssRubyValue.string(args.isEmpty() ? bridge.lastMessage() : args.get(0).display()));
      attributes.put("@visible", RgssRubyValue.TRUE);
      attributes.put("@active", RgssRubyValue.TRUE);
      attributes.put("@disposed", RgssRubyValue.FALSE);
      // The contents bitmap comes from bitmapHelper directly, so it adds no wait frames and
      // records no last action.
      attributes.put("@contents", bitmapHelper("pbBitmap", List.of(RgssRubyValue.string("message-window"))));
      return RgssRubyValue.object("Window_Message", attributes);
    }
    if ("pbDisposeMessageWindow".equals(targetName)) {
      if (!args.isEmpty()) {
        // The window passed in is changed in place; the call itself returns nil.
        args.get(0).putAttribute("@disposed", RgssRubyValue.TRUE);
        args.get(0).putAttribute("@visible", RgssRubyValue.FALSE);
      }
      return RgssRubyValue.NIL;
    }
    if ("pbSetHelpText".equals(targetName)) {
      // Only the second argument is used as help text; with fewer than two arguments the last
      // message is left unchanged.
      if (args.size() > 1) {
        bridge.setLastMessage(bridge.normalizeMessageText(args.get(1).display()));
      }
      return RgssRubyValue.TRUE;
    }
    if ("pbShowWindow".equals(targetName) || "pbActivateWindow".equals(targetName)) {
      if (!args.isEmpty()) {
        args.get(0).putAttribute("@visible", RgssRubyValue.TRUE);
        args.get(0).putAttribute("@active", RgssRubyValue.TRUE);
      }
      // Returning the same window lets Ruby code use the call's result as the window.
      return args.isEmpty() ? RgssRubyValue.TRUE : args.get(0);
    }
    if ("pbDeactivateWindows".equals(targetName)) {
      if (!args.isEmpty()) {
        RgssRubyValue value = args.get(0);
        // An array argument deactivates each element; any other value is deactivated itself.
        if ("array".equals(value.type())) {
          for (RgssRubyValue item : value.asList()) {
            item.putAttribute("@active", RgssRubyValue.FALSE);
          }
        } else {
          value.putAttribute("@active", RgssRubyValue.FALSE);
        }
      }
      return RgssRubyValue.TRUE;
    }
    if ("pbListWindow".equals(targetName)) {
      // The first argument's list becomes @commands and the cursor starts at index 0.
      List<RgssRubyValue> commands = args.isEmpty() ? Collections.emptyList() : args.get(0).asList();
      Map<String, RgssRubyValue> attributes = new HashMap<>();
      attributes.put("@commands", RgssRubyValue.array(commands));
      attributes.put("@index", RgssRubyValue.number(0));
      attributes.put("@visible", RgssRubyValue.TRUE);
      attributes.put("@active", RgssRubyValue.TRUE);
      attributes.put("@disposed", RgssRubyValue.FALSE);
      attributes.put("@contents", bitmapHelper("pbBitmap", List.of(RgssRubyValue.string("list-window"))));
      return RgssRubyValue.object("Window_Command", attributes);
    }
    if ("pbListScreen".equals(targetName)) {
      bridge.incrementVariable(100077, 1);
      return RgssRubyValue.number(0);
    }
    if ("pbAddSprite".equals(targetName)) {
      Map<String, RgssRubyValue> attributes = new HashMap<>();
      // Missing arguments default to name "sprite", position 0,0 and a new bitmap; provided values
      // are stored as given.
      attributes.put("@name", args.isEmpty() ? RgssRubyValue.string("sprite") : args.get(0));
      attributes.put("@x", args.size() > 1 ? args.get(1) : RgssRubyValue.number(0));
      attributes.put("@y", args.size() > 2 ? args.get(2) : RgssRubyValue.number(0));
      attributes.put("@bitmap", args.size() > 3 ? args.get(3) : bitmapHelper("pbBitmap", List.of(RgssRubyValue.string("sprite"))));
      attributes.put("@visible", RgssRubyValue.TRUE);
      attributes.put("@disposed", RgssRubyValue.FALSE);
      return RgssRubyValue.object("Sprite", attributes);
    }
    if ("pbSetSmallFont".equals(targetName)) {
      bridge.incrementVariable(100076, 1);
      return RgssRubyValue.TRUE;
    }
    return RgssRubyValue.NIL;
  }

  public RgssRubyValue bitmapHelper(String targetName, List<RgssRubyValue> args) {
    // With no arguments the path is an empty Ruby string. pbResolveBitmap returns the path value
    // unchanged, and every other name gets a Bitmap object.
    RgssRubyValue pathValue = args.isEmpty() ? RgssRubyValue.string("") : args.get(0);
    if ("pbResolveBitmap".equals(targetName)) {
      return pathValue;
    }
    // Bitmap attribute keys have no @ prefix, unlike the window and sprite objects above.
    Map<String, RgssRubyValue> attributes = new HashMap<>();
    attributes.put("path", pathValue);
    attributes.put("cache_name", pathValue);
    attributes.put("width", RgssRubyValue.number(0));
    attributes.put("height", RgssRubyValue.number(0));
    attributes.put("disposed", RgssRubyValue.FALSE);
    attributes.put("visible", RgssRubyValue.TRUE);
    attributes.put("font", RgssRubyValue.object("Font"));
    return RgssRubyValue.object("Bitmap", attributes);
  }

  public int visualHelperWait(String targetName) {
    // Names containing Splash or Animation wait 6 frames, and everything else, including null,
    // waits 1; e.g. pbCommonAnimation gives 6 and pbDrawTextPositions gives 1.
    return targetName == null || !(targetName.contains("Splash") || targetName.contains("Animation")) ? 1 : 6;
  }

  public RgssRubyValue handleBitmap(String targetName, List<RgssRubyValue> args) {
    bridge.addWaitFrames(1);
    bridge.setLastAction("ruby-bitmap-helper:" + targetName);
    return bitmapHelper(targetName, args);
  }

  public RgssRubyValue handleVisual(String targetName, List<RgssRubyValue> args) {
    bridge.addWaitFrames(visualHelperWait(targetName));
    bridge.setLastAction("ruby-visual-helper:" + targetName);
    return visualHelper(targetName, args);
  }

  public interface Bridge {
    void addWaitFrames(int frames);

    void incrementVariable(int variableId, int amount);

    String lastMessage();

    String normalizeMessageText(String text);

    void setLastAction(String lastAction);

    void setLastMessage(String message);
  }
}
