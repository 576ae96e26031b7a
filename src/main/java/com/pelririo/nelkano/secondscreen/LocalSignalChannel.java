/*
 * Wraps a socket as a channel of newline-delimited JSON signals. The constructor starts a daemon
 * reader thread that parses each line and passes it to listener.onSignal, and send() writes one
 * line and flushes it. An explicit close, a write error, a read or parse error and the end of the
 * stream all go through closeWithError. closeWithError closes the socket and calls
 * listener.onClosed, the closeLock flag letting only its first call do so.
 */
package com.pelririo.nelkano.secondscreen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class LocalSignalChannel implements Closeable {

    interface Listener {
        void onSignal(LocalSignal signal);

        void onClosed(Exception error);
    }

    private final Socket socket;
    private final BufferedWriter writer;
    private final Listener listener;
    private final Thread readerThread;
    private volatile boolean closed;
    private final Object closeLock = new Object();

    LocalSignalChannel(Socket socket, Listener listener) throws IOException {
        this.socket = socket;
        this.listener = listener;
        // Output is UTF-8 to match the reader, one JSON object per line.
        this.writer = new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        this.readerThread = new Thread(this::readLoop, "nelkano-screen-signal");
        this.readerThread.setDaemon(true);
        // Reading starts inside the constructor, so signals can arrive before the creator has
        // stored the reference.
        readerThread.start();
    }

    /**
     * Synchronized so signals sent from different threads never interleave within a line.
     */
    synchronized void send(LocalSignal signal) {
        if (closed || signal == null) return;
        try {
            writer.write(signal.toString());
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            closeWithError(e);
        }
    }

    private void readLoop() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while (!closed && (line = reader.readLine()) != null) {
                // A malformed line throws JSONException, and an exception from the listener also
                // ends the loop; both close the channel with that error.
                listener.onSignal(LocalSignal.parse(line));
            }
        } catch (Exception e) {
            closeWithError(e);
            return;
        } catch (Throwable e) {
            // Errors are reported as a close without an exception and then rethrown.
            closeWithError(null);
            throw e;
        }
        // Reached at end of stream or when the closed flag stops the loop; the callback itself
        // does nothing if the channel was already closed.
        closeWithError(null);
    }

    private void closeWithError(Exception error) {
        // Check-and-set under closeLock lets only the first caller proceed; closing the socket
        // unblocks readLine, and that later call returns here without a second callback.
        synchronized (closeLock) {
            if (closed) return;
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        listener.onClosed(error);
    }

    @Override
    public void close() {
        closeWithError(null);
    }
}
