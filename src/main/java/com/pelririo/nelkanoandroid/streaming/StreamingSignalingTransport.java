package com.pelririo.nelkanoandroid.streaming;

/** How a signaling client reaches the backend. */
public enum StreamingSignalingTransport {
    HTTP_POLLING,
    WEBSOCKET
}
