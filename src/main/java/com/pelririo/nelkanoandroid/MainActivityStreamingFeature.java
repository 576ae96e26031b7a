/*
 * Runs a live stream of the player screen from the activity. It offers a dialog with start and
 * stop buttons and checks the account, the open game and audio permission before a session starts.
 * Callers pass timestamps to requestStreamingViewCapture, which throttles and posts a capture of
 * the player view into a scaled ARGB buffer handed to the streaming coordinator. When the
 * signaling URL is HTTP(S), the same frames and the audio are also sent as JSON posts on
 * background threads: compressed images, and 16 kHz mono PCM in 0.5 s chunks. That relay skips
 * unchanged frames, lowers the capture rate and tunes compression quality from upload timings.
 * Session changes reach updateStreamingUi, which refreshes the badge and dialog text and publishes
 * or closes the account-side session.
 */
package com.pelririo.nelkanoandroid;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.pelririo.nelkanoandroid.streaming.HttpPollingStreamingSignalingClient;
import com.pelririo.nelkanoandroid.streaming.StreamingConfig;
import com.pelririo.nelkanoandroid.streaming.StreamingIceConfig;
import com.pelririo.nelkanoandroid.streaming.StreamingSessionDescriptor;
import com.pelririo.nelkanoandroid.streaming.StreamingSessionState;
import com.pelririo.nelkanoandroid.streaming.StreamingSignalingClient;
import com.pelririo.nelkanoandroid.streaming.StreamingSignalingTransport;
import com.pelririo.nelkanoandroid.streaming.StreamingStats;
import com.pelririo.nelkanoandroid.streaming.WebSocketStreamingSignalingClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adds streaming behaviour on top of the emulation page; it works on streaming state held by the
 * activity and shared between the UI thread and the upload threads it starts.
 */
abstract class MainActivityStreamingFeature extends MainActivityEmulationPage {
    /**
     * Builds the streaming dialog and keeps its three text views in fields so updateStreamingUi
     * can refill them while the dialog is open.
     */
    void showStreamingDialog() {
        Dialog dialog = new Dialog(this);
        // The visible flag is set before the views exist; updateStreamingUi relies only on the
        // view fields being non-null, not on this flag.
        streamingDialogVisible = true;
        LinearLayout root = vertical();
        root.setPadding(dp(26), dp(22), dp(26), dp(22));
        root.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));
        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        View title = titleText(tr("Streaming", "Streaming"));
        top.addView(title, new LinearLayout.LayoutParams(0, dp(42), 1f));
        View close = iconButton(R.drawable.ic_close, v -> dialog.dismiss());
        top.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
        root.addView(top, new LinearLayout.LayoutParams(-1, dp(48)));
        divider(root);
        streamingDialogStateView = mutedText("");
        streamingDialogSessionView = mutedText("");
        streamingDialogStatsView = mutedText("");
        root.addView(streamingDialogStateView, new LinearLayout.LayoutParams(-1, -2));
        addVerticalGap(root, 16);
        root.addView(streamingDialogSessionView, new LinearLayout.LayoutParams(-1, -2));
        addVerticalGap(root, 16);
        root.addView(streamingDialogStatsView, new LinearLayout.LayoutParams(-1, -2));
        addVerticalGap(root, 24);
        LinearLayout actions = horizontal();
        actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(0, dp(46), 1f);
        LinearLayout.LayoutParams stopLp = new LinearLayout.LayoutParams(0, dp(46), 1f);
        stopLp.setMargins(dp(10), 0, 0, 0);
        actions.addView(pillAction(tr("Start stream", "Iniciar emision"), v -> startStreamingSession()), actionLp);
        actions.addView(pillAction(tr("Stop stream", "Detener emision"), v -> stopStreamingSession(tr("Stopped by user", "Detenida por el usuario"))), stopLp);
        root.addView(actions, new LinearLayout.LayoutParams(-1, dp(46)));
        // Fills the dialog at once from the coordinator's current state, or shows IDLE with no
        // session or stats when no coordinator exists.
        updateStreamingUi(streamingCoordinator == null ? StreamingSessionState.IDLE : streamingCoordinator.state(), streamingCoordinator == null ? null : streamingCoordinator.descriptor(), streamingCoordinator == null ? null : streamingCoordinator.stats(), null);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        dialog.setContentView(scroll);
        // The callback clears the flag and the view references, so later updateStreamingUi calls
        // skip dialog text instead of touching views of a closed dialog.
        attachGamepadDialog(dialog, scroll, () -> {
            streamingDialogVisible = false;
            streamingDialogStateView = null;
            streamingDialogSessionView = null;
            streamingDialogStatsView = null;
        });
        dialog.show();
        // The window is sized after show(), and getWindow() can return null, hence the check.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            // The size is capped at 760x520 dp but keeps a 16 dp margin on each side; on a 700 dp
            // wide screen the width becomes 668 dp.
            window.setLayout(Math.min(dp(760), screenW - dp(32)), Math.min(dp(520), screenH - dp(32)));
        }
    }

    /**
     * Checks run in a fixed order (coordinator, account, open game, audio permission), and each
     * failing check shows a status or requests permission and returns without starting.
     */
    void startStreamingSession() {
        Log.d("NelkanoWebRtc", "startStreamingSession requested");
        if (streamingCoordinator == null) {
            return;
        }
        if (!hasNelkanoAccount()) {
            showStatus(tr("Log in to your Nelkano account before streaming.", "Inicia sesion con tu cuenta Nelkano antes de emitir."));
            return;
        }
        if (activeSystem == ActiveSystem.NONE) {
            showStatus(tr("Open a game first to start streaming.", "Abre primero un juego para iniciar la emision."));
            return;
        }
        // Without RECORD_AUDIO it only sets the pending flag and launches the permission request;
        // no session starts in this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingStartStreamingAfterPermission = true;
            requestRecordAudioPermission.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        pendingStartStreamingAfterPermission = false;
        showStatus(tr("Starting streaming...", "Iniciando streaming..."));
        StreamingConfig current = streamingCoordinator.config();
        // Keeps the video settings and replaces the audio ones with the running game's audio: the
        // sample rate is at least 8000 Hz, and the channel count is clamped to 1..2, so 6 becomes
        // 2 and 0 becomes 1.
        streamingCoordinator.updateConfig(new StreamingConfig(
                current.width,
                current.height,
                current.fps,
                current.videoBitrateKbps,
                Math.max(8000, activeAudioSampleRate),
                Math.max(1, Math.min(2, activeAudioChannelCount)),
                current.stopOnBackground));
        // Resets the HTTP relay's quality, counters and audio buffer so each new session starts
        // from default settings.
        resetStreamingHttpAdaptiveState();
        // The signaling client is created on the calling thread before the background thread
        // starts.
        StreamingSignalingClient client = createStreamingSignalingClient();
        // The ICE config fetch is a blocking HTTP request with 5 s connect and 5 s read timeouts,
        // so it runs on its own thread, and coordinator.start is called from that thread once the
        // fetch succeeds or falls back.
        new Thread(() -> {
            StreamingIceConfig iceConfig = loadStreamingIceConfig();
            streamingCoordinator.start(client, iceConfig);
        }, "nelkano-stream-ice-config").start();
    }

    boolean usesHttpStreamingSignaling() {
        String url = resolveStreamingSignalingUrl();
        String normalized = String.valueOf(url == null ? "" : url).toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

    String streamingSignalingLabel() {
        return usesHttpStreamingSignaling() ? StreamingSignalingTransport.HTTP_POLLING.name() : StreamingSignalingTransport.WEBSOCKET.name();
    }

    /**
     * Closes the account-side session before stopping the coordinator; does nothing when no
     * coordinator exists.
     */
    void stopStreamingSession(String reason) {
        if (streamingCoordinator != null) {
            closeNelkanoStreamingSession();
            streamingCoordinator.stop(reason);
        }
    }

    /**
     * PREPARING, WAITING_RECEIVER, CONNECTING and CONNECTED count as running and are stopped;
     * IDLE, ERROR and FINISHED start a new session.
     */
    void toggleStreamingSession() {
        if (streamingCoordinator == null) {
            return;
        }
        StreamingSessionState state = streamingCoordinator.state();
        Log.d("NelkanoWebRtc", "toggleStreamingSession state=" + state);
        if (state == StreamingSessionState.PREPARING
                || state == StreamingSessionState.WAITING_RECEIVER
                || state == StreamingSessionState.CONNECTING
                || state == StreamingSessionState.CONNECTED) {
            stopStreamingSession(tr("Stopped by user", "Detenida por el usuario"));
        } else {
            startStreamingSession();
        }
    }

    /**
     * Swapping the capture view drops the old bitmap and zeroes the schedule, so the next request
     * captures at once into buffers of the new size.
     */
    void setStreamingCaptureView(View captureView) {
        streamingCaptureView = captureView;
        releaseStreamingCaptureBuffer();
        streamingCapturePending = false;
        nextStreamingCaptureAtNs = 0L;
        lastStreamingCaptureCompletedAtNs = 0L;
    }

    /**
     * Same reset as setStreamingCaptureView, but with no view; shouldSubmitStreamingFallbackFrame
     * then returns true in capture states.
     */
    void clearStreamingCaptureView() {
        streamingCaptureView = null;
        releaseStreamingCaptureBuffer();
        streamingCapturePending = false;
        nextStreamingCaptureAtNs = 0L;
        lastStreamingCaptureCompletedAtNs = 0L;
    }

    /**
     * Frame pacing for the display loop: 33,333,333 ns (about 30 fps) while frames are captured,
     * 100 ms (10 fps) while a session is active in any other state, and 16,666,666 ns (about 60
     * fps) with no active session.
     */
    long targetDisplayFrameNanos() {
        if (streamingCoordinator != null && streamingCoordinator.isActive()) {
            StreamingSessionState state = streamingCoordinator.state();
            if (state == StreamingSessionState.WAITING_RECEIVER
                    || state == StreamingSessionState.CONNECTING
                    || state == StreamingSessionState.CONNECTED) {
                return 33_333_333L;
            }
            return 100_000_000L;
        }
        return 16_666_666L;
    }

    /**
     * The canvas and pixel array are sized to the bitmap, so all three are dropped together; the
     * bitmap is also recycled to free its pixel memory.
     */
    void releaseStreamingCaptureBuffer() {
        streamingCapturePixels = null;
        streamingCaptureCanvas = null;
        if (streamingCaptureBitmap != null) {
            streamingCaptureBitmap.recycle();
            streamingCaptureBitmap = null;
        }
    }

    /**
     * Throttles view captures to the adaptive rate and posts at most one capture at a time.
     */
    void requestStreamingViewCapture(long nowNs) {
        if (streamingCoordinator == null || !streamingCoordinator.isActive()) {
            return;
        }
        // The pending flag stays set until captureStreamingViewFrame finishes, which keeps a
        // second capture from being queued behind the first.
        if (currentPage != UiPage.PLAYER || streamingCapturePending || !isStreamingCaptureState(streamingCoordinator.state())) {
            return;
        }
        // A timestamp of zero or below means the caller had none, so the monotonic clock is read
        // here.
        if (nowNs <= 0L) {
            nowNs = System.nanoTime();
        }
        // A next time of 0 means nothing is scheduled yet, so the first request always goes
        // through.
        if (nextStreamingCaptureAtNs != 0L && nowNs < nextStreamingCaptureAtNs) {
            return;
        }
        // The schedule moves forward even if no view is set below; at an adaptive rate of 12 fps
        // the next capture is allowed 83,333,333 ns later.
        nextStreamingCaptureAtNs = nowNs + (1_000_000_000L / streamingAdaptiveCaptureFps(streamingCoordinator.config()));
        View source = streamingCaptureView;
        if (source == null) {
            return;
        }
        // Set before posting; cleared in captureStreamingViewFrame's finally block, so an early
        // return there does not block later captures.
        streamingCapturePending = true;
        final long capturedAtNs = nowNs;
        // Posting to the view runs the draw on the view's UI thread.
        source.post(() -> captureStreamingViewFrame(source, capturedAtNs));
    }

    /**
     * Tells the caller to supply a frame from another source: true when no capture view is set,
     * when no view capture has finished yet, or when the last one is too old.
     */
    boolean shouldSubmitStreamingFallbackFrame(long nowNs) {
        if (streamingCoordinator == null || !streamingCoordinator.isActive()) {
            return false;
        }
        if (currentPage != UiPage.PLAYER || !isStreamingCaptureState(streamingCoordinator.state())) {
            return false;
        }
        if (streamingCaptureView == null) {
            return true;
        }
        long now = nowNs <= 0L ? System.nanoTime() : nowNs;
        // Fall back when the view capture has stalled for more than 750 ms
        return lastStreamingCaptureCompletedAtNs == 0L
                || now - lastStreamingCaptureCompletedAtNs > 750_000_000L;
    }

    /**
     * The three states in which frames are captured and sent; PREPARING is excluded.
     */
    boolean isStreamingCaptureState(StreamingSessionState state) {
        return state == StreamingSessionState.WAITING_RECEIVER
                || state == StreamingSessionState.CONNECTING
                || state == StreamingSessionState.CONNECTED;
    }

    /**
     * Draws the view scaled into a reused bitmap, passes the pixels to the coordinator, then
     * decides whether the HTTP relay should also send them.
     */
    void captureStreamingViewFrame(View source, long timestampNs) {
        try {
            // Repeats the page and view checks because the page or the capture view may have
            // changed between posting and running.
            if (currentPage != UiPage.PLAYER || source != streamingCaptureView) {
                return;
            }
            if (streamingCoordinator == null || !streamingCoordinator.isActive()) {
                return;
            }
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            // A view that has not been laid out yet has zero size and is skipped.
            if (sourceWidth <= 0 || sourceHeight <= 0) {
                return;
            }
            StreamingConfig config = streamingCoordinator.config();
            // Without a config the target is 640x360; Math.max keeps each side at least 1 pixel.
            int targetWidth = Math.max(1, config == null ? 640 : config.width);
            int targetHeight = Math.max(1, config == null ? 360 : config.height);
            // Buffers are reused across frames and reallocated only when the target size changes.
            if (streamingCaptureBitmap == null
                    || streamingCaptureBitmap.getWidth() != targetWidth
                    || streamingCaptureBitmap.getHeight() != targetHeight) {
                releaseStreamingCaptureBuffer();
                streamingCaptureBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                streamingCaptureCanvas = new Canvas(streamingCaptureBitmap);
                streamingCapturePixels = new int[targetWidth * targetHeight];
            }
            if (streamingCaptureBitmap == null || streamingCaptureCanvas == null || streamingCapturePixels == null) {
                return;
            }
            // Clearing first keeps transparent parts of the view from showing the previous frame.
            streamingCaptureBitmap.eraseColor(Color.TRANSPARENT);
            streamingCaptureCanvas.save();
            // Stretches the view to the target size on each axis on its own; a 1920x1080 view into
            // 640x360 scales both axes by 1/3, and differing aspect ratios are not letterboxed.
            streamingCaptureCanvas.scale((float) targetWidth / (float) sourceWidth, (float) targetHeight / (float) sourceHeight);
            source.draw(streamingCaptureCanvas);
            streamingCaptureCanvas.restore();
            // Copies the rows with a stride equal to targetWidth, so the array is laid out
            // row-major with no padding.
            streamingCaptureBitmap.getPixels(
                    streamingCapturePixels,
                    0,
                    targetWidth,
                    0,
                    0,
                    targetWidth,
                    targetHeight);
            // The coordinator gets every captured frame; the signature check below only decides
            // the HTTP upload.
            streamingCoordinator.onVideoFrame(streamingCapturePixels, targetWidth, targetHeight, timestampNs);
            streamingHttpCapturedFrames++;
            long signature = streamingFrameSignature(streamingCapturePixels, targetWidth, targetHeight);
            // Unchanged frames are counted as skipped, and their signature state also slows the
            // adaptive capture rate.
            if (shouldUploadStreamingHttpFrame(signature)) {
                submitStreamingHttpFrame(streamingCapturePixels, targetWidth, targetHeight);
            } else {
                streamingHttpSkippedFrames++;
            }
            // Records when a capture finished, which shouldSubmitStreamingFallbackFrame compares
            // with its 750 ms limit.
            lastStreamingCaptureCompletedAtNs = timestampNs > 0L ? timestampNs : System.nanoTime();
            logStreamingHttpMetricsIfNeeded();
        } finally {
            // Clears the pending flag on every path, including early returns and exceptions.
            streamingCapturePending = false;
        }
    }

    /**
     * Returns the HTTP relay's adaptive state and metric counters to their start values.
     */
    void resetStreamingHttpAdaptiveState() {
        streamingHttpLastSignature = 0L;
        streamingHttpStableFrames = 0;
        // 82 on Android 11 and later, where frames are encoded as lossy WebP, and 78 for JPEG on
        // older versions.
        streamingHttpQuality = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? 82
                : 78;
        streamingHttpLastUploadMs = 0L;
        streamingHttpMetricsStartedAtMs = 0L;
        streamingHttpCapturedFrames = 0L;
        streamingHttpSkippedFrames = 0L;
        streamingHttpUploadedFrames = 0L;
        streamingHttpFailedFrames = 0L;
        streamingHttpUploadedBytes = 0L;
        streamingHttpCompressMs = 0L;
        streamingHttpUploadMs = 0L;
        // The audio buffer is cleared under the same lock that submitStreamingHttpAudio uses to
        // write it.
        synchronized (streamingHttpAudioLock) {
            streamingHttpAudioBuffer = null;
        }
        streamingHttpAudioUploading = false;
        streamingHttpAudioUploadedChunks = 0L;
        streamingHttpAudioFailedChunks = 0L;
        streamingHttpAudioUploadedBytes = 0L;
    }

    // Lowers the capture rate when uploads are slow or the picture is static
    int streamingAdaptiveCaptureFps(StreamingConfig config) {
        // The configured rate is capped at 20 fps, with 20 when there is no config; the checks
        // below run in order, so slow uploads win over static frames.
        int targetFps = Math.min(config == null ? 20 : Math.max(1, config.fps), 20);
        if (streamingHttpLastUploadMs > 220L) {
            // Example: config 30 fps with a last upload of 250 ms gives a target of 20, then
            // max(8, min(20, 12)) = 12 fps.
            return Math.max(8, Math.min(targetFps, 12));
        }
        if (streamingHttpLastUploadMs > 140L) {
            return Math.max(10, Math.min(targetFps, 15));
        }
        if (streamingHttpStableFrames > 24) {
            return Math.max(6, Math.min(targetFps, 8));
        }
        if (streamingHttpStableFrames > 10) {
            return Math.max(8, Math.min(targetFps, 12));
        }
        // In the normal case the rate never drops below 12, so a config of 5 fps still yields 12.
        return Math.max(12, targetFps);
    }

    // FNV-1a style hash over a sparse grid of coarsened pixels
    long streamingFrameSignature(int[] pixels, int width, int height) {
        // 0 is returned for missing pixels or a bad size; shouldUploadStreamingHttpFrame always
        // uploads on 0.
        if (pixels == null || width <= 0 || height <= 0) {
            return 0L;
        }
        // Samples about a 24x14 grid starting half a step in; for 640x360 the steps are 26 and 25,
        // giving 25 columns by 14 rows, 350 samples.
        int stepX = Math.max(1, width / 24);
        int stepY = Math.max(1, height / 14);
        // Starts from the 64-bit FNV offset basis, and each sample is XORed in and then multiplied
        // by the FNV prime.
        long signature = 1469598103934665603L;
        for (int y = stepY / 2; y < height; y += stepY) {
            int row = y * width;
            for (int x = stepX / 2; x < width; x += stepX) {
                // The index is clamped to the array, so a buffer shorter than width*height cannot
                // throw.
                int index = Math.min(pixels.length - 1, row + x);
                // Keeps the top 4 bits of each RGB channel and drops alpha, so small colour noise
                // does not change the signature.
                signature ^= pixels[index] & 0x00F0F0F0;
                signature *= 1099511628211L;
            }
        }
        return signature;
    }

    /**
     * Decides whether a frame with this signature is sent; a changed signature is stored, resets
     * the stable count and is always sent.
     */
    boolean shouldUploadStreamingHttpFrame(long signature) {
        if (signature == 0L) {
            return true;
        }
        if (signature == streamingHttpLastSignature) {
            streamingHttpStableFrames++;
            // A repeated signature is sent on its 1st and 2nd repeat and then only on every 8th
            // (8, 16, 24, ...), so a static screen is still refreshed now and then.
            return streamingHttpStableFrames <= 2 || streamingHttpStableFrames % 8 == 0;
        }
        streamingHttpLastSignature = signature;
        streamingHttpStableFrames = 0;
        return true;
    }

    /**
     * Returns the current encode quality, clamped to 64..88; a value of 0 or below is replaced by
     * the platform default and stored.
     */
    int streamingHttpQuality() {
        int quality = streamingHttpQuality;
        if (quality <= 0) {
            quality = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 82 : 78;
            streamingHttpQuality = quality;
        }
        return Math.max(64, Math.min(88, quality));
    }

    /**
     * Stores the timing used by the adaptive capture rate, then lowers quality by 4 after a slow
     * or large upload and raises it by 1 after a fast, small one.
     */
    void updateStreamingHttpQuality(long uploadMs, int encodedBytes) {
        streamingHttpLastUploadMs = uploadMs;
        int current = streamingHttpQuality();
        if (uploadMs > 220L || encodedBytes > 650_000) {
            // Example: quality 82 with a 250 ms upload becomes 78; a later 80 ms, 300,000-byte
            // upload raises it to 79.
            current -= 4;
        } else if (uploadMs < 95L && encodedBytes < 420_000) {
            current += 1;
        }
        streamingHttpQuality = Math.max(64, Math.min(88, current));
    }

    /**
     * Logs averages over windows of at least 3 s and then starts a new window.
     */
    void logStreamingHttpMetricsIfNeeded() {
        long now = SystemClock.elapsedRealtime();
        // The first call only opens the window; nothing is logged.
        if (streamingHttpMetricsStartedAtMs == 0L) {
            streamingHttpMetricsStartedAtMs = now;
            return;
        }
        long elapsedMs = now - streamingHttpMetricsStartedAtMs;
        if (elapsedMs < 3000L) {
            return;
        }
        // The averages are guarded twice: Math.max keeps the divisor at 1 or more, and the
        // ternaries print 0 when nothing was uploaded.
        long uploaded = Math.max(1L, streamingHttpUploadedFrames);
        Log.d("NelkanoWebRtc", "http-fallback metrics"
                + " captured=" + streamingHttpCapturedFrames
                + " uploaded=" + streamingHttpUploadedFrames
                + " skipped=" + streamingHttpSkippedFrames
                + " failed=" + streamingHttpFailedFrames
                + " avgKb=" + (streamingHttpUploadedFrames <= 0 ? 0 : (streamingHttpUploadedBytes / uploaded / 1024L))
                + " avgCompressMs=" + (streamingHttpUploadedFrames <= 0 ? 0 : (streamingHttpCompressMs / uploaded))
                + " avgUploadMs=" + (streamingHttpUploadedFrames <= 0 ? 0 : (streamingHttpUploadMs / uploaded))
                + " audioChunks=" + streamingHttpAudioUploadedChunks
                + " audioFailed=" + streamingHttpAudioFailedChunks
                + " audioKb=" + (streamingHttpAudioUploadedBytes / 1024L)
                + " quality=" + streamingHttpQuality()
                + " stable=" + streamingHttpStableFrames);
        // Only the per-window counters reset; quality and the stable-frame count carry over.
        streamingHttpMetricsStartedAtMs = now;
        streamingHttpCapturedFrames = 0L;
        streamingHttpSkippedFrames = 0L;
        streamingHttpUploadedFrames = 0L;
        streamingHttpFailedFrames = 0L;
        streamingHttpUploadedBytes = 0L;
        streamingHttpCompressMs = 0L;
        streamingHttpUploadMs = 0L;
        streamingHttpAudioUploadedChunks = 0L;
        streamingHttpAudioFailedChunks = 0L;
        streamingHttpAudioUploadedBytes = 0L;
    }

    /**
     * Converts the game's PCM to 16 kHz mono and sends it to the server in 16000-byte chunks, one
     * upload in flight at a time.
     */
    void submitStreamingHttpAudio(byte[] pcm, int sampleRate, int channelCount) {
        // At least 2 bytes, one 16-bit sample, are required, and only the HTTP signaling path with
        // a logged-in account relays audio.
        if (pcm == null || pcm.length < 2 || !usesHttpStreamingSignaling() || !hasNelkanoAccount()) {
            return;
        }
        if (streamingCoordinator == null || !streamingCoordinator.isActive()) {
            return;
        }
        StreamingSessionDescriptor descriptor = streamingCoordinator.descriptor();
        if (descriptor == null || descriptor.sessionId == null || descriptor.sessionId.isEmpty()) {
            return;
        }
        byte[] converted = convertStreamingHttpAudio(pcm, sampleRate, channelCount);
        if (converted.length < 2) {
            return;
        }
        byte[] chunkToSend = null;
        synchronized (streamingHttpAudioLock) {
            if (streamingHttpAudioBuffer == null) {
                streamingHttpAudioBuffer = new ByteArrayOutputStream(32000);
            }
            // Over 96000 bytes (3 s of 16 kHz mono PCM16) the whole backlog is dropped rather than
            // sent late.
            if (streamingHttpAudioBuffer.size() > 96000) {
                streamingHttpAudioBuffer.reset();
            }
            streamingHttpAudioBuffer.write(converted, 0, converted.length);
            // Send 16000-byte chunks (0.5 s of 16 kHz mono PCM16), one upload at a time
            if (!streamingHttpAudioUploading && streamingHttpAudioBuffer.size() >= 16000) {
                // Example: 40000 buffered bytes send the first 16000 and put back the other 24000;
                // at most 64000 bytes are put back.
                byte[] buffered = streamingHttpAudioBuffer.toByteArray();
                chunkToSend = Arrays.copyOfRange(buffered, 0, 16000);
                streamingHttpAudioBuffer.reset();
                int remaining = buffered.length - chunkToSend.length;
                if (remaining > 0) {
                    streamingHttpAudioBuffer.write(buffered, chunkToSend.length, Math.min(remaining, 64000));
                }
                // Stays set until the upload thread's finally block clears it, so chunks only pile
                // up in the buffer during an upload.
                streamingHttpAudioUploading = true;
            }
        }
        if (chunkToSend == null) {
            return;
        }
        String sessionId = descriptor.sessionId;
        byte[] uploadBytes = chunkToSend;
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("sessionId", sessionId);
                payload.put("sampleRate", STREAMING_HTTP_AUDIO_SAMPLE_RATE);
                payload.put("channelCount", STREAMING_HTTP_AUDIO_CHANNELS);
                // Duration is samples times 1000 over the rate: 16000 bytes are 8000 samples,
                // giving 500 ms.
                payload.put("durationMs", Math.max(1, (uploadBytes.length / 2) * 1000 / STREAMING_HTTP_AUDIO_SAMPLE_RATE));
                payload.put("pcm", Base64.encodeToString(uploadBytes, Base64.NO_WRAP));
                postNelkanoStreamingJson("/api/nelkano/stream/audio", payload);
                // Counted only after postNelkanoStreamingJson returns without throwing; any
                // exception counts as a failed chunk.
                streamingHttpAudioUploadedChunks++;
                streamingHttpAudioUploadedBytes += uploadBytes.length;
            } catch (Exception error) {
                streamingHttpAudioFailedChunks++;
                Log.e("NelkanoWebRtc", "HTTP audio relay failed", error);
            } finally {
                streamingHttpAudioUploading = false;
            }
        }, "nelkano-stream-http-audio").start();
    }

    // Downmixes PCM16 to mono and resamples it to 16 kHz by nearest sample
    byte[] convertStreamingHttpAudio(byte[] pcm, int sampleRate, int channelCount) {
        // Channels are clamped to 1..2 and the input rate to at least 8000 Hz before frame counts
        // are derived.
        int channels = Math.max(1, Math.min(2, channelCount));
        int inRate = Math.max(8000, sampleRate);
        // Frames are whole 16-bit samples per channel; 4096 bytes of stereo give 1024 frames, and
        // a trailing partial frame is ignored.
        int inFrames = pcm.length / (2 * channels);
        if (inFrames <= 0) {
            return new byte[0];
        }
        // 1024 frames at 48000 Hz give 1024*16000/48000 = 341 output frames; the long math avoids
        // int overflow.
        int outFrames = Math.max(1, (int) (((long) inFrames * STREAMING_HTTP_AUDIO_SAMPLE_RATE) / inRate));
        byte[] out = new byte[outFrames * 2];
        for (int i = 0; i < outFrames; i++) {
            // Nearest-sample pick: at 48 kHz output frame i reads input frame 3i, clamped to the
            // last frame.
            int source = (int) (((long) i * inRate) / STREAMING_HTTP_AUDIO_SAMPLE_RATE);
            if (source >= inFrames) {
                source = inFrames - 1;
            }
            int offset = source * channels * 2;
            int mono = readPcm16LittleEndian(pcm, offset);
            if (channels > 1) {
                // Stereo is downmixed by averaging the first two channels of the frame.
                mono = (mono + readPcm16LittleEndian(pcm, offset + 2)) / 2;
            }
            int outOffset = i * 2;
            // Written back as little-endian 16-bit, low byte first.
            out[outOffset] = (byte) (mono & 0xff);
            out[outOffset + 1] = (byte) ((mono >> 8) & 0xff);
        }
        return out;
    }

    /**
     * Reads a signed 16-bit little-endian sample, or 0 (silence) when the two bytes are not both
     * inside the array.
     */
    int readPcm16LittleEndian(byte[] data, int offset) {
        if (offset < 0 || offset + 1 >= data.length) {
            return 0;
        }
        // The high byte keeps its sign and the low byte is masked; the short cast gives a result
        // in -32768..32767.
        return (short) ((data[offset] & 0xff) | ((data[offset + 1]) << 8));
    }

    /**
     * Encodes one frame as an image and posts it on a background thread, with one upload in flight
     * and at most one start per 50 ms, which caps uploads at 20 per second.
     */
    void submitStreamingHttpFrame(int[] pixels, int width, int height) {
        if (pixels == null || width <= 0 || height <= 0 || !usesHttpStreamingSignaling() || !hasNelkanoAccount()) {
            return;
        }
        if (streamingCoordinator == null || !streamingCoordinator.isActive()) {
            return;
        }
        StreamingSessionDescriptor descriptor = streamingCoordinator.descriptor();
        if (descriptor == null || descriptor.sessionId == null || descriptor.sessionId.isEmpty()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (streamingHttpFrameUploading || now < nextStreamingHttpFrameAtMs) {
            return;
        }
        streamingHttpFrameUploading = true;
        nextStreamingHttpFrameAtMs = now + 50L;
        // Copies the pixels because captureStreamingViewFrame reuses the same array for the next
        // capture while this upload runs.
        int[] pixelsCopy = Arrays.copyOf(pixels, Math.min(pixels.length, width * height));
        String sessionId = descriptor.sessionId;
        new Thread(() -> {
            Bitmap frame = null;
            long compressStartedMs = 0L;
            long compressedAtMs = 0L;
            long uploadedAtMs = 0L;
            int encodedBytes = 0;
            boolean uploaded = false;
            try {
                // A short copy ends the upload as a counted failure instead of building a partial
                // bitmap.
                if (pixelsCopy.length < width * height) {
                    throw new IOException("Frame incompleto");
                }
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.setPixels(pixelsCopy, 0, width, 0, 0, width, height);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Lossy WebP on Android 11 and later, JPEG before, with the mime string chosen by
                // the same check.
                Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? Bitmap.CompressFormat.WEBP_LOSSY
                        : Bitmap.CompressFormat.JPEG;
                String mime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "image/webp" : "image/jpeg";
                int quality = streamingHttpQuality();
                compressStartedMs = SystemClock.elapsedRealtime();
                if (!frame.compress(format, quality, output)) {
                    throw new IOException("No se pudo comprimir el frame");
                }
                compressedAtMs = SystemClock.elapsedRealtime();
                byte[] bytes = output.toByteArray();
                encodedBytes = bytes.length;
                JSONObject payload = new JSONObject();
                payload.put("sessionId", sessionId);
                payload.put("width", width);
                payload.put("height", height);
                payload.put("mime", mime);
                payload.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
                long uploadStartedMs = SystemClock.elapsedRealtime();
                postNelkanoStreamingJson("/api/nelkano/stream/frame", payload);
                uploadedAtMs = SystemClock.elapsedRealtime();
                uploaded = true;
                streamingHttpUploadedFrames++;
                streamingHttpUploadedBytes += encodedBytes;
                streamingHttpCompressMs += Math.max(0L, compressedAtMs - compressStartedMs);
                streamingHttpUploadMs += Math.max(0L, uploadedAtMs - uploadStartedMs);
                // The quality adapter gets the compress-plus-upload time, not the upload time
                // alone.
                updateStreamingHttpQuality(Math.max(0L, uploadedAtMs - compressStartedMs), encodedBytes);
            } catch (Exception error) {
                streamingHttpFailedFrames++;
                Log.e("NelkanoWebRtc", "HTTP frame relay failed", error);
            } finally {
                // A failure after compression began still reports the elapsed time, so slow
                // failures lower quality; encodedBytes stays 0 if compression itself failed.
                if (!uploaded && compressStartedMs > 0L) {
                    long doneAtMs = SystemClock.elapsedRealtime();
                    updateStreamingHttpQuality(Math.max(0L, doneAtMs - compressStartedMs), encodedBytes);
                }
                if (frame != null) {
                    frame.recycle();
                }
                // Cleared last so the next frame can start an upload only after this bitmap is
                // recycled.
                streamingHttpFrameUploading = false;
            }
        }, "nelkano-stream-http-frame").start();
    }

    /**
     * Applies a coordinator state change: it may expire the login, updates the badge, publishes or
     * closes the account-side session, and refreshes the dialog when it is open.
     */
    void updateStreamingUi(StreamingSessionState state, StreamingSessionDescriptor descriptor, StreamingStats stats, String error) {
        // An ERROR whose message the auth check matches also ends the account session.
        if (state == StreamingSessionState.ERROR && isNelkanoAuthFailure(error)) {
            expireNelkanoSessionFromStreaming();
        }
        refreshStreamingBadge();
        // Publishing happens only with WebSocket signaling and in one of the three capture states;
        // ERROR or FINISHED with a descriptor closes the session whatever the transport.
        if (!usesHttpStreamingSignaling() && descriptor != null
                && (state == StreamingSessionState.WAITING_RECEIVER
                || state == StreamingSessionState.CONNECTING
                || state == StreamingSessionState.CONNECTED)) {
            publishNelkanoStreamingSession(descriptor);
        } else if (descriptor != null
                && (state == StreamingSessionState.ERROR
                || state == StreamingSessionState.FINISHED)) {
            closeNelkanoStreamingSession();
        }
        // The dialog views are null when the dialog is closed, so each block updates only open
        // views.
        if (streamingDialogStateView != null) {
            String text = tr("State: ", "Estado: ") + streamingLongLabel(state);
            if (error != null && !error.trim().isEmpty()) {
                text += "\n" + error.trim();
            }
            streamingDialogStateView.setText(text);
        }
        if (streamingDialogSessionView != null) {
            if (descriptor == null) {
                streamingDialogSessionView.setText(tr("Session: not started", "Sesion: no iniciada"));
            } else {
                streamingDialogSessionView.setText(tr(
                        "Web session ready. Open Streaming on streamhub.example with this same account.",
                        "Sesion web lista. Abre Streaming en streamhub.example con esta misma cuenta."));
            }
        }
        if (streamingDialogStatsView != null) {
            // Callers may pass null stats; the coordinator's current stats are used instead.
            StreamingStats current = stats == null && streamingCoordinator != null ? streamingCoordinator.stats() : stats;
            if (current != null) {
                streamingDialogStatsView.setText(tr("Video", "Video") + ": " + current.configuredWidth + "x" + current.configuredHeight
                        + " @" + current.configuredFps + " FPS"
                        + "\nAudio: " + current.configuredAudioSampleRateHz + " Hz / " + current.configuredAudioChannelCount + " ch"
                        + "\nBitrate: " + current.configuredVideoBitrateKbps + " kbps"
                        + "\nFrames: " + current.submittedVideoFrames + " / drop " + current.droppedVideoFrames
                        + "\nAudio buffers: " + current.submittedAudioBuffers
                        + "\nAudio bytes: " + current.audioBytes
                        + "\nLast video ts: " + current.lastVideoTimestampNs
                        + "\nLast audio ts: " + current.lastAudioTimestampNs
                        + "\nAudio queue delay: " + current.lastAudioQueueDelayMs + " ms"
                        + "\nSignaling: " + streamingSignalingLabel()
                        + "\nPeerConnection: " + current.connectionState);
            }
        }
    }

    /**
     * CONNECTED shows in the success colour, ERROR in the error colour, and every other state in
     * the primary colour.
     */
    void refreshStreamingBadge() {
        if (streamingStatusBadge == null || streamingCoordinator == null) {
            return;
        }
        StreamingSessionState state = streamingCoordinator.state();
        streamingStatusBadge.setText(streamingShortLabel(state));
        streamingStatusBadge.setTextColor(
                state == StreamingSessionState.CONNECTED ? DesignTokens.COLOR_SUCCESS :
                        state == StreamingSessionState.ERROR ? DesignTokens.COLOR_ERROR :
                                DesignTokens.COLOR_PRIMARY);
    }

    /**
     * Null and IDLE both map to IDLE.
     */
    String streamingShortLabel(StreamingSessionState state) {
        if (state == null) {
            return "IDLE";
        }
        switch (state) {
            case PREPARING:
                return "PREP";
            case WAITING_RECEIVER:
                return "WAIT";
            case CONNECTING:
                return "LINK";
            case CONNECTED:
                return "LIVE";
            case ERROR:
                return "ERR";
            case FINISHED:
                return "END";
            case IDLE:
            default:
                return "IDLE";
        }
    }

    String streamingLongLabel(StreamingSessionState state) {
        if (state == null) {
            return tr("Idle", "Idle");
        }
        switch (state) {
            case PREPARING:
                return tr("Preparing stream", "Preparando emision");
            case WAITING_RECEIVER:
                return tr("Waiting receiver", "Esperando receptor");
            case CONNECTING:
                return tr("Connecting", "Conectando");
            case CONNECTED:
                return tr("Connected", "Conectado");
            case ERROR:
                return tr("Error", "Error");
            case FINISHED:
                return tr("Finished", "Finalizado");
            case IDLE:
            default:
                return tr("Idle", "Idle");
        }
    }

    /**
     * HTTP(S) URLs get a polling client with the account token and a device description; any other
     * scheme gets a WebSocket client.
     */
    StreamingSignalingClient createStreamingSignalingClient() {
        String url = resolveStreamingSignalingUrl();
        String normalized = url.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            // Failures while filling the device JSON are ignored, so the polling client may get a
            // partly filled object.
            JSONObject desktop = new JSONObject();
            try {
                desktop.put("id", androidDeviceId());
                desktop.put("platform", "android");
                desktop.put("name", Build.MODEL == null ? "Android" : Build.MODEL);
            } catch (Exception ignored) {
            }
            return new HttpPollingStreamingSignalingClient(url, nelkanoToken, desktop);
        }
        return new WebSocketStreamingSignalingClient(url);
    }

    /**
     * Fetches ICE servers from the API and returns the build's ICE config on any failure, so it
     * never throws.
     */
    StreamingIceConfig loadStreamingIceConfig() {
        String base = normalizeNelkanoApiBase(nelkanoApiBase);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + "/api/nelkano/stream/ice-config");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", "application/json");
            // The bearer header is sent only when the token is not blank.
            if (nelkanoToken != null && !nelkanoToken.trim().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + nelkanoToken);
            }
            int status = connection.getResponseCode();
            // On a non-2xx status the error stream is read, so the exception message below
            // includes the server's reply.
            String body = readAllText(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + body);
            }
            StreamingIceConfig config = StreamingIceConfig.fromEndpointJson(new JSONObject(body));
            Log.d("NelkanoWebRtc", "ice-config loaded " + config.summary());
            return config;
        } catch (Exception error) {
            Log.e("NelkanoWebRtc", "ice-config fetch failed; using build config", error);
            return StreamingIceConfig.fromBuildConfig();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end in 4096-byte blocks and decodes it as UTF-8; a null stream
     * yields an empty string.
     */
    String readAllText(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                break;
            }
            value.write(buffer, 0, read);
        }
        return value.toString(StandardCharsets.UTF_8.name());
    }

}
