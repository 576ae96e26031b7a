/*
 * Drives an unattended Game Boy compatibility run from intents: handle checks the token and
 * request id, then lists Game Boy ROMs, starts a run, or deletes the response file. A run loads a
 * copy of the chosen ROM, after which tick fires about every 500 ms on the main looper, scripting
 * button presses and sampling the frame buffer and drawn fps. When the HUD scene holds long
 * enough, verifyGameplay replays a saved state on a worker thread through GbGameplayCertificate.
 * finish folds the counters into the JSON result, stop tears down the session, and write replaces
 * response.json atomically.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;

import core.gameboy.shared.joypad.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs Game Boy compatibility probes authorized by a token stored in global settings. */
final class GbCompatibilityProbe {
    /**
     * Settings.Global key whose value must equal the offered token; tick and the verification
     * callback re-read it, so changing or clearing it ends a running probe as interrupted.
     */
    static final String TOKEN_SETTING = "nelkano_gb_compat_token";

    private final MainActivityShell app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Scratch copy of one 160×144 Game Boy frame, refilled on every tick.
     */
    private final int[] pixels = new int[160 * 144];
    private String token;
    private String request;
    private boolean running;
    /**
     * duration is in seconds; changes counts ticks whose frame hash differed from the previous
     * tick, nonUniform counts ticks whose frame was not a single colour, and ticks numbers the 500
     * ms callbacks since launch.
     */
    private int duration, previousHash, changes, nonUniform, ticks;
    private boolean hasHash;
    private long started;
    private JSONObject result;
    private Button held;
    private double activityFps, introFps, gameplayFps;
    /**
     * sceneSamples counts consecutive ticks that showed the gameplay HUD and drops to zero on any
     * other frame; gameplaySamples counts fps samples taken inside such a streak.
     */
    private int activitySamples, introSamples, gameplaySamples, sceneSamples;
    private String romSha;
    private GbGameplayCertificate.Evidence certificate;

    GbCompatibilityProbe(MainActivityShell app) { this.app = app; }

    /**
     * Returns false only when the intent carries no command; a rejected token or request id still
     * returns true, so the intent is consumed and no response is written.
     */
    boolean handle(Intent intent) {
        if (intent == null || !intent.hasExtra("nelkano.gbCompatCommand")) return false;
        String offered = intent.getStringExtra("nelkano.gbCompatToken");
        String authorized = Settings.Global.getString(app.getContentResolver(), TOKEN_SETTING);
        // The token must be exactly 32 lowercase hex characters and equal the value currently
        // stored under TOKEN_SETTING; the request id below gets the same format check.
        if (offered == null || !offered.matches("[a-f0-9]{32}") || !offered.equals(authorized)) {
            return true;
        }
        String offeredRequest = intent.getStringExtra("nelkano.gbCompatRequest");
        if (offeredRequest == null || !offeredRequest.matches("[a-f0-9]{32}")) return true;
        // Cancels any earlier run's pending ticks and isolated session before the per-run counters
        // are reset.
        stop();
        token = offered;
        request = offeredRequest;
        result = new JSONObject();
        activitySamples = introSamples = previousHash = changes = nonUniform = ticks = 0;
        gameplaySamples = sceneSamples = 0;
        gameplayFps = activityFps = introFps = 0.0;
        hasHash = false;
        certificate = null;
        romSha = "";
        started = 0;
        try {
            result.put("protocol", 1).put("request", request);
            String command = intent.getStringExtra("nelkano.gbCompatCommand");
            // catalog reports id, name and gb or gbc for each Game Boy entry with a non-empty
            // identity, reading the library while holding libraryLock.
            if ("catalog".equals(command)) {
                JSONArray entries = new JSONArray();
                synchronized (app.libraryLock) {
                    for (RomEntry entry : app.library) {
                        if (entry.type != RomType.GAME_BOY || entry.identity == null || entry.identity.isEmpty()) continue;
                        try (RandomAccessFile file = new RandomAccessFile(entry.path, "r")) {
                            // Files shorter than 0x150 bytes cannot hold the full cartridge
                            // header, so they are left out instead of failing the read.
                            if (file.length() < 0x150) continue;
                            // Cartridge header CGB flag: 0x80 or 0xC0 marks a Game Boy Color title.
                            file.seek(0x143);
                            int flag = file.readUnsignedByte();
                            entries.put(new JSONObject().put("id", entry.identity).put("name", entry.name)
                                    .put("system", flag == 0x80 || flag == 0xc0 ? "gbc" : "gb"));
                        }
                    }
                }
                result.put("entries", entries).put("status", "catalog");
                write();
            } else if ("run".equals(command)) {
                launch(intent);
            } else if ("cleanup".equals(command)) {
                // cleanup writes no response; the directory delete only succeeds once the
                // directory is empty.
                File root = app.getExternalFilesDir("gb-compat");
                new AtomicFile(new File(root, "response.json")).delete();
                //noinspection ResultOfMethodCallIgnored
                root.delete();
            } else {
                result.put("status", "error").put("error", "unknown command");
                write();
            }
        } catch (Exception error) {
            // Any failure, including a missing or ambiguous ROM thrown by launch, is reported
            // through finish as an error result.
            finish("error", error.toString());
        }
        return true;
    }

    /**
     * Requires exactly one Game Boy library entry whose identity equals the nelkano.gbCompatRom
     * extra; zero or two matches throw, and a null extra matches nothing.
     */
    private void launch(Intent intent) throws Exception {
        String identity = intent.getStringExtra("nelkano.gbCompatRom");
        RomEntry matched = null;
        synchronized (app.libraryLock) {
            for (RomEntry entry : app.library) {
                if (entry.type != RomType.GAME_BOY || (identity == null || !identity.equals(entry.identity))) continue;
                if (matched != null) throw new IOException("ambiguous ROM identity");
                matched = entry;
            }
        }
        if (matched == null) throw new IOException("ROM identity not found");
        result.put("rom", identity).put("name", matched.name);
        app.stopLoop();
        // The run plays a fresh RomEntry on the same file with zeroed counters and an identity
        // built from the request id, so it does not share identity with the library entry.
        RomEntry entry = new RomEntry(matched.name, matched.path, RomType.GAME_BOY, 0L,
                0L, 0L, null, -1, null, false);
        entry.identity = "gb-compat-" + request;
        app.activeEntry = entry;
        app.activePlayStartedAt = 0;
        app.playTick = 0;
        // Tells stop() that the active game belongs to the probe and must be torn down with it.
        app.gbCompatibilityIsolated = true;
        app.loadGameBoyRom(entry, null);
        // Clamped to 15..180 seconds: no extra gives 45, 5 becomes 15, 300 becomes 180.
        duration = Math.max(15, Math.min(180, intent.getIntExtra("nelkano.gbCompatSeconds", 45)));
        // The hex digest selects the gameplay profile; only a ROM whose digest equals
        // GbGameplayCertificate.ROM can report confirmed gameplay.
        romSha = sha256(new File(matched.path));
        result.put("rom", identity).put("name", matched.name).put("sha256", romSha)
                .put("status", "running").put("seconds", duration)
                .put("route", "generic-start-a-v1");
        activityFps = introFps = 0.0;
        activitySamples = introSamples = previousHash = changes = nonUniform = ticks = 0;
        hasHash = false;
        started = SystemClock.uptimeMillis();
        running = true;
        write();
        // The first tick comes 500 ms after launch and each tick reschedules the next, so roughly
        // two ticks run per second.
        handler.postDelayed(this::tick, 500);
    }

    /**
     * Aborts if focus, screen, loop or token is lost; otherwise scripts input, records frame and
     * fps statistics, then starts verification, ends the run at duration, or schedules the next
     * tick.
     */
    private void tick() {
        if (!running) return;
        try {
            PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (!app.hasWindowFocus() || power == null || !power.isInteractive()
                    || !app.alive || !app.running || !token.equals(Settings.Global.getString(
                            app.getContentResolver(), TOKEN_SETTING))) {
                finish("interrupted", "foreground, execution or authorization lost");
                return;
            }
            double elapsed = (SystemClock.uptimeMillis() - started) / 1000.0;
            synchronized (app.coreLock) {
                app.gameBoy.copyFrameBufferTo(pixels);
                // Releasing the previous tick's button first makes each press last about one tick.
                // Example: ticks 8 and 16 press START, other even ticks in the middle window press
                // A, and in the closing window even ticks with ticks % 4 == 0 press RIGHT and
                // ticks % 4 == 2 press LEFT.
                if (held != null) app.gameBoy.releaseButton(held);
                held = null;
                // After a 4 s intro, tap A on even ticks and START on ticks 8 and 16; between
                // 8 s and 2 s before the end, alternate RIGHT and LEFT on even ticks.
                if (elapsed >= 4 && elapsed < duration - 8) {
                    held = ticks == 8 || ticks == 16 ? Button.START
                            : (ticks & 1) == 0 ? Button.A : null;
                } else if (elapsed >= duration - 8 && elapsed < duration - 2 && (ticks & 1) == 0) {
                    held = ((ticks / 2) & 1) == 0 ? Button.RIGHT : Button.LEFT;
                }
                if (held != null) app.gameBoy.pressButton(held);
            }
            // Only the hash is kept, so the first tick sets the baseline and cannot count as a
            // change.
            int hash = Arrays.hashCode(pixels);
            if (hasHash && previousHash != hash) changes++;
            previousHash = hash;
            hasHash = true;
            // Stops at the first pixel that differs from pixel 0, adding at most one per tick.
            for (int pixel : pixels) if (pixel != pixels[0]) {
                nonUniform++;
                break;
            }
            double frameRate = app.drawnFrameFps;
            boolean gameplayScene = GbGameplayCertificate.scene(romSha, pixels);
            // Any non-gameplay frame clears the streak and the partial gameplay fps sum, so the
            // final average covers only the last unbroken streak.
            sceneSamples = gameplayScene ? sceneSamples + 1 : 0;
            if (!gameplayScene) {
                gameplaySamples = 0;
                gameplayFps = 0.0;
            }
            // Sample gameplay fps only after three consecutive gameplay scene frames.
            if (sceneSamples >= 3 && (ticks & 1) == 0 && Double.isFinite(frameRate) && frameRate > 0) {
                gameplayFps += frameRate;
                gameplaySamples++;
            }
            // On even ticks a finite, non-negative fps goes into the intro average during the
            // first 4 s and into the activity average afterwards.
            if ((ticks & 1) == 0 && Double.isFinite(frameRate) && frameRate >= 0) {
                if (elapsed < 4) {
                    introFps += frameRate;
                    introSamples++;
                } else {
                    activityFps += frameRate;
                    activitySamples++;
                }
            }
            ticks++;
            // Example: in a streak of eight HUD ticks, fps sampling begins on the streak's third
            // tick, so three even-tick samples are in by the eighth if fps stays positive; the run
            // then stops early for verification instead of waiting out duration.
            if (sceneSamples >= 8 && gameplaySamples >= 3) {
                verifyGameplay();
            } else if (elapsed >= duration) {
                finish("done", "");
            } else {
                handler.postDelayed(this::tick, 500);
            }
        } catch (Exception error) {
            finish("error", error.toString());
        }
    }

    /**
     * Snapshots the core under coreLock, stops the emulator loop, and replays the snapshot on a
     * separate thread; the outcome is posted back to the main-looper handler.
     */
    private void verifyGameplay() throws Exception {
        byte[] state;
        synchronized (app.coreLock) {
            // Snapshot the running core for the offline replay.
            state = app.gameBoy.saveState();
        }
        final String probeRequest = request;
        final String probeRom = romSha;
        app.stopLoop();
        new Thread(() -> {
            GbGameplayCertificate.Evidence verified = null;
            String failure = "";
            try {
                verified = GbGameplayCertificate.verify(probeRom, state);
            } catch (Exception error) {
                failure = error.toString();
            }
            final GbGameplayCertificate.Evidence evidence = verified;
            final String error = failure;
            handler.post(() -> {
                // Drops the outcome if stop() ran or a newer request replaced this one during the
                // replay, then re-checks focus, screen and token before accepting it.
                if (!running || !probeRequest.equals(request)) return;
                PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                if (!app.hasWindowFocus() || power == null || !power.isInteractive()
                        || !token.equals(Settings.Global.getString(app.getContentResolver(), TOKEN_SETTING))) {
                    finish("interrupted", "foreground or authorization lost during gameplay verification");
                    return;
                }
                certificate = evidence;
                // A verify exception leaves certificate null and its text becomes the error while
                // status stays done, so finish reports gameplayConfirmed false.
                finish("done", error);
            });
        }, "gb-gameplay-certificate").start();
    }

    /**
     * Gameplay is confirmed only for a done run with a confirmed certificate and the same scene
     * and fps counts that triggered verification. Averages become JSON null when they have no
     * samples, which avoids dividing by zero.
     */
    private void finish(String status, String error) {
        try {
            // No result exists before the first accepted command.
            if (result == null) return;
            boolean gameplay = "done".equals(status) && certificate != null && certificate.confirmed()
                    && sceneSamples >= 8 && gameplaySamples >= 3;
            result.put("status", status).put("error", error)
                    .put("nonUniformSamples", nonUniform)
                    .put("elapsedSeconds", started == 0 ? 0 : (SystemClock.uptimeMillis() - started) / 1000.0)
                    .put("changedSamples", changes).put("gameplayConfirmed", gameplay)
                    .put("gameplayProfile", GbGameplayCertificate.profile(romSha))
                    .put("sceneSamples", sceneSamples).put("gameplayFpsSamples", gameplaySamples)
                    .put("gameplayFps", gameplay ? gameplayFps / gameplaySamples : JSONObject.NULL)
                    .put("introFps", introSamples == 0 ? JSONObject.NULL : introFps / introSamples)
                    .put("activityFps",
                            activitySamples == 0 ? JSONObject.NULL : activityFps / activitySamples);
            if (certificate != null) {
                result.put("certificate", new JSONObject()
                        .put("scenePreserved", certificate.scenePreserved)
                        .put("frames", GbGameplayCertificate.FRAMES)
                        .put("neutralRepeatDiff", certificate.neutralRepeatDiff)
                        .put("leftDiff", certificate.leftDiff)
                        .put("rightDiff", certificate.rightDiff)
                        .put("leftRightDiff", certificate.leftRightDiff));
            }
            // stop() runs before write(), so the session is torn down even if writing fails; the
            // catch calls it again for failures while building the JSON.
            stop();
            write();
        } catch (Exception failure) {
            Log.e("NelkanoGbCompat", "result failed", failure);
            stop();
        }
    }

    /**
     * Ends a running probe with status interrupted; does nothing when no run is active.
     */
    void interrupted() {
        if (running) finish("interrupted", "activity paused");
    }

    /**
     * Removes every pending tick or post on this handler, including a queued verification outcome,
     * then clears run state; the emulator loop and active entry are reset only when the probe owns
     * them.
     */
    void stop() {
        handler.removeCallbacksAndMessages(null);
        running = false;
        held = null;
        if (app.gbCompatibilityIsolated) {
            app.stopLoop();
            app.activeEntry = null;
            app.gbCompatibilityIsolated = false;
        }
    }

    /**
     * AtomicFile writes a side file and swaps it in on finishWrite, so readers of response.json
     * see either the old or the new JSON; on error failWrite discards the partial write and the
     * exception propagates.
     */
    private void write() throws Exception {
        AtomicFile output = new AtomicFile(new File(app.getExternalFilesDir("gb-compat"), "response.json"));
        FileOutputStream stream = output.startWrite();
        try {
            stream.write(result.toString().getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (Exception error) {
            output.failWrite(stream);
            throw error;
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters, the
     * same form as GbGameplayCertificate.ROM.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) >= 0) digest.update(buffer, 0, count);
        }
        StringBuilder value = new StringBuilder();
        for (byte b : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }
}
