/*
 * Holds one extracted text with its ids, context, kind, language hint, detected language and
 * confidence; the drafting code treats "und" as unknown and compares confidence with "high" and
 * "medium".
 */
package com.pelririo.nelkano.translation.draft;

public final class DraftEntry {
  public final String resourceId, textId, original, context, kind, languageHint,
      detectedLanguage, confidence;
  public DraftEntry(String resourceId, String textId, String original, String context,
      String kind, String languageHint, String detectedLanguage, String confidence) {
    this.resourceId = resourceId;
    this.textId = textId;
    this.original = original;
    this.context = context;
    this.kind = kind;
    this.languageHint = languageHint;
    this.detectedLanguage = detectedLanguage;
    this.confidence = confidence;
  }
}
