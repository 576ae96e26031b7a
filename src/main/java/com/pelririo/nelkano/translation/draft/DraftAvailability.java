/*
 * Counts, across structured text entries, how many entries each model-backed source language could
 * draft toward a game language. It also counts all text entries and the entries that appear to be
 * in the game language already. preferred then chooses a source language from these counts.
 */
package com.pelririo.nelkano.translation.draft;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class DraftAvailability {
  public final Map<String,Integer> languages; public final int structured, targetTexts;
  private DraftAvailability(Map<String,Integer> languages, int structured, int targetTexts) {
    this.languages = Collections.unmodifiableMap(languages); this.structured = structured;
    this.targetTexts = targetTexts;
  }
  public static DraftAvailability inspect(List<DraftEntry> entries, Collection<String> models,
      String game) {
    Map<String,Integer> counts = new TreeMap<>(); Set<String> available=new HashSet<>(models);
    int structured=0, target=0;
    for (DraftEntry entry : entries) {
      if(!DraftTranslationJob.textKind(entry.kind))continue;
      structured++;
      boolean targetHint=entry.languageHint.equals(game), targetScan=entry.detectedLanguage.equals(
          game)&&entry.confidence.equals("high"),
          unresolved=entry.languageHint.equals("und")||entry.detectedLanguage.equals("und"),
          agreed=entry.languageHint.equals(entry.detectedLanguage),
          weak=!entry.confidence.equals("high");
      // Example: hint "es" with game "es" and detection "en" at high confidence is not counted,
      // because nothing is unresolved, the two values disagree and confidence is high.
      if((unresolved||agreed||weak)&&(targetHint||targetScan))target++;
      // The set removes duplicates, so an entry whose hint and detection agree adds only one to
      // that language.
      for(String source:new HashSet<>(Arrays.asList(entry.languageHint, entry.detectedLanguage)))
        if(!source.equals("und")&&available.contains(source)&&DraftTranslationJob.eligible(entry,
            source,game))counts.put(source,counts.getOrDefault(source,0)+1);
    }
    return new DraftAvailability(counts,structured,target);
  }
  public String preferred(String interfaceLanguage){
    if(languages.containsKey(interfaceLanguage))return interfaceLanguage;
    String best="und"; int count=0;
    // The strict comparison keeps the alphabetically first language on ties, so {en=3, ja=3} gives
    // "en"; an empty map gives "und".
    for(Map.Entry<String,Integer>e:languages.entrySet()) if(e.getValue()>count){count=e.getValue();best=e.getKey();}
    return best;
  }
}
