/*
 * Lays out a gamepad mapping panel in three parts: a row with save and load profile buttons, one
 * row per target, and a restore-defaults footer. Button views and target rows come from Callbacks,
 * so this class only arranges and sizes them, and the button clicks call back into saveProfile,
 * loadProfile and restoreDefaults. build creates a fresh vertical root, while populate clears and
 * refills an existing one, which lets the caller rebuild the panel after the mappings change.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class AndroidGamepadMappingPanel {
    private AndroidGamepadMappingPanel() {
    }

    static LinearLayout build(
            final Context context,
            final Labels labels,
            final List<AndroidGamepadMappingSystems.Target> targets,
            final Callbacks callbacks
    ) {
        final LinearLayout root = UiPrimitives.vertical(context);
        populate(context, root, labels, targets, callbacks);
        return root;
    }

    static void populate(
            final Context context,
            final LinearLayout root,
            final Labels labels,
            final List<AndroidGamepadMappingSystems.Target> targets,
            final Callbacks callbacks
    ) {
        // Clearing first makes populate repeatable on the same root without duplicating rows.
        root.removeAllViews();
        final int actionHeightDp = AndroidResponsiveUi.isCompactPhone(context) ? 36 : 38;
        final int rowGapDp = AndroidResponsiveUi.isCompactPhone(context) ? 8 : 10;
        final LinearLayout actions = UiPrimitives.horizontal(context);
        actions.setGravity(Gravity.CENTER);
        final View saveButton = compactActionButton(context, callbacks.actionButton(labels.saveProfile, view -> callbacks.saveProfile()));
        final View loadButton = compactActionButton(context, callbacks.actionButton(labels.loadProfile, view -> callbacks.loadProfile()));
        // Both buttons get width 0 and weight 1, so they split the row evenly; only the load
        // button gets a left margin, giving one gap between them.
        actions.addView(saveButton, new LinearLayout.LayoutParams(0, DesignTokens.dp(context, actionHeightDp), 1));
        final LinearLayout.LayoutParams loadParams = new LinearLayout.LayoutParams(0, DesignTokens.dp(context, actionHeightDp), 1);
        loadParams.setMargins(DesignTokens.dp(context, rowGapDp), 0, 0, 0);
        actions.addView(loadButton, loadParams);
        final LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, actionHeightDp));
        actionsParams.setMargins(0, 0, 0, DesignTokens.dp(context, 10));
        root.addView(actions, actionsParams);

        // Rows keep the list's order; an empty list leaves just the action row and the footer.
        for (final AndroidGamepadMappingSystems.Target target : targets) {
            root.addView(callbacks.mappingRow(target));
        }

        final LinearLayout footer = UiPrimitives.horizontal(context);
        footer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        final LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, actionHeightDp));
        footerParams.setMargins(0, DesignTokens.dp(context, 10), 0, 0);
        final View restoreButton = compactActionButton(context, callbacks.actionButton(labels.restoreDefaults, view -> callbacks.restoreDefaults()));
        // The restore button is given the footer's full width at the shared action height.
        footer.addView(restoreButton, new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, actionHeightDp)));
        root.addView(footer, footerParams);
    }

    /**
     * Only TextView buttons get the smaller text size, 11.5 on compact phones and 12.5 otherwise;
     * other view types are returned unchanged.
     */
    private static View compactActionButton(final Context context, final View button) {
        if (button instanceof TextView) {
            ((TextView) button).setTextSize(AndroidResponsiveUi.isCompactPhone(context) ? 11.5f : 12.5f);
        }
        return button;
    }

    /**
     * Caller-supplied button texts, so the labels are passed in rather than looked up here.
     */
    static final class Labels {
        final String saveProfile;
        final String loadProfile;
        final String restoreDefaults;

        Labels(final String saveProfile, final String loadProfile, final String restoreDefaults) {
            this.saveProfile = saveProfile;
            this.loadProfile = loadProfile;
            this.restoreDefaults = restoreDefaults;
        }
    }

    /**
     * The host supplies the profile actions and builds both the button views and the per-target
     * rows.
     */
    interface Callbacks {
        void saveProfile();

        void loadProfile();

        void restoreDefaults();

        View actionButton(String label, View.OnClickListener onClick);

        View mappingRow(AndroidGamepadMappingSystems.Target target);
    }
}
