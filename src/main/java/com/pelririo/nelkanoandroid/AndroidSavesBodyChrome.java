/*
 * Wraps saves-page content in a vertical body with the size class's side padding, a top padding of
 * 8 dp on compact phones and 12 dp otherwise, and no bottom padding.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class AndroidSavesBodyChrome {
    private AndroidSavesBodyChrome() {
    }

    static View build(Context context, View content) {
        LinearLayout body = UiPrimitives.vertical(context);
        body.setPadding(
                DesignTokens.dp(context, AndroidResponsiveUi.pagePaddingX(context)),
                DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 8 : 12),
                DesignTokens.dp(context, AndroidResponsiveUi.pagePaddingX(context)),
                0);
        // Zero height with weight 1 lets the content fill the body's height.
        body.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
        return body;
    }
}
