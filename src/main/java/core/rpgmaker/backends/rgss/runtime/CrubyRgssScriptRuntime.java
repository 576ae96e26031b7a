/*
 * Runs an RPG Maker RGSS project inside an embedded CRuby interpreter through
 * RgssCrubyNativeBridge and advances it one frame per resume of a Ruby fiber. loadProject finds
 * the scripts archive, checking read overlays before the project, and reads the screen size from
 * mkxp.json. boot evaluates the host Ruby resources once per process, configures the project,
 * prepares every script section, then runs a fiber to the first Graphics.update and copies the
 * framebuffer into a double-buffered ARGB snapshot. resumeFrame feeds input and repeats that step,
 * while the drain methods decode flat string arrays from the host into audio and movie commands.
 * State capture stores either a direct Ruby checkpoint or a base checkpoint plus journaled input.
 * Restore boots a fresh session on a shadow save copy, replays that input and only then switches
 * to the live Save directory.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.archive.RgssArchiveReader;
import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;
import core.rpgmaker.backends.rgss.archive.RgssScriptEntry;
import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All per-session state lives in instance fields and is reset by boot, close or restore. Only
 * hostResourcesLoaded is static, so every instance in the process shares it.
 */
final class CrubyRgssScriptRuntime implements RgssScriptRuntime {
    private static final String RESOURCE_ROOT = "rpgmaker/rgss/";
    /**
     * Evaluated in array order by bootConfiguredSession, each resolved as RESOURCE_ROOT plus the
     * name through the class loader. A missing resource fails the boot with an IOException.
     */
    private static final String[] HOST_RESOURCES = {
            "json_parser.rb",
            "strict_host.rb",
            "win32_api.rb",
            "native_bitmap_extensions.rb",
            "checkpoint_state.rb",
            "bitmap_effects.rb",
            "display_objects.rb",
            "render_revisions.rb",
            "script_cache.rb",
            "font_metrics.rb",
            "image_decoder.rb",
            "rpg_data.rb",
            "rpg_database.rb",
            "rpg_sprite.rb",
            "frame_compositor.rb",
            "png_encoder.rb"
    };
    /**
     * Matches any double-quoted string anywhere in the text that holds a '>' with at least one
     * non-quote character on each side, e.g. "Old Font>New Font" yields group 1 Old Font>New Font.
     * It is not tied to any JSON key.
     */
    private static final Pattern FONT_SUBSTITUTION =
            Pattern.compile("\\\"([^\\\"]+>[^\\\"]+)\\\"");
    /**
     * Captures the digits after the "defScreenW" key, e.g. "defScreenW" : 800 yields 800.
     * Whitespace around the colon is allowed, but a quoted or negative value does not match.
     */
    private static final Pattern SCREEN_WIDTH =
            Pattern.compile("\\\"defScreenW\\\"\\s*:\\s*(\\d+)");
    private static final Pattern SCREEN_HEIGHT =
            Pattern.compile("\\\"defScreenH\\\"\\s*:\\s*(\\d+)");
    /**
     * Read once when the class is initialised, so changing the system property later has no
     * effect. Boolean.getBoolean is true only for the text true, compared without regard to case.
     */
    private static final boolean BOOT_TRACE =
            Boolean.getBoolean("nelkano.rgss.bootTrace");
    /**
     * Set only after every host resource evaluated without error. If one fails, the flag stays
     * false and the next boot evaluates the whole list again, including the resources that already
     * ran.
     */
    private static boolean hostResourcesLoaded;

    private Path root;
    private Path scriptsFile;
    private Path cacheRoot;
    private RgssPersistentCache persistentCache;
    /**
     * Cache entry files written or reused while preparing script sections. Captures bundle the
     * ones that still exist, and prepareCheckpointSession clears the list for each new session.
     */
    private final List<Path> projectBootCacheFiles = new ArrayList<>();
    private RgssAudioPlaybackState audioPlaybackState = new RgssAudioPlaybackState();
    /**
     * Commands that resume the audio of a restored state. The next drainAudio call returns them
     * even when the host produced nothing, and then clears this list.
     */
    private List<RgssAudioCommand> restoredAudioCommands = List.of();
    private String projectIdentity = "";
    private String runtimeVersion = "";
    private int width = 640;
    private int height = 480;
    /**
     * Zero means no fiber is running. Every entry point that needs a live runtime checks it first,
     * and close and terminateFiber reset it.
     */
    private long fiberHandle;
    private Path activeSaveRoot;
    /**
     * Base64 form of a Ruby checkpoint that bootConfiguredSession hands to prepare_restore after
     * all sections are prepared. It is null for ordinary boots and set only by
     * restoreCheckpointState.
     */
    private String pendingCheckpointEncoded;
    private int frameCount;
    private long profileFrames;
    private long profileResumeNanos;
    private long profileCaptureNanos;
    private long profileAudioNanos;
    private long profileFramebufferPixels;
    private long profileInputNanos;
    private int performanceSampleIndex;
    /**
     * Ring buffers of the last 256 per-frame timings, indexed by performanceSampleIndex modulo
     * their length and read by percentile.
     */
    private final long[] resumeSamples = new long[256];
    private final long[] captureSamples = new long[256];
    private Throwable failure;
    private Thread runtimeThread;
    private boolean dimensionsKnown;
    /**
     * A value of -1 means no frame has been copied into the current buffers. It is passed back to
     * copyFrameArgbIfChanged so the host can report whether anything changed since then.
     */
    private long frameRevision = -1L;
    private RgssFrameSnapshot snapshot;
    private final long[] audioSamples = new long[256];
    private Path stateWorkRoot;
    private Path sessionBaselineSave;
    private Path rollingBaseSave;
    /**
     * The Ruby checkpoint a restored state started from. Together with rollingBaseSave and
     * rollingBaseFrame it forms the base that replay-mode captures build on, and it is null when
     * the session began with a fresh boot.
     */
    private byte[] rollingCheckpoint;
    private long rollingBaseFrame;
    private long sessionSeed;
    private RgssInputJournal inputJournal;
    /**
     * A latch: once the Ruby provider reports no reason against it, this stays true and is not
     * queried again until prepareCheckpointSession resets it.
     */
    private boolean checkpointProviderAvailable;
    private String checkpointProviderReason = "the project does not expose a compatible Ruby save provider";
    private boolean externalNetworkConnected;
    /**
     * Set by any delivered external message. Only prepareCheckpointSession or a successful restore
     * clears it, and while it is set capture and restore both refuse.
     */
    private boolean externalCheckpointUnsafe;
    /**
     * framePixels is the front buffer handed to snapshots, and capturePixels is the back buffer
     * the host copies into. The two swap when a new revision arrives.
     */
    private int[] framePixels;
    private int[] capturePixels;
    /**
     * A reusable scratch array for the pressed button codes. Only the first buttonCount slots of
     * each call are meaningful, and it grows on demand from an initial 16.
     */
    private int[] inputButtons = new int[16];
    /**
     * Holds absolute, normalized, existing directories in the caller's order with duplicates
     * removed. loadProject reads it to find scripts, and each boot sends it to the host.
     */
    private List<Path> projectReadOverlays = List.of();

    @Override
    public void configureCacheRoot(Path cacheRoot) throws IOException {
        // The normalized path is kept even if the cache cannot be opened, so ensureStateWorkRoot
        // still places state files under it. persistentCache is cleared first so a failed
        // reconfigure never leaves an old cache active.
        this.cacheRoot = cacheRoot == null ? null : cacheRoot.toAbsolutePath().normalize();
        persistentCache = null;
        if (cacheRoot == null) {
            return;
        }
        try {
            // The cache is opened on the argument as given, not on the normalized field.
            persistentCache = new RgssPersistentCache(cacheRoot);
        } catch (IOException e) {
            // A cache failure only disables the cache. Capture and restore later refuse with their
            // own message because persistentCache stays null.
            System.err.println("NelkanoRGSS_CACHE disabled: " + e.getMessage());
        }
    }

    @Override
    public void configureProjectReadOverlays(List<Path> roots) throws IOException {
        // A null or empty list clears all overlays. The change only affects later loadProject and
        // boot calls, not a session that is already running.
        if (roots == null || roots.isEmpty()) {
            projectReadOverlays = List.of();
            return;
        }
        // Null entries and paths that are not directories at this moment are dropped silently. Two
        // spellings of one directory collapse to a single entry after normalization.
        List<Path> validated = new ArrayList<>();
        for (Path candidate : roots) {
            if (candidate != null && Files.isDirectory(candidate)) {
                Path normalized = candidate.toAbsolutePath().normalize();
                if (!validated.contains(normalized)) {
                    validated.add(normalized);
                }
            }
        }
        // An immutable copy, so later changes to the caller's list are not seen.
        projectReadOverlays = List.copyOf(validated);
    }

    @Override
    public void loadProject(Path rootDir) throws IOException {
        if (rootDir == null) {
            throw new IOException("RPG Maker project root is required");
        }
        // Stops any running fiber and deletes the input tracking of the previous project before
        // the root changes.
        close();
        root = rootDir.toAbsolutePath().normalize();
        // Cleared first, so if no archive is found the exception leaves requireLoaded failing
        // instead of keeping the previous project's file.
        scriptsFile = null;
        // A scripts archive in a read overlay takes priority over the project's own.
        for (Path overlay : projectReadOverlays) {
            Path overlayScripts = findScriptsFileOrNull(overlay.resolve("Data"));
            if (overlayScripts != null) {
                scriptsFile = overlayScripts;
                break;
            }
        }
        if (scriptsFile == null) {
            scriptsFile = findScriptsFile(root.resolve("Data"));
        }
        // Gives the project size from mkxp.json, or 640x480 by default. The first captured frame
        // replaces it with the dimensions the host reports.
        int[] projectSize = readProjectScreenDimensions();
        width = projectSize[0];
        height = projectSize[1];
    }

    @Override
    public void boot() throws IOException {
        // prepareCheckpointSession deletes earlier snapshots and picks a new random seed before
        // initializeInputTracking snapshots the Save directory. The journal therefore starts from
        // the saves as they are at this boot.
        requireLoaded();
        // Fresh boots start a new checkpoint session on the live save directory.
        prepareCheckpointSession();
        Path saveRoot = root.resolve("Save");
        activeSaveRoot = saveRoot;
        pendingCheckpointEncoded = null;
        initializeInputTracking(saveRoot);
        bootConfiguredSession();
    }

    /**
     * Shared by boot, restore and recovery, which set activeSaveRoot, sessionSeed and
     * pendingCheckpointEncoded before calling it. It resets the profiling and frame buffers, runs
     * the host setup in a fixed order and leaves a fiber paused at the first Graphics.update. Any
     * throwable closes the runtime and is rethrown as an IOException.
     */
    private void bootConfiguredSession() throws IOException {
        runtimeThread = Thread.currentThread();
        long bootStart = System.nanoTime();
        bootTrace("start", bootStart, 0, 0);
        failure = null;
        frameCount = 0;
        profileFramebufferPixels = 0L;
        profileAudioNanos = 0L;
        profileCaptureNanos = 0L;
        profileResumeNanos = 0L;
        profileFrames = 0L;
        profileInputNanos = 0L;
        performanceSampleIndex = 0;
        Arrays.fill(resumeSamples, 0L);
        Arrays.fill(captureSamples, 0L);
        Arrays.fill(audioSamples, 0L);
        dimensionsKnown = false;
        framePixels = null;
        capturePixels = null;
        frameRevision = -1L;
        snapshot = null;
        try {
            // Falls back to the project's Save directory when no caller has chosen a save root.
            Path saveRoot = activeSaveRoot != null ? activeSaveRoot : root.resolve("Save");
            Files.createDirectories(saveRoot);
            // Host resources are evaluated only once per process.
            if (!hostResourcesLoaded) {
                for (String resource : HOST_RESOURCES) {
                    evaluateResource(resource);
                }
                hostResourcesLoaded = true;
            }
            if (persistentCache != null) {
                RgssCrubyNativeBridge.configureScriptCache(persistentCache.root().toString());
            }
            bootTrace("host-ready", bootStart, 0, 0);
            // Project state is reset before the checkpoint module is seeded. A restore calls this
            // with the seed stored in the state, and a fresh boot calls it with the random seed
            // from prepareCheckpointSession.
            RgssCrubyNativeBridge.resetProjectState();
            RgssCrubyNativeBridge.evaluate(
                    "NelkanoRgssCheckpoint.reset(" + sessionSeed + ")",
                    "(rpgmstate-reset)");
            RgssCrubyNativeBridge.configureProject(
                    root.toString(),
                    saveRoot.toString(),
                    root.getFileName().toString(),
                    width, height
            );
            configureProjectReadOverlaysInHost();
            RgssCrubyNativeBridge.beginProjectSession();
            // Inside the project the label is relative with forward slashes, e.g.
            // root/Data/Scripts.rxdata becomes Data/Scripts.rxdata. An archive found in an overlay
            // outside the root keeps its absolute path.
            String scriptsLabel = scriptsFile.startsWith(root)
                    ? root.relativize(scriptsFile).toString().replace('\\', '/')
                    : scriptsFile.toString();
            // The label is Base64-encoded and decoded in Ruby by unpack1('m0'), so quotes or
            // backslashes in the path never end up inside a Ruby string literal.
            RgssCrubyNativeBridge.evaluate(
                    "$RGSS_SCRIPTS = load_data('" + Base64.getEncoder()
                            .encodeToString(scriptsLabel.getBytes(StandardCharsets.UTF_8))
                            + "'.unpack1('m0'))",
                    "(rgss-scripts-global)");
            // RTP roots are configured only when the system property or environment variable names
            // at least one.
            String[] rtpRoots = readRtpRoots();
            if (rtpRoots.length > 0) {
                RgssCrubyNativeBridge.configureRtpRoots(rtpRoots);
            }
            RgssCrubyNativeBridge.configureFontSubstitutions(readFontSubstitutions());
            // An optional preload.rb in the project root runs before the legacy constant table and
            // before any project section.
            Path preload = root.resolve("preload.rb");
            if (Files.isRegularFile(preload)) {
                RgssCrubyNativeBridge.evaluate(readUtf8File(preload), preload.toString());
            }
            RgssCrubyNativeBridge.evaluate(
                    "NelkanoRgssHost.preload_legacy_constant_table",
                    "(rgss-legacy-constants)");
            // For an external script manifest, installExternalScriptMetadata overwrites the
            // $RGSS_SCRIPTS value that was just set from the archive.
            RgssArchiveSummary summary = new RgssArchiveReader().summarizeProject(root, scriptsFile);
            List<RgssScriptEntry> scripts = summary.scripts();
            // Only the summary status decides whether manifest metadata is installed. Any other
            // status keeps the archive-loaded $RGSS_SCRIPTS.
            if ("external-script-manifest".equals(summary.status())) {
                installExternalScriptMetadata(scripts);
            }
            bootTrace("archive-ready", bootStart, 0, scripts.size());
            // The entry is the last section named Main, because the loop does not stop at the
            // first match. Failing that, it is the last section with non-blank source. E.g.
            // sections [A, Main, B, Main] give 3, and [A, B, blank] with no Main give 1.
            int entryIndex = -1;
            for (int i = 0; i < scripts.size(); i++) {
                if ("Main".equals(scripts.get(i).name())) {
                    entryIndex = i;
                }
            }
            if (entryIndex < 0) {
                for (int i = scripts.size() - 1; i >= 0; i--) {
                    if (!scripts.get(i).sourceText().trim().isEmpty()) {
                        entryIndex = i;
                        break;
                    }
                }
            }
            if (entryIndex < 0) {
                throw new IOException("Scripts archive has no executable sections");
            }
            // Set only when the archive has exactly one section. It becomes the second argument of
            // the Ruby runner.
            boolean shapeEntry = scripts.size() == 1;
            RgssCrubyNativeBridge.evaluate(
                    "NelkanoRgssHost.prepare_project_frame_sections",
                    "(rgss-project-sections-prepare)");
            int prepared = 0;
            // Each section is prepared separately; syntax repairs retry only that section.
            for (int i = 0; i < scripts.size(); i++) {
                RgssScriptEntry script = scripts.get(i);
                String filename = scriptFilename(script);
                bootTrace("script-begin " + filename, bootStart, i, scripts.size());
                appendProjectFrameSection(script.sourceText(), filename);
                prepared++;
                bootTrace("script-ready " + filename, bootStart, prepared, scripts.size());
            }
            // The pending checkpoint is prepared after every section is loaded but before the
            // fiber is created, so the classes it refers to already exist.
            if (pendingCheckpointEncoded != null) {
                RgssCrubyNativeBridge.evaluate(
                        "NelkanoRgssCheckpoint.prepare_restore('"
                                + pendingCheckpointEncoded + "'.unpack1('m0'))",
                        "(rpgmstate-prepare)");
            }
            bootTrace("scripts-ready", bootStart, prepared, scripts.size());
            // E.g. entryIndex 5 with several sections gives
            // NelkanoRgssHost.run_project_frame_sections(5, false).
            String runner = "NelkanoRgssHost.run_project_frame_sections("
                    + entryIndex + ", " + shapeEntry + ")";
            fiberHandle = createFiber(
                    runner,
                    "(rgss-project-sections)");
            bootTrace("fiber-created", bootStart, prepared, scripts.size());
            // The first resume sees no pressed buttons and no text.
            RgssCrubyNativeBridge.applyInput(new int[0], "");
            // A false result means the fiber ended without yielding. terminateFiber destroys the
            // handle so close does not destroy it a second time.
            if (!RgssCrubyNativeBridge.resumeFiber(fiberHandle)) {
                throw terminateFiber("RGSS project terminated before its first Graphics.update");
            }
            // Called after each resume, both here and in resumeFrameNative.
            RgssCrubyNativeBridge.finishProjectSession();
            bootTrace("fiber-yielded", bootStart, prepared, scripts.size());
            // Passing true forces a dimension query from the host, so the first snapshot uses the
            // real Graphics size, not the mkxp.json guess.
            captureFrame(true);
            refreshCheckpointProviderAvailability();
            bootTrace("first-frame", bootStart, prepared, scripts.size());
        } catch (Throwable e) {
            failure = e;
            close();
            throw asIoException("CRuby boot failed", e);
        }
    }

    private static void bootTrace(String phase, long startNanos,
                                  int completed, int total) {
        // Tracing costs only this check when the property is off.
        if (!BOOT_TRACE) {
            return;
        }
        // Integer division truncates, e.g. 2,500,000 ns prints as elapsedMs=2.
        long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000L;
        System.out.println("NelkanoRGSS_BOOT phase=" + phase
                + " elapsedMs=" + elapsedMillis
                + " scripts=" + completed + '/' + total);
    }

    @Override
    public void resumeFrame(RgssInputSnapshot input) throws IOException {
        // The check runs before the journal append, so input given to a stopped runtime is never
        // recorded.
        if (fiberHandle == 0L) {
            throw new IOException("RGSS runtime is not running");
        }
        // A null snapshot becomes empty sets and empty text.
        RgssInputSnapshot safeInput = input == null ? new RgssInputSnapshot(
                Set.of(), Set.of(), Set.of(), "") : input;
        // The input is journaled before the frame runs, so the journal includes a frame even if
        // its resume then throws.
        RgssInputJournal tracker = inputJournal;
        if (tracker != null) {
            tracker.append(safeInput);
        }
        resumeFrameNative(safeInput.pressed(), safeInput.extendedPressed(),
                safeInput.text(), true, true);
    }

    @Override
    public void resumeFrame(Set<Integer> buttons, Set<Integer> secondaryButtons,
                            String text) throws IOException {
        resumeFrame(new RgssInputSnapshot(buttons, secondaryButtons,
                Set.of(), text));
    }

    /**
     * advanceFrame false skips the framebuffer copy and recordPerformance false skips profiling.
     * Restore replay uses both, yet frameCount still advances on every successful resume.
     */
    private void resumeFrameNative(Set<Integer> buttons, Set<String> extendedButtons,
                                   String text, boolean advanceFrame,
                                   boolean recordPerformance) throws IOException {
        if (fiberHandle == 0L) {
            throw new IOException("RGSS runtime is not running");
        }
        try {
            if (buttons == null) {
                buttons = Set.of();
            }
            // Grows to the larger of the needed size and double the old length, e.g. 20 buttons
            // with a 16-slot array allocate 32.
            if (inputButtons.length < buttons.size()) {
                inputButtons = new int[Math.max(buttons.size(), inputButtons.length * 2)];
            }
            int buttonCount = 0;
            for (Integer button : buttons) {
                inputButtons[buttonCount++] = button;
            }
            long inputNanos = System.nanoTime();
            // The count tells the host how many leading entries are valid, because entries left
            // from a previous, larger set are not cleared.
            RgssCrubyNativeBridge.applyInput(inputButtons, buttonCount, extendedButtons, text);
            // Frame time is advanced before the fiber runs, once per resumed frame.
            RgssCrubyNativeBridge.advanceFrameTime();
            long frameStart = System.nanoTime();
            if (!RgssCrubyNativeBridge.resumeFiber(fiberHandle)) {
                throw terminateFiber("RGSS Main Fiber terminated");
            }
            RgssCrubyNativeBridge.finishProjectSession();
            // Until the provider latch is set, every frame asks Ruby again, because a save
            // provider may only become available after the project has run for a while.
            refreshCheckpointProviderAvailability();
            frameCount++;
            long captureStart = System.nanoTime();
            if (advanceFrame) {
                captureFrame(false);
            }
            long captureEnd = System.nanoTime();
            if (recordPerformance) {
                profileFrames++;
                // The input time spans applyInput and advanceFrameTime. The resume time also
                // covers finishProjectSession and the provider check, and the capture time covers
                // only captureFrame.
                long resumeNanos = captureStart - frameStart;
                profileResumeNanos += resumeNanos;
                long captureNanos = captureEnd - captureStart;
                profileCaptureNanos += captureNanos;
                profileInputNanos += frameStart - inputNanos;
                int sampleIndex = performanceSampleIndex++;
                resumeSamples[sampleIndex % resumeSamples.length] = resumeNanos;
                captureSamples[sampleIndex % captureSamples.length] = captureNanos;
                if (advanceFrame) {
                    // Both factors are widened to long so the running total of width times height
                    // cannot overflow int.
                    profileFramebufferPixels += (long) width * (long) height;
                }
            }
        } catch (Throwable e) {
            // The error is recorded, but unlike a failed boot the fiber is destroyed only when it
            // ended, through terminateFiber.
            failure = e;
            throw asIoException("CRuby frame failed", e);
        }
    }

    private void refreshCheckpointProviderAvailability() {
        // Once the provider is available, the Ruby query is skipped on every later frame.
        if (checkpointProviderAvailable) {
            return;
        }
        String reason = RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssCheckpoint.provider_reason",
                "(rpgmstate-provider)");
        // A null or empty reason means the provider is usable, and the stored reason falls back to
        // the default text. A non-empty reason is kept for stateCapability to report.
        checkpointProviderReason = reason == null || reason.isEmpty()
                ? "the project does not expose a compatible Ruby save provider"
                : reason;
        checkpointProviderAvailable = reason == null || reason.isEmpty();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw terminateFiber(...)
     * and the compiler sees the path end.
     */
    private IOException terminateFiber(String message) {
        long handle = fiberHandle;
        // The field is cleared before the native destroy, so the handle is not destroyed twice by
        // a later close.
        fiberHandle = 0L;
        if (handle != 0L) {
            RgssCrubyNativeBridge.destroyFiber(handle);
        }
        return new IOException(message);
    }

    @Override
    public RgssFrameSnapshot frameSnapshot() {
        return snapshot;
    }

    @Override
    public String debugRuntimeState() {
        // On a running runtime, Ruby returns an inspected array of the scene class name, the frame
        // count, two revision counters and up to 12 backtrace lines of the frame fiber.
        if (fiberHandle == 0L) {
            return "stopped";
        }
        return RgssCrubyNativeBridge.evaluate(
                "scene=(defined?($scene)&&$scene ? $scene.class.name : 'nil'); "
                        + "fiber=NelkanoRgssHost.instance_variable_get(:@frame_fiber); "
                        + "[scene,Graphics.frame_count,"
                        + "NelkanoRgssHost.render_revision,"
                        + "NelkanoRgssHost.frame_revision,"
                        + "(fiber ? fiber.backtrace.first(12) : [])].inspect",
                "(rgss-runtime-diagnostics)");
    }

    @Override
    public boolean textInputActive() {
        return RgssCrubyNativeBridge.textInputActive();
    }

    @Override
    public RgssPerformanceSnapshot performanceSnapshot() {
        // Each percentile uses min(profileFrames, 256) samples, so before the rings fill the
        // unused zero slots are left out and afterwards the latest 256 are used. Percentile 100 of
        // the resume samples is the slowest recent resume.
        long audioP95Nanos = percentile(audioSamples,
                Math.min(profileFrames, audioSamples.length), 95);
        // Counters the host does not return are reported as 0 through nativeCounter.
        long[] nativeMetrics = RgssCrubyNativeBridge.performanceCounters();
        return new RgssPerformanceSnapshot(
                profileFrames, profileResumeNanos, profileCaptureNanos,
                profileAudioNanos, profileFramebufferPixels, profileInputNanos,
                percentile(resumeSamples, Math.min(profileFrames, resumeSamples.length), 95),
                percentile(captureSamples, Math.min(profileFrames, captureSamples.length), 95),
                audioP95Nanos,
                percentile(resumeSamples, Math.min(profileFrames, resumeSamples.length), 100),
                nativeCounter(nativeMetrics, 0),
                nativeCounter(nativeMetrics, 1),
                nativeCounter(nativeMetrics, 2),
                nativeCounter(nativeMetrics, 3),
                nativeCounter(nativeMetrics, 4));
    }

    /**
     * A null array or an index past its end gives 0 instead of throwing.
     */
    private static long nativeCounter(long[] values, int index) {
        return values == null || index >= values.length ? 0L : values[index];
    }

    @Override
    public List<RgssAudioCommand> drainAudio() {
        // The host returns five strings per command: kind, file name, two numbers that default to
        // 100 and a last number that defaults to 0. E.g. [bgm_play, Battle, 80, "", 0] becomes
        // PLAY_BGM for Battle with 80, 100 and 0.
        long audioStart = System.nanoTime();
        String[] encoded = RgssCrubyNativeBridge.drainAudio();
        // A malformed length is rejected before any command is decoded or applied to the playback
        // state.
        if (encoded.length % 5 != 0) {
            throw new IllegalStateException("Invalid RGSS audio command payload");
        }
        // This fast path returns without touching the playback state or the audio timing.
        if (encoded.length == 0 && restoredAudioCommands.isEmpty()) {
            return List.of();
        }
        List<RgssAudioCommand> commands = new ArrayList<>(encoded.length / 5);
        for (int i = 0; i < encoded.length; i += 5) {
            RgssAudioCommand.Kind kind = audioKind(encoded[i]);
            // An empty file name, as for stop or fade commands, produces a command with a null
            // file.
            RgssAudioFileSummary file = encoded[i + 1].isEmpty() ? null :
                    new RgssAudioFileSummary(encoded[i + 1],
                            parseOrDefault(encoded[i + 2], 100),
                            parseOrDefault(encoded[i + 3], 100));
            commands.add(new RgssAudioCommand(
                    kind, file, parseOrDefault(encoded[i + 4], 0)));
        }
        // Restored resume commands go after the live ones and are delivered only once.
        if (!restoredAudioCommands.isEmpty()) {
            commands = mergeRestoredAudioCommands(commands, restoredAudioCommands);
            restoredAudioCommands = List.of();
        }
        // The playback state follows every command returned, including restored ones, so a later
        // capture records the audio that is actually playing.
        audioPlaybackState.apply(commands);
        long audioNanos = System.nanoTime() - audioStart;
        profileAudioNanos += audioNanos;
        // Stored in the slot of the most recent resumed frame, (index + 255) % 256. E.g. after the
        // frame with sample index 0, performanceSampleIndex is 1, so slot 0 is used.
        audioSamples[(performanceSampleIndex + audioSamples.length - 1)
                % audioSamples.length] = audioNanos;
        return commands;
    }

    @Override
    public List<RgssMovieCommand> drainMovies() {
        // The host returns five strings per movie command: kind, handle, path, a number that
        // defaults to 100 and a flag. The handle is later passed back through completeMovie.
        String[] encoded = RgssCrubyNativeBridge.drainMovies();
        if (encoded.length % 5 != 0) {
            throw new IllegalStateException("Invalid RGSS movie command payload");
        }
        if (encoded.length == 0) {
            return List.of();
        }
        List<RgssMovieCommand> commands = new ArrayList<>(encoded.length / 5);
        for (int i = 0; i < encoded.length; i += 5) {
            // Only play is known, and any other kind fails the whole drain.
            if (!"play".equals(encoded[i])) {
                throw new IllegalStateException("Unknown RGSS movie command: " + encoded[i]);
            }
            // Boolean.parseBoolean gives false for anything but true, ignoring case. A non-numeric
            // handle throws NumberFormatException.
            commands.add(new RgssMovieCommand(
                    Long.parseLong(encoded[i + 1]), Paths.get(encoded[i + 2]),
                    parseOrDefault(encoded[i + 3], 100),
                    Boolean.parseBoolean(encoded[i + 4])));
        }
        return commands;
    }

    @Override
    public void completeMovie(long handle, boolean finished) throws IOException {
        // Reporting a movie result needs a running fiber, and a host failure is recorded like a
        // frame failure.
        if (fiberHandle == 0L) {
            throw new IOException("RGSS runtime is not running");
        }
        try {
            RgssCrubyNativeBridge.completeMovie(handle, finished);
        } catch (Throwable e) {
            failure = e;
            throw asIoException("RGSS movie completion failed", e);
        }
    }

    /**
     * Live commands come first, then restored ones. A null live list counts as empty, and with
     * nothing restored the live list itself is returned.
     */
    static List<RgssAudioCommand> mergeRestoredAudioCommands(
            List<RgssAudioCommand> liveCommands, List<RgssAudioCommand> restored) {
        if (restored == null || restored.isEmpty()) {
            return liveCommands == null ? List.of() : liveCommands;
        }
        List<RgssAudioCommand> merged =
                new ArrayList<>((liveCommands == null ? 0 : liveCommands.size())
                        + restored.size());
        // Presized to the exact total so adding never grows the list.
        if (liveCommands != null) {
            merged.addAll(liveCommands);
        }
        merged.addAll(restored);
        return merged;
    }

    private static long percentile(long[] samples, long availableSamples,
                                   int percentile) {
        // The available count is clamped to 0 and the array length, and an empty range gives 0.
        int count = (int) Math.min(samples.length, Math.max(0L, availableSamples));
        if (count == 0) {
            return 0L;
        }
        // Only the first count slots are copied and sorted, leaving the ring buffer unchanged.
        long[] active = Arrays.copyOf(samples, count);
        Arrays.sort(active);
        // Nearest rank: with 10 samples p95 gives ceil(9.5) - 1 = 9, the maximum, and with 256
        // samples ceil(243.2) - 1 = 243.
        int rank = (int) Math.ceil(percentile / 100.0 * count) - 1;
        rank = Math.max(0, Math.min(count - 1, rank));
        return active[rank];
    }

    @Override
    public List<String> drainTrace() {
        // List.copyOf rejects null elements, so a null entry from the host throws
        // NullPointerException.
        return List.copyOf(Arrays.asList(RgssCrubyNativeBridge.drainTrace()));
    }

    @Override
    public List<String> drainLaunchRequests() {
        return List.copyOf(Arrays.asList(RgssCrubyNativeBridge.drainLaunchRequests()));
    }

    @Override
    public String diagnostics() {
        return RgssCrubyNativeBridge.diagnostics();
    }

    @Override
    public Throwable exception() {
        return failure;
    }

    @Override
    public RgssStateCapability stateCapability() {
        // The checks run in order and the first failing one supplies the reason. A running fiber,
        // no external session and a cache are always required.
        if (fiberHandle == 0L) {
            return RgssStateCapability.unsupported(
                    "CRuby runtime is not running");
        }
        if (externalNetworkConnected || externalCheckpointUnsafe) {
            // External session traffic is not part of a checkpoint and cannot be replayed.
            return RgssStateCapability.unsupported(
                    "RPGMState is unavailable during an external session");
        }
        if (persistentCache == null) {
            return RgssStateCapability.unsupported(
                    "RPGMState requires a configured cache directory");
        }
        if (checkpointProviderAvailable) {
            return RgssStateCapability.supported();
        }
        // Without a Ruby provider, replay-based capture needs both the input journal and the Save
        // snapshot taken when the session began.
        if (inputJournal == null || sessionBaselineSave == null) {
            return RgssStateCapability.unsupported(checkpointProviderReason);
        }
        return RgssStateCapability.supported();
    }

    @Override
    public RgssRuntimeStateCapture captureRuntimeState() throws IOException {
        // Ruby evaluation and the frame buffers belong to the thread that booted, so capture on
        // any other thread is refused.
        requireRuntimeThread("capture");
        RgssStateCapability capability = stateCapability();
        if (!capability.isSupported()) {
            throw new IOException(capability.reason());
        }
        if (snapshot == null) {
            throw new IOException("RGSS framebuffer is unavailable");
        }
        String safeSceneReason = RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssCheckpoint.safe_scene_reason", "(rpgmstate-scene-check)");
        // Direct mode records a Ruby checkpoint of the current frame. Replay mode records a base
        // checkpoint, or none, plus every input since that base.
        boolean direct = shouldCaptureDirect(checkpointProviderAvailable, safeSceneReason);
        byte[] checkpoint;
        long baseFrame;
        Path baseSave;
        RgssInputJournal tracker;
        RgssInputJournal.Snapshot journal;
        // Direct mode stores the live Save directory and an empty journal from a temporary
        // RgssInputJournal, which the finally block closes.
        if (direct) {
            checkpoint = captureRubyCheckpoint();
            baseFrame = frameCount;
            baseSave = root.resolve("Save");
            tracker = new RgssInputJournal(ensureStateWorkRoot());
            journal = tracker.snapshot();
        } else {
            checkpoint = rollingCheckpoint == null ? new byte[0] : rollingCheckpoint.clone();
            baseFrame = rollingCheckpoint == null ? 0L : rollingBaseFrame;
            tracker = null;
            if (inputJournal == null) {
                throw new IOException("RPGMState input journal is unavailable");
            }
            journal = inputJournal.snapshot();
            // The journal must cover exactly the frames since the base. E.g. a base at frame 100
            // and the current frame 130 need 30 journaled frames.
            if (journal.frames() != frameCount - baseFrame) {
                throw new IOException("RPGMState input journal is not at a frame boundary");
            }
            baseSave = rollingCheckpoint == null ? sessionBaselineSave : rollingBaseSave;
        }
        // The identity is computed once from the project root and reused until the instance is
        // discarded.
        if (projectIdentity.isEmpty()) {
            projectIdentity = RgssProjectIdentity.compute(root);
        }
        // Files that no longer exist are dropped, and repeats are removed because one cache entry
        // may be added more than once.
        List<Path> bootFiles = projectBootCacheFiles.stream()
                .filter(Files::isRegularFile)
                .distinct()
                .collect(Collectors.toList());
        // A private copy of the base save is taken so the capture reads stable files. On success
        // it is not deleted here.
        Path stableBaseSave = RgssStateFiles.snapshot(
                baseSave, ensureStateWorkRoot(), "rpgmstate-capture-save-");
        try {
            return RgssCheckpointStateFormat.capture(
                    checkpoint, baseFrame, sessionSeed, journal, stableBaseSave,
                    audioPlaybackState, projectIdentity, runtimeVersion,
                    currentSceneSignature(), frameCount, width, height,
                    currentFrameHash(), persistentCache.root(), bootFiles);
        } catch (Throwable e) {
            RgssStateFiles.deleteTree(stableBaseSave);
            // Unchecked and I/O failures are rethrown unchanged after the copy is removed. Only
            // other checked throwables are wrapped.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw new IOException("Could not capture RPGMState", e);
        } finally {
            if (tracker != null) {
                tracker.close();
            }
        }
    }

    @Override
    public void restoreRuntimeState(InputStream state,
                                    RgssStateRestoreObserver observer)
            throws IOException {
        // A null observer is replaced by RgssStateRestoreObserver.NONE, which is never cancelled.
        requireRuntimeThread("restore");
        restoreCheckpointState(state,
                observer == null
                        ? RgssStateRestoreObserver.NONE
                        : observer);
    }

    @Override
    public void bootFromState(InputStream state,
                              RgssStateRestoreObserver observer)
            throws IOException {
        // Needs a loaded project but no running runtime, so a state can start a session without a
        // prior boot.
        requireLoaded();
        // The calling thread becomes the runtime thread for the restored session.
        runtimeThread = Thread.currentThread();
        restoreCheckpointState(state,
                observer == null
                        ? RgssStateRestoreObserver.NONE
                        : observer);
    }

    private void requireRuntimeThread(String operation) throws IOException {
        Thread owner = runtimeThread;
        // A runtime that never booted has no owner, so the check passes.
        if (owner != null && owner != Thread.currentThread()) {
            throw new IOException("RGSS state " + operation
                    + " must run on the runtime thread");
        }
    }

    @Override
    public void restart() throws IOException {
        // close and boot create a new session with a new random seed and a new Save baseline.
        requireLoaded();
        close();
        boot();
    }

    @Override
    public void close() {
        // failure and runtimeThread are kept, so exception() still reports the last error after a
        // stop.
        long handle = fiberHandle;
        if (handle != 0L) {
            RgssCrubyNativeBridge.destroyFiber(handle);
            fiberHandle = 0L;
        }
        // closeInputTracking also deletes the session's Save snapshots.
        snapshot = null;
        frameCount = 0;
        closeInputTracking();
    }

    @Override
    public String evaluate(String ruby) throws IOException {
        // The text runs directly in the host under the label (nelkano-command), and its result
        // string is returned.
        if (ruby == null || ruby.isEmpty()) {
            throw new IOException("Empty RGSS command");
        }
        return RgssCrubyNativeBridge.evaluate(ruby, "(nelkano-command)");
    }

    @Override
    public void configureExternalNetwork(boolean enabled, boolean connected,
                                         String endpoint, String playerName,
                                         String platform) throws IOException {
        try {
            // The flags are updated only after the host accepts the configuration. If it throws,
            // the previous state stays.
            RgssCrubyNativeBridge.configureExternalNetwork(
                    enabled, connected, endpoint, playerName, platform);
            // Only the connected flag matters here. While it is true, capture and restore refuse.
            externalNetworkConnected = connected;
        } catch (Throwable e) {
            throw asIoException("CRuby external network configuration failed", e);
        }
    }

    @Override
    public void pushExternalMessage(String json) throws IOException {
        try {
            // A message that was not delivered does not mark the session.
            RgssCrubyNativeBridge.pushExternalMessage(json);
            // Any delivered message makes the session unsuitable for checkpoints until a fresh
            // session or a successful restore.
            externalCheckpointUnsafe = true;
        } catch (Throwable e) {
            throw asIoException("CRuby external message delivery failed", e);
        }
    }

    @Override
    public List<String> drainExternalMessages() {
        return List.of(RgssCrubyNativeBridge.drainExternalMessages());
    }

    private void prepareCheckpointSession() throws IOException {
        // Deletes the previous journal and Save snapshots before anything new is created.
        closeInputTracking();
        Files.createDirectories(root.resolve("Save"));
        projectBootCacheFiles.clear();
        audioPlaybackState = new RgssAudioPlaybackState();
        restoredAudioCommands = List.of();
        runtimeVersion = currentRuntimeVersion();
        externalNetworkConnected = false;
        externalCheckpointUnsafe = false;
        checkpointProviderAvailable = false;
        checkpointProviderReason =
                "the project does not expose a compatible Ruby save provider";
        // A new random seed for each fresh session. restoreCheckpointState overwrites it with the
        // seed stored in the state.
        sessionSeed = ThreadLocalRandom.current().nextLong();
        rollingCheckpoint = null;
        rollingBaseFrame = 0L;
    }

    private void initializeInputTracking(Path saveRoot) throws IOException {
        // The baseline snapshot is the Save directory at boot, the starting point for replay-based
        // captures.
        Path stateRoot = ensureStateWorkRoot();
        sessionBaselineSave = RgssStateFiles.snapshot(
                saveRoot, stateRoot, "rpgmstate-session-save-");
        // A new, empty journal; restore uses restoreInputTracking instead, which seeds it.
        inputJournal = new RgssInputJournal(stateRoot);
        rollingCheckpoint = null;
        rollingBaseFrame = 0L;
        rollingBaseSave = null;
    }

    private void closeInputTracking() {
        // The field is cleared before closing, and close errors are ignored, so tracking is always
        // dropped even if closing fails.
        RgssInputJournal journal = inputJournal;
        inputJournal = null;
        if (journal != null) {
            try {
                journal.close();
            } catch (IOException ignored) {
            }
        }
        RgssStateFiles.deleteTree(sessionBaselineSave);
        RgssStateFiles.deleteTree(rollingBaseSave);
        sessionBaselineSave = null;
        rollingBaseSave = null;
        rollingCheckpoint = null;
        rollingBaseFrame = 0L;
    }

    /**
     * Three parts joined by |: native version, os.arch and the host format tag. A | inside either
     * of the first two makes runtimeVersionParts reject the value.
     */
    private static String currentRuntimeVersion() {
        return RgssCrubyNativeBridge.version() + "|"
                + System.getProperty("os.arch", "unknown")
                + "|rgss-checkpoint-v3.5";
    }

    /**
     * Created once per instance and reused, even if the cache root changes later.
     */
    private Path ensureStateWorkRoot() throws IOException {
        if (stateWorkRoot != null) {
            return stateWorkRoot;
        }
        // Under a cache root, entries older than 24 hours (86,400,000 ms) are pruned on first use.
        if (cacheRoot != null) {
            stateWorkRoot = cacheRoot.resolve("states");
            Files.createDirectories(stateWorkRoot);
            pruneStateWorkRoot(stateWorkRoot);
        } else {
            // Without a cache root, a new temporary directory is created for this instance.
            stateWorkRoot = Files.createTempDirectory("nelkano-rgss-states-");
        }
        return stateWorkRoot;
    }

    /**
     * All failures are ignored, so pruning never stops a capture or restore.
     */
    private static void pruneStateWorkRoot(Path workRoot) {
        long now = System.currentTimeMillis();
        try (Stream<Path> entries = Files.list(workRoot)) {
            entries.filter(path -> {
                        try {
                            // An entry whose modification time cannot be read is kept.
                            return Files.getLastModifiedTime(path).toMillis() < now - 86_400_000L;
                        } catch (IOException ignored) {
                            return false;
                        }
                    })
                    .forEach(RgssStateFiles::deleteTree);
        } catch (IOException ignored) {
        }
    }

    private byte[] captureRubyCheckpoint() {
        // Ruby returns pack('m0'), Base64 without line breaks, which the basic decoder accepts.
        return Base64.getDecoder().decode(
                RgssCrubyNativeBridge.evaluate(
                        "[NelkanoRgssCheckpoint.capture].pack('m0')",
                        "(rpgmstate-capture)"));
    }

    /**
     * Any non-empty reason, whatever its text, selects replay mode, e.g. (true, "") and (true,
     * null) give true while (true, "x") and (false, null) give false.
     */
    static boolean shouldCaptureDirect(boolean providerAvailable,
                                       String unsafeSceneReason) {
        // Direct capture needs a save provider and a scene it reports as safe.
        return providerAvailable
                && (unsafeSceneReason == null || unsafeSceneReason.isEmpty());
    }

    /**
     * Rebuilds tracking so later replay captures build on the restored base. The new Save baseline
     * comes from the state's save root, not from the shadow copy that replay wrote to.
     */
    private void restoreInputTracking(RgssCheckpointStateFormat.StateData state,
                                      byte[] restoredCheckpoint) throws IOException {
        closeInputTracking();
        Path stateRoot = ensureStateWorkRoot();
        sessionBaselineSave = RgssStateFiles.snapshot(
                state.saveRoot(), stateRoot, "rpgmstate-restored-session-save-");
        // A rolling base exists only when the state held a Ruby checkpoint, otherwise replay
        // captures start from frame 0 again.
        if (restoredCheckpoint.length > 0) {
            rollingBaseSave = RgssStateFiles.snapshot(
                    state.saveRoot(), stateRoot, "rpgmstate-restored-base-save-");
            rollingCheckpoint = restoredCheckpoint.clone();
            rollingBaseFrame = state.baseFrame();
        }
        // The restored inputs seed the journal, so a later capture replays from the same base
        // frame through to the new frame.
        inputJournal = new RgssInputJournal(stateRoot);
        inputJournal.seed(state.inputs());
    }

    private byte[] currentFrameHash() {
        // Throws when no frame has been captured, e.g. after close.
        RgssFrameSnapshot current = snapshot;
        if (current == null) {
            throw new IllegalStateException("RGSS frame is unavailable");
        }
        return RgssStateHashes.frame(current.viewportWidth(),
                current.viewportHeight(), current.argbPixels());
    }

    private String currentSceneSignature() {
        return RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssCheckpoint.scene_signature",
                "(rpgmstate-scene-signature)");
    }

    /**
     * A failure before the old runtime stops leaves it untouched. A failure after it stops
     * triggers a fresh boot on the live Save if a fiber is still alive.
     */
    private void restoreCheckpointState(InputStream state,
                                        RgssStateRestoreObserver observer)
            throws IOException {
        requireLoaded();
        // A restore is refused while an external session is active, as capture is.
        if (externalNetworkConnected || externalCheckpointUnsafe) {
            throw new IOException(
                    "RPGMState is unavailable during an external session");
        }
        if (persistentCache == null) {
            throw new IOException("RPGMState requires a configured cache directory");
        }
        Path stateRoot = ensureStateWorkRoot();
        // Phases are reported in order: VALIDATING, PREPARING_BOOT, LOADING_SCRIPTS,
        // LOADING_CHECKPOINT only when the state has a Ruby checkpoint, RESTORING_SCENE and
        // RENDERING.
        observer.onPhase(RgssStateRestorePhase.VALIDATING);
        // The parsed state stays open for the whole restore, so its save root is still readable
        // when restoreInputTracking snapshots it.
        try (RgssCheckpointStateFormat.StateData parsed =
                     RgssCheckpointStateFormat.read(state, stateRoot)) {
            // Cancellation is checked before the boot cache or the live project is touched.
            if (observer.isCancelled()) {
                throw new IOException("RPGMState restoration cancelled");
            }
            // A project or CRuby/host mismatch throws here. A different architecture returns
            // false, so the boot cache is skipped but the restore goes on.
            boolean cacheCompatible = validateCheckpointState(parsed);
            if (cacheCompatible) {
                // The cache is installed before booting, so this boot can use the state's cached
                // section files.
                persistentCache.install(parsed.bootRoot());
            }
            // The session runs on a copy of the saved Save directory, so replay writes to the copy
            // and not to the live project saves.
            Path shadowSave = RgssStateFiles.snapshot(
                    parsed.saveRoot(), stateRoot, "rpgmstate-shadow-save-");
            // Tracks whether close has run, so the failure handler knows if a recovery boot is
            // needed.
            boolean oldRuntimeStopped = false;
            try {
                // Once the old runtime is stopped, a failure falls back to a fresh boot.
                observer.onPhase(RgssStateRestorePhase.PREPARING_BOOT);
                close();
                oldRuntimeStopped = true;
                prepareCheckpointSession();
                // Set after prepareCheckpointSession, which would otherwise replace it with a
                // random seed.
                sessionSeed = parsed.sessionSeed();
                activeSaveRoot = shadowSave;
                byte[] initialCheckpoint = parsed.checkpoint();
                // An empty checkpoint means a pure replay from a fresh boot.
                pendingCheckpointEncoded = initialCheckpoint.length == 0
                        ? null
                        : Base64.getEncoder().encodeToString(initialCheckpoint);
                observer.onPhase(RgssStateRestorePhase.LOADING_SCRIPTS);
                // If this boot fails it has already closed the runtime, so fiberHandle is 0 and no
                // recovery boot is tried.
                bootConfiguredSession();
                // Audio produced during restore is drained and not returned. The playback state is
                // replaced from the saved state at the end.
                drainAudio();
                if (initialCheckpoint.length > 0) {
                    advanceCheckpointBootToMain(observer);
                    // Replace the boot fiber with a loop over the restored checkpoint scene.
                    observer.onPhase(RgssStateRestorePhase.LOADING_CHECKPOINT);
                    if (observer.isCancelled()) {
                        throw new IOException("RPGMState restoration cancelled");
                    }
                    // The boot fiber is destroyed and the field cleared before the pending
                    // checkpoint is loaded and the scene loop fiber replaces it.
                    RgssCrubyNativeBridge.destroyFiber(fiberHandle);
                    fiberHandle = 0L;
                    RgssCrubyNativeBridge.evaluate(
                            "NelkanoRgssCheckpoint.restore_pending",
                            "(rpgmstate-load)");
                    fiberHandle = RgssCrubyNativeBridge.createFiber(
                            "$scene.main until $scene.nil?",
                            "(rpgmstate-scene-loop)");
                    // Run the restored scene up to its first Graphics.update.
                    RgssCrubyNativeBridge.applyInput(new int[0], "");
                    if (!RgssCrubyNativeBridge.resumeFiber(fiberHandle)) {
                        throw new IOException(
                                "RPGMState Scene_Map terminated before Graphics.update");
                    }
                }
                // Recorded input is replayed from the checkpoint's base frame.
                frameCount = Math.toIntExact(parsed.baseFrame());
                drainAudio();
                observer.onPhase(RgssStateRestorePhase.RESTORING_SCENE);
                long deltaFrames = 0L;
                // Each run repeats one snapshot for its frame count, e.g. runs of A for 3 frames
                // and B for 2 give five resumes. Cancellation is checked before every frame.
                for (RgssInputJournal.InputRun run : parsed.inputs()) {
                    RgssInputSnapshot runInput = run.snapshot();
                    for (int frame = 0; frame < run.frames(); frame++) {
                        if (observer.isCancelled()) {
                            throw new IOException("RPGMState restoration cancelled");
                        }
                        resumeFrameNative(runInput.pressed(), runInput.extendedPressed(),
                                runInput.text(), false, false);
                        drainAudio();
                        deltaFrames++;
                    }
                }
                // E.g. base frame 100 and target frame 130 require exactly 30 replayed frames.
                if (deltaFrames != parsed.targetFrame() - parsed.baseFrame()) {
                    throw new IOException("RPGMState scene delta ended at the wrong frame");
                }
                // The frame is captured after replay so the scene signature and hash are compared
                // with what was saved.
                captureFrame(false);
                // The boolean result is ignored, so only a scene mismatch stops the restore.
                validateRestoredState(
                        parsed.sceneSignature(), currentSceneSignature(),
                        parsed.frameHash(), currentFrameHash());

                // The session moves from the shadow copy to the live Save directory only after
                // replay and validation have passed.
                Path liveSave = root.resolve("Save");
                Files.createDirectories(liveSave);
                activeSaveRoot = liveSave;
                RgssCrubyNativeBridge.configureProject(
                        root.toString(), liveSave.toString(),
                        root.getFileName().toString(), width, height);
                // The saved playback state replaces what replay produced, and its resume commands
                // go out with the next drainAudio.
                audioPlaybackState = parsed.audio();
                restoredAudioCommands = audioPlaybackState.resumeCommands();
                pendingCheckpointEncoded = null;
                externalCheckpointUnsafe = false;
                frameCount = Math.toIntExact(parsed.targetFrame());
                // Called before RENDERING, so a failure here still triggers recovery.
                restoreInputTracking(parsed, initialCheckpoint);
                observer.onPhase(RgssStateRestorePhase.RENDERING);
                captureFrame(false);
                // The shadow copy is deleted on success and on failure alike.
                RgssStateFiles.deleteTree(shadowSave);
            } catch (Throwable e) {
                RgssStateFiles.deleteTree(shadowSave);
                // Recovery runs only when the old runtime was stopped and a fiber is alive. The
                // original exception is still thrown afterwards.
                if (oldRuntimeStopped && fiberHandle != 0L) {
                    recoverAfterFailedRestore(e);
                }
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw asIoException("RPGMState restoration failed", e);
            }
        }
    }

    private void advanceCheckpointBootToMain(RgssStateRestoreObserver observer)
            throws IOException {
        // The confirm button code is read from the project's own Input::C constant.
        int confirm = Integer.parseInt(RgssCrubyNativeBridge.evaluate(
                "Input::C", "(rpgmstate-pre-main-confirm-button)"));
        int attempts = 0;
        int selectionCount = 0;
        // Frames are resumed until the host reports that the project's Main section has started.
        while (!Boolean.parseBoolean(RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssHost.project_main_started?",
                "(rpgmstate-pre-main-check)"))) {
            if (observer.isCancelled()) {
                throw new IOException("RPGMState restoration cancelled");
            }
            // At most 600 frames are resumed. The check after the 600th frame throws.
            if (attempts++ >= 600) {
                throw new IOException(
                        "RPGMState startup requires input before the project Main section");
            }
            Set<Integer> input = Set.of();
            // Press confirm once a selectable window has been visible for two frames in a row.
            boolean windowSelectable = Boolean.parseBoolean(RgssCrubyNativeBridge.evaluate(
                    "defined?(Window) && ObjectSpace.each_object(Window)"
                            + ".any? { |object| object.respond_to?(:index) && object.visible && "
                            + "(!object.respond_to?(:disposed?) || !object.disposed?) }",
                    "(rpgmstate-pre-main-selection)"));
            // Any visible, undisposed Ruby Window object that responds to index counts as
            // selectable.
            if (windowSelectable) {
                selectionCount++;
            } else {
                selectionCount = 0;
            }
            // Confirm is pressed only on the frame where the streak reaches exactly 2. E.g.
            // visible, visible, visible presses once on the second frame, and the window must
            // vanish for a frame before it can press again.
            if (selectionCount == 2) {
                input = Set.of(confirm);
            }
            // Replay frames are neither captured nor profiled.
            resumeFrameNative(input, Set.of(), "", false, false);
            drainAudio();
        }
    }

    private boolean validateCheckpointState(
            RgssCheckpointStateFormat.StateData state) throws IOException {
        // The identity is computed from the project root the first time and cached for later
        // checks.
        if (projectIdentity.isEmpty()) {
            projectIdentity = RgssProjectIdentity.compute(root);
        }
        if (!projectIdentity.equals(state.projectIdentity())) {
            throw new IOException("RPGMState belongs to a different or modified project");
        }
        // Frame counts are kept as int.
        if (state.targetFrame() > Integer.MAX_VALUE) {
            throw new IOException("RPGMState frame is too large");
        }
        // Returns whether the boot cache may be installed. Incompatible CRuby or host parts throw
        // instead.
        return validateRuntimeCompatibility(currentRuntimeVersion(), state.runtimeVersion());
    }

    /**
     * E.g. r1|a1|h against r1|a2|h returns false, while r1|a1|h against r2|a1|h throws.
     */
    static boolean validateRuntimeCompatibility(String expectedVersion,
                                                String actualVersion)
            throws IOException {
        String[] expected = runtimeVersionParts(expectedVersion);
        String[] actual = runtimeVersionParts(actualVersion);
        if (!expected[0].equals(actual[0])) {
            throw new IOException("RPGMState CRuby version is incompatible");
        }
        if (!expected[2].equals(actual[2])) {
            throw new IOException("RPGMState host version is incompatible");
        }
        // The architecture only decides whether the boot cache may be installed.
        return expected[1].equals(actual[1]);
    }

    private static String[] runtimeVersionParts(String version) throws IOException {
        // The limit of -1 keeps trailing empty fields, so a|b| gives three parts with an empty
        // last one and is rejected.
        String[] parts = version == null ? new String[0] : version.split("\\|", -1);
        if (parts.length != 3
                || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IOException("RPGMState runtime metadata is invalid");
        }
        return parts;
    }

    /**
     * Returns true only if both the scene and the frame match. Objects.equals and Arrays.equals
     * treat two nulls as equal.
     */
    static boolean validateRestoredState(String expectedSceneSignature,
                                         String actualSceneSignature,
                                         byte[] expectedFrameHash,
                                         byte[] actualFrameHash)
            throws IOException {
        // A different scene fails the restore.
        if (!Objects.equals(expectedSceneSignature, actualSceneSignature)) {
            throw new IOException("RPGMState scene restoration diverged");
        }
        if (!Arrays.equals(expectedFrameHash, actualFrameHash)) {
            // A frame hash mismatch is reported but does not fail the restore.
            return false;
        }
        return true;
    }

    /**
     * Boots a fresh session on the live Save directory, as boot() does, and bootConfiguredSession
     * claims the current thread as the runtime thread.
     */
    private void recoverAfterFailedRestore(Throwable original) {
        try {
            close();
            prepareCheckpointSession();
            Path saveRoot = root.resolve("Save");
            activeSaveRoot = saveRoot;
            pendingCheckpointEncoded = null;
            initializeInputTracking(saveRoot);
            bootConfiguredSession();
        } catch (Throwable recoveryFailure) {
            // A failed recovery is attached to the original exception, which the caller still
            // throws.
            original.addSuppressed(recoveryFailure);
        }
    }

    /**
     * The host copies into the back buffer, and the buffers swap only when the revision changes. A
     * result of -2 or less signals a size mismatch, which is handled once by re-reading the
     * dimensions and retrying.
     */
    private void captureFrame(boolean discoverDimensions) {
        if (discoverDimensions || !dimensionsKnown) {
            refreshFrameDimensions();
        }
        // Math.multiplyExact throws instead of wrapping when width times height overflows int.
        int pixelCount = Math.multiplyExact(width, height);
        if (framePixels == null || framePixels.length != pixelCount) {
            // Reallocate both buffers when the frame size changes.
            framePixels = new int[pixelCount];
            capturePixels = new int[pixelCount];
            // A new buffer pair has no copied frame, so the revision restarts at -1.
            frameRevision = -1L;
        }
        // Copy into the back buffer; the buffers swap only when the revision changed.
        long revision = RgssCrubyNativeBridge.copyFrameArgbIfChanged(
                capturePixels, frameRevision);
        // E.g. a 640x480 frame is reported as -(307200 + 2) = -307202.
        if (revision <= -2L) {
            // A result of -2 or less encodes the required pixel count as -(count + 2).
            refreshFrameDimensions();
            int resizedCount = Math.multiplyExact(width, height);
            // The required count is decoded and must match the new Graphics dimensions, otherwise
            // the frame is rejected.
            int required = Math.toIntExact((-revision) - 2L);
            if (required != resizedCount) {
                throw new IllegalStateException(
                        "RGSS framebuffer size does not match Graphics dimensions");
            }
            framePixels = new int[resizedCount];
            capturePixels = new int[resizedCount];
            frameRevision = -1L;
            revision = RgssCrubyNativeBridge.copyFrameArgbIfChanged(
                    capturePixels, frameRevision);
        }
        if (revision <= -2L) {
            throw new IllegalStateException(
                    "RGSS framebuffer size does not match Graphics dimensions");
        }
        // An unchanged revision keeps the current front buffer and revision. Only the snapshot's
        // frame count moves on.
        if (revision != frameRevision) {
            int[] readyPixels = framePixels;
            framePixels = capturePixels;
            capturePixels = readyPixels;
            frameRevision = revision;
        }
        snapshot = new CrubyRgssFrameSnapshot(
                width, height, framePixels, frameCount, frameRevision);
    }

    /**
     * The host returns width and height joined by x, e.g. 544x416 gives width 544 and height 416.
     * A non-numeric part throws NumberFormatException.
     */
    private void refreshFrameDimensions() {
        String raw = RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssHost.frame_dimensions.join('x')",
                "(rgss-frame-dimensions)");
        // The limit of 2 splits only at the first x, and a result with no x is rejected.
        String[] parts = raw.split("x", 2);
        if (parts.length != 2) {
            throw new IllegalStateException("Invalid RGSS frame dimensions: " + raw);
        }
        width = Integer.parseInt(parts[0]);
        height = Integer.parseInt(parts[1]);
        dimensionsKnown = true;
    }

    /**
     * The resource name is also the file label the host reports in Ruby errors.
     */
    private void evaluateResource(String name) throws IOException {
        String resourceName = RESOURCE_ROOT + name;
        try (InputStream input = CrubyRgssScriptRuntime.class.getClassLoader()
                .getResourceAsStream(resourceName)) {
            if (input == null) {
                throw new IOException("Missing RGSS host resource: " + resourceName);
            }
            // Resources are read as UTF-8 whatever the platform's default charset.
            String source = new String(readAllBytes(input), StandardCharsets.UTF_8);
            RgssCrubyNativeBridge.evaluate(source, resourceName);
        }
    }

    private void evaluateScript(String source, String filename) {
        String resolved = RgssScriptSourceNormalizer.normalize(source);
        for (int repairs = 0; repairs < 64; repairs++) {
            try {
                if (persistentCache == null) {
                    RgssCrubyNativeBridge.evaluate(resolved, filename);
                } else {
                    RgssPersistentCache.Entry entry =
                            persistentCache.script(filename, resolved);
                    RgssCrubyNativeBridge.evaluateCached(
                            resolved, filename,
                            entry.path().toString(), entry.key());
                    projectBootCacheFiles.add(entry.path());
                }
                return;
            } catch (RuntimeException e) {
                String candidate = RgssScriptSourceNormalizer
                        .normalizeCompileFailure(resolved, e);
                if (candidate.equals(resolved)) {
                    throw e;
                }
                // Failures the normalizer cannot repair propagate unchanged.
                resolved = candidate;
            }
        }
        throw new IllegalStateException(
                "too many legacy Ruby syntax repairs in " + filename);
    }

    /**
     * Each attempt first normalizes the source and prepares it. If compilation fails, the
     * normalizer's repaired source is tried, up to 64 times. The cache entry is looked up again
     * each round because the key follows the current source.
     */
    private void appendProjectFrameSection(String source, String filename) {
        String resolved = RgssScriptSourceNormalizer.normalize(source);
        for (int repairs = 0; repairs < 64; repairs++) {
            // Without a cache, empty path and key strings are sent to the host.
            RgssPersistentCache.Entry entry = persistentCache == null
                    ? null
                    : persistentCache.script(filename, resolved);
            try {
                RgssCrubyNativeBridge.prepareProjectFrameSection(
                        resolved, filename,
                        entry == null ? "" : entry.path().toString(),
                        entry == null ? "" : entry.key());
                if (entry != null) {
                    projectBootCacheFiles.add(entry.path());
                }
                return;
            } catch (RuntimeException e) {
                // A repair that leaves the source unchanged means the normalizer has nothing more
                // to try, so the original exception is rethrown.
                String candidate = RgssScriptSourceNormalizer
                        .normalizeCompileFailure(resolved, e);
                if (candidate.equals(resolved)) {
                    throw e;
                }
                resolved = candidate;
            }
        }
        throw new IllegalStateException(
                "too many legacy Ruby syntax repairs in " + filename);
    }

    /**
     * Builds a Ruby expression that decodes the Base64 form of the given text,
     * so no character of it needs escaping inside a Ruby literal.
     */
    private static String rubyBase64(String value) {
        return "'" + Base64.getEncoder().encodeToString(
                value.getBytes(StandardCharsets.UTF_8)) + "'.unpack1('m0')";
    }

    /**
     * E.g. an entry with index 2, id 7 and name Foo appends
     * $RGSS_SCRIPTS[2]=[7,'Rm9v'.unpack1('m0'),nil,nil];. Slot 0 holds a placeholder, and Ruby
     * fills any skipped indices with nil.
     */
    private void installExternalScriptMetadata(List<RgssScriptEntry> scripts) {
        // Publish the ids and names of an external script manifest as $RGSS_SCRIPTS.
        StringBuilder builder = new StringBuilder().append(
                "$RGSS_SCRIPTS=[[0,'external manifest',nil,nil]];");
        // The name is Base64-encoded so its characters never become Ruby literal syntax. The index
        // and id are written as plain numbers.
        for (RgssScriptEntry entry : scripts) {
            builder.append("$RGSS_SCRIPTS[")
                    .append(entry.index())
                    .append("]=[")
                    .append(entry.id())
                    .append(",")
                    .append("'").append(Base64.getEncoder()
                            .encodeToString(entry.name().getBytes(
                                    StandardCharsets.UTF_8)))
                    .append("'.unpack1('m0')")
                    .append(",nil,nil];");
        }
        RgssCrubyNativeBridge.evaluate(
                builder.toString(), "(external-script-manifest)");
    }

    /**
     * Uses the same repair loop as appendProjectFrameSection, without the cache, and returns the
     * native fiber handle.
     */
    private long createFiber(String source, String filename) {
        String resolved = RgssScriptSourceNormalizer.normalize(source);
        for (int repairs = 0; repairs < 64; repairs++) {
            try {
                return RgssCrubyNativeBridge.createFiber(resolved, filename);
            } catch (RuntimeException e) {
                String candidate = RgssScriptSourceNormalizer
                        .normalizeCompileFailure(resolved, e);
                if (candidate.equals(resolved)) {
                    throw e;
                }
                resolved = candidate;
            }
        }
        throw new IllegalStateException(
                "too many legacy Ruby syntax repairs in " + filename);
    }

    /**
     * Without mkxp.json no substitutions are configured.
     */
    private String[] readFontSubstitutions() throws IOException {
        Path config = root.resolve("mkxp.json");
        if (!Files.isRegularFile(config)) {
            return new String[0];
        }
        // Comments are stripped first, so a commented-out substitution is not used.
        Matcher matcher = FONT_SUBSTITUTION.matcher(
                stripJsonComments(readUtf8File(config)));
        List<String> values = new ArrayList<>();
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values.toArray(new String[0]);
    }

    /**
     * A missing file gives 640x480. Only the first match of each key counts, and 0 keeps the
     * default.
     */
    private int[] readProjectScreenDimensions() throws IOException {
        Path config = root.resolve("mkxp.json");
        if (!Files.isRegularFile(config)) {
            return new int[] {640, 480};
        }
        String content = stripJsonComments(readUtf8File(config));
        Matcher widthMatch = SCREEN_WIDTH.matcher(content);
        Matcher heightMatch = SCREEN_HEIGHT.matcher(content);
        int screenWidth = 640;
        int screenHeight = 480;
        // A number too large for int throws NumberFormatException, which makes loadProject fail.
        if (widthMatch.find()) {
            int value = Integer.parseInt(widthMatch.group(1));
            if (value > 0) {
                screenWidth = value;
            }
        }
        if (heightMatch.find()) {
            int value = Integer.parseInt(heightMatch.group(1));
            if (value > 0) {
                screenHeight = value;
            }
        }
        return new int[] {screenWidth, screenHeight};
    }

    private static String stripJsonComments(String source) {
        StringBuilder cleaned = new StringBuilder(source.length());
        boolean inString = false;
        boolean escaped = false;
        for (int index = 0; index < source.length(); index++) {
            char current = source.charAt(index);
            // Inside a string every character is copied, and an escaped quote does not end the
            // string.
            if (inString) {
                cleaned.append(current);
                if (escaped) {
                    escaped = false;
                } else if (current == '\\') {
                    escaped = true;
                } else if (current == '"') {
                    inString = false;
                }
                continue;
            }
            if (current == '"') {
                inString = true;
                cleaned.append(current);
                continue;
            }
            // A slash at the very end of the text is copied as is.
            if (current == '/' && index + 1 < source.length()) {
                char next = source.charAt(index + 1);
                if (next == '/') {
                    // The line break that ends the comment is kept.
                    int end = source.indexOf('\n', index + 2);
                    // Setting index to end - 1 makes the loop's increment land on the newline,
                    // which is then copied.
                    index = end < 0 ? source.length() : end - 1;
                    continue;
                }
                if (next == '*') {
                    int end = source.indexOf("*/", index + 2);
                    // Setting index to end + 1 makes the increment land past the closing slash. An
                    // unterminated block drops the rest of the text.
                    index = end < 0 ? source.length() : end + 1;
                    continue;
                }
            }
            cleaned.append(current);
        }
        return cleaned.toString();
    }

    /**
     * The system property takes precedence, and a blank property falls back to the environment
     * variable.
     */
    private String[] readRtpRoots() {
        String value = System.getProperty("nelkano.rgss.rtpRoots");
        if (value == null || value.isBlank()) {
            value = System.getenv("NELKANO_RGSS_RTP_ROOTS");
        }
        if (value == null || value.isBlank()) {
            return new String[0];
        }
        // Split on the platform path separator, trimmed, with empty parts dropped. E.g. " /a: :/b"
        // on a colon platform gives /a and /b.
        return Arrays.stream(value.split(Pattern.quote(File.pathSeparator)))
                .map(String::trim)
                .filter(part -> !part.isEmpty())
                .toArray(String[]::new);
    }

    /**
     * Names are tried in this order and the first existing regular file wins.
     */
    private static Path findScriptsFile(Path dataDir) throws IOException {
        for (String name : List.of("Scripts.rxdata", "Scripts.rvdata", "Scripts.rvdata2")) {
            Path candidate = dataDir.resolve(name);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        throw new IOException("RPG Maker project has no scripts archive in " + dataDir);
    }

    private static Path findScriptsFileOrNull(Path dataDir) {
        try {
            return findScriptsFile(dataDir);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * This is called on every boot, so an empty list also clears overlays left in the host by an
     * earlier session.
     */
    private void configureProjectReadOverlaysInHost() throws IOException {
        if (projectReadOverlays.isEmpty()) {
            RgssCrubyNativeBridge.evaluate(
                    "NelkanoRgssHost.configure_project_read_overlays([])",
                    "(rgss-project-overlays)");
            return;
        }
        StringBuilder ruby = new StringBuilder(
                "NelkanoRgssHost.configure_project_read_overlays([");
        for (int i = 0; i < projectReadOverlays.size(); i++) {
            if (i > 0) {
                ruby.append(',');
            }
            // Paths are passed Base64-encoded so quotes or control characters
            // in them never become Ruby literal syntax.
            String encoded = Base64.getEncoder().encodeToString(
                    projectReadOverlays.get(i).toString().getBytes(StandardCharsets.UTF_8));
            ruby.append('\'').append(encoded).append("'.unpack1('m0')");
        }
        ruby.append("]) ");
        RgssCrubyNativeBridge.evaluate(
                ruby.toString(), "(rgss-project-overlays)");
    }

    private static String readUtf8File(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Reads until end of stream, skipping zero-length reads, and returns the whole content.
     */
    private static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int count = input.read(buffer);
            if (count < 0) {
                return output.toByteArray();
            }
            if (count > 0) {
                output.write(buffer, 0, count);
            }
        }
    }

    /**
     * E.g. Scripts.rxdata, index 7 and name Main give Scripts.rxdata[007:Main]. Indices of 1000 or
     * more simply use more digits.
     */
    private String scriptFilename(RgssScriptEntry script) {
        return scriptsFile.getFileName()
                + "[" + String.format("%03d", script.index()) + ":" + script.name() + "]";
    }

    private void requireLoaded() throws IOException {
        if (root == null || scriptsFile == null) {
            throw new IOException("RPG Maker project is not loaded");
        }
    }

    /**
     * An IOException is returned unchanged without the context. Other throwables are wrapped, and
     * a non-blank message is appended, e.g. CRuby frame failed: boom.
     */
    private static IOException asIoException(String context, Throwable throwable) {
        if (throwable instanceof IOException) {
            return (IOException) throwable;
        }
        String detail = throwable.getMessage();
        return new IOException(context + (detail == null || detail.isBlank() ? "" : ": " + detail), throwable);
    }

    /**
     * Eleven names are accepted, and se has no fade. An unknown name throws, failing the whole
     * drainAudio call.
     */
    private static RgssAudioCommand.Kind audioKind(String name) {
        return switch (name) {
            case "bgm_play" -> RgssAudioCommand.Kind.PLAY_BGM;
            case "bgm_fade" -> RgssAudioCommand.Kind.FADE_BGM;
            case "bgm_stop" -> RgssAudioCommand.Kind.STOP_BGM;
            case "bgs_play" -> RgssAudioCommand.Kind.PLAY_BGS;
            case "bgs_fade" -> RgssAudioCommand.Kind.FADE_BGS;
            case "bgs_stop" -> RgssAudioCommand.Kind.STOP_BGS;
            case "me_play" -> RgssAudioCommand.Kind.PLAY_ME;
            case "me_fade" -> RgssAudioCommand.Kind.FADE_ME;
            case "me_stop" -> RgssAudioCommand.Kind.STOP_ME;
            case "se_play" -> RgssAudioCommand.Kind.PLAY_SE;
            case "se_stop" -> RgssAudioCommand.Kind.STOP_SE;
            default -> throw new IllegalStateException(
                    "Unknown RGSS audio command: " + name);
        };
    }

    /**
     * Null or empty gives the default. Any other non-numeric text throws NumberFormatException.
     */
    private static int parseOrDefault(String value, int defaultValue) {
        return value == null || value.isEmpty()
                ? defaultValue
                : Integer.parseInt(value);
    }
}
