/*
 * Holds the app's fixed spacing, radius, text-size and player-size numbers, plus a set of static
 * color fields that other code reads directly. Each ThemeMode builds one ThemePalette while the
 * enum initializes, by chaining PaletteSpec setters onto a dark or light base and then overriding
 * some of them. setThemeMode copies the chosen palette's values into the static COLOR_* fields and
 * ART_PALETTES. Colors are copied as ints into whatever is built from them, so a theme switch only
 * affects drawables built after it. The dp and drawable helpers at the end read those current
 * fields.
 */
package com.pelririo.nelkanoandroid;

import static android.graphics.Color.argb;
import static android.graphics.Color.rgb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

final class DesignTokens {
    /**
     * Spacing scale in steps of 4, from 4 up to 24; nothing here scales these ints, so a caller
     * wanting pixels must convert them, for example through dp().
     */
    static final int SPACE_1 = 4;
    static final int SPACE_2 = 8;
    static final int SPACE_3 = 12;
    static final int SPACE_4 = 16;
    static final int SPACE_5 = 20;
    static final int SPACE_6 = 24;

    static final int RADIUS_SMALL = 8;
    static final int RADIUS_MEDIUM = 12;
    static final int RADIUS_LARGE = 22;
    /**
     * GradientDrawable limits a corner radius to half the shorter side of its bounds, so 999 gives
     * fully rounded ends on any shape shorter than about 1998dp.
     */
    static final int RADIUS_PILL = 999;

    /**
     * TEXT_BADGE and TEXT_NAV share 11, and TEXT_STAT and TEXT_ICON share 26, but they are
     * separate constants, so changing one of a pair leaves the other as it is.
     */
    static final float TEXT_TITLE = 18f;
    static final float TEXT_BODY = 14f;
    static final float TEXT_META = 12f;
    static final float TEXT_BADGE = 11f;
    static final float TEXT_CONTROL = 13f;
    static final float TEXT_NAV = 11f;
    static final float TEXT_STAT = 26f;
    static final float TEXT_ICON = 26f;
    static final float TEXT_NAV_ICON = 22f;

    /**
     * Player layout sizes; PLAYER_HEADER_BUTTON and PLAYER_CENTER_BUTTON_H are both 38 but stay
     * separate constants, so either can change alone.
     */
    static final int PLAYER_HEADER_HEIGHT = 54;
    static final int PLAYER_HEADER_BUTTON = 38;
    static final int PLAYER_OVERLAY_BUTTON = 32;
    static final int PLAYER_DPAD_CELL = 46;
    static final int PLAYER_CHIP8_BUTTON = 44;
    static final int PLAYER_ACTION_BUTTON = 54;
    static final int PLAYER_CENTER_BUTTON_W = 86;
    static final int PLAYER_CENTER_BUTTON_H = 38;
    static final int PLAYER_PADDING_X = 18;
    static final int PLAYER_PADDING_Y = 10;
    static final int PLAYER_CONTROL_EDGE = 12;

    // Defaults match the dark palette; setThemeMode replaces them.
    static int COLOR_APP_BG = rgb(0, 0, 0);
    static int COLOR_SURFACE = rgb(0, 0, 0);
    static int COLOR_SURFACE_ALT = rgb(18, 18, 18);
    static int COLOR_SURFACE_SOFT = rgb(30, 30, 30);
    static int COLOR_BORDER = rgb(42, 42, 42);
    static int COLOR_TEXT = rgb(255, 255, 255);
    static int COLOR_TEXT_MUTED = rgb(172, 172, 172);
    static int COLOR_TEXT_DIM = rgb(126, 126, 126);
    static int COLOR_PRIMARY = rgb(174, 34, 255);
    static int COLOR_PRIMARY_DARK = rgb(87, 31, 126);
    static int COLOR_ACCENT_SOFT_BG = rgb(87, 31, 126);
    static int COLOR_SUCCESS = rgb(31, 229, 107);
    static int COLOR_ERROR = rgb(255, 107, 107);
    static int COLOR_PLAYER_START = rgb(20, 24, 54);
    static int COLOR_PLAYER_END = rgb(33, 14, 54);
    static int COLOR_PLAYER_SCREEN_BG = rgb(0, 0, 0);

    /**
     * Each of these role colors copies its source's int once, at class initialization; it is not a
     * link, so a later change to COLOR_SURFACE_SOFT does not reach COLOR_MODAL_BG. applyPalette
     * therefore sets every role field itself.
     */
    static int COLOR_MODAL_BG = COLOR_SURFACE_SOFT;
    static int COLOR_MODAL_BORDER = COLOR_BORDER;
    static int COLOR_CARD_BG = COLOR_SURFACE_ALT;
    static int COLOR_CARD_SELECTED_BG = COLOR_SURFACE;
    static int COLOR_ACTION_PRIMARY_BG = COLOR_PRIMARY;
    static int COLOR_ACTION_SECONDARY_BG = COLOR_SURFACE_ALT;
    static int COLOR_ACTION_ICON = COLOR_TEXT;
    static int COLOR_NAV_BG = COLOR_SURFACE;
    static int COLOR_NAV_BORDER = COLOR_BORDER;
    static int COLOR_FAVORITE_ACTIVE = COLOR_PRIMARY;
    /**
     * Alpha 210 of 255 makes the overlay button background about 82% opaque, so the content behind
     * shows faintly through it.
     */
    static int COLOR_OVERLAY_BUTTON_BG = argb(210, 22, 22, 24);
    static int COLOR_OVERLAY_BUTTON_ACTIVE_BG = COLOR_PRIMARY;
    static int COLOR_OVERLAY_TEXT = COLOR_TEXT;
    static int COLOR_FOCUS_OVERLAY = argb(38, 255, 255, 255);
    static int COLOR_INPUT_BG = COLOR_SURFACE_ALT;
    static int COLOR_HERO_SCRIM = argb(185, 0, 0, 0);
    static int COLOR_HERO_TEXT = COLOR_TEXT;
    static int COLOR_HERO_TEXT_MUTED = argb(230, 255, 255, 255);
    static int COLOR_THUMBNAIL_SCRIM = argb(168, 0, 0, 0);
    static int COLOR_THUMBNAIL_PLACEHOLDER_BG = COLOR_SURFACE_ALT;
    static int COLOR_THUMBNAIL_PLACEHOLDER_BORDER = COLOR_BORDER;

    static int COLOR_GLASS_TOP = rgb(255, 255, 255);
    static int COLOR_GLASS_MIDDLE = rgb(255, 255, 255);
    static int COLOR_GLASS_BOTTOM = COLOR_PRIMARY;
    static int COLOR_GLASS_STROKE = rgb(255, 255, 255);
    static int COLOR_GLASS_SHADOW = argb(150, 0, 0, 0);
    /**
     * Starts as a fresh array; after applyPalette it points at the palette's own array, so writing
     * into ART_PALETTES then also changes that ThemeMode's stored palette.
     */
    static int[][] ART_PALETTES = defaultArtPalettes();

    /**
     * Each constant starts from darkBase() or lightBase(), which set every PaletteSpec field, then
     * overrides some; later calls win. Since withAccent also sets glassBottom, NAVY's glass bottom
     * becomes its accent rgb(74, 144, 226), not the base's violet. withText also resets
     * actionIcon, so NAVY's icons use rgb(241, 247, 255), while overlayText and heroText keep
     * darkBase's white. DARK's overrides repeat darkBase's own values.
     */
    enum ThemeMode {
        DARK(false, "Dark", "Oscuro", "Deep dark interface", "Interfaz oscura profunda", darkBase()
                .withAccent(rgb(174, 34, 255), rgb(87, 31, 126))
                .withPlayerGradient(rgb(20, 24, 54), rgb(33, 14, 54))),
        LIGHT(true, "Light", "Claro", "Clean bright interface", "Interfaz clara y limpia", lightBase()
                .withAccent(rgb(174, 34, 255), rgb(219, 182, 255))
                .withPlayerGradient(rgb(28, 35, 82), rgb(49, 20, 79))),
        /**
         * withSurfaces here also rewrites the modal, card, nav, input and thumbnail-placeholder
         * roles from the new surfaces, so those roles follow the navy tones.
         */
        NAVY(false, "Navy", "Azul marino", "Soft blue dark palette", "Paleta oscura azul suave", darkBase()
                .withAccent(rgb(74, 144, 226), rgb(32, 73, 125))
                .withSurfaces(rgb(5, 11, 20), rgb(7, 15, 27), rgb(18, 31, 47), rgb(27, 43, 62), rgb(45, 65, 88))
                .withText(rgb(241, 247, 255), rgb(166, 181, 199), rgb(116, 133, 153))
                .withPlayerGradient(rgb(9, 32, 58), rgb(18, 56, 92))),
        SLATE(false, "Slate", "Pizarra", "Soft slate dark palette", "Paleta oscura pizarra suave", darkBase()
                .withAccent(rgb(82, 166, 158), rgb(36, 88, 86))
                .withSurfaces(rgb(5, 13, 14), rgb(8, 19, 21), rgb(17, 38, 40), rgb(27, 52, 55), rgb(45, 78, 82))
                .withText(rgb(239, 249, 248), rgb(162, 190, 188), rgb(108, 137, 136))
                .withPlayerGradient(rgb(8, 40, 43), rgb(18, 68, 70))),
        GRAPHITE(false, "Graphite", "Grafito", "Neutral graphite dark palette", "Paleta oscura grafito neutra", darkBase()
                .withAccent(rgb(120, 148, 174), rgb(57, 72, 86))
                .withSurfaces(rgb(7, 8, 10), rgb(11, 13, 16), rgb(24, 27, 32), rgb(35, 39, 46), rgb(55, 61, 70))
                .withText(rgb(245, 247, 250), rgb(177, 185, 196), rgb(124, 134, 148))
                .withPlayerGradient(rgb(26, 31, 38), rgb(40, 47, 58)));

        /**
         * Only LIGHT sets this, and shouldElevateSurfaces returns it for the current mode.
         */
        final boolean light;
        final String labelEn;
        final String labelEs;
        final String descriptionEn;
        final String descriptionEs;
        final ThemePalette palette;

        ThemeMode(boolean light, String labelEn, String labelEs, String descriptionEn,
                String descriptionEs, PaletteSpec spec) {
            this.light = light;
            this.labelEn = labelEn;
            this.labelEs = labelEs;
            this.descriptionEn = descriptionEn;
            this.descriptionEs = descriptionEs;
            // The palette is built once per constant as the enum initializes. Each base calls
            // defaultArtPalettes(), so every mode gets its own art-palette array.
            this.palette = spec.build();
        }

        /**
         * Only two languages: true picks the Spanish text, and false or anything else falls back
         * to English.
         */
        String label(boolean spanish) {
            return spanish ? labelEs : labelEn;
        }

        String description(boolean spanish) {
            return spanish ? descriptionEs : descriptionEn;
        }

        ThemePalette palette() {
            return palette;
        }

        /**
         * values() returns a new array on every call, holding all five modes in declaration order.
         */
        static ThemeMode[] selectableModes() {
            return values();
        }

        /**
         * Cycles DARK, LIGHT, NAVY, SLATE, GRAPHITE, then back to DARK. For GRAPHITE at index 4,
         * (4 + 1) % 5 = 0 wraps to DARK. The final return DARK only runs if this mode is missing
         * from selectableModes(), which cannot happen while that returns values().
         */
        ThemeMode next() {
            ThemeMode[] modes = selectableModes();
            for (int i = 0; i < modes.length; i++) {
                if (modes[i] == this) return modes[(i + 1) % modes.length];
            }
            return DARK;
        }
    }

    /**
     * Snapshot of one theme's colors. The int fields are final copies, but artPalettes is the same
     * array object the spec held, so its contents can still change.
     */
    static final class ThemePalette {
        final int appBg;
        final int surface;
        final int surfaceAlt;
        final int surfaceSoft;
        final int border;
        final int text;
        final int textMuted;
        final int textDim;
        final int primary;
        final int primarySoft;
        final int success;
        final int error;
        final int modalBg;
        final int modalBorder;
        final int cardBg;
        final int cardSelectedBg;
        final int actionPrimaryBg;
        final int actionSecondaryBg;
        final int actionIcon;
        final int navBg;
        final int navBorder;
        final int favoriteActive;
        final int overlayButtonBg;
        final int overlayButtonActiveBg;
        final int overlayText;
        final int focusOverlay;
        final int inputBg;
        final int heroScrim;
        final int heroText;
        final int heroTextMuted;
        final int thumbnailScrim;
        final int thumbnailPlaceholderBg;
        final int thumbnailPlaceholderBorder;
        final int glassTop;
        final int glassMiddle;
        final int glassBottom;
        final int glassStroke;
        final int glassShadow;
        final int playerStart;
        final int playerEnd;
        final int playerScreenBg;
        final int[][] artPalettes;

        /**
         * Copies every field one to one from the spec. Later edits to the spec's ints do not reach
         * this palette, but the art-palette array is shared.
         */
        ThemePalette(PaletteSpec spec) {
            this.appBg = spec.appBg;
            this.surface = spec.surface;
            this.surfaceAlt = spec.surfaceAlt;
            this.surfaceSoft = spec.surfaceSoft;
            this.border = spec.border;
            this.text = spec.text;
            this.textMuted = spec.textMuted;
            this.textDim = spec.textDim;
            this.primary = spec.primary;
            this.primarySoft = spec.primarySoft;
            this.success = spec.success;
            this.error = spec.error;
            this.modalBg = spec.modalBg;
            this.modalBorder = spec.modalBorder;
            this.cardBg = spec.cardBg;
            this.cardSelectedBg = spec.cardSelectedBg;
            this.actionPrimaryBg = spec.actionPrimaryBg;
            this.actionSecondaryBg = spec.actionSecondaryBg;
            this.actionIcon = spec.actionIcon;
            this.navBg = spec.navBg;
            this.navBorder = spec.navBorder;
            this.favoriteActive = spec.favoriteActive;
            this.overlayButtonBg = spec.overlayButtonBg;
            this.overlayButtonActiveBg = spec.overlayButtonActiveBg;
            this.overlayText = spec.overlayText;
            this.focusOverlay = spec.focusOverlay;
            this.inputBg = spec.inputBg;
            this.heroScrim = spec.heroScrim;
            this.heroText = spec.heroText;
            this.heroTextMuted = spec.heroTextMuted;
            this.thumbnailScrim = spec.thumbnailScrim;
            this.thumbnailPlaceholderBg = spec.thumbnailPlaceholderBg;
            this.thumbnailPlaceholderBorder = spec.thumbnailPlaceholderBorder;
            this.glassTop = spec.glassTop;
            this.glassMiddle = spec.glassMiddle;
            this.glassBottom = spec.glassBottom;
            this.glassStroke = spec.glassStroke;
            this.glassShadow = spec.glassShadow;
            this.playerStart = spec.playerStart;
            this.playerEnd = spec.playerEnd;
            this.playerScreenBg = spec.playerScreenBg;
            this.artPalettes = spec.artPalettes;
        }

        /**
         * Returns a new three-color array on each call, in the order primary, surfaceAlt,
         * textMuted, so callers can change it without touching the palette.
         */
        int[] previewColors() {
            return new int[]{primary, surfaceAlt, textMuted};
        }
    }

    /**
     * Mutable builder. Each with* method edits this object and returns it, so a chain works on one
     * spec and the last call wins for any field two calls share. A spec not started from a base
     * leaves unset ints at 0, which is fully transparent, and artPalettes null.
     */
    static final class PaletteSpec {
        int appBg;
        int surface;
        int surfaceAlt;
        int surfaceSoft;
        int border;
        int text;
        int textMuted;
        int textDim;
        int primary;
        int primarySoft;
        int success;
        int error;
        int modalBg;
        int modalBorder;
        int cardBg;
        int cardSelectedBg;
        int actionPrimaryBg;
        int actionSecondaryBg;
        int actionIcon;
        int navBg;
        int navBorder;
        int favoriteActive;
        int overlayButtonBg;
        int overlayButtonActiveBg;
        int overlayText;
        int focusOverlay;
        int inputBg;
        int heroScrim;
        int heroText;
        int heroTextMuted;
        int thumbnailScrim;
        int thumbnailPlaceholderBg;
        int thumbnailPlaceholderBorder;
        int glassTop;
        int glassMiddle;
        int glassBottom;
        int glassStroke;
        int glassShadow;
        int playerStart;
        int playerEnd;
        int playerScreenBg;
        int[][] artPalettes;

        /**
         * Besides the five surface values, this derives ten role colors (modal, card,
         * action-secondary, nav, input, thumbnail placeholder). Call it before any method that
         * overrides one of those roles, or the override is lost.
         */
        PaletteSpec withSurfaces(int appBg, int surface, int surfaceAlt, int surfaceSoft, int border) {
            this.appBg = appBg;
            this.surface = surface;
            this.surfaceAlt = surfaceAlt;
            this.surfaceSoft = surfaceSoft;
            this.border = border;
            this.modalBg = surfaceSoft;
            this.modalBorder = border;
            this.cardBg = surfaceAlt;
            this.cardSelectedBg = surface;
            this.actionSecondaryBg = surfaceAlt;
            this.navBg = surface;
            this.navBorder = border;
            this.inputBg = surfaceAlt;
            this.thumbnailPlaceholderBg = surfaceAlt;
            this.thumbnailPlaceholderBorder = border;
            return this;
        }

        /**
         * Also sets actionIcon to the main text color. overlayText and heroText are set only by
         * withOverlay and withHero.
         */
        PaletteSpec withText(int text, int textMuted, int textDim) {
            this.text = text;
            this.textMuted = textMuted;
            this.textDim = textDim;
            this.actionIcon = text;
            return this;
        }

        /**
         * Also sets the primary action, active overlay button, favorite and glass-bottom colors. A
         * withGlass call after this one replaces glassBottom, and a withAccent call after
         * withGlass replaces it again.
         */
        PaletteSpec withAccent(int primary, int primarySoft) {
            this.primary = primary;
            this.primarySoft = primarySoft;
            this.actionPrimaryBg = primary;
            this.overlayButtonActiveBg = primary;
            this.favoriteActive = primary;
            this.glassBottom = primary;
            return this;
        }

        PaletteSpec withHero(int heroScrim, int heroText, int heroTextMuted) {
            this.heroScrim = heroScrim;
            this.heroText = heroText;
            this.heroTextMuted = heroTextMuted;
            return this;
        }

        PaletteSpec withOverlay(int overlayButtonBg, int overlayText, int focusOverlay) {
            this.overlayButtonBg = overlayButtonBg;
            this.overlayText = overlayText;
            this.focusOverlay = focusOverlay;
            return this;
        }

        /**
         * glassBottom is also written by withAccent, so whichever of the two runs last decides it.
         */
        PaletteSpec withGlass(int top, int middle, int bottom, int stroke, int shadow) {
            this.glassTop = top;
            this.glassMiddle = middle;
            this.glassBottom = bottom;
            this.glassStroke = stroke;
            this.glassShadow = shadow;
            return this;
        }

        PaletteSpec withPlayerGradient(int start, int end) {
            this.playerStart = start;
            this.playerEnd = end;
            return this;
        }

        PaletteSpec withPlayerScreenBg(int color) {
            this.playerScreenBg = color;
            return this;
        }

        /**
         * Stores the array reference as given, with no copy, so the built palette and the spec
         * share it.
         */
        PaletteSpec withArtPalettes(int[][] palettes) {
            this.artPalettes = palettes;
            return this;
        }

        PaletteSpec withStatus(int success, int error) {
            this.success = success;
            this.error = error;
            return this;
        }

        /**
         * Sets only thumbnailScrim; heroScrim comes from withHero.
         */
        PaletteSpec withScrims(int thumbnailScrim) {
            this.thumbnailScrim = thumbnailScrim;
            return this;
        }

        PaletteSpec withThumbnailPlaceholder(int background, int border) {
            this.thumbnailPlaceholderBg = background;
            this.thumbnailPlaceholderBorder = border;
            return this;
        }

        /**
         * Each call makes a new ThemePalette from the spec's current values, so the spec can be
         * changed afterwards and built again.
         */
        ThemePalette build() {
            return new ThemePalette(this);
        }
    }

    /**
     * Parallel to AVATAR_COLOR_VALUES: the label at index i names the value at index i, so both
     * arrays must keep the same length and order.
     */
    static final String[] AVATAR_COLOR_LABELS = {
            "Nelkano violet",
            "Sky blue",
            "Emerald",
            "Amber",
            "Rose"
    };

    static final String[] AVATAR_COLOR_VALUES = {
            "#a414ff",
            "#38bdf8",
            "#22c55e",
            "#f59e0b",
            "#f43f5e"
    };

    /**
     * Starts on DARK to match the initial COLOR_* values. Only setThemeMode changes the mode and
     * the colors together; assigning this field directly leaves the colors on the previous
     * palette.
     */
    static ThemeMode THEME_MODE = ThemeMode.DARK;

    /**
     * Same string as the first entry of AVATAR_COLOR_VALUES, so the default avatar uses the first
     * listed color.
     */
    static final String DEFAULT_AVATAR_COLOR_VALUE = "#a414ff";

    static final Typeface FONT_REGULAR = Typeface.DEFAULT;
    static final Typeface FONT_BOLD = Typeface.DEFAULT_BOLD;

    private DesignTokens() {
    }

    /**
     * A null mode falls back to DARK. Only the static fields change; views and drawables built
     * earlier keep the colors they already copied.
     */
    static void setThemeMode(ThemeMode mode) {
        THEME_MODE = mode == null ? ThemeMode.DARK : mode;
        applyPalette(paletteFor(THEME_MODE));
    }

    /**
     * True only while LIGHT is active, since it is the only mode with light set. The null check
     * covers THEME_MODE being set to null directly.
     */
    static boolean shouldElevateSurfaces() {
        return THEME_MODE != null && THEME_MODE.light;
    }

    /**
     * Returns the mode's shared palette instance rather than a copy; null falls back to DARK.
     */
    static ThemePalette paletteFor(ThemeMode mode) {
        return (mode == null ? ThemeMode.DARK : mode).palette();
    }

    /**
     * Order matters: withSurfaces and withText run first so their derived roles are set, and
     * withGlass runs after withAccent, repeating the accent rgb(174, 34, 255) as glass bottom.
     * This chain sets every PaletteSpec field, including the role fields derived inside
     * withSurfaces, withText and withAccent.
     */
    static PaletteSpec darkBase() {
        return new PaletteSpec()
                .withSurfaces(rgb(0, 0, 0), rgb(0, 0, 0), rgb(18, 18, 18), rgb(30, 30, 30), rgb(42, 42, 42))
                .withText(rgb(255, 255, 255), rgb(172, 172, 172), rgb(126, 126, 126))
                .withAccent(rgb(174, 34, 255), rgb(87, 31, 126))
                .withOverlay(argb(210, 22, 22, 24), rgb(255, 255, 255), argb(38, 255, 255, 255))
                .withHero(argb(185, 0, 0, 0), rgb(255, 255, 255), argb(230, 255, 255, 255))
                .withGlass(rgb(255, 255, 255), rgb(255, 255, 255), rgb(174, 34, 255), rgb(255, 255, 255), argb(150, 0, 0, 0))
                .withPlayerGradient(rgb(20, 24, 54), rgb(33, 14, 54))
                .withPlayerScreenBg(rgb(0, 0, 0))
                .withArtPalettes(defaultArtPalettes())
                .withStatus(rgb(31, 229, 107), rgb(255, 107, 107))
                .withScrims(argb(168, 0, 0, 0));
    }

    /**
     * appBg is passed as a separate white literal, equal to surface, so the two can differ later
     * without touching the other role colors.
     */
    static PaletteSpec lightBase() {
        int surface = rgb(255, 255, 255);
        int surfaceAlt = rgb(241, 241, 245);
        int surfaceSoft = rgb(232, 232, 238);
        int border = rgb(210, 212, 218);
        return new PaletteSpec()
                .withSurfaces(rgb(255, 255, 255), surface, surfaceAlt, surfaceSoft, border)
                .withText(rgb(14, 16, 22), rgb(92, 96, 108), rgb(126, 130, 142))
                .withAccent(rgb(174, 34, 255), rgb(219, 182, 255))
                .withOverlay(argb(232, 245, 245, 249), rgb(14, 16, 22), argb(36, 0, 0, 0))
                .withHero(argb(190, 0, 0, 0), rgb(255, 255, 255), argb(230, 255, 255, 255))
                .withGlass(rgb(255, 255, 255), rgb(255, 255, 255), rgb(174, 34, 255), rgb(255, 255, 255), argb(120, 0, 0, 0))
                .withPlayerGradient(rgb(28, 35, 82), rgb(49, 20, 79))
                .withPlayerScreenBg(rgb(0, 0, 0))
                .withArtPalettes(defaultArtPalettes())
                .withStatus(rgb(0, 174, 84), rgb(220, 58, 77))
                .withScrims(argb(168, 0, 0, 0));
    }

    /**
     * Copies every palette field into its static field. primarySoft feeds both COLOR_PRIMARY_DARK
     * and COLOR_ACCENT_SOFT_BG, so in LIGHT that "dark" field holds the pale rgb(219, 182, 255).
     */
    static void applyPalette(ThemePalette palette) {
        COLOR_APP_BG = palette.appBg;
        COLOR_SURFACE = palette.surface;
        COLOR_SURFACE_ALT = palette.surfaceAlt;
        COLOR_SURFACE_SOFT = palette.surfaceSoft;
        COLOR_BORDER = palette.border;
        COLOR_TEXT = palette.text;
        COLOR_TEXT_MUTED = palette.textMuted;
        COLOR_TEXT_DIM = palette.textDim;
        COLOR_PRIMARY = palette.primary;
        COLOR_PRIMARY_DARK = palette.primarySoft;
        COLOR_ACCENT_SOFT_BG = palette.primarySoft;
        COLOR_SUCCESS = palette.success;
        COLOR_ERROR = palette.error;
        COLOR_MODAL_BG = palette.modalBg;
        COLOR_MODAL_BORDER = palette.modalBorder;
        COLOR_CARD_BG = palette.cardBg;
        COLOR_CARD_SELECTED_BG = palette.cardSelectedBg;
        COLOR_ACTION_PRIMARY_BG = palette.actionPrimaryBg;
        COLOR_ACTION_SECONDARY_BG = palette.actionSecondaryBg;
        COLOR_ACTION_ICON = palette.actionIcon;
        COLOR_NAV_BG = palette.navBg;
        COLOR_NAV_BORDER = palette.navBorder;
        COLOR_FAVORITE_ACTIVE = palette.favoriteActive;
        COLOR_OVERLAY_BUTTON_BG = palette.overlayButtonBg;
        COLOR_OVERLAY_BUTTON_ACTIVE_BG = palette.overlayButtonActiveBg;
        COLOR_OVERLAY_TEXT = palette.overlayText;
        COLOR_FOCUS_OVERLAY = palette.focusOverlay;
        COLOR_INPUT_BG = palette.inputBg;
        COLOR_HERO_SCRIM = palette.heroScrim;
        COLOR_HERO_TEXT = palette.heroText;
        COLOR_HERO_TEXT_MUTED = palette.heroTextMuted;
        COLOR_THUMBNAIL_SCRIM = palette.thumbnailScrim;
        COLOR_THUMBNAIL_PLACEHOLDER_BG = palette.thumbnailPlaceholderBg;
        COLOR_THUMBNAIL_PLACEHOLDER_BORDER = palette.thumbnailPlaceholderBorder;
        COLOR_GLASS_TOP = palette.glassTop;
        COLOR_GLASS_MIDDLE = palette.glassMiddle;
        COLOR_GLASS_BOTTOM = palette.glassBottom;
        COLOR_GLASS_STROKE = palette.glassStroke;
        COLOR_GLASS_SHADOW = palette.glassShadow;
        COLOR_PLAYER_START = palette.playerStart;
        COLOR_PLAYER_END = palette.playerEnd;
        COLOR_PLAYER_SCREEN_BG = palette.playerScreenBg;
        ART_PALETTES = palette.artPalettes;
    }

    /**
     * Builds new arrays on every call: six palettes of three colors each. Callers receive their
     * own copies to keep or change.
     */
    static int[][] defaultArtPalettes() {
        return new int[][]{
                {rgb(9, 45, 39), rgb(20, 86, 77), rgb(239, 92, 48)},
                {rgb(23, 39, 88), rgb(25, 127, 202), rgb(255, 67, 170)},
                {rgb(32, 13, 42), rgb(194, 28, 113), rgb(78, 212, 255)},
                {rgb(46, 132, 215), rgb(99, 196, 255), rgb(255, 255, 255)},
                {rgb(24, 24, 24), rgb(98, 74, 130), rgb(173, 34, 255)},
                {rgb(74, 49, 31), rgb(180, 70, 42), rgb(255, 221, 88)}
        };
    }

    /**
     * Blank or null input returns the current theme's primary color, so the same missing value
     * looks different per theme. The value is trimmed before parsing, so " #38bdf8 " still parses.
     */
    static int avatarColor(String value) {
        if (value == null || value.trim().isEmpty()) return COLOR_PRIMARY;
        try {
            // Color.parseColor throws IllegalArgumentException for text it cannot read. The catch
            // turns that into the theme primary instead of failing.
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException ignored) {
            return COLOR_PRIMARY;
        }
    }

    static int dp(Context context, int dp) {
        // Scales by display density and rounds to the nearest pixel. At density 2.75, dp 16 gives
        // 44; at density 1.5, dp 1 gives round(1.5) = 2, because Math.round rounds halves up. Zero
        // stays zero.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Radius is given in dp and converted here, so callers pass tokens like RADIUS_MEDIUM straight
     * in.
     */
    static GradientDrawable fill(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    static GradientDrawable stroke(Context context, int fillColor, int radiusDp, int strokeColor) {
        GradientDrawable drawable = fill(context, fillColor, radiusDp);
        // The border is always 1dp, for example round(2.75) = 3 pixels at density 2.75, drawn over
        // the rounded fill from fill().
        drawable.setStroke(dp(context, 1), strokeColor);
        return drawable;
    }

    /**
     * Reads COLOR_PLAYER_START and COLOR_PLAYER_END when called, so the gradient uses the theme
     * active at creation and runs from start on the left to end on the right.
     */
    static GradientDrawable playerGradient(Context context, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{COLOR_PLAYER_START, COLOR_PLAYER_END}
        );
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }
}
