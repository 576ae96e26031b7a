/*
 * A View that receives ARGB frames from producer threads, stages them in a pending int buffer, and
 * shows them through a rotation of three bitmaps scaled into the view. Frames arrive by copy
 * through setFrame or setFrameAwaitDraw, or are written in place between beginDirectFrame and
 * submitDirectFrame; under the view's monitor they land in pendingPixels, and one
 * consumePendingFrame is posted to the UI thread. That consumer swaps the pending and upload
 * buffers, uploads into a bitmap that has not been drawn in the last two draws, makes it the front
 * bitmap and requests an invalidate. onDraw draws the front bitmap, stamps its draw sequence,
 * fires any awaited draw acknowledgement and reposts the consumer if a newer frame is staged.
 * Touches are mapped back to source pixels with the same fitted-scale math.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A lightweight display view that only renders pixel buffers.
 * Exposes setters for scaling so the Activity can
 * configure behavior without the view owning menu logic.
 * 
 * Performance-optimized: pre-allocates all buffers to avoid GC pressure.
 */
public class GameBoyDisplayView extends View {
    
    /**
     * Default source size, used for the initial buffers and by the setFrame overload that takes no
     * dimensions.
     */
    private static final int GAME_BOY_WIDTH = 160;
    private static final int GAME_BOY_HEIGHT = 144;
    /**
     * Size of the current bitmaps; it changes only in ensureBitmapBuffersLocked when an upload has
     * a different size, and onDraw and mapPointToSource read it under the lock.
     */
    private int sourceWidth = GAME_BOY_WIDTH;
    private int sourceHeight = GAME_BOY_HEIGHT;

    /**
     * Per-view id from a static counter, used only to tag frame-lifetime log lines.
     */
    private final long displayInstance = NEXT_DISPLAY_INSTANCE.incrementAndGet();
    private boolean stretchToFill = false; // false = fitted scale + letterbox
    /**
     * In fitted mode, rounds the scale down to a whole number once it is at least 1x.
     */
    private boolean integerScale = true;

    // Rotating set of display bitmaps; the front one is drawn, the others
    // receive uploads once they are old enough to be reused.
    private Bitmap[] frameBitmaps;
    /**
     * Draw sequence at which each bitmap was last drawn; Long.MIN_VALUE means never drawn, which
     * makes that bitmap reusable at once.
     */
    private final long[] bitmapLastPresentedDraw = new long[BITMAP_BUFFER_COUNT];
    /**
     * Upload sequence stamped on each bitmap, handed to the FPS meter on every draw of that
     * bitmap.
     */
    private final long[] bitmapUploadSequence = new long[BITMAP_BUFFER_COUNT];
    /**
     * Hash and black-pixel count of each bitmap's last upload; filled only when frame-lifetime
     * diagnostics are on, otherwise zero.
     */
    private final long[] bitmapFrameHash = new long[BITMAP_BUFFER_COUNT];
    private final int[] bitmapBlackPixels = new int[BITMAP_BUFFER_COUNT];
    /**
     * Index of the bitmap onDraw draws; it moves only after an upload into another bitmap has
     * completed.
     */
    private int frontBitmapIndex;
    /**
     * Count of onDraw calls; zero means nothing has been presented, which
     * hasNonUniformPresentedFrame checks.
     */
    private long drawSequence;
    private long nextUploadSequence;
    /**
     * Revision of the latest uploaded frame that carried one; onDraw compares it with
     * awaitedDrawRevision.
     */
    private long lastFrameRevision;
    /**
     * The constructor later calls setFilterBitmap(false), so scaled pixels are drawn unfiltered.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused destination rectangle so onDraw allocates nothing.
     */
    private final Rect dst = new Rect();

    // Pre-allocated buffer to avoid GC pressure
    private int[] pendingPixels;
    /**
     * Second buffer swapped with pendingPixels in consumePendingFrame, so producers can stage the
     * next frame while the UI thread uploads this one.
     */
    private int[] uploadPixels;
    private int pendingWidth;
    private int pendingHeight;
    /**
     * Long.MIN_VALUE in this and the other revision fields means the frame has no revision.
     */
    private long pendingFrameRevision;
    private long lastAcceptedFrameRevision;
    /**
     * True from an upload until the next onDraw; while set, consumePendingFrame leaves the staged
     * frame in place.
     */
    private boolean uploadAwaitingDraw;
    /**
     * True while staged pixels have not yet been uploaded.
     */
    private boolean pendingFrame;
    /**
     * True while a consumePendingFrame post is queued or will be reposted by onDraw, which keeps
     * at most one consumer queued.
     */
    private boolean frameUploadScheduled;
    /**
     * Collapses invalidate requests until the next onDraw clears it.
     */
    private boolean invalidatePending;
    /** True while a caller writes directly into the pending pixel buffer. */
    private boolean directFrameWriteInProgress;
    /**
     * At most one acknowledgement can be outstanding; while awaitedDrawAck is non-null,
     * enqueueFrame and beginDirectFrame reject new frames.
     */
    private long awaitedDrawRevision = Long.MIN_VALUE;
    private FrameDrawAck awaitedDrawAck;
    private final DrawnFrameFpsMeter fpsMeter = new DrawnFrameFpsMeter();

    /**
     * Called with the acknowledged revision and an elapsedRealtimeNanos timestamp taken after the
     * draw; it runs through post, or inline in onDraw if posting fails.
     */
    public interface FrameDrawAck {
        void onFrameDrawn(long frameRevision, long elapsedRealtimeNanos);
    }

    // Diagnostics — gated behind verbose log tags.
    private static final boolean RENDER_DIAGNOSTICS =
            Log.isLoggable("NelkanoDisplayPerf", Log.DEBUG);
    /**
     * Enables the upload timing totals that takeCoreProfileBitmapTiming hands out and clears.
     */
    private static final boolean CORE_PROFILE_TIMING =
            Log.isLoggable("NelkanoNdsPerf", Log.DEBUG) ||
                    Log.isLoggable("Nelkano3dsPerf", Log.DEBUG);
    /**
     * Diagnostic counters, reset each time logRenderDiagnosticsIfNeeded writes a report.
     */
    private long receivedFrames;
    private long skippedFrames;
    private long coalescedFrames;
    private long postedInvalidations;
    private long drawnFrames;
    private long uploadedFrames;
    private long coreProfileBitmapUploadNanos;
    private long coreProfileBitmapUploads;
    private long setPixelsNanos;
    private static final int RENDER_DIAGNOSTICS_INTERVAL = 300;
    /**
     * Ring of the latest 256 setPixels durations, used for the p95 figure.
     */
    private final long[] setPixelsSamples = new long[256];
    private int setPixelsSampleIndex;
    private int setPixelsSampleCount;
    private static final String FRAME_LIFETIME_LOG_TAG = "NelkanoDisplayFrames";
    private static final boolean FRAME_LIFETIME_DIAGNOSTICS =
            Log.isLoggable(FRAME_LIFETIME_LOG_TAG, Log.DEBUG);
    private static final AtomicLong NEXT_DISPLAY_INSTANCE = new AtomicLong();
    /**
     * Three bitmaps let one stay in front while another ages; with a reuse age of 2, at
     * drawSequence 9 a bitmap last drawn at 7 may be overwritten because 9 - 7 = 2.
     */
    private static final int BITMAP_BUFFER_COUNT = 3;
    // Number of draws that must pass after a bitmap was presented before
    // setPixels() may overwrite it.
    private static final long BITMAP_REUSE_DRAW_AGE = 2L;

    /**
     * The default 160x144 size gives 23040-pixel staging buffers.
     */
    public GameBoyDisplayView(Context context) {
        super(context);
        pendingPixels = new int[sourceWidth * sourceHeight];
        uploadPixels = new int[sourceWidth * sourceHeight];
        pendingWidth = sourceWidth;
        pendingHeight = sourceHeight;
        // Long.MIN_VALUE sentinels mean no revision has been staged, accepted, awaited or uploaded
        // yet.
        pendingFrameRevision = Long.MIN_VALUE;
        lastAcceptedFrameRevision = Long.MIN_VALUE;
        awaitedDrawRevision = Long.MIN_VALUE;
        lastFrameRevision = Long.MIN_VALUE;
        // Created at the same size as sourceWidth and sourceHeight, so a first upload of 160x144
        // keeps these bitmaps.
        frameBitmaps = createBitmapBuffers(GAME_BOY_WIDTH, GAME_BOY_HEIGHT);
        Arrays.fill(bitmapLastPresentedDraw, Long.MIN_VALUE);
        setBackgroundColor(DesignTokens.COLOR_PLAYER_SCREEN_BG);
        // Turns off the filtering requested in the Paint constructor, so upscaled pixels stay
        // sharp blocks.
        paint.setFilterBitmap(false);
    }

    /**
     * Whether the most recently presented frame has visible content.
     * Uses a small downsampled scan of the front bitmap.
     */
    synchronized boolean hasNonUniformPresentedFrame() {
        if (drawSequence == 0L || frameBitmaps == null) {
            return false;
        }
        Bitmap bitmap = frameBitmaps[frontBitmapIndex];
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // Compares a sparse grid against the top-left pixel; for 160x144 the steps are 160/64 = 2
        // and 144/48 = 3, giving 80x48 samples, and bitmaps narrower than 64 use a step of 1.
        int first = bitmap.getPixel(0, 0);
        int xStep = Math.max(1, bitmap.getWidth() / 64);
        int yStep = Math.max(1, bitmap.getHeight() / 48);
        for (int y = 0; y < bitmap.getHeight(); y += yStep) {
            for (int x = 0; x < bitmap.getWidth(); x += xStep) {
                if (bitmap.getPixel(x, y) != first) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Set an entire GB frame (160x144 ARGB). */
    public void setFrame(int[] argbPixels) {
        // The array must hold at least 23040 ints, or enqueueFrame rejects it; the boolean result
        // is dropped here.
        setFrame(argbPixels, GAME_BOY_WIDTH, GAME_BOY_HEIGHT);
    }

    /** Enable timestamped drawn FPS sampling without touching raw submit counters. */
    public void setFpsMeterEnabled(boolean enabled, long elapsedRealtimeNanos) {
        fpsMeter.setEnabled(enabled, elapsedRealtimeNanos);
    }

    /** Sample frames presented since the previous diagnostic tick. */
    public double drawnFps(long elapsedRealtimeNanos) {
        return fpsMeter.sample(elapsedRealtimeNanos);
    }

    /** Set an entire frame (ARGB) with explicit dimensions. */
    public void setFrame(int[] argbPixels, int width, int height) {
        // Without a revision, duplicate frames are not filtered and no acknowledgement can be
        // attached.
        setFrame(argbPixels, width, height, Long.MIN_VALUE);
    }

    /**
     * Set an ARGB frame and optionally remember the submitted frame revision.
     */
    public void setFrame(int[] argbPixels, int width, int height, long frameRevision) {
        // Rejection by enqueueFrame is silent to callers of this method.
        enqueueFrame(argbPixels, width, height, frameRevision, null);
    }

    /**
     * Queue a revisioned ARGB frame and notify the given acknowledgement once
     * a draw has presented that revision.
     */
    public boolean setFrameAwaitDraw(int[] argbPixels, int width, int height, long frameRevision,
                                     FrameDrawAck drawAck) {
        // An acknowledgement needs a real revision because onDraw matches it by revision; false
        // means the frame was rejected or its post failed.
        if (frameRevision == Long.MIN_VALUE || drawAck == null) return false;
        return enqueueFrame(argbPixels, width, height, frameRevision, drawAck);
    }

    /** Forget a draw acknowledgement after the worker stopped waiting. */
    public synchronized void cancelFrameDrawAck(long frameRevision) {
        // Clears only a wait for this same revision, so a late cancel for an older revision leaves
        // a newer wait intact; the frame may still be drawn, without a callback.
        if (awaitedDrawRevision == frameRevision) {
            awaitedDrawRevision = Long.MIN_VALUE;
            awaitedDrawAck = null;
        }
    }

    /**
     * Copies a frame into pendingPixels under the lock and returns true once it is staged. It
     * rejects the frame while a direct write holds the buffers, when its revision equals the last
     * accepted one, or while an acknowledgement is outstanding. A staged frame not yet uploaded is
     * overwritten, so bursts coalesce into the newest frame.
     */
    private boolean enqueueFrame(int[] argbPixels, int width, int height, long frameRevision,
                                 FrameDrawAck drawAck) {
        // Extra entries beyond width * height are ignored; the first width * height are read
        // row-major with a stride of width.
        if (argbPixels == null || width <= 0 || height <= 0
                || argbPixels.length < width * height) return false;

        boolean postFrame = false;
        synchronized (this) {
            // A direct writer owns the pending buffers until it finishes writing them.
            if (directFrameWriteInProgress) {
                if (RENDER_DIAGNOSTICS) skippedFrames++;
                return false;
            }
            // Never accept the same frame revision twice.
            if (frameRevision != Long.MIN_VALUE
                    && frameRevision == lastAcceptedFrameRevision) {
                if (RENDER_DIAGNOSTICS) skippedFrames++;
                return false;
            }
            // Never queue a frame behind one that is still waiting for its draw acknowledgement.
            if (awaitedDrawAck != null) {
                if (RENDER_DIAGNOSTICS) skippedFrames++;
                return false;
            }
            // Replaces both arrays when the pixel count changes, for example from 23040 to 49152
            // for 256x192; a consumer already holding the old upload array keeps reading it.
            ensurePixelBuffers(width * height);
            // A frame that replaces one still staged or still scheduled is counted as coalesced.
            boolean replacingPending = pendingFrame || frameUploadScheduled;
            System.arraycopy(argbPixels, 0, pendingPixels, 0, width * height);
            pendingWidth = width;
            pendingHeight = height;
            pendingFrameRevision = frameRevision;
            pendingFrame = true;
            // Untagged frames do not update lastAcceptedFrameRevision, so repeated untagged frames
            // are all accepted.
            if (frameRevision != Long.MIN_VALUE) {
                lastAcceptedFrameRevision = frameRevision;
            }
            if (drawAck != null) {
                awaitedDrawRevision = frameRevision;
                awaitedDrawAck = drawAck;
            }
            if (RENDER_DIAGNOSTICS) {
                receivedFrames++;
                if (replacingPending) coalescedFrames++;
            }
            // Only the first frame of a burst posts; later ones overwrite the staged pixels for
            // that post, or for the repost from onDraw, to pick up.
            if (!frameUploadScheduled) {
                frameUploadScheduled = true;
                postFrame = true;
            }
        }

        if (postFrame) {
            // Posted outside the lock so the monitor is not held while queueing.
            if (!post(this::consumePendingFrame)) {
                // Posting failed; release the frame and the upload flag so
                // the next setFrame can schedule a fresh post.
                synchronized (this) {
                    frameUploadScheduled = false;
                    pendingFrame = false;
                    // The wait is dropped only if it belongs to this frame.
                    if (awaitedDrawRevision == frameRevision) {
                        awaitedDrawRevision = Long.MIN_VALUE;
                        awaitedDrawAck = null;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Reserve the pending pixel buffer for the caller to write a frame into
     * directly. Returns null while another frame is being written, is pending,
     * or awaits its draw acknowledgement.
     */
    public int[] beginDirectFrame(int width, int height) {
        if (width <= 0 || height <= 0) return null;
        int requiredPixels = width * height;
        // Catches int overflow of the product; for example 65536 * 65536 wraps to 0.
        if (requiredPixels <= 0) return null;
        synchronized (this) {
            // Unlike enqueueFrame, a staged frame that has not been uploaded blocks reservation
            // instead of being overwritten; the caller must skip or retry.
            if (directFrameWriteInProgress || pendingFrame || awaitedDrawAck != null) return null;
            ensurePixelBuffers(requiredPixels);
            directFrameWriteInProgress = true;
            // The live staging array is returned; until submitDirectFrame or cancelDirectFrame,
            // enqueueFrame rejects every frame.
            return pendingPixels;
        }
    }

    /** Submit a frame previously written in place by beginDirectFrame(). */
    public void submitDirectFrame(int width, int height, long frameRevision) {
        boolean postFrame = false;
        synchronized (this) {
            // A submit without a matching begin is ignored.
            if (!directFrameWriteInProgress) return;
            directFrameWriteInProgress = false;
            // pendingPixels was sized for the dimensions given to beginDirectFrame, so the caller
            // must pass that same size here.
            pendingWidth = width;
            pendingHeight = height;
            pendingFrameRevision = frameRevision;
            pendingFrame = true;
            if (frameRevision != Long.MIN_VALUE) {
                lastAcceptedFrameRevision = frameRevision;
            }
            if (RENDER_DIAGNOSTICS) receivedFrames++;
            if (!frameUploadScheduled) {
                frameUploadScheduled = true;
                postFrame = true;
            }
        }
        if (postFrame) post(this::consumePendingFrame);
    }

    /** Discard an in-place frame without submitting it. */
    public void cancelDirectFrame() {
        synchronized (this) {
            // The partly written pixels stay in pendingPixels, but pendingFrame stays false so
            // they are not uploaded; the next writer overwrites them.
            directFrameWriteInProgress = false;
        }
    }

    /**
     * Compares pixel counts, not dimensions, so 160x144 and 144x160 frames share the same arrays.
     */
    private void ensurePixelBuffers(int pixelCount) {
        if (pendingPixels.length != pixelCount || uploadPixels.length != pixelCount) {
            pendingPixels = new int[pixelCount];
            uploadPixels = new int[pixelCount];
        }
    }

    /**
     * ARGB_8888 matches the int ARGB layout that setPixels copies in.
     */
    private static Bitmap[] createBitmapBuffers(int width, int height) {
        Bitmap[] buffers = new Bitmap[BITMAP_BUFFER_COUNT];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return buffers;
    }

    /**
     * Caller holds the lock. On a size change all per-bitmap bookkeeping restarts with blank
     * bitmaps, and lastFrameRevision is reset so an awaited acknowledgement matches only after the
     * next upload sets it.
     */
    private void ensureBitmapBuffersLocked(int width, int height) {
        if (width == sourceWidth && height == sourceHeight) return;
        sourceWidth = width;
        sourceHeight = height;
        frameBitmaps = createBitmapBuffers(width, height);
        Arrays.fill(bitmapLastPresentedDraw, Long.MIN_VALUE);
        Arrays.fill(bitmapUploadSequence, 0L);
        Arrays.fill(bitmapFrameHash, 0L);
        Arrays.fill(bitmapBlackPixels, 0);
        frontBitmapIndex = 0;
        uploadAwaitingDraw = false;
        lastFrameRevision = Long.MIN_VALUE;
    }

    /**
     * Returns the first non-front bitmap that has never been drawn or was drawn at least two draws
     * ago. With drawSequence 10 and front 2, bitmap 0 drawn at 9 is too young and bitmap 1 drawn
     * at 8 is returned; -1 means none qualify yet.
     */
    private int reusableBitmapIndexLocked() {
        for (int i = 0; i < frameBitmaps.length; i++) {
            if (i == frontBitmapIndex) continue;
            long lastDraw = bitmapLastPresentedDraw[i];
            if (lastDraw == Long.MIN_VALUE
                    || drawSequence - lastDraw >= BITMAP_REUSE_DRAW_AGE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the UI thread through post in three phases: claim the staged frame under the lock,
     * call setPixels outside it, then publish the bitmap under the lock.
     */
    private void consumePendingFrame() {
        final int width;
        final int height;
        final int targetIndex;
        final Bitmap targetBitmap;
        final long revision;
        final int[] framePixels;
        int[] scratch;
        synchronized (this) {
            // A post with nothing staged clears the scheduled flag so the next enqueue posts
            // again.
            if (!pendingFrame) {
                frameUploadScheduled = false;
                return;
            }
            // frameUploadScheduled stays true here because onDraw will repost while pendingFrame
            // is set.
            if (uploadAwaitingDraw) {
                // The previous upload has not been drawn yet; keep the newest
                // staged pixels until the next draw posts another upload.
                return;
            }
            width = pendingWidth;
            height = pendingHeight;
            ensureBitmapBuffersLocked(width, height);
            targetIndex = reusableBitmapIndexLocked();
            if (targetIndex < 0) {
                if (FRAME_LIFETIME_DIAGNOSTICS) {
                    Log.d(FRAME_LIFETIME_LOG_TAG, "instance=" + displayInstance
                            + " event=quarantine_wait draw=" + drawSequence
                            + " front=" + frontBitmapIndex
                            + " pending=true visibility=" + getVisibility()
                            + " window_visibility=" + getWindowVisibility()
                            + " shown=" + isShown());
                }
                // Forcing a draw advances drawSequence, which ages the bitmaps, and onDraw reposts
                // this consumer because pendingFrame is still true.
                scheduleInvalidate();
                return;
            }
            // The staged pixels become the upload source, and the old upload array becomes the
            // next staging target, so producers never write into the array that setPixels is
            // reading.
            scratch = uploadPixels;
            uploadPixels = pendingPixels;
            pendingPixels = scratch;
            framePixels = uploadPixels;
            revision = pendingFrameRevision;
            // Cleared before the upload, so a frame staged during setPixels sets it again and
            // counts as new.
            pendingFrame = false;
            targetBitmap = frameBitmaps[targetIndex];
        }

        final boolean timingEnabled = RENDER_DIAGNOSTICS || CORE_PROFILE_TIMING;
        long start = timingEnabled ? System.nanoTime() : 0L;
        // Done outside the lock; the target is not the front bitmap, and onDraw draws only the
        // front one.
        targetBitmap.setPixels(framePixels, 0, width, 0, 0, width, height);
        long frameHash = 0L;
        int blackPixels = 0;
        // Computed only for diagnostics; otherwise the hash and black count stay zero.
        if (FRAME_LIFETIME_DIAGNOSTICS) {
            // FNV-1a hash over the uploaded pixels.
            frameHash = 0xcbf29ce484222325L;
            int pixelCount = width * height;
            for (int i = 0; i < pixelCount; i++) {
                int pixel = framePixels[i];
                frameHash ^= pixel & 0xffffffffL;
                frameHash *= 0x100000001b3L;
                // A pixel counts as black when its RGB bits are zero, whatever its alpha.
                if ((pixel & 0x00ffffff) == 0) blackPixels++;
            }
        }

        synchronized (this) {
            // The front index switches only after the full upload, so a draw never shows a
            // half-written bitmap.
            frontBitmapIndex = targetIndex;
            // Holds back the next upload until a draw, so each uploaded frame is presented at
            // least once before it is replaced.
            uploadAwaitingDraw = true;
            long uploadSequence = ++nextUploadSequence;
            bitmapUploadSequence[targetIndex] = uploadSequence;
            bitmapFrameHash[targetIndex] = frameHash;
            bitmapBlackPixels[targetIndex] = blackPixels;
            // Untagged frames leave the previous tagged revision in place.
            if (revision != Long.MIN_VALUE) lastFrameRevision = revision;
            if (FRAME_LIFETIME_DIAGNOSTICS) {
                Log.d(FRAME_LIFETIME_LOG_TAG, "instance=" + displayInstance
                        + " event=upload upload=" + uploadSequence
                        + " draw=" + drawSequence
                        + " bitmap=" + targetIndex
                        + " generation=" + targetBitmap.getGenerationId()
                        + " revision=" + revision
                        + " width=" + width + " height=" + height
                        + " hash=" + Long.toUnsignedString(frameHash)
                        + " black_pixels=" + blackPixels
                        + " visibility=" + getVisibility()
                        + " window_visibility=" + getWindowVisibility()
                        + " shown=" + isShown());
            }
            if (RENDER_DIAGNOSTICS) {
                uploadedFrames++;
                long uploadDuration = System.nanoTime() - start;
                setPixelsNanos += uploadDuration;
                // The index wraps modulo 256 and the count is capped at 256, keeping only the
                // newest samples.
                setPixelsSamples[setPixelsSampleIndex++ % setPixelsSamples.length] = uploadDuration;
                setPixelsSampleCount = Math.min(setPixelsSampleCount + 1,
                        setPixelsSamples.length);
            }
            if (CORE_PROFILE_TIMING) {
                coreProfileBitmapUploads++;
                coreProfileBitmapUploadNanos += System.nanoTime() - start;
            }
        }
        // Requested after publishing, so the resulting draw sees the new front bitmap.
        scheduleInvalidate();
    }

    /** Return accumulated bitmap upload timing and clear it atomically. */
    public synchronized long[] takeCoreProfileBitmapTiming() {
        // Returns {totalNanos, uploadCount} and zeroes both under the same lock.
        long[] sample = new long[] { coreProfileBitmapUploadNanos, coreProfileBitmapUploads };
        coreProfileBitmapUploadNanos = 0L;
        coreProfileBitmapUploads = 0L;
        return sample;
    }

    /**
     * Redraws only when the mode actually changes.
     */
    public void setStretchToFill(boolean value) {
        if (stretchToFill != value) {
            stretchToFill = value;
            scheduleInvalidate();
        }
    }

    public void setIntegerScale(boolean value) {
        if (integerScale != value) {
            integerScale = value;
            scheduleInvalidate();
        }
    }

    /** Map a touch point to source frame coordinates using the current scale mode. */
    public boolean mapPointToSource(float touchX, float touchY, int[] sourcePoint) {
        // Writes the source x to sourcePoint[0] and y to sourcePoint[1]; returns false for touches
        // in the letterbox or before layout.
        if (sourcePoint == null || sourcePoint.length < 2) return false;
        // Read the source size and scale mode as one consistent state.
        final int sourceWidth;
        final int sourceHeight;
        final boolean stretchToFill;
        final boolean integerScale;
        // Read together under the lock so the mapping uses one consistent size and mode.
        synchronized (this) {
            sourceWidth = this.sourceWidth;
            sourceHeight = this.sourceHeight;
            stretchToFill = this.stretchToFill;
            integerScale = this.integerScale;
        }
        if (sourceWidth <= 0 || sourceHeight <= 0
                || getWidth() <= 0 || getHeight() <= 0) return false;

        float left;
        float top;
        float drawWidth;
        float drawHeight;
        if (stretchToFill) {
            left = 0f;
            top = 0f;
            drawWidth = getWidth();
            drawHeight = getHeight();
        } else {
            float scale = fittedScale(getWidth(), getHeight(), sourceWidth, sourceHeight, integerScale);
            int scaledWidth = Math.max(1, Math.round(sourceWidth * scale));
            int scaledHeight = Math.max(1, Math.round(sourceHeight * scale));
            // Integer division before widening matches onDraw's int offsets; with a 1080x1920
            // view, a 160x144 source and integer scaling, the scale is 6, the image is 960x864,
            // left is 60 and top is 528.
            left = (getWidth() - scaledWidth) / 2;
            top = (getHeight() - scaledHeight) / 2;
            drawWidth = scaledWidth;
            drawHeight = scaledHeight;
        }

        if (touchX < left || touchY < top || touchX >= left + drawWidth
                || touchY >= top + drawHeight) return false;
        // Continuing that example, a touch at (540, 960) gives 480 * 160 / 960 = 80 and 432 * 144
        // / 864 = 72, so the source point is (80, 72).
        float xRatio = (touchX - left) * sourceWidth / drawWidth;
        float yRatio = (touchY - top) * sourceHeight / drawHeight;
        // Clamping keeps float rounding at the far edges inside the source bounds.
        sourcePoint[0] = Math.min(sourceWidth - 1, Math.max(0, (int) xRatio));
        sourcePoint[1] = Math.min(sourceHeight - 1, Math.max(0, (int) yRatio));
        return true;
    }

    /**
     * Runs on the UI thread: advances drawSequence, stamps the front bitmap, draws it, releases
     * the upload gate, resolves the acknowledgement and reposts the consumer if a frame is staged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final boolean morePending;
        final FrameDrawAck ackToRun;
        final long ackRevisionToRun;
        synchronized (this) {
            // Cleared first so invalidates requested during or after this draw post again.
            invalidatePending = false;
            long sequence = ++drawSequence;
            int drawnBitmapIndex = frontBitmapIndex;
            // This stamp is what reusableBitmapIndexLocked ages against.
            bitmapLastPresentedDraw[drawnBitmapIndex] = sequence;
            if (RENDER_DIAGNOSTICS) drawnFrames++;
            if (stretchToFill) {
                dst.set(0, 0, getWidth(), getHeight());
                // A null source rectangle draws the whole bitmap.
                canvas.drawBitmap(frameBitmaps[drawnBitmapIndex], null, dst, paint);
            } else {
                // Fitted scaling with letterbox/pillarbox
                float s = fittedScale(getWidth(), getHeight(), sourceWidth, sourceHeight, integerScale);
                int w = Math.max(1, Math.round(sourceWidth * s));
                int h = Math.max(1, Math.round(sourceHeight * s));
                int left = (getWidth() - w) / 2;
                int top = (getHeight() - h) / 2;
                dst.set(left, top, left + w, top + h);
                canvas.drawBitmap(frameBitmaps[drawnBitmapIndex], null, dst, paint);
            }
            fpsMeter.frameDrawn(bitmapUploadSequence[drawnBitmapIndex]);
            // Lets the next upload proceed.
            uploadAwaitingDraw = false;
            morePending = pendingFrame;
            // While a frame is staged the flag stays set, and the consumer is reposted below
            // instead of enqueueFrame posting a second one.
            if (!morePending) frameUploadScheduled = false;
            if (FRAME_LIFETIME_DIAGNOSTICS) {
                Bitmap drawnBitmap = frameBitmaps[drawnBitmapIndex];
                Log.d(FRAME_LIFETIME_LOG_TAG, "instance=" + displayInstance
                        + " event=draw draw=" + sequence
                        + " upload=" + bitmapUploadSequence[drawnBitmapIndex]
                        + " bitmap=" + drawnBitmapIndex
                        + " generation=" + drawnBitmap.getGenerationId()
                        + " revision=" + lastFrameRevision
                        + " hash=" + Long.toUnsignedString(bitmapFrameHash[drawnBitmapIndex])
                        + " black_pixels=" + bitmapBlackPixels[drawnBitmapIndex]
                        + " pending=" + pendingFrame
                        + " visibility=" + getVisibility()
                        + " window_visibility=" + getWindowVisibility()
                        + " shown=" + isShown());
            }
            // Fires only once the latest uploaded revision equals the awaited one; draws that come
            // before that upload leave the wait in place.
            if (awaitedDrawAck != null && awaitedDrawRevision == lastFrameRevision) {
                ackToRun = awaitedDrawAck;
                ackRevisionToRun = awaitedDrawRevision;
                awaitedDrawAck = null;
                awaitedDrawRevision = Long.MIN_VALUE;
            } else {
                ackToRun = null;
                ackRevisionToRun = Long.MIN_VALUE;
            }
        }
        // Monotonic timestamp taken after the draw.
        if (ackToRun != null) {
            // The timestamp is taken after drawing; the callback is posted to run after onDraw
            // returns, and runs inline only if posting fails.
            long drawnAtNanos = SystemClock.elapsedRealtimeNanos();
            Runnable ackTask = () -> ackToRun.onFrameDrawn(ackRevisionToRun, drawnAtNanos);
            if (!post(ackTask)) ackTask.run();
        }
        // If the repost fails the flag is cleared so a later enqueue can post; the staged frame
        // stays staged.
        if (morePending && !post(this::consumePendingFrame)) {
            synchronized (this) {
                frameUploadScheduled = false;
            }
        }
        logRenderDiagnosticsIfNeeded();
    }

    /**
     * Many calls between draws produce one postInvalidateOnAnimation, which waits for the next
     * animation frame.
     */
    private void scheduleInvalidate() {
        synchronized (this) {
            if (invalidatePending) return;
            invalidatePending = true;
            if (RENDER_DIAGNOSTICS) postedInvalidations++;
        }
        postInvalidateOnAnimation();
    }

    /**
     * For a 160x144 source in a 1080x1920 view, the fit is min(6.75, 13.33) = 6.75, or 6 with
     * integer scaling. Below 1x, for example 0.625 in a 100x90 view, the fractional scale is kept.
     * Degenerate sizes return 1.
     */
    static float fittedScale(int viewWidth, int viewHeight,
            int sourceW, int sourceH, boolean integerScale) {
        if (viewWidth <= 0 || viewHeight <= 0 || sourceW <= 0 || sourceH <= 0) return 1.0f;
        float fit = Math.min(viewWidth / (float) sourceW, viewHeight / (float) sourceH);
        return integerScale && fit >= 1.0f ? Math.max(1.0f, (float) Math.floor(fit)) : fit;
    }

    private void logRenderDiagnosticsIfNeeded() {
        if (!RENDER_DIAGNOSTICS) return;
        long received;
        long skipped;
        long coalesced;
        long invalidations;
        long draws;
        long uploads;
        long uploadNanos;
        long[] samples;
        synchronized (this) {
            received = receivedFrames;
            // Reports only when receivedFrames sits on an exact multiple of 300 at draw time; if
            // it steps past one between draws, no report comes until the next multiple.
            if (received == 0 || received % RENDER_DIAGNOSTICS_INTERVAL != 0) return;
            skipped = skippedFrames;
            coalesced = coalescedFrames;
            invalidations = postedInvalidations;
            draws = drawnFrames;
            uploads = uploadedFrames;
            uploadNanos = setPixelsNanos;
            // Copies the samples in ring order; they are sorted below for the percentile.
            samples = Arrays.copyOf(setPixelsSamples, setPixelsSampleCount);
            receivedFrames = 0;
            skippedFrames = 0;
            coalescedFrames = 0;
            postedInvalidations = 0;
            drawnFrames = 0;
            uploadedFrames = 0;
            setPixelsNanos = 0;
            setPixelsSampleIndex = 0;
            setPixelsSampleCount = 0;
        }
        // Math.max guards against dividing by zero uploads.
        double averageUploadMs = uploadNanos / 1_000_000.0 / Math.max(1L, uploads);
        Arrays.sort(samples);
        // Nearest-rank p95; with 256 samples, ceil(243.2) - 1 picks index 243 of the sorted
        // durations.
        double p95UploadMs = samples.length == 0 ? 0.0 : samples[
                Math.min(samples.length - 1,
                        Math.max(0, (int) Math.ceil(samples.length * 0.95) - 1))] / 1_000_000.0;
        Log.d("NelkanoDisplayPerf", "frames=" + received
                + " skipped=" + skipped
                + " coalesced=" + coalesced
                + " invalidations=" + invalidations
                + " draws=" + draws
                + " uploads=" + uploads
                + " avgSetPixelsMs=" + String.format(Locale.ROOT, "%.3f", averageUploadMs)
                + " p95SetPixelsMs=" + String.format(Locale.ROOT, "%.3f", p95UploadMs));
    }
}
