/*
 * Builds an RgssRubyBootProfile from script text by substring and regex matching, without running
 * anything. One pass over archive.scripts() notes whether SceneManager or rgss_main appear, counts
 * Graphics.update and Input.update, and keeps the first scene found. A scene detected in the main
 * script takes precedence over that.
 */
package core.rpgmaker.backends.rgss.ruby;

import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;
import core.rpgmaker.backends.rgss.archive.RgssScriptEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Localiza evidencia genérica de arranque en los scripts RGSS. */
public final class RgssRubyBootAnalyzer {
    /**
     * Captures the class name in an assignment such as SceneManager.first_scene_class =
     * Scene_Title, allowing whitespace around the dot and the equals sign.
     */
    private static final Pattern SCENE_MANAGER_FIRST =
            Pattern.compile("SceneManager\\s*\\.\\s*first_scene_class\\s*=\\s*(Scene_[A-Za-z0-9_]+)");
    private static final Pattern SCENE_NEW =
            Pattern.compile("\\b(Scene_[A-Za-z0-9_]+)\\s*\\.\\s*new");

    public RgssRubyBootProfile analyze(RgssArchiveSummary archive) {
        RgssScriptEntry main = findMainScript(archive);
        String initialScene = detectInitialScene(main == null ? "" : main.sourceText());
        boolean sceneManager = false;
        boolean rgssMain = false;
        int graphics = 0;
        int input = 0;
        String firstScene = "";
        for (RgssScriptEntry script : archive.scripts()) {
            String source = script.sourceText();
            sceneManager = sceneManager || source.contains("SceneManager");
            rgssMain = rgssMain || source.contains("rgss_main");
            // Counts literal occurrences, so mentions inside Ruby comments or strings are counted
            // too.
            graphics += count(source, "Graphics.update");
            input += count(source, "Input.update");
            if (firstScene.isEmpty()) {
                firstScene = detectInitialScene(source);
            }
        }
        // Only an empty result falls back. If Main only calls SceneManager.run, the result is
        // "SceneManager" and the other scripts' scenes are ignored.
        if (initialScene.isEmpty()) initialScene = firstScene;
        return new RgssRubyBootProfile(
                main == null ? "" : main.name(),
                main == null ? -1 : main.index(),
                initialScene,
                sceneManager,
                rgssMain,
                graphics,
                input);
    }

    /** Devuelve el script "Main" o, si no existe, el último script. */
    private static RgssScriptEntry findMainScript(RgssArchiveSummary archive) {
        RgssScriptEntry result = null;
        for (RgssScriptEntry script : archive.scripts()) {
            result = script;
            // The name is trimmed and compared ignoring case, so " main " qualifies, and the first
            // match wins.
            if ("Main".equalsIgnoreCase(script.name().trim())) return script;
        }
        return result;
    }

    /**
     * Tries the explicit assignment first, then the first Scene_*.new, then a bare
     * SceneManager.run call, and returns an empty string when none appears.
     */
    private static String detectInitialScene(String source) {
        Matcher explicit = SCENE_MANAGER_FIRST.matcher(source);
        if (explicit.find()) return explicit.group(1);
        Matcher fallback = SCENE_NEW.matcher(source);
        if (fallback.find()) return fallback.group(1);
        if (source.contains("SceneManager.run")) return "SceneManager";
        return "";
    }

    /**
     * Counts non-overlapping matches because the search resumes after each whole token, so "aa"
     * occurs once in "aaa".
     */
    private static int count(String source, String token) {
        int total = 0;
        int offset = 0;
        while ((offset = source.indexOf(token, offset)) >= 0) {
            total++;
            offset += token.length();
        }
        return total;
    }
}
