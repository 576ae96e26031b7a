package com.pelririo.nelkano.online.session;

public interface OnlineTransport {
    /**
     * Once the session is closed, it ignores every event except onClosed.
     */
    interface Listener {
        void onOpen();
        void onPacket(byte[] packet);
        void onState(String state);
        void onError(String message);
        void onClosed(String reason);
    }
    boolean send(byte[] packet);

    /**
     * Sends a packet that may replace an older unsent one. The default simply sends it.
     */
    default boolean sendLatest(byte[] packet) { return send(packet); }

    /** Sends a replaceable packet on the given channel; the default ignores the channel. */
    default boolean sendLatest(String channel, byte[] packet) { return sendLatest(packet); }

    boolean isOpen();
    void close(String reason);
}
