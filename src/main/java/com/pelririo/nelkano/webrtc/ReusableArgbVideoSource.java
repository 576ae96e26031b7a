/*
 * Takes ARGB int arrays from any producer thread, rescales them into one of three preallocated
 * slots, and hands them to one background thread that converts them to I420 with libyuv and feeds
 * the result to a WebRTC capturer observer. submitFrame and drain meet through pendingIndex under
 * lock: at most one slot is pending, and a newer frame overwrites it rather than queueing. A slot
 * moves FREE, PENDING, CONVERTING, IN_FLIGHT and back to FREE, the last step taken by the frame's
 * release callback. start must come before any frame is accepted, and close stops delivery and the
 * thread.
 */
package com.pelririo.nelkano.webrtc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.YuvHelper;

/**
 * Submits immutable ARGB pixels through reusable native I420 output buffers.
 *
 * <p>The caller may provide frames at any rate. This class accepts at most the
 * requested RTP rate; newer frames replace a pending unconverted frame instead
 * of growing a queue. A buffer loaned into an already-delivered frame is not
 * overwritten until frame.retain/release balances to zero.
 */
public final class ReusableArgbVideoSource implements AutoCloseable {
    /**
     * Three slots let one frame be pending, one converting and one still held downstream at the
     * same time; when none is FREE the new frame is dropped.
     */
    private static final int BUFFER_COUNT = 3;

    private enum State {
        FREE,
        PENDING,
        CONVERTING,
        IN_FLIGHT
    }

    /**
     * Holds both the scaled pixels and the I420 output for one frame, so nothing is allocated per
     * frame.
     */
    private static final class BufferSlot {
        final ByteBuffer abgr;
        final IntBuffer argbInts;
        final ByteBuffer i420;
        long timestampNs;
        State state = State.FREE;

        BufferSlot(int width, int height) {
            abgr = ByteBuffer.allocateDirect(width * height * Integer.BYTES)
                    .order(ByteOrder.nativeOrder());
            // An int view over the same memory as abgr, so each int written lands there as four
            // bytes in native order.
            argbInts = abgr.asIntBuffer();
            // Y plane of width*height plus U and V planes rounded up to whole chroma samples; a
            // 5x3 frame needs 15 + 2*3*2 = 27 bytes.
            i420 = ByteBuffer.allocateDirect(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2));
        }
    }

    private final CapturerObserver observer;
    private final int width;
    private final int height;
    private final Object lock = new Object();
    private final BufferSlot[] buffers = new BufferSlot[BUFFER_COUNT];
    /**
     * One thread serializes every conversion; as a daemon it does not keep the process alive.
     */
    private final ExecutorService converter = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nelkano-webrtc-yuv");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong submittedFrames = new AtomicLong();
    private final AtomicLong droppedFrames = new AtomicLong();

    private volatile boolean running;
    private volatile int requestedFps;
    private volatile int effectiveFps;
    private volatile long nextFrameAtNs;
    private volatile long lastSubmittedTimestampNs;
    /**
     * This field and the ones below are read and written only while holding lock.
     */
    private boolean workerScheduled;
    /**
     * Slot holding the newest frame not yet claimed by the converter, or -1 when there is none.
     */
    private int pendingIndex = -1;
    private long dropWindowStartedNs;
    private int dropsInWindow;

    public ReusableArgbVideoSource(VideoSource source, int width, int height, int maxFps) {
        if (source == null || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("source/size");
        }
        this.observer = source.getCapturerObserver();
        this.width = width;
        this.height = height;
        // A non-positive maxFps becomes 1, so the rate is always at least one frame per second.
        this.requestedFps = Math.max(1, maxFps);
        this.effectiveFps = requestedFps;
        source.adaptOutputFormat(width, height, requestedFps);
        for (int index = 0; index < buffers.length; index++) {
            buffers[index] = new BufferSlot(width, height);
        }
    }

    public void start() {
        synchronized (lock) {
            if (running) return;
            running = true;
            // Zero disables the rate check, so the first frame after start is always accepted.
            nextFrameAtNs = 0L;
            dropWindowStartedNs = System.nanoTime();
            dropsInWindow = 0;
        }
        observer.onCapturerStarted(true);
    }

    /**
     * Submits one ARGB frame. The array is not retained after this call returns.
     *
     * @return false when the source is stopped or the frame is intentionally dropped.
     */
    public boolean submitFrame(int[] argbPixels,
                               int sourceWidth,
                               int sourceHeight,
                               long timestampNs) {
        if (argbPixels == null
                || sourceWidth <= 0
                || sourceHeight <= 0
                || argbPixels.length < sourceWidth * sourceHeight) {
            return false;
        }
        // Non-positive timestamps fall back to the monotonic clock, so pacing still works for
        // callers without their own timestamps.
        long timestamp = timestampNs > 0L ? timestampNs : System.nanoTime();
        synchronized (lock) {
            if (!running) return false;
            // At 30 fps this is 33_333_333 ns; frames arriving sooner than that after the last
            // accepted one are skipped.
            long intervalNs = 1_000_000_000L / Math.max(1, effectiveFps);
            if (nextFrameAtNs != 0L && timestamp < nextFrameAtNs) {
                // A frame skipped to keep the rate is counted, but is no sign of overload.
                droppedFrames.incrementAndGet();
                rollDropWindowLocked(timestamp);
                return false;
            }

            // Reusing the pending slot replaces a frame the converter has not claimed yet, so at
            // most one slot is ever PENDING.
            int slotIndex = pendingIndex >= 0 ? pendingIndex : findFreeLocked();
            if (slotIndex < 0) {
                noteDropLocked(timestamp);
                return false;
            }

            BufferSlot slot = buffers[slotIndex];
            // Copying while holding lock keeps drain from claiming the slot while it is half
            // written.
            copyAndScale(
                    argbPixels,
                    sourceWidth,
                    sourceHeight,
                    slot.argbInts,
                    width,
                    height
            );
            slot.timestampNs = timestamp;
            slot.state = State.PENDING;
            pendingIndex = slotIndex;
            // The next deadline counts from this frame's timestamp rather than from the old
            // deadline, so a late frame does not open a burst afterwards.
            nextFrameAtNs = timestamp + intervalNs;
            lastSubmittedTimestampNs = timestamp;
            rollDropWindowLocked(timestamp);

            // Only one drain task is queued at a time; a drain already running picks up this frame
            // in its loop.
            if (!workerScheduled) {
                workerScheduled = true;
                converter.execute(this::drain);
            }
            return true;
        }
    }

    public long submittedFrames() {
        return submittedFrames.get();
    }

    public long droppedFrames() {
        return droppedFrames.get();
    }

    public long lastSubmittedTimestampNs() {
        return lastSubmittedTimestampNs;
    }

    public int effectiveFps() {
        return effectiveFps;
    }

    private void drain() {
        while (true) {
            int slotIndex;
            synchronized (lock) {
                // Clearing pendingIndex hands the slot to this thread, so the next submit takes a
                // FREE slot instead of overwriting this one.
                slotIndex = pendingIndex;
                pendingIndex = -1;
                // Clearing workerScheduled in the same locked block as the empty check means a
                // later submit always schedules a fresh drain.
                if (slotIndex < 0 || !running) {
                    workerScheduled = false;
                    return;
                }
                // CONVERTING keeps findFreeLocked from handing this slot out while libyuv reads
                // it.
                buffers[slotIndex].state = State.CONVERTING;
            }
            convertAndDeliver(slotIndex);
        }
    }

    private void convertAndDeliver(int slotIndex) {
        BufferSlot slot = buffers[slotIndex];
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int ySize = width * height;
        int chromaSize = chromaWidth * chromaHeight;

        // Three views over one buffer, so the Y, U and V planes need no copying.
        ByteBuffer y = slice(slot.i420, 0, ySize);
        ByteBuffer u = slice(slot.i420, ySize, chromaSize);
        ByteBuffer v = slice(slot.i420, ySize + chromaSize, chromaSize);

        try {
            ((Buffer) slot.abgr).position(0);
            // Source stride is width*4 bytes; chroma planes use half the width rounded up,
            // matching the slice sizes above.
            YuvHelper.ABGRToI420(
                    slot.abgr,
                    width * Integer.BYTES,
                    y,
                    width,
                    u,
                    chromaWidth,
                    v,
                    chromaWidth,
                    width,
                    height
            );

            synchronized (lock) {
                // If close ran during conversion, the frame is discarded and the slot freed
                // instead of being delivered.
                if (!running) {
                    slot.state = State.FREE;
                    return;
                }
                slot.state = State.IN_FLIGHT;
            }

            // The release callback returns the slot to FREE only once every retain on the frame
            // has been balanced by a release.
            JavaI420Buffer buffer = JavaI420Buffer.wrap(
                    width,
                    height,
                    y,
                    width,
                    u,
                    chromaWidth,
                    v,
                    chromaWidth,
                    () -> releaseSlot(slotIndex)
            );
            VideoFrame frame = new VideoFrame(buffer, 0, slot.timestampNs);
            try {
                observer.onFrameCaptured(frame);
                submittedFrames.incrementAndGet();
            } finally {
                // Drops this method's own reference; a receiver that retained the frame keeps the
                // slot IN_FLIGHT until it releases too.
                frame.release();
            }
        } catch (RuntimeException error) {
            // Any runtime failure in conversion or delivery returns the slot to the pool so it is
            // not lost.
            releaseSlot(slotIndex);
        }
    }

    private void releaseSlot(int slotIndex) {
        synchronized (lock) {
            buffers[slotIndex].state = State.FREE;
        }
    }

    private int findFreeLocked() {
        for (int index = 0; index < buffers.length; index++) {
            if (buffers[index].state == State.FREE) return index;
        }
        return -1;
    }

    /**
     * Drops for want of a free buffer are counted in windows of more than 2 s, and a window is
     * closed by the next frame. At least 8 drops with a requested rate above 30 caps the rate at 30. A
     * window with no drops restores the requested rate. The drop that closes a window counts
     * toward the next one.
     */
    private void noteDropLocked(long timestampNs) {
        // Shares one counter with the rate skips in submitFrame.
        droppedFrames.incrementAndGet();
        rollDropWindowLocked(timestampNs);
        dropsInWindow++;
    }

    private void rollDropWindowLocked(long timestampNs) {
        if (timestampNs - dropWindowStartedNs > 2_000_000_000L) {
            // Example: requestedFps 60 with 9 drops in the closed window sets effectiveFps to 30;
            // 1 to 7 drops leave the current rate unchanged, and rate skips never count here.
            if (dropsInWindow >= 8 && requestedFps > 30) {
                effectiveFps = 30;
            } else if (dropsInWindow == 0) {
                effectiveFps = requestedFps;
            }
            // The new window starts at the frame that closed the old one, not at the old start
            // plus 2 s.
            dropWindowStartedNs = timestampNs;
            dropsInWindow = 0;
        }
    }

    private static void copyAndScale(int[] source,
                                     int sourceWidth,
                                     int sourceHeight,
                                     IntBuffer target,
                                     int targetWidth,
                                     int targetHeight) {
        ((Buffer) target).position(0);
        // Same size needs only a straight copy with the red/blue swap.
        if (sourceWidth == targetWidth && sourceHeight == targetHeight) {
            int count = targetWidth * targetHeight;
            for (int index = 0; index < count; index++) {
                target.put(argbToAbgr(source[index]));
            }
            ((Buffer) target).position(0);
            return;
        }

        for (int y = 0; y < targetHeight; y++) {
            // Nearest-neighbor scaling by integer division; with a 4-wide source and a 2-wide
            // target, target x=1 reads source x = 1*4/2 = 2, and rows are picked the same way.
            int sourceRowOffset = (y * sourceHeight / targetHeight) * sourceWidth;
            for (int x = 0; x < targetWidth; x++) {
                int sourceX = x * sourceWidth / targetWidth;
                target.put(argbToAbgr(source[sourceRowOffset + sourceX]));
            }
        }
        ((Buffer) target).position(0);
    }

    private static ByteBuffer slice(ByteBuffer source, int offset, int length) {
        // A duplicate gets its own position and limit, so the shared i420 buffer is left untouched
        // and the slice begins at offset.
        ByteBuffer duplicate = source.duplicate();
        ((Buffer) duplicate).position(offset);
        ((Buffer) duplicate).limit(offset + length);
        return duplicate.slice();
    }

    @Override
    public void close() {
        boolean wasRunning;
        synchronized (lock) {
            wasRunning = running;
            running = false;
            pendingIndex = -1;
            for (BufferSlot slot : buffers) {
                // IN_FLIGHT slots are still held downstream; their release callbacks free them
                // later.
                if (slot.state != State.IN_FLIGHT) slot.state = State.FREE;
            }
        }
        // Stopped is reported only for a source that was running, so a second close does not
        // report it again.
        if (wasRunning) observer.onCapturerStopped();
        // No new drain can start after this; a drain already running exits when it next sees
        // running false.
        converter.shutdownNow();
    }

    /**
     * Converts Android ARGB_8888 (0xAARRGGBB) to libyuv ABGR memory order.
     */
    static int argbToAbgr(int color) {
        // Keeps alpha and green and swaps red with blue: 0xFF112233 becomes 0xFF332211.
        return (color & 0xFF00FF00)
                | ((color & 0x00FF0000) >>> 16)
                | ((color & 0x000000FF) << 16);
    }
}
