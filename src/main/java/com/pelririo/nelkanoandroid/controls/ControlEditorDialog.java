/*
 * Builds a full-screen dialog in which one profile's controls are moved, resized and hidden, then
 * written to the layout store. show() places an EditorCanvas under a toolbar whose buttons call
 * the canvas's scale, visibility, reset and save methods, and both Cancel and Save dismiss the
 * dialog. The canvas loads its values map in onMeasure and picks the orientation from its measured
 * width and height. Until that first measure pass, touch, scale, toggle, reset and save have
 * nothing to act on. Dragging, scaling and resetting only edit that in-memory map and request a
 * new layout; only save() hands the map to the store.
 */
package com.pelririo.nelkanoandroid.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Full-screen editor of one profile's on-screen controls for the current orientation. Each control
 * is dragged on the runtime's viewport and snapped to its grid, made larger or smaller within the
 * store's scale limits, and shown or hidden. Save writes the layout and runs onSaved; Reset puts
 * the defaults back on screen; Cancel leaves the store as it was.
 */
final class ControlEditorDialog {
    /**
     * Each press of − or + moves the selected control's scale by SCALE_STEP, and scaleSelected
     * clamps the result to the MIN_SCALE..MAX_SCALE range.
     */
    static final float SCALE_STEP = 0.1f;
    static final float MIN_SCALE = 0.5f;
    static final float MAX_SCALE = 2.0f;

    private ControlEditorDialog() {
    }

    /**
     * Returns the dialog already shown. onSaved may be null, and it runs only when the store
     * reports a successful save; the dialog closes after Save whether or not the save succeeded.
     */
    static Dialog show(Context context, ControlLayoutStore store, String padProfile, Runnable onSaved) {
        EmulationControlsCatalog.Profile profile = EmulationControlsCatalog.profile(padProfile);
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        EditorCanvas canvas = new EditorCanvas(context, profile, store);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(0xE0202020);
        int pad = dp(context, 6);
        bar.setPadding(pad, pad, pad, pad);
        // A background of 0 makes label skip the rounded shape, so the title is plain text. Width
        // 0 with weight 1 lets the title take all free space in the bar, which pushes the buttons
        // to the right.
        TextView title = label(context, profile.label, 0x00000000);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(button(context, "−", v -> canvas.scaleSelected(-SCALE_STEP)));
        bar.addView(button(context, "+", v -> canvas.scaleSelected(SCALE_STEP)));
        bar.addView(button(context, "Mostrar/Ocultar", v -> canvas.toggleSelectedVisible()));
        bar.addView(button(context, "Restablecer", v -> canvas.resetToDefaults()));
        bar.addView(button(context, "Cancelar", v -> dialog.dismiss()));
        bar.addView(button(context, "Guardar", v -> {
            if (canvas.save() && onSaved != null) onSaved.run();
            dialog.dismiss();
        }));

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xFF101010);
        root.addView(canvas, new FrameLayout.LayoutParams(-1, -1));
        // Added after the canvas, so the bar is drawn over the top of the canvas and receives
        // touches in that strip first.
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        dialog.setContentView(root);
        dialog.show();
        return dialog;
    }

    private static TextView button(Context context, String text, View.OnClickListener listener) {
        TextView button = label(context, text, 0xFF3A6EA5);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(context, 36));
        params.leftMargin = dp(context, 4);
        button.setLayoutParams(params);
        return button;
    }

    private static TextView label(Context context, String text, int background) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        int pad = dp(context, 8);
        view.setPadding(pad, 0, pad, 0);
        // A background of 0 means no drawable at all; the canvas passes 0 and sets its own shape
        // later in refreshLook.
        if (background != 0) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(background);
            shape.setCornerRadius(dp(context, 6));
            view.setBackground(shape);
        }
        return view;
    }

    /**
     * Rounds to whole pixels and never returns less than 1. For example, 6 dp at density 2.75
     * gives round(16.5) = 17.
     */
    static int dp(Context context, float dp) {
        return Math.max(1, Math.round(dp * context.getResources().getDisplayMetrics().density));
    }

    /**
     * The inverse of ControlViewportGeometry's anchoring: the normalized position whose control
     * centre lands on the given view coordinate.
     */
    static float normalizedFromCenter(float center, float viewSize, float contentSize) {
        // Sizes below 1 are raised to 1 so the divisions below never divide by zero. The content
        // size is also capped at the view size, so overflow is never negative.
        float safeView = Math.max(1f, viewSize);
        float safeContent = Math.max(1f, Math.min(safeView, contentSize));
        float overflow = safeView - safeContent;
        // A centre within half a pixel of the view's middle maps to exactly 0.5, so a control
        // dropped there stays centred whatever the overflow.
        if (Math.abs(center - safeView * 0.5f) < 0.5f) return 0.5f;
        // Positions up to the middle are measured from the left edge. Beyond the middle the
        // overflow is subtracted first, which anchors the right half to the right edge. For
        // example, with view 1000 and content 800 the overflow is 200; a centre of 900 gives
        // 1.125, so it is recomputed as (900 − 200) / 800 = 0.875.
        float position = center / safeContent;
        if (position > 0.5f) position = (center - overflow) / safeContent;
        return Math.max(0f, Math.min(1f, position));
    }

    /** The controls of one profile laid out as the runtime overlay lays them out. */
    static final class EditorCanvas extends ViewGroup {
        private final EmulationControlsCatalog.Profile profile;
        private final ControlLayoutStore store;
        private final List<TextView> views = new ArrayList<>();
        /**
         * Per-item values keyed by item id for the current orientation, null until the first
         * measure. Drags, scaling and toggling change these objects in place.
         */
        private Map<String, ControlLayoutStore.Value> values;
        private ControlLayoutStore.Orientation orientation;
        private ControlViewportGeometry viewport;
        /**
         * Index into both views and profile.items of the control last pressed. The value -1 means
         * no selection, and then scaleSelected and toggleSelectedVisible do nothing.
         */
        private int selected = -1;

        /**
         * Creates one label per item in catalogue order, so view index i always matches
         * profile.items index i. Each touch handler captures that index.
         */
        EditorCanvas(Context context, EmulationControlsCatalog.Profile profile, ControlLayoutStore store) {
            super(context);
            this.profile = profile;
            this.store = store;
            for (int i = 0; i < profile.items.size(); i++) {
                EmulationControlsCatalog.Item item = profile.items.get(i);
                TextView view = label(context, item.label, 0);
                view.setContentDescription(item.id);
                int index = i;
                view.setOnTouchListener((v, event) -> onControlTouch(index, event));
                views.add(view);
                addView(view);
            }
        }

        ControlLayoutStore.Orientation orientation() { return orientation; }

        /**
         * Reloads from the store only when the orientation changes or nothing is loaded yet. Edits
         * therefore survive ordinary re-measures but are replaced by stored values after a
         * rotation. A square view counts as portrait.
         */
        private void ensureValues(int width, int height) {
            ControlLayoutStore.Orientation target = width > height
                    ? ControlLayoutStore.Orientation.LANDSCAPE : ControlLayoutStore.Orientation.PORTRAIT;
            if (orientation != target || values == null) {
                orientation = target;
                values = store.load(profile, orientation);
            }
        }

        private boolean onControlTouch(int index, MotionEvent event) {
            // Returns false, leaving the touch unconsumed, until a measure pass has built the
            // viewport and values.
            if (viewport == null || values == null) return false;
            EmulationControlsCatalog.Item item = profile.items.get(index);
            ControlLayoutStore.Value value = values.get(item.id);
            // A down event only selects the control. Move and up events reposition it, and any
            // other action is consumed with no effect.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                select(index);
                return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE && event.getActionMasked() != MotionEvent.ACTION_UP) {
                return true;
            }
            View view = views.get(index);
            // Event coordinates are relative to the control, so adding its left and top gives the
            // finger position in the canvas, which becomes the control's new centre.
            float centerX = view.getLeft() + event.getX();
            float centerY = view.getTop() + event.getY();
            // The finger position is snapped to a grid built for the current canvas size. It is
            // then normalized against the content size, which is the viewport's virtual size times
            // its scale.
            ControlGridGeometry grid = ControlGridGeometry.create(getWidth(), getHeight());
            value.x = normalizedFromCenter(grid.snapX(centerX), getWidth(), viewport.virtualWidth * viewport.scale);
            value.y = normalizedFromCenter(grid.snapY(centerY), getHeight(), viewport.virtualHeight * viewport.scale);
            // Only the values change here; the new layout pass actually moves the view.
            requestLayout();
            return true;
        }

        /**
         * Every look is refreshed so that the previously selected control also loses its
         * highlight.
         */
        private void select(int index) {
            selected = index;
            for (int i = 0; i < views.size(); i++) refreshLook(i);
        }

        /**
         * A missing value counts as visible. The selected control gets a thicker amber border.
         * Hidden controls get a fainter fill and 45% opacity but still receive touches, so they
         * can be selected and shown again.
         */
        private void refreshLook(int index) {
            TextView view = views.get(index);
            ControlLayoutStore.Value value = values == null ? null : values.get(profile.items.get(index).id);
            boolean visible = value == null || value.visible;
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(getContext(), 8));
            shape.setColor(visible ? 0x995A5A5A : 0x40303030);
            shape.setStroke(dp(getContext(), index == selected ? 3 : 1), index == selected ? 0xFFFFC107 : 0xFFB0B0B0);
            view.setBackground(shape);
            view.setAlpha(visible ? 1f : 0.45f);
        }

        void scaleSelected(float delta) {
            ControlLayoutStore.Value value = selectedValue();
            if (value == null) return;
            // Rounds to two decimals before clamping, so repeated 0.1 steps do not build up float
            // error. For example, 1.0 + 0.1 gives 1.1, while 2.0 + 0.1 gives 2.1, which is clamped
            // to 2.0.
            value.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, Math.round((value.scale + delta) * 100f) / 100f));
            requestLayout();
        }

        void toggleSelectedVisible() {
            ControlLayoutStore.Value value = selectedValue();
            if (value == null) return;
            value.visible = !value.visible;
            // Only the look changes, because size and position do not depend on visibility; that
            // is why no layout is requested.
            refreshLook(selected);
        }

        /** Shows the defaults; nothing is written until Save. */
        void resetToDefaults() {
            // Before the first measure there is no orientation and nothing happens. Otherwise each
            // item's value is replaced by a copy of its default, so later edits cannot alter the
            // catalogue's defaults.
            if (orientation == null) return;
            for (EmulationControlsCatalog.Item item : profile.items) {
                values.put(item.id, item.defaultValue(orientation).copy());
            }
            for (int i = 0; i < views.size(); i++) refreshLook(i);
            requestLayout();
        }

        boolean save() {
            // Returns false without touching the store before the first measure; otherwise it
            // returns whatever the store reports.
            if (orientation == null || values == null) return false;
            return store.save(profile, orientation, values);
        }

        private ControlLayoutStore.Value selectedValue() {
            if (selected < 0 || values == null) return null;
            return values.get(profile.items.get(selected).id);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the spec sizes whatever their measure mode.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The viewport and values are rebuilt here before anything reads them. Layout, touch
            // handling and save all depend on this having run at least once.
            viewport = ControlViewportGeometry.create(width, height);
            ensureValues(width, height);
            for (int i = 0; i < views.size(); i++) {
                EmulationControlsCatalog.Item item = profile.items.get(i);
                ControlLayoutStore.Value value = values.get(item.id);
                // System-action items take a fixed base size from EmulationControlsModule; all
                // other items use their own width and height in dp.
                float baseWidth = item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION
                        ? EmulationControlsModule.SYSTEM_ACTION_WIDTH_DP : item.widthDp;
                float baseHeight = item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION
                        ? EmulationControlsModule.SYSTEM_ACTION_HEIGHT_DP : item.heightDp;
                // Each control is sized exactly to its base dp × its own scale × the viewport
                // scale. For example, a 60 dp item at scale 1.2 under viewport scale 0.5 becomes
                // dp(36).
                views.get(i).measure(
                        MeasureSpec.makeMeasureSpec(dp(getContext(), baseWidth * value.scale * viewport.scale), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(dp(getContext(), baseHeight * value.scale * viewport.scale), MeasureSpec.EXACTLY));
                // Refreshing here keeps every look in step with values just reloaded after a
                // rotation or reset.
                refreshLook(i);
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centres each control on the viewport's runtime position for its normalized x and y.
            int width = r - l;
            int height = b - t;
            for (int i = 0; i < views.size(); i++) {
                TextView view = views.get(i);
                ControlLayoutStore.Value value = values.get(profile.items.get(i).id);
                int w = view.getMeasuredWidth();
                int h = view.getMeasuredHeight();
                int left = Math.round(viewport.runtimeCenterX(value.x, width) - w * 0.5f);
                int top = Math.round(viewport.runtimeCenterY(value.y, height) - h * 0.5f);
                // Clamps each box into the canvas. For example, with width 1000, w 120 and a
                // computed left of 950, left becomes min(880, 950) = 880. A control wider than the
                // canvas is pinned at 0.
                left = Math.max(0, Math.min(Math.max(0, width - w), left));
                top = Math.max(0, Math.min(Math.max(0, height - h), top));
                view.layout(left, top, left + w, top + h);
            }
        }
    }
}
