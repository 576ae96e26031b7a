/*
 * Turns native software-keyboard and Mii-picker requests into Android dialogs and passes the
 * user's answers back. poll may run off the UI thread, since it posts every dialog step through
 * runOnUiThread. It first submits any answer a dialog click has queued, then, no more than every
 * 500 ms and only while no dialog is up, fetches a keyboard request or, failing that, a Mii
 * request. The UI thread and the poller share two volatile fields: pendingInput carries one answer
 * from a click to the next poll, and a nonzero displayedRequest blocks new requests until a
 * dismissal clears it. A null submit result closes the dialog; any other result re-enables it for
 * another try.
 */
package com.pelririo.nelkanoandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class N3dsKeyboardUi {
    /**
     * Created and cleared on the UI thread by the dialog code and dismiss.
     */
    private AlertDialog dialog;
    /**
     * Uptime in milliseconds before which no new request is fetched.
     */
    private long nextPoll;
    /**
     * Set by a click handler and taken by the next poll; null means nothing to submit.
     */
    private volatile PendingInput pendingInput;
    /**
     * Id of the request whose dialog is shown or being built; 0 means none.
     */
    private volatile long displayedRequest;

    void poll(Activity activity, long handle, BooleanSupplier active) {
        PendingInput pending = pendingInput;
        // Submit a queued answer only while the same session is still active;
        // otherwise report the request as expired.
        if (pending != null) {
            // Cleared before submitting so each answer reaches native once.
            pendingInput = null;
            // An answer for another handle, or one arriving after the session stops being active,
            // is reported as expired instead of submitted.
            String submitError = pending.handle == handle && active.getAsBoolean()
                    ? pending.mii
                            ? N3dsNative.submitMii(handle, pending.id, pending.button)
                            : N3dsNative.submitKeyboard(handle, pending.id, pending.button, pending.text)
                    : "apt_keyboard_request_expired";
            // completed touches views, so it runs on the UI thread.
            activity.runOnUiThread(() -> pending.completed.accept(submitError));
        }
        long now = SystemClock.uptimeMillis();
        // No new request while a dialog is up, and at most one fetch per 500 ms.
        if (displayedRequest != 0 || now < nextPoll) return;
        nextPoll = now + 500;
        String[] request = N3dsNative.keyboardRequest(handle);
        // Keyboard requests take precedence; a Mii request is shown only if it has exactly four
        // fields.
        if (request == null) {
            String[] mii = N3dsNative.miiRequest(handle);
            if (mii != null && mii.length == 4) showMii(activity, handle, active, mii);
            return;
        }
        // Fields: 0 id, 1 kind (2 means numeric), 2 password flag, 3 maximum length, 4 button
        // count, 5 hint and title, 6 initial text, 7 message, 8 to 10 button labels.
        if (request.length != 11) return;
        long id = Long.parseLong(request[0]);
        // Set before posting, so polls that run while the dialog is being built do not fetch the
        // same request again.
        displayedRequest = id;
        activity.runOnUiThread(() -> {
            // If the session ended or the activity is closing, release the slot so polling
            // resumes.
            if (!active.getAsBoolean() || activity.isFinishing() || activity.isDestroyed()) {
                displayedRequest = 0;
                return;
            }
            EditText text = new EditText(activity);
            int kind = Integer.parseInt(request[1]);
            boolean password = Integer.parseInt(request[2]) != 0;
            // For example, kind 2 with the password flag gives TYPE_CLASS_NUMBER |
            // TYPE_NUMBER_VARIATION_PASSWORD, and any other kind gives text.
            int type = kind == 2 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
            if (password) {
                type |= kind == 2 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            text.setInputType(type);
            text.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(Integer.parseInt(request[3]))});
            text.setText(request[6]);
            text.setSelection(text.length());
            text.setHint(request[5]);
            int buttons = Integer.parseInt(request[4]);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(request[5].isEmpty() ? "Introducir texto" : request[5])
                    .setView(text)
                    .setCancelable(false);
            if (!request[7].isEmpty()) builder.setMessage(request[7]);
            // Buttons are ordered left to right: 1 gives positive only, 2 gives negative then
            // positive, and any other count gives negative, neutral, positive; with 2, request[8]
            // labels negative and request[9] positive.
            int[] buttonIds = buttons == 1 ? new int[] {DialogInterface.BUTTON_POSITIVE}
                    : buttons == 2 ? new int[] {DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_POSITIVE}
                    : new int[] {DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
            for (int index = 0; index < buttons; index++) {
                String label = request[8 + index];
                // An empty label becomes the system OK for the last button and Cancel for the
                // others.
                if (label.isEmpty()) label = activity.getString(index == buttons - 1
                        ? android.R.string.ok : android.R.string.cancel);
                int which = buttonIds[index];
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Null listeners here; the real handlers are set in the show listener,
                    // replacing the button's click handling so a tap does not close the dialog
                    // before native answers.
                    builder.setPositiveButton(label, null);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    builder.setNegativeButton(label, null);
                } else {
                    builder.setNeutralButton(label, null);
                }
            }
            dialog = builder.create();
            dialog.setOnDismissListener(ignored -> {
                // Cleared only if this request is still the current one, so a newer request's slot
                // is kept.
                if (displayedRequest == id) displayedRequest = 0;
            });
            dialog.setOnShowListener(ignored -> {
                for (int index = 0; index < buttons; index++) {
                    int selected = index;
                    // The submitted button is the left-to-right index, not the DialogInterface
                    // constant.
                    dialog.getButton(buttonIds[index]).setOnClickListener(view -> {
                        if (!active.getAsBoolean()) {
                            dismiss();
                            return;
                        }
                        // Inputs stay disabled while the answer waits for a poll, which prevents a
                        // second submission.
                        text.setEnabled(false);
                        for (int button : buttonIds) dialog.getButton(button).setEnabled(false);
                        pendingInput = new PendingInput(handle, id, selected,
                                text.getText().toString(), result -> {
                            // A result that arrives after this dialog was dismissed or replaced is
                            // ignored.
                            if (displayedRequest != id || dialog == null) return;
                            // Null means native accepted the text; dismiss then frees the slot,
                            // and any error re-enables the dialog with a message.
                            if (result == null) {
                                dismiss();
                            } else {
                                text.setEnabled(true);
                                for (int button : buttonIds) {
                                    dialog.getButton(button).setEnabled(true);
                                }
                                text.setError("El texto no cumple los requisitos. "
                                        + "Revísalo e inténtalo de nuevo.");
                            }
                        });
                    });
                }
            });
            dialog.show();
            text.requestFocus();
            if (dialog.getWindow() != null) {
                // Keeps the soft keyboard open as soon as the dialog shows.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }

    /**
     * Fields are 0 id, 1 title, 2 guest bitmask, 3 cancel flag; for example, mask 5 lists
     * "Invitado A" and "Invitado C" mapped to slots 0 and 2, and a nonzero cancel flag appends
     * Cancel as slot 6, so the slot rather than the list position is submitted.
     */
    private void showMii(Activity activity, long handle, BooleanSupplier active, String[] request) {
        long id = Long.parseLong(request[0]);
        displayedRequest = id;
        activity.runOnUiThread(() -> {
            if (!active.getAsBoolean() || activity.isFinishing() || activity.isDestroyed()) {
                displayedRequest = 0;
                return;
            }
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> slots = new ArrayList<>();
            int mask = Integer.parseInt(request[2]);
            for (int slot = 0; slot < 6; slot++) {
                if ((mask & (1 << slot)) != 0) {
                    labels.add("Invitado " + (char) ('A' + slot));
                    slots.add(slot);
                }
            }
            boolean cancellable = !request[3].equals("0");
            if (cancellable) {
                labels.add(activity.getString(android.R.string.cancel));
                slots.add(6);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(request[1].isEmpty() ? "Elige un Mii" : request[1])
                    .setItems(labels.toArray(new String[0]), null)
                    .setCancelable(false);
            dialog = builder.create();
            dialog.setOnDismissListener(ignored -> {
                if (displayedRequest == id) displayedRequest = 0;
            });
            // The list's click handling is replaced after show so a tap submits without closing
            // the dialog.
            dialog.setOnShowListener(ignored -> dialog.getListView().setOnItemClickListener(
                    (parent, view, position, value) -> {
                        if (!active.getAsBoolean()) {
                            dismiss();
                            return;
                        }
                        // The list is disabled until native answers, and re-enabled if native
                        // rejects the choice.
                        dialog.getListView().setEnabled(false);
                        pendingInput = new PendingInput(handle, id, slots.get(position),
                                "", true, result -> {
                            if (displayedRequest != id || dialog == null) return;
                            if (result == null) {
                                dismiss();
                            } else {
                                dialog.getListView().setEnabled(true);
                            }
                        });
                    }));
            dialog.show();
        });
    }

    /**
     * Drops any answer not yet submitted; dialog.dismiss also runs the dismiss listener, and
     * displayedRequest is reset regardless.
     */
    void dismiss() {
        pendingInput = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        displayedRequest = 0;
    }

    /**
     * One answer waiting to be submitted; handle lets poll detect a changed session, and mii
     * selects submitMii, which ignores text.
     */
    private static final class PendingInput {
        final long handle;
        final long id;
        final int button;
        final String text;
        final boolean mii;
        final Consumer<String> completed;

        /**
         * Keyboard answers, which always set mii to false.
         */
        PendingInput(long handle, long id, int button, String text, Consumer<String> completed) {
            this(handle, id, button, text, false, completed);
        }

        PendingInput(long handle, long id, int button, String text, boolean mii,
                Consumer<String> completed) {
            this.handle = handle;
            this.id = id;
            this.button = button;
            this.text = text;
            this.mii = mii;
            this.completed = completed;
        }
    }

}
