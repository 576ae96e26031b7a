/*
 * Shows a modal dialog for entering, replacing or removing the OpenAI API key used for
 * translation. The credentials are written or deleted on a background thread, and the caller's
 * changed callback runs after a successful write. Each call to show builds a new instance. The
 * instance is registered as a lifecycle observer only while its dialog is open, and the dismiss
 * listener unregisters it and clears the typed key. The busy and destroyed flags, together with
 * disabled controls, keep a second save or remove from starting while one is pending and block UI
 * updates after the activity is gone.
 */
package com.pelririo.nelkanoandroid.translation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pelririo.nelkano.translation.api.OpenAiCredentials;
import com.pelririo.nelkano.translation.api.TranslationCredentials;
import com.pelririo.nelkanoandroid.NelkanoModal;

public final class TranslationSettingsDialog implements DefaultLifecycleObserver {
    /**
     * Picks the English or Spanish form of each label and message.
     */
    public interface Strings { String text(String english, String spanish); }

    private final ComponentActivity activity;
    private final Strings strings;
    private final Runnable changed;
    private final TranslationCredentials credentials;
    private EditText input;
    private TextView status, save, delete;
    private NelkanoModal dialog;
    private boolean busy, destroyed;

    private TranslationSettingsDialog(ComponentActivity activity, Strings strings, Runnable changed) {
        this.activity = activity;
        this.strings = strings;
        this.changed = changed;
        // Each dialog builds its own credentials object from the activity.
        this.credentials = new OpenAiCredentials(activity);
    }

    public static void show(ComponentActivity activity, Strings strings, Runnable changed) {
        new TranslationSettingsDialog(activity, strings, changed).open();
    }

    private String text(String english, String spanish) { return strings.text(english, spanish); }

    private void open() {
        // Checked once when the dialog opens. It sets the hint, the status line and whether the
        // remove button is shown, and these are not refreshed afterwards.
        boolean exists = credentials.isConfigured();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(NelkanoModal.label(activity, "OpenAI · ChatGPT"));
        TextView keyLabel = NelkanoModal.label(activity, text("API key", "Clave de API"));
        content.addView(keyLabel);
        input = new EditText(activity);
        // setLabelFor needs a view id, so one is generated first. This lets accessibility services
        // announce the label for the field.
        input.setId(View.generateViewId());
        keyLabel.setLabelFor(input.getId());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // Keep the key out of saved state, autofill and keyboard learning.
        input.setSaveEnabled(false);
        input.setFreezesText(false);
        // The autofill exclusion and IME_FLAG_NO_PERSONALIZED_LEARNING only exist from API 26, so
        // older devices skip them.
        if (Build.VERSION.SDK_INT >= 26) {
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1100) });
        input.setHint(exists ? text("Paste a new key to replace it", "Pega otra clave para sustituirla") : "sk-…");
        NelkanoModal.styleTextInput(input);
        content.addView(input, new LinearLayout.LayoutParams(-1, -2));

        status = NelkanoModal.label(activity, exists
                ? text("Key saved on this phone.", "Clave guardada en este teléfono.") : "");
        // Screen readers announce the status text politely whenever it changes, such as "Saving…"
        // or a failure message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        content.addView(NelkanoModal.label(activity, text(
                "API usage is billed separately from your ChatGPT subscription.",
                "El uso de la API se paga aparte de la suscripción a ChatGPT.")));

        TextView get = NelkanoModal.button(activity, text("Get an API key", "Obtener una clave API"), false);
        get.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://platform.openai.com/api-keys")));
            } catch (ActivityNotFoundException ignored) {
                status.setText(text("No browser available.", "No hay un navegador disponible."));
            }
        });
        content.addView(get);
        save = NelkanoModal.button(activity, text("Save", "Guardar"), true);
        save.setOnClickListener(v -> save());
        content.addView(save);
        delete = NelkanoModal.button(activity, text("Remove key", "Eliminar clave"), false);
        delete.setVisibility(exists ? View.VISIBLE : View.GONE);
        // Passing null to persist deletes the stored key rather than saving one.
        delete.setOnClickListener(v -> persist(null));
        content.addView(delete);
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the Done action. Other actions return false, so the default
            // handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) { save(); return true; }
            return false;
        });

        dialog = new NelkanoModal.Builder(activity).setTitle(text("Translation", "Traducción"))
                .setView(content).setNegativeButton(text("Close", "Cerrar"), null).create();
        // FLAG_SECURE keeps the window with the key out of screenshots and off non-secure
        // displays.
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setOnDismissListener(dismissed -> {
            // Runs on every dismissal, whether by Close, after a successful save or in onDestroy.
            // It wipes the typed key and detaches the observer so the activity does not keep this
            // instance alive.
            input.getText().clear();
            activity.getLifecycle().removeObserver(this);
        });
        activity.getLifecycle().addObserver(this);
        dialog.show();
        // Set after show so the keyboard stays hidden until the user taps the field, and the
        // layout resizes when the keyboard appears.
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void save() {
        if (busy || destroyed) return;
        String value = input.getText().toString();
        // A badly formatted key shows an error on the field and nothing is stored.
        if (!OpenAiCredentials.validFormat(value)) {
            input.setError(text("Paste the complete sk-… API key without spaces.",
                    "Pega la clave API completa, que empieza por sk-…, sin espacios."));
            return;
        }
        persist(value);
    }

    // A null key removes the stored credentials.
    private void persist(String key) {
        // Controls are disabled and busy is set before the thread starts, so repeated taps or Done
        // presses cannot start a second write.
        if (busy || destroyed) return;
        busy = true;
        save.setEnabled(false);
        delete.setEnabled(false);
        input.setEnabled(false);
        status.setText(text(key == null ? "Removing…" : "Saving…",
                key == null ? "Eliminando…" : "Guardando…"));
        new Thread(() -> {
            boolean success;
            try {
                if (key == null) credentials.delete();
                else credentials.save(key);
                success = true;
            } catch (Exception failure) { success = false; }
            final boolean result = success;
            activity.runOnUiThread(() -> {
                busy = false;
                // busy is cleared before this check, and nothing else is touched once the activity
                // is finishing or destroyed.
                if (destroyed || activity.isFinishing() || activity.isDestroyed()) return;
                if (result) {
                    // Runs on every success, even if the dialog was already closed, so the caller
                    // can still refresh its state.
                    changed.run();
                    if (dialog.isShowing()) {
                        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (ime != null) ime.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        // Dismissing here also clears the input and removes the observer through
                        // the dismiss listener.
                        dialog.dismiss();
                        Toast.makeText(activity, text(key == null ? "Key removed" : "Key saved",
                                key == null ? "Clave eliminada" : "Clave guardada"), Toast.LENGTH_SHORT).show();
                    }
                } else if (dialog.isShowing()) {
                    status.setText(text("Could not save the change. Try again.",
                            "No se pudo guardar el cambio. Inténtalo de nuevo."));
                    // On failure the controls are enabled again only while the dialog is still
                    // visible, so the user can retry.
                    save.setEnabled(true); delete.setEnabled(true); input.setEnabled(true);
                }
            });
        }, "translation-api-settings").start();
    }

    /**
     * Clears the key text before dismissing so it does not stay in memory in the view. The dismiss
     * listener then removes this observer.
     */
    @Override public void onDestroy(@NonNull LifecycleOwner owner) {
        destroyed = true;
        if (input != null) input.getText().clear();
        if (dialog != null) dialog.dismiss();
    }
}
