/*
 * Recognises Essentials inventory and money script calls by substring and turns each into a signed
 * item or gold change on the bridge, recording a last-action string. apply tries categories in a
 * fixed order: item adds, item removes, named money calls, the duplicate-normalize marker, then
 * direct money assignments. It stops at the first match. Because matching is by substring, a
 * script that names both an add helper and a remove helper is treated as an add.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.runtime.profile.RgssCompatibilityScriptExecutor;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EssentialsInventoryMutationHandler {
    private final RgssCompatibilityScriptExecutor.Bridge bridge;

    public EssentialsInventoryMutationHandler(RgssCompatibilityScriptExecutor.Bridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns true when the script was recognised and applied, and false for null, blank or
     * unmatched text, so a caller can go on to try other handlers.
     */
    public boolean apply(String script) {
        String normalized = script == null ? "" : script.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        if (isItemAdd(normalized)) {
            applyItem(normalized, 1);
            return true;
        }
        if (isItemRemove(normalized)) {
            applyItem(normalized, -1);
            return true;
        }
        if (applyMoneyCall(normalized)) {
            return true;
        }
        // Only logs the marker; no item or gold count changes.
        if (normalized.contains("pbNoDuplicateItems")) {
            bridge.setLastAction("script-item-normalize:pbNoDuplicateItems");
            return true;
        }
        // Checked last, so a script that also names a money helper is handled by applyMoneyCall
        // instead.
        if (applyMoneyDeltaAssignment(normalized)) {
            return true;
        }
        return false;
    }

    private boolean isItemAdd(String script) {
        return script.contains("pbReceiveItem")
                || script.contains("pbReceiveItem_random")
                || script.contains("pbStoreItem")
                || script.contains("pbAddItem")
                || script.contains("pbGetKeyItem")
                || script.contains("pbGiveItems")
                || script.contains("pbDistributeItems")
                || script.contains("pbDistributeIron")
                || script.contains("pbReceiveItem_itemfind")
                || script.contains("pbItemBall_itemfind")
                || script.contains("pbBuyPrize")
                || script.contains("pbChangeItem")
                || script.contains("pbConvertItemToItem")
                || script.contains("pbConvertItemToPokemon")
                || script.contains("pbGiveMusicSheet")
                || script.contains("pbGiveTriadCard")
                || script.contains("pbStorePokemon")
                || script.contains("pbNatureChangingMint")
                || script.contains("$bag.add");
    }

    private boolean isItemRemove(String script) {
        return script.contains("pbDeleteItem")
                || script.contains("pbRemoveItem")
                || script.contains("pbRemoveItem_restore")
                || script.contains("pbUnregisterItem")
                || script.contains("$bag.remove");
    }

    /**
     * sign is 1 or -1, and the quantity is floored at 1, so a quantity of 0 still moves one item.
     * For example, a remove with quantity 3 calls changeItem(id, -3) and logs
     * "script-item-remove:<name>x3". The name is remembered before the count changes, so the
     * bridge can already label the item.
     */
    private void applyItem(String script, int sign) {
        int id = EssentialsScriptUtil.scriptItemId(script);
        int count = Math.max(1, EssentialsScriptUtil.itemQuantity(script));
        String name = EssentialsScriptUtil.scriptItemName(script);
        bridge.rememberItemName(id, name);
        bridge.changeItem(id, sign * count);
        bridge.setLastAction(sign > 0 ? "script-item-add:" + name + "x" + count : "script-item-remove:" + name + "x" + count);
    }

    private boolean applyMoneyCall(String script) {
        if (script.contains("pbReceiveMoney") || script.contains("pbAddMoney") || script.contains("pbGainMoney") || script.contains("pbPayout")) {
            // Negative numbers are clamped to 0, so this branch never subtracts gold; 0 is passed
            // as the fallback when the script holds no number.
            int amount = Math.max(0, EssentialsScriptUtil.firstInt(script, 0));
            bridge.changeGold(amount);
            bridge.setLastAction("script-money-add:" + amount);
            return true;
        }
        if (script.contains("pbLoseMoney") || script.contains("pbRemoveMoney")) {
            int amount = Math.max(0, EssentialsScriptUtil.firstInt(script, 0));
            bridge.changeGold(-amount);
            bridge.setLastAction("script-money-remove:" + amount);
            return true;
        }
        return false;
    }

    private boolean applyMoneyDeltaAssignment(String script) {
        // Case-insensitive; only unsigned digits are accepted after the += or -= operator.
        Matcher matcher = Pattern
                .compile("\\$(PokemonSystem|PokemonGlobal|player)\\.money\\s*([+\\-])=\\s*([0-9]+)", Pattern.CASE_INSENSITIVE)
                .matcher(script);
        if (!matcher.find()) {
            return false;
        }
        // Worked case: "$player.money -= 500" gives a delta of -500, calls changeGold(-500) and
        // logs "script-money-remove:500:player".
        int delta = EssentialsScriptUtil.parseInt(matcher.group(3), 0);
        if ("-".equals(matcher.group(2))) {
            delta = -delta;
        }
        bridge.changeGold(delta);
        bridge.setLastAction((delta >= 0 ? "script-money-add:" : "script-money-remove:")
                + Math.abs(delta) + ":" + matcher.group(1).toLowerCase(Locale.ROOT));
        return true;
    }

    public interface Bridge {
        void rememberItemName(int itemId, String name);

        void changeItem(int itemId, int delta);

        void changeGold(int delta);

        void setLastAction(String action);
    }
}
