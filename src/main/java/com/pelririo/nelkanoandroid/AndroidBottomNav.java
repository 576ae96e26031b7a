/*
 * Fills a horizontal bar with four equal-width navigation items (home, library, saves, settings)
 * and marks the one matching the current page. Each item is built by navItem, which colours its
 * icon and label by whether it is active and forwards clicks to Callbacks.navigateTo. The
 * compact-phone check shrinks padding, icon and text sizes. Callers re-run populate whenever the
 * page changes, because the active state is fixed at build time.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AndroidBottomNav {
    private AndroidBottomNav() {
    }

    /**
     * Clears existing children first, so repeated calls replace the items instead of appending
     * another set.
     */
    static void populate(
            final Context context,
            final LinearLayout bottomNav,
            final UiPage currentPage,
            final String home,
            final String library,
            final String saves,
            final String settings,
            final Callbacks callbacks
    ) {
        bottomNav.setVisibility(View.VISIBLE);
        bottomNav.removeAllViews();
        bottomNav.addView(
                navItem(context, com.pelririo.nelkanoandroid.R.drawable.ic_nav_home, home, UiPage.HOME, currentPage, callbacks),
                itemParams()
        );
        bottomNav.addView(
                navItem(context, com.pelririo.nelkanoandroid.R.drawable.ic_nav_library, library, UiPage.LIBRARY, currentPage, callbacks),
                itemParams()
        );
        bottomNav.addView(
                navItem(context, com.pelririo.nelkanoandroid.R.drawable.ic_nav_saves, saves, UiPage.SAVES, currentPage, callbacks),
                itemParams()
        );
        bottomNav.addView(
                navItem(context, com.pelririo.nelkanoandroid.R.drawable.ic_nav_settings, settings, UiPage.SETTINGS, currentPage, callbacks),
                itemParams()
        );
    }

    /**
     * Sizes come from the compact-phone check: for example a compact phone gets a 22dp icon row
     * and a 16dp label row, otherwise 24dp and 18dp.
     */
    static View navItem(
            final Context context,
            final int iconRes,
            final String label,
            final UiPage page,
            final UiPage currentPage,
            final Callbacks callbacks
    ) {
        // Compares by identity, which works because UiPage values are compared as constants.
        final boolean active = currentPage == page;
        final LinearLayout item = UiPrimitives.vertical(context);
        item.setFocusable(true);
        item.setClickable(true);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 3 : 4), 0, DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 3 : 4));
        final ImageView icon = UiPrimitives.iconImage(context, iconRes, DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 22 : 24), active ? DesignTokens.COLOR_PRIMARY : DesignTokens.COLOR_TEXT_MUTED);
        final TextView text = UiPrimitives.text(context, label, active ? DesignTokens.COLOR_PRIMARY : DesignTokens.COLOR_TEXT_MUTED, AndroidResponsiveUi.isCompactPhone(context) ? 10 : 11, DesignTokens.FONT_BOLD);
        text.setGravity(Gravity.CENTER);
        item.addView(icon, new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 22 : 24)));
        item.addView(text, new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 16 : 18)));
        // Fires navigateTo even for the already active item; any no-op for the current page is up
        // to the callback.
        item.setOnClickListener(view -> callbacks.navigateTo(page));
        callbacks.makeGamepadFocusable(item);
        return item;
    }

    /**
     * Width 0 with weight 1 and height MATCH_PARENT gives each of the four items an equal quarter
     * of the bar.
     */
    private static LinearLayout.LayoutParams itemParams() {
        return new LinearLayout.LayoutParams(0, -1, 1);
    }

    interface Callbacks {
        void makeGamepadFocusable(View view);

        void navigateTo(UiPage page);
    }
}
