/*
 * Builds and refreshes the home page: a scroll view holding a "continue playing" carousel, a
 * favorites carousel, a row of three stat cards and a status line. showHome keeps one cached page
 * view and rebuilds it only when the language or theme changes. Otherwise refreshHomeCarousels and
 * refreshHomeStatsRow update the existing views in place. Construction stores the carousels in
 * homeRecentCarousel and homeFavoriteCarousel and the stat text views in homeStatValues and
 * homeStatLabels, which is what lets the in-place refresh work. Every read of the shared library
 * list happens under libraryLock and counts only entries whose GameRuntimePolicy reports them as
 * visible in the library.
 */
package com.pelririo.nelkanoandroid;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

abstract class MainActivityHomePage extends MainActivityShell {
    /**
     * Switches to the home page by first tearing down the previous page's loop, view references
     * and gamepad state, then attaching either a freshly built or a cached page view.
     */
    @Override void showHome() {
        // Captured before currentPage is overwritten so the transition animation receives both the
        // old and the new page.
        UiPage previousPage = currentPage;
        stopLoop();
        currentPage = UiPage.HOME;
        display = null;
        fpsBadge = null;
        autoSaveIndicator = null;
        clearStreamingCaptureView();
        resetUiGamepadState();
        // Joins language and theme into one key, so a change in either one forces a full rebuild
        // instead of an in-place refresh.
        String configKey = uiLanguage + ":" + themeMode;
        if (homePageView == null || !configKey.equals(homePageConfigurationKey)) {
            homePageConfigurationKey = configKey;
            homePageView = pageRoot(tr("Home", "Inicio"), dynamicHomeContent());
        } else {
            // The cached page was built by dynamicHomeContent, which already set both carousel
            // fields and all stat slots, so refreshing them in place is enough.
            refreshHomeCarousels();
            refreshHomeStatsRow();
        }
        // A cached view may still be attached to an earlier parent, and Android throws
        // IllegalStateException when a view that already has a parent is added elsewhere, so it is
        // detached first.
        if (homePageView.getParent() instanceof ViewGroup) {
            ((ViewGroup) homePageView.getParent()).removeView(homePageView);
        }
        content.removeAllViews();
        content.addView(homePageView);
        // Runs after the new view is attached so the animation works on the page that is actually
        // shown.
        animateMainPageTransition(previousPage, currentPage);
        updateNav();
        // Waits for layout because focus can only move to views that have been measured and
        // placed.
        focusFirstGamepadAfterLayout();
    }

    View homeContent() {
        return dynamicHomeContent();
    }

    /**
     * Both branches build the same layout: padding, recent carousel, gap, favorites carousel, gap,
     * stats row, status line. They differ only in text: with a language set, strings go through
     * tr; without one, some strings are fixed literals.
     */
    View dynamicHomeContent() {
        if (uiLanguage != null) {
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(false);
            LinearLayout page = vertical();
            List<RomEntry> favoriteEntries = favoriteEntries();
            // Horizontal and bottom padding come from pagePaddingX; the top padding is 12 dp on
            // compact phones and 18 dp elsewhere.
            page.setPadding(
                    dp(AndroidResponsiveUi.pagePaddingX(this)),
                    dp(AndroidResponsiveUi.isCompactPhone(this) ? 12 : 18),
                    dp(AndroidResponsiveUi.pagePaddingX(this)),
                    dp(AndroidResponsiveUi.pagePaddingX(this))
            );
            // -1 is MATCH_PARENT; the height is the fixed section height, 258 or 270 dp, so the
            // carousel inside can fill it by weight.
            LinearLayout.LayoutParams recentParams = new LinearLayout.LayoutParams(-1, dp(homeCarouselSectionHeight()));
            // Passes at most 10 recent entries; recent=true makes the section store its carousel
            // in homeRecentCarousel and pick the recent-style empty card.
            page.addView(homeCarouselSection(R.drawable.ic_time, tr("Continue Playing", "Continuar jugando"), recentPlayedEntries(10), true), recentParams);
            int verticalGap = AndroidResponsiveUi.isCompactPhone(this) ? 14 : 24;
            addVerticalGap(page, verticalGap);
            LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(-1, dp(homeCarouselSectionHeight()));
            page.addView(homeCarouselSection(R.drawable.ic_favorite_outline, tr("Favorites", "Favoritos"), favoriteEntries, false), favoriteParams);
            addVerticalGap(page, AndroidResponsiveUi.isCompactPhone(this) ? 14 : 20);
            LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, dp(AndroidResponsiveUi.isCompactPhone(this) ? 96 : 112));
            page.addView(homeStatsRow(), statsParams);
            boolean hasLibraryEntries;
            // Only the boolean leaves the lock, so the lock is held just for the emptiness check.
            synchronized (libraryLock) {
                hasLibraryEntries = !library.isEmpty();
            }
            // Starts empty when the library has any entry. refreshHomeStatsRow later rewrites this
            // line from the visible count through libraryCountMessage.
            statusLine = mutedText(hasLibraryEntries
                    ? ""
                    : tr("Add a compatible file from Library to start.", "Añade un archivo compatible desde Biblioteca para empezar."));
            statusLine.setGravity(Gravity.CENTER);
            // -2 is WRAP_CONTENT, so the status line takes only the height its text needs.
            page.addView(statusLine, new LinearLayout.LayoutParams(-1, -2));
            scroll.addView(page);
            return scroll;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        LinearLayout page = vertical();
        List<RomEntry> favoriteEntries = favoriteEntries();
        page.setPadding(
                dp(AndroidResponsiveUi.pagePaddingX(this)),
                dp(AndroidResponsiveUi.isCompactPhone(this) ? 12 : 18),
                dp(AndroidResponsiveUi.pagePaddingX(this)),
                dp(AndroidResponsiveUi.pagePaddingX(this))
        );
        LinearLayout.LayoutParams recentParams = new LinearLayout.LayoutParams(-1, dp(homeCarouselSectionHeight()));
        page.addView(homeCarouselSection(R.drawable.ic_time, "Continuar jugando", recentPlayedEntries(10), true), recentParams);
        int verticalGap = AndroidResponsiveUi.isCompactPhone(this) ? 14 : 24;
        addVerticalGap(page, verticalGap);
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(-1, dp(homeCarouselSectionHeight()));
        page.addView(homeCarouselSection(R.drawable.ic_favorite_outline, tr("Favorites", "Favoritos"), favoriteEntries, false), favoriteParams);
        addVerticalGap(page, AndroidResponsiveUi.isCompactPhone(this) ? 14 : 20);
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, dp(AndroidResponsiveUi.isCompactPhone(this) ? 96 : 112));
        page.addView(homeStatsRow(), statsParams);
        boolean hasLibraryEntries;
        synchronized (libraryLock) {
            hasLibraryEntries = !library.isEmpty();
        }
        statusLine = mutedText(hasLibraryEntries
                ? ""
                : "Anade un archivo compatible desde Biblioteca para empezar.");
        statusLine.setGravity(Gravity.CENTER);
        page.addView(statusLine, new LinearLayout.LayoutParams(-1, -2));
        scroll.addView(page);
        return scroll;
    }

    /**
     * Builds a section with a header (an icon in a pill-shaped box plus a title) and a
     * RecyclerView carousel below it. The recent flag decides both the empty placeholder and which
     * field keeps the carousel.
     */
    View homeCarouselSection(int iconRes, String title, List entries, boolean recent) {
        LinearLayout section = vertical();
        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The icon box is 30 or 34 dp square and the icon inside is 18 or 20 dp, centred, which
        // leaves a visible ring of the soft accent background.
        int iconFrameSize = dp(AndroidResponsiveUi.isCompactPhone(this) ? 30 : 34);
        int iconVisualSize = AndroidResponsiveUi.isCompactPhone(this) ? 18 : 20;
        FrameLayout iconBox = new FrameLayout(this);
        iconBox.setBackground(DesignTokens.fill(this,DesignTokens.COLOR_ACCENT_SOFT_BG, DesignTokens.RADIUS_PILL));
        ImageView icon = iconImage(iconRes, dp(iconVisualSize));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Width 0 with weight 1 lets the title take whatever header width remains after the icon
        // box and the 8 dp margin.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(36), 1f);
        titleParams.setMargins(dp(8), 0, 0, 0);
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        iconBox.addView(icon, new FrameLayout.LayoutParams(dp(iconVisualSize), dp(iconVisualSize), Gravity.CENTER));
        header.addView(iconBox, new LinearLayout.LayoutParams(iconFrameSize, iconFrameSize));
        header.addView(sectionTitle(title), titleParams);
        section.addView(header, new LinearLayout.LayoutParams(-1, dp(AndroidResponsiveUi.isCompactPhone(this) ? 38 : 44)));
        View emptyCard;
        // Picks a placeholder only when there is nothing to show. Recent with a non-empty library
        // gives a text message; recent with an empty library gives the add-file card; favorites
        // always gives the no-favorites card.
        if (entries.isEmpty()) {
            boolean libraryEmpty;
            synchronized (libraryLock) {
                libraryEmpty = library.isEmpty();
            }
            emptyCard = recent && !libraryEmpty ? emptyCarouselMessage("Todavia no hay partidas recientes.") : (recent ? emptyContinueCard() : emptyFavoriteCard());
        } else {
            emptyCard = null;
        }
        // Cards get the shared width from homeCarouselCardWidth and 10 or 16 dp spacing, the same
        // values carouselCardParams uses. All carousels share homeCarouselPool.
        RecyclerView carousel = AndroidHomeCarousel.build(
                this,
                dp(homeCarouselCardWidth()),
                dp(AndroidResponsiveUi.isCompactPhone(this) ? 10 : 16),
                entries,
                emptyCard,
                homeCarouselRenderer(),
                homeCarouselPool
        );
        // Kept so refreshHomeCarousels can push new lists into this same RecyclerView without
        // rebuilding the page.
        if (recent) {
            homeRecentCarousel = carousel;
        } else {
            homeFavoriteCarousel = carousel;
        }
        // Height 0 with weight 1 fills the section below the header. For example, on a non-compact
        // screen that is 270 - 44 = 226 dp, enough for a 150 + 44 + 18 = 212 dp card.
        section.addView(carousel, new LinearLayout.LayoutParams(-1, 0, 1f));
        return section;
    }

    /**
     * Returns a new adapter callback on each call. Cards are built by continueCard with the list
     * position used as the art index, and stable ids come from safeRomIdentity.
     */
    AndroidHomeCarousel.Renderer homeCarouselRenderer() {
        return new AndroidHomeCarousel.Renderer() {
            @Override public View createCard(RomEntry entry, int position) {
                return MainActivityHomePage.this.continueCard(entry, position);
            }

            @Override public String stableId(RomEntry entry) {
                return MainActivityHomePage.this.safeRomIdentity(entry);
            }
        };
    }

    /**
     * Recomputes both lists and their placeholders and pushes them into the existing carousels.
     * The begin/end render-cache calls are paired in try/finally so the cache is always closed,
     * even if an update throws.
     */
    void refreshHomeCarousels() {
        beginAccountPlayMillisRenderCache();
        try {
            List<RomEntry> recent = recentPlayedEntries(10);
            List<RomEntry> favorites = favoriteEntries();
            // Uses the same three-way placeholder rule as homeCarouselSection, so a refreshed page
            // matches a newly built one.
            View recentEmpty = recent.isEmpty() ? homeEmptyCarouselView(true) : null;
            View favoriteEmpty = favorites.isEmpty() ? emptyFavoriteCard() : null;
            AndroidHomeCarousel.update(homeRecentCarousel, recent, recentEmpty, homeCarouselRenderer());
            AndroidHomeCarousel.update(homeFavoriteCarousel, favorites, favoriteEmpty, homeCarouselRenderer());
        } finally {
            endAccountPlayMillisRenderCache();
        }
    }

    /**
     * Chooses the empty placeholder for a carousel: a message for recent when the library has
     * entries, the add-file card for recent when it is empty, and the no-favorites card otherwise.
     */
    View homeEmptyCarouselView(boolean recent) {
        boolean hasLibraryEntries;
        synchronized (libraryLock) {
            hasLibraryEntries = !library.isEmpty();
        }
        if (recent && hasLibraryEntries) {
            return emptyCarouselMessage("Todavia no hay partidas recientes.");
        }
        if (recent) {
            return emptyContinueCard();
        }
        return emptyFavoriteCard();
    }

    /**
     * The message is made gamepad-focusable so that an empty carousel still gives controller
     * navigation somewhere to land.
     */
    View emptyCarouselMessage(String message) {
        TextView empty = mutedText(message);
        gamepadFocusable(empty);
        empty.setGravity(Gravity.CENTER_VERTICAL);
        return empty;
    }

    /**
     * Builds the three stat cards (visible game count, account play time, account platforms) and
     * registers their text views in slots 0, 1 and 2 for later refreshes.
     */
    View homeStatsRow() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        // Cleared first so that, until the new cards register, refreshHomeStatsRow sees null slots
        // and returns instead of writing into old views.
        Arrays.fill(homeStatValues, null);
        Arrays.fill(homeStatLabels, null);
        int romCount;
        synchronized (libraryLock) {
            int visible = 0;
            for (RomEntry entry : library) {
                if (GameRuntimePolicy.forEntry(entry).visibleInLibrary()) {
                    visible++;
                }
            }
            romCount = visible;
        }
        boolean hasAccount=hasNelkanoAccount();
        // Activity data counts only with an account and a nelkanoActivityRecent of zero or more; a
        // negative value is treated as not yet loaded.
        boolean hasActivity=hasAccount&&nelkanoActivityRecent>=0;
        String totalTime=hasActivity?formatDuration(nelkanoActivityTotalPlayMs):"0 min";
        // Three label states: real activity, an account still waiting for data, or no account at
        // all. The value then falls back to "0 min" or "0".
        String totalLabel=hasActivity?tr("Total play time","tiempo total de juego"):(hasAccount?tr("Waiting for account data","Esperando datos de cuenta"):tr("Account play time","Tiempo de cuenta"));
        String platformValue=hasActivity?String.valueOf(nelkanoActivityPlatforms):"0",platformLabel=hasActivity?tr("Platforms with activity","plataformas con actividad"):(hasAccount?tr("Check Settings","Revisa Ajustes"):tr("Account platforms","Plataformas de cuenta"));
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, -1, 1f);
        row.addView(homeStatCard(String.valueOf(romCount), tr("Games", "juegos"), true, 0), first);
        LinearLayout.LayoutParams middle = new LinearLayout.LayoutParams(0, -1, 1f);
        // Only the middle card gets 12 dp side margins, which puts equal gaps between the three
        // cards, each weighted 1.
        middle.setMargins(dp(12), 0, dp(12), 0);
        row.addView(homeStatCard(totalTime, totalLabel, true, 1), middle);
        row.addView(homeStatCard(platformValue, platformLabel, true, 2), new LinearLayout.LayoutParams(0, -1, 1f));
        return row;
    }

    /**
     * Updates the registered stat views in place. It returns early unless home is the current page
     * and all six slots were filled by homeStatCard. It recomputes exactly the values homeStatsRow
     * uses.
     */
    @Override void refreshHomeStatsRow() {
        if (currentPage != UiPage.HOME
                || homeStatValues[0] == null || homeStatLabels[0] == null
                || homeStatValues[1] == null || homeStatLabels[1] == null
                || homeStatValues[2] == null || homeStatLabels[2] == null) {
            return;
        }
        int romCount;
        synchronized (libraryLock) {
            int visible = 0;
            for (RomEntry entry : library) {
                if (GameRuntimePolicy.forEntry(entry).visibleInLibrary()) {
                    visible++;
                }
            }
            romCount = visible;
        }
        boolean hasAccount=hasNelkanoAccount();
        boolean hasActivity=hasAccount&&nelkanoActivityRecent>=0;
        String romValue=String.valueOf(romCount);
        String romLabel=tr("Games","juegos");
        String totalTime=hasActivity?formatDuration(nelkanoActivityTotalPlayMs):"0 min";
        String totalLabel=hasActivity?tr("Total play time","tiempo total de juego"):(hasAccount?tr("Waiting for account data","Esperando datos de cuenta"):tr("Account play time","Tiempo de cuenta"));
        String platformValue=hasActivity?String.valueOf(nelkanoActivityPlatforms):"0",platformLabel=hasActivity?tr("Platforms with activity","plataformas con actividad"):(hasAccount?tr("Check Settings","Revisa Ajustes"):tr("Account platforms","Plataformas de cuenta"));
        homeStatValues[0].setText(romValue);
        homeStatLabels[0].setText(romLabel);
        homeStatValues[1].setText(totalTime);
        homeStatLabels[1].setText(totalLabel);
        homeStatValues[2].setText(platformValue);
        homeStatLabels[2].setText(platformLabel);
        // The status line is rewritten only when the new message differs from what it currently
        // shows.
        if (statusLine != null) {
            String message = libraryCountMessage(romCount);
            if (!message.equals(statusLine.getText())) {
                statusLine.setText(message);
            }
        }
    }

    /**
     * Gives the hint for a count of zero or less and an empty string otherwise; for example, 0
     * gives the add-file hint and 3 gives "".
     */
    @Override String libraryCountMessage(int romCount) {
        return romCount <= 0
                ? tr("Add a compatible file from Library to start.", "Añade un archivo compatible desde Biblioteca para empezar.")
                : "";
    }

    /**
     * The two-argument form builds a card that is not keyboard-focusable and is not registered in
     * any slot.
     */
    @Override View statCard(String value, String label) { return statCard(value, label, false); }

    /**
     * Same card layout as statCard, but also records the value and label views in the given slot.
     * A slot outside the array bounds builds the card without registering it.
     */
    View homeStatCard(String value, String label, boolean keyboardFocusable, int slot) {
        LinearLayout card = vertical();
        card.setGravity(Gravity.CENTER);
        card.setBackground(DesignTokens.fill(this,DesignTokens.COLOR_CARD_BG, 8));
        elevateIfLight(card, 1);
        TextView valueView = text(value, DesignTokens.COLOR_TEXT, 26, DesignTokens.FONT_BOLD);
        valueView.setGravity(Gravity.CENTER);
        TextView labelView = text(label, DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        labelView.setEllipsize(null);
        labelView.setPadding(dp(6), 0, dp(6), 0);
        if (slot >= 0 && slot < homeStatValues.length) {
            homeStatValues[slot] = valueView;
            homeStatLabels[slot] = labelView;
        }
        // A 34 dp value line plus a 36 dp label, which fits the label's two-line limit at 12 sp.
        card.addView(valueView, new LinearLayout.LayoutParams(-1, dp(34)));
        card.addView(labelView, new LinearLayout.LayoutParams(-1, dp(36)));
        // Keyboard-focusable cards use the no-hover focus variant; the others get the standard
        // gamepad focus.
        if (keyboardFocusable) {
            gamepadFocusableNoHover(card);
        } else {
            gamepadFocusable(card);
        }
        return card;
    }

    @Override View statCard(String value, String label, boolean keyboardFocusable) {
        LinearLayout card = vertical();
        card.setGravity(Gravity.CENTER);
        card.setBackground(DesignTokens.fill(this,DesignTokens.COLOR_CARD_BG, 8));
        elevateIfLight(card, 1);
        TextView valueView = text(value, DesignTokens.COLOR_TEXT, 26, DesignTokens.FONT_BOLD);
        valueView.setGravity(Gravity.CENTER);
        TextView labelView = text(label, DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        labelView.setEllipsize(null);
        labelView.setPadding(dp(6), 0, dp(6), 0);
        card.addView(valueView, new LinearLayout.LayoutParams(-1, dp(34)));
        card.addView(labelView, new LinearLayout.LayoutParams(-1, dp(36)));
        if (keyboardFocusable) {
            gamepadFocusableNoHover(card);
        } else {
            gamepadFocusable(card);
        }
        return card;
    }

    /**
     * Sums playMillis over visible entries under the library lock, counting negative values as
     * zero. For example, 5000, -1 and 2000 give 7000.
     */
    @Override long totalPlayMillis() {
        synchronized (libraryLock) {
            long total = 0L;
            for (RomEntry entry : library) {
                if (GameRuntimePolicy.forEntry(entry).visibleInLibrary()) {
                    total += Math.max(0L, entry.playMillis);
                }
            }
            return total;
        }
    }

    /**
     * Lays out one carousel card: art (with an optional duration badge in the bottom-right
     * corner), a title of up to two lines, then the system label. The 16 dp right padding
     * separates the card from its neighbour.
     */
    @Override View continueCard(String title, String system, String duration, RomEntry entry, int artIndex) {
        LinearLayout card = vertical();
        card.setPadding(0, 0, dp(16), 0);
        // With no entry a plain art frame is chosen by index; otherwise the frame is built from
        // the game entry.
        FrameLayout art = entry == null ? artFrame(artIndex) : gameEntryArtFrame(entry, artIndex);
        // An empty or null duration adds no badge, which is how a negative play time ends up
        // hidden.
        if (duration != null && !duration.isEmpty()) {
            TextView badge = text(duration, DesignTokens.COLOR_TEXT, 11, DesignTokens.FONT_BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(DesignTokens.fill(this,DesignTokens.COLOR_OVERLAY_BUTTON_BG, 8));
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(62), dp(26), Gravity.BOTTOM | Gravity.RIGHT);
            badgeParams.setMargins(0, 0, dp(8), dp(8));
            art.addView(badge, badgeParams);
        }
        card.addView(art, new LinearLayout.LayoutParams(-1, dp(150)));
        TextView titleView = text(title, DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(false);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(titleView, new LinearLayout.LayoutParams(-1, dp(homeCarouselTitleHeight())));
        TextView systemView = text(system, DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
        systemView.setGravity(Gravity.CENTER);
        card.addView(systemView, new LinearLayout.LayoutParams(-1, dp(18)));
        return card;
    }

    /**
     * Builds a clickable card that opens the game's landing page. The badge shows the account play
     * time only when accountPlayMillis returns zero or more; otherwise the empty string suppresses
     * it.
     */
    @Override View continueCard(RomEntry entry, int artIndex) {
        long totalMillis = accountPlayMillis(entry);
        String duration = totalMillis >= 0 ? formatDuration(totalMillis) : "";
        View card = continueCard(entry.displayName(), systemLabel(entry), duration, entry, artIndex);
        card.setOnClickListener(v -> showGameLanding(entry));
        gamepadFocusable(card);
        return card;
    }

    /**
     * Placeholder with the same 150, 44 and 18 dp heights as a game card, so an empty carousel
     * keeps its row height. Its tile opens the file picker with a generic binary type and a
     * wildcard type.
     */
    View emptyContinueCard() {
        LinearLayout card = vertical();
        card.setPadding(0, 0, dp(16), 0);
        TextView addFile = text(tr("Add file", "Añadir archivo"), DesignTokens.COLOR_TEXT_MUTED, 14, DesignTokens.FONT_BOLD);
        addFile.setGravity(Gravity.CENTER);
        addFile.setBackground(DesignTokens.stroke(this,DesignTokens.COLOR_CARD_BG, 8, DesignTokens.COLOR_BORDER));
        addFile.setOnClickListener(v -> openRom.launch(new String[]{"application/octet-stream", "*/*"}));
        gamepadFocusable(addFile);
        card.addView(addFile, new LinearLayout.LayoutParams(-1, dp(150)));
        TextView library = text(tr("Library", "Biblioteca"), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        library.setGravity(Gravity.CENTER);
        card.addView(library, new LinearLayout.LayoutParams(-1, dp(homeCarouselTitleHeight())));
        TextView hint = text(tr("Import game", "Importar juego"), DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
        hint.setGravity(Gravity.CENTER);
        card.addView(hint, new LinearLayout.LayoutParams(-1, dp(18)));
        return card;
    }

    /**
     * Same shape as the add-file placeholder, but neither clickable nor focusable, since favorites
     * are marked from the library.
     */
    View emptyFavoriteCard() {
        LinearLayout card = vertical();
        card.setPadding(0, 0, dp(16), 0);
        TextView empty = text(tr("No favorites", "Sin favoritos"), DesignTokens.COLOR_TEXT_MUTED, 14, DesignTokens.FONT_BOLD);
        empty.setGravity(Gravity.CENTER);
        empty.setBackground(DesignTokens.stroke(this,DesignTokens.COLOR_CARD_BG, 8, DesignTokens.COLOR_BORDER));
        card.addView(empty, new LinearLayout.LayoutParams(-1, dp(150)));
        TextView title = text(tr("Mark games", "Marca juegos"), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        title.setGravity(Gravity.CENTER);
        card.addView(title, new LinearLayout.LayoutParams(-1, dp(homeCarouselTitleHeight())));
        TextView hint = text(tr("from Library", "desde Biblioteca"), DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
        hint.setGravity(Gravity.CENTER);
        card.addView(hint, new LinearLayout.LayoutParams(-1, dp(18)));
        return card;
    }

    /**
     * Width and right margin match what homeCarouselSection gives AndroidHomeCarousel.build, so
     * cards laid out through these params line up with carousel cards.
     */
    @Override LinearLayout.LayoutParams carouselCardParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(homeCarouselCardWidth()), -1);
        params.setMargins(0, 0, dp(AndroidResponsiveUi.isCompactPhone(this) ? 10 : 16), 0);
        return params;
    }

    /**
     * Card width in dp: 232 on compact phones, 320 on tablets or wide screens, 282 otherwise.
     */
    int homeCarouselCardWidth() {
        if (AndroidResponsiveUi.isCompactPhone(this)) {
            return 232;
        }
        return AndroidResponsiveUi.isTabletOrWide(this) ? 320 : 282;
    }

    /**
     * Section height: a 38 dp header plus a 212 dp card needs 250 dp, within 258 on compact
     * phones; a 44 dp header needs 256 dp, within 270 elsewhere.
     */
    int homeCarouselSectionHeight() {
        return AndroidResponsiveUi.isCompactPhone(this) ? 258 : 270;
    }

    @Override List<RomEntry> recentPlayedEntries(int limit) {
        return localRecentPlayedEntries(limit);
    }

    /**
     * Copies the matching entries while holding the lock, then sorts outside it. Only visible
     * entries with a positive lastPlayedAt count. The order is newest first, with equal times
     * ordered by display name.
     */
    @Override List<RomEntry> localRecentPlayedEntries(int limit) {
        List<RomEntry> candidates = new ArrayList<>();
        synchronized (libraryLock) {
            for (RomEntry entry : library) {
                if (GameRuntimePolicy.forEntry(entry).visibleInLibrary() && entry.lastPlayedAt > 0) {
                    candidates.add(entry);
                }
            }
        }
        candidates.sort(Comparator
                .comparingLong((RomEntry e) -> e.lastPlayedAt).reversed()
                .thenComparing(RomEntry::displayName));
        // The trimmed list is a new ArrayList, not a subList view. For example, 12 candidates with
        // a limit of 10 return a copy of the first 10.
        return candidates.size() > limit ? new ArrayList<>(candidates.subList(0, limit)) : candidates;
    }

    @Override List<RomEntry> favoriteEntries() {
        return localFavoriteEntries();
    }

    /**
     * Collects visible entries marked as favorites, in the same newest-first, then by name, order
     * as the recent list, with no limit on the count.
     */
    @Override List<RomEntry> localFavoriteEntries() {
        List<RomEntry> candidates = new ArrayList<>();
        synchronized (libraryLock) {
            for (RomEntry entry : library) {
                if (GameRuntimePolicy.forEntry(entry).visibleInLibrary() && isFavoriteEntry(entry)) {
                    candidates.add(entry);
                }
            }
        }
        candidates.sort(Comparator
                .comparingLong((RomEntry e) -> e.lastPlayedAt).reversed()
                .thenComparing(RomEntry::displayName));
        return candidates;
    }

    /**
     * Shared title height for game cards and both placeholders, which keeps every card in a
     * carousel the same height.
     */
    int homeCarouselTitleHeight() {
        return 44;
    }
}
