/*
 * Runs the sending end of a local second-screen link against one discovered device. connect()
 * opens a TCP socket on a background thread and sends "hello" with this installation's id and name
 * and the device id it expects. The receiver's replies then drive the state: "challenge" is
 * answered with a proof from the stored secret, "paired" stores a new secret, and "paired" or
 * "authenticated" report the channel and CONNECTED. "busy", "rejected" and "incompatible" map to
 * states and close the link, and any other signal type is passed to the listener unchanged.
 */
package com.pelririo.nelkano.secondscreen;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LocalSenderConnection implements AutoCloseable {

    interface Listener {
        void onState(SecondScreenState state, String message);

        void onAuthenticated(LocalSignalChannel channel);

        void onSignal(LocalSignal signal);

        void onClosed();
    }

    private final PairingStore store;
    private final SecondScreenDevice device;
    private final Listener listener;
    /**
     * A single thread, so connection attempts run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nelkano-screen-connect");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Null until the socket opens and again after close(); send() drops signals while it is null.
     */
    private LocalSignalChannel channel;
    /**
     * Distinguishes a local close() from the peer or the network ending the link, so only the
     * latter reaches listener.onClosed.
     */
    private volatile boolean closed;

    LocalSenderConnection(PairingStore store, SecondScreenDevice device, Listener listener) {
        this.store = store;
        this.device = device;
        this.listener = listener;
    }

    void connect() {
        // CONNECTING is reported on the caller's thread before the attempt starts.
        listener.onState(SecondScreenState.CONNECTING, "Conectando...");
        executor.execute(() -> {
            try {
                Socket socket = new Socket();
                // Connect times out after 5000 ms, and a timeout lands in the catch below like any
                // other failure.
                socket.connect(new InetSocketAddress(device.address, device.port), 5000);
                socket.setTcpNoDelay(true);
                LocalSignalChannel opened = new LocalSignalChannel(socket, new ChannelListener());
                // channel is set before "hello" goes out, because the reader thread is already
                // running and the receiver only replies to "hello".
                channel = opened;
                // Sending the expected device id lets a different receiver at that address answer
                // "incompatible".
                opened.send(new LocalSignal("hello")
                        .put("senderId", store.installationId())
                        .put("senderName", store.deviceName())
                        .put("receiverId", device.id));
            } catch (Exception e) {
                // Any failure reports ERROR with the exception's message and then onClosed.
                listener.onState(SecondScreenState.ERROR, "No se pudo conectar: " + e.getMessage());
                listener.onClosed();
            }
        });
    }

    void send(LocalSignal signal) {
        LocalSignalChannel current = channel;
        if (current != null) current.send(signal);
    }

    @Override
    public void close() {
        closed = true;
        LocalSignalChannel current = channel;
        if (current != null) current.close();
        channel = null;
        executor.shutdownNow();
    }

    private final class ChannelListener implements LocalSignalChannel.Listener {
        @Override
        public void onSignal(LocalSignal signal) {
            switch (signal.type) {
                case "challenge": {
                    // Each success reply must carry the receiver id of the device we meant to
                    // reach, or the link is dropped as INCOMPATIBLE.
                    if (!device.id.equals(signal.string("receiverId"))) {
                        listener.onState(SecondScreenState.INCOMPATIBLE, "Identidad del receptor incorrecta");
                        close();
                        return;
                    }
                    // A challenge means the receiver remembers us, but without a local secret no
                    // proof can be made.
                    String secret = store.secretForPeer(device.id);
                    if (secret == null) {
                        listener.onState(SecondScreenState.ERROR, "Emparejamiento local perdido");
                        close();
                        return;
                    }
                    // The proof order is secret, nonce, our id, receiver id, which matches the
                    // receiver's check.
                    channel.send(new LocalSignal("authenticate")
                            .put("proof", PairingCrypto.proof(
                                    secret, signal.string("nonce"),
                                    store.installationId(), device.id)));
                    break;
                }
                case "paired": {
                    if (!device.id.equals(signal.string("receiverId"))) {
                        listener.onState(SecondScreenState.INCOMPATIBLE, "Identidad del receptor incorrecta");
                        close();
                        return;
                    }
                    // The secret is stored under the receiver's id, which is where the challenge
                    // case looks it up next time.
                    store.remember(signal.string("receiverId"), signal.string("receiverName"),
                            signal.string("secret"));
                    // The channel is reported before the CONNECTED state, so the listener holds it
                    // when it handles that state.
                    listener.onAuthenticated(channel);
                    listener.onState(SecondScreenState.CONNECTED, "Pantalla conectada");
                    break;
                }
                case "authenticated":
                    if (!device.id.equals(signal.string("receiverId"))) {
                        listener.onState(SecondScreenState.INCOMPATIBLE, "Identidad del receptor incorrecta");
                        close();
                        return;
                    }
                    listener.onAuthenticated(channel);
                    listener.onState(SecondScreenState.CONNECTED, "Pantalla conectada");
                    break;
                case "busy":
                    listener.onState(SecondScreenState.BUSY, "La pantalla esta ocupada");
                    // close() sets closed first, so the channel closing here does not also call
                    // onClosed.
                    close();
                    break;
                case "rejected":
                    listener.onState(SecondScreenState.ERROR, "Conexion rechazada");
                    close();
                    break;
                case "incompatible":
                    listener.onState(SecondScreenState.INCOMPATIBLE, "Version incompatible");
                    close();
                    break;
                default:
                    // Other types pass through as they are.
                    listener.onSignal(signal);
                    break;
            }
        }

        @Override
        public void onClosed(Exception error) {
            // Runs on the channel's reader thread or on whichever thread closed it.
            if (!closed) listener.onClosed();
        }
    }
}
