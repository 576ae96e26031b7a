/*
 * Answers item-possession conditions for the evaluator. matches says whether a leaf mentions a
 * known bag or quantity call. evaluate turns the leaf into an item id and asks the supplied State
 * for that item's count. It then applies, in this order, a written quantity comparison, a has-item
 * test against a required amount, or a plain non-zero test.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EssentialsInventoryCondition {
    /**
     * Matches a comparison written after a quantity call, such as "pbQuantity(:POTION) >= 2". It
     * matches only when the argument list holds no ')'.
     */
    private static final Pattern QUANTITY_COMPARISON = Pattern.compile("(?:pbQuantity|pbItemQuantity|\\$bag\\.quantity)\\s*\\([^)]*\\)\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)");
    /**
     * Captures the argument list of a has-item call so that requiredQuantity can read an amount
     * from it.
     */
    private static final Pattern HAS_CALL = Pattern.compile("(?:pbHasItem|pbHasKeyItem|\\$bag\\.has\\?|\\$PokemonBag\\.pbHasItem)\\s*\\(([^)]*)\\)");

    boolean matches(String script) {
        return script != null
                && (script.contains("pbHasItem")
                || script.contains("pbHasKeyItem")
                || script.contains("$bag.has?")
                || script.contains("$PokemonBag.pbHasItem")
                || script.contains("pbQuantity")
                || script.contains("pbItemQuantity")
                || script.contains("$bag.quantity"));
    }

    boolean evaluate(State state, String script) {
        int itemId = EssentialsScriptUtil.scriptItemId(script);
        // When scriptItemId gives no positive id, quantity is 0 and state is not consulted.
        int quantity = itemId <= 0 ? 0 : state.itemCount(itemId);
        Matcher comparison = QUANTITY_COMPARISON.matcher(script == null ? "" : script);
        // A written quantity comparison wins over the has-call test when both kinds of call
        // appear.
        if (comparison.find()) {
            return compare(
                    quantity,
                    EssentialsScriptUtil.parseInt(comparison.group(2), 0),
                    comparisonOperation(comparison.group(1)));
        }
        if (isHasCall(script)) {
            // For example, "$bag.has?(:POTION, 3)" with 2 in the bag gives 2 >= 3, which is false.
            boolean result = quantity >= requiredQuantity(script);
            if (script.contains("== false")) {
                return !result;
            }
            if (script.contains("== true")) {
                return result;
            }
            return result;
        }
        // Reached for a quantity call with no comparison after it.
        return quantity > 0;
    }

    private static boolean isHasCall(String script) {
        return script != null
                && (script.contains("pbHasItem")
                || script.contains("pbHasKeyItem")
                || script.contains("$bag.has?")
                || script.contains("$PokemonBag.pbHasItem"));
    }

    /**
     * The last integer in the call's arguments is the amount, raised to at least 1. So 0, a
     * negative number or no number all mean 1, as does a call whose name is not followed by "(".
     */
    private static int requiredQuantity(String script) {
        Matcher call = HAS_CALL.matcher(script == null ? "" : script);
        if (!call.find()) {
            return 1;
        }
        List<Integer> numbers = EssentialsScriptUtil.allInts(call.group(1));
        if (numbers.isEmpty()) {
            return 1;
        }
        return Math.max(1, numbers.get(numbers.size() - 1));
    }

    /**
     * Uses the same operator codes as EssentialsConditionEvaluator, with unknown text falling back
     * to equality.
     */
    private static int comparisonOperation(String value) {
        if ("==".equals(value)) {
            return 0;
        }
        if (">=".equals(value)) {
            return 1;
        }
        if ("<=".equals(value)) {
            return 2;
        }
        if (">".equals(value)) {
            return 3;
        }
        if ("<".equals(value)) {
            return 4;
        }
        if ("!=".equals(value)) {
            return 5;
        }
        return 0;
    }

    private static boolean compare(int actual, int expected, int operation) {
        switch (operation) {
            case 0:
                return actual == expected;
            case 1:
                return actual >= expected;
            case 2:
                return actual <= expected;
            case 3:
                return actual > expected;
            case 4:
                return actual < expected;
            case 5:
                return actual != expected;
            default:
                return false;
        }
    }

    /**
     * Only item counts are needed here, which lets the evaluator pass a method reference instead
     * of its whole State.
     */
    interface State {
        int itemCount(int itemId);
    }
}
