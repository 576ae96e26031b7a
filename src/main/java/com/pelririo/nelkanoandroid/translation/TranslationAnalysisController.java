/*
 * Analyzes a game file on a background thread behind a cancelable progress dialog, then opens the
 * resulting translation project in LocalTranslationController. open starts the work, cancel and
 * onDestroy stop it through a shared cancelled flag and an interrupt, and a main-thread callback
 * clears the busy state and either shows an error or opens the project. Finished analyses are
 * remembered in shared preferences under a key built from the file's path, size and modification
 * time, so reopening an unchanged file skips the analysis.
 */
package com.pelririo.nelkanoandroid.translation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.project.TranslationProjectService;
import com.pelririo.nelkanoandroid.NelkanoModal;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows a progress dialog while a game is analyzed on a worker thread, then hands the
 * project to LocalTranslationController. Only one analysis runs at a time, and it ends with the
 * activity.
 */
public final class TranslationAnalysisController implements DefaultLifecycleObserver {
    /**
     * Picks the English or Spanish form of a user-facing message.
     */
    public interface Strings { String text(String en, String es); }

    public interface Publisher {
        void publish(File originalGame, File builtRom, String newName, String sha) throws IOException;
    }

    private final ComponentActivity activity;
    private final Strings strings;
    private final Publisher publisher;
    /**
     * Set by cancel and read by the worker's monitor; open resets it, so each run starts
     * uncancelled.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Thread worker;
    private NelkanoModal dialog;
    private LocalTranslationController localTranslation;
    /**
     * Volatile because the worker thread reads it through cancelledSnapshot.
     */
    private volatile boolean destroyed;
    /**
     * Only touched on the main thread, in open and in the worker's completion callback, so it
     * needs no synchronization.
     */
    private boolean busy;

    public TranslationAnalysisController(
            ComponentActivity activity, Strings strings, Publisher publisher) {
        this.activity = activity;
        this.strings = strings;
        this.publisher = publisher;
        activity.getLifecycle().addObserver(this);
    }

    public void open(File originalGame, String title) {
        // A second open while a run is in progress is ignored. Cancelling dismisses the dialog,
        // but busy stays true until the worker's callback runs.
        if (destroyed || busy) return;
        if (activity.getCurrentFocus() != null) {
            InputMethodManager ime = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (ime != null) ime.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        busy = true;
        cancelled.set(false);
        // Identifies the file version so a finished analysis can be reused.
        String key = originalGame.getAbsolutePath() + '|' + originalGame.length() + '|' + originalGame.lastModified();
        // Closes any earlier dialog, such as a previous error message, before replacing the
        // reference.
        dismiss();
        TextView progress = NelkanoModal.label(activity, strings.text("Analyzing texts…", "Analizando textos…"));
        dialog = new NelkanoModal.Builder(activity).setTitle(title).setView(progress)
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancel())
                .setOnCancelListener(d -> cancel()).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Any exception, including one from cancellation, is kept in failure and handed to the
        // main thread instead of escaping the worker.
        worker = new Thread(() -> {
            File projectDirectory = null;
            Exception failure = null;
            try {
                TaskMonitor monitor = new TaskMonitor() {
                    @Override public boolean cancelled() {
                        // Cancellation and activity destruction both stop the analysis through
                        // this monitor.
                        return cancelledSnapshot();
                    }
                };
                monitor.check();
                File storage = activity.getExternalFilesDir("translation-projects");
                if (storage == null) throw new IOException("Project storage unavailable");
                SharedPreferences preferences = activity.getSharedPreferences(
                        "translation-projects", Context.MODE_PRIVATE);
                // With no stored entry the default empty string fails the pattern check below, so
                // the game is analyzed.
                String id = preferences.getString(key, "");
                // A stored id is reused only if it is 36 lowercase hex digits and hyphens, so it
                // cannot name a path outside storage, and its analysis.json still exists.
                // Otherwise the game is analyzed again.
                if (id.matches("[a-f0-9-]{36}")
                        && new File(new File(storage, id), "analysis.json").isFile()) {
                    projectDirectory = new File(storage, id);
                }
                if (projectDirectory == null) {
                    projectDirectory = new TranslationProjectService(
                            TranslationAnalyzer.standard()).prepare(
                                    originalGame, storage, monitor).directory;
                    // Records the new directory name so a later open of the same unchanged file,
                    // for example key "/g/a.rom|4096|1000", reuses it.
                    preferences.edit().putString(key, projectDirectory.getName()).apply();
                }
            } catch (Exception analysisFailure) {
                failure = analysisFailure;
            }
            final Exception analysisFailure = failure;
            final File readyProject = projectDirectory;
            activity.runOnUiThread(() -> {
                busy = false;
                worker = null;
                dismiss();
                // After a cancel or destroy the result is dropped without any message, even when
                // the analysis failed.
                if (destroyed || cancelledSnapshot()) return;
                if (analysisFailure != null) {
                    Log.w("TranslationAnalysis", "Analysis failed", analysisFailure);
                    dialog = new NelkanoModal.Builder(activity).setMessage(strings.text(
                            "Could not finish the analysis. Check available storage and try again.",
                            "No se pudo terminar el análisis. Comprueba el espacio disponible y vuelve a intentarlo."))
                            .setPositiveButton(android.R.string.ok, null).create();
                    dialog.show();
                    return;
                }
                // Created on first success and reused by later analyses from this controller.
                if (localTranslation == null) localTranslation = new LocalTranslationController(
                        activity, strings, publisher);
                localTranslation.open(readyProject, title, originalGame);
            });
        }, "translation-analysis");
        worker.start();
    }

    /**
     * Sets the flag first so the monitor sees it. The interrupt then wakes any waits or I/O in the
     * worker that respond to interruption.
     */
    private void cancel() {
        cancelled.set(true);
        Thread current = worker;
        if (current != null) current.interrupt();
    }

    private void dismiss() {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    private boolean cancelledSnapshot() {
        return cancelled.get() || destroyed;
    }

    /**
     * Marks destruction before cancelling, so the pending main-thread callback discards the result
     * and shows no dialog on the dead activity.
     */
    @Override public void onDestroy(@NonNull LifecycleOwner owner) {
        destroyed = true;
        cancel();
        dismiss();
        owner.getLifecycle().removeObserver(this);
    }
}
