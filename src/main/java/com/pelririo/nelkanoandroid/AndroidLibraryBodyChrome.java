/*
 * Wraps the library body in a vertical shell with responsive side padding, 8dp top padding on
 * compact phones and 12dp elsewhere, and no bottom padding, and lets the content fill the
 * remaining height.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class AndroidLibraryBodyChrome {
    private AndroidLibraryBodyChrome() {}

    static View build(Context context, View content) {
        LinearLayout shell = UiPrimitives.vertical(context);
        shell.setPadding(DesignTokens.dp(context, AndroidResponsiveUi.pagePaddingX(context)),
                DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 8 : 12),
                DesignTokens.dp(context, AndroidResponsiveUi.pagePaddingX(context)), 0);
        // Zero height with weight 1 makes the content take all vertical space inside the shell.
        shell.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return shell;
    }
}
