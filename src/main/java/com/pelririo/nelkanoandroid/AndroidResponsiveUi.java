/*
 * Sorts the display into size classes by dp and maps each class to page padding, control sizes,
 * gaps, a control scale and a header layout. Compact means a shortest side under 380 dp, normal
 * 380 to 599, and tablet-or-wide a shortest side of at least 600 or a landscape width of at least
 * 720. Library view modes are also narrowed to the compact-or-list pair.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.util.DisplayMetrics;

final class AndroidResponsiveUi {
    enum HeaderMode {
        COMPACT_STACKED,
        NORMAL_STACKED,
        WIDE_INLINE
    }

    private AndroidResponsiveUi() {
    }

    static int screenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density is floored at 0.1 so the division never hits zero, and the result is at least 1;
        // 1080 px at density 2.75 gives 393 dp.
        return Math.max(1, Math.round(metrics.widthPixels / Math.max(0.1f, metrics.density)));
    }

    static int screenHeightDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(1, Math.round(metrics.heightPixels / Math.max(0.1f, metrics.density)));
    }

    static boolean isPortrait(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels > metrics.widthPixels;
    }

    static boolean isCompactPhone(Context context) {
        return Math.min(screenWidthDp(context), screenHeightDp(context)) < 380;
    }

    static boolean isNormalPhone(Context context) {
        int shortest = Math.min(screenWidthDp(context), screenHeightDp(context));
        return shortest >= 380 && shortest < 600;
    }

    /**
     * A landscape phone can be both compact and wide, for example 740 by 360 dp.
     */
    static boolean isTabletOrWide(Context context) {
        return Math.min(screenWidthDp(context), screenHeightDp(context)) >= 600
                || !isPortrait(context) && screenWidthDp(context) >= 720;
    }

    /**
     * These size helpers test compact before wide, so that 740 by 360 dp phone gets the compact
     * values.
     */
    static int pagePaddingX(Context context) {
        if (isCompactPhone(context)) return 12;
        if (isTabletOrWide(context)) return 24;
        return 18;
    }

    static int iconButtonSize(Context context) {
        if (isCompactPhone(context)) return 38;
        if (isTabletOrWide(context)) return 46;
        return 42;
    }

    static int controlHeight(Context context) {
        if (isCompactPhone(context)) return 38;
        if (isTabletOrWide(context)) return 44;
        return 40;
    }

    static int gap(Context context) {
        if (isCompactPhone(context)) return 6;
        if (isTabletOrWide(context)) return 12;
        return 8;
    }

    static float controlScale(Context context) {
        if (isCompactPhone(context)) return 0.88f;
        if (isTabletOrWide(context)) return 1.04f;
        return 1f;
    }

    /**
     * For example, 40 dp on a compact phone becomes 35 dp, and the result never falls below 1.
     */
    static int scaledControlDp(Context context, int dp) {
        return Math.max(1, Math.round(dp * controlScale(context)));
    }

    /**
     * Tests wide first, so the 740 by 360 dp phone gets WIDE_INLINE while its sizes stay compact.
     */
    static HeaderMode headerMode(Context context) {
        if (isTabletOrWide(context)) return HeaderMode.WIDE_INLINE;
        if (isCompactPhone(context)) return HeaderMode.COMPACT_STACKED;
        return HeaderMode.NORMAL_STACKED;
    }

    static LibraryCardSize compactCardSize() {
        return LibraryCardSize.COMPACT;
    }

    /**
     * Every mode other than LIST becomes COMPACT; the toggle below likewise sends every non-LIST
     * mode to LIST.
     */
    static LibraryViewMode coerceCompactOrList(LibraryViewMode mode) {
        return mode == LibraryViewMode.LIST
                ? LibraryViewMode.LIST
                : LibraryViewMode.COMPACT;
    }

    static LibraryViewMode toggleCompactOrList(LibraryViewMode mode) {
        return mode == LibraryViewMode.LIST
                ? LibraryViewMode.COMPACT
                : LibraryViewMode.LIST;
    }
}
