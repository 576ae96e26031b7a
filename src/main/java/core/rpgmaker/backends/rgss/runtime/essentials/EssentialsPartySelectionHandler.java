/*
 * Maps Essentials party prompts in a script to bridge calls: choosing a party member, choosing one
 * of a member's moves, or teaching a move. Checks run in that order and the first match wins. Each
 * one logs the index or id the bridge returns.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.runtime.profile.RgssCompatibilityScriptExecutor;

public final class EssentialsPartySelectionHandler {
    private final RgssCompatibilityScriptExecutor.Bridge bridge;

    public EssentialsPartySelectionHandler(RgssCompatibilityScriptExecutor.Bridge bridge) {
        this.bridge = bridge;
    }

    public boolean apply(String script) {
        if (script == null || script.isBlank()) {
            return false;
        }
        if (script.contains("pbChoosePokemon")
                || script.contains("pbChooseAblePokemon")
                || script.contains("pbChooseNonEggPokemon")) {
            String message = EssentialsScriptUtil.firstEssentialsCall(script);
            // ableOnly is true for the Able and NonEgg variants, while plain pbChoosePokemon
            // allows any member. The first integer in the script, or 0 if there is none, is the
            // variable id.
            int partyIndex = bridge.choosePartyMember(
                    EssentialsScriptUtil.firstInt(script, 0),
                    script.contains("pbChooseAblePokemon") || script.contains("pbChooseNonEggPokemon"),
                    message);
            bridge.setLastAction("script-pokemon-choice:" + message + ":" + partyIndex);
            return true;
        }
        if (script.contains("pbChooseMove")) {
            String message = EssentialsScriptUtil.firstEssentialsArgument(script);
            // Here the first integer is passed as the party index rather than as a variable id.
            int moveIndex = bridge.choosePartyMove(EssentialsScriptUtil.firstInt(script, 0), message);
            bridge.setLastAction("script-move-choice:" + moveIndex);
            return true;
        }
        if (script.contains("pbAutoLearnMove") || script.contains("pbLearnMove")) {
            String message = EssentialsScriptUtil.firstEssentialsArgument(script);
            // The first argument text becomes the bridge's variable source and also appears in the
            // log.
            int moveId = bridge.learnPartyMove(message);
            bridge.setLastAction("script-learn-move:" + moveId + ":" + message);
            return true;
        }
        return false;
    }

    public interface Bridge {
        int choosePartyMember(int variableId, boolean ableOnly, String message);

        int choosePartyMove(int partyIndex, String message);

        int learnPartyMove(String variableSource);

        void setLastAction(String action);
    }
}
