/*
 * Builds Android views in code with shared styling, so screens can assemble layouts without XML.
 * The icon-button surface is layered: it lays a fill from DesignTokens under a tinted icon from
 * iconImage, then may lift the surface. Color, size and elevation rules therefore live in one
 * place. Every builder returns a new detached view for the caller to attach, except divider, which
 * adds itself to the given parent.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class UiPrimitives {
    private UiPrimitives() {
    }

    static TextView text(Context context, String value, int color, float size, Typeface typeface) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(typeface);
        // Without font padding the measured height follows the glyphs, so the text lines up
        // vertically with icons instead of being shifted by the font's extra ascent and descent
        // space.
        view.setIncludeFontPadding(false);
        return view;
    }

    static ImageView iconImage(Context context, int drawableRes, int sizePx) {
        // Tints with the standard action-icon color.
        return iconImage(context, drawableRes, sizePx, DesignTokens.COLOR_ACTION_ICON);
    }

    static ImageView iconImage(Context context, int drawableRes, int sizePx, int colorInt) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawableRes);
        // SRC_IN paints every non-transparent pixel with colorInt and keeps the drawable's alpha,
        // so one monochrome drawable can be recolored per use.
        view.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setAdjustViewBounds(true);
        // These are FrameLayout params with equal width and height, centered; a caller placing the
        // icon in another kind of parent must supply its own params.
        view.setLayoutParams(new FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER));
        return view;
    }

    static FrameLayout iconButtonSurface(Context context,
                                         int drawableRes,
                                         int iconSizePx,
                                         int colorInt) {
        return iconButtonSurface(context, drawableRes, iconSizePx, colorInt,
                DesignTokens.COLOR_ACTION_SECONDARY_BG);
    }

    static FrameLayout iconButtonSurface(Context context,
                                         int drawableRes,
                                         int iconSizePx,
                                         int colorInt,
                                         int backgroundInt) {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackground(DesignTokens.fill(context, backgroundInt, 8));
        ImageView icon = iconImage(context, drawableRes, iconSizePx, colorInt);
        // addView's params replace the ones iconImage set, with the same size and centering.
        layout.addView(icon, new FrameLayout.LayoutParams(iconSizePx, iconSizePx, Gravity.CENTER));
        elevateIfLight(context, layout, 1);
        return layout;
    }

    static LinearLayout horizontal(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    static LinearLayout vertical(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static void divider(Context context, LinearLayout parent) {
        View view = new View(context);
        view.setBackgroundColor(DesignTokens.COLOR_BORDER);
        // A width of -1 is MATCH_PARENT, so the 1dp line spans the whole parent.
        parent.addView(view, new LinearLayout.LayoutParams(-1, DesignTokens.dp(context, 1)));
    }

    static void elevateIfLight(Context context, View view, int elevationDp) {
        // Elevation is set only when DesignTokens allows it and a positive amount is asked for;
        // otherwise the view keeps its current elevation.
        if (DesignTokens.shouldElevateSurfaces() && elevationDp > 0) {
            view.setElevation(DesignTokens.dp(context, elevationDp));
        }
    }
}
