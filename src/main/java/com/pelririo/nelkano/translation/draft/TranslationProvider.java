/*
 * Defines a single-string translator: prepare it for a source and target pair, then translate
 * strings with their context; close declares no checked exception.
 */
package com.pelririo.nelkano.translation.draft;

import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;

public interface TranslationProvider extends AutoCloseable {
  String id();
  void prepare(String source, String target, TaskMonitor monitor) throws IOException;
  String translate(String original, String context, TaskMonitor monitor) throws IOException;
  @Override
  void close();
}
