package com.pelririo.nelkano.translation.draft;

import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BatchDraftTranslationJob {
  private static String key(DraftEntry entry) {
    return entry.kind + "\u0000" + entry.original +
        (DraftTranslationJob.script(entry) ? "" : "\u0000" + entry.resourceId +
            "\u0000" + entry.textId);
  }
  static int run(List<DraftEntry> entries, String source, String target,
      BatchTranslationProvider provider, DraftStore store, int limit, TaskMonitor monitor)
      throws IOException {
    int pending = Math.min(DraftTranslationJob.pendingCount(entries, source, target, store,
        monitor), limit);
    if (pending == 0) return 0;
    provider.prepare(source, target, monitor);
    Map<String, String> accepted = new HashMap<>();
    for (DraftEntry entry : entries) {
      monitor.check();
      if (DraftTranslationJob.eligible(entry, source, target) && store.contains(entry)) {
        String translation = store.translation(entry);
        if (valid(entry, translation)) {
          accepted.putIfAbsent(key(entry), translation);
          provider.remember(entry, translation);
        }
      }
    }
    List<DraftEntry> batch = new ArrayList<>(); Set<String> unique = new HashSet<>();
    int completed = 0, characters = 0;
    for (DraftEntry entry : entries) {
      monitor.check();
      if (!DraftTranslationJob.eligible(entry, source, target) || store.contains(entry)) continue;
      if (!DraftTranslationJob.safeEntry(entry)) {
        store.save(entry, null, "review-controls-or-length"); completed++;
        monitor.progress("translate", completed, pending);
      } else if (accepted.containsKey(key(entry))) {
        save(entry, accepted.get(key(entry)), store, provider); completed++;
        monitor.progress("translate", completed, pending);
      } else {
        if (!batch.isEmpty() && (unique.size() >= 32
            || characters + entry.original.length() > 8_000
            || !batch.get(0).resourceId.equals(entry.resourceId))) {
          completed += flush(batch, provider, store, accepted, monitor, completed, pending);
          batch.clear(); unique.clear(); characters = 0;
        }
        if (accepted.containsKey(key(entry))) {
          save(entry, accepted.get(key(entry)), store, provider); completed++;
          monitor.progress("translate", completed, pending);
        }
        else {
          batch.add(entry); if (unique.add(key(entry))) characters += entry.original.length();
        }
      }
      if (batch.size() + completed >= pending) break;
    }
    if (!batch.isEmpty()) completed += flush(batch, provider, store, accepted, monitor,
        completed, pending);
    return completed;
  }
  private static int flush(List<DraftEntry> entries, BatchTranslationProvider provider,
      DraftStore store, Map<String, String> accepted, TaskMonitor monitor, int completed,
      int total) throws IOException {
    Map<String, DraftEntry> unique = new LinkedHashMap<>();
    for (DraftEntry entry : entries) unique.putIfAbsent(key(entry), entry);
    List<DraftEntry> representatives = new ArrayList<>(unique.values()); int saved=0;
    List<String> translations = provider.translateBatch(Collections.unmodifiableList(
        representatives), monitor);
    monitor.check();
    if (translations==null||translations.size()!=representatives.size())
        throw new IOException("Invalid translation batch");
    Map<String,String> byKey=new HashMap<>();
    for(int index=0;index<representatives.size();index++) byKey.put(key(representatives.get(index)),
        translations.get(index));
    for (DraftEntry entry : entries) {
      monitor.check();
      String translation=byKey.get(key(entry ));save(entry, translation, store, provider);
      if(valid(entry ,translation )) accepted.putIfAbsent(key(entry ),translation );
      saved++; monitor.progress("translate", completed + saved, total);
    } return saved;
  }
  private static boolean valid(DraftEntry e,String t){return t!=null&&(DraftTranslationJob.formatted(e)?
    ProtectedText.preserved(e.original,t):DraftTranslationJob.safeProse(t));}
  private static void save(DraftEntry entry, String translation, DraftStore store,
      BatchTranslationProvider provider) throws IOException {
    boolean valid = valid(entry,translation);
    store.save(entry,valid?translation:null,!valid?"review-invalid-result":"machine-draft");
    if(valid)provider.remember(entry,translation);
  }
}
