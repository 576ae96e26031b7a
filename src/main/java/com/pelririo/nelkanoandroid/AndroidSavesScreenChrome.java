/*
 * Stacks a header, a divider and a scroll area vertically on the surface colour. The header keeps
 * its wrapped height, while the scroll area, with height 0 and weight 1, fills all remaining
 * space.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class AndroidSavesScreenChrome {
    private AndroidSavesScreenChrome() {
    }

    static View build(Context context, View header, View scrollView) {
        LinearLayout root = UiPrimitives.vertical(context);
        root.setBackgroundColor(DesignTokens.COLOR_SURFACE);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        UiPrimitives.divider(context, root);
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }
}
