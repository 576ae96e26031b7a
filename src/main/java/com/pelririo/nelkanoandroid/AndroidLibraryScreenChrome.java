/*
 * Stacks a header, a divider and a content view on a vertical screen with the surface background;
 * the header keeps its natural height.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class AndroidLibraryScreenChrome {
    private AndroidLibraryScreenChrome() {
    }

    static View build(Context context, View header, View content) {
        LinearLayout screen = UiPrimitives.vertical(context);
        screen.setBackgroundColor(DesignTokens.COLOR_SURFACE);
        screen.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        UiPrimitives.divider(context, screen);
        // Zero height with weight 1 makes the content take all the height the header and divider
        // leave.
        screen.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
        return screen;
    }
}
