/*
 * Carries the paths, layout and script count of a project made ready for the RGSS runtime, and
 * owns the cleanup of a staged copy. close deletes the staged tree only when a staged root exists
 * and deletion was requested at construction, and it does nothing on later calls.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.RgssProjectLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Prepared RGSS project; closing it deletes the staged copy when it owns one. */
public final class RgssPreparedProject implements AutoCloseable {
    private final Path sourceRoot, runtimeRoot, cacheRoot, stagedRoot;
    private final List<Path> readOverlays;
    private final boolean deleteStagedRootOnClose;
    private final RgssProjectLayout layout;
    private final int scriptCount;
    private boolean closed;

    RgssPreparedProject(Path sourceRoot, Path runtimeRoot, Path cacheRoot, Path stagedRoot,
                        boolean deleteStagedRootOnClose, List<Path> readOverlays,
                        RgssProjectLayout layout, int scriptCount) {
        this.sourceRoot = sourceRoot;
        this.runtimeRoot = runtimeRoot;
        this.cacheRoot = cacheRoot;
        this.stagedRoot = stagedRoot;
        this.deleteStagedRootOnClose = deleteStagedRootOnClose;
        // A null overlay list becomes empty, and List.copyOf gives an unmodifiable copy that the
        // caller's later changes do not affect.
        this.readOverlays = List.copyOf(readOverlays == null ? Collections.emptyList() : readOverlays);
        this.layout = layout;
        this.scriptCount = scriptCount;
    }

    public Path sourceRoot() { return sourceRoot; }
    public Path runtimeRoot() { return runtimeRoot; }
    public Path cacheRoot() { return cacheRoot; }
    public RgssProjectLayout layout() { return layout; }
    public int scriptCount() { return scriptCount; }
    /**
     * Returns true whenever a staged root was given, even if close will leave it on disk.
     */
    public boolean staged() { return stagedRoot != null; }
    public List<Path> readOverlays() { return readOverlays; }

    @Override public void close() {
        if (closed) return;
        closed = true;
        if (stagedRoot == null || !deleteStagedRootOnClose) return;
        try (Stream<Path> walk = Files.walk(stagedRoot)) {
            // Reverse path order visits children before their parent, so each directory is already
            // empty when it is deleted. Individual failures are skipped, which can leave files
            // behind.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.deleteIfExists(path); } catch (IOException ignored) { }
            });
        } catch (IOException ignored) { }
    }
}
