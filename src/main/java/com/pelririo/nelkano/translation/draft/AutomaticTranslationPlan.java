/*
 * Chooses the source and target languages for automatic drafting from the safe entries and the
 * available model tags.
 */
package com.pelririo.nelkano.translation.draft;

import java.util.ArrayList;
import java.util.List;

public final class AutomaticTranslationPlan {
  public final String source; public final String target;
  private AutomaticTranslationPlan(String source, String target) {
    this.source = source; this.target = target;
  }
  /**
   * A plan is usable only when the source is known and differs from the target.
   */
  public boolean alreadyInTarget() { return !source.equals("und") && source.equals(target); }
  public boolean available() { return !source.equals("und") && !source.equals(target); }

  public static AutomaticTranslationPlan select(List<DraftEntry> entries, List<String> models,
      String game) {
    List<DraftEntry> safe = new ArrayList<>();
    for (DraftEntry entry : entries) if (DraftTranslationJob.safeEntry(entry)) safe.add(entry);
    DraftAvailability availability = DraftAvailability.inspect(safe, models, "und");
    // The target is the game's tag if a model exists for it, otherwise "es", otherwise "und".
    String target = models.contains(game) ? game : models.contains("es") ? "es" : "und";
    String preferred = availability.preferred("und");
    // A "und" target forces a "und" source, so available() becomes false.
    String source = target.equals("und") ? "und" : preferred;
    return new AutomaticTranslationPlan(source, target);
  }
}
