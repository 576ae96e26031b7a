/*
 * Runs the receiving end of a local second-screen link: it listens on a free TCP port and keeps at
 * most one sender connection, answering any extra connection with "busy" and closing it. A
 * sender's "hello" is checked for protocol version and intended receiver id. An unknown sender
 * raises onPairingRequested and waits for acceptPairing or rejectPairing. A known sender gets a
 * random nonce and must answer with a proof made from the stored shared secret. activeChannel, the
 * pending sender fields and the authenticated flag are guarded by this object's monitor, and
 * signals reach listener.onSignal only once the sender is paired or authenticated.
 */
package com.pelririo.nelkano.secondscreen;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class LocalReceiverServer implements AutoCloseable {

    interface Listener {
        void onPairingRequested(String senderId, String senderName);

        void onAuthenticated(String senderId, String senderName, LocalSignalChannel channel);

        void onSignal(LocalSignal signal);

        void onDisconnected();
    }

    private final PairingStore store;
    private final Listener listener;
    private final ServerSocket serverSocket;
    /**
     * The accept loop holds one pooled thread for the server's lifetime, and each pairing decision
     * borrows another; daemon threads do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "nelkano-screen-receiver");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because the accept loop reads it without the lock while close() writes it.
     */
    private volatile boolean closed;
    private LocalSignalChannel activeChannel;
    /**
     * The pending fields hold the sender from "hello" until it is paired, rejected, authenticated
     * or disconnected; pendingChallenge stays null for senders being paired.
     */
    private String pendingSenderId;
    private String pendingSenderName;
    private String pendingChallenge;
    private boolean authenticated;

    LocalReceiverServer(PairingStore store, Listener listener) throws IOException {
        this.store = store;
        this.listener = listener;
        // Port 0 makes the OS pick a free port, which port() reports.
        this.serverSocket = new ServerSocket(0);
        // The accept loop starts before the constructor returns, so connections can arrive
        // immediately.
        executor.execute(this::acceptLoop);
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                // Blocks until a connection arrives; close() closes the server socket to make this
                // throw, and the closed flag then ends the loop without reporting a disconnect.
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                synchronized (this) {
                    if (activeChannel != null) {
                        // The extra socket gets a throwaway channel with a no-op listener, so its
                        // closing never touches this server's state.
                        LocalSignalChannel busy = new LocalSignalChannel(socket, new NoopListener());
                        busy.send(new LocalSignal("busy"));
                        busy.close();
                    } else {
                        activeChannel = new LocalSignalChannel(socket, new ChannelListener());
                    }
                }
            } catch (IOException e) {
                // An accept failure while still open is reported but does not stop the loop.
                if (!closed) {
                    listener.onDisconnected();
                }
            }
        }
    }

    void acceptPairing() {
        dispatchPairingDecision(true);
    }

    void rejectPairing() {
        dispatchPairingDecision(false);
    }

    /**
     * Moves the caller's decision onto a server thread, where it runs under the monitor like the
     * signal handling.
     */
    private void dispatchPairingDecision(boolean accepted) {
        if (closed) {
            return;
        }
        try {
            executor.execute(() -> {
                if (accepted) {
                    acceptPairingOnServerThread();
                } else {
                    rejectPairingOnServerThread();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor has already been shut down.
        }
    }

    private synchronized void acceptPairingOnServerThread() {
        // The sender may have disconnected before the decision arrives, in which case onClosed
        // already cleared the pending state and this does nothing.
        if (activeChannel == null || pendingSenderId == null) {
            return;
        }
        // The new shared secret is stored for the sender before it is sent, so the next connection
        // from that sender takes the challenge path.
        String secret = PairingCrypto.randomToken(32);
        store.remember(pendingSenderId, pendingSenderName, secret);
        activeChannel.send(new LocalSignal("paired")
                .put("receiverId", store.installationId())
                .put("receiverName", store.deviceName())
                .put("secret", secret));
        authenticatePendingLocked();
    }

    private synchronized void rejectPairingOnServerThread() {
        if (activeChannel != null) {
            // Closing here leads to ChannelListener.onClosed, which resets the connection state
            // and reports a disconnect.
            activeChannel.send(new LocalSignal("rejected"));
            activeChannel.close();
        }
        clearPendingLocked();
    }

    /**
     * Called on the channel's reader thread for each incoming signal.
     */
    private synchronized void handle(LocalSignal signal) {
        if (signal == null) return;
        if ("hello".equals(signal.type)) {
            // A missing version reads as -1 and so never matches.
            if (signal.integer("version", -1) != LocalSignal.PROTOCOL_VERSION) {
                activeChannel.send(new LocalSignal("incompatible")
                        .put("supportedVersion", LocalSignal.PROTOCOL_VERSION));
                activeChannel.close();
                return;
            }
            String expectedReceiver = signal.string("receiverId");
            // string() gives "" for a missing key, so a sender that names no receiver is accepted,
            // while a named receiver must equal this installation.
            if (!expectedReceiver.isEmpty() && !store.installationId().equals(expectedReceiver)) {
                activeChannel.send(new LocalSignal("incompatible"));
                activeChannel.close();
                return;
            }
            pendingSenderId = signal.string("senderId");
            pendingSenderName = signal.string("senderName");
            String secret = store.secretForPeer(pendingSenderId);
            if (secret == null) {
                listener.onPairingRequested(pendingSenderId, pendingSenderName);
            } else {
                // A fresh nonce per hello; its presence is what later allows "authenticate" to be
                // checked.
                pendingChallenge = PairingCrypto.randomToken(18);
                activeChannel.send(new LocalSignal("challenge")
                        .put("receiverId", store.installationId())
                        .put("nonce", pendingChallenge));
            }
            return;
        }
        // "authenticate" counts only after a challenge was issued to the current pending sender;
        // otherwise it falls through and is dropped if not yet authenticated.
        if ("authenticate".equals(signal.type) && pendingSenderId != null && pendingChallenge != null) {
            String secret = store.secretForPeer(pendingSenderId);
            // The secret may have been forgotten between challenge and answer, so the sender is
            // offered pairing instead.
            if (secret == null) {
                listener.onPairingRequested(pendingSenderId, pendingSenderName);
                return;
            }
            // The argument order is secret, nonce, sender id, receiver id, which matches how
            // LocalSenderConnection builds its proof.
            String expected = PairingCrypto.proof(secret, pendingChallenge, pendingSenderId, store.installationId());
            if (!PairingCrypto.matches(expected, signal.string("proof"))) {
                // A wrong proof drops the stored secret, so the sender must pair again.
                store.forget(pendingSenderId);
                listener.onPairingRequested(pendingSenderId, pendingSenderName);
                return;
            }
            activeChannel.send(new LocalSignal("authenticated")
                    .put("receiverId", store.installationId())
                    .put("receiverName", store.deviceName()));
            authenticatePendingLocked();
            return;
        }
        // Any other signal before authentication is dropped without reply.
        if (authenticated) listener.onSignal(signal);
    }

    /**
     * Must be called with the monitor held; the identity is copied before clearPendingLocked nulls
     * the fields it reads.
     */
    private void authenticatePendingLocked() {
        String senderId = pendingSenderId;
        String senderName = pendingSenderName;
        clearPendingLocked();
        authenticated = true;
        listener.onAuthenticated(senderId, senderName, activeChannel);
    }

    private void clearPendingLocked() {
        pendingSenderId = null;
        pendingSenderName = null;
        pendingChallenge = null;
    }

    @Override
    public synchronized void close() {
        // Setting closed first keeps the accept loop from reporting the socket failure that
        // closing it causes; closing the channel still runs ChannelListener.onClosed on this
        // thread, re-entering the monitor and calling onDisconnected.
        closed = true;
        if (activeChannel != null) activeChannel.close();
        activeChannel = null;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    private final class ChannelListener implements LocalSignalChannel.Listener {
        @Override
        public void onSignal(LocalSignal signal) {
            LocalReceiverServer.this.handle(signal);
        }

        @Override
        public void onClosed(Exception error) {
            synchronized (LocalReceiverServer.this) {
                activeChannel = null;
                authenticated = false;
                clearPendingLocked();
            }
            listener.onDisconnected();
        }
    }

    private static final class NoopListener implements LocalSignalChannel.Listener {
        @Override
        public void onSignal(LocalSignal signal) {
        }

        @Override
        public void onClosed(Exception error) {
        }
    }
}
