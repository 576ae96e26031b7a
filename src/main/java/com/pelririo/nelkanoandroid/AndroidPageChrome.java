/*
 * Builds a standard page: a header with a title row and optional controls, a divider, then the
 * content filling the rest of the height. Header side padding follows the screen-size class from
 * AndroidResponsiveUi. In compact mode the title row and controls wrap their content; otherwise
 * they get fixed heights of 62 dp and 44 dp.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AndroidPageChrome {
    private AndroidPageChrome() {
    }

    static View pageRoot(Context context,
                         TextView title,
                         View controls,
                         View content,
                         boolean compact) {
        LinearLayout root = UiPrimitives.vertical(context);
        root.setBackgroundColor(DesignTokens.COLOR_SURFACE);
        LinearLayout header = UiPrimitives.vertical(context);
        // pagePaddingX is in dp and is converted to pixels here; on a normal phone it is 18.
        int px = DesignTokens.dp(context, AndroidResponsiveUi.pagePaddingX(context));
        header.setPadding(px, 0, px, 0);
        LinearLayout top = UiPrimitives.horizontal(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the title the whole width of the row.
        top.addView(title, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1));
        int topHeight = compact ? ViewGroup.LayoutParams.WRAP_CONTENT : DesignTokens.dp(context, 62);
        header.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                topHeight));
        // Without controls the header holds only the title row.
        if (controls != null) {
            int controlsHeight = compact ? ViewGroup.LayoutParams.WRAP_CONTENT : DesignTokens.dp(context, 44);
            header.addView(controls, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    controlsHeight));
        }
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        UiPrimitives.divider(context, root);
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
        return root;
    }
}
