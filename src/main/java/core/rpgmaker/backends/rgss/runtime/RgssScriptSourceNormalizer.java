package core.rpgmaker.backends.rgss.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes RGSS1 script sections, written for Ruby 1.8, compile on the embedded CRuby. Returning
 * the same text means no repair applies.
 */
final class RgssScriptSourceNormalizer {
    /** The line of a compile error, as in "Scripts.rxdata[007:Main]:12: syntax error, ...". */
    private static final Pattern ERROR_LINE = Pattern.compile("\\]:(\\d+):|^[^:\\n]*:(\\d+):");
    /**
     * Ruby 1.8's "when x: body" and "if x: body": a colon ending the condition, not part of
     * "::", a symbol or a ternary, is a "then" in later Rubies.
     */
    private static final Pattern LEGACY_THEN_COLON = Pattern.compile(
            "^(\\s*(?:when|if|elsif|unless)\\s+[^#?]*?[^:\\s?]):(?=\\s|$)");

    private RgssScriptSourceNormalizer() {
    }

    /** Drops a byte order mark left at the start of a section. */
    static String normalize(String source) {
        if (source == null) {
            return "";
        }
        return source.startsWith("\uFEFF") ? source.substring(1) : source;
    }

    /**
     * Repairs the line a compile failure names, when it holds Ruby 1.8 syntax this class knows:
     * the colon form of "then" after when/if/elsif/unless. Any other failure gives the source back
     * unchanged.
     */
    static String normalizeCompileFailure(String source, RuntimeException failure) {
        String message = failure == null ? null : failure.getMessage();
        if (source == null || message == null) {
            return source;
        }
        Matcher lineMatch = ERROR_LINE.matcher(message);
        if (!lineMatch.find()) {
            return source;
        }
        int lineNumber = Integer.parseInt(lineMatch.group(1) != null
                ? lineMatch.group(1) : lineMatch.group(2));
        String[] lines = source.split("\n", -1);
        if (lineNumber < 1 || lineNumber > lines.length) {
            return source;
        }
        String line = lines[lineNumber - 1];
        Matcher colon = LEGACY_THEN_COLON.matcher(line);
        if (!colon.find()) {
            return source;
        }
        lines[lineNumber - 1] = colon.group(1) + " then" + line.substring(colon.end());
        return String.join("\n", lines);
    }
}
