/*
 * Immutable holder pairing a session description's type string with its SDP text, unchecked.
 */
package com.pelririo.nelkanoandroid.streaming;

public final class SignalSessionDescription {
    public final String type;
    public final String sdp;

    public SignalSessionDescription(String type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
