/*
 * Builds a row of equal-width save-state tiles, one per array element, numbered on from firstSlot.
 * A tile shows the screenshot when its file exists and decodes. Its label covers the whole tile
 * for an empty slot, or sits in a 24 dp strip at the bottom over a scrim for a filled one. A tap
 * reports the slot number and its info, null for an empty slot, to the callbacks, which also make
 * each tile focusable for a gamepad.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AndroidQuickSaveSlots {
    interface Callbacks {
        void selectSlot(int slot, SaveStateInfo info);

        void makeGamepadFocusable(View view);
    }

    private AndroidQuickSaveSlots() {
    }

    /**
     * Numbers slots from 1 with no special label, so three entries become S1, S2 and S3.
     */
    static View row(Context context,
                    SaveStateInfo[] slots,
                    String format,
                    Callbacks callbacks) {
        return row(context, slots, 1, format, callbacks);
    }

    /**
     * With no label text, even slot 0 keeps the plain "S" label.
     */
    static View row(Context context,
                    SaveStateInfo[] slots,
                    int firstSlot,
                    String format,
                    Callbacks callbacks) {
        return row(context, slots, firstSlot, null, format, callbacks);
    }

    static View row(Context context,
                    SaveStateInfo[] slots,
                    int firstSlot,
                    String labelFormat,
                    String format,
                    Callbacks callbacks) {
        LinearLayout row = UiPrimitives.horizontal(context);
        // An empty array gives an empty row; a 12 dp left margin separates each tile from the one
        // before.
        for (int i = 0; i < slots.length; i++) {
            View slot = slot(context, slots[i], firstSlot + i, labelFormat, format, callbacks);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1);
            if (i > 0) lp.setMargins(DesignTokens.dp(context, 12), 0, 0, 0);
            row.addView(slot, lp);
        }
        return row;
    }

    private static View slot(Context context,
                             SaveStateInfo info,
                             int slot,
                             String labelFormat,
                             String format,
                             Callbacks callbacks) {
        FrameLayout frame = new FrameLayout(context);
        callbacks.makeGamepadFocusable(frame);
        frame.setBackground(DesignTokens.stroke(context, DesignTokens.COLOR_CARD_BG, 8, DesignTokens.COLOR_BORDER));
        // The tile stays plain when info is null, the screenshot file is missing, or decoding
        // returns null.
        if (info != null && info.screenshot().isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(info.screenshot().getAbsolutePath());
            if (bitmap != null) {
                ImageView image = new ImageView(context);
                image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                frame.addView(image, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        // Only slot 0 uses labelFormat, and only when it is given; slot 2, for example, always
        // reads "S2".
        String label = slot == 0 && labelFormat != null ? labelFormat : "S" + slot;
        TextView labelView = UiPrimitives.text(context,
                info == null ? label + "\n" + format : label,
                info == null ? DesignTokens.COLOR_TEXT_DIM : DesignTokens.COLOR_TEXT,
                info == null ? 12f : 11f,
                DesignTokens.FONT_BOLD);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(false);
        // Filled slots get a scrim behind the label, empty slots a fill of color 0, which is
        // transparent.
        labelView.setBackground(DesignTokens.fill(context, info != null ? DesignTokens.COLOR_THUMBNAIL_SCRIM : 0, 8));
        frame.addView(labelView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                info == null ? ViewGroup.LayoutParams.MATCH_PARENT : DesignTokens.dp(context, 24),
                Gravity.BOTTOM));
        frame.setOnClickListener(v -> callbacks.selectSlot(slot, info));
        return frame;
    }
}
