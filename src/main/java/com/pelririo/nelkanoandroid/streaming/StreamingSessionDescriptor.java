package com.pelririo.nelkanoandroid.streaming;

/** What the backend hands out for a new session: its id, the receiver PIN, a token and a join link. */
public final class StreamingSessionDescriptor {
    public final String sessionId;
    public final String pin;
    public final String token;
    public final String joinUri;

    public StreamingSessionDescriptor(String sessionId, String pin, String token, String joinUri) {
        this.sessionId = sessionId;
        this.pin = pin;
        this.token = token;
        this.joinUri = joinUri;
    }
}
