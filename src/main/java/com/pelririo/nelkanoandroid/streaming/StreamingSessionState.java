package com.pelririo.nelkanoandroid.streaming;

/** Life cycle of one streaming session, as WebRtcStreamingSession reports it. */
public enum StreamingSessionState {
    IDLE,
    PREPARING,
    WAITING_RECEIVER,
    CONNECTING,
    CONNECTED,
    ERROR,
    FINISHED
}
