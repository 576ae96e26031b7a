/*
 * Builder collects a source and a target language code, and build throws IllegalArgumentException
 * when either is unset.
 */
package com.google.mlkit.nl.translate;

/** Stand-in for ML Kit's translator options: a source and a target language code. */
public class TranslatorOptions {
    private final String source, target;

    private TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public String getSourceLanguage() { return source; }

    public String getTargetLanguage() { return target; }

    public static class Builder {
        private String source, target;

        public Builder setSourceLanguage(String language) { source = language; return this; }

        public Builder setTargetLanguage(String language) { target = language; return this; }

        public TranslatorOptions build() {
            if (source == null || target == null) throw new IllegalArgumentException("Source and target languages are required");
            return new TranslatorOptions(source, target);
        }
    }
}
