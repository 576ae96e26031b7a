/*
 * Builds the saves screen header from views the caller supplies, picking one of two layouts. In
 * wide-inline header mode when not in portrait, everything sits in one 62dp horizontal row:
 * optional top-left content, the filter slot, a spacer, the game selector, then sort and the icon
 * buttons. In any other mode, or in portrait, the same root turns vertical. Its first row holds
 * the game selector, and its second row holds the wrapped filter, sort and three icon buttons.
 * Each supplied view is added to this tree once, so Android requires that it have no parent yet.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

final class AndroidSavesHeader {
    private AndroidSavesHeader() {
    }

    /**
     * The portrait flag comes from the caller and is checked together with the header mode.
     * topLeftContent may be null and is used only in the inline row. In the stacked layout it is
     * never added.
     */
    static View build(Context context, View topLeftContent, View filterSlot, View gameSelector, View collectionFilter,
                      View sortContent, View viewModeButton, View resetFiltersButton, boolean portrait) {
        LinearLayout root = UiPrimitives.horizontal(context);
        // These three sizes are converted to pixels once for direct use. The stacked branch still
        // passes the raw gap in dp to iconParams, because iconParams does its own conversion.
        int pad = DesignTokens.dp(context, AndroidResponsiveUi.pagePaddingX(context));
        int control = DesignTokens.dp(context, AndroidResponsiveUi.controlHeight(context));
        int gap = DesignTokens.dp(context, AndroidResponsiveUi.gap(context));
        boolean compactPhone = AndroidResponsiveUi.isCompactPhone(context);
        AndroidResponsiveUi.HeaderMode headerMode = AndroidResponsiveUi.headerMode(context);
        // Sets horizontal padding only. The stacked branch replaces this with 6dp top and bottom
        // padding as well.
        root.setPadding(pad, 0, pad, 0);
        if (headerMode == AndroidResponsiveUi.HeaderMode.WIDE_INLINE && !portrait) {
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setMinimumHeight(DesignTokens.dp(context, 62));
            if (topLeftContent != null) {
                root.addView(topLeftContent, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        DesignTokens.dp(context, 62)));
            }
            LinearLayout.LayoutParams filterLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, control);
            // The 12dp left margin separates the filter from the top-left content. Without that
            // content, the filter sits right against the page padding.
            filterLp.setMargins(topLeftContent == null ? 0 : DesignTokens.dp(context, 12), 0, 0, 0);
            root.addView(filterSlot, filterLp);
            // This weight-1 spacer takes part of the free width, which pushes the controls to the
            // right. The spacer and the game selector split the leftover width 1 : 1.2.
            root.addView(new Space(context), new LinearLayout.LayoutParams(0, 1, 1));
            root.addView(gameSelector, new LinearLayout.LayoutParams(0, control, 1.2f));
            LinearLayout.LayoutParams sortLp = new LinearLayout.LayoutParams(DesignTokens.dp(context, 170), control);
            // The 11dp top and bottom margins match those from iconParams(context, 8, 11), so
            // sort, view mode, collection filter and reset filters line up in the 62dp row.
            sortLp.setMargins(DesignTokens.dp(context, 12), DesignTokens.dp(context, 11), 0, DesignTokens.dp(context, 11));
            root.addView(sortContent, sortLp);
            LinearLayout.LayoutParams viewModeLp = new LinearLayout.LayoutParams(DesignTokens.dp(context, AndroidResponsiveUi.iconButtonSize(context)), control);
            viewModeLp.setMargins(DesignTokens.dp(context, 12), DesignTokens.dp(context, 11), 0, DesignTokens.dp(context, 11));
            root.addView(viewModeButton, viewModeLp);
            LinearLayout.LayoutParams collectionFilterLp = new LinearLayout.LayoutParams(DesignTokens.dp(context, AndroidResponsiveUi.iconButtonSize(context)), control);
            collectionFilterLp.setMargins(DesignTokens.dp(context, 8), DesignTokens.dp(context, 11), 0, DesignTokens.dp(context, 11));
            // In this row view mode comes before the collection filter. The stacked layout adds the
            // collection filter before view mode.
            root.addView(collectionFilter, collectionFilterLp);
            // iconParams(context, 8, 11) gives an 8dp left margin and 11dp above and below. Its
            // width is headerIconButtonSize rather than iconButtonSize.
            root.addView(resetFiltersButton, iconParams(context, 8, 11));
        } else {
            // The root was created horizontal, so the stacked layout must switch it to vertical
            // before adding its two rows.
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, DesignTokens.dp(context, 6), pad, DesignTokens.dp(context, 6));
            // The minimum height is 90dp on compact phones and 98dp otherwise.
            root.setMinimumHeight(DesignTokens.dp(context, compactPhone ? 90 : 98));
            LinearLayout first = UiPrimitives.horizontal(context);
            first.setGravity(Gravity.CENTER_VERTICAL);
            first.addView(gameSelector, new LinearLayout.LayoutParams(0, control, 1));
            // The row is control + gap tall, so the gap becomes the spacing between the game selector row
            // and the controls row.
            root.addView(first, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, control + gap));
            LinearLayout second = UiPrimitives.horizontal(context);
            second.setGravity(Gravity.CENTER_VERTICAL);
            // The filter is wrapped in a FrameLayout so its 32dp or 36dp height is centred inside
            // the full control-height cell.
            second.addView(systemFilterSlot(context, filterSlot), systemFilterParams(context));
            // Sort is the only weighted child in this row, so it takes all the width left after
            // the fixed filter and icon cells, whether its weight is 1.25 or 1.
            LinearLayout.LayoutParams sortLpV = new LinearLayout.LayoutParams(0, control, compactPhone ? 1.25f : 1f);
            sortLpV.setMargins(gap, 0, 0, 0);
            second.addView(sortContent, sortLpV);
            second.addView(collectionFilter, iconParams(context, AndroidResponsiveUi.gap(context), 0));
            second.addView(viewModeButton, iconParams(context, AndroidResponsiveUi.gap(context), 0));
            second.addView(resetFiltersButton, iconParams(context, AndroidResponsiveUi.gap(context), 0));
            root.addView(second, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, control));
        }
        return root;
    }

    /**
     * Builds params for one icon cell: headerIconButtonSize wide and controlHeight tall. The left
     * margin is leftDp, and vDp is used for both top and bottom. Both are converted to pixels
     * here.
     */
    private static LinearLayout.LayoutParams iconParams(Context context, int leftDp, int vDp) {
        int cell = headerIconButtonSize(context);
        int control = DesignTokens.dp(context, AndroidResponsiveUi.controlHeight(context));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cell, control);
        lp.setMargins(DesignTokens.dp(context, leftDp), DesignTokens.dp(context, vDp), 0, DesignTokens.dp(context, vDp));
        return lp;
    }

    /**
     * The filter cell is 58dp wide on compact phones and 72dp otherwise, and always controlHeight
     * tall.
     */
    private static LinearLayout.LayoutParams systemFilterParams(Context context) {
        int width = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 58 : 72);
        return new LinearLayout.LayoutParams(width, DesignTokens.dp(context, AndroidResponsiveUi.controlHeight(context)));
    }

    /**
     * Compact phones use a fixed 36dp icon cell. Other devices use the responsive icon button
     * size.
     */
    private static int headerIconButtonSize(Context context) {
        return DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 36 : AndroidResponsiveUi.iconButtonSize(context));
    }

    /**
     * Places the filter at full width and a 32dp or 36dp height (compact or not), centred in a
     * frame. The frame then fills the cell sized by systemFilterParams.
     */
    private static View systemFilterSlot(Context context, View select) {
        FrameLayout slot = new FrameLayout(context);
        int height = DesignTokens.dp(context, AndroidResponsiveUi.isCompactPhone(context) ? 32 : 36);
        slot.addView(select, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height,
                Gravity.CENTER));
        return slot;
    }
}
