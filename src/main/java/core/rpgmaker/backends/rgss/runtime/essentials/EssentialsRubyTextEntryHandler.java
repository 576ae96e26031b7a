/*
 * Stands in for Essentials text-entry helpers by offering a list of candidate names instead of
 * keyboard input. handle either applies an explicit trainer name at once, or builds a prompt and
 * up to four options. In that second case it opens them through the bridge as a script text choice
 * with the first one selected, and returns that first option to the Ruby caller. Both paths record
 * a last-action string on the bridge.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class EssentialsRubyTextEntryHandler {
  /**
   * Names for which isHelper returns true; pbTrainerName and pbEnterPlayerName are the ones handle
   * treats as player-name entry.
   */
  private static final Set<String> HELPERS = Set.of(
      "pbTrainerName",
      "pbEnterPlayerName",
      "pbEnterText",
      "pbEnterNPCName"
  );

  private final RgssRubyCompatibilityHandlers.TextEntryBridge bridge;

  public EssentialsRubyTextEntryHandler(RgssRubyCompatibilityHandlers.TextEntryBridge bridge) {
    this.bridge = bridge;
  }

  public boolean isHelper(String targetName) {
    return HELPERS.contains(targetName);
  }

  public RgssRubyValue handle(String targetName, List<RgssRubyValue> args) {
    boolean playerName = "pbTrainerName".equals(targetName) || "pbEnterPlayerName".equals(targetName);
    // Only pbTrainerName with a non-nil first argument supplies a name directly; pbEnterPlayerName
    // and the other helpers always reach the choice list.
    String explicitName = playerName && "pbTrainerName".equals(targetName) && !args.isEmpty() && !"nil".equals(args.get(0).type())
        ? bridge.normalizeMessageText(args.get(0).display())
        : "";
    // A blank name or the literal text "nil" falls through to the choice; otherwise the name is
    // stored and scene state synced before returning, and no choice is opened.
    if (!explicitName.isBlank() && !"nil".equalsIgnoreCase(explicitName)) {
      bridge.setTrainerName(explicitName);
      bridge.setLastAction("ruby-pbTrainerName:" + explicitName);
      bridge.syncSceneStateToRuby();
      return RgssRubyValue.string(explicitName);
    }

    String prompt = prompt(targetName, args, playerName);
    // Player-name helpers put the current player name first in the list, or "Player" when that
    // name is null or blank.
    List<String> options = options(playerName ? firstNonBlank(bridge.playerName(), "Player") : fallback(targetName, args), playerName);
    bridge.openScriptTextChoice(0, options, prompt, playerName);
    bridge.setLastAction("ruby-text-entry:" + targetName + ":" + options.size());
    // Index 0 is both the preselected option and the returned value, so the two agree.
    return RgssRubyValue.string(options.get(0));
  }

  private String prompt(String targetName, List<RgssRubyValue> args, boolean playerName) {
    if (!args.isEmpty()) {
      String text = bridge.normalizeMessageText(args.get(0).display());
      if (!text.isBlank() && !"nil".equalsIgnoreCase(text)) {
        return text;
      }
    }
    if ("pbEnterNPCName".equals(targetName)) {
      return "Choose a name.";
    }
    if (playerName) {
      return "Tu nombre?";
    }
    return "Choose text.";
  }

  /**
   * Picks the first option for non-player helpers. A usable fourth argument wins, then "Azul" for
   * pbEnterNPCName or for a prompt containing rival, nieto or azul in any case, then the player
   * name.
   */
  private String fallback(String targetName, List<RgssRubyValue> args) {
    if (args.size() > 3) {
      String text = bridge.normalizeMessageText(args.get(3).display());
      if (!text.isBlank() && !"nil".equalsIgnoreCase(text)) {
        return text;
      }
    }
    String prompt = args.isEmpty() ? "" : bridge.normalizeMessageText(args.get(0).display()).toLowerCase(Locale.ROOT);
    if ("pbEnterNPCName".equals(targetName)
        || prompt.contains("rival")
        || prompt.contains("nieto")
        || prompt.contains("azul")) {
      return "Azul";
    }
    return firstNonBlank(bridge.playerName(), "Player");
  }

  private List<String> options(String fallback, boolean playerName) {
    List<String> options = new ArrayList<>();
    String first = bridge.normalizeMessageText(fallback);
    if (!first.isBlank()) {
      options.add(first);
    }
    // Candidates already in the list are skipped ignoring case; e.g. fallback "player" gives
    // [player, Nelkano, Ivan].
    for (String candidate : playerName
        ? List.of("Nelkano", "Ivan", "Player")
        : List.of("Azul", "Rival", "Gary")) {
      if (options.stream().noneMatch(existing -> existing.equalsIgnoreCase(candidate))) {
        options.add(candidate);
      }
      if (options.size() >= 4) {
        break;
      }
    }
    return options;
  }

  private static String firstNonBlank(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  public interface Bridge {
    String normalizeMessageText(String text);

    void openScriptTextChoice(int selectedIndex, List<String> options, String message, boolean trainerName);

    String playerName();

    void setLastAction(String lastAction);

    void setTrainerName(String trainerName);

    void syncSceneStateToRuby();
  }
}
