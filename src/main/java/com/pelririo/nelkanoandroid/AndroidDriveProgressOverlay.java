/*
 * Builds a hidden overlay holding a small spinner beside a status line inside a rounded card.
 * build returns an OverlayView with handles to the root, text and spinner, so the caller can show
 * the overlay, update the status text and hide it again. Nothing here changes visibility after
 * construction.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class AndroidDriveProgressOverlay {
    private AndroidDriveProgressOverlay() {
    }

    static OverlayView build(final Context context, final String initialStatus) {
        final FrameLayout root = new FrameLayout(context);
        // Starts GONE, so the caller must set it visible to show progress.
        root.setVisibility(View.GONE);
        root.setPadding(DesignTokens.dp(context, 12), DesignTokens.dp(context, 8), DesignTokens.dp(context, 12), DesignTokens.dp(context, 8));
        final LinearLayout panel = UiPrimitives.horizontal(context);
        panel.setBackground(DesignTokens.fill(context, DesignTokens.COLOR_CARD_BG, 14));
        panel.setPadding(DesignTokens.dp(context, 12), DesignTokens.dp(context, 8), DesignTokens.dp(context, 12), DesignTokens.dp(context, 8));
        final ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        final LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(DesignTokens.dp(context, 16), DesignTokens.dp(context, 16));
        spinnerParams.setMargins(0, 0, DesignTokens.dp(context, 8), 0);
        panel.addView(spinner, spinnerParams);
        final TextView status = UiPrimitives.text(context, initialStatus, DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
        // -2 is WRAP_CONTENT, so the card grows with the status text rather than filling the
        // width.
        panel.addView(status, new LinearLayout.LayoutParams(-2, -2));
        final FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(-2, -2);
        final int margin = DesignTokens.dp(context, 12);
        panelParams.setMargins(margin, margin, margin, margin);
        root.addView(panel, panelParams);
        // A clickable root consumes taps inside its bounds, so touches on the overlay do not reach
        // views beneath it.
        root.setClickable(true);
        return new OverlayView(root, status, spinner);
    }

    /**
     * Handles for the caller: root for visibility, text for status updates, spinner for the
     * indicator.
     */
    static final class OverlayView {
        final FrameLayout root;
        final TextView text;
        final ProgressBar spinner;

        OverlayView(final FrameLayout root, final TextView text, final ProgressBar spinner) {
            this.root = root;
            this.text = text;
            this.spinner = spinner;
        }
    }
}
