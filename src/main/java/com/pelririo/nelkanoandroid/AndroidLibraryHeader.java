/*
 * Arranges caller-supplied header controls into one of two layouts. The choice depends on the
 * responsive header mode and the portrait flag. Sizes come from AndroidResponsiveUi in dp and are
 * converted with DesignTokens.dp, either once at the start or, for icon-sized controls, inside
 * headerIconParams. In the stacked layout the system filter is wrapped in its own frame, while the
 * other controls are added directly.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class AndroidLibraryHeader {
    private AndroidLibraryHeader() {}

    /**
     * Each passed view is added exactly once and must not already have a parent. title may be
     * null and is shown only in the wide inline layout.
     */
    static View build(Context context,
                      View title,
                      View systemFilter,
                      View collectionFilter,
                      View sortSelector,
                      View searchBox,
                      View viewModeButton,
                      View friendsButton,
                      View resetFiltersButton,
                      View addButton,
                      boolean portrait) {
        // Responsive values are read once per build, so a header built before a configuration
        // change keeps its old sizes until it is built again.
        AndroidResponsiveUi.HeaderMode mode = AndroidResponsiveUi.headerMode(context);
        boolean compactPhone = AndroidResponsiveUi.isCompactPhone(context);
        int controlHeight = DesignTokens.dp(context, AndroidResponsiveUi.controlHeight(context));
        int gap = DesignTokens.dp(context, AndroidResponsiveUi.gap(context));

        LinearLayout header = UiPrimitives.horizontal(context);
        int pagePaddingX = DesignTokens.dp(context, AndroidResponsiveUi.pagePaddingX(context));
        // Side padding only; the stacked branch later overrides it and adds 6dp of vertical
        // padding.
        header.setPadding(pagePaddingX, 0, pagePaddingX, 0);

        // Wide inline mode puts everything on one row: title, flexible search box, system filter,
        // sort selector, then five icon-sized controls (collection filter, view mode, reset
        // filters, friends, add). portrait forces the stacked layout.
        if (mode == AndroidResponsiveUi.HeaderMode.WIDE_INLINE && !portrait) {
            header.setGravity(Gravity.CENTER_VERTICAL);
            // Matches the 62dp title height so the row does not shrink when the controls are
            // shorter.
            header.setMinimumHeight(DesignTokens.dp(context, 62));
            if (title != null) {
                header.addView(title, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, DesignTokens.dp(context, 62)));
            }

            // Zero width with weight 1 lets the search box take whatever width the fixed-size
            // controls leave.
            LinearLayout.LayoutParams searchBoxParams = new LinearLayout.LayoutParams(0, controlHeight, 1);
            searchBoxParams.setMargins(DesignTokens.dp(context, 12), 0, 0, 0);
            header.addView(searchBox, searchBoxParams);

            LinearLayout.LayoutParams systemParams = new LinearLayout.LayoutParams(
                    DesignTokens.dp(context, 92), controlHeight);
            systemParams.setMargins(DesignTokens.dp(context, 14), 0, 0, 0);
            header.addView(systemFilter, systemParams);

            LinearLayout.LayoutParams sortSelectorParams = new LinearLayout.LayoutParams(
                    DesignTokens.dp(context, 124), controlHeight);
            sortSelectorParams.setMargins(gap, 0, 0, 0);
            header.addView(sortSelector, sortSelectorParams);
            // The first icon gets a 12dp start margin and the rest 8dp; the 11dp value is applied
            // to both the top and bottom margins.
            header.addView(collectionFilter, headerIconParams(context, 12, 11));
            header.addView(viewModeButton, headerIconParams(context, 8, 11));
            header.addView(resetFiltersButton, headerIconParams(context, 8, 11));
            header.addView(friendsButton, headerIconParams(context, 8, 11));
            header.addView(addButton, headerIconParams(context, 8, 11));
            return header;
        }

        // Stacked layout uses two rows. The top row holds the search box, friends and add. The
        // bottom row holds the system filter, sort selector, collection filter, view mode and reset
        // filters.
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(pagePaddingX, DesignTokens.dp(context, 6), pagePaddingX, DesignTokens.dp(context, 6));
        // Minimum height is 90dp on compact phones and 98dp elsewhere.
        header.setMinimumHeight(DesignTokens.dp(context, compactPhone ? 90 : 98));

        LinearLayout top = UiPrimitives.horizontal(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(searchBox, new LinearLayout.LayoutParams(0, controlHeight, 1));
        // headerIconParams expects dp units, so the raw gap from AndroidResponsiveUi is passed
        // here, unlike the gap local, which is already in pixels.
        top.addView(friendsButton, headerIconParams(context, AndroidResponsiveUi.gap(context), 0));
        top.addView(addButton, headerIconParams(context, AndroidResponsiveUi.gap(context), 0));
        // The top row is one gap taller than the controls, which spaces it from the bottom row.
        header.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controlHeight + gap));

        LinearLayout bottom = UiPrimitives.horizontal(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        // The slot gets the row-level size from systemFilterParams (58dp or 72dp wide), and the
        // filter sits centred inside at 32dp or 36dp high.
        bottom.addView(systemFilterSlot(context, systemFilter), systemFilterParams(context));
        LinearLayout.LayoutParams sortSelectorParams = new LinearLayout.LayoutParams(
                0, controlHeight, compactPhone ? 1.25f : 1);
        sortSelectorParams.setMargins(gap, 0, 0, 0);
        bottom.addView(sortSelector, sortSelectorParams);
        bottom.addView(collectionFilter, headerIconParams(context, AndroidResponsiveUi.gap(context), 0));
        bottom.addView(viewModeButton, headerIconParams(context, AndroidResponsiveUi.gap(context), 0));
        bottom.addView(resetFiltersButton, headerIconParams(context, AndroidResponsiveUi.gap(context), 0));
        header.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controlHeight));
        return header;
    }

    /**
     * Margins are given in dp and converted here. topMargin sets both the top and bottom margins,
     * and the end margin is always zero.
     */
    private static LinearLayout.LayoutParams headerIconParams(Context context, int startMargin, int topMargin) {
        int size = headerIconButtonSize(context);
        int height = DesignTokens.dp(context, AndroidResponsiveUi.controlHeight(context));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, height);
        params.setMargins(DesignTokens.dp(context, startMargin), DesignTokens.dp(context, topMargin),
                0, DesignTokens.dp(context, topMargin));
        return params;
    }

    private static LinearLayout.LayoutParams systemFilterParams(Context context) {
        boolean compactPhone = AndroidResponsiveUi.isCompactPhone(context);
        int width = DesignTokens.dp(context, compactPhone ? 58 : 72);
        return new LinearLayout.LayoutParams(width, DesignTokens.dp(context, AndroidResponsiveUi.controlHeight(context)));
    }

    private static int headerIconButtonSize(Context context) {
        boolean compactPhone = AndroidResponsiveUi.isCompactPhone(context);
        // Compact phones use a fixed 36dp icon width, and other devices use the responsive icon
        // size.
        return DesignTokens.dp(context, compactPhone ? 36 : AndroidResponsiveUi.iconButtonSize(context));
    }

    private static View systemFilterSlot(Context context, View systemFilter) {
        FrameLayout slot = new FrameLayout(context);
        int height = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 32 : 36);
        slot.addView(systemFilter, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
        return slot;
    }
}
