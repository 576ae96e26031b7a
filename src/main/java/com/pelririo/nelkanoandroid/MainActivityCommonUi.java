/*
 * Builds the activity's shared widgets, themed drawables and layout parameters by overriding
 * abstract view-building hooks inherited through MainActivityStorageAudioFeature. Most hooks pass
 * the activity as context to static helpers (UiPrimitives, AndroidActionButtons,
 * AndroidSettingsRows, AndroidBottomNav, AndroidFilterControls) together with small callback
 * objects that send focus setup, icon lookup and page changes back to this activity. Icon tokens
 * and control labels are mapped to drawables by two switch tables, and views fall back to plain
 * text when no drawable matches. On-screen controller sizes come from AndroidResponsiveUi's
 * control scale and get extra bottom room in portrait fullscreen play. The code reads shared
 * activity state such as currentPage, playerFullscreen and savesViewMode, and writes libraryFilter
 * and controlsSettingsPageVisible.
 */
package com.pelririo.nelkanoandroid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

abstract class MainActivityCommonUi extends MainActivityStorageAudioFeature {
    /**
     * Adds a full-width Space whose height is converted from dp, so gaps follow screen density
     * rather than raw pixels.
     */
    @Override
    void addVerticalGap(LinearLayout root, int dp) {
        Space space = new Space(this);
        root.addView(space, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(dp)));
    }

    /**
     * Rebuilds the bottom bar for the current page; each label is passed as an English and Spanish
     * pair through tr, and a fresh callback object is created on every call.
     */
    @Override
    void updateNav() {
        AndroidBottomNav.populate(this, bottomNav, currentPage,
                tr("Home", "Inicio"),
                tr("Library", "Biblioteca"),
                tr("Saves", "Guardados"),
                tr("Settings", "Ajustes"),
                bottomNavCallbacks());
    }

    @Override
    View navItem(int icon, String label, UiPage page) {
        return AndroidBottomNav.navItem(this, icon, label, page, currentPage, bottomNavCallbacks());
    }

    /**
     * Returns a new callback on each call; it captures this activity, so the nav helper can route
     * taps to the show methods and register items for gamepad focus without holding its own state.
     */
    AndroidBottomNav.Callbacks bottomNavCallbacks() {
        return new AndroidBottomNav.Callbacks() {
            @Override
            public void navigateTo(UiPage page) {
                // Leaving the controls page through the bar ends its back-button handling, as its
                // own back button does (showSettings).
                controlsSettingsPageVisible = false;
                // The checks are independent ifs, so a page with no matching branch, or null, only
                // clears the flag above and shows nothing new.
                if (page == UiPage.HOME) showHome();
                if (page == UiPage.LIBRARY) showLibrary();
                if (page == UiPage.SAVES) showSaves();
                if (page == UiPage.SETTINGS) showSettings();
            }

            @Override
            public void makeGamepadFocusable(View view) {
                MainActivityCommonUi.this.gamepadFocusable(view);
            }
        };
    }

    @Override
    TextView titleText(String value) {
        TextView text = text(value, DesignTokens.COLOR_TEXT, 18, DesignTokens.FONT_BOLD);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    @Override
    TextView mutedText(String value) {
        return text(value, DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
    }

    @Override
    LinearLayout playedMetaRow(String value) {
        return playedMetaRow(value, Color.WHITE);
    }

    /**
     * Builds a centred row of a 14dp clock icon, a 6dp gap and muted text; null text is shown as
     * an empty string.
     */
    @Override
    LinearLayout playedMetaRow(String value, int color) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = iconImage(R.drawable.time_icon, dp(14));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(14), dp(14));
        iconLp.setMargins(0, 0, dp(6), 0);
        row.addView(icon, iconLp);
        TextView text = mutedText(value == null ? "" : value);
        // Color.WHITE works as the "keep default" marker, so passing white leaves the muted colour
        // in place and cannot make the text white.
        if (color != Color.WHITE) text.setTextColor(color);
        row.addView(text,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    TextView sectionTitle(String value) {
        TextView text = text(value, DesignTokens.COLOR_TEXT, 18, DesignTokens.FONT_BOLD);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    @Override
    TextView text(String value, int color, float sp, Typeface typeface) {
        return UiPrimitives.text(this, value, color, sp, typeface);
    }

    @Override
    TextView pillButton(String value) {
        TextView button = text(value, DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        gamepadFocusable(button);
        AndroidActionButtons.configureButtonText(this, button);
        // RADIUS_PILL (999) makes the fill a full pill whatever the button height.
        button.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_PRIMARY, DesignTokens.RADIUS_PILL));
        elevateIfLight(button, 1);
        return button;
    }

    @Override
    TextView pillAction(String value, View.OnClickListener listener) {
        return AndroidActionButtons.pill(this, value, listener, actionButtonCallbacks());
    }

    /**
     * Like the nav callbacks, this is a fresh object per call whose only job is to send focus
     * registration back to gamepadFocusable.
     */
    AndroidActionButtons.Callbacks actionButtonCallbacks() {
        return new AndroidActionButtons.Callbacks() {
            @Override
            public void makeGamepadFocusable(View view) {
                MainActivityCommonUi.this.gamepadFocusable(view);
            }
        };
    }

    @Override
    TextView modalButton(String value) {
        return AndroidActionButtons.modal(this, value, actionButtonCallbacks());
    }

    @Override
    View actionTile(int icon, String label, View.OnClickListener listener) {
        return AndroidActionButtons.tile(this, icon, label, listener, actionButtonCallbacks());
    }

    @Override
    View settingRow(String iconToken, String title, String subtitle, String value) {
        // Delegates with no key.
        return settingRow(iconToken, title, subtitle, value, null);
    }

    @Override
    View settingRow(
            String iconToken, String title, String subtitle, String value, String key) {
        return AndroidSettingsRows.row(
                this, iconToken, title, subtitle, value, key, settingsRowCallbacks());
    }

    @Override
    View settingSwitchRow(String iconToken, String title, String subtitle, boolean checked,
            String key, CompoundButton.OnCheckedChangeListener listener) {
        return AndroidSettingsRows.switchRow(
                this, iconToken, title, subtitle, checked, key, listener, settingsRowCallbacks());
    }

    /**
     * Lets the settings-row helper resolve icon tokens through iconTokenDrawable, so rows and
     * library buttons share one token table.
     */
    AndroidSettingsRows.Callbacks settingsRowCallbacks() {
        return new AndroidSettingsRows.Callbacks() {
            @Override
            public Integer iconForToken(String iconToken) {
                return MainActivityCommonUi.this.iconTokenDrawable(iconToken);
            }

            @Override
            public void makeGamepadFocusable(View view) {
                MainActivityCommonUi.this.gamepadFocusable(view);
            }
        };
    }

    @Override
    ImageView iconImage(int drawableRes, int sizePx) {
        return UiPrimitives.iconImage(this, drawableRes, sizePx);
    }

    /**
     * Maps a token to a drawable by exact, case-sensitive match; several tokens share one
     * drawable, e.g. "DL" and "G" both give ic_drive, and any unknown token gives null so callers
     * can fall back to text.
     */
    @Override
    Integer iconTokenDrawable(String iconToken) {
        // Returning early on null is required because a switch on a null String throws a
        // NullPointerException.
        if (iconToken == null) return null;
        switch (iconToken) {
            case "⚙":
            case "TH":
                return R.drawable.ic_theme;
            case "langButton":
            case "EN":
                return R.drawable.ic_lang_button;
            case "gbaLinkCable":
            case "linkCable":
                return R.drawable.ic_cable_link;
            case "audio":
            case "♫":
                return R.drawable.ic_audio;
            case "ST":
            case "AB":
            case "LR":
            case "GP":
            case "DP":
            case "BT":
            case "FS":
                return R.drawable.ic_control;
            case "NET":
                return R.drawable.ic_cable_link;
            case "streamingButton":
                return R.drawable.ic_streaming_button;
            case "S1":
                return R.drawable.ic_saves_hover;
            case "collection":
                return R.drawable.ic_collection;
            case "CV":
                return R.drawable.ic_saves_hover;
            case "DL":
            case "☁":
            case "G":
                return R.drawable.ic_drive;
            case "uploadButton":
            case "UploadButton":
            case "GU":
                return R.drawable.ic_upload_button;
            case "downloadButton":
            case "DownloadButton":
            case "GD":
                return R.drawable.ic_download_button;
            case "TrashButton":
            case "N":
            case "DEL":
                return R.drawable.ic_trash_button;
            case "⛶":
                return R.drawable.button_fullscreen;
            case "close":
                return R.drawable.ic_close;
            case "refresh":
                return R.drawable.ic_refresh;
            case "reset":
                return R.drawable.ic_reset;
            case "addCollection":
                return R.drawable.ic_add_collection;
            case "+":
                return R.drawable.ic_add;
            case "friends":
                return R.drawable.ic_friends_library;
            default:
                return null;
        }
    }

    /**
     * Shows the token's drawable when the table knows it, otherwise the value itself as large bold
     * text; both kinds get the same outlined background, focus handling and description.
     */
    @Override
    View libraryIconButton(String value, String description) {
        Integer iconRes = iconTokenDrawable(value);
        View button;
        if (iconRes != null) {
            FrameLayout iconButton = new FrameLayout(this);
            button = iconButton;
            iconButton.setBackground(DesignTokens.stroke(
                    this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8, DesignTokens.COLOR_BORDER));
            // Compact phones get a 22dp box with an 18dp icon, other screens 24dp with 20dp,
            // leaving 2dp around the icon either way.
            int buttonSize = dp(AndroidResponsiveUi.isCompactPhone(this) ? 22 : 24);
            int iconSize = dp(AndroidResponsiveUi.isCompactPhone(this) ? 18 : 20);
            iconButton.addView(iconImage(iconRes, iconSize), new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.CENTER));
        } else {
            // Uses the raw value as the label, so this branch needs a non-null value.
            TextView text = text(value, DesignTokens.COLOR_TEXT, value.equals("+") ? 24 : 22, DesignTokens.FONT_BOLD);
            button = text;
            text.setGravity(Gravity.CENTER);
        }
        gamepadFocusable(button);
        button.setContentDescription(description);
        button.setBackground(DesignTokens.stroke(
                this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8, DesignTokens.COLOR_BORDER));
        elevateIfLight(button, 1);
        return button;
    }

    /**
     * Text uses alpha 238 white with a 1dp-down black shadow at alpha 150, so the light label
     * stays visible over bright content behind the glass background.
     */
    @Override
    TextView controlButton(String value) {
        TextView button = text(value, DesignTokens.COLOR_TEXT, 13, DesignTokens.FONT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.argb(238, 255, 255, 255));
        button.setShadowLayer(dp(1), 0, dp(1), Color.argb(150, 0, 0, 0));
        button.setBackground(glassControlBackground());
        button.setElevation(dp(2));
        return button;
    }

    /**
     * Unlike controlButton, the frame has no background and no elevation; the caller supplies any
     * backdrop.
     */
    View controlButtonWithIcon(String value) {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(null);
        // A known label gives an icon that fills the frame inside 6dp padding, keeping its aspect
        // ratio through FIT_CENTER and adjustViewBounds.
        Integer iconRes = controlIconDrawable(value);
        if (iconRes != null) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(iconRes);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setAdjustViewBounds(true);
            int pad = dp(6);
            icon.setPadding(pad, pad, pad, pad);
            frame.addView(icon, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            return frame;
        }
        // Unknown labels fall back to text styled like controlButton, filling the frame and
        // centred.
        TextView fallback = text(value, DesignTokens.COLOR_TEXT, 13, DesignTokens.FONT_BOLD);
        fallback.setGravity(Gravity.CENTER);
        fallback.setTextColor(Color.argb(238, 255, 255, 255));
        fallback.setShadowLayer(dp(1), 0, dp(1), Color.argb(150, 0, 0, 0));
        frame.addView(fallback, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        return frame;
    }

    /**
     * Normalises the label before matching, so " select " becomes "SELECT" and maps to
     * button_start's sibling button_select; single letters name directions, e.g. "L" is left while
     * "L1" is the left shoulder button.
     */
    @Override
    Integer controlIconDrawable(String value) {
        if (value == null) return null;
        // Locale.ROOT keeps upper-casing independent of the device language, so letters such as
        // 'i' map to 'I' on every locale.
        String key = value.trim().toUpperCase(Locale.ROOT);
        switch (key) {
            case "UP":
            case "U":
                return R.drawable.button_up;
            case "DOWN":
            case "D":
                return R.drawable.button_down;
            case "LEFT":
            case "L":
                return R.drawable.button_left;
            case "RIGHT":
            case "R":
                return R.drawable.button_right;
            case "A":
                return R.drawable.button_a;
            case "B":
                return R.drawable.button_b;
            case "X":
                return R.drawable.button_x;
            case "Y":
                return R.drawable.button_y;
            case "L1":
                return R.drawable.button_l;
            case "R1":
                return R.drawable.button_r;
            case "START":
                return R.drawable.button_start;
            case "SELECT":
                return R.drawable.button_select;
            default:
                return null;
        }
    }

    /**
     * StateListDrawable uses the first entry whose states match, and the empty state set matches
     * everything, so the pressed entry has to be added before it.
     */
    @Override
    StateListDrawable glassControlBackground() {
        StateListDrawable states = new StateListDrawable();
        // Pressed gives a denser fill (150) and stroke (120) than the resting fill (96) and stroke
        // (76).
        states.addState(new int[]{android.R.attr.state_pressed}, glassControlDrawable(150, 120));
        states.addState(new int[]{}, glassControlDrawable(96, 76));
        return states;
    }

    /**
     * Builds a top-to-bottom gradient from bright white through white to a purple tint, with a 1dp
     * white outline at strokeAlpha.
     */
    @Override
    GradientDrawable glassControlDrawable(int fillAlpha, int strokeAlpha) {
        // Stop alphas come from fillAlpha: 150 gives 184, 150 and max(52, 118)=118; 96 gives 130,
        // 96 and max(52, 64)=64. The max keeps the purple stop at alpha 52 or more for low fills.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.argb(fillAlpha + 34, 255, 255, 255),
                Color.argb(fillAlpha, 255, 255, 255),
                Color.argb(Math.max(52, fillAlpha - 32), 174, 34, 255)
        });
        // RADIUS_PILL converted through dp gives a radius beyond any control size, so the shape is
        // fully rounded at both ends.
        drawable.setCornerRadius(dp(DesignTokens.RADIUS_PILL));
        drawable.setStroke(dp(1), Color.argb(strokeAlpha, 255, 255, 255));
        return drawable;
    }

    /**
     * A small centred label in the success colour on an 8dp-rounded secondary background.
     */
    @Override
    TextView fpsText(String value) {
        TextView text = text(value, DesignTokens.COLOR_SUCCESS, 11, DesignTokens.FONT_BOLD);
        text.setGravity(Gravity.CENTER);
        text.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        return text;
    }

    @Override
    TextView filterPill(String value, boolean active) {
        return AndroidFilterControls.filterPill(this, value, active);
    }

    /**
     * Clicking stores the chosen filter in the shared libraryFilter field and then rebuilds the
     * library page.
     */
    @Override
    TextView filterPill(String value, boolean active, RomType filter) {
        TextView button = filterPill(value, active);
        button.setOnClickListener(v -> {
            libraryFilter = filter;
            showLibrary();
        });
        return button;
    }

    @Override
    TextView selector(String value) {
        return selector(value, true);
    }

    @Override
    TextView selector(String value, boolean primary) {
        return AndroidFilterControls.selector(this, value, primary);
    }

    /**
     * Picks a glyph by the enum's ordinal position, so reordering SavesViewMode's constants
     * changes which glyph each mode gets; ordinals other than 1 and 2 use the default.
     */
    @Override
    String savesViewModeIcon() {
        switch (savesViewMode.ordinal()) {
            case 1:
                return "▥";
            case 2:
                return "≣";
            default:
                return "▦";
        }
    }

    /**
     * The card corner buttons are 34dp squares inset 8dp from their corner edges; the download
     * button below uses 42dp in the bottom-right corner.
     */
    @Override
    FrameLayout.LayoutParams favoriteButtonParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.RIGHT | Gravity.TOP);
        lp.setMargins(0, dp(8), dp(8), 0);
        return lp;
    }

    @Override
    FrameLayout.LayoutParams deleteButtonParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.RIGHT | Gravity.BOTTOM);
        lp.setMargins(0, 0, dp(8), dp(8));
        return lp;
    }

    @Override
    FrameLayout.LayoutParams uploadButtonParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.LEFT | Gravity.BOTTOM);
        lp.setMargins(dp(8), 0, 0, dp(8));
        return lp;
    }

    @Override
    FrameLayout.LayoutParams downloadButtonParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.RIGHT | Gravity.BOTTOM);
        lp.setMargins(0, 0, dp(8), dp(8));
        return lp;
    }

    /**
     * Gives each card a placeholder of RomArtView colours taken from a palette chosen by index.
     */
    @Override
    FrameLayout artFrame(int index) {
        int[][] palettes = DesignTokens.ART_PALETTES;
        // floorMod keeps the palette index in range for any index, including negatives; with four
        // palettes, index 5 picks palette 1 and index -1 picks palette 3.
        int[] palette = palettes[Math.floorMod(index, palettes.length)];
        FrameLayout frame = new FrameLayout(this);
        // Children are clipped to the frame's outline, so the art and any image added later stay
        // inside its shape.
        frame.setClipToOutline(true);
        RomArtView art = new RomArtView(this, palette[0], palette[1], palette[2]);
        frame.addView(art, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /**
     * Shows the selected save slot's image for the entry, or only the palette art when there is
     * none.
     */
    @Override
    FrameLayout gameEntryArtFrame(RomEntry rom, int index) {
        return imageFrameForFile(selectedSaveSlotImage(rom), index);
    }

    /**
     * The palette art is always present; a readable image file is added on top of it, so a missing
     * or failed image still leaves the art visible.
     */
    @Override
    FrameLayout imageFrameForFile(File image, int index) {
        FrameLayout frame = artFrame(index);
        // isFile is false for missing paths and for directories, so both keep only the palette
        // art.
        if (image != null && image.isFile()) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(imageView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The loader is given a 180 by 128 dp target, while the view itself fills the frame
            // and is centre-cropped.
            LibraryImageLoader.load(imageView, image, dp(180), dp(128));
        }
        return frame;
    }

    @Override
    void elevateIfLight(View view, int dp) {
        UiPrimitives.elevateIfLight(this, view, dp);
    }

    @Override
    LinearLayout horizontal() {
        return UiPrimitives.horizontal(this);
    }

    @Override
    LinearLayout vertical() {
        return UiPrimitives.vertical(this);
    }

    @Override
    void divider(LinearLayout parent) {
        UiPrimitives.divider(this, parent);
    }

    /**
     * w and h go through scaledControlPx, so they are scaled as pixel values, not converted from
     * dp.
     */
    @Override
    FrameLayout.LayoutParams bottomLeftParams(int w, int h) {
        int width = scaledControlPx(w);
        int height = scaledControlPx(h);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.LEFT);
        // The bottom margin is 36dp scaled by the control scale, unlike the right-hand controls,
        // which use the responsive gap.
        int bottomMargin = dp(scaledControlDp(36));
        // In portrait fullscreen play another 56dp lifts the controls; other pages and landscape
        // skip it.
        if (currentPage == UiPage.PLAYER && playerFullscreen && AndroidResponsiveUi.isPortrait(this))
            bottomMargin += dp(56);
        lp.setMargins(dp(AndroidResponsiveUi.pagePaddingX(this)), 0, 0, bottomMargin);
        return lp;
    }

    /**
     * Centred bottom controls use only the responsive gap as bottom margin and get no portrait
     * fullscreen offset.
     */
    @Override
    FrameLayout.LayoutParams bottomCenterParams(int w, int h) {
        int width = scaledControlPx(w);
        int height = scaledControlPx(h);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.setMargins(0, 0, 0, dp(AndroidResponsiveUi.gap(this)));
        return lp;
    }

    @Override
    FrameLayout.LayoutParams bottomRightParams(int w, int h) {
        int width = scaledControlPx(w);
        int height = scaledControlPx(h);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.RIGHT);
        int bottomMargin = dp(AndroidResponsiveUi.gap(this));
        if (currentPage == UiPage.PLAYER && playerFullscreen && AndroidResponsiveUi.isPortrait(this))
            bottomMargin += dp(56);
        lp.setMargins(0, 0, dp(AndroidResponsiveUi.pagePaddingX(this)), bottomMargin);
        return lp;
    }

    /**
     * A circle of 70dp scaled by control scale; at scale 1.5 the side margin is round(6.0)=6dp, at
     * 0.3 round(1.2)=1 is raised to the 2dp minimum.
     */
    @Override
    LinearLayout.LayoutParams circleParams() {
        int size = scaledControlDp(70);
        int margin = Math.max(2, Math.round(4 * AndroidResponsiveUi.controlScale(this)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(size), dp(size));
        lp.setMargins(dp(margin), 0, dp(margin), 0);
        return lp;
    }

    /**
     * Fixed 44dp circles that ignore the control scale; only a left margin of 8dp is added when
     * gap is true.
     */
    @Override
    LinearLayout.LayoutParams chip8CircleParams(boolean gap) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44));
        lp.setMargins(gap ? dp(8) : 0, 0, 0, 0);
        return lp;
    }

    @Override
    LinearLayout.LayoutParams headerActionParams() {
        int size = AndroidResponsiveUi.isCompactPhone(this) ? 36 : 38;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(size), dp(size));
        lp.setMargins(dp(AndroidResponsiveUi.gap(this)), 0, 0, 0);
        return lp;
    }

    /**
     * Width is never narrower than the height, so asking for 20dp on a compact phone still gives a
     * 36dp square.
     */
    @Override
    LinearLayout.LayoutParams wideHeaderActionParams(int width) {
        int height = AndroidResponsiveUi.isCompactPhone(this) ? 36 : 38;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(Math.max(height, width)), dp(height));
        lp.setMargins(dp(AndroidResponsiveUi.gap(this)), 0, 0, 0);
        return lp;
    }

    int scaledControlDp(int baseDp) {
        return AndroidResponsiveUi.scaledControlDp(this, baseDp);
    }

    /**
     * Scales a raw pixel size by the current control scale and rounds it; e.g. 200 at scale 1.25
     * gives 250.
     */
    int scaledControlPx(int basePx) {
        // The floor of 1 keeps the size positive, so it cannot become 0 or a negative value that
        // layout params would read as MATCH_PARENT or WRAP_CONTENT.
        return Math.max(1, Math.round(basePx * AndroidResponsiveUi.controlScale(this)));
    }
}
