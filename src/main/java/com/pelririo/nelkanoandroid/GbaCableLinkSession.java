/*
 * Bridges the emulator core's link port to a network transport for a two-player session. Transport
 * callbacks (onOpen, onPacket, onState, onError, onClosed) update session state and fill an
 * inbound queue. The emulation thread either injects queued packets itself in pumpFrame or takes
 * them merged through drainInboundForCore, and events drained from the core go to
 * enqueueOutboundPacket. A separate sender thread moves the outbound queue onto the transport. The
 * core link is enabled only when the transport reports open, so until then frame pumping and
 * outbound queuing do nothing. Both queues are guarded by the session's own monitor.
 */
package com.pelririo.nelkanoandroid;

import android.util.Log;

import com.pelririo.nelkanoandroid.multiplayer.GameLinkStats;
import com.pelririo.nelkanoandroid.multiplayer.GameLinkTransport;

import java.util.ArrayDeque;
import java.util.Locale;

final class GbaCableLinkSession implements GameLinkTransport.Listener {
    private static final String TAG = "NelkanoGbaLink";
    /**
     * Passed to enableLink as the player count, alongside localPlayerId 0 or 1.
     */
    private static final int EXPECTED_PLAYERS = 2;
    /**
     * When either queue grows past its cap, the oldest entries are dropped and counted in the
     * matching drop counter.
     */
    private static final int MAX_INBOUND_PACKET_QUEUE = 256;
    private static final int MAX_OUTBOUND_PACKET_QUEUE = 96;
    /**
     * The size limit is only checked from the second batch on; with one batch per flush the loop
     * never gets there, so each send carries exactly one queued array of any size.
     */
    private static final int MAX_OUTBOUND_BYTES_PER_PACKET = 1400;
    private static final int MAX_OUTBOUND_BATCHES_PER_FLUSH = 1;
    /**
     * A handle of 0 means no core, and most methods return early on it.
     */
    private final long gbaHandle;
    private final int localPlayerId;
    /**
     * Used only to park and wake the sender thread; queue access synchronizes on this instead.
     */
    private final Object flushSignal = new Object();
    private final ArrayDeque<byte[]> inbound = new ArrayDeque<>();
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();
    /**
     * Volatile because setTransport can swap it while the sender runs; readers copy it to a local
     * so the null check and the later calls use the same object.
     */
    private volatile GameLinkTransport transport;
    private volatile boolean open;
    private volatile boolean linkEnabled;
    private volatile boolean senderRunning;
    private Thread senderThread;
    /**
     * Incremented by both pumpFrame and onCoreFramePumped; every 60th frame logs diagnostics.
     */
    private long frames;
    private long droppedInboundBatches;
    private long droppedOutboundBatches;
    private long injectedBatches;
    private long injectedClockRecords;
    private long drainedBatches;
    private long drainedClockRecords;
    private long injectedBytes;
    private long drainedBytes;
    private long maxInboundBatchBytes;
    private long maxOutboundBatchBytes;
    /**
     * Zero means no traffic yet; markTraffic sets it on the first packet in either direction.
     */
    private long firstTrafficAtMs;
    private long lastTrafficAtMs;
    private long lastSendMs;
    private long maxSendMs;
    /**
     * Snapshot from the previous diagnostics call, used to turn totals into per-second rates.
     */
    private long lastDiagnosticsAtMs;
    private long lastDiagnosticsTx;
    private long lastDiagnosticsRx;
    private long lastDiagnosticsTxBytes;
    private long lastDiagnosticsRxBytes;
    private volatile String state = "created";

    GbaCableLinkSession(long gbaHandle, String role, GameLinkTransport transport) {
        this.gbaHandle = gbaHandle;
        // Any role other than "guest" in any letter case, including null, becomes player 0,
        // reported as host.
        this.localPlayerId = "guest".equalsIgnoreCase(role) ? 1 : 0;
        this.transport = transport;
    }

    /**
     * Waking the sender lets queued outbound packets go to the new transport at once instead of
     * after the next timed wait.
     */
    void setTransport(GameLinkTransport transport) {
        this.transport = transport;
        wakeSender();
    }

    /**
     * Clears both queues, leaves the core link off until onOpen and starts the sender; with no
     * core handle it does nothing.
     */
    void start() {
        if (gbaHandle == 0L) {
            return;
        }
        synchronized (this) {
            inbound.clear();
            outbound.clear();
        }
        linkEnabled = false;
        state = "waiting-transport";
        startSenderThread();
        Log.d(TAG, "waiting transport localPlayerId=" + localPlayerId);
    }

    /**
     * Runs from onOpen; the flag makes repeated opens call enableLink only once.
     */
    private void enableCoreLinkIfNeeded() {
        if (gbaHandle == 0L || linkEnabled) {
            return;
        }
        GbaNative.enableLink(gbaHandle, localPlayerId, EXPECTED_PLAYERS);
        linkEnabled = true;
        state = "enabled";
        Log.d(TAG, "enabled localPlayerId=" + localPlayerId);
    }

    /**
     * Stops and wakes the sender before emptying the queues, disables the core link only if onOpen
     * had enabled it, and closes the transport last.
     */
    void close() {
        open = false;
        state = "closed";
        stopSenderThread();
        synchronized (this) {
            inbound.clear();
            outbound.clear();
        }
        if (gbaHandle != 0L && linkEnabled) {
            GbaNative.disableLink(gbaHandle);
        }
        linkEnabled = false;
        if (transport != null) {
            transport.close("gba link closed");
        }
    }

    void pumpFrame() {
        if (gbaHandle == 0L || !linkEnabled) {
            return;
        }
        frames++;

        // Inject up to 8 queued inbound packets, one native call each.
        for (int i = 0; i < 8; i++) {
            byte[] packet;
            // The lock is held only around each poll, so the native inject call runs without
            // blocking onPacket.
            synchronized (this) {
                packet = inbound.pollFirst();
            }
            if (packet == null) {
                break;
            }
            GbaNative.injectLinkEvents(gbaHandle, packet);
        }
        // Drain outbound events after injecting the inbound ones.
        byte[] packet = GbaNative.drainLinkEvents(gbaHandle);
        // Draining happens after injecting; a null or empty drain queues nothing, since
        // enqueueOutboundPacket ignores it.
        enqueueOutboundPacket(packet);
        if (frames % 60L == 0L) {
            String diag = diagnostics();
            Log.d(TAG, diag);
        }
    }

    /**
     * Takes up to 8 packets from the same inbound queue as pumpFrame and returns them laid end to
     * end in arrival order; a single packet is returned as is, and null means nothing is queued or
     * the link is off. Example: queued packets of 10 and 6 bytes give one 16-byte array with the
     * first packet at bytes 0 to 9.
     */
    byte[] drainInboundForCore() {
        if (gbaHandle == 0L || !linkEnabled) {
            return null;
        }
        byte[] packet = null;
        int count = 0;
        int totalBytes = 0;
        synchronized (this) {
            byte[][] batches = null;
            while (count < 8) {
                byte[] next = inbound.pollFirst();
                if (next == null) {
                    break;
                }
                if (count == 0) {
                    // The holder array is created only once a packet exists, so an empty queue
                    // allocates nothing.
                    batches = new byte[8][];
                }
                batches[count++] = next;
                totalBytes += next.length;
            }
            if (count == 0) {
                return null;
            }
            if (count == 1) {
                return batches[0];
            }
            packet = new byte[totalBytes];
            int pos = 0;
            for (int i = 0; i < count; i++) {
                System.arraycopy(batches[i], 0, packet, pos, batches[i].length);
                pos += batches[i].length;
            }
        }
        return packet;
    }

    /**
     * Only counts the frame and logs every 60th; it does not touch either queue.
     */
    void onCoreFramePumped() {
        frames++;
        if (frames % 60L == 0L) {
            String diag = diagnostics();
            Log.d(TAG, diag);
        }
    }

    /**
     * Records byte, record and size totals, then trims the queue to its cap. Example: adding a
     * 97th packet removes the oldest one and raises outDrop by 1. The sender is woken after the
     * lock is released.
     */
    void enqueueOutboundPacket(byte[] packet) {
        if (gbaHandle == 0L || !linkEnabled || packet == null || packet.length == 0) {
            return;
        }
        synchronized (this) {
            outbound.addLast(packet);
            drainedClockRecords += countClockRecords(packet);
            drainedBytes += packet.length;
            if (packet.length > maxOutboundBatchBytes) {
                maxOutboundBatchBytes = packet.length;
            }
            markTraffic();
            while (outbound.size() > MAX_OUTBOUND_PACKET_QUEUE) {
                outbound.pollFirst();
                droppedOutboundBatches++;
            }
        }
        wakeSender();
    }

    /**
     * Callers hold the session monitor, since both timestamps are shared.
     */
    private void markTraffic() {
        long now = System.currentTimeMillis();
        if (firstTrafficAtMs == 0L) {
            firstTrafficAtMs = now;
        }
        lastTrafficAtMs = now;
    }

    /**
     * Keeps a single live sender; the thread runs one step above normal priority.
     */
    private void startSenderThread() {
        if (senderThread != null && senderThread.isAlive()) {
            return;
        }
        senderRunning = true;
        senderThread = new Thread(GbaCableLinkSession.this::runSender, "gba-link-sender");
        senderThread.setPriority(Thread.NORM_PRIORITY + 1);
        senderThread.start();
    }

    /**
     * Does not wait for the thread to end; the interrupt and the wake break any current wait so it
     * sees the cleared flag.
     */
    private void stopSenderThread() {
        senderRunning = false;
        wakeSender();
        if (senderThread != null) {
            senderThread.interrupt();
        }
        senderThread = null;
    }

    /**
     * After a successful send with more queued and the transport still open, it loops at once.
     * Otherwise it waits up to 1 ms or until woken, so failed sends are retried at that rate.
     * Interrupts are swallowed and the loop condition decides whether to stop.
     */
    private void runSender() {
        while (senderRunning) {
            boolean sent = flushTransportNow();
            if (sent && hasOutboundQueued() && isTransportOpen()) {
                continue;
            }
            synchronized (flushSignal) {
                try {
                    // The timed wait also notices a transport that opens without any wake call.
                    flushSignal.wait(1L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private void wakeSender() {
        synchronized (flushSignal) {
            flushSignal.notifyAll();
        }
    }

    private boolean hasOutboundQueued() {
        synchronized (this) {
            return !outbound.isEmpty();
        }
    }

    private boolean isTransportOpen() {
        GameLinkTransport current = transport;
        return current != null && current.isOpen();
    }

    /**
     * Called from the sender thread, not from the emulation thread.
     */
    private boolean flushTransportNow() {
        // Takes the head packet under the lock and sends it outside it. On success it adds to the
        // sent count and send timing; on failure it puts the array back at the head, so order is
        // kept and it is retried next time.
        GameLinkTransport current = transport;
        if (current == null || !current.isOpen()) {
            return false;
        }
        byte[] packet = null;
        int packetLen = 0;
        int batches = 0;
        synchronized (this) {
            while (batches < MAX_OUTBOUND_BATCHES_PER_FLUSH) {
                byte[] next = outbound.peekFirst();
                if (next == null) {
                    break;
                }
                if (batches > 0 && packetLen + next.length > MAX_OUTBOUND_BYTES_PER_PACKET) {
                    break;
                }
                outbound.pollFirst();
                if (packet == null) {
                    packet = next;
                    packetLen = next.length;
                } else {
                    // Concatenates the pending packet and the next batch into a new array.
                    byte[] combined = new byte[packetLen + next.length];
                    System.arraycopy(packet, 0, combined, 0, packetLen);
                    System.arraycopy(next, 0, combined, packetLen, next.length);
                    packet = combined;
                    packetLen = combined.length;
                }
                batches++;
            }
        }
        if (packet == null || batches == 0) {
            return false;
        }

        long sendStartedAt = System.currentTimeMillis();
        if (current.send(packet)) {
            drainedBatches += batches;
            // Clamped at zero in case the wall clock steps back during the send.
            long elapsed = Math.max(0L, System.currentTimeMillis() - sendStartedAt);
            lastSendMs = elapsed;
            if (elapsed > maxSendMs) {
                maxSendMs = elapsed;
            }
            return true;
        }
        synchronized (this) {
            outbound.addFirst(packet);
        }
        return false;
    }

    /**
     * Builds a single log line. Rates come from the change since the previous call, which also
     * resets that window, so calls from onOpen and onError shorten the periodic window. The first
     * call only records a baseline and reports zero rates. Example: 30 more sent batches over 500
     * ms give linkTxps 30 × 1000 / 500 = 60. Transport fields read as 0 or empty when no transport
     * is set.
     */
    String diagnostics() {
        GameLinkStats stats = transport == null ? null : transport.stats();
        long now = System.currentTimeMillis();
        int inboundSize;
        int outboundSize;
        synchronized (this) {
            inboundSize = inbound.size();
            outboundSize = outbound.size();
        }
        boolean hasLast = lastDiagnosticsAtMs > 0L;
        // Raised to at least 1 ms so the rate division never divides by zero.
        long dt = hasLast ? Math.max(1L, now - lastDiagnosticsAtMs) : 0L;
        long txDelta = hasLast ? Math.max(0L, drainedBatches - lastDiagnosticsTx) : 0L;
        long rxDelta = hasLast ? Math.max(0L, injectedBatches - lastDiagnosticsRx) : 0L;
        long txBytesDelta = hasLast ? Math.max(0L, drainedBytes - lastDiagnosticsTxBytes) : 0L;
        long rxBytesDelta = hasLast ? Math.max(0L, injectedBytes - lastDiagnosticsRxBytes) : 0L;
        long txPerSecond = dt <= 0L ? 0L : (txDelta * 1000L) / dt;
        long rxPerSecond = dt <= 0L ? 0L : (rxDelta * 1000L) / dt;
        long txBytesPerSecond = dt <= 0L ? 0L : (txBytesDelta * 1000L) / dt;
        long rxBytesPerSecond = dt <= 0L ? 0L : (rxBytesDelta * 1000L) / dt;
        lastDiagnosticsAtMs = now;
        lastDiagnosticsTx = drainedBatches;
        lastDiagnosticsRx = injectedBatches;
        lastDiagnosticsTxBytes = drainedBytes;
        lastDiagnosticsRxBytes = injectedBytes;
        // tx fields count outbound data drained from the core, and rx fields count inbound data
        // from the transport.
        return "gba-link role=" + (localPlayerId == 0 ? "host" : "guest") +
                " state=" + state +
                " open=" + open +
                " enabled=" + linkEnabled +
                " tx=" + drainedBatches +
                " rx=" + injectedBatches +
                " clockTx=" + drainedClockRecords +
                " clockRx=" + injectedClockRecords +
                " txBytes=" + drainedBytes +
                " rxBytes=" + injectedBytes +
                " linkTxps=" + txPerSecond +
                " linkRxps=" + rxPerSecond +
                " linkTxBps=" + txBytesPerSecond +
                " linkRxBps=" + rxBytesPerSecond +
                " q=" + inboundSize +
                " outQ=" + outboundSize +
                " drop=" + droppedInboundBatches +
                " outDrop=" + droppedOutboundBatches +
                " inMax=" + maxInboundBatchBytes +
                " outMax=" + maxOutboundBatchBytes +
                " firstTrafficMs=" + firstTrafficAtMs +
                " lastTrafficMs=" + lastTrafficAtMs +
                " sendMs=" + lastSendMs +
                " sendMsMax=" + maxSendMs +
                " connectMs=" + (stats == null ? 0L : stats.connectMs) +
                " rtt=" + (stats == null ? 0L : stats.lastRttMs) +
                " rttP50=" + (stats == null ? 0L : stats.rttP50Ms) +
                " rttMax=" + (stats == null ? 0L : stats.maxRttMs) +
                " pktDelay=" + (stats == null ? 0L : stats.lastPacketDelayMs) +
                " pktDelayP50=" + (stats == null ? 0L : stats.packetDelayP50Ms) +
                " pktDelayMax=" + (stats == null ? 0L : stats.maxPacketDelayMs) +
                " seqTx=" + (stats == null ? 0L : stats.lastSentSequence) +
                " seqRx=" + (stats == null ? 0L : stats.lastReceivedSequence) +
                " seqGap=" + (stats == null ? 0L : stats.sequenceGaps) +
                " firstPktMs=" + (stats == null ? 0L : stats.firstPacketAtMs) +
                " lastPktMs=" + (stats == null ? 0L : stats.lastPacketAtMs) +
                " txps=" + (stats == null ? 0L : stats.sentPacketsPerSecond(now)) +
                " rxps=" + (stats == null ? 0L : stats.receivedPacketsPerSecond(now)) +
                " invalid=" + (stats == null ? 0L : stats.invalidPackets) +
                " sigPolls=" + (stats == null ? 0L : stats.signalingPolls) +
                " sigEvents=" + (stats == null ? 0L : stats.signalingEvents) +
                " buffered=" + (stats == null ? 0L : stats.bufferedBytes) +
                " ice=" + (stats == null ? "" : stats.iceState) +
                " candidates=" + (stats == null ? "" : stats.localCandidateTypes) +
                " core=\"" + (gbaHandle == 0L ? "" : GbaNative.debugLinkSummary(gbaHandle)) + "\"";
    }

    @Override
    public void onOpen() {
        // Enables the core link first and then sets state, so the logged line shows the link
        // enabled.
        open = true;
        enableCoreLinkIfNeeded();
        state = "open";
        String diag = diagnostics();
        Log.d(TAG, diag);
    }

    /**
     * Packets always queue, up to 256, dropping the oldest, and the emulation thread injects them
     * in arrival order.
     */
    @Override
    public void onPacket(byte[] packet) {
        // Null or empty packets are ignored before any counting.
        if (packet == null || packet.length == 0) {
            return;
        }
        synchronized (this) {
            injectedBatches++;
            // Counted on arrival, so packets later dropped by the cap still appear in rx.
            injectedClockRecords += countClockRecords(packet);
            injectedBytes += packet.length;
            if (packet.length > maxInboundBatchBytes) {
                maxInboundBatchBytes = packet.length;
            }
            markTraffic();
            inbound.addLast(packet);
            while (inbound.size() > MAX_INBOUND_PACKET_QUEUE) {
                inbound.pollFirst();
                droppedInboundBatches++;
            }
        }
    }

    /**
     * Walks the packet as tagged records, advancing by a fixed length for each known tag, and
     * counts only 'K' records. Example: an 'S' record followed by a 'K' moves index 0 to 6 to 32
     * and returns 1. A final record that runs past the end simply ends the loop.
     */
    private static long countClockRecords(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return 0L;
        }
        long records = 0L;
        for (int index = 0; index < packet.length; ) {
            int tag = packet[index] & 0xff;
            switch (tag) {
                case 'M':
                case 'P':
                case 'C':
                case 'N':
                    index += 34;
                    break;
                case 'W':
                    index += 30;
                    break;
                case 'K':
                    records++;
                    index += 26;
                    break;
                case 'E':
                    index += 14;
                    break;
                case 'O':
                    index += 10;
                    break;
                case 'S':
                    index += 6;
                    break;
                default:
                    // Unknown record type; skip 1 byte and keep scanning.
                    index += 1;
                    break;
            }
        }
        return records;
    }

    @Override
    public void onState(String stateName) {
        // Null becomes empty; a terminal state only clears open and does not disable the core link
        // or stop the sender.
        state = stateName == null ? "" : stateName;
        if (isTerminalTransportState(state)) {
            open = false;
        }
    }

    @Override
    public void onError(String message) {
        // Records the error and logs; open and the link are left as they are.
        state = "error:" + (message == null ? "" : message);
        String diag = diagnostics();
        Log.w(TAG, diag);
    }

    @Override
    public void onClosed(String reason) {
        open = false;
        state = "closed:" + (reason == null ? "" : reason);
        // Wakes any thread waiting on the session monitor.
        synchronized (this) {
            notifyAll();
        }
    }

    private static boolean isTerminalTransportState(String stateName) {
        if (stateName == null) {
            return false;
        }
        // Matching ignores case and also accepts substrings. Example: "ICE_FAILED" lowercases to
        // "ice_failed", which contains "failed", so it counts as terminal.
        String lower = stateName.toLowerCase(Locale.ROOT);
        return "failed".equalsIgnoreCase(stateName)
                || "closed".equalsIgnoreCase(stateName)
                || lower.contains("failed")
                || lower.contains("closed");
    }
}
