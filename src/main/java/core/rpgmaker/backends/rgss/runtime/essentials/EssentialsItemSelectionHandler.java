/*
 * Handles pbChooseItemFromList scripts. The item symbols named in the script, minus the call's own
 * name, go to the bridge's item chooser, and the chosen item id is logged. Any other script is
 * left alone and false is returned.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.runtime.profile.RgssCompatibilityScriptExecutor;

import java.util.ArrayList;
import java.util.List;

public final class EssentialsItemSelectionHandler {
    private final RgssCompatibilityScriptExecutor.Bridge bridge;

    public EssentialsItemSelectionHandler(RgssCompatibilityScriptExecutor.Bridge bridge) {
        this.bridge = bridge;
    }

    public boolean apply(String script) {
        if (script == null || script.isBlank()) {
            return false;
        }
        if (script.contains("pbChooseItemFromList")) {
            List<String> symbols = new ArrayList<>(EssentialsScriptUtil.scriptSymbols(script));
            symbols.removeIf(symbol -> symbol.equalsIgnoreCase("pbChooseItemFromList"));
            String message = EssentialsScriptUtil.firstEssentialsCall(script);
            // The first integer in the script is passed as the variable id, or 0 when none is
            // found.
            int itemId = bridge.chooseInventoryItem(EssentialsScriptUtil.firstInt(script, 0), symbols, message);
            bridge.setLastAction("script-item-list-choice:" + itemId);
            return true;
        }
        return false;
    }

    public interface Bridge {
        int chooseInventoryItem(int variableId, List<String> requestedItems, String message);

        void setLastAction(String action);
    }
}
