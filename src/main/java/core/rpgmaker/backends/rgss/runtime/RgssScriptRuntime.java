package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * A runtime that runs an RGSS project's scripts frame by frame: configure, load, boot (fresh or
 * from an RPGMState), resume one frame at a time, and drain what the game asked of the host.
 */
interface RgssScriptRuntime extends AutoCloseable {
    void configureCacheRoot(Path cacheRoot) throws IOException;

    void configureProjectReadOverlays(List<Path> roots) throws IOException;

    void loadProject(Path rootDir) throws IOException;

    void boot() throws IOException;

    void bootFromState(InputStream state, RgssStateRestoreObserver observer) throws IOException;

    void resumeFrame(RgssInputSnapshot input) throws IOException;

    void resumeFrame(Set<Integer> buttons, Set<Integer> secondaryButtons, String text)
            throws IOException;

    /** The last published frame, or null before the first. */
    RgssFrameSnapshot frameSnapshot();

    String debugRuntimeState();

    boolean textInputActive();

    RgssPerformanceSnapshot performanceSnapshot();

    List<RgssAudioCommand> drainAudio();

    List<RgssMovieCommand> drainMovies();

    void completeMovie(long handle, boolean finished) throws IOException;

    List<String> drainTrace();

    List<String> drainLaunchRequests();

    String diagnostics();

    /** The failure that stopped the runtime, or null. */
    Throwable exception();

    RgssStateCapability stateCapability();

    RgssRuntimeStateCapture captureRuntimeState() throws IOException;

    void restoreRuntimeState(InputStream state, RgssStateRestoreObserver observer)
            throws IOException;

    void restart() throws IOException;

    @Override
    void close();

    String evaluate(String ruby) throws IOException;

    void configureExternalNetwork(boolean enabled, boolean connected, String endpoint,
                                  String playerName, String platform) throws IOException;

    void pushExternalMessage(String json) throws IOException;

    List<String> drainExternalMessages();
}
