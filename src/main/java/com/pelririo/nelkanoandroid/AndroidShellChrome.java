/*
 * Assembles the app's outer frame: a vertical shell whose upper area holds a tab content frame
 * with a settings overlay on top of it, above a fixed-height bottom navigation bar. The caller
 * receives the root, the inner tab frame and the empty nav bar through ShellView, to fill with
 * content and navigation items.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class AndroidShellChrome {
    private AndroidShellChrome() {
    }

    static ShellView build(Context context, View settingsOverlay) {
        LinearLayout shell = UiPrimitives.vertical(context);
        shell.setId(R.id.main);
        shell.setBackgroundColor(DesignTokens.COLOR_APP_BG);
        FrameLayout content = new FrameLayout(context);
        FrameLayout tabContent = new FrameLayout(context);
        content.addView(tabContent, new FrameLayout.LayoutParams(-1, -1));
        // The overlay is added after tabContent, so it draws above it, and it wraps its content
        // height anchored to the bottom-end corner.
        content.addView(settingsOverlay, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.END));
        // Zero height with weight 1 makes the content area take whatever height the 54 or 58 dp
        // nav bar leaves.
        shell.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bottom = UiPrimitives.horizontal(context);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 8 : 12), DesignTokens.dp(context, 2), DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 8 : 12), DesignTokens.dp(context, 4));
        bottom.setBackground(DesignTokens.stroke(context, DesignTokens.COLOR_NAV_BG, 0, DesignTokens.COLOR_NAV_BORDER));
        shell.addView(bottom, new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 54 : 58)));
        // ShellView.content is the inner tabContent frame, not the outer frame that also holds the
        // overlay.
        return new ShellView(shell, tabContent, bottom);
    }

    static final class ShellView {
        final View root;
        final FrameLayout content;
        final LinearLayout bottomNav;

        ShellView(View root, FrameLayout content, LinearLayout bottomNav) {
            this.root = root;
            this.content = content;
            this.bottomNav = bottomNav;
        }
    }
}
