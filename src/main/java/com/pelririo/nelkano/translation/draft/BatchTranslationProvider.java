/*
 * Adds batch translation, whose result list the batch job rejects unless its size matches the
 * entries; remember does nothing by default.
 */
package com.pelririo.nelkano.translation.draft;

import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.util.List;

public interface BatchTranslationProvider extends TranslationProvider {
  default void remember(DraftEntry entry, String translation){}
  List<String> translateBatch(List<DraftEntry> entries, TaskMonitor monitor)
      throws IOException;
}
