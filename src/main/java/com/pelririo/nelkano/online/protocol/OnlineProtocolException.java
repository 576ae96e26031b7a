/*
 * Signals rejected protocol input. As an IllegalArgumentException it is unchecked, and a null
 * message is replaced with generic text.
 */
package com.pelririo.nelkano.online.protocol;

/** Invalid or unsafe protocol input. */
public final class OnlineProtocolException extends IllegalArgumentException {
    public OnlineProtocolException(String message) {
        super(message == null ? "invalid online message" : message);
    }

    public OnlineProtocolException(String message, Throwable cause) {
        super(message == null ? "invalid online message" : message, cause);
    }
}
