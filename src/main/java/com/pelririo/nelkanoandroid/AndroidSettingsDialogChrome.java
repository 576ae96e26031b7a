/*
 * Builds settings dialogs as a bordered panel with a title row, close button, divider and spacing
 * gap. The panel sits in a ScrollView inside a padded outer frame, which becomes the dialog's
 * content. build and buildCompact differ only in their sizes. Each returns a DialogView so callers
 * can add their content to the panel below the gap. show must be called afterwards: it shows the
 * dialog and then sizes its window from the screen and orientation.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class AndroidSettingsDialogChrome {
    private AndroidSettingsDialogChrome() {
    }

    /**
     * The standard layout has a 42dp title in a 48dp row and a 24dp gap below the divider. Padding
     * is 26 by 22dp, or 18 by 16dp on compact phones.
     */
    static DialogView build(Context context, View titleView) {
        Dialog dialog = new Dialog(context);
        LinearLayout panel = UiPrimitives.vertical(context);
        int padH = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 18 : 26);
        int padV = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 16 : 22);
        panel.setPadding(padH, padV, padH, padV);
        panel.setBackground(DesignTokens.stroke(context, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));

        LinearLayout titleRow = UiPrimitives.horizontal(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // The title takes weight 1, which is all the width left beside the fixed 36dp close
        // button.
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, DesignTokens.dp(context, 42), 1));
        titleRow.addView(closeButton(context, dialog), new LinearLayout.LayoutParams(DesignTokens.dp(context, 36), DesignTokens.dp(context, 36)));
        panel.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DesignTokens.dp(context, 48)));
        UiPrimitives.divider(context, panel);
        // A 1px-wide empty view acts as a vertical spacer between the divider and the caller's
        // content.
        View titleGap = new View(context);
        panel.addView(titleGap, new LinearLayout.LayoutParams(1, DesignTokens.dp(context, 24)));

        ScrollView contentScroll = modalScroll(context);
        // The panel wraps its content height inside the scroll view, so content taller than the
        // window scrolls.
        contentScroll.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout dialogChrome = modalOuter(context, contentScroll);

        dialog.setContentView(dialogChrome);
        return new DialogView(dialog, contentScroll, panel);
    }

    /**
     * Same structure as build, but with a 36dp title in a 40dp row, a 16dp gap and smaller
     * padding.
     */
    static DialogView buildCompact(Context context, View titleView) {
        Dialog dialog = new Dialog(context);
        LinearLayout panel = UiPrimitives.vertical(context);
        int padH = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 16 : 24);
        panel.setPadding(padH,
                DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 14 : 18),
                padH,
                DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 16 : 20));
        panel.setBackground(DesignTokens.stroke(context, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));

        LinearLayout titleRow = UiPrimitives.horizontal(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, DesignTokens.dp(context, 36), 1));
        titleRow.addView(closeButton(context, dialog), new LinearLayout.LayoutParams(DesignTokens.dp(context, 36), DesignTokens.dp(context, 36)));
        panel.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DesignTokens.dp(context, 40)));
        UiPrimitives.divider(context, panel);
        View titleGap = new View(context);
        panel.addView(titleGap, new LinearLayout.LayoutParams(1, DesignTokens.dp(context, 16)));

        ScrollView contentScroll = modalScroll(context);
        contentScroll.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout dialogChrome = modalOuter(context, contentScroll);

        dialog.setContentView(dialogChrome);
        return new DialogView(dialog, contentScroll, panel);
    }

    static void show(Context context, Dialog dialog) {
        // The default size is 680 by 510dp, before it is limited by the screen.
        show(context, dialog, 680, 510);
    }

    static void show(Context context, Dialog dialog, int widthDp, int heightDp) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the panel's own drawable visible, with
            // the outer frame's padding around it.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int screenW = context.getResources().getDisplayMetrics().widthPixels;
            int screenH = context.getResources().getDisplayMetrics().heightPixels;
            boolean portrait = AndroidResponsiveUi.isPortrait(context);
            // The side margin is 12dp on compact phones, 20dp in portrait and 32dp in landscape.
            int outerMargin = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 12 : (portrait ? 20 : 32));
            // In portrait the height is 80% of the screen, so a 2000px-tall screen gives 1600px
            // whatever heightDp is. In landscape it is heightDp, limited to the screen height
            // minus 32dp.
            int height = portrait
                    ? (int) (screenH * 0.80f)
                    : Math.min(DesignTokens.dp(context, heightDp), screenH - DesignTokens.dp(context, 32));
            // If widthDp in pixels is larger than the screen width minus the margin, the width
            // becomes that screen-limited value.
            window.setLayout(Math.min(DesignTokens.dp(context, widthDp), screenW - outerMargin), height);
        }
    }

    private static View closeButton(Context context, Dialog dialog) {
        FrameLayout close = UiPrimitives.iconButtonSurface(context, R.drawable.ic_close, DesignTokens.dp(context, 20), DesignTokens.COLOR_ACTION_ICON);
        close.setOnClickListener(v -> dialog.dismiss());
        return close;
    }

    private static ScrollView modalScroll(Context context) {
        return new ScrollView(context);
    }

    /**
     * Pads the scroll view by 12dp, or 8dp on compact phones. Clipping to padding is turned off so
     * children can draw into that padding.
     */
    private static FrameLayout modalOuter(Context context, View contentScroll) {
        FrameLayout outer = new FrameLayout(context);
        int margin = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 8 : 12);
        outer.setPadding(margin, margin, margin, margin);
        outer.setClipToPadding(false);
        outer.addView(contentScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return outer;
    }

    /**
     * Returned by both builders. Callers add their content to panel and pass dialog to show.
     */
    static final class DialogView {
        final Dialog dialog;
        final ScrollView scroll;
        final LinearLayout panel;

        DialogView(Dialog dialog, ScrollView scroll, LinearLayout panel) {
            this.dialog = dialog;
            this.scroll = scroll;
            this.panel = panel;
        }
    }
}
