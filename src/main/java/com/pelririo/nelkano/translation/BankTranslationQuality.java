/*
 * Validates translations for entries whose context names an indexed format, and hands every other
 * entry to a fallback checker. At construction it collects, per resource id, each code point in
 * the entries' originals after protected tokens are removed. That character bank is passed to
 * IndexedTextWriter.problem with the entry's encoding. Format and encoding come from " /
 * key:value" fields in the entry context, and both problem and constraints branch on the format
 * first.
 */
package com.pelririo.nelkano.translation;

import com.pelririo.nelkano.translation.draft.DraftEntry;
import com.pelririo.nelkano.translation.draft.ProtectedText;
import com.pelririo.nelkano.translation.draft.TranslationQuality;
import com.pelririo.nelkano.translation.formats.text.IndexedTextWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

public final class BankTranslationQuality implements TranslationQuality {
    private final TranslationQuality fallback;
    /**
     * Maps a resource id to the code points seen in any original text of that resource. Entries
     * sharing an id add to one set.
     */
    private final Map<String, Set<Integer>> characters = new HashMap<>();

    public BankTranslationQuality(TranslationQuality fallback, List<DraftEntry> entries) {
        this.fallback = fallback;
        for (DraftEntry entry : entries) {
            // Protected tokens are stripped first, so their characters are not counted as usable
            // text.
            IntStream codes = ProtectedText.TOKENS.matcher(entry.original).replaceAll("").codePoints();
            Set<Integer> known = characters.computeIfAbsent(entry.resourceId, ignored -> new HashSet<>());
            codes.forEach(known::add);
        }
    }

    /**
     * Returns the value after " / key:" up to the next space or slash, or "" when absent. For
     * example, context "x / format:nitro-bmg-v1 / encoding:utf-8" with key "format" gives
     * "nitro-bmg-v1".
     */
    private static String metadata(DraftEntry entry, String key) {
        Matcher m = Pattern.compile(" / " + key + ":([^ /]+)").matcher(entry.context);
        return m.find() ? m.group(1) : "";
    }

    @Override
    public String problem(DraftEntry entry, String translation) {
        // An empty or unlisted format is not indexed, so the fallback decides.
        if (!PatchCapabilities.indexed(metadata(entry, "format"))) return fallback.problem(entry, translation);
        // A null translation skips this check. Otherwise the text must be no longer than the
        // original and use only chars 32 to 126, and it must have at least two letters. For
        // example, original "START" (5) rejects "Comenzar" (8).
        if (metadata(entry, "format").equals("reserved-index-fullwidth-script-v1") && translation != null &&
                (translation.length() > entry.original.length()
                        || translation.chars().anyMatch(ch -> ch < 32 || ch > 126)
                        || translation.chars().filter(Character::isLetter).count() < 2)) {
            return "Use basic Latin without accents, at least two letters, and at most "
                    + entry.original.length() + " characters to fit the original line.";
        }
        // These formats store one value per line, so CR, LF and tab are rejected.
        if ((metadata(entry, "format").equals("language-attribute-xml-v1")
                || metadata(entry, "format").equals("locale-key-value-text-v1")) && translation != null
                && (translation.indexOf('\r') >= 0 || translation.indexOf('\n') >= 0 || translation.indexOf('\t') >= 0)) {
            return "Keep this value on one line without tabs.";
        }
        // The remaining checks use the context's encoding and this resource's character bank, or
        // an empty set if the resource id was never seen.
        return IndexedTextWriter.problem(entry.original, translation, metadata(entry, "encoding"),
                characters.getOrDefault(entry.resourceId, Collections.emptySet()));
    }

    @Override
    public String constraints(DraftEntry entry) {
        if (!PatchCapabilities.indexed(metadata(entry, "format"))) return fallback.constraints(entry);
        if (metadata(entry, "format").equals("reserved-index-fullwidth-script-v1")) {
            return "Keep at least two letters and at most " + entry.original.length()
                    + " characters. Use basic Latin without accents. This is a fixed screen line between script instructions; do not add line breaks.";
        }
        return "Encoding: " + metadata(entry, "encoding")
                + ". Preserve all control tokens and their order. Keep at most "
                + entry.original.split("\n", -1).length + " lines and use concise natural text."
                + " Use only basic Latin or characters present in the original text bank; use plain Latin equivalents when accents are unsupported."
                + " Runtime font and pixel layout are not verified for this format.";
    }
}
