/*
 * Gives profile hooks for reading Ruby snippets in events: checking conditional-branch
 * expressions, screening script text, and deriving ids and token rules. State is the read-only
 * view of game data that a condition check queries. Default holds a small pattern-based evaluator
 * for switch and variable conditions. Through DEFAULT it is also the fallback for any
 * implementation that does not override evaluateCondition.
 */
package core.rpgmaker.backends.rgss.runtime.profile;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface RgssCompatibilityScriptSupport {
    /**
     * A single shared instance. It is also what RgssCompatibilityProfile.scriptSupport returns by
     * default.
     */
    RgssCompatibilityScriptSupport DEFAULT = new Default();

    default boolean evaluateCondition(State state, String condition) {
        // Default overrides this method, so the delegation ends there and does not loop back into
        // itself.
        return DEFAULT.evaluateCondition(state, condition);
    }

    default boolean isSafeGenericRubyEventScript(String script) {
        String text = script == null ? "" : script;
        String lower = text.toLowerCase(Locale.ROOT);
        // The "pb" check is case-sensitive, while the other markers are checked on the lowercased
        // text. Any hit returns false, so text such as "File.read" or "$PokemonBag" is rejected.
        if (text.contains("pb")
                || lower.contains("pokemon")
                || lower.contains("trainerbattle")
                || lower.contains("pokebattle")
                || lower.contains("essentials")
                || lower.contains("game.save")
                || lower.contains("marshal.")
                || lower.contains("file.")
                || lower.contains("dir.")) {
            return false;
        }
        return true;
    }

    default boolean isIgnoredMoveRouteToken(String normalizedToken) {
        // Null counts as an ignored token.
        return normalizedToken == null
                || normalizedToken.equals("get_character")
                || normalizedToken.equals("game_player")
                || normalizedToken.equals("game_map")
                || normalizedToken.equals("events");
    }

    default boolean isMoveLearningHelperName(String normalizedMessage) {
        return false;
    }

    default int scriptItemId(String script) {
        int hash = Math.abs((script == null || script.isBlank() ? "SCRIPT_ITEM" : script).hashCode());
        return 100000 + hash;
    }

    default boolean hasConditionalBranchSideEffect(String script) {
        return false;
    }

    interface State {
        boolean hasPartyMembers();

        default int partySize() {
            // With only hasPartyMembers to go on, the default reports a size of 1 or 0.
            return hasPartyMembers() ? 1 : 0;
        }

        int gold();

        int itemCount(int id);

        int variableValue(int id);

        boolean switchValue(int id);

        boolean selfSwitchValue(int mapId, int eventId, String id);

        int mapId();

        int eventId();

        int eventX();

        int eventY();

        int playerX();

        int playerY();

        int playerDirection();
    }

    final class Default implements RgssCompatibilityScriptSupport {
        /**
         * Captures only the numeric index. The comparison part is handled separately in
         * evaluateCondition.
         */
        private static final Pattern SWITCH_PATTERN = Pattern.compile("\\$game_switches\\s*\\[\\s*([0-9]+)\\s*]");
        private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$game_variables\\s*\\[\\s*([0-9]+)\\s*]");

        @Override
        public boolean evaluateCondition(State state, String script) {
            String condition = script == null ? "" : script.trim();
            // Empty and "true" in any case count as met.
            if (condition.isEmpty() || "true".equalsIgnoreCase(condition)) {
                return true;
            }
            if ("false".equalsIgnoreCase(condition)) {
                return false;
            }
            // A negation strips its prefix and recurses, so "!!$game_switches[3]" double-negates.
            // The word form needs a lowercase "not" followed by a space.
            if (condition.startsWith("!")) {
                return !evaluateCondition(state, condition.substring(1));
            }
            if (condition.startsWith("not ")) {
                return !evaluateCondition(state, condition.substring("not ".length()));
            }
            // Switches are checked before variables. A condition that names both is judged only by
            // the first switch found.
            Matcher switchMatcher = SWITCH_PATTERN.matcher(condition);
            if (switchMatcher.find()) {
                boolean actual = state.switchValue(parseInt(switchMatcher.group(1), 0));
                // The "== false" and "== true" tests look at the whole string, not just at the
                // matched switch.
                if (condition.contains("== false")) {
                    return !actual;
                }
                if (condition.contains("== true")) {
                    return actual;
                }
                return actual;
            }
            Matcher variableMatcher = VARIABLE_PATTERN.matcher(condition);
            if (variableMatcher.find()) {
                int actual = state.variableValue(parseInt(variableMatcher.group(1), 0));
                // Only an integer literal on the right is understood. For example,
                // "$game_variables[5] >= 3" with variable 5 at 4 gives compare(4, 3, ">=") = true.
                Matcher comparison = Pattern.compile("\\$game_variables\\s*\\[\\s*[0-9]+\\s*]\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)")
                        .matcher(condition);
                if (comparison.find()) {
                    return compare(actual, parseInt(comparison.group(2), 0), comparison.group(1));
                }
                // With no comparison, any non-zero value counts as true.
                return actual != 0;
            }
            // Any text that matches none of the rules above counts as met.
            return true;
        }

        private static boolean compare(int left, int right, String operator) {
            return switch (operator) {
                case "==" -> left == right;
                case "!=" -> left != right;
                case ">=" -> left >= right;
                case "<=" -> left <= right;
                case ">" -> left > right;
                case "<" -> left < right;
                // This branch cannot be reached from evaluateCondition, because its regex only
                // captures the six listed operators.
                default -> left != 0;
            };
        }

        private static int parseInt(String value, int fallback) {
            if (value == null) {
                return fallback;
            }
            try {
                // The value is trimmed before parsing. Bad input or digits outside the int range
                // return the fallback, which evaluateCondition sets to 0.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }
}
