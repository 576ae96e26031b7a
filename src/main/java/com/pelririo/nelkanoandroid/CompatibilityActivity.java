/*
 * Runs a timed compatibility probe of one imported library entry and reports the result as JSON.
 * `onCreate` first checks the launch token against a global setting and checks the request id. The
 * activity's file, cache and preference getters are redirected into a sandbox under the real cache
 * directory, and the launch is then sent to cleanup, catalog or run. A run copies the entry's
 * files on a worker thread and loads it on the main thread. `tick()` then fires every 500 ms to
 * wait for a ready, focused screen, press buttons, sample the picture and FPS, and finally call
 * `complete()`, which writes the final status once. Every status is written atomically to
 * response.json in the external "android-compat" directory.
 */
package com.pelririo.nelkanoandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import core.rpgmaker.RpgMakerVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs an automated compatibility probe of an imported ROM inside an isolated sandbox. */
public final class CompatibilityActivity extends MainActivityCommonUi {
    /**
     * Global setting holding the expected 32-hex-digit token. It is read at launch and again on
     * every tick, so changing or clearing it stops a running probe as "interrupted".
     */
    private static final String SETTING = "nelkano_android_compat_token";

    /**
     * Main-looper handler that runs all ticks, the posted load step and the pixel-copy callbacks,
     * so the flags below are only touched on one thread. `complete()` cancels pending work by
     * clearing this queue.
     */
    private final Handler probeHandler = new Handler(Looper.getMainLooper());
    /**
     * Opens only after core ready, resumed, focused and screen-on have held together for 500 ms.
     */
    private final CompatibilityStartGate startGate = new CompatibilityStartGate();
    private String token;
    private String request;
    /**
     * Report built up during the run. It stays null for an unauthorized launch, which turns
     * `complete()` into a no-op.
     */
    private JSONObject result;
    private File responseDirectory;
    private File sandbox;
    /**
     * Real files directory, captured before the overrides redirect `getFilesDir()`. The library
     * file and system assets are read from here.
     */
    private File originalFiles;
    /**
     * `probing` means a run is active, `terminal` means `complete()` has already run, and
     * `capturing` means a screen read is in flight, so at most one is pending.
     */
    private boolean probing;
    private boolean probeResumed;
    private boolean terminal;
    private boolean capturing;
    /**
     * Uptime in ms at which the start gate first opened. 0 means timing has not begun yet.
     */
    private long started;
    private long loadingAt;
    private int loadSeconds;
    private int seconds;
    private int ticks;
    /**
     * Button currently pressed by the probe, or -1 for none. It is released at the start of every
     * tick, so each press lasts about one tick.
     */
    private int held = -1;
    /**
     * Count of samples whose picture was judged not flat. It is reported as nonUniformSamples.
     */
    private int nonUniform;
    private double fpsTotal;
    private int fpsSamples;

    /**
     * Each storage getter resolves inside the sandbox through `owned()`, so superclass code that
     * asks for these directories gets sandbox paths. For example, `getExternalFilesDir("saves")`
     * becomes <sandbox>/external/saves, and `getDir("x", 0)` becomes <sandbox>/app_x.
     */
    @Override public File getFilesDir() { return owned("files"); }
    @Override public File getCacheDir() { return owned("cache"); }
    @Override public File getExternalFilesDir(String type) {
        return owned("external" + (type == null ? "" : "/" + type));
    }
    @Override public File getDir(String name, int mode) { return owned("app_" + name); }
    /**
     * Every preference name, including the one used by `getPreferences`, maps to the single
     * "compatibility-probe" file, which `onCreate` clears.
     */
    @Override public SharedPreferences getPreferences(int mode) {
        return getSharedPreferences("probe", mode);
    }
    @Override public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences("compatibility-probe", mode);
    }
    /**
     * Builds the sandbox path lazily and rejects any relative name whose canonical form leaves the
     * sandbox, such as a type containing "../". Appending the separator stops a sibling like
     * "compatibility-sandbox2" from passing the prefix test. Failures become
     * `IllegalStateException` because the overridden getters cannot throw checked exceptions.
     */
    private File owned(String relative) {
        if (sandbox == null) sandbox = new File(super.getCacheDir(), "compatibility-sandbox");
        File value = new File(sandbox, relative);
        try {
            if (!value.getCanonicalPath().startsWith(sandbox.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid compatibility directory");
            }
            return CompatibilitySandbox.directory(value);
        } catch (IOException ex) { throw new IllegalStateException(ex); }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        Intent launch = getIntent();
        Intent normal = new Intent(this, CompatibilityActivity.class);
        // Replace the launch intent so its control extras are not kept on the activity.
        setIntent(normal);
        // Extras come from the saved launch intent, since the activity's own intent was just
        // replaced.
        token = launch == null ? null : launch.getStringExtra("nelkano.compatToken");
        request = launch == null ? null : launch.getStringExtra("nelkano.compatRequest");
        // Authorized only when the token is 32 lowercase hex characters equal to the global
        // setting and the request id is also 32 lowercase hex. Otherwise the activity finishes
        // right after `super.onCreate` and writes no response.
        boolean authorized = token != null && token.matches("[a-f0-9]{32}") &&
            token.equals(Settings.Global.getString(getContentResolver(), SETTING)) &&
            request != null && request.matches("[a-f0-9]{32}");
        // Calls through `super` skip the sandbox overrides and reach the real directories.
        originalFiles = super.getFilesDir();
        // May be null when external storage is unavailable; `writeResult` then throws.
        responseDirectory = super.getExternalFilesDir("android-compat");
        // Setup errors are held instead of thrown, so `super.onCreate` still runs; an authorized
        // launch reports them as "error" afterwards.
        Exception setupError = null;
        try {
            sandbox = new File(super.getCacheDir(), "compatibility-sandbox");
            if (authorized) {
                // Wipe the sandbox, the isolated WebView data and the probe prefs.
                CompatibilitySandbox.reset(super.getCacheDir(), sandbox);
                // The isolated WebView data directory is only reset on API 28 and above, matching
                // the suffix call below.
                if (Build.VERSION.SDK_INT >= 28) {
                    CompatibilitySandbox.resetWebView(super.getDataDir());
                }
                // `commit()` is synchronous, so the preferences are empty before `super.onCreate`
                // runs.
                getPreferences(0).edit().clear().commit();
            }
            // Only the cleanup command skips copying; `launch` is non-null here because
            // authorization needs a token read from it.
            if (authorized && !"cleanup".equals(launch.getStringExtra("nelkano.compatCommand"))) {
                // The library is copied from the real files directory into the sandbox files
                // directory, limited to 32 MiB and 15 s.
                File sourceLibrary = new File(originalFiles, "desktop-library.tsv");
                if (!sourceLibrary.isFile()) throw new IOException("Imported library not found");
                // Populate the sandbox before super.onCreate() runs.
                CompatibilitySandbox.copy(sourceLibrary, new File(getFilesDir(), sourceLibrary.getName()),
                    32L * 1024L * 1024L, 15_000L);
            }
            // `setDataDirectorySuffix` has to be called before any WebView is created in the
            // process, so it comes before `super.onCreate`.
            if (Build.VERSION.SDK_INT >= 28) WebView.setDataDirectorySuffix("compatibility");
        } catch (Exception ex) { setupError = ex; }

        // A null bundle keeps any saved instance state from being restored.
        super.onCreate(null);
        if (!authorized) { finish(); return; }
        result = new JSONObject();
        try {
            // Protocol and request id are set first, so every response, including errors, carries
            // them.
            result.put("protocol", 2).put("request", request);
            if (setupError != null) throw setupError;
            String command = launch.getStringExtra("nelkano.compatCommand");
            if ("cleanup".equals(command)) {
                // Cleanup writes "cleaned" directly through `writeResult` instead of `complete()`.
                CompatibilitySandbox.reset(super.getCacheDir(), sandbox);
                getPreferences(0).edit().clear().commit();
                result.put("status", "cleaned"); writeResult();
            } else if ("catalog".equals(command)) {
                catalog(launch.getStringExtra("nelkano.compatSystem"));
            } else if ("run".equals(command)) {
                launch(launch);
            } else throw new IOException("Unknown compatibility command");
        } catch (Exception ex) { complete("error", ex.toString()); }
    }

    /**
     * Maps an entry to the system name used by requests and the catalog. Neo Geo Pocket is split
     * by the color check. For RPG Maker, non-RGSS gives "rpgmaker-mv-mz", RGSS XP gives
     * "rpgmaker-xp", and any other RGSS version gives "unsupported-rpgmaker". Every unlisted type
     * falls through to "gb-gbc".
     */
    private String system(RomEntry entry) throws IOException {
        switch (entry.type) {
            case CHIP8: return "chip8";
            case NES: return "nes";
            case FAMICOM: return "famicom";
            case GBA: return "gba";
            case MEGADRIVE: return "megadrive";
            case MASTER_SYSTEM: return "mastersystem";
            case GAME_GEAR: return "gamegear";
            case NEO_GEO_POCKET:
                return isNeoGeoPocketColorRom(entry) ? "neogeopocketcolor" : "neogeopocket";
            case PS1: return "ps1";
            case NDS: return "nds";
            case N3DS: return "3ds";
            case RPG_MAKER: {
                RpgMakerAndroidInfo info = inspectRpgMakerRuntime(new File(entry.path));
                if (!info.rgss) return "rpgmaker-mv-mz";
                if (info.rgssVersion == RpgMakerVersion.XP) return "rpgmaker-xp";
                return "unsupported-rpgmaker";
            }
            default: return "gb-gbc";
        }
    }

    /**
     * Lists entries whose system name equals `expected`; a null `expected` matches nothing. Game
     * Boy entries are skipped outright. An entry that fails naming or the identity pattern is
     * added to warnings as "name: message" instead of ending the catalog.
     */
    private void catalog(String expected) throws Exception {
        JSONArray entries = new JSONArray();
        JSONArray warnings = new JSONArray();
        synchronized (libraryLock) {
            for (RomEntry entry : library) {
                if (entry.type == RomType.GAME_BOY) continue;
                try {
                    String system = system(entry);
                    if (!system.equals(expected)) continue;
                    if (entry.identity == null || !entry.identity.matches("[a-zA-Z0-9_.-]+")) {
                        throw new IOException("Missing ROM identity");
                    }
                    entries.put(new JSONObject().put("id", entry.identity)
                        .put("name", entry.name).put("system", system));
                } catch (Exception ex) { warnings.put(entry.name + ": " + ex.getMessage()); }
            }
        }
        result.put("status", "catalog").put("entries", entries).put("warnings", warnings);
        writeResult();
    }

    /**
     * Selects the one entry whose identity and system both match. None gives "not found" and two
     * give "ambiguous"; either is reported as "error" by `onCreate`.
     */
    private void launch(Intent intent) throws Exception {
        String expectedIdentity = intent.getStringExtra("nelkano.compatRom");
        String expectedSystem = intent.getStringExtra("nelkano.compatSystem");
        result.put("rom", expectedIdentity).put("system", expectedSystem);
        RomEntry selected = null;
        synchronized (libraryLock) {
            for (RomEntry candidate : library) {
                if (expectedIdentity != null && expectedIdentity.equals(candidate.identity) &&
                    expectedSystem.equals(system(candidate))) {
                    if (selected != null) throw new IOException("Ambiguous ROM identity");
                    selected = candidate;
                }
            }
        }
        if (selected == null) throw new IOException("Imported ROM not found");
        RomEntry entry = selected;
        // RPG Maker runs need the isolated WebView storage that only API 28+ provides.
        if (entry.type == RomType.RPG_MAKER && Build.VERSION.SDK_INT < 28) {
            throw new IOException("RPG Maker compatibility requires isolated WebView storage (Android 9+)");
        }
        // Clamps the test length to 15–180 s (default 45) and the load limit to 30–600 s (default
        // 120). For example, a requested 5 becomes 15 and 300 becomes 180.
        seconds = Math.max(15, Math.min(180, intent.getIntExtra("nelkano.compatSeconds", 45)));
        loadSeconds = Math.max(30, Math.min(600, intent.getIntExtra("nelkano.compatLoadSeconds", 120)));
        // "running" is written before loading starts, so a reader can tell the probe began.
        result.put("status", "running").put("route", "generic-start-a-v1").put("name", entry.name);
        writeResult(); probing = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        loadingAt = SystemClock.uptimeMillis();
        compatibilityMeterEnabled = true; fpsMeterEnabled = true;
        // Copying runs off the main thread. The load is posted back to the handler and skipped if
        // `probing` became false meanwhile, for example after a pause or timeout.
        new Thread(() -> {
                try {
                    // Per-system asset path under the real files directory. It is copied only if
                    // present, up to 512 MiB, within the load time limit.
                    String systemAssetPath = entry.type == RomType.N3DS ? "bios/3ds" :
                        entry.type == RomType.GBA ? "bios/gba_bios.bin" :
                        (entry.type == RomType.FAMICOM || entry.type == RomType.NES) ? "bios/disksys.rom" : null;
                    if (systemAssetPath != null) {
                        File sharedAsset = new File(originalFiles, systemAssetPath);
                        if (sharedAsset.exists()) CompatibilitySandbox.copy(sharedAsset,
                            new File(getFilesDir(), systemAssetPath), 512L * 1024L * 1024L, loadSeconds * 1000L);
                    }
                    String runnablePath = entry.path;
                    // An RPG Maker project directory is copied whole (up to 2 GiB) into the
                    // sandbox, and the run uses the copy. Other types run from `entry.path` as
                    // stored.
                    if (entry.type == RomType.RPG_MAKER) {
                        File projectCopy = new File(getFilesDir(), "project");
                        CompatibilitySandbox.copy(new File(entry.path), projectCopy, 2048L * 1024L * 1024L,
                            loadSeconds * 1000L);
                        runnablePath = projectCopy.getAbsolutePath();
                    }
                    RomEntry runnable = new RomEntry(entry.name, runnablePath, entry.type, 0L, 0L, 0L, null, -1, null, false);
                    // The runnable entry gets a request-specific identity instead of the library
                    // identity.
                    runnable.identity = "compat-" + request;
                    probeHandler.post(() -> {
                        if (!probing) return;
                        try {
                            activeEntry = runnable; playTick = 0L; activePlayStartedAt = 0L;
                            rpgMakerLaunchGeneration++;
                            switch (runnable.type) {
                                case CHIP8: loadChip8Rom(runnable, null); break;
                                case NES: case FAMICOM: loadNesRom(runnable, null); break;
                                case GBA: loadGbaRom(runnable, null); break;
                                case MEGADRIVE: loadMegaDriveRom(runnable, null); break;
                                case MASTER_SYSTEM: loadMasterSystemRom(runnable, null); break;
                                case GAME_GEAR: loadGameGearRom(runnable, null); break;
                                case NEO_GEO_POCKET: loadNeoGeoPocketRom(runnable, null); break;
                                case PS1: loadPs1Rom(runnable, null); break;
                                case NDS: loadNdsRom(runnable, null); break;
                                case N3DS: loadN3dsRom(runnable, null); break;
                                case RPG_MAKER: loadRpgMakerRom(runnable, null); break;
                                // Any type without a load method ends the probe as "error".
                                default: throw new IOException("Unsupported system");
                            }
                        } catch (Exception ex) { complete("error", ex.toString()); }
                    });
                } catch (Exception ex) { probeHandler.post(() -> complete("error", ex.toString())); }
            }, "compatibility-prepare").start();
        // The first tick is queued at once and keeps polling the start gate while the worker
        // copies.
        probeHandler.postDelayed(this::tick, 500L);
    }

    /**
     * Once per 500 ms: recheck the token, wait at the gate until the screen is ready, then drive
     * input and collect samples until `seconds` have passed. `ticks` only counts ticks after the
     * start, so with 45 s: 0–4 s presses nothing; 4–37 s presses A on each even tick, with Start
     * instead at ticks 8 and 16 (around 4 s and 8 s); 37–43 s alternates Right and Left on even
     * ticks; 43–45 s is idle; at 45 s the result is "done".
     */
    private void tick() {
        if (!probing) return;
        try {
            if (!token.equals(Settings.Global.getString(getContentResolver(), SETTING))) {
                complete("interrupted", "Authorization lost"); return;
            }
            long now = SystemClock.uptimeMillis();
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            boolean interactive = power != null && power.isInteractive();
            if (started == 0L) {
                // RPG Maker also needs either its WebView or an RGSS scene before the core counts
                // as ready.
                boolean coreReady = alive && running && activeSystem != ActiveSystem.NONE;
                if (activeSystem == ActiveSystem.RPG_MAKER && rpgMakerWebView == null &&
                    rpgMakerRgssScene == null) coreReady = false;
                if (!startGate.ready(now, coreReady, probeResumed, hasWindowFocus(), interactive)) {
                    // On a load timeout, a ready core means only focus or screen was missing, so
                    // the status is "interrupted". Otherwise it is an "error".
                    if (now - loadingAt > loadSeconds * 1000L) complete(
                        coreReady ? "interrupted" : "error",
                        coreReady ? "La ventana no obtuvo foco con la pantalla encendida dentro del tiempo de carga"
                            : "Loading time limit");
                    else probeHandler.postDelayed(this::tick, 500L);
                    return;
                }
                // Set once, so elapsed time excludes loading.
                started = now;
            }
            // After start, losing resume, focus or the screen ends the run instead of measuring a
            // hidden game.
            if (!probeResumed || !hasWindowFocus() || !interactive) {
                complete("interrupted", "App left foreground or screen turned off"); return;
            }
            if (!alive || !running) { complete("error", "Core stopped during test"); return; }
            double elapsed = (now - started) / 1000.0;
            // The previous press is released before deciding the next one, so odd ticks leave A
            // released.
            releaseInput();
            if (elapsed >= 4.0 && elapsed < seconds - 8) {
                if (ticks == 8 || ticks == 16) held = GBA_BUTTON_START;
                else if ((ticks & 1) == 0) held = GBA_BUTTON_A;
            } else if (elapsed >= seconds - 8 && elapsed < seconds - 2 && (ticks & 1) == 0) {
                // Even ticks alternate by `ticks / 2`: for example, tick 74 gives 37 (odd), so
                // Left, and tick 76 gives 38, so Right.
                held = ((ticks / 2) & 1) == 0 ? GBA_BUTTON_RIGHT : GBA_BUTTON_LEFT;
            }
            if (held >= 0) applyExternalGamepadButtonUnchecked(held, true);
            sampleImage();
            double fps;
            // FPS source per system: the 3DS top-screen value only when `n3dsFpsMeterStatus` is 2,
            // the drawn-frame meter for an RPG Maker WebView, otherwise the display's drawn FPS.
            // NaN means no reading.
            if (activeSystem == ActiveSystem.N3DS) {
                fps = n3dsFpsMeterStatus == 2 ? n3dsTopFps : Double.NaN;
            } else if (activeSystem == ActiveSystem.RPG_MAKER && rpgMakerWebView != null) {
                fps = drawnFrameFps;
            } else if (display != null) {
                display.setFpsMeterEnabled(true, System.nanoTime());
                fps = display.drawnFps(System.nanoTime());
            } else {
                fps = Double.NaN;
            }
            // Averages readings from even ticks after 4 s, ignoring NaN, infinities and values
            // outside 0–1000. For example, readings 60, 58 and NaN give an activityFps of 59.
            if (elapsed >= 4.0 && (ticks & 1) == 0 && Double.isFinite(fps) && fps >= 0 && fps <= 1000) {
                fpsTotal += fps; fpsSamples++;
            }
            ticks++;
            if (elapsed >= seconds) complete("done", "");
            else probeHandler.postDelayed(this::tick, 500L);
        } catch (Exception ex) { complete("error", ex.toString()); }
    }

    /**
     * 3DS and WebView pictures are read with PixelCopy, which needs API 26, one capture at a time.
     * Other systems ask the display whether it presented a non-uniform frame.
     */
    private void sampleImage() {
        if (activeSystem == ActiveSystem.N3DS || rpgMakerWebView != null) {
            if (capturing || Build.VERSION.SDK_INT < 26) return;
            if (rpgMakerWebView != null) {
                capturing = true;
                // `capturing` covers the JavaScript check too, and is cleared in the callback
                // before `copySurface`, which refuses to start while it is set. Only a "true"
                // answer, meaning a scene exists and a frame was drawn, triggers a copy.
                rpgMakerWebView.evaluateJavascript(
                    "Boolean(window.SceneManager && SceneManager._scene && " +
                        "window.Graphics && Graphics.frameCount > 0)",
                    value -> {
                        capturing = false;
                        if (probing && "true".equals(value)) copySurface(rpgMakerWebView);
                    });
                return;
            }
            // An invalid 3DS surface is skipped for this tick.
            if (n3dsVulkanSurface == null || !n3dsVulkanSurface.getHolder().getSurface().isValid()) return;
            copySurface(n3dsVulkanSurface); return;
        } else if (display != null && display.hasNonUniformPresentedFrame()) nonUniform++;
    }

    /**
     * Scales the view into a 48×32 bitmap and counts it as non-uniform only when a third distinct
     * color appears. A frame with just black and white is not counted; adding one gray pixel makes
     * it counted.
     */
    private void copySurface(View sourceView) {
        if (!probing || capturing || sourceView.getWidth() <= 0 || sourceView.getHeight() <= 0) return;
        final Bitmap pixels = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        capturing = true;
        PixelCopy.OnPixelCopyFinishedListener finished = copyResult -> {
                capturing = false;
                if (probing && copyResult == PixelCopy.SUCCESS) {
                    int first = pixels.getPixel(0, 0), other = first; boolean varied = false;
                    for (int y = 0; y < 32 && !varied; y++) for (int x = 0; x < 48; x++) {
                        int p = pixels.getPixel(x, y);
                        if (p != first && other == first) other = p;
                        else if (p != first && p != other) { varied = true; break; }
                    }
                    if (varied) nonUniform++;
                }
                // The bitmap is recycled for every copy result.
                pixels.recycle();
            };
        try {
            // The Vulkan SurfaceView is copied from its own surface; other views
            // are copied from their area of the window.
            if (sourceView == n3dsVulkanSurface) {
                PixelCopy.request(n3dsVulkanSurface, pixels, finished, probeHandler);
            } else {
                int[] location = new int[2]; sourceView.getLocationInWindow(location);
                PixelCopy.request(getWindow(), new Rect(location[0], location[1],
                    location[0] + sourceView.getWidth(), location[1] + sourceView.getHeight()),
                    pixels, finished, probeHandler);
            }
        } catch (Exception ignored) { capturing = false; pixels.recycle(); }
    }

    /**
     * `held` is cleared before the release call, so a repeated call releases nothing twice.
     */
    private void releaseInput() {
        if (held >= 0) { int button = held; held = -1; applyExternalGamepadButtonUnchecked(button, false); }
    }

    /**
     * Runs at most once per activity and does nothing without a report. It stops probing, drops
     * keep-screen-on and cancels pending ticks and the posted load. It then writes status, error
     * and nonUniformSamples, adding activityFps only when at least one sample exists. A write
     * failure is only logged, and the held button is released last.
     */
    private void complete(String status, String error) {
        if (terminal || result == null) return;
        terminal = true; probing = false; compatibilityMeterEnabled = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        probeHandler.removeCallbacksAndMessages(null);
        try {
            result.put("status", status).put("error", error).put("nonUniformSamples", nonUniform);
            if (fpsSamples > 0) result.put("activityFps", fpsTotal / fpsSamples);
            writeResult();
        } catch (Exception ex) { Log.e("NelkanoCompatibility", "Cannot write result", ex); }
        releaseInput();
    }

    /**
     * AtomicFile writes beside the target and replaces it on `finishWrite`, so readers never see a
     * half-written response. On an IO error, `failWrite` discards the partial file and the error
     * is rethrown.
     */
    private void writeResult() throws IOException {
        if (responseDirectory == null) throw new IOException("External response directory unavailable");
        AtomicFile file = new AtomicFile(new File(responseDirectory, "response.json"));
        FileOutputStream out = file.startWrite();
        try { out.write(result.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); }
        catch (IOException ex) { file.failWrite(out); throw ex; }
    }

    /**
     * A pause during a run ends it as "interrupted". The cleared flag also blocks the start gate.
     */
    @Override protected void onPause() { probeResumed = false; if (probing) complete("interrupted", "Activity paused; keep this game pending"); super.onPause(); }
    @Override protected void onResume() { super.onResume(); probeResumed = true; }
    /**
     * These superclass hooks are overridden with empty bodies, so calls made during a probe do
     * nothing.
     */
    @Override boolean isDedicatedRpgMakerProcess() { return true; }
    @Override void saveLibrary() {}
    @Override void ensureStartupLoginScreen() {}
    @Override void syncNelkanoActivity(boolean silent) {}
    @Override void saveActiveStateToSlot(int slot, boolean automatic) {}
    @Override void tickPlayTime() {}
}
