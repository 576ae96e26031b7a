/*
 * Collects quality diagnostics for one emulation session at a time and writes them to disk as a
 * JSON summary plus a WAV clip of recent audio. start() resets all counters and opens a session;
 * until it is called, and whenever the instance is disabled, every callback returns without
 * recording. The callbacks feed frame timing and sampled frame content, fps windows, 16-bit PCM
 * audio and input presses into running totals. writeSnapshot() turns those totals into metrics,
 * classifies them with classifySignals, and writes the files under a per-session directory. Every
 * instance method that reads or changes session state is synchronized, so callbacks from different
 * threads do not interleave.
 */
package com.pelririo.nelkanoandroid;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds mutable per-session state, so one instance tracks one session at a time.
 */
final class CommercialProbeDiagnostics {
    /**
     * Name of the folder under the caller's root directory that holds one subfolder per session.
     */
    static final String SNAPSHOT_DIRECTORY = "commercial-probe";
    /**
     * Frame content is analyzed at most once per 500 ms; at 60 fps that is roughly one frame in
     * thirty.
     */
    static final long VIDEO_SAMPLE_INTERVAL_NS = 500_000_000L;

    /**
     * After 8192 stored work samples, the percentile only sees the first 8192, while the total and
     * the maximum keep counting every frame.
     */
    private static final int MAX_FRAME_WORK_SAMPLES = 8192;
    /**
     * 576,000 bytes; once full, new PCM bytes overwrite the oldest. For example, at 48000 Hz, 2
     * channels and 16-bit samples, this holds 3 seconds.
     */
    private static final int AUDIO_RING_CAPACITY = 48_000 * 2 * 6;

    /**
     * Fixed at construction; when false, isActive() is always false, so callbacks do nothing and
     * writeSnapshot throws.
     */
    private final boolean enabled;
    private final long[] frameWorkSamples = new long[MAX_FRAME_WORK_SAMPLES];
    private final byte[] audioRing = new byte[AUDIO_RING_CAPACITY];

    /**
     * Doubles as the active flag, because isActive() checks that it is non-empty.
     */
    private String sessionId = "";
    private String requestedSystem = "";
    private String selector = "";
    private String resolvedName = "";
    private String resolvedIdentity = "";
    private String resolvedSystem = "";
    private String runtimeFailure = "";
    private long startedAtMs;
    private long startedAtNs;
    private long lastVideoSampleNs;
    /**
     * Set to the session start, so the static duration counts from the start until the first
     * change is seen.
     */
    private long lastVideoChangeNs;
    /**
     * Zero means no invalid-frame streak is open.
     */
    private long invalidStreakStartedNs;
    private long maxInvalidStreakNs;
    private long frameCount;
    private int sampledFrames;
    private int validFrames;
    private int changedFrames;
    private int frameWidth;
    private int frameHeight;
    private int maxColorBuckets;
    private int maxLuminanceRange;
    /**
     * Zero means no valid frame yet, so the first valid frame is never counted as a change.
     */
    private long lastFingerprint;
    private long firstFrameAtMs;
    private long lastFrameAtMs;
    private int frameWorkSampleCount;
    private long frameWorkTotalNs;
    private long frameWorkMaxNs;
    private long targetFrameNs;
    private int fpsWindowCount;
    private double fpsTotal;
    private double fpsMinimum;
    /**
     * Run lengths of consecutive fps windows below 54 and below 48, each with its longest run so
     * far.
     */
    private int consecutiveBelow54;
    private int maxConsecutiveBelow54;
    private int consecutiveBelow48;
    private int maxConsecutiveBelow48;
    private long audioBytes;
    private long audioSamples;
    private long audioNonZeroSamples;
    private long audioClippedSamples;
    private double audioSquareSum;
    private double audioSignedSum;
    private int audioPeak;
    /**
     * Zero runs are counted in individual channel samples, not in frames.
     */
    private long currentZeroSamples;
    private long longestZeroSamples;
    private int audioSampleRate;
    private int audioChannels;
    /**
     * -1 until the caller reports a non-negative counter; the first report becomes the baseline.
     */
    private int audioUnderrunBaseline = -1;
    private int audioUnderrunLatest = -1;
    /**
     * Position is the next write index; size is the number of filled bytes, capped at the ring
     * length.
     */
    private int audioRingPosition;
    private int audioRingSize;
    private int inputPresses;
    /**
     * One bit per button index from 0 to 30.
     */
    private int inputButtonMask;

    CommercialProbeDiagnostics(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A null or blank id leaves state unchanged; otherwise reset() discards any previous session
     * first. The wall clock is kept for reporting, and nanoTime for durations.
     */
    synchronized void start(String sessionId, String requestedSystem, String selector) {
        if (!enabled || sessionId == null || sessionId.trim().isEmpty()) return;
        reset();
        this.sessionId = safeFileName(sessionId);
        this.requestedSystem = requestedSystem == null ? "" : requestedSystem.trim();
        this.selector = selector == null ? "" : selector.trim();
        startedAtMs = System.currentTimeMillis();
        startedAtNs = System.nanoTime();
        lastVideoChangeNs = startedAtNs;
    }

    synchronized boolean isActive() {
        return enabled && !sessionId.isEmpty();
    }

    synchronized String sessionId() {
        return sessionId;
    }

    /**
     * Nulls become empty strings; values are stored untrimmed.
     */
    synchronized void onLaunchResolved(String name, String identity, String system) {
        if (!isActive()) return;
        this.resolvedName = name == null ? "" : name;
        this.resolvedIdentity = identity == null ? "" : identity;
        this.resolvedSystem = system == null ? "" : system;
    }

    /**
     * Keeps only the latest failure. A null message still yields text, because string
     * concatenation renders null as "null".
     */
    synchronized void onRuntimeFailure(Throwable error) {
        if (!isActive()) return;
        String message = error == null
                ? "unknown runtime failure"
                : error.getClass().getSimpleName() + ": " + error.getMessage();
        // Truncated to 500 characters so a long message cannot bloat the snapshot.
        runtimeFailure = message.length() > 500 ? message.substring(0, 500) : message;
    }

    /**
     * Frames from a system other than the requested one are ignored entirely. Timing is recorded
     * for every accepted frame, while content analysis is throttled.
     */
    synchronized void onFrame(String actualSystem, int[] argb, int width, int height, long workNs,
                              long targetFrameNs) {
        if (!isActive() || !matchesRequestedSystem(actualSystem)) return;
        frameCount++;
        // Clamped to at least 1 ns, so the targetFps division in the snapshot never divides by
        // zero.
        this.targetFrameNs = Math.max(1L, targetFrameNs);
        // A negative work time is skipped here, but the frame is still counted in frameCount,
        // which divides the total in the snapshot's average.
        if (workNs >= 0L) {
            frameWorkTotalNs += workNs;
            frameWorkMaxNs = Math.max(frameWorkMaxNs, workNs);
            if (frameWorkSampleCount < frameWorkSamples.length) {
                frameWorkSamples[frameWorkSampleCount++] = workNs;
            }
        }

        long now = System.nanoTime();
        // A missing or empty image does not advance lastVideoSampleNs, so the next good frame can
        // be sampled right away.
        if (argb == null || width <= 0 || height <= 0 || now - lastVideoSampleNs < VIDEO_SAMPLE_INTERVAL_NS) return;
        lastVideoSampleNs = now;
        FrameAnalysis frame = analyzeFrame(argb, width, height);
        sampledFrames++;
        frameWidth = width;
        frameHeight = height;
        maxColorBuckets = Math.max(maxColorBuckets, frame.colorBuckets);
        maxLuminanceRange = Math.max(maxLuminanceRange, frame.luminanceRange);
        long wallNow = System.currentTimeMillis();
        lastFrameAtMs = wallNow;
        if (firstFrameAtMs == 0L) firstFrameAtMs = wallNow;
        // A valid sample closes any open invalid streak and records its length. A change is
        // counted only when an earlier fingerprint exists and differs.
        if (frame.valid) {
            validFrames++;
            if (invalidStreakStartedNs != 0L) {
                maxInvalidStreakNs = Math.max(maxInvalidStreakNs, now - invalidStreakStartedNs);
                invalidStreakStartedNs = 0L;
            }
            if (lastFingerprint != 0L && lastFingerprint != frame.fingerprint) {
                changedFrames++;
                lastVideoChangeNs = now;
            }
            lastFingerprint = frame.fingerprint;
        } else if (invalidStreakStartedNs == 0L) {
            invalidStreakStartedNs = now;
        }
    }

    /**
     * NaN, infinite and negative values are rejected. Example: windows of 50, 52 and 58 give
     * below-54 runs of 1, 2 and 0, so the maximum is 2.
     */
    synchronized void onFpsWindow(double fps) {
        if (!isActive() || !Double.isFinite(fps) || fps < 0d) return;
        fpsWindowCount++;
        fpsTotal += fps;
        // The first window seeds the minimum, because fpsMinimum starts at 0.
        fpsMinimum = fpsWindowCount == 1 ? fps : Math.min(fpsMinimum, fps);
        consecutiveBelow54 = fps < 54d ? consecutiveBelow54 + 1 : 0;
        maxConsecutiveBelow54 = Math.max(maxConsecutiveBelow54, consecutiveBelow54);
        consecutiveBelow48 = fps < 48d ? consecutiveBelow48 + 1 : 0;
        maxConsecutiveBelow48 = Math.max(maxConsecutiveBelow48, consecutiveBelow48);
    }

    /**
     * Treats pcm as interleaved 16-bit little-endian samples. Rate and channel count are replaced
     * on every call by the latest values, clamped to at least 1. An odd trailing byte is counted
     * in audioBytes and stored in the ring but never analyzed.
     */
    synchronized void onAudio(byte[] pcm, int sampleRate, int channels, int underruns) {
        if (!isActive() || pcm == null || pcm.length < 2) return;
        audioSampleRate = Math.max(1, sampleRate);
        audioChannels = Math.max(1, channels);
        audioBytes += pcm.length;
        // Underruns are read as a growing counter: a first report of 5 and a later one of 9 give 4
        // in the snapshot.
        if (underruns >= 0) {
            if (audioUnderrunBaseline < 0) audioUnderrunBaseline = underruns;
            audioUnderrunLatest = Math.max(audioUnderrunLatest, underruns);
        }
        // 16-bit little-endian PCM samples
        for (int index = 0; index + 1 < pcm.length; index += 2) {
            // The low byte is masked; the high byte keeps its sign, so bytes 0x00 and 0x80 decode
            // to -32768.
            short sample = (short) ((pcm[index] & 0xFF) | (pcm[index + 1] << 8));
            // The short is widened to int before abs(), so -32768 gives 32768 rather than
            // overflowing.
            int magnitude = Math.abs(sample);
            audioSamples++;
            if (sample == 0) {
                currentZeroSamples++;
            } else {
                audioNonZeroSamples++;
                // A nonzero sample closes the current zero run. A run still open at snapshot time
                // is closed there.
                longestZeroSamples = Math.max(longestZeroSamples, currentZeroSamples);
                currentZeroSamples = 0L;
            }
            // Magnitudes of 32760 and above count as clipped.
            if (magnitude >= Short.MAX_VALUE - 7) audioClippedSamples++;
            audioPeak = Math.max(audioPeak, magnitude);
            audioSquareSum += (double) sample * sample;
            audioSignedSum += sample;
        }
        appendAudioRing(pcm);
    }

    synchronized void onInputPress(int button) {
        if (!isActive() || button < 0) return;
        inputPresses++;
        // Buttons 31 and above are counted as presses but get no mask bit.
        if (button < Integer.SIZE - 1) inputButtonMask |= 1 << button;
    }

    /**
     * Throws when no session is active. It may be called repeatedly; each call overwrites the
     * files in the session directory.
     */
    synchronized File writeSnapshot(File rootDirectory, String actualSystem, String resolvedName,
                                    String resolvedIdentity, String page, boolean fullscreen,
                                    boolean alive, boolean running) throws IOException {
        if (!isActive()) throw new IOException("commercial probe session is not active");
        long nowNs = System.nanoTime();
        // An open invalid streak is measured up to now but left open, so a later snapshot measures
        // it again from the same start.
        if (invalidStreakStartedNs != 0L) {
            maxInvalidStreakNs = Math.max(maxInvalidStreakNs, nowNs - invalidStreakStartedNs);
        }
        longestZeroSamples = Math.max(longestZeroSamples, currentZeroSamples);

        String snapshotSystem = actualSystem == null ? "" : actualSystem;
        // A null argument falls back to the value stored by onLaunchResolved. A null actualSystem
        // becomes empty, which counts as a mismatch when a system was requested.
        String snapshotName = resolvedName == null ? this.resolvedName : resolvedName;
        String snapshotIdentity = resolvedIdentity == null ? this.resolvedIdentity : resolvedIdentity;
        long elapsedMs = Math.max(0L, (nowNs - startedAtNs) / 1_000_000L);
        double fpsAverage = fpsWindowCount == 0 ? 0d : fpsTotal / fpsWindowCount;
        double rmsDb = audioRmsDb();
        double clipRatio = ratio(audioClippedSamples, audioSamples);
        // Mean signed sample over full scale: a mean of 3277 gives 0.1.
        double dcRatio = audioSamples == 0L ? 0d : Math.abs(audioSignedSum / audioSamples) / 32768d;
        // Stays 0 until at least one non-negative underrun count has been reported.
        int audioUnderruns = audioUnderrunBaseline < 0 || audioUnderrunLatest < 0
                ? 0
                : Math.max(0, audioUnderrunLatest - audioUnderrunBaseline);
        // Unlike frame filtering, a system mismatch here turns into a failure reason instead of
        // being ignored.
        boolean systemMismatch = !requestedSystem.isEmpty()
                && !requestedSystem.equalsIgnoreCase(snapshotSystem);
        Assessment assessment = classifySignals(!runtimeFailure.isEmpty(), systemMismatch, alive, running,
                elapsedMs, validFrames, changedFrames, fpsAverage, maxConsecutiveBelow54,
                maxConsecutiveBelow48, audioSamples, rmsDb, clipRatio, dcRatio, audioUnderruns);

        JSONObject root = new JSONObject();
        String json;
        // JSON errors are wrapped as IOException, so callers handle a single exception type.
        try {
            root.put("schemaVersion", 1);
            root.put("sessionId", sessionId);
            root.put("requestedSystem", requestedSystem);
            root.put("selector", selector);
            root.put("resolvedSystem", resolvedSystem);
            root.put("resolvedName", snapshotName);
            root.put("resolvedIdentity", snapshotIdentity);
            root.put("actualSystem", snapshotSystem);
            root.put("page", page == null ? "" : page);
            root.put("fullscreen", fullscreen);
            root.put("alive", alive);
            root.put("running", running);
            root.put("runtimeFailure", runtimeFailure);
            root.put("startedAtMs", startedAtMs);
            root.put("elapsedMs", elapsedMs);
            root.put("inputPresses", inputPresses);
            root.put("inputButtonMask", inputButtonMask);
            root.put("internalVerdict", assessment.verdict);
            root.put("internalReasons", new JSONArray(assessment.reasons));

            JSONObject video = new JSONObject();
            video.put("frameCount", frameCount);
            video.put("sampledFrames", sampledFrames);
            video.put("validFrames", validFrames);
            video.put("changedFrames", changedFrames);
            video.put("width", frameWidth);
            video.put("height", frameHeight);
            video.put("maxColorBuckets", maxColorBuckets);
            video.put("maxLuminanceRange", maxLuminanceRange);
            video.put("firstFrameAtMs", firstFrameAtMs);
            video.put("lastFrameAtMs", lastFrameAtMs);
            video.put("maxInvalidStreakMs", maxInvalidStreakNs / 1_000_000L);
            // Time since the last fingerprint change, or since the start if no change was seen.
            video.put("staticSinceLastChangeMs", Math.max(0L, (nowNs - lastVideoChangeNs) / 1_000_000L));
            root.put("video", video);

            JSONObject performance = new JSONObject();
            // Not rounded; for example, a target of 16,666,667 ns gives about 60.0.
            performance.put("targetFps", targetFrameNs <= 0L ? 0d : 1_000_000_000d / targetFrameNs);
            performance.put("fpsWindows", fpsWindowCount);
            performance.put("fpsAverage", round(fpsAverage));
            performance.put("fpsMinimum", round(fpsMinimum));
            performance.put("maxConsecutiveBelow54", maxConsecutiveBelow54);
            performance.put("maxConsecutiveBelow48", maxConsecutiveBelow48);
            performance.put("workMsAverage", round(frameCount == 0L ? 0d : frameWorkTotalNs / (double) frameCount / 1_000_000d));
            // 95th percentile of the stored work samples, in milliseconds.
            performance.put("", round(frameWorkPercentile(0.95d) / 1_000_000d));
            performance.put("workMsMaximum", round(frameWorkMaxNs / 1_000_000d));
            root.put("performance", performance);

            JSONObject audio = new JSONObject();
            audio.put("bytes", audioBytes);
            audio.put("samples", audioSamples);
            audio.put("sampleRate", audioSampleRate);
            audio.put("channels", audioChannels);
            audio.put("nonZeroRatio", round(ratio(audioNonZeroSamples, audioSamples)));
            audio.put("", round(rmsDb));
            audio.put("peak", audioPeak);
            audio.put("clippingRatio", round(clipRatio));
            audio.put("dcRatio", round(dcRatio));
            // Uses longestZeroSamples after the open run was folded in above.
            audio.put("longestSilenceMs", longestAudioSilenceMs());
            audio.put("underruns", audioUnderruns);
            root.put("audio", audio);
            json = root.toString(2);
        } catch (Exception error) {
            throw new IOException("could not build commercial probe snapshot", error);
        }

        // The layout is root/commercial-probe/sessionId, where sessionId has already been
        // sanitized by start().
        File sessionDirectory = new File(new File(rootDirectory, SNAPSHOT_DIRECTORY), sessionId);
        if (!sessionDirectory.isDirectory() && !sessionDirectory.mkdirs()) {
            throw new IOException("could not create commercial probe snapshot directory");
        }
        File destination = new File(sessionDirectory, "summary.json");
        File temporary = new File(sessionDirectory, "summary.json.tmp");
        // Written to a temporary file and synced first, so readers see either the old summary or
        // the complete new one.
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        try {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Written after the summary, so if this fails the new summary.json is already in place.
        writeAudioWave(new File(sessionDirectory, "audio.wav"));
        return destination;
    }

    // Samples a 30x20 grid: counts 3-bit-per-channel color buckets, luminance range and an FNV-1a fingerprint.
    static FrameAnalysis analyzeFrame(int[] argb, int width, int height) {
        // A buffer shorter than width times height returns an invalid result instead of indexing
        // out of bounds.
        if (argb == null || width <= 0 || height <= 0 || argb.length < width * height) {
            return new FrameAnalysis(false, 0L, 0, 0);
        }
        boolean[] buckets = new boolean[512];
        int bucketCount = 0;
        int min = 255;
        int max = 0;
        long fingerprint = 0xcbf29ce484222325L;
        // Images smaller than the grid use one sample per row or column.
        int columns = Math.min(30, width);
        int rows = Math.min(20, height);
        for (int row = 0; row < rows; row++) {
            // Each sample sits at the centre of its grid cell: for a height of 240 and 20 rows,
            // row 0 reads y=6 and row 1 reads y=18.
            int y = Math.min(height - 1, (int) ((row * (long) height + height / 2L) / rows));
            for (int column = 0; column < columns; column++) {
                int x = Math.min(width - 1, (int) ((column * (long) width + width / 2L) / columns));
                int color = argb[y * width + x];
                int red = (color >>> 16) & 0xFF;
                int green = (color >>> 8) & 0xFF;
                int blue = color & 0xFF;
                // Keeps the top 3 bits of each channel, forming a 9-bit index into the 512
                // buckets.
                int bucket = ((red >>> 5) << 6) | ((green >>> 5) << 3) | (blue >>> 5);
                if (!buckets[bucket]) {
                    buckets[bucket] = true;
                    bucketCount++;
                }
                // The integer weights sum to 256, so the shift yields 0 to 255; they approximate
                // the Rec. 709 luma coefficients.
                int luminance = (red * 54 + green * 183 + blue * 19) >>> 8;
                min = Math.min(min, luminance);
                max = Math.max(max, luminance);
                // Hashes the full ARGB value, alpha included, so two samples match only when every
                // sampled pixel is identical.
                fingerprint = (fingerprint ^ (color & 0xFFFFFFFFL)) * 0x100000001b3L;
            }
        }
        int range = Math.max(0, max - min);
        // Solid or nearly flat frames count as invalid: at least two buckets and a luminance
        // spread of at least 4 are required.
        return new FrameAnalysis(bucketCount >= 2 && range >= 4, fingerprint, bucketCount, range);
    }

    /**
     * Failure checks run first; if any fails, the verdict is "FALLO" with only the failure
     * reasons, and warnings are never evaluated.
     */
    static Assessment classifySignals(boolean runtimeFailed, boolean systemMismatch, boolean alive,
                                      boolean running, long elapsedMs, int validFrames,
                                      int changedFrames, double fpsAverage, int maxConsecutiveBelow54,
                                      int maxConsecutiveBelow48, long audioSamples, double audioRmsDb,
                                      double clippingRatio, double dcRatio, int audioUnderruns) {
        List<String> failures = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        if (runtimeFailed) failures.add("runtime_failure");
        if (systemMismatch) failures.add("system_mismatch");
        if (!alive || !running) failures.add("runtime_not_alive");
        // Missing video counts as a failure only after 10 seconds, which gives startup time.
        if (elapsedMs >= 10_000L && validFrames == 0) failures.add("no_valid_video");
        // Ten consecutive fps windows below 48 fail the session.
        if (maxConsecutiveBelow48 >= 10) failures.add("sustained_below_48_fps");

        if (!failures.isEmpty()) return new Assessment("FALLO", failures);

        if (validFrames == 0) {
            warnings.add("video_not_observed_yet");
        } else if (changedFrames == 0) {
            warnings.add("static_video");
        }
        if (fpsAverage <= 0d) {
            warnings.add("fps_not_measured");
        } else if (fpsAverage < 57d || maxConsecutiveBelow54 >= 4) {
            warnings.add("performance_below_target");
        }
        // No samples at all, or an RMS level below -60 dBFS, counts as silence.
        if (audioSamples == 0L || audioRmsDb < -60d) warnings.add("audio_silent");
        if (clippingRatio > 0.03d) warnings.add("audio_clipping");
        if (dcRatio > 0.10d) warnings.add("audio_dc_offset");
        if (audioUnderruns > 3) warnings.add("audio_underruns");

        // With any warning, the verdict is "REVISAR" and the warnings are the reasons.
        return warnings.isEmpty() ? new Assessment("", warnings) : new Assessment("REVISAR", warnings);
    }

    private boolean matchesRequestedSystem(String actualSystem) {
        // An empty request accepts any system; otherwise a null actual system never matches.
        return requestedSystem.isEmpty() || requestedSystem.equalsIgnoreCase(actualSystem);
    }

    /**
     * When the ring is full, the oldest byte is overwritten and the size stays at capacity.
     */
    private void appendAudioRing(byte[] pcm) {
        for (byte sample : pcm) {
            audioRing[audioRingPosition] = sample;
            audioRingPosition = (audioRingPosition + 1) % audioRing.length;
            if (audioRingSize < audioRing.length) audioRingSize++;
        }
    }

    private void writeAudioWave(File destination) throws IOException {
        // Without usable audio, any audio.wav left by an earlier snapshot is removed, or scheduled
        // for removal on exit if deletion fails.
        if (audioRingSize < 2 || audioSampleRate <= 0 || audioChannels <= 0) {
            if (destination.exists() && !destination.delete()) destination.deleteOnExit();
            return;
        }
        // Rounded down to an even count so the data holds only whole 16-bit samples.
        int dataBytes = audioRingSize - (audioRingSize % 2);
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
            // 44-byte PCM WAV header followed by the ring contents in chronological order
            output.write(new byte[]{});
            // The RIFF chunk size counts the 36 header bytes after this field plus the data.
            writeInt32(output, 36 + dataBytes);
            output.write(new byte[]{});
            writeInt32(output, 16);
            writeInt16(output, 1);
            writeInt16(output, audioChannels);
            writeInt32(output, audioSampleRate);
            // Byte rate: rate times channels times 2 bytes, for example 48000 × 2 × 2 = 192000.
            writeInt32(output, audioSampleRate * audioChannels * 2);
            // Block alignment: the bytes in one frame of all channels.
            writeInt16(output, audioChannels * 2);
            writeInt16(output, 16);
            output.write(new byte[]{});
            writeInt32(output, dataBytes);
            // Index of the oldest byte: with position 50 and size 50, start is 0; with a full
            // ring, start equals the position.
            int start = (audioRingPosition - audioRingSize + audioRing.length) % audioRing.length;
            for (int index = 0; index < dataBytes; index++) {
                output.write(audioRing[(start + index) % audioRing.length]);
            }
        }
    }

    /**
     * RMS is normalized to full scale 32768 and floored at 1e-6, so the result never drops below
     * -120 dB; an RMS of 3277 gives about -20 dB.
     */
    private double audioRmsDb() {
        if (audioSamples == 0L) return -120d;
        double rms = Math.sqrt(audioSquareSum / audioSamples) / 32768d;
        return 20d * Math.log10(Math.max(0.000001d, rms));
    }

    /**
     * Zero runs are counted per channel sample, so the divisor includes channels: 96000 zero
     * samples of 48 kHz stereo give 1000 ms.
     */
    private long longestAudioSilenceMs() {
        if (audioSampleRate <= 0 || audioChannels <= 0) return 0L;
        return longestZeroSamples * 1000L / ((long) audioSampleRate * audioChannels);
    }

    /**
     * Nearest rank on a sorted copy, which leaves the stored order untouched: for 100 samples and
     * 0.95, the index is ceil(95) - 1 = 94.
     */
    private long frameWorkPercentile(double fraction) {
        if (frameWorkSampleCount == 0) return 0L;
        long[] values = Arrays.copyOf(frameWorkSamples, frameWorkSampleCount);
        Arrays.sort(values);
        int index = Math.min(values.length - 1,
                Math.max(0, (int) Math.ceil(fraction * values.length) - 1));
        return values[index];
    }

    /**
     * Ring bytes are not cleared; setting the size to zero hides them until they are overwritten.
     */
    private void reset() {
        sessionId = "";
        requestedSystem = "";
        selector = "";
        resolvedName = "";
        resolvedIdentity = "";
        resolvedSystem = "";
        runtimeFailure = "";
        startedAtMs = 0L;
        startedAtNs = 0L;
        lastVideoSampleNs = 0L;
        lastVideoChangeNs = 0L;
        invalidStreakStartedNs = 0L;
        maxInvalidStreakNs = 0L;
        frameCount = 0L;
        sampledFrames = 0;
        validFrames = 0;
        changedFrames = 0;
        frameWidth = 0;
        frameHeight = 0;
        maxColorBuckets = 0;
        maxLuminanceRange = 0;
        lastFingerprint = 0L;
        firstFrameAtMs = 0L;
        lastFrameAtMs = 0L;
        frameWorkSampleCount = 0;
        frameWorkTotalNs = 0L;
        frameWorkMaxNs = 0L;
        targetFrameNs = 0L;
        fpsWindowCount = 0;
        fpsTotal = 0d;
        fpsMinimum = 0d;
        consecutiveBelow54 = 0;
        maxConsecutiveBelow54 = 0;
        consecutiveBelow48 = 0;
        maxConsecutiveBelow48 = 0;
        audioBytes = 0L;
        audioSamples = 0L;
        audioNonZeroSamples = 0L;
        audioClippedSamples = 0L;
        audioSquareSum = 0d;
        audioSignedSum = 0d;
        audioPeak = 0;
        currentZeroSamples = 0L;
        longestZeroSamples = 0L;
        audioSampleRate = 0;
        audioChannels = 0;
        audioUnderrunBaseline = -1;
        audioUnderrunLatest = -1;
        audioRingPosition = 0;
        audioRingSize = 0;
        inputPresses = 0;
        inputButtonMask = 0;
        Arrays.fill(frameWorkSamples, 0L);
    }

    /**
     * If sanitizing leaves nothing, a fixed fallback name is used.
     */
    private static String safeFileName(String value) {
        String sanitized = value.replaceAll("", "_");
        return sanitized.isEmpty() ? "probe" : sanitized;
    }

    /**
     * An empty total gives 0 rather than NaN.
     */
    private static double ratio(long count, long total) {
        return total == 0L ? 0d : count / (double) total;
    }

    /**
     * Rounds to three decimals, for example 59.87654 becomes 59.877.
     */
    private static double round(double value) {
        return Math.round(value * 1000d) / 1000d;
    }

    /**
     * Writes the value low byte first, as WAV headers require.
     */
    private static void writeInt16(BufferedOutputStream output, int value) throws IOException {
        output.write(value & 0xFF);
        output.write((value >>> 8) & 0xFF);
    }

    private static void writeInt32(BufferedOutputStream output, int value) throws IOException {
        output.write(value & 0xFF);
        output.write((value >>> 8) & 0xFF);
        output.write((value >>> 16) & 0xFF);
        output.write((value >>> 24) & 0xFF);
    }

    /**
     * The verdict plus the reason list built by classifySignals, which is stored without copying.
     */
    static final class Assessment {
        final String verdict;
        final List<String> reasons;

        Assessment(String verdict, List<String> reasons) {
            this.verdict = verdict;
            this.reasons = reasons;
        }
    }

    /**
     * Result of analyzeFrame; onFrame keeps only the maxima of the counts and the latest
     * fingerprint.
     */
    static final class FrameAnalysis {
        final boolean valid;
        final long fingerprint;
        final int colorBuckets;
        final int luminanceRange;

        FrameAnalysis(boolean valid, long fingerprint, int colorBuckets, int luminanceRange) {
            this.valid = valid;
            this.fingerprint = fingerprint;
            this.colorBuckets = colorBuckets;
            this.luminanceRange = luminanceRange;
        }
    }
}
