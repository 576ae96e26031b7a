package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.view.View;

/** A dialog with its root view and dismiss callback, used for gamepad navigation. */
final class GamepadDialogEntry {
    final Dialog dialog;
    final View root;
    /**
     * Stored for the owner to run; this class never calls it.
     */
    final Runnable onDismiss;

    GamepadDialogEntry(Dialog dialog, View root, Runnable onDismiss) {
        this.dialog = dialog;
        this.root = root;
        this.onDismiss = onDismiss;
    }
}
