/*
 * Drives importing an xdelta patch onto a library game from the main thread. selectGame checks the
 * patch header and shows a searchable picker of the host's games. apply then shows a progress
 * dialog and starts one worker thread, and finish runs back on the UI thread to publish or discard
 * the result. The worker copies the patch into the cache, has RomPatchService write the patched
 * ROM under the app's roms/nds folder, and passes that file to Host.validate. The busy flag blocks
 * a second import until finish runs, and the cancelled and destroyed flags are shared with the
 * worker so that either the dialog or the activity's destruction stops it.
 */
package com.pelririo.nelkanoandroid.patching;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pelririo.nelkano.rompatch.PatchException;
import com.pelririo.nelkano.rompatch.PatchFormat;
import com.pelririo.nelkano.rompatch.RomPatchService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs main-thread patch flow around the background core patch pipeline. */
public final class PatchImportController implements DefaultLifecycleObserver {
    /**
     * Callbacks the controller needs from its owner: games supplies the picker's candidates and
     * text turns each English/Spanish pair into the shown string. validate runs on the worker
     * thread against the patched file, and publish runs on the UI thread once validation has
     * passed; an exception from either is reported as a failed patch.
     */
    public interface Host {
        List<Game> games();
        String text(String english, String spanish);
        void validate(File candidate) throws IOException;
        void publish(Game game, File patchedRom, String patchSha256, String patchLabel) throws IOException;
    }

    public static final class Game {
        public final String name;
        public final File file;
        public Game(String name, File file) { this.name = name; this.file = file; }
    }

    private final ComponentActivity activity;
    private final Host host;
    /**
     * Written on the UI thread by the dialog's cancel paths and by onDestroy, and read by the
     * worker's copy loop and Monitor; apply resets it to false at the start of each run.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set only while a patch runs; onDestroy interrupts it and finish clears it.
     */
    private Thread worker;
    /**
     * The single dialog currently shown; every path that shows a new dialog first dismisses this
     * one, so at most one is held.
     */
    private AlertDialog dialog;
    /**
     * True from apply until finish and only touched on the UI thread, so selectGame ignores
     * requests while a patch is running.
     */
    private boolean busy;
    /**
     * Volatile because the worker thread reads it to stop early and to skip progress updates after
     * onDestroy.
     */
    private volatile boolean destroyed;

    public PatchImportController(ComponentActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
        // Registering here means onDestroy runs without the owner having to forward it.
        activity.getLifecycle().addObserver(this);
    }

    public void selectGame(String patchLabel, Uri patchUri, byte[] header) {
        // Silently ignored, so a second patch cannot start while one runs or after the activity is
        // gone.
        if (destroyed || busy) return;
        // Only the header bytes are checked here; the rest of the patch is read on the worker
        // thread.
        if (!PatchFormat.isVcdiff(header)) {
            message(localize("Unsupported patch. Choose an xdelta patch (.xd, .xdelta or .vcdiff).",
                    "Parche no compatible. Elige un parche xdelta (.xd, .xdelta o .vcdiff)."));
            return;
        }
        // Copied so the sort never reorders the list the host returned.
        List<Game> all = new ArrayList<>(host.games());
        all.sort(Comparator.comparing(game -> game.name.toLowerCase(Locale.ROOT)));
        if (all.isEmpty()) {
            message(localize("Import the original NDS game first.", "Importa primero el juego NDS original."));
            return;
        }

        LinearLayout panel = body();
        TextView instruction = new TextView(activity);
        instruction.setText(patchLabel + "\n\n" + localize(
                "Choose the original game. A patched copy will be added to your library.",
                "Selecciona el juego original. Se añadirá una copia parcheada a la biblioteca."));
        panel.addView(instruction);

        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(localize("Search NDS games", "Buscar juegos NDS"));
        panel.addView(search);

        // Kept in the same order as the adapter's rows, so a clicked position indexes straight
        // into it; typing "EM", for example, leaves only games whose lower-cased name contains
        // "em" in both lists.
        List<Game> visible = new ArrayList<>(all);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        // Rebuilds both lists with a case-insensitive substring match; an empty search keeps every
        // game.
        Runnable refresh = () -> {
            String needle = search.getText().toString().toLowerCase(Locale.ROOT);
            visible.clear();
            adapter.clear();
            for (Game game : all) if (game.name.toLowerCase(Locale.ROOT).contains(needle)) {
                visible.add(game);
                adapter.add(game.name);
            }
        };
        // Run once so the list is filled before any typing.
        refresh.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable edited) {}
        });
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        panel.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(300)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Game selected = visible.get(position);
            // The picker is closed first so apply can store its progress dialog in the same field.
            dismiss();
            apply(selected, patchUri, patchLabel);
        });
        // Closes any earlier message or picker so only this one is held.
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(localize("Select game to patch", "Selecciona el juego a parchear"))
                .setView(panel)
                .setNegativeButton(localize("Cancel", "Cancelar"), null)
                .create();
        dialog.show();
    }

    private void apply(Game game, Uri patchUri, String patchLabel) {
        busy = true;
        // Reset because an earlier cancelled run leaves the flag set.
        cancelled.set(false);
        LinearLayout panel = body();
        panel.addView(new ProgressBar(activity));
        TextView progressText = new TextView(activity);
        progressText.setText(game.name);
        panel.addView(progressText);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(localize("Applying patch…", "Aplicando parche…"))
                .setView(panel)
                .setNegativeButton(localize("Cancel", "Cancelar"), (dialogInterface, which) -> cancelled.set(true))
                .setOnCancelListener(dialogInterface -> cancelled.set(true))
                .create();
        // Touches outside the dialog are ignored so they cannot cancel the patch.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        worker = new Thread(() -> {
            File patchFile = null;
            RomPatchService.Result result = null;
            Exception failure = null;
            try {
                patchFile = copyPatch(patchUri);
                // Output goes under the app's private files directory in roms/nds; the returned
                // Result supplies the output file and the sha256 value later handed to publish.
                result = new RomPatchService().apply(game.file, patchFile,
                        new File(activity.getFilesDir(), "roms/nds"), new RomPatchService.Monitor() {
                            @Override public boolean isCancelled() {
                                // Lets the service stop when the user cancels or the activity is
                                // destroyed.
                                return cancelled.get() || destroyed;
                            }
                            @Override public void onProgress(long processedBytes) {
                                // Posted to the UI thread because views may only change there, and
                                // skipped once cancelled or destroyed. Integer division shows
                                // whole MiB: 5,500,000 processed bytes display as 5 MiB.
                                activity.runOnUiThread(() -> {
                                    if (!destroyed && !cancelled.get()) {
                                        progressText.setText(game.name + "\n"
                                                + processedBytes / (1024L * 1024L) + " MiB");
                                    }
                                });
                            }
                        });
                // Runs on the worker, so any exception it throws is caught below like a patch
                // error and the output is deleted in finish.
                host.validate(result.file());
            } catch (Exception error) {
                failure = error;
            } finally {
                // The cached patch copy is deleted on success, failure and cancel alike; it is
                // null when copying itself failed.
                remove(patchFile);
            }
            // Never-reassigned locals so the lambda can capture them.
            RomPatchService.Result finished = result;
            Exception error = failure;
            // Posted even after destroy; finish then only deletes the output.
            activity.runOnUiThread(() -> finish(game, patchLabel, finished, error));
        }, "rom-patch-import");
        worker.start();
    }

    private void finish(Game game, String patchLabel, RomPatchService.Result result, Exception error) {
        // Cleared first so that every path below, including the early returns, allows the next
        // import.
        busy = false;
        worker = null;
        dismiss();
        // A cancelled or destroyed run ends without a message, and any patched file it produced is
        // deleted.
        if (destroyed || cancelled.get()) {
            if (result != null) remove(result.file());
            return;
        }
        if (error == null && result != null) {
            try {
                host.publish(game, result.file(), result.sha256(), patchLabel);
                message(localize("Patched copy added to the library. The original game and its saves are preserved.",
                        "Copia parcheada añadida a la biblioteca. Se conservan el juego original y sus partidas."));
                return;
            } catch (Exception publishError) {
                // A publish failure falls through to the same cleanup and error message as a patch
                // failure.
                error = publishError;
            }
        }
        if (result != null) remove(result.file());
        Log.w("PatchImport", "Patch failed", error);
        message(errorMessage(error));
    }

    private File copyPatch(Uri uri) throws IOException {
        // Temporary file in the cache directory; the finally block deletes it on failure and the
        // worker deletes it after patching.
        File copy = File.createTempFile("patch-import-", ".tmp", activity.getCacheDir());
        boolean success = false;
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(copy)) {
            // ContentResolver.openInputStream can return null, so that case is treated as an
            // unreadable patch.
            if (input == null) throw new IOException("Cannot read patch");
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Checked once per 64 KiB chunk, so a cancel, destroy or the interrupt from
                // onDestroy stops the copy within one read.
                if (cancelled.get() || destroyed || Thread.currentThread().isInterrupted()) {
                    throw new PatchException(PatchException.Reason.CANCELLED, "Cancelled");
                }
                total += read;
                // Patches larger than 64 MiB are rejected.
                if (total > 64L * 1024L * 1024L) {
                    throw new PatchException(PatchException.Reason.LIMIT_EXCEEDED, "Patch too large");
                }
                output.write(buffer, 0, read);
            }
            success = true;
            return copy;
        } finally {
            // Any exception, including cancel or the size limit, deletes the partial copy before
            // it propagates.
            if (!success) remove(copy);
        }
    }

    /**
     * Maps known PatchException reasons to user text; reasons not listed, such as CANCELLED, and
     * every other exception fall through to the generic storage and access message.
     */
    private String errorMessage(Exception error) {
        if (error instanceof PatchException) {
            switch (((PatchException) error).reason()) {
                case SOURCE_MISMATCH:
                    return localize(
                            "The patch does not match this ROM, or is damaged. Check the game's region and version.",
                            "El parche no corresponde a esta ROM o está dañado. Comprueba la región y versión del juego.");
                case UNSUPPORTED_FORMAT:
                    return localize(
                            "This xdelta variant is not supported (secondary compression or custom table).",
                            "Esta variante de xdelta no es compatible (compresión secundaria o tabla personalizada).");
                case UNVERIFIABLE_PATCH:
                    return localize(
                            "This patch has no verification checksums and cannot be applied safely.",
                            "Este parche no incluye sumas de comprobación para verificar el resultado.");
                case LIMIT_EXCEEDED:
                    return localize("The patch exceeds the supported size limits.",
                            "El parche supera los límites de tamaño admitidos.");
                case INVALID_PATCH:
                    return localize("The patch is damaged or incomplete.", "El parche está dañado o incompleto.");
            }
        }
        return localize("Could not apply the patch. Check available storage and access to the files.",
                "No se pudo aplicar el parche. Comprueba el espacio disponible y el acceso a los archivos.");
    }

    private LinearLayout body() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(toPixels(20), toPixels(12), toPixels(20), toPixels(12));
        return layout;
    }

    private int toPixels(int dp) {
        // Converts dp to pixels with the display density; for example 20 dp at density 2.625 gives
        // round(52.5) = 53 pixels.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private String localize(String english, String spanish) {
        return host.text(english, spanish);
    }

    private void message(String text) {
        // No dialog is built once the activity is destroyed.
        if (destroyed) return;
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(localize("Game patch", "Parche de juego"))
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so a later call does not dismiss the same dialog again.
            dialog = null;
        }
    }

    private static void remove(File file) {
        // Null or missing files are skipped, and a failed delete is only logged, so cleanup never
        // throws.
        if (file != null && file.exists() && !file.delete()) Log.w("PatchImport", "Could not remove temporary output");
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Both flags are set before the interrupt so the worker sees a stop request whichever
        // check it reaches first.
        destroyed = true;
        cancelled.set(true);
        if (worker != null) worker.interrupt();
        dismiss();
        owner.getLifecycle().removeObserver(this);
    }
}
