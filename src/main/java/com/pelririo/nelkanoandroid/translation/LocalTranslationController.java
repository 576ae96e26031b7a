/*
 * Runs the dialog flow for translating a game project on the device: it analyzes the project's
 * texts, picks a source and target language, translates them into a draft database with either
 * on-device ML Kit or OpenAI, and can build and publish a patched copy of the game from that
 * draft. Each long step calls begin() to show a progress dialog with a Pause button, then starts a
 * worker thread. That thread hands its outcome back to the UI thread through finish() or its own
 * runOnUiThread block, which clears busy and worker and chooses the next dialog. The catalog,
 * language pair, provider and draft counters are written by workers and read on the UI thread. The
 * busy flag stops a second worker from starting, and paused and destroyed tell running work to
 * stop through the TaskMonitor. Per-project choices are kept in the "translation-local"
 * preferences, and started/finished flags for each attempt in "translation-attempts".
 */
package com.pelririo.nelkanoandroid.translation;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pelririo.nelkano.translation.BankTranslationQuality;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.android.AnalysisCatalog;
import com.pelririo.nelkano.translation.android.AndroidTranslationBuilder;
import com.pelririo.nelkano.translation.android.DraftDatabase;
import com.pelririo.nelkano.translation.android.MlKitTranslationProvider;
import com.pelririo.nelkano.translation.api.OpenAiCredentials;
import com.pelririo.nelkano.translation.api.OpenAiTranslationException;
import com.pelririo.nelkano.translation.api.OpenAiTranslationProvider;
import com.pelririo.nelkano.translation.draft.AutomaticTranslationPlan;
import com.pelririo.nelkano.translation.draft.DraftEntry;
import com.pelririo.nelkano.translation.draft.DraftTranslationJob;
import com.pelririo.nelkano.translation.draft.TranslationProvider;
import com.pelririo.nelkano.translation.systems.TranslationSystems;
import com.pelririo.nelkanoandroid.NelkanoModal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the local translation dialogs and the lifecycle of the editable translation draft.
 */
public final class LocalTranslationController implements DefaultLifecycleObserver {
    private final ComponentActivity activity;
    /**
     * Source of every user-visible string; localize() passes it both the English and the Spanish
     * text.
     */
    private final TranslationAnalysisController.Strings strings;
    /**
     * Receives the built game file in buildGame() after a successful build.
     */
    private final TranslationAnalysisController.Publisher publisher;
    /**
     * Registered in the constructor and unregistered in onDestroy; its result is delivered to
     * exportResult.
     */
    private final ActivityResultLauncher<String> export;
    
    /**
     * directory is the project folder; its name prefixes every preference key and attempt key, and
     * it is passed to each DraftDatabase. originalGame is only handed to the publisher.
     */
    private File originalGame, directory;
    private String gameName;
    /**
     * Volatile because worker threads read it through the monitor's cancelled() while the UI
     * thread sets it in onDestroy.
     */
    private volatile boolean destroyed;
    /**
     * busy is set by begin() or deleteTranslation() and cleared on the UI thread when the worker
     * ends. building is true only during buildGame, so progress updates show the build message
     * whatever stage is reported.
     */
    private boolean busy, building;
    /**
     * Null until the worker started by open() has read the project; show() treats null as
     * unavailable.
     */
    private AnalysisCatalog catalog;
    /**
     * eligible counts writable entries that DraftTranslationJob accepts for the current pair;
     * completed is eligible minus the pending count from the draft database.
     */
    private int eligible, completed;
    /**
     * hasDraft, incomplete and partial are recomputed together by refreshSummary and reset by
     * selectTarget.
     */
    private boolean hasDraft;
    private boolean incomplete;
    private boolean partial;
    /**
     * Shared with workers through the monitor; set by pause() and reset when a new operation
     * begins, so an earlier pause does not cancel new work.
     */
    private final AtomicBoolean paused = new AtomicBoolean();

    /**
     * The one modal currently shown; dismiss() closes it before another is assigned.
     */
    private NelkanoModal dialog;
    /**
     * The running background thread, kept so pause() can interrupt it.
     */
    private Thread worker;
    /**
     * Label inside the dialog from the latest begin(); the monitor rewrites its text.
     */
    private TextView progress;

    /**
     * "und" means no usable source language was found, and show() then reports the game as
     * unavailable.
     */
    private String source = "und", target = "es";
    /**
     * Only two provider ids are ever assigned: the ML Kit one and the OpenAI one.
     */
    private String providerId = "google-mlkit-17.0.3-local-v1";

    private boolean usesOpenAi() {
        return "openai-gpt-6-astra-review-v2".equals(providerId);
    }

    private String providerName() {
        return usesOpenAi() ? "OpenAI · gpt-6-astra" : "Google Translate";
    }

    /**
     * For a project folder "proj" translated from "ja" to "es", the key is "proj:ja:es:" followed
     * by the provider id. Flags are therefore kept apart for each language pair and provider, and
     * changing any of those fields changes which flags are read.
     */
    private String attemptKey() {
        return directory.getName() + ':' + source + ':' + target + ':' + providerId;
    }

    private SharedPreferences attempts() {
        return activity.getSharedPreferences("translation-attempts", ComponentActivity.MODE_PRIVATE);
    }

    /**
     * Both flags are written with commit(), which blocks until written, and started is set true
     * each time. A failed commit throws, which aborts the worker. Calling this with false before a
     * run and true only after it ends leaves an interrupted run marked unfinished.
     */
    private void markAttempt(boolean finished) throws IOException {
        if (!attempts().edit()
                .putBoolean(attemptKey() + ":started", true)
                .putBoolean(attemptKey() + ":finished", finished)
                .commit()) throw new IOException("Cannot save translation state");
    }

    public LocalTranslationController(ComponentActivity activity, TranslationAnalysisController.Strings strings,
                                      TranslationAnalysisController.Publisher publisher) {
        this.activity = activity;
        this.strings = strings;
        this.publisher = publisher;
        // CreateDocument asks the user for a JSON destination; exportResult receives null when the
        // picker is cancelled.
        export = activity.getActivityResultRegistry().register("translation-local-export",
                new ActivityResultContracts.CreateDocument("application/json"), this::exportResult);
        activity.getLifecycle().addObserver(this);
    }

    /**
     * Entry point, called on the UI thread; ignored while another operation runs or after
     * destruction. It resets the per-project state and loads the catalog on a worker.
     */
    public void open(File directory, String gameName, File originalGame) {
        if (busy || destroyed) return;
        this.originalGame = originalGame;
        this.directory = directory;
        this.gameName = gameName;
        catalog = null;
        String stored = activity.getSharedPreferences("translation-local", ComponentActivity.MODE_PRIVATE)
                .getString(directory.getName() + ":provider", "google-mlkit-17.0.3-local-v1");
        // Normalizes the stored value: anything starting with "openai-" maps to the OpenAI id, and
        // anything else, including a missing value, maps to ML Kit.
        providerId = stored != null && stored.startsWith("openai-")
                ? "openai-gpt-6-astra-review-v2" : "google-mlkit-17.0.3-local-v1";
        eligible = completed = 0;
        begin(localize("Analyzing texts…", "Analizando textos…"));
        worker = new Thread(() -> {
            Exception failure = null;
            try {
                // readProject gets a monitor, so Pause or destruction can stop the analysis
                // part-way.
                catalog = AnalysisCatalog.readProject(directory, monitor());
                // The saved target, or "es" by default, is only a preference;
                // AutomaticTranslationPlan decides the final pair.
                selectTarget(activity.getSharedPreferences("translation-local", ComponentActivity.MODE_PRIVATE)
                        .getString(directory.getName() + ":target", "es"));
            } catch (Exception e) { failure = e; }
            // finish with translating=false opens the main dialog on success or an analysis error
            // message on failure.
            finish(failure, false);
        }, "translation-project-open");
        worker.start();
    }

    /**
     * Chooses source and target from the writable entries and the ML Kit language list, then
     * clears all draft state. When the plan is not available, the counters stay zero and no
     * database is opened.
     */
    private void selectTarget(String configured) throws IOException {
        AutomaticTranslationPlan plan = AutomaticTranslationPlan.select(catalog.writableEntries,
                MlKitTranslationProvider.languages(), configured);
        source = plan.source;
        target = plan.target;
        completed = eligible = 0;
        incomplete = partial = hasDraft = false;
        if (plan.available()) refreshSummary();
    }

    /**
     * Opens a new database keyed by the catalog's source hash, the language pair and the provider;
     * each caller closes it with try-with-resources.
     */
    private DraftDatabase database() {
        return new DraftDatabase(directory, catalog.sourceSha, source, target, providerId);
    }

    /**
     * Derives all draft state for the current pair and provider. For example, with 120 eligible
     * texts and 20 pending, completed is 100. A draft exists when this attempt was ever started or
     * something is completed. It is incomplete when texts are still pending or the finished flag
     * was never set. So a run paused with 0 pending still counts as incomplete.
     */
    private void refreshSummary() throws IOException {
        eligible = 0;
        for (DraftEntry entry : catalog.writableEntries)
            if (DraftTranslationJob.eligible(entry, source, target)) eligible++;
        try (DraftDatabase database = database()) {
            // Templates are upgraded on every refresh, before pending texts are counted.
            database.upgradeTemplates(catalog.entries);
            int pending = DraftTranslationJob.pendingCount(catalog.writableEntries, source, target,
                    database, TaskMonitor.NONE);
            completed = eligible - pending;
            boolean draftExists = attempts().getBoolean(attemptKey() + ":started", false)
                    || completed > 0;
            // hasDraft is also true when the database holds rows even though no attempt flag
            // exists for this key.
            hasDraft = draftExists || database.count() > 0;
            incomplete = draftExists && (pending > 0
                    || !attempts().getBoolean(attemptKey() + ":finished", false));
            // partial is reported by the database from the writable entries, separately from the
            // pending count.
            partial = database.hasUntranslated(catalog.writableEntries);
        }
    }

    /**
     * Main dialog. It is shown as unavailable when there is no catalog, no source language, or
     * nothing eligible, unless the game is already in the target language. In that case it still
     * opens with the "already in" summary and export. An incomplete draft is sent to the
     * incomplete dialog instead.
     */
    private void show() {
        if (destroyed) return;
        if (catalog == null || source.equals("und") || (eligible == 0 && !source.equals(target))) {
            unavailable();
            return;
        }
        if (incomplete) {
            showIncomplete();
            return;
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = label(gameName);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(title);
        content.addView(label(textSummary()));
        if (hasDraft) content.addView(label(providerName()));

        TextView targetLabel = label(localize("Translate to", "Traducir a"));
        content.addView(targetLabel);
        // Codes are sorted by their display name in the interface language, and names is built in
        // the same order, so a spinner position maps straight back to a code.
        List<String> codes = new ArrayList<>(MlKitTranslationProvider.languages());
        codes.sort(Comparator.comparing(LocalTranslationController.this::languageName));
        List<String> names = new ArrayList<>();
        for (String code : codes) names.add(languageName(code));
        Spinner targetSelector = new Spinner(activity, Spinner.MODE_DROPDOWN);
        targetSelector.setId(View.generateViewId());
        targetLabel.setLabelFor(targetSelector.getId());
        NelkanoModal.styleSelector(targetSelector, names);
        targetSelector.setSelection(codes.indexOf(target));
        content.addView(targetSelector);
        // A Spinner reports its initial selection once it is laid out; because that selection
        // equals target, the equality check turns it into a no-op.
        targetSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = codes.get(position);
                if (selected.equals(target) || busy || destroyed) return;
                begin(localize("Preparing…", "Preparando…"));
                // Recomputes the plan for the chosen language on a worker, then stores the target
                // that selectTarget settled on rather than the raw selection.
                worker = new Thread(() -> {
                    Exception failure = null;
                    try {
                        selectTarget(selected);
                        activity.getSharedPreferences("translation-local",
                                ComponentActivity.MODE_PRIVATE)
                                .edit()
                                .putString(directory.getName() + ":target", target)
                                .apply();
                    } catch (Exception e) { failure = e; }
                    finish(failure, false);
                }, "translation-target");
                worker.start();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        TextView googleButton = NelkanoModal.button(activity, localize("Translate with Google", "Traducir con Google"), true);
        googleButton.setOnClickListener(v -> selectProvider("google-mlkit-17.0.3-local-v1"));
        // Translating is pointless when the game is already in the target language, so the button
        // is disabled and dimmed to 45% opacity.
        googleButton.setEnabled(!source.equals(target));
        googleButton.setAlpha(googleButton.isEnabled() ? 1f : 0.45f);
        content.addView(googleButton);

        content.addView(aiButton());

        if (hasDraft && !incomplete) {
            // An OpenAI draft with untranslated texts offers a retry instead of a build, matching
            // buildGame, which refuses that case.
            if (usesOpenAi() && partial) {
                button(content, localize("Retry pending review", "Reintentar revisión pendiente"), this::retryAiReview);
            } else {
                button(content, localize("Create patch and add game", "Crear parche y añadir juego"), this::buildGame);
            }
        }
        content.addView(exportButton());

        if (hasDraft) content.addView(deleteButton());

        dismiss();
        dialog = new NelkanoModal.Builder(activity)
                .setTitle(localize("Translation", "Traducción"))
                .setView(content)
                .setNegativeButton(localize("Close", "Cerrar"), null)
                .create();
        dialog.show();
    }

    /**
     * Dead-end dialog; exporting is still offered whenever the catalog has any entries.
     */
    private void unavailable() {
        dismiss();
        NelkanoModal.Builder builder = new NelkanoModal.Builder(activity)
                .setMessage(localize("Nelkano cannot translate this game currently", "Nelkano no puede traducir este juego actualmente"))
                .setPositiveButton(android.R.string.ok, null);
        if (catalog != null && !catalog.entries.isEmpty()) builder.setView(exportButton());
        dialog = builder.create();
        dialog.show();
    }

    /**
     * With 100 of 120 done this gives "100 of 120 texts processed"; with none done it gives "120
     * texts to translate". Numbers use the grouping rules of the interface language.
     */
    private String textSummary() {
        if (!source.equals("und") && source.equals(target)) {
            return localize("This game is already in ", "Este juego ya está en ") + languageName(source) + '.';
        }
        NumberFormat format = NumberFormat.getIntegerInstance(
                new Locale(localize("en", "es")));
        if (completed > 0) {
            return format.format(completed) + localize(" of ", " de ")
                    + format.format(eligible) + localize(" texts processed", " textos procesados");
        }
        return format.format(eligible) + localize(" texts to translate", " textos por traducir");
    }

    private void launchExport() {
        if (busy || destroyed || catalog == null) return;
        // Suggests a file name such as "translation-draft-ja-es.json" for the current pair.
        export.launch("translation-draft-" + source + "-" + target + ".json");
    }

    private TextView exportButton() {
        TextView button = NelkanoModal.button(activity, localize("Export texts", "Exportar textos"), false);
        button.setOnClickListener(view -> launchExport());
        return button;
    }

    /**
     * Extra actions under the incomplete and result dialogs: switch to the other provider, export,
     * or delete the draft.
     */
    private View incompleteActions() {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        if (usesOpenAi()) {
            TextView google = NelkanoModal.button(activity,
                    localize("Translate with Google", "Traducir con Google"), false);
            google.setOnClickListener(view -> selectProvider("google-mlkit-17.0.3-local-v1"));
            container.addView(google);
        } else {
            container.addView(aiButton());
        }
        container.addView(exportButton());
        container.addView(deleteButton());
        return container;
    }

    /**
     * Unlike the Google button, this one first shows a notice, because AI translation needs a
     * configured key and is charged to the user's API account.
     */
    private TextView aiButton() {
        TextView button = NelkanoModal.button(activity, localize("Translate with AI", "Traducir con IA"), false);
        button.setEnabled(!source.equals(target));
        button.setAlpha(button.isEnabled() ? 1f : 0.45f);
        button.setOnClickListener(view -> showAiNotice());
        return button;
    }

    /**
     * Checks for a stored API key each time. Cancel, or OK without a key, returns to the main
     * dialog; with a key, Translate switches the provider.
     */
    private void showAiNotice() {
        if (busy || destroyed) return;
        boolean configured = new OpenAiCredentials(activity).isConfigured();
        String message = configured
                ? localize("GPT-6 Astra will translate, review and adjust the game texts. This uses more API credit than the previous mini model. OpenAI charges your API account separately from ChatGPT.", "GPT-6 Astra traducirá, revisará y ajustará los textos del juego. Consume más saldo API que el modelo mini anterior. OpenAI lo cobra en tu cuenta API, aparte de ChatGPT.")
                : localize("To translate with AI, enter an API key in Settings → Translation.", "Para traducir con IA, introduce una clave API en Ajustes → Traducción.");
        dismiss();
        NelkanoModal.Builder builder = new NelkanoModal.Builder(activity)
                .setTitle(localize("Translate with AI", "Traducir con IA"))
                .setMessage(message)
                .setOnCancelListener(dialog -> show());
        if (configured) {
            builder.setPositiveButton(localize("Translate", "Traducir"),
                            (dialog, which) -> selectProvider("openai-gpt-6-astra-review-v2"))
                    .setNegativeButton(localize("Cancel", "Cancelar"), (dialog, which) -> show());
        } else {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> show());
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * providerId is changed on the worker before refreshSummary, so the counters then describe
     * that provider's draft. On success, a pause returns to the main dialog, an incomplete draft
     * opens the incomplete dialog, and otherwise translation starts at once. A failure goes to
     * finish as a non-translating operation.
     */
    private void selectProvider(String id) {
        if (busy || destroyed) return;
        begin(localize("Preparing…", "Preparando…"));
        worker = new Thread(() -> {
            Exception failure = null;
            try {
                providerId = id;
                refreshSummary();
                activity.getSharedPreferences("translation-local",
                        ComponentActivity.MODE_PRIVATE).edit()
                        .putString(directory.getName() + ":provider", providerId).apply();
            } catch (Exception exception) { failure = exception; }
            if (failure != null) {
                finish(failure, false);
                return;
            }
            activity.runOnUiThread(() -> {
                busy = false;
                worker = null;
                if (destroyed) return;
                dismiss();
                if (paused.get()) show();
                else if (incomplete) showIncomplete();
                else start();
            });
        }, "translation-provider");
        worker.start();
    }

    /**
     * The name is given in the interface language, for example "es" shows as "Spanish" in English
     * and "español" in Spanish.
     */
    private String languageName(String code) {
        return new Locale(code)
                .getDisplayLanguage(new Locale(localize("en", "es")));
    }

    private void start() {
        start(false);
    }

    /**
     * Continue resumes the existing draft, while Start passes forceRestart so the database is
     * restarted before translating.
     */
    private void showIncomplete() {
        dismiss();
        dialog = new NelkanoModal.Builder(activity)
                .setTitle(localize("Translation incomplete", "Traducción incompleta"))
                .setMessage(gameName + '\n' + providerName() + "\n\n" + textSummary())
                .setView(incompleteActions())
                .setPositiveButton(localize("Continue", "Continuar"),
                        (dialog, which) -> start(false))
                .setNegativeButton(localize("Start", "Empezar"),
                        (dialog, which) -> start(true))
                .create();
        dialog.show();
    }

    private TextView deleteButton() {
        TextView button = NelkanoModal.button(activity,
                localize("Delete translation", "Eliminar traducción"), false);
        button.setOnClickListener(v -> deleteTranslation());
        return button;
    }

    /**
     * Sets busy itself instead of calling begin(), so this dialog has no Pause button and cannot
     * be cancelled. It removes the draft rows and both attempt flags, then refreshes so hasDraft
     * and the counters reflect the empty state.
     */
    private void deleteTranslation() {
        if (busy || destroyed || catalog == null) return;
        busy = true;
        paused.set(false);
        dismiss();
        dialog = new NelkanoModal.Builder(activity)
                .setMessage(localize("Deleting translation…", "Eliminando traducción…"))
                .setCancelable(false)
                .create();
        dialog.show();
        worker = new Thread(() -> {
            Exception failure = null;
            try {
                try (DraftDatabase database = database()) { database.deleteTranslation(); }
                if (!attempts().edit()
                        .remove(attemptKey() + ":started")
                        .remove(attemptKey() + ":finished")
                        .commit()) throw new IOException("Cannot clear translation state");
                // Clear a pending interrupt so the summary refresh is not cancelled.
                Thread.interrupted();
                refreshSummary();
            } catch (Exception exception) {
                failure = exception;
                Log.w("LocalTranslation", "Delete translation failed", failure);
            }
            Exception result = failure;
            activity.runOnUiThread(() -> {
                busy = false;
                worker = null;
                if (destroyed) return;
                dismiss();
                if (result == null) {
                    Toast.makeText(activity,
                            localize("Translation deleted", "Traducción eliminada"),
                            Toast.LENGTH_SHORT).show();
                    show();
                } else {
                    dialog = new NelkanoModal.Builder(activity)
                            .setMessage(localize("Could not delete the translation. Try again.",
                                    "No se pudo eliminar la traducción. Inténtalo de nuevo."))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> show())
                            .create();
                    dialog.show();
                }
            });
        }, "translation-delete");
        worker.start();
    }


    /**
     * Returns to the main dialog when nothing can be translated. When every text is done and a
     * rerun was not requested, it shows the result instead of starting work. The screen stays on
     * until finish clears the flag.
     */
    private void start(boolean forceRestart) {
        if (busy || destroyed) return;
        if (source.equals(target) || eligible == 0) {
            show();
            return;
        }
        if (!forceRestart && !incomplete && completed >= eligible) {
            showResult();
            return;
        }
        activity.getSharedPreferences("translation-local", ComponentActivity.MODE_PRIVATE).edit()
                .putString(directory.getName() + ":target", target).apply();
        begin(usesOpenAi()
                ? localize("Connecting to OpenAI…", "Conectando con OpenAI…")
                : localize("Preparing languages…\nWi-Fi is needed for the first download.",
                "Preparando idiomas…\nLa primera descarga necesita Wi-Fi."));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        worker = new Thread(() -> {
            Exception failure = null;
            try (DraftDatabase database = database()) {
                // Marked unfinished before any work, so a crash, pause or error part-way leaves
                // the draft reported as incomplete.
                markAttempt(false);
                if (forceRestart) database.restart();
                // The OpenAI provider also gets a quality check built from the standard
                // translation system chosen for the project's source.rom and the catalog entries;
                // ML Kit needs no extra input.
                TranslationProvider provider = usesOpenAi()
                    ? new OpenAiTranslationProvider(new OpenAiCredentials(activity), gameName, database,
                    new BankTranslationQuality(
                            TranslationSystems.standard()
                            .select(new File(directory, "source.rom"), monitor())
                            .quality(new File(directory, "source.rom"), catalog.sourceSha, monitor()),
                            catalog.entries))
                    : new MlKitTranslationProvider();
                // Closing the provider through try-with-resources releases it whether the job ends
                // normally or throws.
                try (provider) {
                    DraftTranslationJob.run(catalog.writableEntries, source, target, provider, database,
                            Integer.MAX_VALUE, monitor());
                    monitor().check();
                    // Reached only when the job and the monitor check both return without
                    // throwing, so only a full run sets finished.
                    markAttempt(true);
                }
            } catch (Exception exception) { failure = exception; }
            // Clear a pending interrupt so the summary refresh is not cancelled.
            Thread.interrupted();
            // The summary is refreshed even after a failure so the next dialog shows the saved
            // progress. Its own error is reported only when nothing failed before it.
            try { refreshSummary(); } catch (Exception summaryFailure) {
                if (failure == null) failure = summaryFailure;
            }
            finish(failure, true);
        }, "translation-local");
        worker.start();
    }

    /**
     * Pause and cancelling the dialog, for example with Back, both go to pause(). Touches outside
     * the dialog are ignored so the run is not stopped by accident.
     */
    private void begin(String label) {
        busy = true;
        paused.set(false);
        dismiss();
        progress = label(label);
        dialog = new NelkanoModal.Builder(activity)
                .setTitle(localize("Translation", "Traducción"))
                .setView(progress)
                .setNegativeButton(localize("Pause", "Pausar"), (dialog, which) -> pause())
                .setOnCancelListener(dialog -> pause())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Each call builds a new monitor, so the throttle timestamp belongs to that one operation.
     */
    private TaskMonitor monitor() {
        return new TaskMonitor() {
            long lastUpdate;
            @Override public boolean cancelled() { return paused.get() || destroyed; }
            @Override public void progress(String stage, long current, long total) {
                long now = SystemClock.elapsedRealtime();
                // At most one update every 250 ms, except the final one where current equals
                // total. Example: with updates at 1000 and 1100 ms, the second is dropped unless
                // it is the last.
                if (now - lastUpdate < 250 && current != total) return;
                lastUpdate = now;
                // Model download progress is not shown, so the label set by begin(), which
                // mentions Wi-Fi, stays visible.
                if (stage.equals("models")) return;
                String text;
                if (building) {
                    text = localize("Creating translated game…", "Creando juego traducido…");
                } else if (stage.equals("analyze")) {
                    text = localize("Analyzing game files… ", "Analizando archivos del juego… ") + current + " / " + total;
                } else if (stage.equals("review")) {
                    text = localize("Reviewing dialogue…", "Revisando diálogos…");
                } else if (stage.startsWith("repair-")) {
                    text = localize("Adjusting dialogue…", "Ajustando diálogos…");
                } else {
                    text = localize("Translating… ", "Traduciendo… ") + current + " / " + total;
                }
                activity.runOnUiThread(() -> {
                    // Skips late updates after the operation ended, was paused or the activity was
                    // destroyed, so an old worker cannot overwrite a newer dialog.
                    if (!destroyed && busy && !paused.get()) progress.setText(text);
                });
            }
        };
    }

    /**
     * Common end of most workers. Failures are not logged when paused, since pausing interrupts
     * the worker on purpose. After a pause: a translation opens the incomplete dialog, and other
     * work reopens the main dialog if a catalog exists. After a failure: an OpenAI translation
     * shows the error reasons, analysis shows a retry message, and an ML Kit translation opens the
     * incomplete dialog. On success the dialog follows the refreshed incomplete flag.
     */
    private void finish(Exception failure, boolean translating) {
        if (failure != null && !paused.get()) Log.w("LocalTranslation", "Translation operation failed", failure);
        activity.runOnUiThread(() -> {
            busy = false;
            worker = null;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (destroyed) return;
            dismiss();
            if (paused.get()) {
                if (translating)
                    showIncomplete();
                else if (catalog != null) show();
                return;
            }
            if (failure != null) {
                if (translating && usesOpenAi()) showAiError(failure);
                else if (!translating) {
                    dialog = new NelkanoModal.Builder(activity)
                            .setMessage(localize("Could not finish the analysis. Try again. Your progress is saved.",
                                    "No se pudo terminar el análisis. Vuelve a intentarlo. Tu progreso está guardado."))
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    dialog.show();
                } else showIncomplete();
                return;
            }
            if (translating) {
                if (incomplete) showIncomplete();
                else showResult();
            } else show();
        });
    }

    /**
     * Maps each OpenAI failure reason to advice. Other exceptions and unlisted reasons keep the
     * generic message. OK and cancel both return to the main dialog.
     */
    private void showAiError(Exception failure) {
        String message = localize(
                "Could not translate. Your progress is saved; you can continue.",
                "No se pudo traducir. Tu progreso está guardado; puedes continuar.");
        if (failure instanceof OpenAiTranslationException openAi) {
            message = switch (openAi.reason) {
                case KEY -> localize(
                        "Check your API key in Settings → Translation.",
                        "Revisa tu clave API en Ajustes → Traducción.");
                case QUOTA -> localize(
                        "Your OpenAI account has no available API credit or has reached its spending limit.",
                        "Tu cuenta OpenAI no tiene saldo API disponible o ha alcanzado su límite de gasto.");
                case ACCESS -> localize(
                        "Your API account cannot access this model. Check your OpenAI permissions.",
                        "Tu cuenta API no puede acceder a este modelo. Revisa tus permisos en OpenAI.");
                case RATE_LIMIT -> localize(
                        "OpenAI's request limit was reached. Wait a moment and continue.",
                        "Se ha alcanzado el límite de peticiones de OpenAI. Espera un momento y continúa.");
                case NETWORK -> localize(
                        "Connection interrupted. Check your internet connection and continue.",
                        "Se ha interrumpido la conexión. Comprueba Internet y continúa.");
                case RESPONSE -> localize(
                        "OpenAI returned an incomplete or invalid response. You can retry by continuing.",
                        "OpenAI devolvió una respuesta incompleta o inválida. Puedes reintentarlo pulsando Continuar.");
                case SERVICE -> localize(
                        "OpenAI is unavailable right now. Try continuing later.",
                        "OpenAI no está disponible ahora. Prueba a continuar más tarde.");
                default -> message;
            };
        }
        dialog = new NelkanoModal.Builder(activity)
                .setTitle(localize("Translation paused", "Traducción detenida"))
                .setMessage(message + "\n\n" + localize(
                        "Saved texts are kept.", "Los textos guardados se conservan."))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> show())
                .setOnCancelListener(dialog -> show())
                .create();
        dialog.show();
    }

    /**
     * The title has three cases: an OpenAI draft with untranslated texts needs review, any other
     * partial draft is "partial", and otherwise the draft is complete.
     */
    private void showResult() {
        if (destroyed) return;
        dismiss();
        NelkanoModal.Builder builder = new NelkanoModal.Builder(activity);
        String title = usesOpenAi() && partial ? localize(
                "Review incomplete", "Revisión incompleta")
                : partial ? localize(
                "Partial draft saved", "Borrador parcial guardado")
                : localize("Draft saved", "Borrador guardado");
        builder.setTitle(title)
                .setMessage(gameName + "\n\n" + textSummary() + "\n\n"
                        + (usesOpenAi() ? localize("Automatic translation by OpenAI. Your game has not been changed.","Traducción automática de OpenAI. Tu juego no se ha modificado.")
                        : localize("Automatic translation by Google Translate. Your game has not been changed.","Traducción automática de Google Translate. Tu juego no se ha modificado."))
                        + (partial ? localize("\nSome texts could not be translated automatically.","\nAlgunos textos no se han podido traducir automáticamente.") : ""))
                .setView(incompleteActions())
                .setNegativeButton(localize("Close", "Cerrar"), null);
        if (usesOpenAi() && partial) builder.setPositiveButton(localize("Retry pending review", "Reintentar revisión pendiente"), (dialog, which) -> retryAiReview());
        else builder.setPositiveButton(localize("Create patch and add game", "Crear parche y añadir juego"), (dialog, which) -> buildGame());
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Re-queues the failed reviews and marks the attempt unfinished. That makes refreshSummary
     * report the draft as incomplete, so start(false) runs the job again instead of going straight
     * to showResult.
     */
    private void retryAiReview() {
        if (busy || destroyed || !usesOpenAi()) return;
        begin(localize("Preparing review…", "Preparando revisión…"));
        worker = new Thread(() -> {
            try (DraftDatabase database = database()) { database.retryFailedReview(); markAttempt(false); refreshSummary(); }
            catch (Exception exception) { finish(exception, true); return; }
            activity.runOnUiThread(() -> {
                busy = false; worker = null;
                if (destroyed) return;
                dismiss();
                if (paused.get()) show(); else start(false);
            });
        }, "translation-review-retry");
        worker.start();
    }

    /**
     * Refuses to build while work is running, before analysis, with an unfinished draft, or when
     * the languages match. An OpenAI draft with untranslated texts is sent back to the result
     * dialog instead.
     */
    private void buildGame() {
        if (busy || destroyed || catalog == null || incomplete || source.equals(target)) return;
        if (usesOpenAi() && partial) { showResult(); return; }
        begin(localize("Creating translated game…", "Creando juego traducido…"));
        building = true;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        worker = new Thread(() -> {
            AndroidTranslationBuilder.Result result = null;
            Exception failure = null;
            try {
                result = new AndroidTranslationBuilder().build(directory, catalog, source, target,
                        providerId, new File(activity.getFilesDir(), "roms"), monitor());
                // An OpenAI patch must insert every draft text, so a build that skipped any is
                // deleted and treated as failed; ML Kit builds may skip texts and report the
                // count.
                if (usesOpenAi() && result.skipped > 0) {
                    result.rom.delete();
                    throw new IOException("AI patch requires all draft texts to pass insertion checks");
                }
            } catch (Exception exception) { result = null; failure = exception; Log.w("LocalTranslation", "Translation build failed", failure); }
            AndroidTranslationBuilder.Result built = result;
            Exception buildFailure = failure;
            activity.runOnUiThread(() -> {
                busy = false;
                building = false;
                worker = null;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dismiss();
                // A build that finishes after a pause or destruction is thrown away without a
                // dialog, so no unpublished file is kept.
                if (destroyed || paused.get()) {
                    if (built != null) built.rom.delete();
                    return;
                }
                if (buildFailure == null && built != null) {
                    try {
                        String newName = gameName + " - " + languageName(target);
                        // The new game is named after the original plus the target language, for
                        // example "Game - Spanish".
                        publisher.publish(originalGame, built.rom, newName, built.sha);
                        dialog = new NelkanoModal.Builder(activity)
                                .setTitle(localize("Game added", "Juego añadido"))
                                .setMessage(newName + "\n\n" + built.applied + localize(" texts applied.", " textos aplicados.")
                                        + (built.skipped > 0 ? ('\n' + String.valueOf(built.skipped) +
                                                localize(" translations could not be inserted and remain in the original language.", " traducciones no se han podido insertar y siguen en el idioma original.")) : ""))
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                        dialog.show();
                        return;
                    } catch (Exception publishFailure) {
                        // A publish error deletes the built file and falls through to the shared
                        // failure dialog below.
                        built.rom.delete();
                        Log.w("LocalTranslation", "Publish translated game failed", publishFailure);
                    }
                }
                dialog = new NelkanoModal.Builder(activity)
                        .setMessage(localize("Could not create the patch. Some formats, glyphs or layouts are not yet supported. Your translation is saved.", "No se pudo crear el parche. Algunos formatos, caracteres o tamaños de texto todavía no son compatibles. Tu traducción sigue guardada."))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> show())
                        .create();
                dialog.show();
            });
        }, "translation-build");
        worker.start();
    }

    /**
     * A null uri means the user cancelled the picker, which leads back to the main dialog. Mode
     * "wt" truncates an existing file before writing.
     */
    private void exportResult(Uri uri) {
        if (uri == null) { if (!destroyed) show(); return; }
        if (destroyed || busy || catalog == null) return;
        begin(localize("Exporting…", "Exportando…"));
        worker = new Thread(() -> {
            Exception failure = null;
            try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt");
                 DraftDatabase database = database()) {
                if (output == null) throw new IOException("Destination unavailable");
                try (Writer writer = new BufferedWriter(
                        new OutputStreamWriter(output, StandardCharsets.UTF_8))) {
                    // The attribution written into the export depends on the provider that made
                    // the draft.
                    database.export(catalog, writer, monitor(), usesOpenAi()
                            ? "OpenAI / gpt-6-astra · AI translation and review; no human linguistic review"
                            : "Automatic translations powered by Google Translate (ML Kit on-device). Not human reviewed.");
                }
            } catch (Exception exception) { failure = exception; }
            Exception result = failure;
            activity.runOnUiThread(() -> {
                busy = false;
                worker = null;
                if (destroyed) return;
                dismiss();
                dialog = new NelkanoModal.Builder(activity)
                        .setMessage(result == null
                                ? localize("Export complete.", "Exportación completada.")
                                : localize("Export failed; destination may be incomplete.",
                                "La exportación falló; el destino puede estar incompleto."))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                dialog.show();
            });
        }, "translation-draft-export");
        worker.start();
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        TextView button = NelkanoModal.button(activity, label, true);
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }

    private TextView label(String text) {
        return NelkanoModal.label(activity, text);
    }

    /**
     * Also used to pick the "en" or "es" Locale for number formats and language names, so both
     * follow the interface language.
     */
    private String localize(String english, String spanish) {
        return strings.text(english, spanish);
    }


    /**
     * Clears the field so a second call does nothing.
     */
    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sets the flag first so the monitor reports cancellation, then interrupts the worker so
     * blocking calls return. The worker's own ending code chooses the next dialog.
     */
    private void pause() {
        paused.set(true);
        Thread current = worker;
        if (current != null) current.interrupt();
    }

    /**
     * Leaving the screen pauses a running operation; finish then shows the incomplete or main
     * dialog.
     */
    @Override public void onStop(@NonNull LifecycleOwner owner) {
        if (busy) pause();
    }

    /**
     * destroyed makes every pending UI callback return early. The launcher and observer are
     * released so nothing calls back into this controller.
     */
    @Override public void onDestroy(@NonNull LifecycleOwner owner) {
        destroyed = true;
        pause();
        dismiss();
        export.unregister();
        activity.getLifecycle().removeObserver(this);
    }
}
