package com.pelririo.nelkanoandroid.streaming;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Queues the game's interleaved PCM16 and hands it to WebRTC's capture callback. The game pushes
 * whole audio frames at its own pace; WebRTC pulls 10 ms buffers in the configured format. Chunks
 * with another channel count are converted (mono doubled, stereo averaged). An empty queue fills
 * the rest of a buffer with silence; more than MAX_QUEUED_MS of audio drops the oldest chunks.
 */
public final class StreamingAudioBridge {
    private static final long MAX_QUEUED_MS = 400L;

    private static final class Chunk {
        final byte[] pcm;
        final int sourceChannels;
        final long timestampNs;
        final long enqueuedAtNs;
        int offset;

        Chunk(byte[] pcm, int sourceChannels, long timestampNs) {
            this.pcm = pcm;
            this.sourceChannels = sourceChannels;
            this.timestampNs = timestampNs;
            this.enqueuedAtNs = System.nanoTime();
        }
    }

    private final ArrayDeque<Chunk> queue = new ArrayDeque<>();
    private int sampleRateHz = 48000;
    private int channelCount = 2;
    private int queuedBytes;
    private long submittedBuffers;
    private long submittedNonSilentBuffers;
    private long submittedBytes;
    private long injectedCallbacks;
    private long injectedSourceBytes;
    private long injectedBytes;
    private long underflowBytes;
    private long droppedChunks;
    private int lastQueueDepth;
    private long lastQueueDelayMs;
    private long lastInjectedTimestampNs;

    /** Sets the format WebRTC pulls in and empties the queue. */
    public synchronized void configure(int sampleRateHz, int channelCount) {
        this.sampleRateHz = Math.max(8000, sampleRateHz);
        this.channelCount = Math.max(1, Math.min(2, channelCount));
        queue.clear();
        queuedBytes = 0;
    }

    /** Queues byteCount bytes (at most the array) of PCM16 with sourceChannels interleaved channels. */
    public synchronized void submit(byte[] pcm16, int byteCount, int sourceChannels, long timestampNs) {
        if (pcm16 == null) return;
        int length = Math.min(Math.max(0, byteCount), pcm16.length);
        int source = Math.max(1, Math.min(2, sourceChannels));
        length -= length % (2 * source);
        if (length == 0) return;
        byte[] converted = convert(pcm16, length, source, channelCount);
        boolean silent = true;
        for (int i = 0; i < length && silent; i++) silent = pcm16[i] == 0;
        submittedBuffers++;
        if (!silent) submittedNonSilentBuffers++;
        submittedBytes += length;
        queue.addLast(new Chunk(converted, source, timestampNs));
        queuedBytes += converted.length;
        long maxBytes = (long) sampleRateHz * channelCount * 2L * MAX_QUEUED_MS / 1000L;
        while (queuedBytes > maxBytes && queue.size() > 1) {
            Chunk dropped = queue.removeFirst();
            queuedBytes -= dropped.pcm.length - dropped.offset;
            droppedChunks++;
        }
    }

    /**
     * Fills the buffer from its position to its limit (the position is left as it is) and returns
     * the capture time WebRTC should use.
     */
    public synchronized long fillWebRtcBuffer(ByteBuffer buffer, long captureTimeNs) {
        if (buffer == null) return captureTimeNs;
        injectedCallbacks++;
        int at = buffer.position();
        int end = buffer.limit();
        lastQueueDepth = queue.size();
        Chunk head = queue.peekFirst();
        lastQueueDelayMs = head == null ? 0L : (System.nanoTime() - head.enqueuedAtNs) / 1_000_000L;
        while (at < end && !queue.isEmpty()) {
            Chunk chunk = queue.peekFirst();
            int count = Math.min(end - at, chunk.pcm.length - chunk.offset);
            for (int i = 0; i < count; i++) buffer.put(at + i, chunk.pcm[chunk.offset + i]);
            at += count;
            chunk.offset += count;
            queuedBytes -= count;
            injectedBytes += count;
            // The game's own bytes behind them, before the channel conversion.
            injectedSourceBytes += (long) count * chunk.sourceChannels / channelCount;
            lastInjectedTimestampNs = chunk.timestampNs;
            if (chunk.offset >= chunk.pcm.length) queue.removeFirst();
        }
        if (at < end) {
            underflowBytes += end - at;
            for (; at < end; at++) buffer.put(at, (byte) 0);
        }
        return captureTimeNs;
    }

    private static byte[] convert(byte[] pcm, int length, int from, int to) {
        if (from == to) {
            byte[] copy = new byte[length];
            System.arraycopy(pcm, 0, copy, 0, length);
            return copy;
        }
        int frames = length / (2 * from);
        byte[] out = new byte[frames * 2 * to];
        for (int frame = 0; frame < frames; frame++) {
            if (from == 1) {
                // Mono to stereo: the sample goes to both channels.
                out[frame * 4] = out[frame * 4 + 2] = pcm[frame * 2];
                out[frame * 4 + 1] = out[frame * 4 + 3] = pcm[frame * 2 + 1];
            } else {
                int left = (short) ((pcm[frame * 4] & 0xff) | (pcm[frame * 4 + 1] << 8));
                int right = (short) ((pcm[frame * 4 + 2] & 0xff) | (pcm[frame * 4 + 3] << 8));
                int mixed = (left + right) / 2;
                out[frame * 2] = (byte) mixed;
                out[frame * 2 + 1] = (byte) (mixed >> 8);
            }
        }
        return out;
    }

    public synchronized long submittedBuffers() { return submittedBuffers; }
    public synchronized long submittedNonSilentBuffers() { return submittedNonSilentBuffers; }
    public synchronized long submittedBytes() { return submittedBytes; }
    public synchronized long injectedCallbacks() { return injectedCallbacks; }
    public synchronized long injectedSourceBytes() { return injectedSourceBytes; }
    public synchronized long injectedBytes() { return injectedBytes; }
    public synchronized long underflowBytes() { return underflowBytes; }
    public synchronized long droppedChunks() { return droppedChunks; }
    public synchronized int lastQueueDepth() { return lastQueueDepth; }
    public synchronized long lastQueueDelayMs() { return lastQueueDelayMs; }
    public synchronized long lastInjectedTimestampNs() { return lastInjectedTimestampNs; }
}
