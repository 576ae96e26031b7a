package com.pelririo.nelkanoandroid.streaming;

/** One ICE candidate as carried by signaling. sdpMid may be null. */
public final class SignalIceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public SignalIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
