// Stand-in for org.webrtc.DataChannel: one side of an in-process data channel. Once its peer
// connection connects it is paired with the other side's channel of the same label; send hands a
// copy of each buffer, in order, to the other side's observer.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    final Init init;
    final PeerConnection owner;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    volatile DataChannel remote;

    DataChannel(PeerConnection owner, String label, Init init) {
        this.owner = owner;
        this.label = label;
        this.init = init == null ? new Init() : init;
    }

    public String label() {
        return label;
    }

    /**
     * Returns the id given in Init, which is -1 by default, while the WebRTC library reports the
     * id the connection assigned to the channel.
     */
    public int id() {
        return init.id;
    }

    public State state() {
        return state;
    }

    /**
     * Always 0 in this stub, unlike the WebRTC library, which reports the bytes queued for sending
     * but not yet sent.
     */
    public long bufferedAmount() {
        return 0L;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public boolean send(Buffer buffer) {
        DataChannel target = remote;
        if (state != State.OPEN || target == null || buffer == null) return false;
        ByteBuffer source = buffer.data.duplicate();
        byte[] copy = new byte[source.remaining()];
        source.get(copy);
        boolean binary = buffer.binary;
        PeerConnection.SIGNALING_THREAD.execute(() -> target.receive(new Buffer(ByteBuffer.wrap(copy), binary)));
        return true;
    }

    private void receive(Buffer buffer) {
        Observer current = observer;
        if (state == State.OPEN && current != null) current.onMessage(buffer);
    }

    void changeState(State next) {
        if (state == next) return;
        state = next;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }

    public void close() {
        DataChannel target = remote;
        remote = null;
        changeState(State.CLOSED);
        if (target != null) {
            PeerConnection.SIGNALING_THREAD.execute(() -> {
                target.remote = null;
                target.changeState(State.CLOSED);
            });
        }
    }

    public void dispose() {
        close();
        observer = null;
    }
}
