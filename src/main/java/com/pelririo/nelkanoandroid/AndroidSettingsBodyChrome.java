/*
 * Wraps settings content in a ScrollView after giving it 24dp side, 18dp top and 32dp bottom
 * padding. The padding is set on the content, so it scrolls with that content.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class AndroidSettingsBodyChrome {
    private AndroidSettingsBodyChrome() {
    }

    static ScrollView build(Context context, LinearLayout content) {
        ScrollView scrollView = new ScrollView(context);
        content.setPadding(
                DesignTokens.dp(context, 24),
                DesignTokens.dp(context, 18),
                DesignTokens.dp(context, 24),
                DesignTokens.dp(context, 32)
        );
        scrollView.addView(content);
        return scrollView;
    }
}
