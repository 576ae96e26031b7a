/*
 * Assigns each language-bank slot the language its text units agree on, or "und". groups gathers
 * units by the slot number in their context and runs dominant on each group. languageFor then
 * looks a unit's slot up in that map. dominant runs LanguageDetector on each unit alone and on
 * their texts joined together.
 */
package com.pelririo.nelkano.translation.language;

import com.pelririo.nelkano.translation.TextUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Derives one language per language-bank slot from the text units grouped under that slot. */
public final class ResourceLanguageEvidence {
  private static final Pattern SLOT = Pattern.compile(" / language-bank-slot:([0-9]+)");
  private ResourceLanguageEvidence() {}

  public static Map<String, String> groups(List<TextUnit> units) {
    Map<String, List<TextUnit>> grouped = new HashMap<>();
    for (TextUnit unit : units) {
      String key = group(unit);
      if (!key.isEmpty()) grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(unit);
    }
    Map<String, String> out = new HashMap<>();
    for (Map.Entry<String, List<TextUnit>> entry : grouped.entrySet())
      out.put(entry.getKey(), dominant(entry.getValue()));
    return out;
  }

  public static String languageFor(TextUnit unit, String typeFallback, Map<String, String> groups) {
    String key = group(unit);
    // Units without a slot take the caller's fallback, while a slot missing from the map gives
    // "und".
    if (key.isEmpty()) return typeFallback;
    return groups.getOrDefault(key, "und");
  }

  private static String group(TextUnit unit) {
    Matcher matcher = SLOT.matcher(unit.context);
    return matcher.find() ? matcher.group(1) : "";
  }

  public static String dominant(List<TextUnit> group) {
    Map<String, Integer> votes = new HashMap<>();
    Set<String> hints = new HashSet<>();
    Set<String> useful = new HashSet<>();
    StringBuilder sample = new StringBuilder();
    int highVotes = 0;
    for (TextUnit unit : group) {
      // Candidate units neither vote nor add hints.
      if (unit.kind == TextUnit.Kind.CANDIDATE) continue;
      if (!unit.languageHint.equals("und")) hints.add(unit.languageHint);
      // Hints are collected before this check, so a duplicate text still adds its hint but is
      // detected only once.
      if (!useful.add(unit.original)) continue;
      // A text that would push the sample past 16000 characters is skipped, though later shorter
      // ones may still fit.
      if (sample.length() + unit.original.length() < 16000) sample.append(unit.original).append(' ');
      LanguageDetector.Result result = LanguageDetector.detect(unit.original, "und");
      if (result.confidence.equals("high") || result.confidence.equals("medium")) {
        votes.merge(result.language, 1, Integer::sum);
        if (result.confidence.equals("high")) highVotes++;
      }
    }
    // Any disagreement, whether between path hints or between per-unit votes, leaves the slot
    // undecided.
    if (hints.size() > 1 || votes.size() > 1) return "und";
    LanguageDetector.Result sampleResult = LanguageDetector.detect(sample.toString(), "und");
    // The joined sample decides only with at least five distinct texts, a high result with score 9
    // and margin 6, and agreement with any votes and hints.
    if (useful.size() >= 5 && sampleResult.confidence.equals("high") && sampleResult.score >= 9
        && sampleResult.margin >= 6 && (votes.isEmpty() || votes.containsKey(sampleResult.language))
        && (hints.isEmpty() || hints.contains(sampleResult.language))) return sampleResult.language;
    // Otherwise a single voted language needs at least five votes, two of them high, and must
    // match any hints.
    if (votes.size() == 1 && highVotes >= 2) {
      Map.Entry<String, Integer> only = votes.entrySet().iterator().next();
      if (only.getValue() >= 5 && (hints.isEmpty() || hints.contains(only.getKey()))) return only.getKey();
    }
    return "und";
  }
}
