/*
 * Checks a translated draft entry: problem returns null when the translation is acceptable and a
 * retry instruction otherwise, while constraints states the rules beforehand.
 */
package com.pelririo.nelkano.translation.draft;

public interface TranslationQuality {
    String problem(DraftEntry entry, String translation);

    String constraints(DraftEntry entry);

    TranslationQuality STRUCTURAL = new TranslationQuality() {
        @Override
        public String problem(DraftEntry entry, String translation) {
            // A null translation always fails; formatted entries must keep the original's
            // protected text, and other entries must pass the prose check.
            return translation != null && (DraftTranslationJob.formatted(entry)
                    ? ProtectedText.preserved(entry.original, translation) : DraftTranslationJob.safeProse(translation))
                    ? null : "Restore original placeholders and control tags exactly. Do not add new controls.";
        }

        @Override
        public String constraints(DraftEntry entry) {
            // Splitting with -1 keeps trailing empty lines, so "a\nb\n" counts as 3.
            return "Preserve placeholders, controls, meaning and at most "
                    + entry.original.split("\n", -1).length + " original lines.";
        }
    };
}
