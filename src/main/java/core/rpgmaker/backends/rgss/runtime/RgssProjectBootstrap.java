/*
 * Prepares an RPG Maker project folder and starts it. prepare finds the project's version; when
 * detection fails, it extracts the encrypted archive into a cache folder named from a hash of the
 * project path. It accepts only XP, requires Data/Scripts.rxdata and counts the scripts. start
 * configures a CRuby runtime from the prepared paths, boots it fresh or from a state stream, and
 * resumes frames until one has been rendered. It then wraps the runtime in a playable scene. Each
 * method discards what it created when it fails: the staged folder in prepare, the runtime in
 * start.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.RpgMakerDetector;
import core.rpgmaker.RpgMakerVersion;
import core.rpgmaker.backends.rgss.RgssProjectLayout;
import core.rpgmaker.backends.rgss.archive.RgssArchiveReader;
import core.rpgmaker.backends.rgss.archive.RgssEncryptedProjectMounter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Prepares an RPG Maker XP project and starts it on the CRuby runtime. A project that ships its
 * Data only inside Game.rgssad is unpacked into a staged folder under the cache, which becomes a
 * read overlay; the project folder stays the runtime root (and the audio root).
 */
public final class RgssProjectBootstrap {
    /**
     * Upper bound on frame attempts in start, with the boot counted as the first.
     */
    private static final int MAX_START_FRAMES = 600;

    public RgssPreparedProject prepare(Path root, Path cache) throws IOException {
        if (root == null || !Files.isDirectory(root)) {
            throw new IOException("RPG Maker project folder not found: " + root);
        }
        // Normalized because stagedName hashes the path string; one location therefore always maps
        // to one staged folder.
        Path sourceRoot = root.toAbsolutePath().normalize();
        Path cacheRoot = cache.toAbsolutePath().normalize();
        Files.createDirectories(cacheRoot);
        RpgMakerVersion version = new RpgMakerDetector().detect(sourceRoot).orElse(null);
        Path staged = null;
        Path scriptsRoot = sourceRoot;
        // Detection failed, so the project is accepted only when it has an encrypted archive.
        if (version == null) {
            Path archive = encryptedArchive(sourceRoot);
            if (archive == null) {
                throw new IOException("Not an RPG Maker RGSS project: " + sourceRoot);
            }
            version = archiveVersion(archive);
            staged = cacheRoot.resolve("staged").resolve(stagedName(sourceRoot));
            // Clears any earlier extraction for the same path, so no stale files remain.
            RgssStateFiles.deleteTree(staged);
            Files.createDirectories(staged);
            try {
                new RgssEncryptedProjectMounter().extract(archive, staged);
            } catch (IOException | RuntimeException e) {
                RgssStateFiles.deleteTree(staged);
                throw e;
            }
            scriptsRoot = staged;
        }
        // Applies to detected and archive versions alike; a non-XP archive's extracted folder is
        // deleted before the error.
        if (version != RpgMakerVersion.XP) {
            RgssStateFiles.deleteTree(staged);
            throw new IOException("Only RPG Maker XP projects can run; this is " + version.label());
        }
        // Read from the staged folder for archive projects, otherwise from the project itself.
        Path scriptsFile = scriptsRoot.resolve("Data").resolve("Scripts.rxdata");
        try {
            if (!Files.isRegularFile(scriptsFile)) {
                throw new IOException("RPG Maker XP project has no Data/Scripts.rxdata");
            }
            // Only the number of scripts in the summary is used.
            int scriptCount = new RgssArchiveReader()
                    .summarizeProject(sourceRoot, scriptsFile).scripts().size();
            // The runtime root stays the source folder; a staged folder is passed only as the
            // single read overlay.
            return new RgssPreparedProject(sourceRoot, sourceRoot, cacheRoot, staged, staged != null,
                    staged == null ? List.of() : List.of(staged),
                    new RgssProjectLayout(sourceRoot, version, scriptsFile), scriptCount);
        } catch (IOException | RuntimeException e) {
            RgssStateFiles.deleteTree(staged);
            throw e;
        }
    }

    /** Boots the project fresh. */
    public RgssStartedProject start(RgssPreparedProject prepared) throws IOException {
        return start(prepared, null, null);
    }

    /** Boots the project from an RPGMState, or fresh when {@code state} is null. */
    public RgssStartedProject start(RgssPreparedProject prepared, InputStream state,
                                    RgssStateRestoreObserver observer) throws IOException {
        CrubyRgssScriptRuntime runtime = new CrubyRgssScriptRuntime();
        try {
            // The cache root and overlays are configured before loadProject, and the project is
            // loaded before either boot call.
            runtime.configureCacheRoot(prepared.cacheRoot());
            runtime.configureProjectReadOverlays(prepared.readOverlays());
            runtime.loadProject(prepared.runtimeRoot());
            if (state == null) {
                runtime.boot();
            } else {
                runtime.bootFromState(state, observer);
            }
            // Boot counts as attempt 1. Example: a frame that appears after two resumeFrame calls
            // reports 3. No frame by attempt 600, after 599 resumes, throws.
            int attempted = 1;
            while (runtime.frameSnapshot() == null) {
                if (attempted >= MAX_START_FRAMES) {
                    throw new IOException("RGSS project produced no frame");
                }
                runtime.resumeFrame(null);
                attempted++;
            }
            RgssXpPlayableScene scene = new RgssXpPlayableScene(runtime);
            // The first frame is cloned, so the report keeps its own copy.
            return new RgssStartedProject(prepared, scene,
                    new RgssStartedProject.Report(attempted), scene.frameArgb().clone());
        } catch (IOException | RuntimeException | Error e) {
            // Errors are caught as well, so the runtime is closed on every failure path before
            // rethrowing.
            runtime.close();
            throw e;
        }
    }

    /**
     * Matches direct children by case-insensitive name; when several match, sorted path order
     * picks the first.
     */
    private static Path encryptedArchive(Path root) throws IOException {
        try (Stream<Path> children = Files.list(root)) {
            return children.filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.equals("game.rgssad") || name.equals("game.rgss2a")
                                || name.equals("game.rgss3a");
                    })
                    .sorted()
                    .findFirst()
                    .orElse(null);
        }
    }

    private static RpgMakerVersion archiveVersion(Path archive) {
        String name = archive.getFileName().toString().toLowerCase(Locale.ROOT);
        // Anything other than .rgssad or .rgss2a is the .rgss3a case and maps to VX Ace.
        return name.endsWith(".rgssad") ? RpgMakerVersion.XP
                : name.endsWith(".rgss2a") ? RpgMakerVersion.VX : RpgMakerVersion.VX_ACE;
    }

    /**
     * Uses the first 8 bytes of SHA-256 over the path, giving 16 lowercase hex characters, so the
     * same project path reuses the same folder name.
     */
    private static String stagedName(Path root) {
        StringBuilder hex = new StringBuilder();
        byte[] digest = RgssStateHashes.sha256().digest(root.toString().getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 8; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }
}
