/*
 * Launches and runs emulation sessions for many systems inside the main activity. Each load method
 * reads the ROM and an optional save state, builds or resets its core under coreLock, fills
 * frameBuffer with a first frame, shows the player screen and calls startLoop. startLoop runs
 * runEmulation on a worker thread, or on a single-thread executor for RPG Maker RGSS, and that
 * loop steps the active core under coreLock, drains audio, copies or presents video and paces
 * itself by nanosecond deadlines. stopLoop bumps emulationLaunchGeneration so the loop exits, then
 * saves battery data and destroys the native handles. Nintendo DS and 3DS load on background
 * threads and compare rpgMakerLaunchGeneration with the value they captured, and the DS path also
 * keeps a loading token so only the latest launch can reveal its first drawn frame.
 */
package com.pelririo.nelkanoandroid;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelririo.nelkano.module.api.EmulationFrameHub;
import com.pelririo.nelkano.module.api.EmulationScreen;
import com.pelririo.nelkano.module.api.EmulationSystem;

import core.gameboy.GameBoy;
import core.gameboy.gbc.GameBoyColor;
import core.gameboy.shared.BaseGameBoy;
import core.gameboy.shared.cartridge.Cartridge;
import core.mastersystem.common.SmsRegion;
import core.neogeopocket.NeoGeoPocket;
import core.neogeopocket.ngpc.NeoGeoPocketColor;
import core.nes.fds.FdsBios;
import core.rpgmaker.backends.rgss.runtime.RgssPerformanceSnapshot;
import core.rpgmaker.backends.rgss.runtime.RgssStartedProject;
import core.rpgmaker.backends.rgss.runtime.RgssXpPlayableScene;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

abstract class MainActivityRuntimeFeature extends MainActivityRpgMakerWebFeature {
    /**
     * Default pass period in nanoseconds, about 1/60 s. startLoop hands it, or RGSS_XP_FRAME_NANOS
     * for RPG Maker, to NesAndroidPacing.frameNanosFor for every system except Mega Drive and PS1,
     * which set their own period from the core's refresh rate at load time.
     */
    private static final long DEFAULT_EMULATION_FRAME_NANOS = 16_666_666L;
    /**
     * Guest cycles in one full GBA frame. When a linked frame reports a positive cycle count below
     * this value, runEmulation counts the frame as incomplete and may loop again at once to finish
     * it.
     */
    private static final int GBA_FRAME_CYCLES = 280_896;
    /**
     * Wall-time window of 4 ms during which runEmulation keeps looping without sleeping to finish
     * an incomplete linked GBA frame. The window opens at the first incomplete frame and closes
     * after the next normally paced pass.
     */
    private static final long GBA_LINK_CATCHUP_BUDGET_NS = 4_000_000L;
    /**
     * Slices per linked GBA frame. Eighteen slices of GBA_LINK_SLICE_CYCLES ask for 294,912
     * cycles, a little above the 280,896 of GBA_FRAME_CYCLES, so a frame can complete even if a
     * slice stops short.
     */
    private static final int GBA_LINK_SLICES_PER_FRAME = 18;
    private static final int GBA_LINK_SLICE_CYCLES = 16_384;
    private static final int MEGADRIVE_FRAME_PIXELS = 71_680;
    /**
     * Log tag for the once-per-second 3DS profile line that joins the host timing window with the
     * native performance summary.
     */
    private static final String N3DS_PERF_LOG_TAG = "Nelkano3dsPerf";
    /**
     * ARM9 clock used to turn a wall-time budget into guest cycles. At the default 16,666,666 ns
     * pass this gives 67,027,964 × 16,666,666 / 1,000,000,000, about 1,117,132 cycles per pass.
     */
    private static final long NDS_ARM9_CLOCK_HZ = 67_027_964L;
    /**
     * Guest cycles between two vblanks. Pre-roll frame checks, the pre-roll batch size, the
     * pre-roll limit and the minimum touch hold are all counted in multiples of this value.
     */
    private static final long NDS_ARM9_CYCLES_PER_VBLANK = 1_120_380L;
    /**
     * Minimum draw interval, about 1/30 s, that runEmulation uses for the DS when the loop is more
     * than one pass behind its emulation deadline, so fewer draws leave more time for emulation.
     */
    private static final long NDS_CATCHUP_DRAW_NANOS = 33_333_333L;
    /**
     * Maximum characters per logcat line when a DS freeze summary is split. A 7,100-character
     * summary becomes (7,100 + 3,499) / 3,500 = 3 parts.
     */
    private static final int NDS_FREEZE_LOG_CHUNK_BYTES = 3500;
    private static final String NDS_FREEZE_LOG_TAG = "NelkanoNdsFreeze";
    /**
     * Upper bound in nanoseconds, 20 ms, on the wall time of a single native DS step. It caps the
     * running loop's drain budget and every pre-roll batch.
     */
    private static final long NDS_MAX_NATIVE_WORK_NANOS = 20_000_000L;
    private static final String NDS_PERF_LOG_TAG = "NelkanoNdsPerf";
    /**
     * Shortest DS touch press, two vblank intervals (2 × 1,120,380 cycles) of emulated time.
     * applyQueuedNdsInput keeps a release queued until the press has lasted this long.
     */
    private static final long NDS_TOUCH_MIN_HELD_GUEST_CYCLES = 2_240_760L;
    /**
     * Cycles asked for in one pre-roll step, four vblank intervals (4 × 1,120,380), so each batch
     * can cross several frame boundaries.
     */
    private static final int NDS_VISUAL_PREROLL_BATCH_CYCLES = 4_481_520;
    /**
     * Pre-roll guest limit of 1,800 vblanks, that is 2,016,684,000 cycles past the start cycle.
     * Reaching it without a visible frame fails the DS load.
     */
    private static final long NDS_VISUAL_PREROLL_MAX_VBLANKS = 1800L;
    /**
     * Pre-roll wall-time limit of 180 seconds, checked after every batch alongside the guest
     * limit.
     */
    private static final long NDS_VISUAL_PREROLL_MAX_WALL_NANOS = 180_000_000_000L;
    private static final String NDS_VISUAL_READY_LOG_TAG = "NelkanoNdsVisualReady";
    private static final boolean RENDER_COPY_DIAGNOSTICS = false;
    private static final int RENDER_COPY_DIAGNOSTICS_INTERVAL = 300;
    /**
     * RGSS performance lines are written once every 120 counted frames, and each line reports
     * averages over those frames.
     */
    private static final int RGSS_PERF_LOG_INTERVAL = 120;
    /**
     * RPG Maker XP pass period, 25 ms or 40 passes per second. It is also the bound above which
     * one RGSS tick is counted as late in the performance window.
     */
    private static final long RGSS_XP_FRAME_NANOS = 25_000_000L;
    /**
     * Non-black pixels that both DS screens together must show before pre-roll accepts a frame as
     * visible. The max of the two numbers gives 96.
     */
    private static final int NDS_VISUAL_MIN_NONBLACK_PIXELS = Math.max(64, 96);
    /**
     * Read once at class load from Android's log level for each tag. These flags decide whether
     * the extra timing work, counters and log lines run at all.
     */
    private static final boolean NDS_PERF_LOG = Log.isLoggable("NelkanoNdsPerf", Log.DEBUG);
    private static final boolean NDS_PERF_DETAIL = Log.isLoggable("NelkanoNdsPerfDetail", Log.DEBUG);
    private static final boolean N3DS_PERF_LOG = android.util.Log.isLoggable("Nelkano3dsPerf", android.util.Log.DEBUG);
    private static final boolean RGSS_PERF_LOG = Log.isLoggable("NelkanoRGSSPerf", Log.DEBUG);
    /**
     * Counters for recordGbaFrameBufferCopySkipped, reset to zero after each log line it writes.
     */
    private long gbaFrameBufferCopiesSkipped;
    private long gbaFrameBufferPixelsSkipped;
    /**
     * Time of the last 3DS and DS profile lines, compared against the loop's nanoTime to write at
     * most one line per second. Each is reset to zero when its core loads.
     */
    private long n3dsPerfLastLogNanos;
    private long ndsPerfLastLogNanos;
    /**
     * RGSS accumulators for the current performance window. They are reset after each log line and
     * by resetRpgMakerRgssPerformanceWindow.
     */
    private long rgssPerfAudioNanos;
    private long rgssPerfFrames;
    private long rgssPerfLateFrames;
    private long rgssPerfRenderNanos;
    private long rgssPerfTickNanos;
    private final N3dsKeyboardUi n3dsKeyboardUi = new N3dsKeyboardUi();
    /**
     * Separate host timing windows for DS and 3DS. runEmulation fills one only when the matching
     * perf flag is on and that system is active.
     */
    private final HostProfileTimingWindow ndsHostProfileTiming = new HostProfileTimingWindow();
    private final HostProfileTimingWindow n3dsHostProfileTiming = new HostProfileTimingWindow();
    /**
     * Core-side RGSS counters at the start of the current window. Log lines report the difference
     * between a fresh snapshot and this baseline.
     */
    private RgssPerformanceSnapshot rgssPerfCoreBaseline = RgssPerformanceSnapshot.empty();
    private final Ps1PerformanceTracker ps1PerformanceTracker = new Ps1PerformanceTracker();

    /**
     * Builds the audio part of the DS perf line: the write counters kept by ndsAudioPending plus
     * fields read from the AudioTrack through ndsAudioTrackGate.
     */
    private String ndsAudioSinkQaSummary() {
        // playhead, underruns, play state, sample rate, channel count; -1 when unavailable
        long[] trackInfo = {-1L, -1L, -1L, -1L, -1L};
        // The gate runs the callback with the track. If the callback does not run, or the track
        // throws while being read, the affected entries keep -1.
        ndsAudioTrackGate.use(null, (track, ignored) -> {
            try {
                // The playback head is an unsigned 32-bit frame count. Widening it keeps a value
                // past 2^31 from printing as negative.
                trackInfo[0] = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
                // getUnderrunCount exists only from API 24, so on older devices the underrun entry
                // stays -1.
                if (Build.VERSION.SDK_INT >= 24) {
                    trackInfo[1] = track.getUnderrunCount();
                }
                trackInfo[2] = track.getPlayState();
                trackInfo[3] = track.getSampleRate();
                trackInfo[4] = track.getChannelCount();
            } catch (RuntimeException trackError) {
            }
            return null;
        });
        return "nds_audio_sink{generated_bytes=" + ndsAudioPending.generatedBytes()
                + " accepted_written_bytes=" + ndsAudioPending.writtenBytes()
                + " discarded_bytes=" + ndsAudioPending.discardedBytes()
                + " pending_bytes=" + ndsAudioPending.pendingBytes()
                + " pending_capacity_bytes=" + ndsAudioPending.maximumBytes()
                + " partial_calls=" + ndsAudioPending.partialWriteCalls()
                + " zero_calls=" + ndsAudioPending.zeroWriteCalls()
                + " error_calls=" + ndsAudioPending.errorWriteCalls()
                + " backpressure_events=" + ndsAudioPending.backpressureEvents()
                + " restart_count=" + ndsAudioPending.restartCount()
                + " playback_speed=1.0 play_state=" + trackInfo[2]
                + " track_sample_rate=" + trackInfo[3]
                + " track_channel_count=" + trackInfo[4]
                + " playhead_frames=" + trackInfo[0]
                + " underruns=" + trackInfo[1] + "}";
    }

    /**
     * Runs once per GBA pass under coreLock from runEmulation. nextAutoPressAStateChange returns
     * null when nothing changes this pass, so button A is written and logged only on a transition.
     */
    void updateGbaDebugAutoPressA(long handle) {
        Boolean newState = gbaDebugInputController.nextAutoPressAStateChange();
        if (newState == null) {
            return;
        }
        setGbaLocalButtonState(handle, GBA_BUTTON_A, newState);
        android.util.Log.d(
                "NelkanoGbaLink",
                "debug auto press A state="
                        + newState
                        + " event="
                        + gbaDebugInputController.autoPressAEventIndex()
                        + " elapsedMs="
                        + gbaDebugInputController.lastAutoPressAElapsedMs());
    }

    /**
     * Loads a Game Boy or Game Boy Color cartridge. The cartridge header decides which core class
     * is built, the ROM is loaded with its local save stem and an optional state is applied. All
     * core work happens under coreLock, so the emulation thread never sees a half-set core, and
     * the UI and loop start only after the lock is released.
     */
    @Override
    void loadGameBoyRom(RomEntry entry, File saveFile) throws IOException {
        byte[] rom = readFile(new File(entry.path));
        Cartridge cartridge = new Cartridge(rom);
        BaseGameBoy loadedGameBoy = cartridge.isCgb() ? new GameBoyColor() : new GameBoy();
        String localSave = localDataStem(entry);
        // In compatibility-isolated mode this step is skipped, and a null save store is also set
        // below.
        if (!gbCompatibilityIsolated) {
            saveFileForSync(entry);
        }
        synchronized (coreLock) {
            activeSystem = ActiveSystem.GAME_BOY;
            // Game Boy audio is fixed at 44.1 kHz stereo, unlike the other cores, which report
            // their own rate.
            activeAudioSampleRate = 44_100;
            activeAudioChannelCount = 2;
            gameBoy = loadedGameBoy;
            gameBoy.setSaveStore(gbCompatibilityIsolated ? null : new AndroidSaveStore(this));
            gameBoy.loadRom(rom, localSave);
            if (saveFile != null && saveFile.isFile()) {
                gameBoy.loadState(readFile(saveFile));
            }
            gameBoy.setTraceEnabled(false);
            gameBoy.setAudioEnabled(true);
            // The first picture is copied before the loop starts so the display has content to
            // show at once.
            gameBoy.copyFrameBufferTo(frameBuffer);
            lastNonBlackPixels = countNonBlack(frameBuffer, GB_WIDTH * GB_HEIGHT);
        }
        currentRomName = entry.displayName();
        currentSystemName = cartridge.isCgb() ? "Game Boy Color" : entry.type.label;
        playerFullscreen = false;
        // Order matters: the player screen is shown before the frame is set, and the loop starts
        // before audio.
        showPlayerScreen();
        display.setFrame(frameBuffer, GB_WIDTH, GB_HEIGHT);
        startLoop(ActiveSystem.GAME_BOY);
        startAudio();
    }

    /**
     * Loads a GBA ROM into a new native core. Steps: BIOS when the file exists, ROM, reset,
     * battery save, then the optional state. Any exception before the UI step destroys the handle
     * and is rethrown, so no half-built core is left behind. A state that fails to load is not
     * fatal: the core is reset, its battery save reloaded, and a message is shown after start.
     */
    @Override
    void loadGbaRom(RomEntry entry, File saveFile) throws IOException {
        long handle = GbaNative.create();
        // A zero handle means the native side could not create a core, and nothing needs freeing.
        if (handle == 0L) {
            throw new IOException("no se pudo crear core GBA");
        }
        boolean stateLoadFailed = false;
        try {
            File bios = gbaBiosFile();
            // loadBios is called only when the BIOS file exists.
            if (bios.isFile()) {
                GbaNative.loadBios(handle, bios.getAbsolutePath());
            }
            if (!GbaNative.loadRom(handle, entry.path)) {
                throw new IOException("no se pudo cargar ROM GBA");
            }
            // The reset after the ROM gives the battery save and the state a freshly started
            // machine to apply to.
            GbaNative.reset(handle);
            File sav = gbaSaveFile(entry);
            if (sav.isFile()) {
                GbaNative.loadSave(handle, sav.getAbsolutePath());
            }
            if (saveFile != null && saveFile.isFile()) {
                stateLoadFailed = !GbaNative.loadState(handle, readFile(saveFile));
                // After a failed state the run restarts from the ROM, and the battery save is
                // loaded again onto the reset core.
                if (stateLoadFailed) {
                    GbaNative.reset(handle);
                    if (sav.isFile()) {
                        GbaNative.loadSave(handle, sav.getAbsolutePath());
                    }
                }
            }
            // The first frame is copied before the handle is published, while only this thread
            // uses it.
            GbaNative.copyFrameArgb(handle, frameBuffer);
            synchronized (coreLock) {
                gbaHandle = handle;
                activeSystem = ActiveSystem.GBA;
                // A reported rate below 8 kHz, including zero, is raised to 8,000 Hz so audio
                // setup gets a usable rate.
                activeAudioSampleRate = Math.max(8_000, GbaNative.audioSampleRateHz(handle));
                activeAudioChannelCount = 2;
                lastNonBlackPixels = countNonBlack(frameBuffer, 240 * 160);
                gbaDebugInputController.resetAutoPressA();
                gbaActiveStateSlot = saveSlotForStateFile(entry, saveFile);
            }
            resetGbaInputState(handle);
        } catch (RuntimeException | IOException | Error e) {
            // Error is caught as well, so even a VM error frees the native core before the
            // exception leaves this method.
            GbaNative.destroy(handle);
            throw e;
        }
        currentRomName = entry.displayName();
        currentSystemName = entry.type.label;
        playerFullscreen = false;
        showPlayerScreen();
        display.setFrame(frameBuffer, 240, 160);
        startLoop(ActiveSystem.GBA);
        startAudio();
        android.util.Log.d("NelkanoGbaLink", "gba loaded rom=" + entry.displayName() + " slot=" + gbaActiveStateSlot);
        // The failure message is shown only after the player screen and loop are up.
        if (stateLoadFailed) {
            showStatus(tr(
                    "Could not load GBA save state; started from ROM.",
                    "No se pudo cargar save state GBA; arrancando desde ROM."));
        }
    }

    /**
     * Entry point of the DS load. It consumes the one-shot profile fields, checks the cold-replay
     * rule, opens a loading overlay with a fresh token and does the real work on the
     * "Nelkano-NDS-Loader" thread. It returns at once, and success or failure is reported later on
     * the UI thread.
     */
    @Override
    void loadNdsRom(RomEntry entry, File saveFile) throws IOException {
        // Captured now so the worker can tell whether a newer launch started while it was loading.
        final long generation = rpgMakerLaunchGeneration;
        final boolean directBootWasForced = ndsProfileForceDirectBootOnce;
        final boolean skipBackup = ndsProfileSkipBackupOnce;
        final NdsColdReplayPlan coldReplayPlan = ndsColdReplayPlanOnce;
        // The one-shot fields apply to this launch only and are cleared before any check can
        // throw, so even a refused launch never leaves them set for the next one.
        ndsProfileForceDirectBootOnce = false;
        ndsProfileSkipBackupOnce = false;
        ndsColdReplayPlanOnce = null;
        // A cold replay plan needs a forced direct boot, a skipped backup and no state file. Any
        // other combination is refused before a thread or overlay is created.
        if (coldReplayPlan != null && (!directBootWasForced || !skipBackup || saveFile != null)) {
            throw new IOException("cold replay requires DirectBoot without state or backup");
        }
        // The token ties together the overlay, the draw acknowledgement for the first frame and
        // the final reveal, so only this launch can end its own overlay.
        long progressToken = beginNdsVisualLoadingProgress(
                tr("Loading Nintendo DS...", "Cargando Nintendo DS..."), generation);
        new Thread(() -> {
            // Records whether a path has already taken responsibility for ending the overlay, so
            // the finally block does not try again.
            boolean progressClaimed = false;
            try {
                progressClaimed = loadNdsRomBlocking(
                        entry, saveFile, generation, skipBackup, coldReplayPlan, progressToken);
            } catch (Exception e) {
                // The failure screen is posted to the UI thread, and showNdsLoadFailure ends the
                // overlay itself, so this path counts as claimed.
                long capturedGeneration = generation;
                runOnUiThread(() -> showNdsLoadFailure(
                        capturedGeneration, progressToken, e, entry));
                progressClaimed = true;
            } catch (Throwable t) {
                // Throwables that are not Exceptions end the overlay right here on the loader
                // thread and are then rethrown.
                finishNdsVisualLoadingProgress(progressToken, generation, "load_failed");
                progressClaimed = true;
                throw t;
            } finally {
                // The overlay still needs ending only when loadNdsRomBlocking returned false
                // without throwing.
                if (!progressClaimed) {
                    finishNdsVisualLoadingProgress(progressToken, generation, "load_failed");
                }
            }
        }, "Nelkano-NDS-Loader").start();
    }

    /**
     * Runs on the UI thread after a failed DS load. If a newer launch or token has taken over, it
     * leaves the screen alone, but its finally block always tries to end this token's overlay.
     * Ending a token that was already claimed does nothing.
     */
    private void showNdsLoadFailure(
            long generation,
            long progressToken,
            Exception e,
            RomEntry entry) {
        try {
            if (generation != rpgMakerLaunchGeneration
                    || !isNdsVisualLoadingProgressPending(progressToken, generation)) {
                return;
            }
            android.util.Log.w("NelkanoNds", "NDS load failed", e);
            // Falls back to the library and shows the entry name with the exception text.
            showLibrary();
            showStatus(tr("Could not open ", "No se pudo abrir ")
                    + entry.name
                    + ": "
                    + e.getMessage());
        } finally {
            finishNdsVisualLoadingProgress(progressToken, generation, "load_failed");
        }
    }

    /**
     * Opens a new DS loading overlay. A pending one is first cancelled as "superseded", then a new
     * nonzero token, the generation and the shown time are stored under ndsVisualLoadingLock. For
     * example, after token 41 the next call returns 42. If the long counter wraps to 0, that value
     * is skipped, so a stored token of 0 means that nothing is pending.
     */
    long beginNdsVisualLoadingProgress(String status, long generation) {
        cancelCurrentNdsVisualLoadingProgress("superseded");
        beginDriveProgress(status);
        synchronized (ndsVisualLoadingLock) {
            ndsVisualLoadingNextToken++;
            if (ndsVisualLoadingNextToken == 0) {
                ndsVisualLoadingNextToken = 1;
            }
            ndsVisualLoadingPendingToken = ndsVisualLoadingNextToken;
            ndsVisualLoadingGeneration = generation;
            ndsVisualLoadingShownNanos = SystemClock.elapsedRealtimeNanos();
            return ndsVisualLoadingPendingToken;
        }
    }

    /**
     * Takes ownership of a pending overlay. It returns the shown time and clears the pending
     * state, or returns -1 when the token is 0, is no longer pending, or belongs to another
     * generation. The check and the clear happen under one lock, so exactly one caller per token
     * gets a value of zero or more.
     */
    long claimNdsVisualLoadingProgress(long token, long generation) {
        synchronized (ndsVisualLoadingLock) {
            if (token == 0L
                    || ndsVisualLoadingPendingToken != token
                    || ndsVisualLoadingGeneration != generation) {
                return -1L;
            }
            long shownNanos = ndsVisualLoadingShownNanos;
            ndsVisualLoadingPendingToken = 0L;
            ndsVisualLoadingGeneration = 0L;
            ndsVisualLoadingShownNanos = 0L;
            return shownNanos;
        }
    }

    /**
     * Read-only form of the claim check. Pre-roll polls it to notice cancellation, and the failure
     * handler uses it to decide whether to change the screen.
     */
    boolean isNdsVisualLoadingProgressPending(long token, long generation) {
        synchronized (ndsVisualLoadingLock) {
            return token != 0L
                    && ndsVisualLoadingPendingToken == token
                    && ndsVisualLoadingGeneration == generation;
        }
    }

    /**
     * True only while this token is still pending for this generation, no newer launch has started
     * and the published DS handle is this one. ndsVisualLoadingLock is taken before coreLock, the
     * same order used in revealNdsVisualFrameAfterDraw and loadNdsRomBlocking.
     */
    boolean isCurrentNdsVisualLaunch(long handle, long token, long generation) {
        synchronized (ndsVisualLoadingLock) {
            if (token == 0L
                    || ndsVisualLoadingPendingToken != token
                    || ndsVisualLoadingGeneration != generation
                    || rpgMakerLaunchGeneration != generation) {
                return false;
            }
            synchronized (coreLock) {
                return ndsHandle == handle && activeSystem == ActiveSystem.NDS;
            }
        }
    }

    /**
     * Claims first and releases only on success, so a lost claim never hides an overlay that
     * belongs to a newer launch.
     */
    void finishNdsVisualLoadingProgress(long token, long generation, String reason) {
        long expectedShownNanos = claimNdsVisualLoadingProgress(token, generation);
        if (expectedShownNanos < 0L) {
            return;
        }
        releaseClaimedNdsVisualLoadingProgress(generation, expectedShownNanos, reason);
    }

    /**
     * Hides the progress indicator with endDriveProgress. Every reason except null and "loaded" is
     * logged as a cancellation together with the hide time.
     */
    void releaseClaimedNdsVisualLoadingProgress(
            long generation,
            long expectedShownNanos,
            String reason) {
        long hiddenNanos = SystemClock.elapsedRealtimeNanos();
        endDriveProgress();
        if (reason != null && !"loaded".equals(reason)) {
            android.util.Log.i("NelkanoNdsVisualReady",
                    "event=loading_cancelled generation=" + generation
                            + " host_ns=" + hiddenNanos
                            + " reason=" + reason);
        }
    }

    /**
     * Cancels whatever DS overlay is pending, whatever its token. The pending state is cleared
     * under the lock. Outside the lock, the display is asked to drop its draw acknowledgement for
     * that token, and then the overlay is hidden. It is called when a new overlay starts, on
     * stopLoop and when the emulation loop crashes.
     */
    void cancelCurrentNdsVisualLoadingProgress(String reason) {
        long token;
        long generation;
        long expectedShownNanos;
        synchronized (ndsVisualLoadingLock) {
            token = ndsVisualLoadingPendingToken;
            generation = ndsVisualLoadingGeneration;
            // Nothing is pending, so there is nothing to hide.
            if (token == 0L) {
                return;
            }
            expectedShownNanos = ndsVisualLoadingShownNanos;
            ndsVisualLoadingPendingToken = 0L;
            ndsVisualLoadingGeneration = 0L;
            ndsVisualLoadingShownNanos = 0L;
        }
        // display is read once into a local because the UI thread may replace it.
        GameBoyDisplayView loadingDisplay = display;
        if (loadingDisplay != null) {
            loadingDisplay.cancelFrameDrawAck(token);
        }
        releaseClaimedNdsVisualLoadingProgress(
                generation, expectedShownNanos, reason);
    }

    /**
     * Called from the display's draw acknowledgement on the pre-roll path. It succeeds only if the
     * drawn revision equals this launch's token, the token is still pending for this generation,
     * no newer launch exists and the handle is still the active DS core. It then clears the token,
     * drops input queued during loading, hides the overlay, logs the timings and starts the loop
     * and audio. On false, the caller ends the overlay as stale.
     */
    boolean revealNdsVisualFrameAfterDraw(
            long handle,
            long progressToken,
            long generation,
            NdsVisualPrerollResult preroll,
            long frameRevision,
            long frameDrawnHostNanos) {
        synchronized (ndsVisualLoadingLock) {
            if (progressToken == 0L
                    || frameRevision != progressToken
                    || ndsVisualLoadingPendingToken != progressToken
                    || ndsVisualLoadingGeneration != generation
                    || rpgMakerLaunchGeneration != generation) {
                return false;
            }
            synchronized (coreLock) {
                if (ndsHandle != handle || activeSystem != ActiveSystem.NDS) {
                    return false;
                }
                // The shown time is read before clearing it, so the log can report the total
                // loading time.
                long expectedShownNanos = ndsVisualLoadingShownNanos;
                ndsVisualLoadingPendingToken = 0L;
                ndsVisualLoadingGeneration = 0L;
                ndsVisualLoadingShownNanos = 0L;
                android.util.Log.i(NDS_VISUAL_READY_LOG_TAG,
                        "event=frame_drawn generation=" + generation
                                + " host_ns=" + frameDrawnHostNanos
                                + " frame_revision=" + frameRevision
                                + " guest_cycle=" + preroll.visualGuestCycle
                                + " nonblack_pixels=" + preroll.nonBlackPixels
                                + " threshold_pixels=" + NDS_VISUAL_MIN_NONBLACK_PIXELS
                                + " fault_flags=" + preroll.faultFlags);
                // Presses and touches made while the overlay was visible are dropped, so they do
                // not reach the game on its first running frame.
                clearQueuedNdsInputForVisualReveal();
                long hiddenNanos = SystemClock.elapsedRealtimeNanos();
                long hiddenWallClockMillis = System.currentTimeMillis();
                endDriveProgress();
                android.util.Log.i(NDS_VISUAL_READY_LOG_TAG,
                        "event=overlay_hidden generation=" + generation
                                + " host_ns=" + hiddenNanos
                                + " wall_clock_ms=" + hiddenWallClockMillis
                                + " loading_shown_host_ns=" + expectedShownNanos
                                + " loading_total_ns=" + (hiddenNanos - expectedShownNanos)
                                + " visual_ready_host_ns=" + preroll.visualHostNanos
                                + " frame_drawn_host_ns=" + frameDrawnHostNanos
                                + " ready_to_draw_ns="
                                + (frameDrawnHostNanos - preroll.visualHostNanos)
                                + " drawn_to_hidden_ns=" + (hiddenNanos - frameDrawnHostNanos)
                                + " frame_revision=" + frameRevision
                                + " nonblack_pixels=" + preroll.nonBlackPixels
                                + " threshold_pixels=" + NDS_VISUAL_MIN_NONBLACK_PIXELS
                                + " preroll_wall_ns="
                                + (preroll.visualHostNanos - preroll.startHostNanos)
                                + " preroll_guest_cycles="
                                + (preroll.visualGuestCycle - preroll.startGuestCycle)
                                + " fault_flags=" + preroll.faultFlags);
                // On this path the loop starts only after the first frame is actually on screen,
                // while the path without pre-roll starts it directly from the UI step.
                startLoop(ActiveSystem.NDS);
                startAudio();
                return true;
            }
        }
    }

    /**
     * Resets all DS input state under ndsInputLock: the queued masks, both transition queues and
     * the applied masks. ndsTouchPressedGuestCycle is set to -1, meaning no press is being timed.
     * It runs before pre-roll, before publishing, at reveal and when the core is destroyed.
     */
    void clearQueuedNdsInputForVisualReveal() {
        synchronized (ndsInputLock) {
            ndsQueuedButtons.set(0);
            ndsButtonTransitions.clear();
            ndsQueuedTouch.set(0);
            ndsTouchTransitions.clear();
            ndsAppliedButtons = 0;
            ndsAppliedTouch = 0;
            ndsTouchPressedGuestCycle = -1L;
        }
    }

    /**
     * Runs a fresh DS boot with the native renderer flag off until both screens together show at
     * least 96 non-black pixels. Frames are checked only after guest time crosses a vblank
     * boundary. It throws on a step that makes no progress or raises a fault flag, on passing
     * 1,800 vblanks or 180 s, and when the launch is cancelled. The renderer flag is switched back
     * on in every case.
     */
    NdsVisualPrerollResult runNdsVisualPreroll(
            long handle,
            long generation,
            long expectedToken) throws IOException {
        clearQueuedNdsInputForVisualReveal();
        NdsNative.setRendererActive(handle, false);
        long startNanos = SystemClock.elapsedRealtimeNanos();
        long startGuestCycle = NdsNative.guestCycle(handle);
        // The first check point is the next vblank multiple after the start. For example, a start
        // at 2,500,000 gives 2,500,000 / 1,120,380 = 2, so the check is at 3 × 1,120,380 =
        // 3,361,140.
        long nextCheckCycle = ((startGuestCycle / NDS_ARM9_CYCLES_PER_VBLANK) + 1L)
                * NDS_ARM9_CYCLES_PER_VBLANK;
        long maxGuestCycle = startGuestCycle
                + NDS_ARM9_CYCLES_PER_VBLANK * NDS_VISUAL_PREROLL_MAX_VBLANKS;
        android.util.Log.i(NDS_VISUAL_READY_LOG_TAG,
                "event=preroll_start generation=" + generation
                        + " host_ns=" + startNanos
                        + " guest_cycle=" + startGuestCycle);
        try {
            // The loop ends when the token is claimed elsewhere, a newer launch starts or the
            // thread is interrupted. Each of these leads to the cancellation exception after the
            // loop.
            while (isNdsVisualLoadingProgressPending(expectedToken, generation)
                    && generation == rpgMakerLaunchGeneration
                    && !Thread.currentThread().isInterrupted()) {
                // Each step asks for four vblanks of cycles, but the native side may stop earlier
                // once the 20 ms work budget is spent.
                long advanced = NdsNative.stepVideoCycles(
                        handle,
                        NDS_VISUAL_PREROLL_BATCH_CYCLES,
                        NDS_MAX_NATIVE_WORK_NANOS);
                // Audio produced during pre-roll is drained and its result is not used.
                NdsNative.drainAudioPcm16(handle);
                long currentCycle = NdsNative.guestCycle(handle);
                int faultFlags = NdsNative.debugFaultFlags(handle);
                // A step that advanced nothing, or any fault flag, stops pre-roll. The native
                // debug summary is logged before the exception.
                if (advanced <= 0L || faultFlags != 0) {
                    android.util.Log.w("NelkanoNdsLoad",
                            "pre-roll stopped: " + NdsNative.debugSummary(handle));
                    throw new IOException(
                            "pre-roll NDS detenido advanced=" + advanced
                                    + " fault_flags=" + faultFlags);
                }
                long nowNanos = SystemClock.elapsedRealtimeNanos();
                if (currentCycle >= maxGuestCycle
                        || nowNanos - startNanos >= NDS_VISUAL_PREROLL_MAX_WALL_NANOS) {
                    throw new IOException(
                            "pre-roll NDS sin frame visual dentro del limite");
                }
                // A batch can cross several vblank boundaries, but only the frame at the end of
                // the batch is examined.
                if (currentCycle >= nextCheckCycle) {
                    if (!NdsNative.copyFramesArgb(handle, ndsTopFrame, ndsBottomFrame)) {
                        throw new IOException("no se pudo copiar frame NDS durante pre-roll");
                    }
                    // Each screen is 256×192, which is 49,152 pixels, so the combined count can
                    // reach 98,304.
                    int nonBlack = countNonBlack(ndsTopFrame, 192 * 256)
                            + countNonBlack(ndsBottomFrame, 192 * 256);
                    // The next check point is computed from the current cycle, so boundaries that
                    // this batch skipped are not checked afterwards.
                    nextCheckCycle = ((currentCycle / NDS_ARM9_CYCLES_PER_VBLANK) + 1L)
                            * NDS_ARM9_CYCLES_PER_VBLANK;
                    if (nonBlack >= NDS_VISUAL_MIN_NONBLACK_PIXELS) {
                        long visualNanos = SystemClock.elapsedRealtimeNanos();
                        android.util.Log.i(NDS_VISUAL_READY_LOG_TAG,
                                "event=visual_ready generation=" + generation
                                        + " host_ns=" + visualNanos
                                        + " frame_revision=" + expectedToken
                                        + " guest_cycle=" + currentCycle
                                        + " nonblack_pixels=" + nonBlack
                                        + " threshold_pixels=" + NDS_VISUAL_MIN_NONBLACK_PIXELS
                                        + " preroll_wall_ns=" + (visualNanos - startNanos)
                                        + " preroll_guest_cycles=" + (currentCycle - startGuestCycle)
                                        + " fault_flags=" + faultFlags);
                        return new NdsVisualPrerollResult(
                                startNanos,
                                visualNanos,
                                startGuestCycle,
                                currentCycle,
                                nonBlack,
                                faultFlags);
                    }
                }
            }
            throw new IOException("carga NDS cancelada durante pre-roll visual");
        } finally {
            NdsNative.setRendererActive(handle, true);
        }
    }

    /**
     * Immutable record of when, and at which guest cycle, pre-roll started and found a visible
     * frame, with the pixel count and fault flags at that moment. The reveal uses it only for its
     * log lines.
     */
    private static final class NdsVisualPrerollResult {
        final long startHostNanos;
        final long visualHostNanos;
        final long startGuestCycle;
        final long visualGuestCycle;
        final int nonBlackPixels;
        final int faultFlags;

        NdsVisualPrerollResult(
                long startHostNanos,
                long visualHostNanos,
                long startGuestCycle,
                long visualGuestCycle,
                int nonBlackPixels,
                int faultFlags) {
            this.startHostNanos = startHostNanos;
            this.visualHostNanos = visualHostNanos;
            this.startGuestCycle = startGuestCycle;
            this.visualGuestCycle = visualGuestCycle;
            this.nonBlackPixels = nonBlackPixels;
            this.faultFlags = faultFlags;
        }
    }

    // Loads the NDS core on a worker thread and publishes it to the UI once ready.
    boolean loadNdsRomBlocking(
            RomEntry entry,
            File saveFile,
            long generation,
            boolean skipBackup,
            NdsColdReplayPlan coldReplayPlan,
            long progressToken) throws IOException {
        // Runs on the loader thread. It creates the core, through the replay plan if there is one,
        // loads the ROM, the backup and any state, produces a first frame, publishes the handle
        // under both locks and posts the UI step. The finally block destroys the handle unless it
        // was adopted, so every failure path frees the native core.
        long started = SystemClock.uptimeMillis();
        android.util.Log.d("NelkanoNdsLoad",
                "boot=direct state=" + (saveFile != null && saveFile.isFile())
                        + " skip_backup=" + skipBackup);
        long createdHandle = coldReplayPlan == null
                ? NdsNative.create(getCacheDir().getAbsolutePath())
                : coldReplayPlan.createNative(getCacheDir().getAbsolutePath());
        if (createdHandle == 0L) {
            throw new IOException("no se pudo crear core NDS");
        }
        // The freeze probe and runtime diagnostics start clean for this core before any native
        // work.
        ndsFreezeProbe.reset();
        ndsRuntimeDiagnostics.reset();
        boolean handleAdopted = false;
        try {
            if (coldReplayPlan != null) {
                coldReplayPlan.verifyAssets(new File(entry.path));
            }
            if (!NdsNative.loadRom(createdHandle, entry.path)) {
                throw new IOException("no se pudo cargar ROM NDS");
            }
            if (coldReplayPlan != null) {
                // The replay plan is attached only after the ROM has loaded into the handle.
                coldReplayPlan.attach(createdHandle);
            }
            File backup = ndsSaveFile(entry);
            android.util.Log.d("NelkanoNdsLoad",
                    "backup_present=" + backup.isFile()
                            + " backup_bytes=" + (backup.isFile() ? backup.length() : 0L)
                            + " skip_backup=" + skipBackup);
            // A backup that exists but will not load aborts the launch rather than starting the
            // game without its save.
            if (!skipBackup && backup.isFile()
                    && !NdsNative.loadBackup(createdHandle, backup.getAbsolutePath())) {
                throw new IOException("no se pudo cargar el guardado interno NDS");
            }
            android.util.Log.d("NelkanoNdsLoad",
                    "rom ms=" + (SystemClock.uptimeMillis() - started));
            boolean stateLoadFailed = false;
            // A state that fails to load resets the core and the launch goes on. The UI step
            // reports the failure after start.
            if (saveFile != null && saveFile.isFile()) {
                stateLoadFailed = !NdsNative.loadState(createdHandle, saveFile.getAbsolutePath());
                if (stateLoadFailed) {
                    NdsNative.reset(createdHandle);
                }
            }
            android.util.Log.d("NelkanoNdsLoad",
                    "state ms=" + (SystemClock.uptimeMillis() - started));

            // A fresh boot runs until it shows visible content before it is revealed.
            NdsVisualPrerollResult visualPreroll = null;
            // Pre-roll runs only for a fresh boot without replay. A state or replay launch copies
            // whatever frame the core currently holds.
            if (saveFile == null && coldReplayPlan == null) {
                visualPreroll = runNdsVisualPreroll(
                        createdHandle, generation, progressToken);
            } else if (!NdsNative.copyFramesArgb(createdHandle, ndsTopFrame, ndsBottomFrame)) {
                throw new IOException("no se pudo obtener el primer frame NDS");
            }
            android.util.Log.d("NelkanoNdsLoad",
                    "first-frame ms=" + (SystemClock.uptimeMillis() - started));
            // Checked again after the possibly long pre-roll, before any shared field is touched.
            if (generation != rpgMakerLaunchGeneration) {
                throw new IOException("carga NDS cancelada");
            }
            // Performance counters are reset so the logs measure from launch. NDS_PERF_LOG and
            // NDS_PERF_DETAIL decide how much the core collects.
            NdsNative.resetPerformance(createdHandle);
            NdsNative.setPerformanceCountersEnabled(createdHandle, NDS_PERF_LOG);
            NdsNative.setPerformanceCollectionEnabled(createdHandle, NDS_PERF_DETAIL);
            ndsPerfLastLogNanos = 0L;
            clearQueuedNdsInputForVisualReveal();
            // frameBuffer is grown to hold the composed dual-screen picture before composing into
            // it.
            ensureFrameBufferCapacity(ndsDisplayPixelCount());
            composeNdsFrame(frameBuffer);
            activeAudioSampleRate = Math.max(8_000, NdsNative.audioSampleRateHz(createdHandle));
            activeAudioChannelCount = 2;
            lastNonBlackPixels = countNonBlack(ndsTopFrame, 192 * 256)
                    + countNonBlack(ndsBottomFrame, 192 * 256);
            // Publication needs two checks. Under ndsVisualLoadingLock, the launch must still own
            // its token and generation. Under coreLock, no other DS handle may already be
            // published. Only then is the handle adopted, and the finally block stops destroying
            // it.
            synchronized (ndsVisualLoadingLock) {
                if (ndsVisualLoadingPendingToken != progressToken
                        || ndsVisualLoadingGeneration != generation
                        || rpgMakerLaunchGeneration != generation) {
                    throw new IOException("carga NDS cancelada antes de publicar core");
                }
                synchronized (coreLock) {
                    if (ndsHandle != 0L) {
                        throw new IOException("otra sesion NDS adquirio el core");
                    }
                    ndsHandle = createdHandle;
                    ndsColdReplayPlan = coldReplayPlan;
                    ndsBackupPersistenceSuppressed = skipBackup;
                    activeSystem = ActiveSystem.NDS;
                    handleAdopted = true;
                }
            }
            final long readyHandle = createdHandle;
            final boolean readyStateLoadFailed = stateLoadFailed;
            final NdsVisualPrerollResult readyPreroll = visualPreroll;
            // This UI step rechecks the launch first, because the token can be cancelled between
            // publication and the moment this post runs.
            runOnUiThread(() -> {
                if (!isCurrentNdsVisualLaunch(readyHandle, progressToken, generation)) {
                    finishNdsVisualLoadingProgress(progressToken, generation, "launch_cancelled");
                    return;
                }
                currentRomName = entry.displayName();
                currentSystemName = entry.type.label;
                playerFullscreen = false;
                showPlayerScreen();
                // Without pre-roll, the frame is shown and the loop and audio start immediately.
                if (readyPreroll == null) {
                    display.setFrame(frameBuffer, ndsDisplayWidth(), ndsDisplayHeight());
                    // Rechecked because showPlayerScreen and setFrame ran since the first check.
                    if (!isCurrentNdsVisualLaunch(readyHandle, progressToken, generation)) {
                        finishNdsVisualLoadingProgress(progressToken, generation, "launch_cancelled");
                        return;
                    }
                    clearQueuedNdsInputForVisualReveal();
                    finishNdsVisualLoadingProgress(progressToken, generation, "loaded");
                    startLoop(ActiveSystem.NDS);
                    startAudio();
                    if (readyStateLoadFailed) {
                        showStatus(tr(
                                "Could not load NDS save state; started from ROM.",
                                "No se pudo cargar save state NDS; arrancando desde ROM."));
                    }
                } else {
                    // With pre-roll, the frame is submitted with the token as its revision. The
                    // callback receives the drawn revision and draw time, and the reveal itself
                    // starts the loop.
                    boolean submitted = display.setFrameAwaitDraw(
                            frameBuffer,
                            ndsDisplayWidth(),
                            ndsDisplayHeight(),
                            progressToken,
                            (revision, drawnNanos) -> {
                                if (!revealNdsVisualFrameAfterDraw(
                                        readyHandle,
                                        progressToken,
                                        generation,
                                        readyPreroll,
                                        revision,
                                        drawnNanos)) {
                                    finishNdsVisualLoadingProgress(
                                            progressToken, generation, "draw_ack_stale");
                                }
                            });
                    // If the display refuses the frame, the overlay ends, stopLoop runs, which
                    // also destroys the published core, and the library is shown with a message.
                    if (!submitted) {
                        finishNdsVisualLoadingProgress(
                                progressToken, generation, "display_enqueue_failed");
                        stopLoop();
                        showLibrary();
                        showStatus(tr(
                                "Could not publish the first NDS frame.",
                                "No se pudo publicar el primer frame NDS."));
                    }
                }
            });
            return true;
        } finally {
            if (!handleAdopted) {
                NdsNative.destroy(createdHandle);
            }
        }
    }

    /**
     * Entry point of the 3DS load. It reads and clears the one-shot profile fields, shows progress
     * and works on "Nelkano-3DS-Loader". That thread checks the system files, picks user-data and
     * state locations (isolated diagnostic sessions get their own), resolves the threading mode,
     * creates the core, requests Vulkan, loads the system files and the game, and publishes the
     * handle under coreLock. Its finally block always ends the progress indicator and destroys a
     * created handle that was never published.
     */
    @Override
    void loadN3dsRom(RomEntry entry, File saveFile) throws IOException {
        long generation = rpgMakerLaunchGeneration;
        String diagnosticProfileThreadingMode = n3dsProfileThreadingModeOnce;
        boolean diagnosticProfileIsolated = n3dsProfileIsolatedOnce;
        String diagnosticProfileSourceSession = n3dsProfileSourceSessionOnce;
        n3dsProfileSourceSessionOnce = null;
        n3dsProfileIsolatedOnce = false;
        n3dsProfileThreadingModeOnce = null;
        String diagnosticProfileRendererMode = n3dsProfileRendererModeOnce;
        n3dsProfileRendererModeOnce = null;
        // Boolean.TRUE.equals treats a null request as false.
        boolean diagnosticProfileArm11JitRequested =
                Boolean.TRUE.equals(n3dsProfileArm11JitRequestedOnce);
        n3dsProfileArm11JitRequestedOnce = null;
        n3dsProfileDirectVulkanRequestedOnce = null;
        beginDriveProgress(tr("Loading Nintendo 3DS...", "Cargando Nintendo 3DS..."));
        new Thread(() -> {
            long handle = 0L;
            boolean loaded = false;
            try {
                // The load stops before a core is created when the required system files are
                // missing.
                if (!N3dsSystemFilesManager.requiredInstalled(this)) {
                    throw new IOException("3DS requiere BOOT9, BOOT11 y aes_keys.txt en Configuracion > BIOS");
                }
                File userDir = new File(getFilesDir(), "n3ds-userdata");
                // A cold start uses a new empty cache directory with a random UUID name. It
                // applies only to isolated sessions whose identity starts with "n3ds-cold-".
                boolean coldIdentityRequested = diagnosticProfileIsolated
                        && entry.identity != null
                        && entry.identity.startsWith("n3ds-cold-");
                File coldRoot = coldIdentityRequested
                        ? new File(getCacheDir(), "n3ds-cold-empty-" + UUID.randomUUID())
                        : null;
                // An isolated session may start from the directory of a named earlier session.
                // Without one this stays null.
                File sourceRoot = diagnosticProfileIsolated
                        && diagnosticProfileSourceSession != null
                        ? N3dsDiagnosticSession.sourceDirectory(
                                getFilesDir(),
                                diagnosticProfileSourceSession,
                                entry.identity)
                        : null;
                // userdata and states come from the cold root first, then from the source session,
                // then from the normal app locations. A non-isolated launch has no session.
                N3dsDiagnosticSession diagnosticSession =
                        diagnosticProfileIsolated
                                ? N3dsDiagnosticSession.create(
                                        getFilesDir(),
                                        entry.identity,
                                        coldIdentityRequested
                                                ? new File(coldRoot, "userdata")
                                                : sourceRoot == null
                                                        ? userDir
                                                        : new File(sourceRoot, "userdata"),
                                        coldIdentityRequested
                                                ? new File(coldRoot, "states")
                                                : sourceRoot == null
                                                        ? new File(getFilesDir(),
                                                                "states/" + localDataStem(entry))
                                                        : new File(sourceRoot, "states"))
                                : null;
                // A diagnostic session loads from its own copy of the state file.
                File launchState = saveFile;
                if (diagnosticSession != null) {
                    launchState = diagnosticSession.stateCopy(saveFile);
                }
                N3dsDiagnosticReplay replay = N3dsDiagnosticReplay.load(
                        getExternalFilesDir("profile-transfer"),
                        diagnosticSession,
                        launchState);
                if (diagnosticSession != null) {
                    userDir = diagnosticSession.userData;
                    android.util.Log.i("Nelkano3dsProfile",
                            "isolated_session=" + diagnosticSession.directory.getName()
                                    + " rom_identity=" + entry.identity
                                    + " originals_verified=1");
                }
                // The user-data directory must exist before the core is created with its path.
                if (!userDir.isDirectory() && !userDir.mkdirs()) {
                    throw new IOException("no se pudo crear almacenamiento privado 3DS");
                }
                int threadingMode = N3dsPerformancePreferences.threadingMode(this);
                int rasterWorkers = N3dsPerformancePreferences.rasterWorkers(this);
                // The renderer is always Vulkan (native value 1); Software requests are ignored.
                int rendererPreference = N3dsPerformancePreferences.VULKAN_RENDERER;
                // A diagnostic renderer request only produces a log line. rendererPreference stays
                // Vulkan whatever the request says.
                if (diagnosticProfileRendererMode != null) {
                    if (!"vulkan".equalsIgnoreCase(diagnosticProfileRendererMode)
                            && "software".equalsIgnoreCase(diagnosticProfileRendererMode)) {
                        android.util.Log.w("Nelkano3dsVulkan",
                                "ignored obsolete Software renderer request; product is Vulkan-only");
                    }
                }
                // Threading names map to fixed settings: "serial" gives SERIAL with 1 worker;
                // "paralleltiles" or "paralleltiles5" gives PARALLEL_TILES with 5 workers;
                // "paralleltiles4" gives 4 and "paralleltiles3" gives 3; "asyncparallel" gives
                // ASYNC_PARALLEL with 3. Any other name keeps the stored preferences.
                if (diagnosticProfileThreadingMode != null) {
                    boolean isolatedSerial =
                            "serial".equalsIgnoreCase(diagnosticProfileThreadingMode);
                    if (isolatedSerial) {
                        threadingMode = N3dsPerformancePreferences.SERIAL;
                        rasterWorkers = 1;
                    } else if (
                            "paralleltiles".equalsIgnoreCase(diagnosticProfileThreadingMode)
                                    || "paralleltiles5".equalsIgnoreCase(
                                            diagnosticProfileThreadingMode)) {
                        threadingMode = N3dsPerformancePreferences.PARALLEL_TILES;
                        rasterWorkers = 5;
                    } else if ("paralleltiles4".equalsIgnoreCase(
                            diagnosticProfileThreadingMode)) {
                        threadingMode = N3dsPerformancePreferences.PARALLEL_TILES;
                        rasterWorkers = 4;
                    } else if ("paralleltiles3".equalsIgnoreCase(
                            diagnosticProfileThreadingMode)) {
                        threadingMode = N3dsPerformancePreferences.PARALLEL_TILES;
                        rasterWorkers = 3;
                    } else if ("asyncparallel".equalsIgnoreCase(
                            diagnosticProfileThreadingMode)) {
                        threadingMode = N3dsPerformancePreferences.ASYNC_PARALLEL;
                        rasterWorkers = 3;
                    }
                    android.util.Log.i("Nelkano3dsProfile",
                            "requested_threading=" + diagnosticProfileThreadingMode
                                    + " resolved_mode=" + threadingMode
                                    + " workers=" + rasterWorkers);
                }
                android.util.Log.i("Nelkano3dsProfile",
                        "requested_renderer=" + diagnosticProfileRendererMode
                                + " resolved_renderer=" + rendererPreference);
                long createdHandle = N3dsNative.create(
                        userDir.getAbsolutePath(), rendererPreference,
                        threadingMode, rasterWorkers, false);
                // Stored before the zero check so the finally block can free the handle after any
                // later failure.
                handle = createdHandle;
                if (createdHandle == 0L) {
                    throw new IOException("no se pudo crear core 3DS");
                }
                // Request Vulkan presentation before loading system files and the game.
                boolean defaultProfileVulkan = true;
                // Vulkan presentation is requested before the system files and the game load. A
                // refused request aborts the launch.
                if (!N3dsNative.setProfileDirectVulkanRequested(
                        createdHandle, defaultProfileVulkan)) {
                    throw new IOException("no se pudo solicitar presentacion Vulkan residente");
                }
                // The JIT request is made before loading and checked again after the game and
                // state load, where it must still be accepted.
                if (diagnosticProfileArm11JitRequested
                        && !N3dsNative.setProfileArm11JitRequested(createdHandle, true)) {
                    throw new IOException("no se pudo solicitar ARM11 JIT de perfil");
                }
                if (!N3dsNative.loadSystemFiles(
                        createdHandle, n3dsSystemFilesDirectory().getAbsolutePath())) {
                    throw new IOException("archivos de sistema 3DS invalidos: "
                            + N3dsNative.lastError(createdHandle));
                }
                boolean saveStateValid = launchState != null && launchState.isFile();
                // With a usable state file, the game and the state load in a single native call.
                boolean loadedRom = saveStateValid
                        ? N3dsNative.loadRomWithState(
                                createdHandle, entry.path, launchState.getAbsolutePath())
                        : N3dsNative.loadRom(createdHandle, entry.path);
                boolean stateLoadFailed = false;
                // A failed combined load is retried without the state. Isolated diagnostic
                // sessions throw instead, so they never fall back to a cold boot.
                if (!loadedRom && saveStateValid) {
                    // Diagnostic sessions must not silently fall back to a cold boot.
                    if (diagnosticProfileIsolated) {
                        throw new IOException("diagnostic slot failed; refusing silent cold boot");
                    }
                    stateLoadFailed = true;
                    loadedRom = N3dsNative.loadRom(createdHandle, entry.path);
                }
                if (!loadedRom) {
                    throw new IOException("no se pudo cargar juego 3DS: "
                            + N3dsNative.lastError(createdHandle));
                }
                if (diagnosticProfileArm11JitRequested
                        && !N3dsNative.setProfileArm11JitRequested(createdHandle, true)) {
                    throw new IOException("ARM11 JIT de perfil no quedo activo tras cargar el estado");
                }
                N3dsNative.resetPerformance(createdHandle);
                n3dsPerfLastLogNanos = 0L;
                // Both 3DS screen buffers start as opaque black, 0xff000000.
                Arrays.fill(n3dsTopFrame, 0xff000000);
                Arrays.fill(n3dsBottomFrame, 0xff000000);
                if (generation != rpgMakerLaunchGeneration) {
                    throw new IOException("carga 3DS cancelada");
                }
                boolean portrait = AndroidResponsiveUi.isPortrait(this);
                // The generation is checked before and again inside coreLock. The final check and
                // the publication then happen as one step relative to other holders of coreLock.
                synchronized (coreLock) {
                    if (generation != rpgMakerLaunchGeneration) {
                        throw new IOException("carga 3DS cancelada antes del commit");
                    }
                    n3dsHandle = createdHandle;
                    n3dsDiagnosticSession = diagnosticSession;
                    n3dsDiagnosticReplay = replay;
                    activeSystem = ActiveSystem.N3DS;
                    n3dsVulkanPresentationRequested = defaultProfileVulkan;
                    n3dsVulkanPresentationActive = false;
                    n3dsVulkanLaunchGeneration = generation;
                    n3dsVulkanSurfaceLaunchGeneration = generation;
                    n3dsVulkanSurfaceEpoch = 0L;
                    n3dsVulkanSurfaceLifecycle.beginLaunch(generation);
                    android.util.Log.w("Nelkano3dsVulkan",
                            "commit generation=" + generation
                                    + " requested=" + defaultProfileVulkan
                                    + " handle_ready=true");
                    // The buffer is sized for the dual-screen layout of the orientation read just
                    // before the lock.
                    ensureFrameBufferCapacity(dualScreenDisplayPixelCount(portrait));
                    activeAudioSampleRate = Math.max(8_000, N3dsNative.audioSampleRateHz(createdHandle));
                    activeAudioChannelCount = 2;
                    // Marks the handle as adopted, so the finally block leaves it alive.
                    loaded = true;
                }
                final long publishedHandle = handle;
                // Holds whether the state failed to load, which decides whether the "could not
                // load" message is shown.
                final boolean restoredFromState = stateLoadFailed;
                // The UI step does nothing if a newer launch has started or the published handle
                // has changed.
                runOnUiThread(() -> {
                    if (generation != rpgMakerLaunchGeneration || n3dsHandle != publishedHandle) {
                        return;
                    }
                    android.util.Log.w("Nelkano3dsVulkan",
                            "core_ready generation=" + generation
                                    + " requested=" + defaultProfileVulkan);
                    currentRomName = entry.displayName();
                    currentSystemName = entry.type.label;
                    playerFullscreen = false;
                    // Set before a pending surface is bound. With Vulkan requested, this method
                    // does not start the loop itself.
                    n3dsVulkanLoopStartPending = true;
                    showPlayerScreen();
                    bindPendingN3dsVulkanSurface(publishedHandle, "core_ready");
                    if (!defaultProfileVulkan) {
                        display.setFrame(frameBuffer, dualScreenDisplayWidth(portrait),
                                dualScreenDisplayHeight(portrait));
                        startLoop(ActiveSystem.N3DS);
                        startAudio();
                    }
                    if (restoredFromState) {
                        showStatus(tr(
                                "Could not load 3DS save state; started from game.",
                                "No se pudo cargar el estado 3DS; se inicio desde el juego."));
                    }
                });
            } catch (Exception e) {
                // Any failure is logged and sends the user back to the library with its message,
                // unless a newer launch has started meanwhile.
                android.util.Log.w("Nelkano3ds", "3DS load failed", e);
                String message = e.getMessage();
                runOnUiThread(() -> {
                    if (generation != rpgMakerLaunchGeneration) {
                        return;
                    }
                    showLibrary();
                    showStatus(tr("Could not open 3DS game: ", "No se pudo abrir el juego 3DS: ")
                            + message);
                });
            } finally {
                // A handle that was created but never published is destroyed here. Progress ends
                // on every path.
                if (!loaded && handle != 0L) {
                    N3dsNative.destroy(handle);
                }
                endDriveProgress();
            }
        }, "Nelkano-3DS-Loader").start();
    }

    /**
     * Loads a Mega Drive ROM. It tries the native path loader first and falls back to reading the
     * bytes. The core is reset, then the battery save and optional state are applied; unlike GBA,
     * a state that will not load aborts the launch. The pass period comes from the refresh rate:
     * 60 Hz gives 16,666,666 ns and 50 Hz gives 20,000,000 ns. A zero rate counts as 1 Hz, and the
     * period is never below 1 ms.
     */
    @Override
    void loadMegaDriveRom(RomEntry entry, File saveFile) throws IOException {
        long handle = MegaDriveNative.create();
        if (handle == 0L) {
            throw new IOException("no se pudo crear core Mega Drive");
        }
        try {
            if (!MegaDriveNative.loadRom(handle, entry.path)) {
                File romFile = new File(entry.path);
                long romBytes = romFile.isFile() ? romFile.length() : -1L;
                android.util.Log.w(
                        "NelkanoMegaDrive",
                        "Native path load failed for "
                                + entry.displayName()
                                + " path="
                                + entry.path
                                + " bytes="
                                + romBytes);
                // A missing or empty file fails here, before the whole ROM would be read into
                // memory.
                if (romBytes <= 0L) {
                    throw new IOException("ROM Mega Drive vacia o inaccesible: " + entry.path);
                }
                byte[] rom = readFile(romFile);
                if (!MegaDriveNative.loadRomBytes(handle, rom, entry.displayName())) {
                    throw new IOException(
                            "no se pudo cargar ROM Mega Drive desde bytes ("
                                    + rom.length
                                    + " bytes)");
                }
            }
            // The reset comes after either load path, so the battery save and state apply to a
            // started machine.
            MegaDriveNative.reset(handle);
            File sav = megaDriveSaveFile(entry);
            if (sav.isFile()) {
                MegaDriveNative.loadSave(handle, sav.getAbsolutePath());
            }
            if (saveFile != null && saveFile.isFile()) {
                if (!MegaDriveNative.loadState(handle, readFile(saveFile))) {
                    throw new IOException("no se pudo cargar estado Mega Drive");
                }
            }
            MegaDriveNative.copyFrameArgb(handle, frameBuffer);
            synchronized (coreLock) {
                megaDriveHandle = handle;
                activeSystem = ActiveSystem.MEGADRIVE;
                activeAudioSampleRate = Math.max(8_000, MegaDriveNative.audioSampleRateHz(handle));
                activeAudioChannelCount = 2;
                activeEmulationFrameNanos = Math.max(
                        1_000_000L, 1_000_000_000L / Math.max(1, MegaDriveNative.videoRefreshRateHz(handle)));
                lastNonBlackPixels = countNonBlack(frameBuffer, 320 * 224);
            }
        } catch (RuntimeException | IOException | Error e) {
            // Any failure, including an Error, destroys the native core before the exception is
            // rethrown.
            MegaDriveNative.destroy(handle);
            throw e;
        }
        currentRomName = entry.displayName();
        currentSystemName = entry.type.label;
        playerFullscreen = false;
        showPlayerScreen();
        display.setFrame(frameBuffer, 320, 224);
        startLoop(ActiveSystem.MEGADRIVE);
        startAudio();
    }

    /**
     * Loads a PS1 disc through Ps1AndroidSession. A state is unwrapped with the ROM identity and
     * the BIOS checksum; a null payload or a failed load only sets the flag. One frame with no
     * buttons pressed is run to learn the video mode, and modes larger than 640×480 are rejected.
     * On any failure the session is closed and the exception rethrown.
     */
    @Override
    void loadPs1Rom(RomEntry entry, File saveFile) throws IOException {
        Ps1AndroidSession session = Ps1AndroidSession.open(this, entry);
        boolean stateLoadFailed = false;
        try {
            if (saveFile != null && saveFile.isFile()) {
                byte[] payload = Ps1StateEnvelope.unwrap(
                        entry.identity, session.biosChecksum(), readFile(saveFile));
                // A payload that does not unwrap for this disc and BIOS counts as a failed load,
                // and the disc starts fresh.
                stateLoadFailed = payload == null || !session.loadState(payload);
            }
            session.runFrame(0);
            int width = session.width();
            int height = session.height();
            int pixels = width * height;
            // For example, 640×480 (307,200 pixels) is accepted, while 704×480 or a zero height is
            // rejected.
            if (width > 640 || height > 480 || pixels <= 0 || pixels > 640 * 480) {
                throw new IOException("modo de video PS1 no compatible: "
                        + width + "x" + height);
            }
            synchronized (coreLock) {
                ensureFrameBufferCapacity(pixels);
                if (!session.copyFrame(frameBuffer)) {
                    throw new IOException("no se pudo copiar el primer frame PS1");
                }
                ps1Session = session;
                ps1PressedMask = 0;
                ps1TouchMask = 0;
                ps1HardwareKeyMask = 0;
                ps1HardwareAxisMask = 0;
                activeSystem = ActiveSystem.PS1;
                activeAudioSampleRate = session.audioRateHz();
                activeAudioChannelCount = 2;
                // The period follows the session's refresh rate, so 60 Hz gives 16,666,666 ns.
                // runEmulation re-reads it on every pass.
                activeEmulationFrameNanos = Math.max(
                        1_000_000L, 1_000_000_000L / session.refreshHz());
                lastNonBlackPixels = countNonBlack(frameBuffer, pixels);
            }
        } catch (IOException | RuntimeException | Error e) {
            session.close();
            throw e;
        }
        currentRomName = entry.displayName();
        currentSystemName = entry.type.label;
        playerFullscreen = false;
        showPlayerScreen();
        display.setFrame(frameBuffer, session.width(), session.height());
        startLoop(ActiveSystem.PS1);
        startAudio();
        if (stateLoadFailed) {
            showStatus(tr(
                    "Could not load PS1 save state; started from disc.",
                    "No se pudo cargar save state PS1; arrancando desde el disco."));
        }
    }

    /**
     * Loads a CHIP-8 program into the shared chip8 core. No audio stream is started here;
     * runEmulation switches a tone on and off from the sound timer instead.
     */
    @Override
    void loadChip8Rom(RomEntry entry, File saveFile) throws IOException {
        byte[] rom = readFile(new File(entry.path));
        synchronized (coreLock) {
            activeSystem = ActiveSystem.CHIP8;
            chip8.loadRom(rom);
            if (saveFile != null && saveFile.isFile()) {
                chip8.loadState(readFile(saveFile));
            }
            copyChip8Frame(frameBuffer);
            lastNonBlackPixels = countNonBlack(frameBuffer, 64 * 32);
        }
        currentRomName = entry.displayName();
        currentSystemName = entry.type.label;
        playerFullscreen = false;
        showPlayerScreen();
        display.setFrame(frameBuffer, 64, 32);
        startLoop(ActiveSystem.CHIP8);
    }

    /**
     * Loads a NES-family ROM. NesFamilyRomLoader picks the system, such as Famicom, from the entry
     * and the bytes. A state that throws makes the ROM and the battery RAM load again from
     * scratch. When no state was loaded, 30 frames of CPU time run first. The frame is fixed at
     * 256×240.
     */
    @Override
    void loadNesRom(RomEntry entry, File saveFile) throws IOException {
        byte[] rom = readFile(new File(entry.path));
        ActiveSystem loadedSystem = NesFamilyRomLoader.activeSystemFor(entry, rom);
        boolean stateLoadFailed = false;
        synchronized (coreLock) {
            activeSystem = loadedSystem;
            NesFamilyRomLoader.load(nes, entry, rom);
            File sav = nesSaveFile(entry);
            if (sav.isFile()) {
                nes.loadRam(readFile(sav));
            }
            boolean stateLoaded = false;
            if (saveFile != null && saveFile.isFile()) {
                try {
                    nes.loadState(readFile(saveFile));
                    stateLoaded = true;
                } catch (RuntimeException ignored) {
                    NesFamilyRomLoader.load(nes, entry, rom);
                    if (sav.isFile()) {
                        nes.loadRam(readFile(sav));
                    }
                    stateLoadFailed = true;
                }
            }
            // This also runs after a failed state, because stateLoaded stays false in that case.
            if (!stateLoaded) {
                warmUpNesVideo();
            }
            nes.setAudioEnabled(true);
            activeAudioSampleRate = Math.max(8_000, nes.audioSampleRateHz());
            activeAudioChannelCount = 2;
            System.arraycopy(nes.getFrameBuffer(), 0, frameBuffer, 0, 256 * 240);
            lastNonBlackPixels = countNonBlack(frameBuffer, 256 * 240);
        }
        currentRomName = entry.displayName();
        // A ROM that was detected as Famicom is labelled Famicom whatever the entry type says.
        RomType displayType = loadedSystem == ActiveSystem.FAMICOM ? RomType.FAMICOM : entry.type;
        currentSystemName = displayType.label;
        playerFullscreen = false;
        showPlayerScreen();
        display.setFrame(frameBuffer, 256, 240);
        startLoop(loadedSystem);
        startAudio();
        if (stateLoadFailed) {
            String system = loadedSystem == ActiveSystem.FAMICOM
                    ? "Famicom"
                    : NesFamilySavePaths.displayName(entry.type);
            showStatus(tr(
                    "Could not load " + system + " save state; started from ROM.",
                    "No se pudo cargar save state " + system + "; arrancando desde ROM."));
        }
    }

    /**
     * Reads the FDS BIOS from files/bios/disksys.rom. A missing file or one that FdsBios.isValid
     * rejects ends with an IOException that names the cause.
     */
    byte[] readFdsBios() throws IOException {
        File bios = new File(getFilesDir(), "bios/disksys.rom");
        if (!bios.isFile()) {
            throw new IOException("FDS requiere BIOS en " + bios.getAbsolutePath());
        }
        byte[] data = readFile(bios);
        if (!FdsBios.isValid(data)) {
            throw new IOException("BIOS FDS invalida: disksys.rom debe tener 8192 bytes");
        }
        return data;
    }

    /**
     * Loads a Master System ROM. The region comes from the entry's names before the ROM loads, and
     * it is set again after the ROM is reloaded when a state fails. The audio channel count is at
     * least 1.
     */
    @Override
    void loadMasterSystemRom(RomEntry entry, File saveFile) throws IOException {
        byte[] rom = readFile(new File(entry.path));
        SmsRegion region = inferMasterSystemRegion(entry);
        boolean stateLoadFailed = false;
        synchronized (coreLock) {
            activeSystem = ActiveSystem.MASTER_SYSTEM;
            masterSystem.loadRom(rom);
            masterSystem.setRegion(region);
            File ram = masterSystemSaveFile(entry);
            if (ram.isFile()) {
                masterSystem.loadRam(readFile(ram));
            }
            if (saveFile != null && saveFile.isFile()) {
                try {
                    masterSystem.loadState(readFile(saveFile));
                } catch (RuntimeException ignored) {
                    masterSystem.loadRom(rom);
                    masterSystem.setRegion(region);
                    if (ram.isFile()) {
                        masterSystem.loadRam(readFile(ram));
                    }
                    stateLoadFailed = true;
                }
            }
            masterSystem.setAudioEnabled(true);
            activeAudioSampleRate = Math.max(8_000, masterSystem.audioSampleRateHz());
            activeAudioChannelCount = Math.max(1, masterSystem.audioChannelCount());
            masterSystem.copyFrameBufferTo(frameBuffer);
            lastNonBlackPixels = countNonBlack(frameBuffer, 256 * 192);
        }
        currentRomName = entry.displayName();
        currentSystemName = entry.type.label;
        playerFullscreen = false;
        showPlayerScreen();
        display.setFrame(frameBuffer, 256, 192);
        startLoop(ActiveSystem.MASTER_SYSTEM);
        startAudio();
        if (stateLoadFailed) {
            showStatus(tr(
                    "Could not load Master System save state; started from ROM.",
                    "No se pudo cargar save state Master System; arrancando desde ROM."));
        }
    }

    /**
     * Loads a Game Gear ROM the same way as the Master System but without a region. A state that
     * throws makes the ROM and RAM load again from scratch.
     */
    @Override
    void loadGameGearRom(RomEntry entry, File saveFile) throws IOException {
        byte[] rom = readFile(new File(entry.path));
        boolean stateLoadFailed = false;
        synchronized (coreLock) {
            activeSystem = ActiveSystem.GAME_GEAR;
            gameGear.loadRom(rom);
            File ram = gameGearSaveFile(entry);
            if (ram.isFile()) {
                gameGear.loadRam(readFile(ram));
            }
            if (saveFile != null && saveFile.isFile()) {
                try {
                    gameGear.loadState(readFile(saveFile));
                } catch (RuntimeException ignored) {
                    gameGear.loadRom(rom);
                    if (ram.isFile()) {
                        gameGear.loadRam(readFile(ram));
                    }
                    stateLoadFailed = true;
                }
            }
            gameGear.setAudioEnabled(true);
            activeAudioSampleRate = Math.max(8_000, gameGear.audioSampleRateHz());
            activeAudioChannelCount = Math.max(1, gameGear.audioChannelCount());
            gameGear.copyFrameBufferTo(frameBuffer);
            lastNonBlackPixels = countNonBlack(frameBuffer, GAME_GEAR_FRAME_PIXELS);
        }
        currentRomName = entry.displayName();
        currentSystemName = entry.type.label;
        playerFullscreen = false;
        showPlayerScreen();
        display.setFrame(frameBuffer, GAME_GEAR_WIDTH, GAME_GEAR_HEIGHT);
        startLoop(ActiveSystem.GAME_GEAR);
        startAudio();
        if (stateLoadFailed) {
            showStatus(tr(
                    "Could not load Game Gear save state; started from ROM.",
                    "No se pudo cargar save state Game Gear; arrancando desde ROM."));
        }
    }

    /**
     * Loads a Neo Geo Pocket ROM. Each load builds a new core object, the colour model or the
     * original, chosen by isNeoGeoPocketColorRom, and the system name shown follows the same
     * choice.
     */
    @Override
    void loadNeoGeoPocketRom(RomEntry entry, File saveFile) throws IOException {
        byte[] rom = readFile(new File(entry.path));
        boolean colorRom = isNeoGeoPocketColorRom(entry, rom);
        boolean stateLoadFailed = false;
        synchronized (coreLock) {
            activeSystem = ActiveSystem.NEO_GEO_POCKET;
            neoGeoPocket = colorRom ? new NeoGeoPocketColor() : new NeoGeoPocket();
            neoGeoPocket.loadRom(rom);
            File ram = neoGeoPocketSaveFile(entry);
            if (ram.isFile()) {
                neoGeoPocket.loadRam(readFile(ram));
            }
            if (saveFile != null && saveFile.isFile()) {
                try {
                    neoGeoPocket.loadState(readFile(saveFile));
                } catch (RuntimeException ignored) {
                    neoGeoPocket.loadRom(rom);
                    if (ram.isFile()) {
                        neoGeoPocket.loadRam(readFile(ram));
                    }
                    stateLoadFailed = true;
                }
            }
            neoGeoPocket.setAudioEnabled(true);
            activeAudioSampleRate = Math.max(8_000, neoGeoPocket.audioSampleRateHz());
            activeAudioChannelCount = Math.max(1, neoGeoPocket.audioChannelCount());
            neoGeoPocket.copyFrameBufferTo(frameBuffer);
            lastNonBlackPixels = countNonBlack(frameBuffer, NEO_GEO_POCKET_FRAME_PIXELS);
        }
        currentRomName = entry.displayName();
        currentSystemName = colorRom ? "Neo Geo Pocket Color" : entry.type.label;
        playerFullscreen = false;
        showPlayerScreen();
        display.setFrame(frameBuffer, NEO_GEO_POCKET_WIDTH, NEO_GEO_POCKET_HEIGHT);
        startLoop(ActiveSystem.NEO_GEO_POCKET);
        startAudio();
        if (stateLoadFailed) {
            showStatus(tr(
                    "Could not load Neo Geo Pocket save state; started from ROM.",
                    "No se pudo cargar save state Neo Geo Pocket; arrancando desde ROM."));
        }
    }

    /**
     * Reads the ROM file and delegates to the two-argument test. On any exception, such as an
     * unreadable file, it applies the same name test directly, and a null entry counts as empty
     * text.
     */
    boolean isNeoGeoPocketColorRom(RomEntry entry) {
        try {
            return isNeoGeoPocketColorRom(entry, readFile(new File(entry.path)));
        } catch (Exception e) {
            String text = ((entry == null ? "" : entry.name) + " "
                    + (entry == null ? "" : entry.path)).toLowerCase(java.util.Locale.ROOT);
            return text.endsWith(".ngc") || text.contains(".ngc ");
        }
    }

    /**
     * Colour when the lowercase text "name path" ends with ".ngc" or contains ".ngc " at the end
     * of the name. For example, "Game.NGC /roms/game.ngc" ends with ".ngc", so the result is true.
     */
    boolean isNeoGeoPocketColorRom(RomEntry entry, byte[] rom) {
        String text = ((entry == null ? "" : entry.name) + " "
                + (entry == null ? "" : entry.path)).toLowerCase(java.util.Locale.ROOT);
        return text.endsWith(".ngc") || text.contains(".ngc ");
    }

    /**
     * PAL when any marker appears in the lowercase display name, name or path; otherwise NTSC. For
     * example, "Sonic (E).sms" contains "(e)" and gives PAL, while "Sonic (U).sms" gives NTSC.
     */
    SmsRegion inferMasterSystemRegion(RomEntry entry) {
        String text = ((entry == null ? "" : entry.displayName()) + " "
                + (entry == null ? "" : entry.name) + " "
                + (entry == null ? "" : entry.path))
                .toLowerCase(java.util.Locale.ROOT);
        return text.contains("(e)") || text.contains("[e]") || text.contains("europe")
                || text.contains("(pal)") || text.contains("[pal]") || text.contains(" pal")
                ? SmsRegion.PAL
                : SmsRegion.NTSC;
    }

    /**
     * Runs 30 frames' worth of CPU cycles before the first frame is copied. Math.max(1, …) counts
     * every step as at least one cycle, so the loop ends even when stepInstruction returns zero or
     * less.
     */
    void warmUpNesVideo() {
        final int cpuBudget = NES_CPU_CYCLES_PER_FRAME * 30;
        for (int cycles = 0; cycles < cpuBudget; ) {
            cycles += Math.max(1, nes.stepInstruction());
        }
    }

    /**
     * Starts an emulation loop for loopSystem. It sets the active system, a new emulation
     * generation, the pass period (except for Mega Drive and PS1, which keep their load-time
     * values), the loop flags and the FPS state, and schedules an auto-save 60 s ahead. It then
     * runs the task on the RGSS single-thread executor or on a new named thread at NORM_PRIORITY +
     * 2. A loop from an earlier start exits because its generation no longer matches.
     */
    @Override
    void startLoop(ActiveSystem loopSystem) {
        activeSystem = loopSystem;
        // Pre-incremented, so every start gets its own number. runEmulation and the crash handler
        // compare against it.
        final long generation = ++emulationLaunchGeneration;
        final long loadGeneration = rpgMakerLaunchGeneration;
        // Mega Drive and PS1 set activeEmulationFrameNanos from their core's refresh rate during
        // load.
        if (loopSystem != ActiveSystem.MEGADRIVE && loopSystem != ActiveSystem.PS1) {
            activeEmulationFrameNanos = NesAndroidPacing.frameNanosFor(
                    loopSystem,
                    loopSystem == ActiveSystem.RPG_MAKER
                            ? RGSS_XP_FRAME_NANOS
                            : DEFAULT_EMULATION_FRAME_NANOS);
        }
        alive = true;
        running = true;
        publishModuleSession();
        frameCounter = 0;
        lastFpsAt = System.nanoTime();
        drawnFrameFps = Double.NaN;
        if (drawnFpsDisplay != null) {
            drawnFpsDisplay.setFpsMeterEnabled(false, lastFpsAt);
            drawnFpsDisplay = null;
        }
        nextAutoSaveAtMs = System.currentTimeMillis() + 60_000L;
        Runnable emulationTask = () -> {
            try {
                if (loopSystem == ActiveSystem.RPG_MAKER) {
                    // The initializer is taken once and cleared. If it is missing, the task fails
                    // and goes through the crash handler below.
                    Runnable rgssInitializer = pendingRpgMakerRgssInitializer;
                    pendingRpgMakerRgssInitializer = null;
                    if (rgssInitializer == null) {
                        throw new IllegalStateException("RGSS session initializer is missing");
                    }
                    android.util.Log.i("NelkanoRGSSBoot",
                            "phase=executor-initializer-start generation=" + loadGeneration);
                    rgssInitializer.run();
                    android.util.Log.i("NelkanoRGSSBoot",
                            "phase=executor-initializer-ready generation=" + loadGeneration);
                }
                runEmulation(generation);
            } catch (Throwable t) {
                // On any crash: a pending DS overlay is cancelled, the probe is told and the error
                // logged. If the loop is still current, its flags are cleared, a failed 3DS core
                // is destroyed under coreLock, and the UI shows the message.
                if (loopSystem == ActiveSystem.NDS) {
                    cancelCurrentNdsVisualLoadingProgress("runtime_failure");
                }
                commercialProbeDiagnostics.onRuntimeFailure(t);
                android.util.Log.e("NelkanoRuntime", "emulation loop crashed", t);
                // A crash from a loop that has already been replaced is only logged.
                if (generation == emulationLaunchGeneration) {
                    alive = false;
                    running = false;
                    // The surface is captured before destroyN3dsLocked sets n3dsVulkanSurface to
                    // null, so the UI step can still hide it.
                    SurfaceView stoppedSurface =
                            loopSystem == ActiveSystem.N3DS ? n3dsVulkanSurface : null;
                    if (loopSystem == ActiveSystem.N3DS) {
                        // Destroy the failed 3DS core under the core lock.
                        synchronized (coreLock) {
                            // Checked again inside the lock, since stopLoop or a new launch may
                            // have moved the generation while this thread waited for coreLock.
                            if (generation == emulationLaunchGeneration
                                    && activeSystem == ActiveSystem.N3DS) {
                                destroyN3dsLocked();
                            }
                        }
                    }
                    runOnUiThread(() -> {
                        if (generation != emulationLaunchGeneration) {
                            return;
                        }
                        if (loopSystem == ActiveSystem.N3DS) {
                            stopAudio();
                            if (stoppedSurface != null) {
                                stoppedSurface.setVisibility(View.INVISIBLE);
                            }
                            GameBoyDisplayView failedDisplay = display;
                            if (failedDisplay != null) {
                                failedDisplay.setVisibility(View.INVISIBLE);
                            }
                        }
                        publishModuleSession();
                        showStatus(tr("Emulation stopped: ", "Emulacion detenida: ")
                                + t.getMessage());
                    });
                }
            } finally {
                // The RGSS project is closed only when no newer RPG Maker launch has started since
                // this task was created.
                if (loopSystem == ActiveSystem.RPG_MAKER
                        && rpgMakerRgssStartedProject != null
                        && loadGeneration == rpgMakerLaunchGeneration) {
                    rpgMakerRgssStartedProject.close();
                    rpgMakerRgssStartedProject = null;
                    rpgMakerRgssScene = null;
                }
            }
        };
        // RPG Maker runs on a reusable single-thread executor with the same raised priority. A new
        // executor is created when there is none or the old one was shut down. stopLoop waits on
        // rpgMakerRgssTask instead of joining a thread.
        if (loopSystem == ActiveSystem.RPG_MAKER) {
            if (rpgMakerRgssExecutor == null || rpgMakerRgssExecutor.isShutdown()) {
                rpgMakerRgssExecutor = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "android-rpgmaker-rgss");
                    thread.setPriority(Thread.NORM_PRIORITY + 2);
                    return thread;
                });
            }
            rpgMakerRgssTask = rpgMakerRgssExecutor.submit(emulationTask);
            return;
        }
        // The thread name follows the system. Systems not listed, Game Boy among them, get
        // "android-gb-session".
        emulationThread = new Thread(
                emulationTask,
                loopSystem == ActiveSystem.CHIP8
                        ? "android-chip8-session"
                        : loopSystem == ActiveSystem.GBA
                                ? "android-gba-session"
                                : loopSystem == ActiveSystem.NDS
                                        ? "android-nds-session"
                                        : loopSystem == ActiveSystem.N3DS
                                                ? "android-3ds-session"
                                                : loopSystem == ActiveSystem.MEGADRIVE
                                                        ? "android-megadrive-session"
                                                        : loopSystem == ActiveSystem.PS1
                                                                ? "android-ps1-session"
                                                                : loopSystem == ActiveSystem.MASTER_SYSTEM
                                                                        ? "android-sms-session"
                                                                        : loopSystem == ActiveSystem.GAME_GEAR
                                                                                ? "android-gg-session"
                                                                                : loopSystem
                                                                                 == ActiveSystem.NEO_GEO_POCKET
                                                                                        ? "android-ngp-session"
                                                                                        : isNesFamily(loopSystem)
                                                                                                ? "android-nes-session"
                                                                                                : "android-gb-session");
        emulationThread.setPriority(Thread.NORM_PRIORITY + 2);
        emulationThread.start();
    }

    /**
     * Called from runEmulation under coreLock before each RGSS tick. It feeds up to 64 key events
     * for the current frame into the scene, mapping each key to an RGSS input code and skipping
     * keys that map to 0, then feeds every text or extended-key event. It does nothing without a
     * scene.
     */
    void drainRpgMakerRgssInputQueueLocked() {
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        if (scene == null) {
            return;
        }
        rpgMakerRgssInputQueue.beginFrame();
        // The cap of 64 bounds the key work per pass; no more key events are polled after that in
        // this call.
        for (int processed = 0; processed < 64; processed++) {
            RpgMakerRgssInputQueue.Event event = rpgMakerRgssInputQueue.pollForCurrentFrame();
            if (event == null) {
                break;
            }
            int code = rpgMakerRgssInputCode(event.keyCode);
            if (code != 0) {
                scene.setRgssInputPressed(code, event.pressed);
            }
        }
        rpgMakerRgssTextInputQueue.beginFrame();
        // Text and extended-key events have no cap and are polled until the queue returns null.
        while (true) {
            RpgMakerRgssTextInputQueue.Event event =
                    rpgMakerRgssTextInputQueue.pollForCurrentFrame();
            if (event == null) {
                break;
            }
            if (event.isText()) {
                scene.appendTextInput(event.text);
            } else {
                scene.setExtendedInputPressed(event.key, event.pressed);
            }
        }
    }

    /**
     * Main loop of every system except the deferred 3DS case. Each pass checks pause, decides
     * whether this pass draws, steps the core under coreLock, and outside the lock writes audio,
     * feeds streaming, presents the frame, logs profiles, updates FPS and sleeps until the next
     * deadline. nextDeadline advances by one period per pass, while nextDrawAt advances by the
     * display interval. A pass draws only when nextDrawAt has been reached, so some passes emulate
     * without drawing.
     */
    @Override
    void runEmulation(long generation) {
        // Gives this thread Android's urgent-display priority on top of the Java priority set in
        // startLoop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // The period is floored at 1 ms and re-read at the end of every pass.
        long emulatedNanos = Math.max(1_000_000L, activeEmulationFrameNanos);
        // nextDrawAt paces presentation; nextDeadline paces emulation.
        long nextDrawAt = System.nanoTime();
        long nextDeadline = nextDrawAt;
        long linkCatchupDeadline = 0L;
        long linkIncompleteFrames = 0L;
        long linkSlowLogAt = 0L;
        // The loop ends when stopLoop clears alive or any newer start or stop moves the
        // generation.
        while (alive && generation == emulationLaunchGeneration) {
            // While paused, the deadlines are reset every 8 ms so resuming does not try to catch
            // up on the paused time.
            if (!running) {
                if (drawnFpsDisplay != null) {
                    drawnFpsDisplay.setFpsMeterEnabled(false, System.nanoTime());
                    drawnFrameFps = Double.NaN;
                }
                sleepMillis(8L);
                nextDeadline = System.nanoTime();
                nextDrawAt = nextDeadline;
                continue;
            }
            long nowNanos = System.nanoTime();
            // Decided once per pass, before stepping, so every branch agrees on whether to copy a
            // frame.
            boolean shouldRenderVideo = nowNanos >= nextDrawAt;
            ActiveSystem profileSystem = activeSystem;
            // Host timing is gathered only for DS or 3DS with their perf flag on, and otherwise
            // stays null.
            HostProfileTimingWindow hostProfile =
                    profileSystem == ActiveSystem.NDS && NDS_PERF_LOG
                            ? ndsHostProfileTiming
                            : (profileSystem == ActiveSystem.N3DS && N3DS_PERF_LOG
                                    ? n3dsHostProfileTiming
                                    : null);
            // Per-pass outputs are filled inside the lock and used after it. The default 160×144
            // size is the one the Game Boy branch uses.
            byte[] pcmToPlay = null;
            short[] ps1Pcm = null;
            int ps1PcmCount = 0;
            int[] rgbaToDraw = null;
            int frameWidth = 160;
            int frameHeight = 144;
            String nativeProfile = null;
            String nativeProfileTag = null;
            NdsColdReplayPlan coldReplayPlan = null;
            GameBoyDisplayView directFrameView = null;
            boolean directFrameReady = false;
            boolean chip8ToneOn = false;
            boolean n3dsFrameDeferred = false;
            boolean rgssStateActionRan = false;
            long activeGbaHandle = 0L;
            boolean gbaLinkFrameIncomplete = false;
            int gbaLinkFrameCycles = 0;
            long ps1SessionStartedNanos = 0L;
            long ps1StepNanos = 0L;
            long ps1BatteryNanos = 0L;
            long ps1AudioDrainNanos = 0L;
            long ps1FrameCopyNanos = 0L;
            // All core stepping and frame copies happen under coreLock. Loaders and stopLoop,
            // which swap or destroy cores under the same lock, therefore never run in the middle
            // of a step.
            synchronized (coreLock) {
                if (profileSystem == ActiveSystem.GAME_BOY) {
                    gameBoy.runCycles(GB_FRAME_CYCLES);
                    pcmToPlay = gameBoy.drainAudioPcm16();
                    if (shouldRenderVideo) {
                        gameBoy.copyFrameBufferTo(frameBuffer);
                        rgbaToDraw = nextRenderBuffer();
                        System.arraycopy(frameBuffer, 0, rgbaToDraw, 0, GB_WIDTH * GB_HEIGHT);
                    }
                } else if (profileSystem == ActiveSystem.NDS) {
                    long activeCore = ndsHandle;
                    boolean portrait = AndroidResponsiveUi.isPortrait(this);
                    frameWidth = ndsDisplayWidth(portrait);
                    frameHeight = ndsDisplayHeight(portrait);
                    int pixels = ndsDisplayPixelCount(portrait);
                    if (activeCore != 0L) {
                        boolean perf = NDS_PERF_LOG;
                        HostProfileTimingWindow hostTiming = ndsHostProfileTiming;
                        coldReplayPlan = ndsColdReplayPlan;
                        // A cold replay drives its own input.
                        if (coldReplayPlan == null) {
                            applyQueuedNdsInput(activeCore);
                        }
                        // The budget grows with lateness but is capped at three periods. For
                        // example, with a period of 16,666,666 ns and 10 ms of lateness the budget
                        // is 26,666,666 ns, about 1,787,412 cycles; 100 ms of lateness is capped
                        // at 50,000,000 ns.
                        long displayBudgetNanos = emulatedNanos
                                + Math.min(emulatedNanos * 2L, Math.max(0L, nowNanos - nextDeadline));
                        long ndsBudgetCycles = Math.max(
                                1L,
                                NDS_ARM9_CLOCK_HZ * displayBudgetNanos / 1_000_000_000L);
                        // The native wall budget is the display budget plus 1 ms, clamped between
                        // 2 ms and 20 ms. The 26,666,666 ns example gets 20 ms.
                        long ndsDrainBudgetNanos = Math.max(
                                2_000_000L,
                                Math.min(
                                        NDS_MAX_NATIVE_WORK_NANOS,
                                        displayBudgetNanos + 1_000_000L));
                        int requestedCycles = (int) ndsBudgetCycles;
                        if (coldReplayPlan != null) {
                            requestedCycles = coldReplayPlan.prepareStep(
                                    activeCore, requestedCycles);
                        }
                        long stepStartedAt = perf ? System.nanoTime() : 0L;
                        long ndsAdvancedCycles = NdsNative.stepVideoCycles(
                                activeCore, requestedCycles, ndsDrainBudgetNanos);
                        // Without a replay, nextDeadline is adjusted by the catch-up credit that
                        // NdsFramePacing computes from the cycles actually run. A replay keeps
                        // plain per-pass pacing.
                        if (coldReplayPlan == null) {
                            nextDeadline += NdsFramePacing.catchUpCreditNanos(
                                    ndsAdvancedCycles, NDS_ARM9_CLOCK_HZ, emulatedNanos);
                        }
                        if (perf) {
                            hostTiming.execution(System.nanoTime() - stepStartedAt);
                        }
                        long audioStartedAt = perf ? System.nanoTime() : 0L;
                        pcmToPlay = NdsNative.drainAudioPcm16(activeCore);
                        if (coldReplayPlan != null) {
                            coldReplayPlan.afterStep(
                                    activeCore, ndsAdvancedCycles, pcmToPlay, 2);
                        }
                        if (perf) {
                            hostTiming.audioDrain(System.nanoTime() - audioStartedAt);
                        }
                        long copyStartedAt = perf && shouldRenderVideo ? System.nanoTime() : 0L;
                        // Frames are copied only on drawing passes and only when the native side
                        // reports changed content, so an unchanged picture draws nothing this
                        // pass.
                        boolean ndsPacketChanged = shouldRenderVideo
                                && NdsNative.copyFramesArgbIfChanged(
                                        activeCore, ndsTopFrame, ndsBottomFrame);
                        if (perf && shouldRenderVideo) {
                            hostTiming.jniCopy(System.nanoTime() - copyStartedAt);
                        }
                        // A changed frame goes to the frame hub as two 256×192 screens, is
                        // composed for the current orientation, is copied into the next render
                        // buffer and is then checked for faults and freezes.
                        if (ndsPacketChanged) {
                            long publishStartedAt = perf ? System.nanoTime() : 0L;
                            NelkanoApplication.modules(this).frameHub().publishArgb(
                                    EmulationSystem.NDS, EmulationScreen.TOP,
                                    ndsTopFrame, 256, 192, nowNanos);
                            NelkanoApplication.modules(this).frameHub().publishArgb(
                                    EmulationSystem.NDS, EmulationScreen.BOTTOM,
                                    ndsBottomFrame, 256, 192, nowNanos);
                            if (perf) {
                                hostTiming.frameHub(System.nanoTime() - publishStartedAt);
                            }
                            long compositionStartedAt = perf ? System.nanoTime() : 0L;
                            ensureFrameBufferCapacity(pixels);
                            composeNdsFrame(frameBuffer, portrait);
                            rgbaToDraw = nextRenderBuffer();
                            System.arraycopy(frameBuffer, 0, rgbaToDraw, 0, pixels);
                            if (perf) {
                                hostTiming.composition(System.nanoTime() - compositionStartedAt);
                            }
                            maybeCaptureNdsFreeze(activeCore);
                        }
                        // At most one native performance summary per second. It is logged after
                        // the lock together with the host window.
                        if (perf && nowNanos - ndsPerfLastLogNanos >= 1_000_000_000L) {
                            ndsPerfLastLogNanos = nowNanos;
                            nativeProfile = NdsNative.performanceSummary(activeCore);
                            nativeProfileTag = NDS_PERF_LOG_TAG;
                        }
                    }
                } else if (profileSystem == ActiveSystem.N3DS) {
                    long activeCore = n3dsHandle;
                    boolean portrait = AndroidResponsiveUi.isPortrait(this);
                    frameWidth = dualScreenDisplayWidth(portrait);
                    frameHeight = dualScreenDisplayHeight(portrait);
                    int stereoPixels = dualScreenDisplayPixelCount(portrait);
                    if (activeCore != 0L) {
                        // The frame runs unless Vulkan is requested, no surface is bound yet and
                        // the surface lifecycle says to wait. In that case the pass is only marked
                        // as deferred.
                        if (!n3dsVulkanPresentationRequested
                                || n3dsVulkanSurfaceBound
                                || !n3dsVulkanSurfaceLifecycle.shouldDeferFrame(
                                        n3dsVulkanLaunchGeneration,
                                        n3dsVulkanSurfaceEpoch,
                                        SystemClock.uptimeMillis())) {
                            boolean perf = N3DS_PERF_LOG;
                            HostProfileTimingWindow hostTiming = n3dsHostProfileTiming;
                            long executionStartedAt = perf ? System.nanoTime() : 0L;
                            N3dsDiagnosticReplay localReplay = n3dsDiagnosticReplay;
                            if (localReplay != null) {
                                localReplay.before(activeCore);
                            }
                            // Zero or negative cycles means the core stopped. Its error text
                            // becomes an exception that ends the loop through the crash handler in
                            // startLoop.
                            int frameCycles = N3dsNative.runFrame(activeCore);
                            // The keyboard poll gets a check that returns false once this handle
                            // is no longer the published one.
                            n3dsKeyboardUi.poll(this, activeCore, () -> n3dsHandle == activeCore);
                            if (localReplay != null) {
                                localReplay.executed(frameCycles);
                            }
                            if (perf) {
                                hostTiming.execution(System.nanoTime() - executionStartedAt);
                            }
                            if (frameCycles <= 0) {
                                if (perf) {
                                    N3dsNative.performanceSummary(activeCore);
                                }
                                String reason = N3dsNative.lastError(activeCore);
                                if (reason == null || reason.trim().isEmpty()) {
                                    reason = "el core 3DS no indico el motivo";
                                }
                                throw new IllegalStateException("3DS detenido: " + reason);
                            }
                            long audioStartedAt = perf ? System.nanoTime() : 0L;
                            pcmToPlay = N3dsNative.drainAudioPcm16(activeCore);
                            if (localReplay != null) {
                                localReplay.audio(pcmToPlay, activeAudioSampleRate, activeAudioChannelCount);
                            }
                            if (perf) {
                                hostTiming.audioDrain(System.nanoTime() - audioStartedAt);
                            }
                            EmulationFrameHub frameHub = NelkanoApplication.modules(this).frameHub();
                            // Copied frames are needed when Vulkan is not requested and streaming
                            // or a frame-hub consumer is active.
                            boolean hasStereoFrameConsumer =
                                    frameHub.hasConsumer(EmulationSystem.N3DS, EmulationScreen.TOP)
                                            || frameHub.hasConsumer(
                                                    EmulationSystem.N3DS, EmulationScreen.BOTTOM);
                            // Streaming and frame consumers need copied frames instead of a Vulkan present.
                            boolean vulkanStreamingNeedsFrame = !n3dsVulkanPresentationRequested
                                    && (streamingCoordinator != null
                                            && streamingCoordinator.isActive()
                                            || streamingCaptureView != null
                                            || streamingCapturePending
                                            || hasStereoFrameConsumer);
                            // Native Vulkan present happens only on drawing passes with Vulkan
                            // requested, the surface bound and no copied frame needed.
                            boolean presentNativeVulkan = shouldRenderVideo
                                    && n3dsVulkanPresentationRequested
                                    && n3dsVulkanSurfaceBound
                                    && !vulkanStreamingNeedsFrame;
                            // Orientation comes from the bound surface when there is one,
                            // otherwise from the current UI.
                            boolean vulkanPortrait = n3dsVulkanSurfaceBound
                                    ? n3dsVulkanSurfacePortrait : portrait;
                            long presentStartedAt =
                                    perf && presentNativeVulkan ? System.nanoTime() : 0L;
                            boolean vulkanPresented = presentNativeVulkan
                                    && N3dsNative.presentVulkan(activeCore, vulkanPortrait);
                            if (perf && presentNativeVulkan) {
                                hostTiming.presentation(System.nanoTime() - presentStartedAt);
                            }
                            // Visibility changes are posted only when the active flag actually
                            // changes.
                            setN3dsVulkanPresentationActive(vulkanPresented);
                            // When the replay reports completion, its input is released and the
                            // replay is dropped so later passes run without it.
                            if (localReplay != null
                                    && localReplay.presented(activeCore,
                                            vulkanPresented, n3dsDiagnosticSession)) {
                                android.util.Log.i("Nelkano3dsProfile",
                                        "replay_complete=" + localReplay.id
                                                + " originals_verified=1");
                                localReplay.releaseInput(activeCore);
                                n3dsDiagnosticReplay = null;
                            }
                            // A failed present is logged at most about once per second, and only
                            // with perf logging on.
                            if (shouldRenderVideo
                                    && n3dsVulkanPresentationRequested
                                    && n3dsVulkanSurfaceBound
                                    && !vulkanPresented) {
                                if (perf
                                        && nowNanos - n3dsPerfLastLogNanos >= 1_000_000_000L) {
                                    android.util.Log.w("Nelkano3dsVulkan",
                                            "present failed: " + N3dsNative.lastError(activeCore));
                                }
                            }
                            long copyStartedAt =
                                    perf && shouldRenderVideo && !vulkanPresented
                                            ? System.nanoTime() : 0L;
                            // CPU copies happen only when Vulkan was not requested at all. The top
                            // screen is 400×240 and the bottom 320×240.
                            boolean copiedCoreFrame = shouldRenderVideo
                                    && !n3dsVulkanPresentationRequested
                                    && !vulkanPresented
                                    && N3dsNative.copyFramesArgb(
                                            activeCore, n3dsTopFrame, n3dsBottomFrame);
                            if (perf && shouldRenderVideo && !vulkanPresented) {
                                hostTiming.jniCopy(System.nanoTime() - copyStartedAt);
                            }
                            if (copiedCoreFrame) {
                                long publishStartedAt = perf ? System.nanoTime() : 0L;
                                NelkanoApplication.modules(this).frameHub().publishArgb(
                                        EmulationSystem.N3DS, EmulationScreen.TOP,
                                        n3dsTopFrame, 400, 240, nowNanos);
                                NelkanoApplication.modules(this).frameHub().publishArgb(
                                        EmulationSystem.N3DS, EmulationScreen.BOTTOM,
                                        n3dsBottomFrame, 320, 240, nowNanos);
                                if (perf) {
                                    hostTiming.frameHub(System.nanoTime() - publishStartedAt);
                                }
                                long compositionStartedAt = perf ? System.nanoTime() : 0L;
                                ensureFrameBufferCapacity(stereoPixels);
                                composeN3dsFrame(frameBuffer, portrait);
                                rgbaToDraw = nextRenderBuffer();
                                System.arraycopy(frameBuffer, 0, rgbaToDraw, 0, stereoPixels);
                                if (perf) {
                                    hostTiming.composition(System.nanoTime() - compositionStartedAt);
                                }
                            }
                            if (perf && nowNanos - n3dsPerfLastLogNanos >= 1_000_000_000L) {
                                n3dsPerfLastLogNanos = nowNanos;
                                nativeProfile = N3dsNative.performanceSummary(activeCore);
                                nativeProfileTag = N3DS_PERF_LOG_TAG;
                            }
                        } else {
                            // The Vulkan surface is not ready yet; wait before running the frame.
                            n3dsFrameDeferred = true;
                        }
                    }
                } else if (profileSystem == ActiveSystem.GBA) {
                    long activeCore = gbaHandle;
                    if (activeCore != 0L) {
                        GbaCableLinkSession activeLink = gbaCableLinkSession;
                        updateGbaDebugAutoPressA(activeCore);
                        // With a cable link the frame runs in 18 slices. Each slice steps 16,384
                        // cycles with the packets that arrived for this core and queues what the
                        // core sends; the last slice is flagged.
                        if (activeLink != null) {
                            // Run the frame in slices, exchanging link packets between them.
                            for (int slice = 0; slice < GBA_LINK_SLICES_PER_FRAME; slice++) {
                                boolean lastSlice = slice == GBA_LINK_SLICES_PER_FRAME - 1;
                                activeLink.enqueueOutboundPacket(GbaNative.stepLinkSlice(
                                        activeCore,
                                        activeLink.drainInboundForCore(),
                                        GBA_LINK_SLICE_CYCLES,
                                        lastSlice));
                            }
                            activeLink.onCoreFramePumped();
                            gbaLinkFrameCycles = GbaNative.linkFrameCycles(activeCore);
                            // For example, a link frame that reports 262,144 cycles is incomplete,
                            // while 0 or 280,896 is not.
                            gbaLinkFrameIncomplete = gbaLinkFrameCycles > 0
                                    && gbaLinkFrameCycles < GBA_FRAME_CYCLES;
                            activeGbaHandle = activeCore;
                        } else {
                            GbaNative.stepFrame(activeCore);
                        }
                        pcmToPlay = GbaNative.drainAudioPcm16(activeCore);
                        if (shouldRenderVideo) {
                            rgbaToDraw = nextRenderBuffer();
                            // A failed copy leaves nothing to draw this pass.
                            if (!GbaNative.copyFrameArgb(activeCore, rgbaToDraw)) {
                                rgbaToDraw = null;
                            }
                        }
                    }
                    frameWidth = 240;
                    frameHeight = 160;
                } else if (profileSystem == ActiveSystem.MEGADRIVE) {
                    long activeCore = megaDriveHandle;
                    if (activeCore != 0L) {
                        MegaDriveNative.stepFrame(activeCore);
                        pcmToPlay = MegaDriveNative.drainAudioPcm16(activeCore);
                        if (shouldRenderVideo) {
                            rgbaToDraw = nextRenderBuffer();
                            if (MegaDriveNative.copyFrameArgb(activeCore, rgbaToDraw)) {
                                // The drawn frame is also mirrored into frameBuffer.
                                System.arraycopy(rgbaToDraw, 0, frameBuffer, 0, 320 * 224);
                            } else {
                                rgbaToDraw = null;
                            }
                        }
                    }
                    frameWidth = 320;
                    frameHeight = 224;
                } else if (profileSystem == ActiveSystem.PS1) {
                    Ps1AndroidSession session = ps1Session;
                    if (session != null) {
                        ps1SessionStartedNanos = System.nanoTime();
                        long started = System.nanoTime();
                        session.runFrame(ps1PressedMask);
                        ps1StepNanos = System.nanoTime() - started;
                        started = System.nanoTime();
                        session.maybeFlushMemoryCards(System.currentTimeMillis());
                        ps1BatteryNanos = System.nanoTime() - started;
                        frameWidth = session.width();
                        frameHeight = session.height();
                        int pixels = frameWidth * frameHeight;
                        // A mode larger than 640×480 skips audio and video for this pass but still
                        // keeps stepping.
                        if (frameWidth <= 640 && frameHeight <= 480 && pixels > 0 && pixels <= 640 * 480) {
                            ensureFrameBufferCapacity(pixels);
                            // Re-read every pass, so a refresh-rate change takes effect at the
                            // next pacing step.
                            activeEmulationFrameNanos = Math.max(
                                    1_000_000L, 1_000_000_000L / session.refreshHz());
                            long audioStarted = System.nanoTime();
                            ps1PcmCount = session.drainAudio();
                            ps1Pcm = session.audioBuffer();
                            ps1AudioDrainNanos = System.nanoTime() - audioStarted;
                            if (shouldRenderVideo) {
                                long copyStarted = System.nanoTime();
                                GameBoyDisplayView ps1Display = display;
                                // When there is no streaming coordinator and a display exists, the
                                // frame is copied straight into the display's buffer and submitted
                                // after the lock. A failed copy cancels that direct frame.
                                if (streamingCoordinator == null && ps1Display != null) {
                                    // Copy straight into the display's buffer when nothing else needs the frame.
                                    int[] directFrame = ps1Display.beginDirectFrame(frameWidth, frameHeight);
                                    if (directFrame != null) {
                                        if (session.copyFrame(directFrame)) {
                                            directFrameReady = true;
                                            directFrameView = ps1Display;
                                        } else {
                                            ps1Display.cancelDirectFrame();
                                        }
                                    }
                                } else {
                                    rgbaToDraw = nextRenderBuffer();
                                    if (!session.copyFrame(rgbaToDraw)) {
                                        rgbaToDraw = null;
                                    }
                                }
                                ps1FrameCopyNanos = System.nanoTime() - copyStarted;
                            }
                        }
                    }
                } else if (profileSystem == ActiveSystem.CHIP8) {
                    // CHIP-8 runs 12 instructions per pass, then ticks its timers once. The tone
                    // stays on while the sound timer is above 0.
                    for (int chipIndex = 0; chipIndex < 12; chipIndex++) {
                        chip8.cycle();
                    }
                    chip8.updateTimers();
                    chip8ToneOn = chip8.getSoundTimer() > 0;
                    if (shouldRenderVideo) {
                        copyChip8Frame(frameBuffer);
                        rgbaToDraw = nextRenderBuffer();
                        System.arraycopy(frameBuffer, 0, rgbaToDraw, 0, 64 * 32);
                    }
                    frameWidth = 64;
                    frameHeight = 32;
                } else if (isNesFamily(profileSystem)) {
                    // Runs at least NES_CPU_CYCLES_PER_FRAME cycles; the last instruction may
                    // overshoot, and the overshoot is not carried to the next pass.
                    for (int i = 0; i < NES_CPU_CYCLES_PER_FRAME; ) {
                        i += Math.max(1, nes.stepInstruction());
                    }
                    pcmToPlay = nes.drainAudioPcm16();
                    if (shouldRenderVideo) {
                        int[] sourceFrame = nes.getFrameBuffer();
                        rgbaToDraw = nextRenderBuffer();
                        System.arraycopy(sourceFrame, 0, rgbaToDraw, 0, 256 * 240);
                        System.arraycopy(sourceFrame, 0, frameBuffer, 0, 256 * 240);
                    }
                    frameWidth = 256;
                    frameHeight = 240;
                } else if (profileSystem == ActiveSystem.MASTER_SYSTEM) {
                    masterSystem.runFrame();
                    pcmToPlay = masterSystem.drainAudioPcm16();
                    if (shouldRenderVideo) {
                        rgbaToDraw = nextRenderBuffer();
                        masterSystem.copyFrameBufferTo(rgbaToDraw);
                        System.arraycopy(rgbaToDraw, 0, frameBuffer, 0, 256 * 192);
                    }
                    frameWidth = 256;
                    frameHeight = 192;
                } else if (profileSystem == ActiveSystem.GAME_GEAR) {
                    gameGear.runFrame();
                    pcmToPlay = gameGear.drainAudioPcm16();
                    if (shouldRenderVideo) {
                        rgbaToDraw = nextRenderBuffer();
                        gameGear.copyFrameBufferTo(rgbaToDraw);
                        System.arraycopy(rgbaToDraw, 0, frameBuffer, 0, GAME_GEAR_FRAME_PIXELS);
                    }
                } else if (profileSystem == ActiveSystem.NEO_GEO_POCKET) {
                    frameWidth = NEO_GEO_POCKET_WIDTH;
                    frameHeight = NEO_GEO_POCKET_HEIGHT;
                    neoGeoPocket.runFrame();
                    pcmToPlay = neoGeoPocket.drainAudioPcm16();
                    if (shouldRenderVideo) {
                        rgbaToDraw = nextRenderBuffer();
                        neoGeoPocket.copyFrameBufferTo(rgbaToDraw);
                        System.arraycopy(rgbaToDraw, 0, frameBuffer, 0, NEO_GEO_POCKET_FRAME_PIXELS);
                    }
                } else if (profileSystem == ActiveSystem.RPG_MAKER
                        && rpgMakerRgssScene != null
                        && !rpgMakerRgssLifecyclePaused) {
                    // The RGSS branch runs only when a scene exists and the lifecycle is not
                    // paused.
                    RgssXpPlayableScene rpgMakerScene = rpgMakerRgssScene;
                    frameWidth = rpgMakerRgssViewportWidth;
                    frameHeight = rpgMakerRgssViewportHeight;
                    try {
                        // Movie completion callbacks run first on this thread, before input is
                        // drained.
                        for (Runnable completion = rpgMakerRgssMovieCompletions.poll();
                                completion != null;
                                completion = rpgMakerRgssMovieCompletions.poll()) {
                            completion.run();
                        }
                        long tickStarted = System.nanoTime();
                        drainRpgMakerRgssInputQueueLocked();
                        nelkanoRgssOnline.beforeFrame(rpgMakerScene, nelkanoOnline);
                        long nativeTickStarted = System.nanoTime();
                        // When the tick is not renderable, the snapshot, audio and movie command
                        // steps are skipped for this pass.
                        boolean renderable = rpgMakerScene.tickFrame();
                        if (renderable) {
                            syncRpgMakerRgssSnapshot();
                            syncRpgMakerTextInputActive(rpgMakerScene.textInputActive());
                            long audioStarted = System.nanoTime();
                            applyRpgMakerRgssAudioCommands();
                            applyRpgMakerRgssMovieCommands();
                            rgssPerfAudioNanos += System.nanoTime() - audioStarted;
                        }
                        // On a return request, a Ruby expression prepares the return data and
                        // saves the game. "ready" posts the return to the UI thread; a "blocked:"
                        // reason is shown, and an empty reason is replaced by a default message.
                        if (nelkanoMigrationSession.returnRequested) {
                            nelkanoMigrationSession.returnRequested = false;
                            // Save the game before returning to the origin game.
                            String returnSave = rpgMakerScene.evaluate(
                                    "(NelkanoBridge.prepare_return_data() && Game.save())"
                                            + " ? 'ready'"
                                            + " : ('blocked:' + NelkanoBridge.return_error_message())");
                            if ("ready".equals(returnSave)) {
                                runOnUiThread(this::returnToOriginGba);
                            } else {
                                String reason = returnSave != null
                                        && returnSave.startsWith("blocked:")
                                        ? returnSave.substring("blocked:".length())
                                        : "No se pudo preparar el retorno al juego de origen.";
                                if (reason.trim().isEmpty()) {
                                    reason = "No se pudo guardar Pokemon Nelkano antes de volver.";
                                }
                                showStatus(reason);
                            }
                        }
                        drainRpgMakerRgssScriptTrace();
                        drainRpgMakerRgssLaunchRequests();
                        nelkanoRgssOnline.afterFrame(rpgMakerScene, nelkanoOnline);
                        // A pending save or load action is taken once, run here on the emulation
                        // thread, and followed by a fresh performance window. rgssStateActionRan
                        // makes pacing restart from now.
                        Runnable stateAction = pendingRpgMakerRgssStateAction;
                        if (stateAction != null) {
                            pendingRpgMakerRgssStateAction = null;
                            rgssStateActionRan = true;
                            stateAction.run();
                            resetRpgMakerRgssPerformanceWindow();
                        }
                        if (shouldRenderVideo) {
                            long renderStarted = System.nanoTime();
                            rgbaToDraw = renderRpgMakerRgssXpFrame();
                            rgssPerfRenderNanos += System.nanoTime() - renderStarted;
                        }
                        rgssPerfTickNanos += System.nanoTime() - nativeTickStarted;
                        rgssPerfFrames++;
                        // A pass is counted as late when its tick took longer than 25 ms.
                        if (System.nanoTime() - tickStarted > RGSS_XP_FRAME_NANOS) {
                            rgssPerfLateFrames++;
                        }
                        logRpgMakerRgssPerformanceIfNeeded();
                    } catch (Throwable error) {
                        // Any RGSS error shows a status, closes the scene and clears the bitmap
                        // cache. The loop keeps running, and later passes skip this branch because
                        // the scene is null.
                        android.util.Log.w("NelkanoRGSS", "RGSS frame error", error);
                        showStatus("RGSS XP error: " + rgssErrorMessage(error));
                        closeFailedRpgMakerRgssScene();
                        clearRpgMakerRgssBitmapCache();
                    }
                }
            }
            // A deferred 3DS pass sleeps 4 ms and resets both deadlines without writing audio or
            // drawing.
            if (n3dsFrameDeferred) {
                nextDeadline = System.nanoTime();
                sleepMillis(4L);
                nextDrawAt = nextDeadline;
                continue;
            }
            // Pacing restarts from now so the time spent in the action is not caught up
            // afterwards.
            if (rgssStateActionRan) {
                // A save/load action can take long; restart pacing from now.
                nextDeadline = System.nanoTime();
                nextDrawAt = nextDeadline;
            }
            maybeAutoSave(profileSystem);
            long audioWriteStartedAt =
                    hostProfile != null && pcmToPlay != null && pcmToPlay.length != 0
                            ? System.nanoTime()
                            : 0L;
            // Audio is written outside coreLock, after stepping.
            writeAudio(pcmToPlay);
            // A cold replay reads the audio track through the gate to publish its pacing.
            if (coldReplayPlan != null) {
                NdsColdReplayPlan pacingPlan = coldReplayPlan;
                ndsAudioTrackGate.use(null, (track, ignored) -> {
                    pacingPlan.publishPacing(track);
                    return null;
                });
            }
            if (audioWriteStartedAt != 0L) {
                hostProfile.audioWrite(System.nanoTime() - audioWriteStartedAt,
                        pcmToPlay.length);
            }
            // PS1 writes its short samples through a separate path, and that write is timed for
            // the PS1 tracker.
            long ps1AudioWriteStartedAt =
                    profileSystem == ActiveSystem.PS1 && ps1SessionStartedNanos != 0L
                            ? System.nanoTime()
                            : 0L;
            writeAudioPcm16(ps1Pcm, ps1PcmCount);
            long ps1AudioWriteNanos = ps1AudioWriteStartedAt != 0L
                    ? System.nanoTime() - ps1AudioWriteStartedAt
                    : 0L;
            // Streaming gets the same PCM, with the rate raised to at least 8 kHz and the channel
            // count clamped to 1 or 2.
            if (streamingCoordinator != null && pcmToPlay != null && pcmToPlay.length > 0) {
                int streamingSampleRate = Math.max(8_000, activeAudioSampleRate);
                if (usesHttpStreamingSignaling()) {
                    submitStreamingHttpAudio(
                            pcmToPlay, streamingSampleRate, Math.max(1, Math.min(2, activeAudioChannelCount)));
                } else {
                    streamingCoordinator.onAudioFrame(
                            pcmToPlay,
                            streamingSampleRate,
                            Math.max(1, Math.min(2, activeAudioChannelCount)),
                            nowNanos);
                }
            }
            // The tone is forced off whenever the system is not CHIP-8.
            updateChip8Tone(profileSystem == ActiveSystem.CHIP8 && chip8ToneOn);
            long ps1PresentNanos;
            // The PS1 direct frame is submitted here. nextDrawAt advances by one display interval
            // and jumps to now if it has fallen more than one interval behind.
            if (directFrameReady) {
                long presentStarted = System.nanoTime();
                directFrameView.submitDirectFrame(frameWidth, frameHeight, Long.MIN_VALUE);
                ps1PresentNanos = System.nanoTime() - presentStarted;
                long drawInterval = targetDisplayFrameNanos();
                nextDrawAt += drawInterval;
                if (nextDrawAt < System.nanoTime() - drawInterval) {
                    nextDrawAt = System.nanoTime();
                }
            } else if (shouldRenderVideo && rgbaToDraw != null) {
                GameBoyDisplayView frameDisplay = display;
                if (frameDisplay != null) {
                    long presentStartedAt = hostProfile == null ? 0L : System.nanoTime();
                    long ps1PresentStartedAt =
                            profileSystem == ActiveSystem.PS1 && ps1SessionStartedNanos != 0L
                                    ? System.nanoTime()
                                    : 0L;
                    RgssXpPlayableScene revisionScene = rpgMakerRgssScene;
                    // RGSS frames carry the scene's frame revision along with the pixels.
                    if (profileSystem == ActiveSystem.RPG_MAKER && revisionScene != null) {
                        frameDisplay.setFrame(rgbaToDraw, frameWidth, frameHeight, revisionScene.frameRevision());
                    } else {
                        frameDisplay.setFrame(rgbaToDraw, frameWidth, frameHeight);
                    }
                    ps1PresentNanos = ps1PresentStartedAt != 0L
                            ? System.nanoTime() - ps1PresentStartedAt
                            : 0L;
                    if (presentStartedAt != 0L) {
                        hostProfile.presentation(System.nanoTime() - presentStartedAt);
                    }
                } else {
                    // Without a display, a streaming capture is requested instead of a draw.
                    requestStreamingViewCapture(nowNanos);
                    ps1PresentNanos = 0L;
                }
                if (shouldSubmitStreamingFallbackFrame(nowNanos) && streamingCoordinator != null) {
                    streamingCoordinator.onVideoFrame(rgbaToDraw, frameWidth, frameHeight, nowNanos);
                    submitStreamingHttpFrame(rgbaToDraw, frameWidth, frameHeight);
                }
                // For example, with an interval of 16,666,666 ns, a DS loop more than one period
                // behind draws at 33,333,333 ns instead.
                long drawInterval = targetDisplayFrameNanos();
                if (profileSystem == ActiveSystem.NDS
                        && System.nanoTime() > nextDeadline + emulatedNanos) {
                    // NDS behind schedule: draw less often while emulation catches up.
                    drawInterval = Math.max(drawInterval, NDS_CATCHUP_DRAW_NANOS);
                }
                nextDrawAt += drawInterval;
                // If nextDrawAt is more than one interval behind, it resets to now, or one
                // interval ahead for DS, instead of drawing several frames back to back.
                if (nextDrawAt < System.nanoTime() - drawInterval) {
                    // Do not burst missed draws; resynchronize instead.
                    nextDrawAt = profileSystem == ActiveSystem.NDS
                            ? System.nanoTime() + drawInterval
                            : System.nanoTime();
                }
            } else {
                ps1PresentNanos = 0L;
            }
            // The profile line joins the host window, the DS audio sink summary and the native
            // summary. DS passes a null track because its summary covers the sink.
            if (nativeProfile != null && hostProfile != null) {
                AudioTrack pacingTrack = profileSystem == ActiveSystem.NDS
                        ? null
                        : audioTrack;
                android.util.Log.d(nativeProfileTag,
                        hostProfile.takeSummary(display, pacingTrack,
                                profileSystem == ActiveSystem.N3DS ? n3dsPendingAudioCount : 0,
                                profileSystem == ActiveSystem.N3DS ? n3dsDroppedAudioBytes : 0L)
                                + (profileSystem == ActiveSystem.NDS
                                        ? " " + ndsAudioSinkQaSummary() : "")
                                + " " + nativeProfile);
            }
            if (profileSystem == ActiveSystem.PS1 && ps1SessionStartedNanos != 0L) {
                ps1PerformanceTracker.record(
                        ps1StepNanos,
                        ps1BatteryNanos,
                        ps1AudioDrainNanos,
                        ps1FrameCopyNanos,
                        ps1AudioWriteNanos,
                        ps1PresentNanos,
                        System.nanoTime() - ps1SessionStartedNanos);
            }
            // Called once per pass whether or not a frame was drawn.
            updateFps();

            // For an incomplete link frame, a slow-step warning is logged at most once per second.
            // The first incomplete frame opens a 4 ms window, and inside that window the loop sets
            // the deadline to now and runs again without sleeping.
            if (gbaLinkFrameIncomplete) {
                long linkNow = System.nanoTime();
                linkIncompleteFrames++;
                if (linkNow - linkSlowLogAt >= 1_000_000_000L) {
                    android.util.Log.w(
                            "NelkanoGbaLink",
                            "gba-link-slow-step"
                                    + " incompleteFrames=" + linkIncompleteFrames
                                    + " linkFrameCycles=" + gbaLinkFrameCycles + "/"
                                    + GBA_FRAME_CYCLES
                                    + " catchupBudgetNs=" + GBA_LINK_CATCHUP_BUDGET_NS
                                    + " core=\"" + (activeGbaHandle == 0L
                                            ? "" : GbaNative.debugLinkSummary(activeGbaHandle))
                                    + "\"");
                    linkSlowLogAt = linkNow;
                }
                if (linkCatchupDeadline == 0L) {
                    linkCatchupDeadline = GBA_LINK_CATCHUP_BUDGET_NS + linkNow;
                }
                if (linkNow < linkCatchupDeadline) {
                    // Finish the link frame right away, within a bounded catch-up budget.
                    nextDeadline = System.nanoTime();
                    Thread.yield();
                    continue;
                }
            }
            // The period is re-read here so PS1 rate changes apply.
            emulatedNanos = Math.max(1_000_000L, activeEmulationFrameNanos);
            nextDeadline += emulatedNanos;
            // For example, if 7.4 ms remain, the loop sleeps 7 ms; if less than 1 ms remains, it
            // only yields.
            long sleepNanos = nextDeadline - System.nanoTime();
            if (sleepNanos > 1_000_000L) {
                sleepMillis(sleepNanos / 1_000_000L);
            } else if (sleepNanos < -(5L * emulatedNanos)) {
                nextDeadline = System.nanoTime();
            } else {
                Thread.yield();
            }
            // Reset after a normally paced pass, so the next incomplete link frame opens a fresh
            // catch-up window.
            linkCatchupDeadline = 0L;
        }
        // The tone is silenced when the loop exits.
        updateChip8Tone(false);
    }

    /**
     * Called after each changed DS frame. The fault check always runs; the freeze probe runs only
     * when its log tag is enabled. A capture is logged as a header followed by the native summary
     * in numbered parts.
     */
    private void maybeCaptureNdsFreeze(long handle) {
        long nowNanos = System.nanoTime();
        captureNdsCoreFaultIfNeeded(handle, nowNanos);
        if (!Log.isLoggable(NDS_FREEZE_LOG_TAG, Log.DEBUG)) {
            return;
        }
        NdsFreezeProbe.Capture capture = ndsFreezeProbe.captureIfStalled(
                ndsTopFrame, ndsBottomFrame, nowNanos);
        if (capture == null) {
            return;
        }
        String summary = NdsNative.debugSummary(handle);
        String header = "capture inputEpoch=" + capture.inputEpoch
                + " staticMs=" + capture.stableMillis
                + " frameFingerprint=0x" + Integer.toHexString(capture.fingerprint);
        // Split the summary into numbered parts small enough for logcat.
        int parts = Math.max(1, (summary.length() + NDS_FREEZE_LOG_CHUNK_BYTES - 1)
                / NDS_FREEZE_LOG_CHUNK_BYTES);
        // For example, a 7,100-character summary produces "summaryParts=3" with parts of 3,500,
        // 3,500 and 100 characters.
        Log.e(NDS_FREEZE_LOG_TAG, header + " summaryParts=" + parts);
        for (int part = 0; part < parts; part++) {
            int start = part * NDS_FREEZE_LOG_CHUNK_BYTES;
            int end = Math.min(summary.length(), start + NDS_FREEZE_LOG_CHUNK_BYTES);
            Log.e(NDS_FREEZE_LOG_TAG, "capturePart=" + (part + 1) + '/' + parts
                    + ' ' + summary.substring(start, end));
        }
    }

    /**
     * Rate-limited by shouldPoll. When the fault flags qualify, it saves a native state checkpoint
     * and persists a report with the debug summary. A checkpoint whose save returned false is
     * still reported, with saved=false; an IOException is only logged.
     */
    private void captureNdsCoreFaultIfNeeded(long handle, long nowNanos) {
        if (!ndsRuntimeDiagnostics.shouldPoll(nowNanos)) {
            return;
        }
        int faultFlags = NdsNative.debugFaultFlags(handle);
        if (!ndsRuntimeDiagnostics.shouldPersist(faultFlags)) {
            return;
        }
        try {
            long capturedAt = System.currentTimeMillis();
            File checkpoint = ndsRuntimeDiagnostics.checkpointFile(this, capturedAt);
            boolean saved = NdsNative.saveState(handle, checkpoint.getAbsolutePath());
            File diagnostic = ndsRuntimeDiagnostics.persist(
                    this,
                    currentRomName,
                    faultFlags,
                    NdsNative.debugSummary(handle),
                    capturedAt,
                    checkpoint,
                    saved);
            Log.e("NelkanoNdsDiagnostic",
                    "saved native NDS diagnostic " + diagnostic.getAbsolutePath()
                            + " checkpoint=" + checkpoint + " saved=" + saved);
        } catch (IOException error) {
            Log.e("NelkanoNdsDiagnostic", "could not persist NDS diagnostic", error);
        }
    }

    /**
     * Starts a new RGSS window. The counters are zeroed and the baseline is taken from the current
     * scene, or an empty snapshot when there is none.
     */
    void resetRpgMakerRgssPerformanceWindow() {
        rgssPerfFrames = 0L;
        rgssPerfLateFrames = 0L;
        rgssPerfTickNanos = 0L;
        rgssPerfRenderNanos = 0L;
        rgssPerfAudioNanos = 0L;
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        rgssPerfCoreBaseline = scene == null
                ? RgssPerformanceSnapshot.empty()
                : scene.performanceSnapshot();
    }

    /**
     * Writes one line every 120th counted frame while RGSS_PERF_LOG is on. Host times are averaged
     * over the frames, and core times over the core's own frame or render counts, each divided by
     * at least 1. For example, 300,000,000 tick ns over 120 frames prints tickMs=2.500. The line
     * ends a window: a new baseline is taken and the counters are zeroed.
     */
    void logRpgMakerRgssPerformanceIfNeeded() {
        if (!RGSS_PERF_LOG || rgssPerfFrames == 0 || rgssPerfFrames % RGSS_PERF_LOG_INTERVAL != 0) {
            return;
        }
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        if (scene == null) {
            return;
        }
        RgssPerformanceSnapshot current = scene.performanceSnapshot();
        RgssPerformanceSnapshot delta = current.delta(rgssPerfCoreBaseline);
        double frames = Math.max(1, rgssPerfFrames);
        android.util.Log.d(
                "NelkanoRGSSPerf",
                "frames=" + rgssPerfFrames
                        + " late=" + rgssPerfLateFrames
                        + " tickMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                rgssPerfTickNanos / 1_000_000.0 / frames)
                        + " coreResumeMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.resumeNanos / 1_000_000.0
                                        / Math.max(1L, delta.frames))
                        + " coreInputMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.inputNanos / 1_000_000.0
                                        / Math.max(1L, delta.frames))
                        + " coreResumeP95Ms=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.resumeP95Nanos / 1_000_000.0)
                        + " coreResumeMaxMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.resumeMaxNanos / 1_000_000.0)
                        + " coreCaptureMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.captureNanos / 1_000_000.0
                                        / Math.max(1L, delta.frames))
                        + " coreCaptureP95Ms=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.captureP95Nanos / 1_000_000.0)
                        + " coreRenderSyncMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.renderSyncNanos / 1_000_000.0
                                        / Math.max(1L, delta.renderCalls))
                        + " coreJniCopyMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.jniCopyNanos / 1_000_000.0
                                        / Math.max(1L, delta.renderCalls - delta.unchangedFrames))
                        + " unchanged=" + delta.unchangedFrames
                        + " copiedPixels=" + delta.copiedFramebufferPixels
                        + " renderMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                rgssPerfRenderNanos / 1_000_000.0 / frames)
                        + " audioMs=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                rgssPerfAudioNanos / 1_000_000.0 / frames)
                        + " coreAudioP95Ms=" + String.format(
                                java.util.Locale.ROOT, "%.3f",
                                delta.audioP95Nanos / 1_000_000.0)
                        + " rgssState=" + scene.debugRuntimeState()
                        + " pixels=" + delta.framebufferPixels);
        // The snapshot just logged becomes the baseline, so the next line covers only the next 120
        // frames.
        rgssPerfCoreBaseline = current;
        rgssPerfFrames = 0L;
        rgssPerfLateFrames = 0L;
        rgssPerfTickNanos = 0L;
        rgssPerfRenderNanos = 0L;
        rgssPerfAudioNanos = 0L;
    }

    /**
     * Hands out renderBuffers in turn and wraps to the first. With three buffers the order is 0,
     * 1, 2, 0. A buffer comes back after renderBuffers.length further calls, so whoever draws it
     * must be done with it by then.
     */
    @Override
    int[] nextRenderBuffer() {
        int[] buffer = renderBuffers[renderBufferIndex];
        renderBufferIndex = (renderBufferIndex + 1) % renderBuffers.length;
        return buffer;
    }

    // Logs the skipped GBA frame-buffer copies once every 300 skips.
    void recordGbaFrameBufferCopySkipped(int pixels) {
        gbaFrameBufferCopiesSkipped++;
        // A negative pixel count adds nothing.
        gbaFrameBufferPixelsSkipped += Math.max(0, pixels);
        if (gbaFrameBufferCopiesSkipped < 300L) {
            return;
        }
        Log.d(
                "NelkanoDisplayPerf",
                "gbaFrameBufferCopiesSkipped=" + gbaFrameBufferCopiesSkipped
                        + " pixelsSkipped=" + gbaFrameBufferPixelsSkipped);
        gbaFrameBufferCopiesSkipped = 0L;
        gbaFrameBufferPixelsSkipped = 0L;
    }

    /**
     * Called once per loop pass, with three branches: frame-counted systems, 3DS, and the rest.
     * Once per second it updates the FPS badge and the play time. DS is measured only by the
     * display's drawn-frame meter.
     */
    @Override
    void updateFps() {
        if (activeSystem == ActiveSystem.NDS
                || activeSystem == ActiveSystem.GBA
                || activeSystem == ActiveSystem.GAME_BOY
                || activeSystem == ActiveSystem.PS1
                || activeSystem == ActiveSystem.MEGADRIVE
                || activeSystem == ActiveSystem.MASTER_SYSTEM
                || activeSystem == ActiveSystem.GAME_GEAR
                || activeSystem == ActiveSystem.NEO_GEO_POCKET
                || isNesFamily(activeSystem)
                || activeSystem == ActiveSystem.RPG_MAKER) {
            long now = System.nanoTime();
            // NDS frames are measured by the display only, not counted here.
            boolean countsFrame = activeSystem == ActiveSystem.GBA
                    || activeSystem == ActiveSystem.GAME_BOY
                    || activeSystem == ActiveSystem.PS1
                    || activeSystem == ActiveSystem.MEGADRIVE
                    || activeSystem == ActiveSystem.MASTER_SYSTEM
                    || activeSystem == ActiveSystem.GAME_GEAR
                    || activeSystem == ActiveSystem.NEO_GEO_POCKET
                    || isNesFamily(activeSystem)
                    || activeSystem == ActiveSystem.RPG_MAKER;
            if (countsFrame) {
                frameCounter++;
            }
            GameBoyDisplayView fpsDisplay = display;
            // When the display changes, the meter on the old one is switched off and the drawn
            // rate is reset.
            if (drawnFpsDisplay != fpsDisplay) {
                if (drawnFpsDisplay != null) {
                    drawnFpsDisplay.setFpsMeterEnabled(false, now);
                }
                drawnFpsDisplay = fpsDisplay;
                drawnFrameFps = Double.NaN;
            }
            if (fpsDisplay != null) {
                // The drawn-frame meter is also on in compatibility-isolated mode.
                fpsDisplay.setFpsMeterEnabled(fpsMeterEnabled || gbCompatibilityIsolated, now);
                drawnFrameFps = fpsDisplay.drawnFps(now);
            }
            // Once per second the rate is frames × 1,000,000,000 / elapsed ns. For example, 59
            // frames in exactly 1,000,000,000 ns gives 59.0.
            if (now - lastFpsAt >= 1_000_000_000L) {
                if (countsFrame) {
                    double fpsValue = frameCounter * 1_000_000_000.0 / (now - lastFpsAt);
                    commercialProbeDiagnostics.onFpsWindow(fpsValue);
                    if (activeSystem == ActiveSystem.PS1
                            && android.util.Log.isLoggable(
                                    "NelkanoPs1Perf", android.util.Log.DEBUG)) {
                        android.util.Log.d("NelkanoPs1Perf",
                                "emulationFps="
                                        + String.format(java.util.Locale.ROOT, "%.1f", fpsValue)
                                        + " targetFps=" + String.format(
                                                java.util.Locale.ROOT,
                                                "%.1f",
                                                1_000_000_000.0 / activeEmulationFrameNanos));
                    }
                    frameCounter = 0;
                }
                lastFpsAt = now;
                // The badge is refreshed on the UI thread, and play time is added on this thread.
                runOnUiThread(this::refreshFpsMeterBadge);
                tickPlayTime();
            }
        } else if (activeSystem == ActiveSystem.N3DS) {
            long handle = n3dsHandle;
            long now = System.nanoTime();
            boolean shouldUpdate = now - lastFpsAt >= 1_000_000_000L;
            // A meter applied to an earlier handle is forgotten so it is applied again to the
            // current one.
            if (n3dsFpsMeterApplied && n3dsFpsMeterHandle != handle) {
                n3dsFpsMeterApplied = false;
                n3dsFpsMeterHandle = 0L;
            }
            // Meter status: 0 hidden, 1 pending, 2 alive, 4 error.
            if (shouldUpdate && fpsMeterEnabled && handle != 0L && !n3dsFpsMeterApplied) {
                // Enabling is tried at most once per second per handle. The status is 1 until a
                // snapshot arrives, or 4 if enabling throws.
                n3dsFpsMeterStatus = 1;
                try {
                    N3dsNative.setFpsMeterEnabled(handle, true);
                    n3dsFpsMeterApplied = true;
                    n3dsFpsMeterHandle = handle;
                } catch (Throwable ignored) {
                    n3dsFpsMeterStatus = 4;
                }
            } else if (!fpsMeterEnabled && n3dsFpsMeterApplied) {
                // Disabling is sent only to the handle it was applied to, and failures are
                // ignored.
                try {
                    if (handle != 0L && n3dsFpsMeterHandle == handle) {
                        N3dsNative.setFpsMeterEnabled(handle, false);
                    }
                } catch (Throwable ignored) {
                    // The native handle may already have been released.
                }
                n3dsFpsMeterApplied = false;
                n3dsFpsMeterHandle = 0L;
                n3dsFpsMeterStatus = 0;
            }
            if (shouldUpdate) {
                // The 3DS core reports its own screen frame rates.
                frameCounter = 0L;
                lastFpsAt = now;
                if (fpsMeterEnabled && handle != 0L) {
                    try {
                        // The snapshot layout is [status, top, bottom]. A status outside 0 to 4,
                        // or status 2 with a non-finite or negative rate, becomes 4. Status 0
                        // clears the applied flag so the next update enables the meter again.
                        double[] snapshot = N3dsNative.fpsMeterSnapshot(handle);
                        if (snapshot != null && snapshot.length >= 3) {
                            int status = (int) snapshot[0];
                            double top = snapshot[1];
                            double bottom = snapshot[2];
                            if (status < 0 || status > 4
                                    || (status == 2
                                            && (!Double.isFinite(top) || !Double.isFinite(bottom)
                                                    || top < 0.0 || bottom < 0.0))) {
                                status = 4;
                            }
                            n3dsFpsMeterStatus = status;
                            if (status == 0) {
                                n3dsFpsMeterApplied = false;
                            }
                            n3dsTopFps = top;
                            n3dsBottomFps = bottom;
                        } else {
                            n3dsFpsMeterStatus = 4;
                        }
                    } catch (Throwable ignored) {
                        n3dsFpsMeterStatus = 4;
                    }
                }
                runOnUiThread(this::refreshFpsMeterBadge);
                tickPlayTime();
            }
        } else {
            // Other systems, such as CHIP-8, count every pass. Once per second the badge shows the
            // rounded rate, so 59.6 becomes "60 FPS".
            frameCounter++;
            long now = System.nanoTime();
            if (now - lastFpsAt < 1_000_000_000L) {
                return;
            }
            double fpsValue = frameCounter * 1_000_000_000.0 / (now - lastFpsAt);
            commercialProbeDiagnostics.onFpsWindow(fpsValue);
            frameCounter = 0;
            lastFpsAt = now;
            TextView badge = fpsBadge;
            if (badge != null) {
                runOnUiThread(() -> badge.setText(String.format(Locale.ROOT, "%.0f FPS", fpsValue)));
            }
            tickPlayTime();
        }
    }

    /**
     * Adds wall time since the last tick to the entry's play time, but only with an account. Gaps
     * of zero or over 600,000 ms are not added, and playTick still moves to now. The library is
     * saved at most every 10 s, an activity event is queued every 60 s of play, and the home or
     * library page refreshes at most every 10 s.
     */
    @Override
    void tickPlayTime() {
        RomEntry entry = activeEntry;
        if (entry == null || !running) {
            return;
        }
        long now = System.currentTimeMillis();
        if (hasNelkanoAccount()) {
            long elapsed = Math.max(0L, now - playTick);
            if (elapsed > 0L && elapsed <= 600_000L) {
                entry.playMillis += elapsed;
                if (now - lastActivitySaveAt >= 10_000L) {
                    saveLibrary();
                    lastActivitySaveAt = now;
                }
            }
            // Each 60 s span is sent as its own event, and the next span starts now.
            if (activePlayStartedAt > 0L && now - activePlayStartedAt >= 60_000L) {
                enqueueActivityEvent(entry, activePlayStartedAt, now, now - activePlayStartedAt);
                activePlayStartedAt = now;
                syncNelkanoActivity(true);
            }
            if (now - lastActivityUiRefreshAt >= 10_000L) {
                lastActivityUiRefreshAt = now;
                runOnUiThread(() -> {
                    if (currentPage == UiPage.HOME) {
                        refreshHomeStatsRow();
                    } else if (currentPage == UiPage.LIBRARY) {
                        showLibrary();
                    }
                });
            }
        }
        playTick = now;
    }

    /**
     * Stops the running session in order: cancel the DS overlay, settle play time and activity,
     * stop streaming, online and link, invalidate and wait for the loop, stop audio and web views,
     * then save battery data and destroy every native core under coreLock.
     */
    @Override
    void stopLoop() {
        cancelCurrentNdsVisualLoadingProgress("stop");
        RomEntry current = activeEntry;
        tickPlayTime();
        long playStart = activePlayStartedAt;
        // A session counts only when a play start time was recorded.
        boolean hasSession = current != null && playStart > 0L;
        if (hasNelkanoAccount() && hasSession) {
            saveLibrary();
            long stopTime = System.currentTimeMillis();
            long elapsed = Math.max(0L, stopTime - playStart);
            // Sessions shorter than 5 s are not queued as activity.
            if (elapsed >= 5_000L) {
                android.util.Log.d("NelkanoAndroid", "activity enqueue stop item=" + current.name + " durationMs=" + elapsed);
                enqueueActivityEvent(current, playStart, stopTime, elapsed);
            }
        }
        activePlayStartedAt = 0L;
        pendingRpgMakerRgssInitializer = null;
        resetExternalGamepadState();
        if (streamingCoordinator != null) {
            streamingCoordinator.stop("emulation stopped");
        }
        // Keep the online session connected while handing off to RPG Maker.
        boolean retainActiveHandoff = nelkanoOnlineRpgMakerHandoff
                && nelkanoOnline.connected();
        // During a handoff, only presence and the overlay are reset and the connection stays open.
        if (retainActiveHandoff) {
            nelkanoPresence.reset();
            if (onlineOverlayView != null) {
                onlineOverlayView.setVisibility(View.GONE);
            }
        } else {
            stopNelkanoOnline();
        }
        nelkanoRgssOnline.detach(!retainActiveHandoff);
        stopGbaCableLink();
        // Invalidate the running loop before stopping it.
        emulationLaunchGeneration++;
        // Cleared after the generation bump so the loop sees both on its next check.
        alive = false;
        running = false;
        stopAutoFireA();
        stopInputPlayback();
        Thread thread = emulationThread;
        Future<?> rpgMakerTask = rpgMakerRgssTask;
        // For RGSS, waits for the task to finish and retries after interrupts, restoring the
        // interrupt flag afterwards. An execution failure or a cancellation also ends the wait.
        if (rpgMakerTask != null) {
            boolean interrupted = false;
            while (true) {
                try {
                    rpgMakerTask.get();
                    break;
                } catch (InterruptedException waitInterrupted) {
                    interrupted = true;
                } catch (ExecutionException | CancellationException ignored) {
                    break;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            rpgMakerRgssTask = null;
        } else if (thread != null) {
            // Other systems: the thread is interrupted and joined for a short time.
            thread.interrupt();
            try {
                // Wait only briefly; a long native frame must not block indefinitely.
                thread.join(500L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        emulationThread = null;
        if (drawnFpsDisplay != null) {
            drawnFpsDisplay.setFpsMeterEnabled(false, System.nanoTime());
            drawnFpsDisplay = null;
        }
        drawnFrameFps = Double.NaN;
        stopAudio();
        updateChip8Tone(false);
        stopRpgMakerWebView();
        if (hasSession) {
            syncNelkanoActivity(true);
        }
        // Under coreLock: battery RAM is saved for the entry's system, buttons are released, audio
        // is switched off on the shared cores and every native core is destroyed. Each save step
        // ignores its own failures.
        synchronized (coreLock) {
            try {
                // Game Boy RAM is saved whatever the entry type is.
                gameBoy.saveRam();
            } catch (Exception ignored) {
            }
            if (activeEntry != null && isNesFamily(activeEntry.type)) {
                try {
                    byte[] ram = nes.saveRam();
                    // An empty RAM array, meaning no battery RAM, writes no file.
                    if (ram.length > 0) {
                        try (FileOutputStream stream = new FileOutputStream(nesSaveFile(activeEntry))) {
                            stream.write(ram);
                        }
                    }
                    nes.releaseAllButtons();
                } catch (Exception ignored) {
                }
            } else if (activeEntry != null && activeEntry.type == RomType.MASTER_SYSTEM) {
                try {
                    saveMasterSystemRamIfNeeded(activeEntry);
                    masterSystem.releaseAllButtons();
                } catch (Exception ignored) {
                }
            } else if (activeEntry != null && activeEntry.type == RomType.GAME_GEAR) {
                try {
                    saveGameGearRamIfNeeded(activeEntry);
                    gameGear.releaseAllButtons();
                } catch (Exception ignored) {
                }
            } else if (activeEntry != null && activeEntry.type == RomType.NEO_GEO_POCKET) {
                try {
                    saveNeoGeoPocketRamIfNeeded(activeEntry);
                    neoGeoPocket.releaseAllButtons();
                } catch (Exception ignored) {
                }
            }
            nes.setAudioEnabled(false);
            masterSystem.setAudioEnabled(false);
            gameGear.setAudioEnabled(false);
            neoGeoPocket.setAudioEnabled(false);
            saveAndDestroyGbaLocked();
            destroyNdsLocked();
            destroyN3dsLocked();
            destroyMegaDriveLocked();
            destroyPs1Locked();
        }
        // The active system is set to NONE only after every core is gone, and the module session
        // is then published.
        activeSystem = ActiveSystem.NONE;
        publishModuleSession();
    }

    /**
     * The handle field is zeroed first. The battery save is written only when the active entry is
     * a Mega Drive ROM, and the native core is destroyed after that.
     */
    void destroyMegaDriveLocked() {
        long handle = megaDriveHandle;
        megaDriveHandle = 0L;
        if (handle != 0L) {
            RomEntry current = activeEntry;
            if (current != null && current.type == RomType.MEGADRIVE) {
                try {
                    MegaDriveNative.saveSave(handle, megaDriveSaveFile(current).getAbsolutePath());
                } catch (Exception ignored) {
                }
            }
            MegaDriveNative.destroy(handle);
        }
    }

    /**
     * The suppression flag is read before it is cleared. Input and probes are reset, and the
     * backup is saved unless suppressed and the entry is a DS ROM, just before the native core is
     * destroyed.
     */
    void destroyNdsLocked() {
        long handle = ndsHandle;
        boolean suppressBackupPersistence = ndsBackupPersistenceSuppressed;
        ndsHandle = 0L;
        ndsColdReplayPlan = null;
        ndsColdReplayPlanOnce = null;
        ndsBackupPersistenceSuppressed = false;
        clearQueuedNdsInputForVisualReveal();
        ndsFreezeProbe.reset();
        ndsRuntimeDiagnostics.reset();
        if (handle != 0L) {
            RomEntry current = activeEntry;
            if (!suppressBackupPersistence && current != null && current.type == RomType.NDS) {
                try {
                    NdsNative.saveBackup(handle, ndsSaveFile(current).getAbsolutePath());
                } catch (Exception ignored) {
                }
            }
            NdsNative.destroy(handle);
        }
    }

    /**
     * Saves the DS backup under the same rules as destroyNdsLocked but keeps the core running.
     * Failures are ignored.
     */
    @Override
    void saveNdsBackupIfNeededLocked() {
        long handle = ndsHandle;
        RomEntry current = activeEntry;
        if (handle != 0L
                && !ndsBackupPersistenceSuppressed
                && current != null
                && current.type == RomType.NDS) {
            try {
                NdsNative.saveBackup(handle, ndsSaveFile(current).getAbsolutePath());
            } catch (Exception ignored) {
                // Best effort.
            }
        }
    }

    /**
     * Zeroes the 3DS handle and all Vulkan surface state. The FPS meter status becomes 1 if the
     * meter is enabled, otherwise 0. The keyboard is dismissed on the UI thread, and the native
     * core is destroyed last.
     */
    void destroyN3dsLocked() {
        long handle = n3dsHandle;
        n3dsHandle = 0L;
        runOnUiThread(() -> n3dsKeyboardUi.dismiss());
        n3dsFpsMeterApplied = false;
        n3dsFpsMeterHandle = 0L;
        n3dsFpsMeterStatus = fpsMeterEnabled ? 1 : 0;
        n3dsVulkanPresentationRequested = false;
        setN3dsVulkanPresentationActive(false);
        n3dsPendingVulkanHolder = null;
        n3dsPendingVulkanWidth = 0;
        n3dsPendingVulkanHeight = 0;
        n3dsVulkanSurfacePortrait = false;
        n3dsVulkanSurfaceBindAttempted = false;
        n3dsVulkanSurfaceBound = false;
        n3dsVulkanLoopStartPending = false;
        n3dsVulkanSurface = null;
        n3dsVulkanLaunchGeneration = 0L;
        n3dsVulkanSurfaceLaunchGeneration = 0L;
        n3dsVulkanSurfaceEpoch = 0L;
        n3dsVulkanSurfaceLifecycle.reset();
        if (handle != 0L) {
            N3dsNative.destroy(handle);
        }
    }

    /**
     * Acts only on a change. The posted UI step sets the display's visibility from
     * n3dsVulkanPresentationRequested, read when the step runs, and only while 3DS is still
     * active.
     */
    private void setN3dsVulkanPresentationActive(boolean active) {
        if (n3dsVulkanPresentationActive == active) {
            return;
        }
        n3dsVulkanPresentationActive = active;
        runOnUiThread(() -> {
            GameBoyDisplayView n3dsDisplay = display;
            if (n3dsDisplay != null
                    && activeSystem == ActiveSystem.N3DS) {
                n3dsDisplay.setVisibility(n3dsVulkanPresentationRequested
                        ? android.view.View.INVISIBLE
                        : android.view.View.VISIBLE);
            }
        });
    }

    /**
     * Each button transition is encoded as (button << 1) | pressed, so 7 means button 3 pressed,
     * bit 8. At most 64 are taken per call. A second transition for the same button is put back at
     * the tail, so for example [A down, A up] applies A down now and A up on a later pass.
     */
    private void applyQueuedNdsInput(long handle) {
        synchronized (ndsInputLock) {
            int buttonTransitionLimit = Math.min(64, ndsButtonTransitions.size());
            int changedButtonMask = 0;
            for (int i = 0; i < buttonTransitionLimit; i++) {
                Integer transition = ndsButtonTransitions.poll();
                if (transition == null) {
                    break;
                }
                int button = transition >>> 1;
                int bit = 1 << button;
                if ((changedButtonMask & bit) != 0) {
                    // One change per button per step; later ones stay queued in order.
                    ndsButtonTransitions.offer(transition);
                    continue;
                }
                boolean pressed = (transition & 1) != 0;
                NdsNative.setButton(handle, button, pressed);
                if (pressed) {
                    ndsAppliedButtons |= bit;
                } else {
                    ndsAppliedButtons &= ~bit;
                }
                changedButtonMask |= bit;
            }

            // At most one touch event is applied per call. Bit 16 is the press, bits 8 to 15 are x
            // and bits 0 to 7 are y; for example 0x12040 means pressed at x=32, y=64.
            Integer pendingTouch = ndsTouchTransitions.peek();
            if (pendingTouch != null) {
                int touch = pendingTouch;
                boolean wantsPressed = (touch & 0x10000) != 0;
                boolean applied = (ndsAppliedTouch & 0x10000) != 0;
                long touchNowCycle = -1L;
                long heldCycles = 0L;
                // A release that arrives less than 2,240,760 guest cycles after its press stays at
                // the head of the queue, and every touch behind it waits too.
                if (!wantsPressed && applied && ndsTouchPressedGuestCycle >= 0L) {
                    // The hold time is measured in emulated cycles.
                    touchNowCycle = NdsNative.guestCycle(handle);
                    heldCycles = Math.max(0L, touchNowCycle - ndsTouchPressedGuestCycle);
                    if (heldCycles < NDS_TOUCH_MIN_HELD_GUEST_CYCLES) {
                        if (NDS_TOUCH_LOG) {
                            android.util.Log.d(
                                    "NelkanoNdsTouch",
                                    "boundary=runtime result=deferred pressed=false x=0 y=0"
                                            + " guest_cycle=" + touchNowCycle
                                            + " held_guest_cycles=" + heldCycles
                                            + " required_guest_cycles="
                                            + NDS_TOUCH_MIN_HELD_GUEST_CYCLES
                                            + " remaining=" + ndsTouchTransitions.size());
                        }
                        // Keep the release queued until the press has lasted long enough.
                        return;
                    }
                }
                ndsTouchTransitions.poll();
                // A new press records its guest cycle so the next release can be timed.
                if (wantsPressed && !applied) {
                    touchNowCycle = NdsNative.guestCycle(handle);
                    ndsTouchPressedGuestCycle = touchNowCycle;
                } else if (NDS_TOUCH_LOG && touchNowCycle < 0L) {
                    touchNowCycle = NdsNative.guestCycle(handle);
                    heldCycles = ndsTouchPressedGuestCycle >= 0L
                            ? Math.max(0L, touchNowCycle - ndsTouchPressedGuestCycle)
                            : 0L;
                }
                int x = (touch >>> 8) & 0xff;
                int y = touch & 0xff;
                if (NDS_TOUCH_LOG) {
                    android.util.Log.d(
                            "NelkanoNdsTouch",
                            "boundary=runtime result=apply pressed=" + wantsPressed
                                    + " x=" + x + " y=" + y
                                    + " guest_cycle=" + touchNowCycle
                                    + " held_guest_cycles=" + heldCycles
                                    + " remaining=" + ndsTouchTransitions.size());
                }
                NdsNative.setTouch(handle, x, y, wantsPressed);
                // The whole value is kept, so the next release can check whether a press is
                // currently applied.
                ndsAppliedTouch = touch;
                if (!wantsPressed) {
                    ndsTouchPressedGuestCycle = -1L;
                }
            }
        }
    }

    /**
     * Clears every PS1 input mask and the session field, then closes the old session.
     */
    void destroyPs1Locked() {
        Ps1AndroidSession session = ps1Session;
        ps1Session = null;
        ps1PressedMask = 0;
        ps1TouchMask = 0;
        ps1HardwareKeyMask = 0;
        ps1HardwareAxisMask = 0;
        if (session != null) {
            session.close();
        }
    }

    /**
     * Releases the web RPG Maker host together with the RGSS XP scene,
     * its audio, movie and input state.
     */
    @Override
    void stopRpgMakerWebView() {
        // The WebView reference is taken before the fields are cleared, so the teardown at the end
        // still has it. The restore dialog, movie player and keyboard are handled on the UI
        // thread, and a null WebView ends the method after the RGSS state is cleared.
        if (rpgMakerWebFpsMonitor != null) {
            rpgMakerWebFpsMonitor.stop();
            rpgMakerWebFpsMonitor = null;
        }
        WebView webView = rpgMakerWebView;
        closeFailedRpgMakerRgssScene();
        // Marks any RGSS restore still in progress as cancelled.
        rpgMakerRgssRestoreCancelled = true;
        pendingRpgMakerRgssStateAction = null;
        rpgMakerRgssStateOperationRunning = false;
        AlertDialog restoreDialog = rpgMakerRgssRestoreDialog;
        rpgMakerRgssRestoreDialog = null;
        runOnUiThread(() -> {
            if (restoreDialog != null && restoreDialog.isShowing()) {
                restoreDialog.dismiss();
            }
        });
        stopRpgMakerRgssAudio();
        runOnUiThread(this::releaseRpgMakerRgssMoviePlayer);
        rpgMakerRgssMovieCompletions.clear();
        rpgMakerRgssPlayArea = null;
        clearRpgMakerRgssBitmapCache();
        rpgMakerWebView = null;
        rpgMakerRuntimeRoot = null;
        rpgMakerSaveRoot = null;
        rpgMakerRgssRoot = null;
        rpgMakerRgssVersion = null;
        rpgMakerRgssInputQueue.clear();
        rpgMakerRgssTextInputQueue.clear();
        rpgMakerRgssTextInputActive = false;
        runOnUiThread(this::hideRpgMakerTextKeyboard);
        pendingRpgMakerWebStateRestore = null;
        pendingRpgMakerWebStateRestoreApplied = false;
        if (webView == null) {
            return;
        }
        // Teardown order: stop loading, load a blank page, pause, detach from the parent, destroy.
        // Any exception is ignored.
        try {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.onPause();
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the project, scene and input references first. The started project is closed if there
     * is one, otherwise the scene alone; close failures are only logged. Audio and movie
     * completions are stopped here, and the movie player and keyboard are handled on the UI
     * thread.
     */
    void closeFailedRpgMakerRgssScene() {
        RgssStartedProject startedProject = rpgMakerRgssStartedProject;
        rpgMakerRgssStartedProject = null;
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        rpgMakerRgssScene = null;
        rpgMakerRgssInputQueue.clear();
        rpgMakerRgssTextInputQueue.clear();
        rpgMakerRgssTextInputActive = false;
        if (startedProject != null) {
            try {
                startedProject.close();
            } catch (Throwable error) {
                android.util.Log.w("NelkanoRGSS", "Could not close RGSS startup session", error);
            }
        } else if (scene != null) {
            try {
                scene.close();
            } catch (Throwable error) {
                android.util.Log.w("NelkanoRGSS", "Could not close failed RGSS scene", error);
            }
        }
        stopRpgMakerRgssAudio();
        rpgMakerRgssMovieCompletions.clear();
        runOnUiThread(() -> {
            releaseRpgMakerRgssMoviePlayer();
            hideRpgMakerTextKeyboard();
        });
    }

    /**
     * Reads the battery RAM from the shared core and passes it to the write rule below.
     */
    @Override
    void saveMasterSystemRamIfNeeded(RomEntry entry) throws IOException {
        writeMasterSystemSaveIfUseful(entry, masterSystem.saveRam());
    }

    @Override
    void saveGameGearRamIfNeeded(RomEntry entry) throws IOException {
        writeGameGearSaveIfUseful(entry, gameGear.saveRam());
    }

    @Override
    void saveNeoGeoPocketRamIfNeeded(RomEntry entry) throws IOException {
        writeNeoGeoPocketSaveIfUseful(entry, neoGeoPocket.saveRam());
    }

    /**
     * Writes only non-empty RAM, and only when a save file already exists or some byte is
     * non-zero. All-zero RAM never creates a new file, while an existing file is always
     * overwritten.
     */
    void writeMasterSystemSaveIfUseful(RomEntry entry, byte[] ram) throws IOException {
        if (entry == null || ram == null || ram.length == 0) {
            return;
        }
        File saveFile = masterSystemSaveFile(entry);
        if (!saveFile.isFile() && !hasNonZeroByte(ram)) {
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(saveFile)) {
            stream.write(ram);
        }
    }

    void writeGameGearSaveIfUseful(RomEntry entry, byte[] ram) throws IOException {
        if (entry == null || ram == null || ram.length == 0) {
            return;
        }
        File saveFile = gameGearSaveFile(entry);
        if (!saveFile.isFile() && !hasNonZeroByte(ram)) {
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(saveFile)) {
            stream.write(ram);
        }
    }

    void writeNeoGeoPocketSaveIfUseful(RomEntry entry, byte[] ram) throws IOException {
        if (entry == null || ram == null || ram.length == 0) {
            return;
        }
        File saveFile = neoGeoPocketSaveFile(entry);
        if (!saveFile.isFile() && !hasNonZeroByte(ram)) {
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(saveFile)) {
            stream.write(ram);
        }
    }

    /**
     * A null array counts as having no non-zero byte.
     */
    boolean hasNonZeroByte(byte[] data) {
        if (data == null) {
            return false;
        }
        for (byte datum : data) {
            if (datum != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the import support detector first, then the RPG Maker MV/MZ and RGSS archive tests.
     * Returns null when nothing matches.
     */
    @Override
    RomType detectRomType(String name, byte[] header) {
        RomType detected = RomZipImportSupport.detectRomType(name, header);
        if (detected != null) {
            return detected;
        }
        if (looksLikeRpgMakerMvMzZip(name, header)
                || looksLikeRpgMakerRgssZip(name, header)) {
            return RomType.RPG_MAKER;
        }
        return null;
    }

    @Override
    boolean looksLikeNesRom(byte[] header) {
        return RomZipImportSupport.looksLikeNesRom(header);
    }

    @Override
    boolean looksLikeGameBoyRom(byte[] header) {
        return RomZipImportSupport.looksLikeGameBoyRom(header);
    }

    boolean looksLikeMegaDriveRom(String name, byte[] header) {
        return RomZipImportSupport.looksLikeMegaDriveRom(name, header);
    }

    @Override
    boolean looksLikeChip8Rom(String name, byte[] data) {
        return RomZipImportSupport.looksLikeChip8Rom(name, data);
    }

    @Override
    boolean hasGameBoyExtension(String name) {
        return RomZipImportSupport.hasGameBoyExtension(name);
    }

    /**
     * Returns null for a null or unknown name, since valueOf's NullPointerException and
     * IllegalArgumentException are both caught.
     */
    @Override
    RomType parseRomType(String value) {
        try {
            return RomType.valueOf(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Accumulates host-side timings between two performance log lines.
    private static final class HostProfileTimingWindow {
        /**
         * Each timed step keeps a total in ns and a sample count. takeSummary prints both and then
         * zeroes them.
         */
        private long audioBytes;
        private long audioDrainNanos;
        private int audioDrainSamples;
        private long audioWriteNanos;
        private int audioWriteSamples;
        private long compositionNanos;
        private int compositionSamples;
        private long executionNanos;
        private int executionSamples;
        private long frameHubNanos;
        private int frameHubSamples;
        private long jniCopyNanos;
        private int jniCopySamples;
        private long presentationNanos;
        private int presentationSamples;

        void execution(long nanos) {
            executionNanos += nanos;
            executionSamples++;
        }

        void jniCopy(long nanos) {
            jniCopyNanos += nanos;
            jniCopySamples++;
        }

        void audioDrain(long nanos) {
            audioDrainNanos += nanos;
            audioDrainSamples++;
        }

        void audioWrite(long nanos, int bytes) {
            audioWriteNanos += nanos;
            audioWriteSamples++;
            // Negative byte counts add nothing.
            audioBytes += Math.max(0, bytes);
        }

        void frameHub(long nanos) {
            frameHubNanos += nanos;
            frameHubSamples++;
        }

        void composition(long nanos) {
            compositionNanos += nanos;
            compositionSamples++;
        }

        void presentation(long nanos) {
            presentationNanos += nanos;
            presentationSamples++;
        }

        /**
         * Formats the window as "host{exec_us=2500/60 …}", with each total in microseconds over
         * its sample count; for example 2,500,000 ns over 60 samples gives exec_us=2500/60. The
         * bitmap upload figures come from the view. It then resets the window, so each line covers
         * only the time since the previous one.
         */
        String takeSummary(GameBoyDisplayView view, AudioTrack track, int pendingAudioBytes,
                long droppedAudioBytes) {
            long bitmapUploadNanos;
            long bitmapUploadSamples;
            if (view != null) {
                long[] bitmapTiming = view.takeCoreProfileBitmapTiming();
                bitmapUploadNanos = bitmapTiming[0];
                bitmapUploadSamples = bitmapTiming[1];
            } else {
                bitmapUploadNanos = 0L;
                bitmapUploadSamples = 0L;
            }
            StringBuilder builder = new StringBuilder("host{");
            append(builder, "exec", executionNanos, executionSamples);
            append(builder, "jni_copy", jniCopyNanos, jniCopySamples);
            append(builder, "audio_drain", audioDrainNanos, audioDrainSamples);
            append(builder, "audio_write", audioWriteNanos, audioWriteSamples);
            builder.append(" audio_bytes=");
            builder.append(audioBytes);
            append(builder, "framehub", frameHubNanos, frameHubSamples);
            append(builder, "compose", compositionNanos, compositionSamples);
            append(builder, "present", presentationNanos, presentationSamples);
            append(builder, "bitmap_upload", bitmapUploadNanos, bitmapUploadSamples);
            builder.append(" audio_pending_bytes=");
            builder.append(Math.max(0, pendingAudioBytes));
            builder.append(" audio_dropped_bytes=");
            builder.append(Math.max(0L, droppedAudioBytes));
            builder.append(" audio_underruns=");
            // Underruns are read only for a non-null track on API 24 and above, and -1 is printed
            // otherwise or when the track throws.
            if (track != null && Build.VERSION.SDK_INT >= 24) {
                try {
                    builder.append(track.getUnderrunCount());
                } catch (IllegalStateException e) {
                    builder.append(-1);
                }
            } else {
                builder.append(-1);
            }
            builder.append('}');
            reset();
            return builder.toString();
        }

        private static void append(StringBuilder builder, String name, long nanos, long samples) {
            // Separate from the previous entry unless this is the first one after "host{".
            if (builder.length() > 5) {
                builder.append(' ');
            }
            builder.append(name);
            builder.append("_us=");
            builder.append(nanos / 1000L);
            builder.append('/');
            builder.append(samples);
        }

        private void reset() {
            executionNanos = 0L;
            jniCopyNanos = 0L;
            audioDrainNanos = 0L;
            audioWriteNanos = 0L;
            audioBytes = 0L;
            frameHubNanos = 0L;
            compositionNanos = 0L;
            presentationNanos = 0L;
            executionSamples = 0;
            jniCopySamples = 0;
            audioDrainSamples = 0;
            audioWriteSamples = 0;
            frameHubSamples = 0;
            compositionSamples = 0;
            presentationSamples = 0;
        }
    }
}
