/*
 * Builds styled button views (a filled pill, a plain modal button and an icon-over-label tile)
 * from the shared design tokens. Every builder routes its view through
 * Callbacks.makeGamepadFocusable so controller navigation can reach it. configureButtonText is the
 * shared text setup that keeps labels centred on one ellipsized line.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AndroidActionButtons {
    private AndroidActionButtons() {
    }

    /**
     * Builds a primary-coloured button with the click listener already attached, then registers it
     * for gamepad focus.
     */
    static TextView pill(
            final Context context,
            final String textValue,
            final View.OnClickListener listener,
            final Callbacks callbacks
    ) {
        final TextView button = UiPrimitives.text(context, textValue, DesignTokens.COLOR_ACTION_ICON, 14, DesignTokens.FONT_BOLD);
        configureButtonText(context, button);
        button.setBackground(DesignTokens.fill(context, DesignTokens.COLOR_ACTION_PRIMARY_BG, 8));
        button.setOnClickListener(listener);
        callbacks.makeGamepadFocusable(button);
        return button;
    }

    /**
     * Unlike pill, attaches no click listener, so the caller must set one on the returned view.
     */
    static TextView modal(final Context context, final String text, final Callbacks callbacks) {
        final TextView button = UiPrimitives.text(context, text, DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        configureButtonText(context, button);
        button.setBackground(DesignTokens.fill(context, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        callbacks.makeGamepadFocusable(button);
        return button;
    }

    /**
     * Stacks an icon above a label in a vertical layout; the click listener and gamepad focus are
     * set on the container, not on the child views.
     */
    static View tile(
            final Context context,
            final int iconRes,
            final String label,
            final View.OnClickListener listener,
            final Callbacks callbacks
    ) {
        final LinearLayout tile = UiPrimitives.vertical(context);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(DesignTokens.fill(context, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        callbacks.makeGamepadFocusable(tile);
        final ImageView icon = UiPrimitives.iconImage(context, iconRes, DesignTokens.dp(context, 24));
        final TextView labelView = UiPrimitives.text(context, label, DesignTokens.COLOR_TEXT, 12, DesignTokens.FONT_BOLD);
        configureButtonText(context, labelView);
        // Width -1 is MATCH_PARENT; icon and label each get a fixed 26dp row, so the tile needs at
        // least 52dp of height to show both.
        tile.addView(icon, new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, 26)));
        tile.addView(labelView, new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, 26)));
        tile.setOnClickListener(listener);
        return tile;
    }

    /**
     * Forces one centred, end-ellipsized line with 8dp side padding and no vertical padding, so
     * long labels shrink to fit instead of wrapping.
     */
    static void configureButtonText(final Context context, final TextView textView) {
        textView.setGravity(Gravity.CENTER);
        // Zeroes both the TextView and View minimum widths so a narrow layout width is honoured
        // rather than widened by a default minimum.
        textView.setMinWidth(0);
        textView.setMinimumWidth(0);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setHorizontallyScrolling(false);
        textView.setPadding(DesignTokens.dp(context, 8), 0, DesignTokens.dp(context, 8), 0);
    }

    /**
     * Lets the caller supply gamepad focus handling without these builders depending on the
     * activity.
     */
    interface Callbacks {
        void makeGamepadFocusable(View view);
    }
}
