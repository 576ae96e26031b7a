/*
 * Records draft results per entry; by default it returns no stored translation to reuse.
 */
package com.pelririo.nelkano.translation.draft;

import java.io.IOException;

public interface DraftStore {
  boolean contains(DraftEntry entry) throws IOException;
  void save(DraftEntry entry, String translation, String status) throws IOException;
  default String translation(DraftEntry entry) throws IOException { return null; }
}
