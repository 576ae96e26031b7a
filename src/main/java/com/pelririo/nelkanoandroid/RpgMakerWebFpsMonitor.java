/*
 * Counts the frames a WebView page draws and reports a frames-per-second figure about once a
 * second. start and stop set whether sampling is wanted, and refresh re-checks the enabled
 * condition; each funnels into update on the main thread. update starts or ends a chain of sample
 * calls. Each sample runs a script that reads and resets a counter kept in the page, then posts
 * itself again.
 */
package com.pelririo.nelkanoandroid;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;

/**
 * Measures the frames an MV/MZ game draws in its WebView: a requestAnimationFrame counter is
 * installed in the page and read once a second, while {@code enabled} says the meter is shown.
 * Each reading reports frames per second to {@code onFps} on the main thread.
 */
final class RpgMakerWebFpsMonitor {
    private static final long INTERVAL_MS = 1000L;
    /**
     * The first run installs the animation-frame counter and answers an empty string. Each later
     * run answers the frames and milliseconds since the previous reading, then resets both.
     */
    private static final String SAMPLE_SCRIPT = "(function(){var m=window.__nelkanoFps;"
            + "var now=performance.now();"
            + "if(!m||!m.active){m=window.__nelkanoFps={frames:0,last:now,active:true};"
            + "var tick=function(){if(!m.active||window.__nelkanoFps!==m)return;"
            + "m.frames++;requestAnimationFrame(tick);};requestAnimationFrame(tick);return '';}"
            + "var r=m.frames+','+(now-m.last);m.frames=0;m.last=now;return r;})()";
    /**
     * Clearing active makes the page's tick stop requesting further frames.
     */
    private static final String STOP_SCRIPT =
            "if(window.__nelkanoFps){window.__nelkanoFps.active=false;}";

    private final WebView webView;
    private final BooleanSupplier enabled;
    private final DoubleConsumer onFps;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sample = this::sample;
    /**
     * Both flags are read and written only on the main thread, through runOnMain. started is what
     * the caller asked for; polling is whether a sample chain is running.
     */
    private boolean started;
    private boolean polling;

    RpgMakerWebFpsMonitor(WebView webView, BooleanSupplier enabled, DoubleConsumer onFps) {
        this.webView = webView;
        this.enabled = enabled;
        this.onFps = onFps;
    }

    void start() {
        runOnMain(() -> {
            started = true;
            update();
        });
    }

    void stop() {
        runOnMain(() -> {
            started = false;
            update();
        });
    }

    /** Starts or stops the sampling after the enabled condition may have changed. */
    void refresh() {
        runOnMain(this::update);
    }

    private void update() {
        boolean shouldPoll = started && enabled.getAsBoolean();
        if (shouldPoll == polling) {
            return;
        }
        polling = shouldPoll;
        // Drops any queued sample, so that a restart never runs two chains at once.
        handler.removeCallbacks(sample);
        if (shouldPoll) {
            sample();
        } else {
            webView.evaluateJavascript(STOP_SCRIPT, null);
        }
    }

    private void sample() {
        if (!polling) {
            return;
        }
        // The condition may turn false without a refresh call; this ends the chain and stops the
        // page counter.
        if (!enabled.getAsBoolean()) {
            update();
            return;
        }
        webView.evaluateJavascript(SAMPLE_SCRIPT, value -> {
            // The answer can arrive after polling has been turned off, and is then ignored.
            if (!polling) {
                return;
            }
            double fps = parseFps(value);
            if (!Double.isNaN(fps)) {
                onFps.accept(fps);
            }
        });
        handler.postDelayed(sample, INTERVAL_MS);
    }

    /** The script answers a JSON string "frames,elapsedMs"; anything else gives NaN. */
    static double parseFps(String value) {
        if (value == null) {
            return Double.NaN;
        }
        String raw = value.trim();
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            raw = raw.substring(1, raw.length() - 1);
        }
        int comma = raw.indexOf(',');
        // The empty first reading has no comma and gives NaN, so nothing is reported.
        if (comma <= 0) {
            return Double.NaN;
        }
        try {
            double frames = Double.parseDouble(raw.substring(0, comma));
            double elapsed = Double.parseDouble(raw.substring(comma + 1));
            // For example, "\"30,500\"" gives 30 * 1000 / 500 = 60.
            return elapsed <= 0 ? Double.NaN : frames * 1000.0 / elapsed;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }
}
