/*
 * Adapts the runtime to projects whose graphics folders look like Pokemon Essentials; detection is
 * done by the static matches check. The screen size is fixed, and the player sprite is found by
 * searching Graphics/Characters. Event sizes and sight ranges are read from markers in the event's
 * name, and a third PC menu entry is added for party storage. Script handling is handed to the
 * Essentials-specific support, executor, handlers and router objects. A new instance of each is
 * made on every call, and the executor and handlers get the bridges the caller passes in.
 */
package core.rpgmaker.backends.rgss.runtime.profile;

import core.rpgmaker.backends.rgss.data.RgssEventSummary;
import core.rpgmaker.backends.rgss.runtime.essentials.EssentialsRubyCompatibilityHandlers;
import core.rpgmaker.backends.rgss.runtime.essentials.EssentialsScriptExecutor;
import core.rpgmaker.backends.rgss.runtime.essentials.EssentialsScriptSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class PokemonEssentialsProfile implements RgssCompatibilityProfile {
    /**
     * Matches a marker such as "size(2, 3)" anywhere in the name, in any letter case, and captures
     * both numbers.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("(?i)Size\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
    /**
     * Any of three keywords with one number counts as a sight marker, so "Trainer(4)" and
     * "Counter(4)" both match.
     */
    private static final Pattern SIGHT_PATTERN = Pattern.compile("(?i)(?:Sight|Trainer|Counter)\\s*\\(\\s*(\\d+)\\s*\\)");

    @Override
    public String id() {
        return "pokemon-essentials";
    }

    @Override
    public int viewportWidth(int detectedScreensize) {
        return 512;
    }

    @Override
    public int viewportHeight(int detectedScreensize) {
        return 384;
    }

    @Override
    public String playerCharacterName(Path projectRoot, int gender, String configuredCharacterName) {
        Path characters = projectRoot.resolve("Graphics").resolve("Characters");
        List<String> ordered;
        if (gender == 1) {
            ordered = List.of("trchar001", "girl", "girl_run", "heroine", "female", "player_f");
        } else {
            ordered = List.of("trchar000", "boy", "boy_run", "hero", "male", "player");
        }
        for (String candidate : ordered) {
            if (graphicExists(characters, candidate)) {
                return candidate;
            }
        }
        // Second pass: a prefix match, so "trchar000_run.png" yields "trchar000_run". Files.list
        // gives no fixed order, so when several files match, which one comes first can vary. A
        // missing Characters folder makes Files.list throw, which is handled by the catch below.
        String fallback = gender == 1 ? "trchar001" : "trchar000";
        try (Stream<Path> files = Files.list(characters)) {
            return files.filter(Files::isRegularFile)
                    .map(path -> stripExtension(path.getFileName().toString()))
                    .filter(name -> name.equalsIgnoreCase(fallback)
                            || name.toLowerCase(Locale.ROOT).startsWith(fallback.toLowerCase(Locale.ROOT)))
                    .findFirst()
                    .orElse(configuredCharacterName == null ? "" : configuredCharacterName);
        } catch (IOException ignored) {
            return configuredCharacterName == null ? "" : configuredCharacterName;
        }
    }

    @Override
    public int[] eventFootprint(RgssEventSummary event) {
        // A null event or null name becomes "", which cannot match, so the default footprint of
        // {1, 1} is used.
        Matcher matcher = SIZE_PATTERN.matcher(event == null ? "" : Objects.requireNonNullElse(event.name(), ""));
        if (!matcher.find()) {
            return RgssCompatibilityProfile.super.eventFootprint(event);
        }
        // The numbers keep their order in the marker, and each is raised to at least 1.
        // "Size(0,2)" gives {1, 2}. Digits too large for an int fall back to 1.
        return new int[] {
                Math.max(1, parseInt(matcher.group(1), 1)),
                Math.max(1, parseInt(matcher.group(2), 1))
        };
    }

    @Override
    public int eventSightRange(RgssEventSummary event) {
        Matcher matcher = SIGHT_PATTERN.matcher(event == null ? "" : Objects.requireNonNullElse(event.name(), ""));
        // With no marker the range is 0. A marker always gives at least 1, so "Sight(0)" gives 1.
        // Digits too large for an int parse to 0, which is also raised to 1.
        return matcher.find() ? Math.max(1, parseInt(matcher.group(1), 0)) : 0;
    }

    @Override
    public boolean enablesRubyMapUpdate(String sceneName) {
        return false;
    }

    @Override
    public boolean enablesRubyEventInterpreter() {
        return false;
    }

    @Override
    public List<String> pcMenuOptions() {
        // Adds "Pokemon Storage" ahead of the default entries. It must be spelled exactly as in
        // isPcPartyStorageOption, while "Item Storage" is still recognised by the interface
        // default.
        return List.of("Pokemon Storage", "Item Storage", "Close");
    }

    @Override
    public boolean isPcPartyStorageOption(String action) {
        return "Pokemon Storage".equals(action);
    }

    @Override
    public String battleFallbackLabel(boolean trainer) {
        return trainer ? "Trainer" : "Wild Pokemon";
    }

    @Override
    public String battleKindLabel(boolean trainer) {
        return trainer ? "Trainer battle" : "Wild battle";
    }

    @Override
    public String partySelectionMessage(int partyIndex, String actorName) {
        if (partyIndex <= 0) {
            return "No Pokemon available.";
        }
        return "Pokemon selected: " + (actorName == null || actorName.isBlank() ? partyIndex : actorName) + ".";
    }

    @Override
    public String normalizeMessageText(String text) {
        // Replaces the spelling in which the letter after "Pok" became the U+FFFD replacement
        // character with plain "Pokemon". Null becomes "".
        return (text == null ? "" : text).replace("Pok\uFFFDmon", "Pokemon");
    }

    @Override
    public RgssCompatibilityScriptSupport scriptSupport() {
        return new EssentialsScriptSupport();
    }

    @Override
    public RgssCompatibilityScriptExecutor createScriptExecutor(RgssCompatibilityScriptExecutor.Bridge bridge) {
        return new EssentialsScriptExecutor(bridge);
    }

    @Override
    public RgssRubyCompatibilityHandlers createRubyCompatibilityHandlers(
            RgssRubyCompatibilityHandlers.Bridges bridges
    ) {
        return new EssentialsRubyCompatibilityHandlers(bridges);
    }

    @Override
    public RgssRubyRuntimeRouter createRubyRuntimeRouter() {
        return new PokemonEssentialsRubyRuntimeRouter();
    }

    /**
     * A project qualifies only if Graphics/Characters has trchar000 and Graphics/Pictures has at
     * least one of the three intro pictures. A null root never qualifies.
     */
    public static boolean matches(Path projectRoot) {
        if (projectRoot == null) {
            return false;
        }
        Path characters = projectRoot.resolve("Graphics").resolve("Characters");
        Path pictures = projectRoot.resolve("Graphics").resolve("Pictures");
        return graphicExists(characters, "trchar000")
                && (graphicExists(pictures, "introbg")
                || graphicExists(pictures, "introOak")
                || graphicExists(pictures, "introbase"));
    }

    private static boolean graphicExists(Path directory, String name) {
        // A blank name, or a path that is not an existing directory, counts as absent without
        // touching the file system further.
        if (name == null || name.isBlank() || !Files.isDirectory(directory)) {
            return false;
        }
        // The fast path tries direct lookups with four common image extensions. Whether letter
        // case matters here depends on the file system.
        for (String extension : new String[] {".png", ".bmp", ".jpg", ".jpeg"}) {
            if (Files.isRegularFile(directory.resolve(name + extension))) {
                return true;
            }
        }
        // The slow path lists the directory and compares base names ignoring case, so
        // "TRCHAR000.PNG" or another extension still counts. An I/O error counts as absent.
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(Files::isRegularFile)
                    .map(path -> stripExtension(path.getFileName().toString()))
                    .anyMatch(value -> value.equalsIgnoreCase(name));
        } catch (IOException ignored) {
            return false;
        }
    }

    private static String stripExtension(String fileName) {
        // A dot at position 0 leaves the name whole, so ".hidden" stays ".hidden", and only the
        // last extension goes, so "a.b.png" gives "a.b".
        int dot = fileName.lastIndexOf('.');
        return dot <= 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * Digits that overflow an int, or other bad text, return the fallback instead of throwing.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
