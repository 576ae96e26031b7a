/*
 * Adds a stats snapshot to the shared online transport. Its replace-latest send falls back to an
 * ordinary send unless an implementation overrides it.
 */
package com.pelririo.nelkanoandroid.multiplayer;

import com.pelririo.nelkano.online.session.OnlineTransport;

public interface GameLinkTransport extends OnlineTransport {
    @Override
    void close(String reason);

    GameLinkStats stats();

    interface Listener extends OnlineTransport.Listener {
    }

    @Override
    default boolean sendLatest(final byte[] payload) {
        return send(payload);
    }
}
