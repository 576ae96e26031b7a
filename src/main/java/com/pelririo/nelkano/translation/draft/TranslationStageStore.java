/*
 * Reads and saves intermediate translation values keyed by a draft entry and a namespace.
 */
package com.pelririo.nelkano.translation.draft;

import java.io.IOException;

public interface TranslationStageStore {
    String readStage(DraftEntry entry, String namespace) throws IOException;

    void saveStage(DraftEntry entry, String namespace, String value) throws IOException;

    /**
     * NONE keeps nothing: every read returns null and every save is discarded.
     */
    TranslationStageStore NONE = new TranslationStageStore() {
        @Override
        public String readStage(DraftEntry entry, String namespace) {
            return null;
        }

        @Override
        public void saveStage(DraftEntry entry, String namespace, String value) {
        }
    };
}
