/*
 * Builds the views for settings screens: section headings, tappable rows and rows with a toggle
 * switch. Each row is a horizontal strip holding an icon bubble, a title and subtitle column, an
 * optional value label and a trailing chevron; switchRow builds a plain row and then swaps the
 * chevron for a switch. The caller supplies Callbacks that make each row reachable by gamepad
 * focus and map an icon token to a drawable. When a key is given, it is stored on the views under
 * a separate tag id for each role.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class AndroidSettingsRows {
    interface Callbacks {
        void makeGamepadFocusable(View view);
        Integer iconForToken(String iconToken);
    }

    /**
     * Four distinct tag ids hold the same key, so the id that carries it tells whether a view is
     * the row, its title, its subtitle or its value label.
     */
    private static final int TAG_VALUE_KEY = R.id.tag_value_key;
    private static final int TAG_ROW_KEY = R.id.tag_row_key;
    private static final int TAG_TITLE_KEY = R.id.tag_title_key;
    private static final int TAG_SUBTITLE_KEY = R.id.tag_subtitle_key;

    private AndroidSettingsRows() {
    }

    static TextView section(Context context, String title, String key) {
        TextView label = UiPrimitives.text(context, title, DesignTokens.COLOR_TEXT_MUTED, 11, DesignTokens.FONT_BOLD);
        // A null key leaves the heading untagged.
        if (key != null) {
            label.setTag(TAG_TITLE_KEY, key);
        }
        label.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, 34));
        params.setMargins(0, DesignTokens.dp(context, 8), 0, 0);
        label.setLayoutParams(params);
        label.setGravity(Gravity.BOTTOM);
        return label;
    }

    /**
     * The value must be non-null; an empty string leaves out the value label, and switchRow relies
     * on that. The chevron is always added last, so it is always the final child.
     */
    static View row(Context context, String icon, String title, String subtitle, String value, String key, Callbacks callbacks) {
        LinearLayout row = UiPrimitives.horizontal(context);
        callbacks.makeGamepadFocusable(row);
        if (key != null) {
            row.setTag(TAG_ROW_KEY, key);
        }
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Sizes switch on isCompactPhone. For example, padding is 12 dp on a compact phone and 18
        // dp otherwise, and the icon bubble is 38 or 44 dp.
        int horizontal = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 12 : 18);
        int iconSize = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 38 : 44);
        int glyphSize = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 21 : 24);
        row.setPadding(horizontal, 0, horizontal, 0);
        row.setBackground(DesignTokens.fill(context, DesignTokens.COLOR_CARD_BG, 8));
        UiPrimitives.elevateIfLight(context, row, 1);

        // When the callback returns null, the icon string is drawn as a text glyph in the same
        // pill-shaped bubble instead of an image.
        Integer iconRes = callbacks.iconForToken(icon);
        if (iconRes != null) {
            FrameLayout iconBubble = new FrameLayout(context);
            iconBubble.setBackground(DesignTokens.fill(context, DesignTokens.COLOR_ACCENT_SOFT_BG, DesignTokens.RADIUS_PILL));
            iconBubble.addView(UiPrimitives.iconImage(context, iconRes, glyphSize, DesignTokens.COLOR_PRIMARY), new FrameLayout.LayoutParams(glyphSize, glyphSize, Gravity.CENTER));
            row.addView(iconBubble, new LinearLayout.LayoutParams(iconSize, iconSize));
        } else {
            TextView iconBubble = UiPrimitives.text(context, icon, DesignTokens.COLOR_PRIMARY, AndroidResponsiveUi.isCompactPhone(context) ? 20 : 24, DesignTokens.FONT_BOLD);
            iconBubble.setGravity(Gravity.CENTER);
            iconBubble.setBackground(DesignTokens.fill(context, DesignTokens.COLOR_ACCENT_SOFT_BG, DesignTokens.RADIUS_PILL));
            row.addView(iconBubble, new LinearLayout.LayoutParams(iconSize, iconSize));
        }

        LinearLayout text = UiPrimitives.vertical(context);
        text.setPadding(DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 10 : 14), 0, 0, 0);
        TextView titleView = UiPrimitives.text(context, title, DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (key != null) {
            titleView.setTag(TAG_TITLE_KEY, key);
        }
        text.addView(titleView);
        TextView subtitleView = UiPrimitives.text(context, subtitle, DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (key != null) {
            subtitleView.setTag(TAG_SUBTITLE_KEY, key);
        }
        text.addView(subtitleView);
        // Zero width with weight 1 makes the text column take all leftover space, which pushes the
        // value label and chevron to the right edge.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (!value.isEmpty()) {
            TextView valueView = UiPrimitives.text(context, value, DesignTokens.COLOR_TEXT_MUTED, 14, DesignTokens.FONT_BOLD);
            valueView.setSingleLine(true);
            valueView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            if (key != null) {
                valueView.setTag(TAG_VALUE_KEY, key);
            }
            row.addView(valueView);
        }
        row.addView(UiPrimitives.iconImage(context, R.drawable.ic_chevron_right, DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 19 : 22), DesignTokens.COLOR_TEXT_MUTED), new LinearLayout.LayoutParams(DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 24 : 30), DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 24 : 30)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 66 : 76));
        // The top margin uses the responsive gap, so consecutive rows are spaced apart.
        params.setMargins(0, DesignTokens.dp(context, AndroidResponsiveUi.gap(context)), 0, 0);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Tapping anywhere on the row flips the switch, and the listener hears every change that
     * results.
     */
    static View switchRow(Context context, String icon, String title, String subtitle, boolean checked, String key, CompoundButton.OnCheckedChangeListener listener, Callbacks callbacks) {
        LinearLayout row = (LinearLayout) row(context, icon, title, subtitle, "", key, callbacks);
        // Drop the trailing chevron; the switch takes its place.
        row.removeViewAt(row.getChildCount() - 1);
        Switch toggle = new Switch(context);
        toggle.setShowText(false);
        toggle.setChecked(checked);
        // The switch can be neither clicked nor focused directly, so touch and gamepad input go
        // through the row's click listener.
        toggle.setClickable(false);
        toggle.setFocusable(false);
        // A ColorStateList uses the first entry that matches the view's state. The empty state set
        // matches anything, so it must stay last as the unchecked fallback.
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        toggle.setThumbTintList(new android.content.res.ColorStateList(states, new int[]{DesignTokens.COLOR_PRIMARY, DesignTokens.COLOR_TEXT_MUTED}));
        toggle.setTrackTintList(new android.content.res.ColorStateList(states, new int[]{DesignTokens.COLOR_PRIMARY_DARK, DesignTokens.COLOR_BORDER}));
        // The switch has no text of its own, so the title is given as its accessibility label.
        toggle.setContentDescription(title);
        toggle.setOnCheckedChangeListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DesignTokens.dp(context, 52), DesignTokens.dp(context, 40));
        params.setMargins(DesignTokens.dp(context, 12), 0, 0, 0);
        row.addView(toggle, params);
        row.setOnClickListener(v -> toggle.setChecked(!toggle.isChecked()));
        return row;
    }

}
