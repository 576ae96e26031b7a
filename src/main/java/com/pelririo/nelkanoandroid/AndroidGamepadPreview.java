/*
 * Builds the static gamepad preview views for the settings screen. pad() lays out a three-by-three
 * grid that shows arrow glyphs in the edge cells, with hint text beside it. buttons() lays out a
 * row of shoulder, face and menu buttons. The caller's factory creates each button view from a
 * label and a MainActivitySettingsPage button code, so the caller decides how each one looks and
 * behaves, and this class only sizes and orders the views.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AndroidGamepadPreview {
    /**
     * Called once per button in buttons(); each call must return a new view with no parent, since
     * every result is added to the row.
     */
    interface ButtonFactory { TextView create(String label, int button); }
    private AndroidGamepadPreview() {}

    /**
     * The grid has a fixed size, and the hint takes all the remaining width through weight 1 with
     * zero width; a height of -1 is MATCH_PARENT.
     */
    static View pad(Context context, String hint) {
        LinearLayout row = UiPrimitives.horizontal(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        // Cells fill row by row across the three columns, so the empty strings keep the corners
        // and the centre blank and the arrows form a cross.
        addPadCell(context, grid, ""); addPadCell(context, grid, "↑"); addPadCell(context, grid, "");
        addPadCell(context, grid, "←"); addPadCell(context, grid, ""); addPadCell(context, grid, "→");
        addPadCell(context, grid, ""); addPadCell(context, grid, "↓"); addPadCell(context, grid, "");
        row.addView(grid, new LinearLayout.LayoutParams(DesignTokens.dp(context, 132), DesignTokens.dp(context, 128)));
        TextView text = UiPrimitives.text(context, hint, DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
        text.setGravity(Gravity.CENTER_VERTICAL); row.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
        return row;
    }

    /**
     * Order is L, B, A, R as 54dp squares, then SEL and STA as wider 86x38dp buttons with extra
     * start margins of 12dp and 8dp, which separate them from the face buttons.
     */
    static View buttons(Context context, ButtonFactory factory) {
        LinearLayout row = UiPrimitives.horizontal(context);
        row.setGravity(Gravity.CENTER);
        row.addView(factory.create("L", MainActivitySettingsPage.GBA_BUTTON_L), circleParams(context));
        row.addView(factory.create("B", MainActivitySettingsPage.GBA_BUTTON_B), circleParams(context));
        row.addView(factory.create("A", MainActivitySettingsPage.GBA_BUTTON_A), circleParams(context));
        row.addView(factory.create("R", MainActivitySettingsPage.GBA_BUTTON_R), circleParams(context));
        LinearLayout.LayoutParams select = new LinearLayout.LayoutParams(DesignTokens.dp(context, 86), DesignTokens.dp(context, 38));
        select.setMargins(DesignTokens.dp(context, 12), 0, 0, 0);
        row.addView(factory.create("SEL", MainActivitySettingsPage.GBA_BUTTON_SELECT), select);
        LinearLayout.LayoutParams start = new LinearLayout.LayoutParams(DesignTokens.dp(context, 86), DesignTokens.dp(context, 38));
        start.setMargins(DesignTokens.dp(context, 8), 0, 0, 0);
        row.addView(factory.create("STA", MainActivitySettingsPage.GBA_BUTTON_START), start);
        return row;
    }

    private static void addPadCell(Context context, GridLayout grid, String label) {
        TextView text = new TextView(context);
        text.setText(label);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Every cell is a plain 46dp square with a 2dp margin on each side.
        params.width = DesignTokens.dp(context, 46); params.height = DesignTokens.dp(context, 46);
        params.setMargins(DesignTokens.dp(context, 2), DesignTokens.dp(context, 2), DesignTokens.dp(context, 2), DesignTokens.dp(context, 2));
        grid.addView(text, params);
    }

    /**
     * Returns new params on each call, because a LayoutParams object belongs to the view it is
     * added with, and sharing one would tie the buttons' layouts together.
     */
    private static LinearLayout.LayoutParams circleParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DesignTokens.dp(context, 54), DesignTokens.dp(context, 54));
        params.setMargins(DesignTokens.dp(context, 4), 0, DesignTokens.dp(context, 4), 0);
        return params;
    }
}
