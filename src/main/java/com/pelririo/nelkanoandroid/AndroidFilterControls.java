/*
 * Builds the library's filter and selector controls through MainActivityContract, which supplies
 * text styling, dp conversion, elevation and gamepad focus. Pills, selectors, buttons and rows
 * share keepSingleLine so labels never wrap. Selector dialogs are built in two steps:
 * selectorDialog assembles a scrollable padded panel with a title and close button and returns a
 * DialogView, the caller adds rows such as selectorRow to its panel, then showSelectorDialog
 * attaches gamepad handling, shows the dialog and sizes its window. Most sizes switch on the
 * compact-phone check.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AndroidFilterControls {
    private AndroidFilterControls() {
    }

    /**
     * Active pills get the primary background and elevation 1; inactive ones get the secondary
     * background and elevation 0.
     */
    static TextView filterPill(final MainActivityContract activity, final String label, final boolean active) {
        final TextView pill = activity.text(label, DesignTokens.COLOR_TEXT, AndroidResponsiveUi.isCompactPhone(activity) ? 12 : 14, DesignTokens.FONT_BOLD);
        activity.gamepadFocusable(pill);
        pill.setGravity(Gravity.CENTER);
        keepSingleLine(pill);
        pill.setBackground(DesignTokens.fill(activity, active ? DesignTokens.COLOR_ACTION_PRIMARY_BG : DesignTokens.COLOR_ACTION_SECONDARY_BG, DesignTokens.RADIUS_PILL));
        activity.elevateIfLight(pill, active ? 1 : 0);
        // Fixed size, 62x32dp on compact phones and 74x34dp otherwise, so long labels are
        // ellipsized rather than widening the pill.
        final LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 62 : 74), activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 32 : 34));
        // Only a right margin of the responsive gap, so a row of pills is spaced without trailing
        // space before the first one.
        pillParams.setMargins(0, 0, activity.dp(AndroidResponsiveUi.gap(activity)), 0);
        pill.setLayoutParams(pillParams);
        return pill;
    }

    /**
     * Gets no click listener or gamepad focus here; the caller must add both if it needs them.
     */
    static TextView selector(final MainActivityContract activity, final String text, final boolean strong) {
        final TextView selector = activity.text(text, DesignTokens.COLOR_TEXT, AndroidResponsiveUi.isCompactPhone(activity) ? 12 : 14, DesignTokens.FONT_REGULAR);
        selector.setGravity(Gravity.CENTER_VERTICAL);
        keepSingleLine(selector);
        selector.setPadding(activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 9 : 12), 0, activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 9 : 12), 0);
        selector.setBackground(DesignTokens.fill(activity, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        activity.elevateIfLight(selector, 1);
        return selector;
    }

    /**
     * Side padding drops from 14dp to 5dp on compact phones, leaving more room for the label
     * before it is ellipsized.
     */
    static TextView systemFilterButton(final MainActivityContract activity, final String text, final View.OnClickListener listener) {
        final TextView button = activity.text(text, DesignTokens.COLOR_ACTION_ICON, AndroidResponsiveUi.isCompactPhone(activity) ? 11 : 14, DesignTokens.FONT_BOLD);
        activity.elevateIfLight(button, 1);
        button.setBackground(DesignTokens.fill(activity, DesignTokens.COLOR_ACTION_PRIMARY_BG, 8));
        button.setPadding(activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 5 : 14), 0, activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 5 : 14), 0);
        button.setGravity(Gravity.CENTER);
        keepSingleLine(button);
        activity.gamepadFocusable(button);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * The selected row shows its text in the primary colour; the gravity argument controls text
     * alignment, and each row is full width with a top margin of the responsive gap.
     */
    static TextView selectorRow(final MainActivityContract activity, final String text, final boolean selected, final int gravity, final View.OnClickListener listener) {
        final TextView row = activity.text(text, selected ? DesignTokens.COLOR_PRIMARY : DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        row.setGravity(gravity);
        keepSingleLine(row);
        row.setPadding(activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 12 : 16), 0, activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 12 : 16), 0);
        row.setBackground(DesignTokens.fill(activity, DesignTokens.COLOR_CARD_BG, 8));
        activity.gamepadFocusable(row);
        row.setOnClickListener(listener);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 44 : 48));
        params.setMargins(0, activity.dp(AndroidResponsiveUi.gap(activity)), 0, 0);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * horizontalPaddingDp and verticalPaddingDp are the horizontal and vertical body padding in
     * dp. Compact phones trim 4dp from each, but never below 12: 20 becomes 16, and 14 becomes
     * 12.
     */
    static DialogView selectorDialog(final MainActivityContract activity, final String title, final int horizontalPaddingDp, final int verticalPaddingDp) {
        // The dialog is captured by the close button's lambda below, so that button dismisses this
        // exact dialog.
        final Dialog dialog = new Dialog(activity);
        final LinearLayout body = activity.vertical();
        final int dialogHorizontalPadding = AndroidResponsiveUi.isCompactPhone(activity) ? Math.max(12, horizontalPaddingDp - 4) : horizontalPaddingDp;
        final int dialogVerticalPadding = AndroidResponsiveUi.isCompactPhone(activity) ? Math.max(12, verticalPaddingDp - 4) : verticalPaddingDp;
        body.setPadding(activity.dp(dialogHorizontalPadding), activity.dp(dialogVerticalPadding), activity.dp(dialogHorizontalPadding), activity.dp(dialogVerticalPadding));
        body.setBackground(DesignTokens.stroke(activity, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));
        final LinearLayout header = activity.horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The title takes all width left over by weight 1, leaving the close button a fixed square
        // at the end.
        header.addView(activity.titleText(title), new LinearLayout.LayoutParams(0, activity.dp(42), 1));
        final int closeSize = AndroidResponsiveUi.isCompactPhone(activity) ? 34 : 36;
        header.addView(activity.iconButton(com.pelririo.nelkanoandroid.R.drawable.ic_close, view -> dialog.dismiss()), new LinearLayout.LayoutParams(activity.dp(closeSize), activity.dp(closeSize)));
        body.addView(header, new LinearLayout.LayoutParams(-1, activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 42 : 46)));
        // The divider is added before rows, so rows added later by the caller appear below it.
        activity.divider(body);
        final ScrollView scroll = new ScrollView(activity);
        // The panel scrolls inside the ScrollView, so a long list stays usable when
        // showSelectorDialog caps the window height.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        final FrameLayout root = new FrameLayout(activity);
        final int rootPadding = activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 8 : 12);
        root.setPadding(rootPadding, rootPadding, rootPadding, rootPadding);
        // Not clipping to padding lets the panel's shadow or edges draw into the root padding.
        root.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        dialog.setContentView(root);
        // The panel is returned as the place for the caller's rows before showSelectorDialog is
        // called.
        return new DialogView(dialog, scroll, body);
    }

    /**
     * Expects a DialogView from selectorDialog with its rows already added.
     */
    static void showSelectorDialog(final MainActivityContract activity, final DialogView view, final int maxWidthDp, final int landscapeMaxHeightDp) {
        // Gamepad handling is attached before show so it is in place when the dialog first
        // appears.
        activity.attachGamepadDialog(view.dialog, view.scroll, null);
        view.dialog.show();
        // The window is read after show; if it is null, the dialog shows with default size and
        // background.
        final Window window = view.dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded panel and root padding show instead
            // of the default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            final boolean portrait = AndroidResponsiveUi.isPortrait(activity);
            // Margin is 12dp on compact phones, else 20dp in portrait and 32dp in landscape; e.g.
            // maxWidthDp 420 at density 2 gives 840px, and a 1080px portrait screen gives min(840,
            // 1080 - 40) = 840px.
            final int horizontalMargin = activity.dp(AndroidResponsiveUi.isCompactPhone(activity) ? 12 : portrait ? 20 : 32);
            // Portrait uses 80% of the screen height, e.g. 2000px gives 1600px. Landscape uses
            // landscapeMaxHeightDp, capped at the screen height minus 32dp.
            final int maxHeight = portrait
                    ? (int) (screenHeight * 0.80f)
                    : Math.min(activity.dp(landscapeMaxHeightDp), screenHeight - activity.dp(32));
            // Width is maxWidthDp, capped at the screen width minus one horizontal margin.
            window.setLayout(
                    Math.min(activity.dp(maxWidthDp), screenWidth - horizontalMargin),
                    maxHeight
            );
        }
    }

    /**
     * Forces a single end-ellipsized line; unlike configureButtonText it leaves padding and
     * gravity to the caller.
     */
    private static void keepSingleLine(final TextView textView) {
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setHorizontallyScrolling(false);
    }

    /**
     * panel is the padded body inside scroll, where callers add their rows.
     */
    static final class DialogView {
        final Dialog dialog;
        final ScrollView scroll;
        final LinearLayout panel;

        DialogView(final Dialog dialog, final ScrollView scroll, final LinearLayout panel) {
            this.dialog = dialog;
            this.scroll = scroll;
            this.panel = panel;
        }
    }
}
