// Stand-in for the JNI bridge to the embedded CRuby of RPG Maker XP; see the class comment.
package core.rpgmaker.backends.rgss.runtime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the JNI bridge to the embedded CRuby that runs RPG Maker XP scripts (an engine,
 * not rebuilt here). It runs no Ruby. It keeps the members CrubyRgssScriptRuntime calls and
 * answers the host queries the runtime makes (frame dimensions, Input::C, project started,
 * checkpoint provider, scene signature). Its "game" is a square moved by the arrow buttons over a
 * background that shifts with the frame count, so frames change with frames and input, and its
 * checkpoint is that small state.
 */
final class RgssCrubyNativeBridge {
    private static final int BUTTON_DOWN = 2;
    private static final int BUTTON_LEFT = 4;
    private static final int BUTTON_RIGHT = 6;
    private static final int BUTTON_UP = 8;
    private static final int SQUARE = 32;
    private static final Pattern RESET = Pattern.compile("NelkanoRgssCheckpoint\\.reset\\((-?\\d+)\\)");
    private static final Pattern PREPARE_RESTORE = Pattern.compile(
            "NelkanoRgssCheckpoint\\.prepare_restore\\('([A-Za-z0-9+/=]*)'");

    private static int width = 640;
    private static int height = 480;
    private static long frameCount;
    private static int squareX;
    private static int squareY;
    private static String typedText = "";
    private static long revision;
    private static long renderedRevision = -1L;
    private static long nextFiber = 1L;
    private static final Set<Long> liveFibers = new HashSet<>();
    private static final Set<Long> startedFibers = new HashSet<>();
    private static final Set<Integer> pressed = new HashSet<>();
    private static String pendingRestore;
    private static int preparedSections;
    private static final List<String> trace = new ArrayList<>();
    private static final List<String> externalOutbox = new ArrayList<>();
    private static final long[] counters = new long[5];

    private RgssCrubyNativeBridge() {
    }

    static synchronized String version() {
        return "stand-in-1";
    }

    static synchronized String evaluate(String source, String filename) {
        if (source == null) {
            return "";
        }
        // Frame dimensions, Input::C, the started flag and the two empty checkpoint reasons are
        // fixed answers here, matched on the source text, where the real bridge would run the Ruby
        // source.
        if (source.startsWith("NelkanoRgssHost.frame_dimensions")) {
            return width + "x" + height;
        }
        if (source.equals("Input::C")) {
            return "13";
        }
        if (source.equals("NelkanoRgssHost.project_main_started?")) {
            return "true";
        }
        if (source.equals("NelkanoRgssCheckpoint.provider_reason")
                || source.equals("NelkanoRgssCheckpoint.safe_scene_reason")) {
            return "";
        }
        if (source.equals("NelkanoRgssCheckpoint.scene_signature")) {
            return "Scene_Map@" + squareX + "," + squareY;
        }
        if (source.startsWith("[NelkanoRgssCheckpoint.capture]")) {
            return Base64.getEncoder().encodeToString(encodeState().getBytes(StandardCharsets.UTF_8));
        }
        Matcher reset = RESET.matcher(source);
        if (reset.find()) {
            resetGame();
            return "nil";
        }
        Matcher restore = PREPARE_RESTORE.matcher(source);
        if (restore.find()) {
            pendingRestore = new String(Base64.getDecoder().decode(restore.group(1)),
                    StandardCharsets.UTF_8);
            return "nil";
        }
        if (source.equals("NelkanoRgssCheckpoint.restore_pending")) {
            if (pendingRestore == null) {
                throw new IllegalStateException("no pending checkpoint");
            }
            decodeState(pendingRestore);
            pendingRestore = null;
            return "nil";
        }
        if (source.startsWith("defined?(Window)")) {
            return "false";
        }
        if (source.startsWith("scene=")) {
            return "[\"Scene_Map\", " + frameCount + ", " + revision + ", " + renderedRevision + ", []]";
        }
        return "";
    }

    /**
     * cachePath and cacheKey are ignored, so the source is passed to evaluate again on every call.
     */
    static synchronized void evaluateCached(String source, String filename, String cachePath,
                                            String cacheKey) {
        evaluate(source, filename);
    }

    /**
     * This hook and the other empty configuration, session, movie and network hooks have no effect
     * in this stub, so RTP roots, font substitutions, network settings and pushed messages change
     * nothing.
     */
    static synchronized void configureScriptCache(String root) {
    }

    static synchronized void resetProjectState() {
        resetGame();
        pendingRestore = null;
        preparedSections = 0;
        trace.clear();
        externalOutbox.clear();
    }

    /**
     * Only the screen size is kept; root, save root and name are ignored, and a size of zero or
     * less falls back to 640x480.
     */
    static synchronized void configureProject(String root, String saveRoot, String name,
                                              int screenWidth, int screenHeight) {
        width = screenWidth > 0 ? screenWidth : 640;
        height = screenHeight > 0 ? screenHeight : 480;
    }

    static synchronized void configureRtpRoots(String[] roots) {
    }

    static synchronized void configureFontSubstitutions(String[] substitutions) {
    }

    static synchronized void beginProjectSession() {
    }

    static synchronized void finishProjectSession() {
    }

    /**
     * A frame section is only counted and traced here, not run.
     */
    static synchronized void prepareProjectFrameSection(String source, String filename,
                                                        String cachePath, String cacheKey) {
        preparedSections++;
        trace.add("section " + filename);
    }

    static synchronized long createFiber(String source, String filename) {
        long handle = nextFiber++;
        liveFibers.add(handle);
        return handle;
    }

    static synchronized void destroyFiber(long handle) {
        liveFibers.remove(handle);
        startedFibers.remove(handle);
    }

    /**
     * The first resume of a fiber runs it to its first Graphics.update without a game frame; each
     * later resume is one frame: the square moves with the arrows held and the count advances.
     */
    static synchronized boolean resumeFiber(long handle) {
        if (!liveFibers.contains(handle)) {
            throw new IllegalStateException("unknown fiber " + handle);
        }
        if (startedFibers.add(handle)) {
            return true;
        }
        frameCount++;
        int dx = (pressed.contains(BUTTON_RIGHT) ? 4 : 0) - (pressed.contains(BUTTON_LEFT) ? 4 : 0);
        int dy = (pressed.contains(BUTTON_DOWN) ? 4 : 0) - (pressed.contains(BUTTON_UP) ? 4 : 0);
        squareX = Math.floorMod(squareX + dx, Math.max(1, width - SQUARE));
        squareY = Math.floorMod(squareY + dy, Math.max(1, height - SQUARE));
        revision++;
        counters[2]++;
        return true;
    }

    static synchronized void applyInput(int[] buttons, String text) {
        applyInput(buttons, buttons == null ? 0 : buttons.length, Set.of(), text);
    }

    static synchronized void applyInput(int[] buttons, int count, Set<String> extended, String text) {
        pressed.clear();
        for (int i = 0; i < count; i++) {
            pressed.add(buttons[i]);
        }
        if (text != null && !text.isEmpty()) {
            typedText += text;
        }
    }

    static synchronized void advanceFrameTime() {
    }

    /**
     * Text input is never reported active; typed text only accumulates and appears as a length in
     * diagnostics.
     */
    static synchronized boolean textInputActive() {
        return false;
    }

    /**
     * Copies the frame when its revision differs from {@code lastRevision}; a buffer of the wrong
     * size gets -(pixels needed + 2).
     */
    static synchronized long copyFrameArgbIfChanged(int[] target, long lastRevision) {
        int pixels = width * height;
        if (target == null || target.length != pixels) {
            return -((long) pixels + 2L);
        }
        if (lastRevision == revision) {
            counters[3]++;
            return revision;
        }
        int shade = (int) (frameCount % 256);
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int background = 0xff000000 | (shade << 16) | (((y + shade) & 0xff) << 8) | 0x40;
            boolean squareRow = y >= squareY && y < squareY + SQUARE;
            for (int x = 0; x < width; x++) {
                target[row + x] = squareRow && x >= squareX && x < squareX + SQUARE
                        ? 0xffffffff : background;
            }
        }
        renderedRevision = revision;
        counters[4] += pixels;
        return revision;
    }

    static synchronized long[] performanceCounters() {
        return counters.clone();
    }

    /**
     * No audio, movie or launch request is ever produced, so these drains always return empty
     * arrays.
     */
    static synchronized String[] drainAudio() {
        return new String[0];
    }

    static synchronized String[] drainMovies() {
        return new String[0];
    }

    static synchronized void completeMovie(long handle, boolean finished) {
    }

    static synchronized String[] drainTrace() {
        String[] lines = trace.toArray(new String[0]);
        trace.clear();
        return lines;
    }

    static synchronized String[] drainLaunchRequests() {
        return new String[0];
    }

    static synchronized String diagnostics() {
        return "RgssCrubyNativeBridge stand-in (no Ruby): sections=" + preparedSections
                + " frame=" + frameCount + " text=" + typedText.length();
    }

    static synchronized void configureExternalNetwork(boolean enabled, boolean connected,
                                                      String endpoint, String playerName,
                                                      String platform) {
    }

    static synchronized void pushExternalMessage(String json) {
    }

    static synchronized String[] drainExternalMessages() {
        String[] messages = externalOutbox.toArray(new String[0]);
        externalOutbox.clear();
        return messages;
    }

    private static void resetGame() {
        frameCount = 0;
        squareX = 0;
        squareY = 0;
        typedText = "";
        pressed.clear();
        revision++;
    }

    private static String encodeState() {
        return frameCount + "," + squareX + "," + squareY;
    }

    private static void decodeState(String state) {
        String[] parts = state.split(",");
        frameCount = Long.parseLong(parts[0]);
        squareX = Integer.parseInt(parts[1]);
        squareY = Integer.parseInt(parts[2]);
        revision++;
    }
}
