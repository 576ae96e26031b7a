package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The running XP game as the app sees it: it collects the input of the coming frame, advances the
 * runtime one frame per tick and hands out the frame, audio, movies and other requests.
 */
public final class RgssXpPlayableScene implements AutoCloseable {
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private final RgssScriptRuntime runtime;
    private final Set<Integer> pressed = new LinkedHashSet<>();
    private final Set<String> extendedPressed = new LinkedHashSet<>();
    private final StringBuilder text = new StringBuilder();
    private long ticks;

    RgssXpPlayableScene(RgssScriptRuntime runtime) {
        this.runtime = runtime;
    }

    /** Runs one frame with the input held now; true when a frame is ready to show. */
    public boolean tickFrame() throws IOException {
        RgssInputSnapshot input = new RgssInputSnapshot(
                pressed, Set.of(), extendedPressed, text.toString());
        text.setLength(0);
        runtime.resumeFrame(input);
        ticks++;
        return runtime.frameSnapshot() != null;
    }

    /** The current frame, viewportWidth x viewportHeight ARGB pixels (blank before the first). */
    public int[] frameArgb() {
        RgssFrameSnapshot snapshot = runtime.frameSnapshot();
        return snapshot == null ? new int[viewportWidth() * viewportHeight()] : snapshot.argbPixels();
    }

    /** Changes whenever the frame's pixels change. */
    public long frameRevision() {
        RgssFrameSnapshot snapshot = runtime.frameSnapshot();
        if (snapshot instanceof CrubyRgssFrameSnapshot) {
            return ((CrubyRgssFrameSnapshot) snapshot).revision();
        }
        return ticks;
    }

    public int viewportWidth() {
        RgssFrameSnapshot snapshot = runtime.frameSnapshot();
        return snapshot == null ? DEFAULT_WIDTH : snapshot.viewportWidth();
    }

    public int viewportHeight() {
        RgssFrameSnapshot snapshot = runtime.frameSnapshot();
        return snapshot == null ? DEFAULT_HEIGHT : snapshot.viewportHeight();
    }

    /** Holds or releases an RGSS Input button (Input::C = 13 and so on) from the next frame. */
    public void setRgssInputPressed(int button, boolean down) {
        if (down) {
            pressed.add(button);
        } else {
            pressed.remove(button);
        }
    }

    /** Holds or releases a named key beyond the RGSS buttons (keyboard input of scripts). */
    public void setExtendedInputPressed(String key, boolean down) {
        if (key == null) {
            return;
        }
        if (down) {
            extendedPressed.add(key);
        } else {
            extendedPressed.remove(key);
        }
    }

    /** Text typed for the next frame. */
    public void appendTextInput(String value) {
        if (value != null) {
            text.append(value);
        }
    }

    public boolean textInputActive() {
        return runtime.textInputActive();
    }

    public List<RgssAudioCommand> drainAudioCommands() {
        return runtime.drainAudio();
    }

    public List<RgssMovieCommand> drainMovieCommands() {
        return runtime.drainMovies();
    }

    /** Tells the game a movie ended: played to its end, or aborted (skipped or failed). */
    public void completeMovie(long playbackId, boolean aborted) throws IOException {
        runtime.completeMovie(playbackId, !aborted);
    }

    public List<String> drainScriptTrace() {
        return runtime.drainTrace();
    }

    public List<String> drainLaunchRequests() {
        return runtime.drainLaunchRequests();
    }

    public String evaluate(String ruby) throws IOException {
        return runtime.evaluate(ruby);
    }

    public void configureExternalNetwork(boolean enabled, boolean connected, String endpoint,
                                         String playerName, String platform) throws IOException {
        runtime.configureExternalNetwork(enabled, connected, endpoint, playerName, platform);
    }

    public void pushExternalMessage(String json) throws IOException {
        runtime.pushExternalMessage(json);
    }

    public List<String> drainExternalMessages() {
        return runtime.drainExternalMessages();
    }

    public RgssStateCapability stateCapability() {
        return runtime.stateCapability();
    }

    public RgssRuntimeStateCapture captureState() throws IOException {
        return runtime.captureRuntimeState();
    }

    /** Restores an RPGMState; keys held before are released, as the restored game never saw them. */
    public void loadState(InputStream state, RgssStateRestoreObserver observer) throws IOException {
        try {
            runtime.restoreRuntimeState(state, observer);
        } finally {
            clearInput();
        }
    }

    public RgssPerformanceSnapshot performanceSnapshot() {
        return runtime.performanceSnapshot();
    }

    public String debugRuntimeState() {
        return runtime.debugRuntimeState();
    }

    /** Reboots the project from its first frame. */
    public void resetToStart() throws IOException {
        clearInput();
        runtime.restart();
    }

    @Override
    public void close() {
        clearInput();
        runtime.close();
    }

    private void clearInput() {
        pressed.clear();
        extendedPressed.clear();
        text.setLength(0);
    }
}
