package com.pelririo.nelkanoandroid.streaming;

import java.security.SecureRandom;
import java.util.Locale;

public final class LocalDebugSignalingClient implements StreamingSignalingClient {
    private static final SecureRandom RANDOM = new SecureRandom();
    private Listener listener;

    @Override
    public StreamingSignalingTransport transport() {
        return StreamingSignalingTransport.WEBSOCKET;
    }

    @Override
    public StreamingSessionDescriptor createSession(StreamingConfig config, Listener newListener) {
        this.listener = newListener;
        String sessionId = randomHex(8);
        // The PIN is a zero-padded six-digit number, so a draw of 4271 becomes "004271".
        String pin = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        String token = randomHex(12);
        // Reporting a waiting receiver here is the only listener callback this class makes.
        if (newListener != null) newListener.onReceiverWaiting();
        return new StreamingSessionDescriptor(
                sessionId,
                pin,
                token,
                "nelkano://stream/" + sessionId + "?pin=" + pin + "&token=" + token
        );
    }

    @Override
    public void sendOffer(String sessionId, SignalSessionDescription offer) {
        // The signaling client is intentionally a no-op in local debug mode.
    }

    @Override
    public void sendIceCandidate(String sessionId, SignalIceCandidate candidate) {
        // Nothing is sent in local debug mode.
    }

    @Override
    public void closeSession(String sessionId, String reason) {
        listener = null;
    }

    /**
     * Encodes byteCount random bytes as 2 × byteCount uppercase hex characters, so 8 bytes give a
     * 16-character id. The & 0xf masks undo sign extension: byte -1 gives 15 and 15, producing
     * "FF".
     */
    private static String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder(byteCount * 2);
        for (byte value : bytes) {
            builder.append(Character.forDigit((value >> 4) & 0xf, 16));
            builder.append(Character.forDigit(value & 0xf, 16));
        }
        return builder.toString().toUpperCase(Locale.ROOT);
    }
}
