/*
 * Records Drive errors in two places, a capped in-memory list and a file in the app's files
 * directory, and shows them in a dialog that can refresh or clear both. It also runs a
 * reference-counted progress overlay and builds the views for transfer rows. logDriveError writes
 * each entry to both stores. readDriveLog merges the two without repeating entries. clearDriveLog
 * empties both. Calls to beginDriveProgress and endDriveProgress are meant to come in pairs. The
 * overlay hides only when the count falls back to zero. All overlay view changes are posted to the
 * UI thread.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class MainActivityDriveUiFeature extends MainActivityGoogleDriveApiFeature {
    @Override
    void logDriveError(String action, String context, Throwable error) {
        // A blank context is replaced by error.toString(). When both context and error are null,
        // the text part of the entry is empty.
        String clean = context == null || context.trim().isEmpty()
                ? (error == null ? "" : error.toString())
                : context;
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        line.append(" [").append(action == null ? "Drive" : action).append("] ");
        if (clean != null) line.append(clean);
        // The error message is added only if the text does not already contain it. For example,
        // action "Upload", context "sync failed" and message "timeout" give "<time> [Upload] sync
        // failed : timeout".
        if (error != null && error.getMessage() != null && !clean.contains(error.getMessage())) {
            line.append(" : ").append(error.getMessage());
        }
        String entry = line.toString();
        synchronized (driveLogLock) {
            while (driveLogBuffer.size() >= 160) driveLogBuffer.remove(0);
            driveLogBuffer.add(entry);
        }
        // The file write happens outside the lock. Only the memory buffer is capped, so the file
        // keeps every entry until it is cleared.
        appendDriveLogToFile(entry + "\n");
    }

    @Override
    void appendDriveLogToFile(String entry) {
        File file = driveLogFile();
        try {
            // Creates the parent folder if it is missing and skips the write if that fails. Write
            // errors are swallowed, so logging never throws to the caller.
            if (file.getParentFile().isDirectory() || file.getParentFile().mkdirs()) {
                // Opens the file in append mode, so each entry goes after the existing ones.
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    String readDriveLog() {
        File file = driveLogFile();
        // With no log file, only the in-memory entries are shown.
        if (!file.isFile()) {
            synchronized (driveLogLock) {
                if (driveLogBuffer.isEmpty()) {
                    return tr("No Drive errors recorded.", "Sin errores en Drive registrados.");
                }
                StringBuilder log = new StringBuilder();
                for (String entry : driveLogBuffer) log.append(entry).append('\n');
                return log.toString().trim();
            }
        }
        try {
            StringBuilder log = new StringBuilder();
            // File contents come first, followed by buffered entries not already in the file,
            // separated by newlines.
            String fileText = new String(readFile(file), StandardCharsets.UTF_8).trim();
            if (!fileText.isEmpty()) log.append(fileText);
            synchronized (driveLogLock) {
                for (String entry : driveLogBuffer) {
                    // An entry already found in the file text is skipped, so entries written to
                    // both stores appear only once.
                    if (fileText.contains(entry)) continue;
                    if (log.length() > 0) log.append('\n');
                    log.append(entry);
                }
            }
            if (log.length() == 0) return tr("No Drive errors recorded.", "Sin errores en Drive registrados.");
            return log.toString();
        } catch (IOException e) {
            // A read failure is returned as text for the dialog instead of being thrown.
            return tr("Could not read the log: ", "No se pudo leer el log: ") + e.getMessage();
        }
    }

    @Override
    void clearDriveLog() {
        synchronized (driveLogLock) {
            driveLogBuffer.clear();
        }
        File file = driveLogFile();
        // The result of delete is not checked. If deletion fails, the old file contents will
        // reappear on the next read.
        if (file.isFile()) file.delete();
        showStatus(tr("Drive log cleared.", "Log de Drive borrado."));
    }

    @Override
    File driveLogFile() {
        return new File(getFilesDir(), "drive-errors.log");
    }

    @Override
    String describeDriveError(Throwable error) {
        if (error == null) return "Error desconocido";
        String message = error.getMessage();
        // A null error gives a fixed message. A blank or missing message falls back to
        // error.toString().
        return message == null || message.trim().isEmpty() ? error.toString() : message;
    }

    @Override
    void showDriveErrorLog() {
        Dialog dialog = new Dialog(this);
        LinearLayout panel = vertical();
        panel.setPadding(dp(22), dp(18), dp(18), dp(18));
        panel.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, dp(10));
        header.addView(titleText(tr("Drive Log", "Log de Drive")), new LinearLayout.LayoutParams(0, dp(42), 1));
        header.addView(iconButton(R.drawable.ic_close, v -> dialog.dismiss()), new LinearLayout.LayoutParams(dp(36), dp(36)));
        panel.addView(header);

        TextView logView = text(tr("Loading...", "Cargando..."), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_REGULAR);
        logView.setTypeface(logView.getTypeface(), Typeface.NORMAL);
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());
        logView.setHorizontallyScrolling(false);
        // The log is read right away while the dialog is built, so the loading text is replaced
        // before the dialog appears.
        logView.setText(readDriveLog());
        logView.setPadding(dp(12), dp(12), dp(12), dp(12));
        logView.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 10));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(logView, new LinearLayout.LayoutParams(-1, -1));
        panel.addView(scrollView, new LinearLayout.LayoutParams(-1, dp(280)));
        addVerticalGap(panel, 16);

        LinearLayout actions = horizontal();
        actions.addView(modalButton(tr("Refresh", "Actualizar")), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(modalButton(tr("Clear", "Borrar")), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(modalButton(tr("Close", "Cerrar")), new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(actions);

        dialog.setContentView(panel);
        attachGamepadDialog(dialog, panel, () -> { });
        dialog.show();
        // The buttons are found by child index in the order they were added: refresh, clear,
        // close. Reordering the addView calls would wire the wrong actions.
        View refreshButton = actions.getChildAt(0);
        View clearButton = actions.getChildAt(1);
        View closeButton = actions.getChildAt(2);
        refreshButton.setOnClickListener(v -> logView.setText(readDriveLog()));
        clearButton.setOnClickListener(v -> {
            clearDriveLog();
            logView.setText(readDriveLog());
        });
        closeButton.setOnClickListener(v -> dialog.dismiss());
    }

    @Override
    void setDriveProgressVisible(String progressText, boolean visible) {
        runOnUiThread(() -> {
            // If the overlay has not been built yet, the call does nothing.
            if (driveProgressOverlay == null) return;
            if (visible) {
                // Non-blank text replaces the label. Blank or null text resets it to the default
                // "Sincronizando Drive".
                if (progressText != null && !progressText.trim().isEmpty() && driveProgressText != null) {
                    driveProgressText.setText(progressText);
                }
                if (driveProgressText != null && (progressText == null || progressText.trim().isEmpty())) {
                    driveProgressText.setText("Sincronizando Drive");
                }
                driveProgressOverlay.setVisibility(View.VISIBLE);
            } else {
                driveProgressOverlay.setVisibility(View.GONE);
            }
        });
    }

    @Override
    void beginDriveProgress(String progressText) {
        boolean visible;
        synchronized (driveProgressLock) {
            // Each begin adds one to the count. The last non-blank text is kept so later calls
            // without text reuse it.
            driveProgressCount++;
            if (progressText != null && !progressText.trim().isEmpty()) {
                driveProgressTextState = progressText;
            }
            visible = driveProgressCount > 0;
        }
        // driveProgressTextState is read outside the lock, so a message set concurrently by
        // another thread may win.
        if (visible) setDriveProgressVisible(driveProgressTextState, true);
    }

    @Override
    void endDriveProgress() {
        boolean visible;
        synchronized (driveProgressLock) {
            // The count is clamped at zero so extra end calls cannot go negative. For example, two
            // begins and one end leave a count of 1, and the overlay stays visible.
            driveProgressCount = Math.max(0, driveProgressCount - 1);
            visible = driveProgressCount > 0;
        }
        if (!visible) setDriveProgressVisible("Sincronizando Drive", false);
    }

    @Override
    void setDriveProgressMessage(String progressText) {
        synchronized (driveProgressLock) {
            if (progressText != null && !progressText.trim().isEmpty()) {
                driveProgressTextState = progressText;
            }
        }
        // This shows the overlay whatever the count is, even when no begin is in progress.
        setDriveProgressVisible(driveProgressTextState, true);
    }

    @Override
    View transferIconButton(String icon, View.OnClickListener listener) {
        // Icon tokens that map to a drawable get an image button. Any other token is shown as a
        // bold text glyph on the same kind of background.
        Integer iconRes = iconTokenDrawable(icon);
        if (iconRes != null) {
            FrameLayout button = UiPrimitives.iconButtonSurface(this, iconRes.intValue(), dp(24),
                    DesignTokens.COLOR_ACTION_ICON, DesignTokens.COLOR_ACTION_PRIMARY_BG);
            button.setFocusable(true);
            button.setClickable(true);
            button.setOnClickListener(listener);
            return button;
        }
        TextView button = text(icon, DesignTokens.COLOR_ACTION_ICON, 18, DesignTokens.FONT_BOLD);
        button.setFocusable(true);
        button.setClickable(true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 8));
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    View transferProgressView(DriveTransfer transfer) {
        LinearLayout wrap = vertical();
        wrap.setPadding(0, dp(5), 0, 0);
        // The percentage is truncated, so a progress of 0.456 gives 45. The label and the bar both
        // clamp it to the range 0 to 100.
        int percent = (int) (transfer.progress * 100.0);
        // A running transfer shows its own status. A stopped one shows "Completado" if done and
        // "En cola" otherwise.
        String statusText = transfer.running ? transfer.status : transfer.done ? "Completado" : "En cola";
        TextView status = mutedText(statusText + " " + Math.max(0, Math.min(100, percent)) + "%");
        status.setSingleLine(true);
        wrap.addView(status, new LinearLayout.LayoutParams(-1, dp(16)));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(Math.max(0, Math.min(100, percent)));
        wrap.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(10)));
        return wrap;
    }

}
