/*
 * Maps a file path to a language code by matching its alphabetic tokens against fixed lists of
 * language names and abbreviations.
 */
package com.pelririo.nelkano.translation.language;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Language hint from the tokens of a path; "und" unless exactly one language matches. */
public final class LanguageHints {
  private LanguageHints() {}
  public static String fromPath(String path) {
    // Decomposing with NFD and stripping combining marks turns "español" into "espanol" and
    // "français" into "francais", which the lists contain.
    String slug = Normalizer.normalize(path.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "");
    Set<String> found = new HashSet<>();
    // Digits and punctuation split tokens, so "menu_fr2.bin" yields "menu", "fr" and "bin"; a path
    // holding both "eng" and "fr" gives "und".
    for (String part : slug.split("[^a-z]+")) {
      if (Arrays.asList("en","eng","english","usa","us","een").contains(part)) found.add("en");
      if (Arrays.asList("fr","fra","fre","french","francais","efr").contains(part)) found.add("fr");
      if (Arrays.asList("de","deu","ger","german","deutsch","ge","ege").contains(part)) found.add("de");
      if (Arrays.asList("it","ita","italian","italiano","eit").contains(part)) found.add("it");
      if (Arrays.asList("es","spa","esp","spanish","espanol","ees").contains(part)) found.add("es");
      if (Arrays.asList("ja","jp","jpn","japanese").contains(part)) found.add("ja");
      if (Arrays.asList("nl","dut","dutch","nederlands").contains(part)) found.add("nl");
      if (Arrays.asList("pt","por","portuguese","portugues").contains(part)) found.add("pt");
    }
    return found.size() == 1 ? found.iterator().next() : "und";
  }
}
