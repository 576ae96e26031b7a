/*
 * Builds the second-screen views in code: a fixed dark palette, dp conversion, rounded
 * backgrounds, and factories for text labels, accent buttons and list rows. Each size passes
 * through dp, so layouts scale with display density. The button and row factories reuse text and
 * background, so styling is defined once.
 */
package com.pelririo.nelkano.secondscreen;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SecondScreenUi {
    static final int BG = 0xFF05050A;
    static final int CARD = 0xFF121216;
    static final int TEXT = 0xFFFFFFFF;
    static final int MUTED = 0xFFAAA8B2;
    static final int ACCENT = 0xFFB51EFF;
    private SecondScreenUi() {}
    /**
     * Converts density-independent pixels to physical pixels and rounds to the nearest pixel. For
     * example, 16 dp at density 2.75 gives 44 px.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); t.setGravity(Gravity.CENTER_VERTICAL); return t;
    }
    static GradientDrawable background(int color, int radius, Context c) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(c, radius)); return g; }
    static TextView button(Context c, String s, View.OnClickListener click) { TextView b = text(c, s, 15, TEXT, true); b.setGravity(Gravity.CENTER); b.setBackground(background(ACCENT, 8, c)); b.setOnClickListener(click); b.setClickable(true); b.setFocusable(true); return b; }
    static LinearLayout row(Context c, String name, String mode, String resolution) {
        LinearLayout r = new LinearLayout(c); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(c,16), dp(c,12), dp(c,16), dp(c,12)); r.setBackground(background(CARD, 8, c));
        LinearLayout names = new LinearLayout(c); names.setOrientation(LinearLayout.VERTICAL); names.addView(text(c, name, 16, TEXT, true), new LinearLayout.LayoutParams(-1, dp(c,26))); names.addView(text(c, mode, 13, MUTED, false), new LinearLayout.LayoutParams(-1, dp(c,22)));
        // Zero width with weight 1 lets the name and mode column take all width left over after
        // the optional resolution label.
        r.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        // The resolution label is added only when non-empty, with a fixed 110 dp width and end
        // alignment. When there is no resolution, the name column spans the whole row.
        if (resolution != null && !resolution.isEmpty()) { TextView t = text(c, resolution, 13, MUTED, true); t.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); r.addView(t, new LinearLayout.LayoutParams(dp(c,110), -1)); }
        return r;
    }
    /**
     * Width -1 is MATCH_PARENT. The 8 dp bottom margin spaces out children stacked vertically with
     * these params.
     */
    static LinearLayout.LayoutParams spacedParams(Context c, int height) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(c, height)); p.setMargins(0, 0, 0, dp(c, 8)); return p; }
}
