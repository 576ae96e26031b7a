/*
 * Sizes library grid cards from the screen width and builds the views for local and Drive-hosted
 * games, as list rows and as grid cards. The column count comes from computedLibraryGridColumns,
 * and the card width splits the remaining width across those columns. Card height adds fixed
 * increments for transfer and play-time rows, so the heights set by the card builders must match
 * the rows they actually add. Favorite toggling and entry deletion change the shared library list
 * under libraryLock, then persist it with saveLibrary and rebuild the visible page.
 */
package com.pelririo.nelkanoandroid;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Layout metrics and card rendering for the game library. */
abstract class MainActivityLibraryCardsPage extends MainActivityLibraryPage {

    /**
     * Clamped to at least one column so callers that divide by the column count never divide by
     * zero.
     */
    @Override int libraryGridColumns() { return Math.max(1, computedLibraryGridColumns()); }
    /**
     * Computed in pixels and converted back to dp, because the card builders pass this value
     * through dp() again when setting the layout width.
     */
    @Override int libraryCardWidth() { return dpFromPx(computedLibraryCardWidthPx()); }
    /**
     * Art height in dp: on compact phones 82 for compact cards or 108 otherwise; elsewhere 88 or
     * 116.
     */
    @Override int libraryArtHeight() {
        if (AndroidResponsiveUi.isCompactPhone(this)) return cardSize == LibraryCardSize.COMPACT ? 82 : 108;
        return cardSize == LibraryCardSize.COMPACT ? 88 : 116;
    }
    /**
     * Base height in dp is 162 for compact cards or 188 otherwise, minus 8 on compact phones, plus
     * 34 when a transfer bar is shown. Example: compact phone, normal cards, with a transfer gives
     * 188 - 8 + 34 = 214.
     */
    @Override int libraryCardHeight(boolean hasTransfer) {
        int h = cardSize == LibraryCardSize.COMPACT ? 162 : 188;
        if (AndroidResponsiveUi.isCompactPhone(this)) h -= 8;
        return hasTransfer ? h + 34 : h;
    }
    /** A card showing both a transfer bar and the play time row needs one more 18 dp meta row. */
    int libraryCardHeight(boolean hasTransfer, boolean hasPlayTime) {
        // Either extra row alone is covered by the 34 dp bonus in the base height; only the pair
        // adds 18 more. Example: normal cards on a non-compact screen with both rows gives 188 +
        // 34 + 18 = 240.
        return libraryCardHeight(hasTransfer || hasPlayTime) + (hasTransfer && hasPlayTime ? 18 : 0);
    }
    /**
     * Fixed dp height that holds the two-line title built by libraryTitleText.
     */
    int libraryTitleHeight() { return 38; }
    /**
     * Titles wrap to at most two lines and end with an ellipsis, so they fit libraryTitleHeight.
     */
    TextView libraryTitleText(String value) {
        TextView title = text(value, DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        title.setSingleLine(false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        return title;
    }
    /**
     * Meta lines stay on one line so each fits its fixed 18 dp row.
     */
    TextView libraryMetaText(String value) {
        TextView meta = mutedText(value);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        meta.setIncludeFontPadding(false);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        return meta;
    }
    /**
     * This dp gap is both the right margin of each card and the spacing used in the column and
     * width calculations.
     */
    @Override int libraryCardGap() {
        if (AndroidResponsiveUi.isCompactPhone(this)) return 10;
        return cardSize == LibraryCardSize.COMPACT ? 12 : 16;
    }
    /**
     * Starts from a maximum column count set by device class and card size, then drops columns
     * while they cannot reach the minimum card width. The available width is computed once, from
     * the gaps of the starting count. Example, if dp(x) is 3x on a non-compact phone with normal
     * cards and 1032 px content: 4 columns, minCard 414, gap 48, available 1032 - 144 = 888. 1656
     * and 1242 exceed 888, and 828 fits, so the result is 2.
     */
    @Override int computedLibraryGridColumns() {
        int columns = AndroidResponsiveUi.isTabletOrWide(this) ? (cardSize == LibraryCardSize.COMPACT ? 6 : 5)
                : (cardSize == LibraryCardSize.COMPACT ? 5 : 4);
        int minCard = dp(AndroidResponsiveUi.isCompactPhone(this) ? 104 : (cardSize == LibraryCardSize.COMPACT ? 118 : 138));
        int gap = dp(libraryCardGap());
        int available = Math.max(0, libraryContentWidthPx() - gap * (columns - 1));
        while (columns > 1 && minCard * columns > available) columns--;
        return columns;
    }
    /**
     * Subtracts columns−1 gaps, splits the rest evenly and floors the result at 88 dp on compact
     * phones or 96 dp elsewhere, so very narrow screens can get cards wider than an even split.
     * Integer division drops leftover pixels. Continuing the example above: (1032 - 48) / 2 = 492
     * px.
     */
    @Override int computedLibraryCardWidthPx() {
        int columns = Math.max(1, computedLibraryGridColumns());
        int gap = dp(libraryCardGap());
        int available = Math.max(1, libraryContentWidthPx() - gap * Math.max(0, columns - 1));
        return Math.max(dp(AndroidResponsiveUi.isCompactPhone(this) ? 88 : 96), available / columns);
    }
    /**
     * Screen width minus the horizontal page padding on both sides, floored at 1 px so later
     * divisions stay positive.
     */
    @Override int libraryContentWidthPx() {
        return Math.max(1, getResources().getDisplayMetrics().widthPixels - dp(AndroidResponsiveUi.pagePaddingX(this) * 2));
    }
    /**
     * Divides by the display density and rounds, never returning less than 1 dp.
     */
    @Override int dpFromPx(int px) { return Math.max(1, Math.round(px / getResources().getDisplayMetrics().density)); }
    /**
     * Picks the glyph by view-mode ordinal; every ordinal other than 1 and 2, including 0, gets
     * the default glyph.
     */
    @Override String libraryViewModeIcon() {
        switch (libraryViewMode.ordinal()) { case 1: return "\u25A5"; case 2: return "\u2263"; default: return "\u25A6"; }
    }

    /**
     * List row for a local game: 132×82 dp art on the left and an info column that takes the
     * remaining width through weight 1. Rows wrap their content, so unlike grid cards they need no
     * height arithmetic for optional rows.
     */
    @Override void addLibraryListRow(android.widget.LinearLayout list, RomEntry entry, int index) {
        android.widget.LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(14), dp(12));
        // Registering the row with the selection state lets later selection changes restyle it.
        applyLibrarySelectionBackground(row, isLibraryEntrySelected(entry));
        registerLibrarySelectionView(entry, row);
        row.setOnClickListener(view -> handleLibraryEntryTap(entry));
        row.setOnLongClickListener(view -> handleLibraryEntryLongPress(entry));
        gamepadFocusable(row);
        row.addView(gameEntryArtFrame(entry, index), new android.widget.LinearLayout.LayoutParams(dp(132), dp(82)));
        android.widget.LinearLayout info = vertical();
        info.setPadding(dp(12), 0, 0, 0);
        info.addView(libraryTitleText(entry.displayName()), new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(libraryTitleHeight())));
        info.addView(libraryMetaText(systemLabel(entry)), new android.widget.LinearLayout.LayoutParams(-1, dp(18)));
        // A negative value means no account play time is known, and the played row is then
        // omitted.
        long accountMillis = accountPlayMillis(entry);
        info.addView(libraryMetaText(tr("Added: ", "A\u00f1adido: ") + relativeTime(entry.addedAt)), new android.widget.LinearLayout.LayoutParams(-1, dp(18)));
        if (accountMillis >= 0) info.addView(playedMetaRow(formatDuration(accountMillis)), new android.widget.LinearLayout.LayoutParams(-1, dp(18)));
        // Uploads are looked up by the entry's ROM identity, the same key used for selection ids.
        DriveTransfer upload = driveTransferFor(DriveTransferKind.UPLOAD, safeRomIdentity(entry));
        if (upload != null) info.addView(transferProgressView(upload), new android.widget.LinearLayout.LayoutParams(-1, dp(34)));
        row.addView(info, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(12));
        list.addView(row, params);
    }

    /**
     * Row for a game stored only on Drive: no selection or long press, a fixed bordered card
     * background, and a tap opens the remote game landing.
     */
    @Override void addRemoteLibraryListRow(android.widget.LinearLayout list, RemoteDriveEntry entry, int index) {
        android.widget.LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(14), dp(12));
        row.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_CARD_BG, 8, DesignTokens.COLOR_BORDER));
        row.setOnClickListener(view -> showRemoteGameLanding(entry));
        gamepadFocusable(row);
        row.addView(artFrame(index), new android.widget.LinearLayout.LayoutParams(dp(132), dp(82)));
        android.widget.LinearLayout info = vertical();
        info.setPadding(dp(12), 0, 0, 0);
        info.addView(libraryTitleText(entry.displayName()), new android.widget.LinearLayout.LayoutParams(-1, dp(libraryTitleHeight())));
        // tr chooses between the two language variants of the label.
        info.addView(libraryMetaText(tr(systemLabel(entry) + " \u00B7 On Drive", systemLabel(entry) + " \u00B7 En Drive")), new android.widget.LinearLayout.LayoutParams(-1, dp(18)));
        // Shown only when a session exists: the status text, a separator and the play time sit
        // side by side in one 18 dp row.
        if (hasNelkanoSession()) {
            android.widget.LinearLayout meta = horizontal();
            meta.setGravity(Gravity.CENTER_VERTICAL);
            meta.addView(mutedText("No instalado"), new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            meta.addView(text(" \u00B7 ", DesignTokens.COLOR_TEXT_MUTED, 13, DesignTokens.FONT_BOLD), new android.widget.LinearLayout.LayoutParams(-2, -2));
            meta.addView(playedMetaRow(formatDuration(entry.playMillis)), new android.widget.LinearLayout.LayoutParams(-2, -2));
            info.addView(meta, new android.widget.LinearLayout.LayoutParams(-1, dp(18)));
        }
        // Downloads are keyed by the remote entry id, whereas uploads use the local ROM identity.
        DriveTransfer download = driveTransferFor(DriveTransferKind.DOWNLOAD, entry.id);
        if (download != null) info.addView(transferProgressView(download), new android.widget.LinearLayout.LayoutParams(-1, dp(34)));
        row.addView(info, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(12));
        list.addView(row, params);
    }

    /**
     * Card built from plain title and info strings, with no click handlers; its height is always
     * the base height without optional rows.
     */
    @Override void addLibraryCard(GridLayout grid, String title, String info, int index) {
        android.widget.LinearLayout card = vertical();
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        card.setFocusable(true);
        card.setClickable(true);
        card.addView(artFrame(index), new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(libraryArtHeight())));
        TextView label = libraryTitleText(title);
        android.widget.LinearLayout.LayoutParams labelParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(libraryTitleHeight()));
        labelParams.setMargins(dp(2), dp(4), dp(2), 0);
        card.addView(label, labelParams);
        android.widget.LinearLayout.LayoutParams typeParams = new android.widget.LinearLayout.LayoutParams(-1, dp(18));
        typeParams.setMargins(dp(2), 0, dp(2), 0);
        card.addView(libraryMetaText(info), typeParams);
        // The right margin equals the gap used in the width math, so each column's card width plus
        // gap fits the content width.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = dp(libraryCardWidth());
        params.height = dp(libraryCardHeight(false));
        params.setMargins(0, 0, dp(libraryCardGap()), dp(14));
        grid.addView(card, params);
    }

    /**
     * Grid card for a local game. The two conditions passed to libraryCardHeight mirror which
     * optional rows are added here and must stay in sync with them.
     */
    @Override void addLibraryCard(GridLayout grid, com.pelririo.nelkanoandroid.RomEntry entry, int index) {
        android.widget.LinearLayout card = vertical();
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        applyLibrarySelectionBackground(card, isLibraryEntrySelected(entry));
        registerLibrarySelectionView(entry, card);
        card.setOnClickListener(view -> handleLibraryEntryTap(entry));
        card.setOnLongClickListener(view -> handleLibraryEntryLongPress(entry));
        gamepadFocusable(card);
        card.addView(gameEntryArtFrame(entry, index), new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(libraryArtHeight())));
        TextView label = libraryTitleText(entry.displayName());
        android.widget.LinearLayout.LayoutParams labelParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(libraryTitleHeight()));
        labelParams.setMargins(dp(2), dp(4), dp(2), 0);
        card.addView(label, labelParams);
        android.widget.LinearLayout.LayoutParams typeParams = new android.widget.LinearLayout.LayoutParams(-1, dp(18));
        typeParams.setMargins(dp(2), 0, dp(2), 0);
        card.addView(libraryMetaText(systemLabel(entry)), typeParams);
        long accountMillis = accountPlayMillis(entry);
        if (accountMillis >= 0) {
            android.widget.LinearLayout.LayoutParams playedParams = new android.widget.LinearLayout.LayoutParams(-1, dp(18));
            playedParams.setMargins(dp(2), 0, dp(2), 0);
            card.addView(playedMetaRow(formatDuration(accountMillis)), playedParams);
        }
        DriveTransfer upload = driveTransferFor(DriveTransferKind.UPLOAD, safeRomIdentity(entry));
        if (upload != null) {
            android.widget.LinearLayout.LayoutParams transferParams = new android.widget.LinearLayout.LayoutParams(-1, dp(34));
            transferParams.setMargins(dp(2), 0, dp(2), 0);
            card.addView(transferProgressView(upload), transferParams);
        }
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = dp(libraryCardWidth());
        // Example: an upload in progress and known play time give the height for a transfer bar
        // plus the extra played row.
        params.height = dp(libraryCardHeight(upload != null, accountMillis >= 0));
        params.setMargins(0, 0, dp(libraryCardGap()), dp(14));
        grid.addView(card, params);
    }

    /**
     * Remote card with a cloud button over the art that downloads only this entry.
     */
    @Override void addRemoteLibraryCard(GridLayout grid, RemoteDriveEntry entry, int index) {
        android.widget.LinearLayout card = vertical();
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        card.setOnClickListener(view -> showRemoteGameLanding(entry));
        gamepadFocusable(card);
        FrameLayout art = artFrame(index);
        // The button is added inside the art frame, so it draws over the artwork.
        art.addView(transferIconButton("\u2601", view -> downloadOneFromGoogleDrive(entry)), downloadButtonParams());
        card.addView(art, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(libraryArtHeight())));
        TextView label = libraryTitleText(entry.displayName());
        android.widget.LinearLayout.LayoutParams labelParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(libraryTitleHeight()));
        labelParams.setMargins(dp(2), dp(4), dp(2), 0);
        card.addView(label, labelParams);
        android.widget.LinearLayout.LayoutParams typeParams = new android.widget.LinearLayout.LayoutParams(-1, dp(18));
        typeParams.setMargins(dp(2), 0, dp(2), 0);
        card.addView(libraryMetaText(systemLabel(entry) + " \u00B7 En Drive"), typeParams);
        if (hasNelkanoSession()) {
            android.widget.LinearLayout.LayoutParams playedParams = new android.widget.LinearLayout.LayoutParams(-1, dp(18));
            playedParams.setMargins(dp(2), 0, dp(2), 0);
            card.addView(playedMetaRow(formatDuration(entry.playMillis)), playedParams);
        }
        DriveTransfer download = driveTransferFor(DriveTransferKind.DOWNLOAD, entry.id);
        if (download != null) {
            android.widget.LinearLayout.LayoutParams transferParams = new android.widget.LinearLayout.LayoutParams(-1, dp(34));
            transferParams.setMargins(dp(2), 0, dp(2), 0);
            card.addView(transferProgressView(download), transferParams);
        }
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = dp(libraryCardWidth());
        // The played row depends on hasNelkanoSession, so the same check decides the card height.
        params.height = dp(libraryCardHeight(download != null, hasNelkanoSession()));
        params.setMargins(0, 0, dp(libraryCardGap()), dp(14));
        grid.addView(card, params);
    }

    /**
     * Derives the art seed from the ROM identity, so the same game gets the same generated art
     * each time the view is rebuilt.
     */
    @Override int artSeed(com.pelririo.nelkanoandroid.RomEntry entry) { return safeRomIdentity(entry).hashCode(); }
    /**
     * The icon and color reflect the favorite state when the button is built; after a toggle the
     * current section is rebuilt, which redraws the button.
     */
    @Override View favoriteButton(com.pelririo.nelkanoandroid.RomEntry entry) {
        FrameLayout button = new FrameLayout(this);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_OVERLAY_BUTTON_BG, 8));
        boolean favorite = isFavoriteEntry(entry);
        int iconRes = favorite ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_outline;
        int iconColor = favorite ? DesignTokens.COLOR_FAVORITE_ACTIVE : DesignTokens.COLOR_TEXT;
        button.addView(UiPrimitives.iconImage(this, iconRes, dp(19), iconColor), new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
        button.setOnClickListener(view -> { boolean toggleFav = toggleFavoriteEntry(entry); showStatus(toggleFav ? tr("Added to favorites", "A\u00f1adido a favoritos") : tr("Removed from favorites", "Quitado de favoritos")); refreshCurrentSectionAfterFavoriteChange(); });
        return button;
    }
    /**
     * Flips the favorite flag on the library's own matching entry, not on the object passed in,
     * while holding libraryLock, and saves only when setFavoriteEntry reports a change. Returns
     * the new state, or the current state when nothing changed or no entry matched; a null entry
     * returns false.
     */
    @Override boolean toggleFavoriteEntry(com.pelririo.nelkanoandroid.RomEntry entry) {
        if (entry == null) return false;
        boolean changed = false;
        boolean favorite = false;
        synchronized (libraryLock) {
            for (com.pelririo.nelkanoandroid.RomEntry item : library) {
                if (sameRom(item, entry)) {
                    favorite = !isFavoriteEntry(item);
                    changed = setFavoriteEntry(item, favorite);
                    break;
                }
            }
        }
        if (changed) saveLibrary();
        return changed ? favorite : isFavoriteEntry(entry);
    }
    /**
     * Rebuilds only the home, library or saves page; on any other page nothing is redrawn.
     */
    @Override void refreshCurrentSectionAfterFavoriteChange() { if(currentPage==UiPage.HOME)showHome(); else if(currentPage==UiPage.LIBRARY)showLibrary(); else if(currentPage==UiPage.SAVES)showSaves(); }
    /**
     * Close-icon button; the caller supplies the delete action.
     */
    @Override View deleteButton(View.OnClickListener action) {
        FrameLayout button = new FrameLayout(this);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_OVERLAY_BUTTON_BG, 8));
        button.addView(UiPrimitives.iconImage(this, R.drawable.ic_close, dp(17), DesignTokens.COLOR_ACTION_ICON), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        button.setOnClickListener(action);
        return button;
    }
    @Override void deleteLibraryEntry(com.pelririo.nelkanoandroid.RomEntry entry) { if(entry!=null)deleteLibraryEntries(Collections.singletonList(entry)); }
    /**
     * For each entry, stops and clears it if it is the running game, removes it from the library
     * and from the selection, then deletes its artwork, game data, sync save file and state
     * folder. The library is saved and the page rebuilt once, after all entries.
     */
    @Override void deleteLibraryEntries(List<com.pelririo.nelkanoandroid.RomEntry> entries) {
        if (entries == null || entries.isEmpty()) return;
        for (com.pelririo.nelkanoandroid.RomEntry entry : entries) {
            if (sameRom(entry, activeEntry)) { stopLoop(); activeEntry = null; }
            synchronized (libraryLock) { library.remove(entry); }
            selectedLibraryIds.remove(safeRomIdentity(entry));
            deleteEntrySavedArtworkFile(entry);
            // RPG Maker entries point at a folder, so the whole folder is removed. Imported PS1
            // cue sheets remove their parent import folder. Anything else is deleted as a single
            // file.
            if (entry.type == com.pelririo.nelkanoandroid.RomType.RPG_MAKER) deleteDirectoryQuietly(new File(entry.path));
            else if (entry.type == com.pelririo.nelkanoandroid.RomType.PS1 && isImportedPs1Cue(entry)) deleteDirectoryQuietly(new File(entry.path).getParentFile());
            else deleteFileQuietly(new File(entry.path));
            // A failure to locate the sync save file is ignored so the rest of the cleanup still
            // runs.
            try { File s = saveFileForSync(entry); if (s != null) deleteFileQuietly(s); } catch (IOException ignored) {}
            deleteDirectoryQuietly(stateDirFor(entry));
        }
        // Leaves selection mode once nothing remains selected.
        if (selectedLibraryIds.isEmpty()) librarySelectionMode = false;
        saveLibrary();
        showLibrary();
    }

    /** True for a PS1 cue sheet imported into its own ps1/&lt;16 hex digits&gt; folder. */
    boolean isImportedPs1Cue(com.pelririo.nelkanoandroid.RomEntry entry) {
        // Requires a PS1 entry with a path. Example: a path ending in
        // ps1/0123456789abcdef/game.cue matches. A folder name with uppercase hex digits does not
        // match, and neither does a folder that is not directly inside ps1. The .cue extension is
        // checked without regard to case.
        if (entry == null || entry.type != com.pelririo.nelkanoandroid.RomType.PS1 || entry.path == null) return false;
        File cue = new File(entry.path);
        File folder = cue.getParentFile();
        File parent = folder == null ? null : folder.getParentFile();
        return cue.getName().toLowerCase(Locale.ROOT).endsWith(".cue") && folder != null && parent != null && parent.getName().equals("ps1") && folder.getName().matches("[0-9a-f]{16}");
    }

}
