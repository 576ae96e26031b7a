/*
 * Declares the signaling contract for one streaming session. createSession opens the session and
 * registers the Listener for the receiver's answer, ICE candidates and lifecycle events. Offers
 * and candidates are then sent by session id, and closeSession ends the session.
 */
package com.pelririo.nelkanoandroid.streaming;

/** Negotiates one streaming session with the backend and the remote receiver. */
public interface StreamingSignalingClient {
    interface Listener {
        void onRemoteAnswer(SignalSessionDescription answer);

        void onRemoteIceCandidate(SignalIceCandidate candidate);

        void onReceiverWaiting();

        void onSessionClosed(String reason);

        void onSignalingError(String message, Throwable cause);
    }

    StreamingSignalingTransport transport();

    StreamingSessionDescriptor createSession(StreamingConfig config, Listener listener) throws Exception;

    void sendOffer(String sessionId, SignalSessionDescription offer) throws Exception;

    void sendIceCandidate(String sessionId, SignalIceCandidate candidate) throws Exception;

    void closeSession(String sessionId, String reason);
}
