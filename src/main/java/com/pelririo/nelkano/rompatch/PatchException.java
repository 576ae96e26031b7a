package com.pelririo.nelkano.rompatch;

import java.io.IOException;

/** A patch that was not applied, with the reason the caller shows to the user. */
public final class PatchException extends IOException {
    public enum Reason { CANCELLED, LIMIT_EXCEEDED, SOURCE_MISMATCH, UNSUPPORTED_FORMAT, UNVERIFIABLE_PATCH, INVALID_PATCH }

    private final Reason reason;

    public PatchException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason reason() { return reason; }
}
