package com.pelririo.nelkano.translation.api;

import java.io.IOException;

/** Sanitized provider failure. It never carries keys, prompts, or bodies. */
public final class OpenAiTranslationException extends IOException {
    public enum Reason {
        KEY, ACCESS, QUOTA, RATE_LIMIT, NETWORK, RESPONSE, SERVICE
    }

    public final Reason reason;

    public OpenAiTranslationException(Reason reason) {
        // The message holds only the reason name, e.g. "OpenAI translation: QUOTA".
        super("OpenAI translation: " + reason.name());
        this.reason = reason;
    }
}
