/*
 * Sets the points where the runtime's behaviour can change per game family. Every method except id
 * has a default that gives plain RGSS behaviour, so a profile overrides only what differs. detect
 * picks the profile for a project folder, and any project that fails
 * PokemonEssentialsProfile.matches gets the default XP profile.
 */
package core.rpgmaker.backends.rgss.runtime.profile;

import core.rpgmaker.backends.rgss.data.RgssEventSummary;

import java.nio.file.Path;
import java.util.List;

public interface RgssCompatibilityProfile {
    String id();

    /**
     * The width and height defaults both return the same detected value unchanged.
     */
    default int viewportWidth(int detectedScreensize) {
        return detectedScreensize;
    }

    default int viewportHeight(int detectedScreensize) {
        return detectedScreensize;
    }

    default boolean enablesRubyMapUpdate(String sceneType) {
        // By default, Ruby map updates run only for the exact scene type "Scene_Map". A null type
        // gives false.
        return "Scene_Map".equals(sceneType);
    }

    default boolean enablesRubyEventInterpreter() {
        return true;
    }

    /**
     * The default just echoes the configured name, turning null into "". It does no file lookup.
     */
    default String playerCharacterName(Path projectRoot, int gender, String configuredCharacterName) {
        return configuredCharacterName == null ? "" : configuredCharacterName;
    }

    /**
     * Returns a fresh {1, 1} array on each call, so callers may change it.
     */
    default int[] eventFootprint(RgssEventSummary event) {
        return new int[] {1, 1};
    }

    default int eventSightRange(RgssEventSummary event) {
        return 0;
    }

    /**
     * The entries here must match the strings that isPcPartyStorageOption and
     * isPcItemStorageOption recognise.
     */
    default List<String> pcMenuOptions() {
        return List.of("Item Storage", "Close");
    }

    default boolean isPcPartyStorageOption(String action) {
        return false;
    }

    default boolean isPcItemStorageOption(String action) {
        return "Item Storage".equals(action);
    }

    default String battleFallbackLabel(boolean trainerBattle) {
        return trainerBattle ? "Enemy" : "Encounter";
    }

    default String battleKindLabel(boolean trainerBattle) {
        return "Battle";
    }

    default String partySelectionMessage(int partyIndex, String actorName) {
        if (partyIndex <= 0) {
            return "No party member available.";
        }
        return "Party member selected: " + (actorName == null || actorName.isBlank() ? partyIndex : actorName) + ".";
    }

    default String normalizeMessageText(String text) {
        return text == null ? "" : text;
    }

    default RgssCompatibilityScriptSupport scriptSupport() {
        return RgssCompatibilityScriptSupport.DEFAULT;
    }

    /**
     * In the three factory defaults, null means the profile supplies no such component.
     */
    default RgssCompatibilityScriptExecutor createScriptExecutor(RgssCompatibilityScriptExecutor.Bridge bridge) {
        return null;
    }

    default RgssRubyCompatibilityHandlers createRubyCompatibilityHandlers(RgssRubyCompatibilityHandlers.Bridges bridges) {
        return null;
    }

    default RgssRubyRuntimeRouter createRubyRuntimeRouter() {
        return null;
    }

    /**
     * Builds a new profile on each call. The Essentials check comes first, and everything else
     * falls back to DefaultRgssXpProfile.
     */
    static RgssCompatibilityProfile detect(Path projectRoot) {
        if (PokemonEssentialsProfile.matches(projectRoot)) {
            return new PokemonEssentialsProfile();
        }
        return new DefaultRgssXpProfile();
    }
}
