/*
 * Reads values out of Ruby script snippets with regexes and hand-written character scans rather
 * than a Ruby parser: integers, quoted strings, symbols, PBSpecies:: and PBItems:: constants, and
 * pb calls. The argument extractors chain fallbacks, trying a quoted string, then a symbol or
 * constant, then the first pb call, then the first line of text. Other methods classify scripts by
 * substring or prefix tests. Ids for script items and state variables are derived from
 * String.hashCode into fixed numeric ranges.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EssentialsScriptUtil {
  /**
   * Matches each optionally negative digit run; allInts calls find repeatedly, so every run in the
   * text is collected.
   */
  private static final Pattern FIRST_INT_PATTERN = Pattern.compile("-?\\d+");
  /**
   * Group 1 holds double-quoted text and group 2 single-quoted text; the next matching quote
   * character always ends the match.
   */
  private static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\"([^\"]*)\"|'([^']*)'");
  private static final Set<String> CONDITIONAL_BRANCH_SIDE_EFFECT_CALLS = Set.of(
      "pbReceiveItem",
      "pbStoreItem",
      "pbAddItem",
      "pbGetKeyItem",
      "pbDeleteItem",
      "pbRemoveItem",
      "pbTrainerBattle",
      "pbWildBattle",
      "pbBattleChallenge"
  );

  private EssentialsScriptUtil() {
  }

  public static List<Integer> allInts(String text) {
    List<Integer> values = new ArrayList<>();
    Matcher matcher = FIRST_INT_PATTERN.matcher(text == null ? "" : text);
    while (matcher.find()) {
      // A run too large for int, such as 99999999999, parses to 0 rather than throwing.
      values.add(parseInt(matcher.group(), 0));
    }
    return values;
  }

  public static int firstInt(String text, int fallback) {
    List<Integer> values = allInts(text);
    return values.isEmpty() ? fallback : values.get(0);
  }

  public static String firstQuotedString(String text) {
    Matcher matcher = QUOTED_STRING_PATTERN.matcher(text == null ? "" : text);
    if (!matcher.find()) {
      return "";
    }
    // Empty quotes give group 1 as "" rather than null, so "" is returned for them too.
    return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
  }

  public static List<String> quotedStrings(String text) {
    List<String> values = new ArrayList<>();
    Matcher matcher = QUOTED_STRING_PATTERN.matcher(text == null ? "" : text);
    while (matcher.find()) {
      values.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2) == null ? "" : matcher.group(2));
    }
    return values;
  }

  public static String firstEssentialsCall(String text) {
    Matcher matcher = Pattern.compile("\\b(pb[A-Za-z0-9_!?]+)\\b").matcher(text == null ? "" : text);
    if (matcher.find()) {
      return matcher.group(1);
    }
    // Without a pb call the first line of the text stands in, so the result is never null.
    return firstMessageLine(text == null ? "" : text);
  }

  /**
   * Splitting is all-or-nothing: if any piece left after dropping blanks and # comments fails
   * looksLikeSequentialStatement, the whole trimmed script comes back as one element. E.g.
   * "pbWait(5); $game_switches[1]=true" yields two statements, while "pbWait(5); x = 1" yields the
   * original script.
   */
  public static List<String> splitSequentialStatements(String rawScript) {
    String script = rawScript == null ? "" : rawScript.trim();
    if (!script.contains("\n") && !script.contains(";")) {
      return List.of(script);
    }
    List<String> statements = new ArrayList<>();
    for (String part : script.split("[\\r\\n;]+")) {
      String trimmed = part.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        continue;
      }
      int comment = trimmed.indexOf('#');
      // A leading # was already skipped above, so only a # after some code is cut here.
      if (comment > 0) {
        trimmed = trimmed.substring(0, comment).trim();
      }
      if (!looksLikeSequentialStatement(trimmed)) {
        return List.of(script);
      }
      statements.add(trimmed);
    }
    return statements.isEmpty() ? List.of(script) : statements;
  }

  /**
   * Plain substring tests, so a listed name anywhere in the text, even inside a longer identifier
   * or a comment, counts.
   */
  public static boolean hasConditionalBranchSideEffect(String script) {
    String value = script == null ? "" : script;
    if (value.contains("TrainerBattle.start")) {
      return true;
    }
    for (String token : CONDITIONAL_BRANCH_SIDE_EFFECT_CALLS) {
      if (value.contains(token)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isSafeGenericRubyEventScript(String script) {
    String raw = script == null ? "" : script;
    String lower = raw.toLowerCase(Locale.ROOT);
    // "pb" is tested case-sensitively on the raw text and the other markers on the lower-cased
    // copy; the script qualifies only when none appear.
    return !raw.contains("pb")
        && !lower.contains("pokemon")
        && !lower.contains("trainerbattle")
        && !lower.contains("pokebattle")
        && !lower.contains("essentials")
        && !lower.contains("game.save")
        && !lower.contains("marshal.")
        && !lower.contains("file.")
        && !lower.contains("dir.");
  }

  public static boolean isIgnoredMoveRouteToken(String identifier) {
    return identifier == null
        || identifier.equals("pbMoveRoute")
        || identifier.equals("get_character")
        || identifier.equals("game_player")
        || identifier.equals("game_map")
        || identifier.equals("events");
  }

  public static boolean isMoveLearningHelperName(String targetName) {
    return targetName != null
        && (targetName.equalsIgnoreCase("pbLearnMove")
        || targetName.equalsIgnoreCase("pbAutoLearnMove")
        || targetName.equalsIgnoreCase("pbChooseMove"));
  }

  public static boolean looksLikeSequentialStatement(String statement) {
    if (statement == null || statement.isBlank()) {
      return false;
    }
    String value = statement.trim();
    return value.startsWith("pb")
        || value.startsWith("Kernel.pb")
        || value.startsWith("Pokemon.")
        || value.startsWith("$game_")
        || value.startsWith("$PokemonSystem.")
        || value.startsWith("$player.")
        || value.startsWith("setTempSwitch")
        || value.startsWith("get_character");
  }

  /**
   * Tries a quoted string, then an identifier right after the first colon, then a PBSpecies::
   * constant, then firstEssentialsCall.
   */
  public static String firstEssentialsArgument(String text) {
    String quoted = firstQuotedString(text);
    if (!quoted.isBlank()) {
      return quoted;
    }
    String value = text == null ? "" : text;
    int colon = value.indexOf(':');
    // For "PBSpecies::PIKACHU" the first colon is followed by another colon, so no identifier is
    // read and the PBSpecies:: scan below returns PIKACHU.
    if (colon >= 0 && colon + 1 < value.length()) {
      int start = colon + 1;
      int end = start;
      while (end < value.length() && isScriptIdentifierChar(value.charAt(end))) {
        end++;
      }
      if (end > start) {
        return value.substring(start, end);
      }
    }
    int speciesIndex = value.indexOf("PBSpecies::");
    if (speciesIndex >= 0) {
      int start = speciesIndex + "PBSpecies::".length();
      int end = start;
      while (end < value.length() && isScriptIdentifierChar(value.charAt(end))) {
        end++;
      }
      if (end > start) {
        return value.substring(start, end);
      }
    }
    return firstEssentialsCall(text);
  }

  public static String firstAudioLikeArgument(String text) {
    String quoted = firstQuotedString(text);
    if (!quoted.isBlank()) {
      return quoted;
    }
    String symbol = firstSpeciesLikeArgument(text);
    return symbol.isBlank() ? firstEssentialsCall(text) : symbol;
  }

  public static String firstSpeciesLikeArgument(String text) {
    String value = text == null ? "" : text;
    // The first match scanning left to right wins; e.g. "PBSpecies::PIKACHU" gives PIKACHU.
    // Without any match it defers to firstEssentialsArgument.
    Matcher matcher = Pattern.compile("(?::|PBSpecies::|GameData::Species\\.get\\s*\\(\\s*:)([A-Za-z][A-Za-z0-9_]*)").matcher(value);
    if (matcher.find()) {
      return matcher.group(1);
    }
    return firstEssentialsArgument(text);
  }

  public static int itemQuantity(String script) {
    List<Integer> values = allInts(script);
    if (values.isEmpty()) {
      return 1;
    }
    // Takes the second integer when there are two or more, else the first, never below 1; e.g.
    // "pbStoreItem(5, 2)" gives 2, "-4" gives 1, and text without digits gives 1.
    return Math.max(1, values.size() >= 2 ? values.get(1) : values.get(0));
  }

  public static int scriptItemId(String script) {
    String name = scriptItemName(script);
    // Equal names always map to the same id, offset from 100000 by the absolute hash.
    return 100000 + Math.abs(name.hashCode());
  }

  public static String scriptItemName(String script) {
    String text = script == null ? "" : script;
    // PBItems:: takes priority over a symbol or quoted name, and SCRIPT_ITEM is the final default.
    int pbItems = text.indexOf("PBItems::");
    if (pbItems >= 0) {
      int start = pbItems + "PBItems::".length();
      int end = start;
      while (end < text.length() && isScriptIdentifierChar(text.charAt(end))) {
        end++;
      }
      return text.substring(start, end);
    }
    int colon = text.indexOf(':');
    if (colon >= 0 && colon + 1 < text.length()) {
      int start = colon + 1;
      int end = start;
      while (end < text.length() && isScriptIdentifierChar(text.charAt(end))) {
        end++;
      }
      if (end > start) {
        return text.substring(start, end);
      }
    }
    String quoted = firstQuotedString(text);
    return quoted.isBlank() ? "SCRIPT_ITEM" : quoted;
  }

  public static List<String> scriptSymbols(String text) {
    List<String> values = new ArrayList<>();
    // At "PBSpecies::X" the PB-prefixed alternative matches from the P, so X is collected once.
    Matcher matcher = Pattern.compile("(?::|PB[A-Za-z]+::)([A-Za-z][A-Za-z0-9_]*)").matcher(text == null ? "" : text);
    while (matcher.find()) {
      values.add(matcher.group(1));
    }
    return values;
  }

  // Maps a key to a variable id in the range starting at 300000.
  public static int essentialsStateVariable(String key) {
    // Lower-casing makes keys case-insensitive; the remainder lies in -49999..49999, so after
    // Math.abs ids span 300000 to 349999.
    int hash = (key == null ? "" : key).toLowerCase(Locale.ROOT).hashCode();
    int offset = Math.abs(hash % 50000);
    return 300000 + offset;
  }

  public static int parseInt(String value, int fallback) {
    if (value == null) {
      return fallback;
    }
    try {
      // Surrounding whitespace is trimmed before parsing, so " 42 " gives 42.
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  public static String firstMessageLine(String message) {
    if (message == null) {
      return "";
    }
    int newline = message.indexOf('\n');
    // Only \n ends the line, so a \r before it stays in the result.
    return newline >= 0 ? message.substring(0, newline) : message;
  }

  /**
   * ASCII letters, digits and underscore only.
   */
  private static boolean isScriptIdentifierChar(char character) {
    return character >= 'A' && character <= 'Z'
        || character >= 'a' && character <= 'z'
        || character >= '0' && character <= '9'
        || character == '_';
  }
}
