/*
 * Decides whether an event condition written as a Ruby snippet holds, without running any Ruby.
 * evaluate strips a '#' comment, then peels off "not", outer parentheses, "||" or "or", "&&" or
 * "and", and "!" by recursing on the pieces. Each remaining leaf goes through a long ordered chain
 * of text and regex checks. A leaf is answered from the caller's State (player and event position,
 * switches, self switches, variables, gold, party), from a fixed true or false, or, for item
 * checks, by the EssentialsInventoryCondition held in a field. The first rule whose text appears
 * anywhere in the leaf decides it, so the order of the checks matters, and a leaf no rule knows
 * counts as true.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EssentialsConditionEvaluator {
    /**
     * The helper has only static final fields, so this one instance serves every evaluate call and
     * every nested leaf.
     */
    private final EssentialsInventoryCondition inventoryCondition = new EssentialsInventoryCondition();

    /**
     * Returns true when condition is null, blank or only a comment. Recursive calls pass raw
     * substrings, which are trimmed again here, so the spaces left around split operators do no
     * harm.
     */
    public boolean evaluate(State state, String condition) {
        // Everything from the first '#' on is dropped before trimming, so "$game_switches[5] #
        // door" becomes "$game_switches[5]".
        String script = stripComment(condition == null ? "" : condition).trim();
        if (script.isEmpty()
                || "true".equalsIgnoreCase(script)) {
            return true;
        }
        if ("false".equalsIgnoreCase(script)
                || "$MKXP".equals(script)) {
            return false;
        }
        // These checks run before any operator is split, so a script that mentions them anywhere
        // is true as a whole, even inside "a && !Game.save".
        if (script.contains("Game.save")
                || script.contains("pbSaveScreen")) {
            return true;
        }
        if (script.contains("pbNextMysteryGiftID")) {
            // The next mystery gift id is taken as 0. For example "pbNextMysteryGiftID > 0" gives
            // compare(0, 0, >), which is false. A script that names it with no numeric comparison
            // is false.
            Matcher matcher = Pattern.compile("pbNextMysteryGiftID\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)").matcher(script);
            return matcher.find() && compare(0, EssentialsScriptUtil.parseInt(matcher.group(2), 0), comparisonOperation(matcher.group(1)));
        }
        if (script.contains("LevelCapsEX.enabled?")) {
            return true;
        }
        // The trailing space is required, so a name merely starting with "not" is not taken as
        // negation. As in Ruby, "not" takes in a whole "&&" or "||" but not an "and" or "or".
        if (script.startsWith("not ") && topLevelBooleanOperator(script, " and ") < 0
                && topLevelBooleanOperator(script, " or ") < 0) {
            return !evaluate(state, script.substring(4));
        }
        // Strips only when the first '(' closes at the very end. "(a) && (b)" starts and ends with
        // parentheses, but its first group closes early, so it goes on to the && split instead of
        // becoming "a) && (b".
        if (wrappedByOuterParentheses(script)) {
            return evaluate(state, script.substring(1, script.length() - 1));
        }
        // "||" is split before "&&", so "&&" binds tighter: "a && b || c" becomes evaluate("a && b
        // ") || evaluate(" c"). The first top-level occurrence is used, and the right side is not
        // evaluated once the left side decides the result.
        int orIndex = topLevelBooleanOperator(script, "||");
        if (orIndex < 0) {
            orIndex = topLevelBooleanOperator(script, " or ");
        }
        if (orIndex >= 0) {
            // The text at orIndex tells which form was found, so the right number of characters is
            // skipped before the right operand.
            String operator = script.startsWith("||", orIndex) ? "||" : " or ";
            return evaluate(state, script.substring(0, orIndex)) || evaluate(state, script.substring(orIndex + operator.length()));
        }
        int andIndex = topLevelBooleanOperator(script, "&&");
        if (andIndex < 0) {
            andIndex = topLevelBooleanOperator(script, " and ");
        }
        if (andIndex >= 0) {
            String operator = script.startsWith("&&", andIndex) ? "&&" : " and ";
            return evaluate(state, script.substring(0, andIndex)) && evaluate(state, script.substring(andIndex + operator.length()));
        }
        // Negation is removed after operators are split, so "!a && b" is read as "(!a) && b".
        if (script.startsWith("!")) {
            return !evaluate(state, script.substring(1));
        }
        // The player counts as "on" the event when standing on it or on an adjacent tile.
        if (script.contains("get_character(0).onEvent?") || script.contains("get_self.onEvent?")) {
            // This is Manhattan distance. Player (3,4) and event (4,4) give 1, which is true; the
            // diagonal (4,5) gives 2, which is false.
            return Math.abs(state.playerX() - state.eventX()) + Math.abs(state.playerY() - state.eventY()) <= 1;
        }

        if (script.contains("$game_player.x") || script.contains("$game_player.y") || script.contains("$game_player.direction")) {
            // For example, "$game_player.direction == 8" compares playerDirection with 8, and
            // "$game_player.x >= 10" compares playerX with 10.
            Matcher matcher = Pattern.compile("\\$game_player\\.(x|y|direction)\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)", Pattern.CASE_INSENSITIVE).matcher(script);
            if (matcher.find()) {
                int actual = "x".equalsIgnoreCase(matcher.group(1)) ? state.playerX()
                        : "y".equalsIgnoreCase(matcher.group(1)) ? state.playerY() : state.playerDirection();
                return compare(actual, EssentialsScriptUtil.parseInt(matcher.group(3), 0), comparisonOperation(matcher.group(2)));
            }
            // When no literal comparison follows the property, the last integer allInts yields
            // from the leaf is taken as the required direction. If the leaf has no integer, it
            // counts as true.
            List<Integer> ints = EssentialsScriptUtil.allInts(script);
            return ints.isEmpty() || state.playerDirection() == ints.get(ints.size() - 1);
        }
        // Only the first switch reference is read. "== false" anywhere in the leaf negates it;
        // otherwise the switch value is returned as is.
        Matcher switchMatcher = Pattern.compile("\\$game_switches\\s*\\[\\s*([0-9]+)\\s*]").matcher(script);
        if (switchMatcher.find()) {
            int switchId = EssentialsScriptUtil.parseInt(switchMatcher.group(1), 0);
            boolean value = state.switchValue(switchId);
            if (script.contains("== false")) {
                return !value;
            }
            if (script.contains("== true")) {
                return value;
            }
            return value;
        }
        Matcher selfSwitchMatcher = Pattern.compile("\\$game_self_switches\\s*\\[\\s*\\[\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*,\\s*['\"]?([A-D])['\"]?\\s*]\\s*]", Pattern.CASE_INSENSITIVE).matcher(script);
        if (selfSwitchMatcher.find()) {
            // The regex already demands digits, so the literal map and event ids are used. The
            // current map and event ids serve only as parseInt's fallback.
            int mapId = EssentialsScriptUtil.parseInt(selfSwitchMatcher.group(1), state.mapId());
            int eventId = EssentialsScriptUtil.parseInt(selfSwitchMatcher.group(2), state.eventId());
            // The letter keeps the case written in the script, because the pattern is
            // case-insensitive.
            boolean value = state.selfSwitchValue(mapId, eventId, selfSwitchMatcher.group(3));
            if (script.contains("== false")) {
                return !value;
            }
            if (script.contains("== true")) {
                return value;
            }
            return value;
        }
        Matcher variableMatcher = Pattern.compile("\\$game_variables\\s*\\[\\s*([0-9]+)\\s*]").matcher(script);
        if (variableMatcher.find()) {
            int variableId = EssentialsScriptUtil.parseInt(variableMatcher.group(1), 0);
            int value = state.variableValue(variableId);
            // The comparison must follow the same bracket text. For example, "$game_variables[12]
            // >= 3" with variable 12 at 5 gives true. A bare reference is true when the variable
            // is non-zero.
            Matcher comparison = Pattern.compile("\\$game_variables\\s*\\[\\s*[0-9]+\\s*]\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)").matcher(script);
            if (comparison.find()) {
                return compare(value, EssentialsScriptUtil.parseInt(comparison.group(2), 0), comparisonOperation(comparison.group(1)));
            }
            return value != 0;
        }
        // This check comes before the general $player property rule, which would otherwise read
        // able_pokemon_count as a plain state variable. The count is State.partySize, which is
        // only 0 or 1 unless an implementation overrides it.
        if (script.contains("$player.able_pokemon_count")) {
            Matcher able = Pattern.compile("\\$player\\.able_pokemon_count\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)").matcher(script);
            if (able.find()) {
                return compare(state.partySize(), EssentialsScriptUtil.parseInt(able.group(2), 0), comparisonOperation(able.group(1)));
            }
            return state.partySize() > 0;
        }
        // Only the first $PokemonSystem, $PokemonGlobal or $player property in the leaf is
        // considered. Its group 2 may end in '!' or '?', as Ruby method names do.
        Matcher globalPropertyMatcher = Pattern.compile("\\$(PokemonSystem|PokemonGlobal|player)\\.([A-Za-z0-9_!?]+)").matcher(script);
        if (globalPropertyMatcher.find()) {
            String property = globalPropertyMatcher.group(2);
            if ("party".equalsIgnoreCase(property)) {
                return state.hasPartyMembers();
            }
            if (script.contains(".save_slot.nil?")) {
                // A save slot stored as 0 is read as nil.
                return state.variableValue(EssentialsScriptUtil.essentialsStateVariable("player.save_slot")) == 0;
            }
            if ("connecting_online?".equalsIgnoreCase(property)) {
                return state.variableValue(EssentialsScriptUtil.essentialsStateVariable("player.connecting_online")) != 0;
            }
            if ("money".equalsIgnoreCase(property)) {
                Matcher moneyMatcher = Pattern.compile("\\$(?:PokemonSystem|PokemonGlobal|player)\\.money\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)", Pattern.CASE_INSENSITIVE).matcher(script);
                if (moneyMatcher.find()) {
                    return compare(state.gold(), EssentialsScriptUtil.parseInt(moneyMatcher.group(2), 0), comparisonOperation(moneyMatcher.group(1)));
                }
                return state.gold() > 0;
            }
            // Other properties are read from a state variable keyed by the prefix and name. For
            // example, "$PokemonGlobal.flag == true" reads the variable for "PokemonGlobal.flag"
            // and compares it with 1, while false stands for 0.
            int value = state.variableValue(EssentialsScriptUtil.essentialsStateVariable(globalPropertyMatcher.group(1) + "." + globalPropertyMatcher.group(2)));
            Matcher comparison = Pattern.compile("\\$(?:PokemonSystem|PokemonGlobal|player)\\.[A-Za-z0-9_!?]+\\s*(==|!=|>=|<=|>|<)\\s*(true|false|-?[0-9]+)", Pattern.CASE_INSENSITIVE).matcher(script);
            if (comparison.find()) {
                String raw = comparison.group(2).toLowerCase(java.util.Locale.ROOT);
                int expected = "true".equals(raw) ? 1 : "false".equals(raw) ? 0 : EssentialsScriptUtil.parseInt(raw, 0);
                return compare(value, expected, comparisonOperation(comparison.group(1)));
            }
            return value != 0;
        }
        Matcher pbGetMatcher = Pattern.compile("pbGet\\s*\\(\\s*([0-9]+)\\s*\\)").matcher(script);
        if (pbGetMatcher.find()) {
            int variableId = EssentialsScriptUtil.parseInt(pbGetMatcher.group(1), 0);
            int value = state.variableValue(variableId);
            // Only == and != are accepted against a symbol. For example, "pbGet(4) == :NONE" is
            // true when variable 4 holds 0.
            Matcher namedComparison = Pattern.compile("pbGet\\s*\\(\\s*[0-9]+\\s*\\)\\s*(==|!=)\\s*:([A-Za-z0-9_]+)").matcher(script);
            if (namedComparison.find()) {
                // Ruby symbols are stored as the absolute hash of their name; :NONE maps to 0.
                String text = namedComparison.group(2);
                int expected = "NONE".equalsIgnoreCase(text) ? 0 : Math.abs(text.hashCode());
                return compare(value, expected, comparisonOperation(namedComparison.group(1)));
            }
            Matcher comparison = Pattern.compile("pbGet\\s*\\(\\s*[0-9]+\\s*\\)\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)").matcher(script);
            if (comparison.find()) {
                return compare(value, EssentialsScriptUtil.parseInt(comparison.group(2), 0), comparisonOperation(comparison.group(1)));
            }
            return value != 0;
        }
        if (inventoryCondition.matches(script)) {
            // state::itemCount adapts this State to the helper's one-method State interface, so
            // only item counts reach it.
            return inventoryCondition.evaluate(state::itemCount, script);
        }
        if (script.contains("has_any_custom_modes?")) {
            return true;
        }
        // These features are answered false, so "!ChallengeModes.on?" is true after the negation
        // above.
        if (script.contains("ChallengeModes.on?")
                || script.contains("RandomizedChallenge.enabled?")
                || script.contains("RandomizedChallenge.")
                || script.contains("moves_on?")) {
            return false;
        }
        if (script.contains("check_has_living_pokemon?")) {
            return state.hasPartyMembers();
        }
        if (script.contains("has_other_able_pokemon?")) {
            return state.partySize() > 1;
        }
        if (script.contains("has_species?")) {
            return state.hasPartyMembers();
        }
        if (script.contains("GameData::Item.get") && script.contains(".is_fossil?")) {
            // A fossil check is decided from the script text alone: it is true when the
            // upper-cased leaf contains FOSSIL anywhere, for example in the item id it names.
            String idUpper = script.toUpperCase(java.util.Locale.ROOT);
            return idUpper.contains("FOSSIL");
        }
        if (script.contains("DayCare.count")) {
            Matcher compare = Pattern.compile("DayCare\\.count\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)").matcher(script);
            // The count comes from state variable 100160, floored at 0 so that a negative value
            // reads as an empty count.
            int count = Math.max(0, state.variableValue(100160));
            if (compare.find()) {
                return compare(count, EssentialsScriptUtil.parseInt(compare.group(2), 0), comparisonOperation(compare.group(1)));
            }
            return count > 0;
        }
        if (script.contains("DayCare.egg_generated?") || script.contains("can_add_egg?")) {
            return false;
        }
        if (script.contains("todas_fotos_hechas?")) {
            return state.variableValue(71) >= 1;
        }
        if (script.contains("pbHasPokemon")
                || script.contains("pbHasSpecies")
                || script.contains("pbOwnedByPlayer")
                || script.contains("pbSeenForm")) {
            return state.hasPartyMembers();
        }
        if (script.contains("pbCanUseItem")
                || script.contains("pbItemHPHealCheck")
                || script.contains("pbCanRaiseStatStage")
                || script.contains("pbCanLowerStatStage")
                || script.contains("pbHasType")
                || script.contains("pbFailsAgainstTarget")
                || script.contains("pbMoveFailed")
                || script.contains("pbEffectAgainstTarget")
                || script.contains("pbChangeAbility")
                || script.contains("pbBaseDamage")
                || script.contains("pbPriority")
                || script.contains("pbTarget")
                || script.contains("pbAdditionalEffect")
                || script.contains("pbEffectGeneral")
                || script.contains("pbRaiseStatStage")
                || script.contains("pbLowerStatStage")
                || script.contains("pbCheckGlobalAbility")
                || script.contains("pbOnStartUse")
                || script.contains("pbChangeForm")) {
            return true;
        }
        if (script.contains("pbOwnSide")
                || script.contains("pbOpposingSide")
                || script.contains("pbPlayer")
                || script.contains("pbTeam")
                || script.contains("pbTypes")
                || script.contains("pbSideSize")
                || script.contains("pbGetOwnerIndexFromBattlerIndex")) {
            // Side and team sizes are taken as the party size floored at 1, so an empty party
            // still compares as 1. Without a size comparison the leaf is true. The
            // pbAbleNonActiveCount alternative here is only reached when one of the names listed
            // above also appears.
            Matcher side = Pattern.compile("(?:pbSideSize|pbAbleNonActiveCount)\\s*\\([^)]*\\)\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)").matcher(script);
            int partySize = Math.max(1, state.partySize());
            if (side.find()) {
                return compare(partySize, EssentialsScriptUtil.parseInt(side.group(2), 0), comparisonOperation(side.group(1)));
            }
            return true;
        }
        if (script.contains("pbChangePokemon")
                || script.contains("pbCureStatus")
                || script.contains("pbRecoverHP")
                || script.contains("pbReduceHP")
                || script.contains("pbFaint")
                || script.contains("pbAbleNonActiveCount")) {
            Matcher count = Pattern.compile("pbAbleNonActiveCount\\s*\\([^)]*\\)\\s*(==|!=|>=|<=|>|<)\\s*(-?[0-9]+)").matcher(script);
            // Switch candidates are party members other than the active one. partySize 3 gives 2,
            // and 0 floors at 0 rather than -1.
            int availableSwitches = Math.max(0, state.partySize() - 1);
            if (count.find()) {
                return compare(availableSwitches, EssentialsScriptUtil.parseInt(count.group(2), 0), comparisonOperation(count.group(1)));
            }
            return state.hasPartyMembers();
        }
        if (script.contains("pbGetPokemon")) {
            if (script.contains(".egg?") || script.contains(".shadowPokemon?")) {
                return false;
            }
            if (script.contains(".can_learn_egg_move?")) {
                return state.hasPartyMembers();
            }
            return state.hasPartyMembers();
        }
        if (script.contains("reiniciar_legendario?")) {
            return false;
        }
        if (script.contains("pbRockSmash")
                || script.contains("pbCut")
                || script.contains("pbSurf")
                || script.contains("pbStrength")
                || script.contains("pbHiddenMove")
                || script.contains("pbFacingTerrainTag")
                || script.contains("pbDeluxeTriggers")) {
            return true;
        }
        if (script.contains("$Trainer.party")
                || script.contains("$player.party")
                || script.contains("pbParty")
                || script.contains("pbAbleCount")) {
            return state.hasPartyMembers();
        }
        // Reached only by leaves the earlier $player and party rules did not take, such as ones
        // using $Trainer. "== nil" is false and every other form is true.
        if (script.contains("$Trainer") || script.contains("$player") || script.contains("$PokemonGlobal")) {
            if (script.contains("== nil")) {
                return false;
            }
            if (script.contains("!= nil")) {
                return true;
            }
            return true;
        }
        if (script.contains("pbMapInterpreterRunning?") || script.contains("$game_temp.in_battle")) {
            return false;
        }
        if (script.contains("pbEncounter")
                || script.contains("pbWildBattle")
                || script.contains("pbTrainerBattle")
                || script.contains("pbBattleChallenge")
                || script.contains("TrainerBattle.start")
                || script.contains("pbCheck")
                || script.contains("pbTrainerCheck")) {
            return true;
        }
        // A leaf that no rule recognises counts as met.
        return true;
    }

    private static String stripComment(String script) {
        String value = script == null ? "" : script;
        int comment = value.indexOf('#');
        return comment >= 0 ? value.substring(0, comment) : value;
    }

    /**
     * Tracks nesting outside quotes; a quote of one kind inside the other is plain text. It gives
     * up as soon as depth returns to 0 before the last character, and at the end it requires
     * balance. So "((a)" ends at depth 1 and is rejected.
     */
    private static boolean wrappedByOuterParentheses(String script) {
        if (script.length() < 2 || script.charAt(0) != '(' || script.charAt(script.length() - 1) != ')') {
            return false;
        }
        int depth = 0;
        boolean single = false;
        boolean doubleQuote = false;
        for (int index = 0; index < script.length(); index++) {
            char character = script.charAt(index);
            if (character == '\'' && !doubleQuote) {
                single = !single;
                continue;
            }
            if (character == '"' && !single) {
                doubleQuote = !doubleQuote;
                continue;
            }
            if (single || doubleQuote) {
                continue;
            }
            if (character == '(') {
                depth++;
            } else if (character == ')') {
                depth--;
                if (depth == 0 && index < script.length() - 1) {
                    return false;
                }
            }
        }
        return depth == 0;
    }

    /**
     * Returns the index of the first occurrence of operator outside quotes and outside (), [] and
     * {} nesting, or -1. In "f(a || b) || c" the first "||" is at depth 1 and skipped, and the
     * second one's index is returned. A stray closing bracket cannot push depth below 0, so later
     * operators are still found. The loop stops at the last index where the operator could start.
     */
    private static int topLevelBooleanOperator(String text, String operator) {
        if (text == null || operator == null || operator.isEmpty()) {
            return -1;
        }
        int depth = 0;
        boolean single = false;
        boolean doubleQuote = false;
        for (int index = 0; index <= text.length() - operator.length(); index++) {
            char character = text.charAt(index);
            if (character == '\'' && !doubleQuote) {
                single = !single;
                continue;
            }
            if (character == '"' && !single) {
                doubleQuote = !doubleQuote;
                continue;
            }
            if (single || doubleQuote) {
                continue;
            }
            if (character == '(' || character == '[' || character == '{') {
                depth++;
                continue;
            }
            if (character == ')' || character == ']' || character == '}') {
                depth = Math.max(0, depth - 1);
                continue;
            }
            if (depth == 0 && text.startsWith(operator, index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Codes shared with compare are 0 ==, 1 >=, 2 <=, 3 >, 4 < and 5 !=. Any other text falls back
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

    /**
     * The default branch is not reached through comparisonOperation, which only yields 0 to 5.
     */
    private static boolean compare(int actual, int expected, int operation) {
        switch (operation) {
            case 0: return actual == expected;
            case 1: return actual >= expected;
            case 2: return actual <= expected;
            case 3: return actual > expected;
            case 4: return actual < expected;
            case 5: return actual != expected;
            default: return false;
        }
    }

    /**
     * Game state the caller supplies for answering leaves; the evaluator only calls these getters.
     */
    public interface State {
        int playerX();
        int playerY();
        int playerDirection();
        boolean hasPartyMembers();
        /**
         * Implementations that only know whether a party exists report 0 or 1. A check like
         * "$player.able_pokemon_count >= 2" is then false unless this method is overridden.
         */
        default int partySize() {
            return hasPartyMembers() ? 1 : 0;
        }
        int gold();
        boolean switchValue(int switchId);
        boolean selfSwitchValue(int mapId, int eventId, String switchName);
        int variableValue(int variableId);
        int itemCount(int itemId);
        int eventId();
        int mapId();
        int eventX();
        int eventY();
    }
}
