package com.pelririo.nelkanoandroid.streaming;

/** Receives every state change of a streaming session with its descriptor and a stats snapshot. */
public interface StreamingEventListener {
    void onStreamingStateChanged(StreamingSessionState state,
                                 StreamingSessionDescriptor descriptor,
                                 StreamingStats stats,
                                 String message);
}
