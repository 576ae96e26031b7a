/*
 * Builds the Saves page of the main activity: a header of console, game, collection, sort and
 * view-mode controls above a body that shows save states as grid cards or list rows, each of which
 * launches its game or asks to delete the file. Save data comes from saveStateIndex, which a
 * background disk scan on saveStateIndexExecutor fills and then publishes on the UI thread,
 * refreshing the page if it is still shown. While a page is built or refreshed,
 * beginSavesRenderCache freezes one copy of the index snapshot so every allSaveStates call in that
 * pass sees the same list, and endSavesRenderCache in a finally block releases it. Filter and sort
 * changes go through shared setters and rebuild the whole page with showSaves, while
 * refreshSavesResults first tries an in-place update and otherwise swaps only the results view.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adds the Saves page on top of the game landing page; the filter, sort, view-mode and page fields
 * it reads, such as savesSystemFilter, savesSortMode and currentPage, are not declared here and
 * come from the superclass chain.
 */
abstract class MainActivitySavesPage extends MainActivityGameLandingPage {
    /**
     * Button from the most recent savesHeader build; each header rebuild replaces it, and
     * cycleSavesPresentation compares it with gamepadFocusedView to put gamepad focus back on it.
     */
    View savesViewModeButton;
    /**
     * Non-null only between beginSavesRenderCache and endSavesRenderCache; while set,
     * allSaveStates copies it instead of reading the index, so one render pass never mixes two
     * snapshots.
     */
    private List<SaveStateInfo> savesRenderStateCache;

    /**
     * Updates the existing button in place rather than rebuilding the header: a TextView gets the
     * icon token as its text, and a FrameLayout gets the drawable on its first ImageView child.
     * Any other view type, or a token with no drawable, only gets the new content description.
     */
    private void updateSavesViewModeButton() {
        if (savesViewModeButton == null) {
            return;
        }
        String label = savesViewModeIcon();
        savesViewModeButton.setContentDescription(tr("Change view", "Cambiar visualización"));
        if (savesViewModeButton instanceof TextView) {
            ((TextView) savesViewModeButton).setText(label);
            return;
        }
        // A null result leaves the image as it is; the instanceof check below also guards the
        // unboxing.
        Integer drawable = iconTokenDrawable(label);
        if (savesViewModeButton instanceof FrameLayout && drawable != null) {
            FrameLayout frame = (FrameLayout) savesViewModeButton;
            for (int i = 0; i < frame.getChildCount(); i++) {
                View child = frame.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setImageResource(drawable.intValue());
                    break;
                }
            }
        }
    }

    /**
     * Stores the new button so later mode toggles can update and refocus this exact view.
     */
    private View buildSavesViewModeButton(View.OnClickListener listener) {
        View button = libraryIconButton(savesViewModeIcon(), tr("Change view", "Cambiar visualización"));
        button.setOnClickListener(listener);
        savesViewModeButton = button;
        return button;
    }

    private boolean isSavesPortraitLayout() {
        return AndroidResponsiveUi.isPortrait(this);
    }

    @Override
    void cycleSavesPresentation() {
        setSharedPresentationMode(AndroidResponsiveUi.toggleCompactOrList(savesViewMode));
        boolean shouldRefocusViewMode = gamepadFocusedView == savesViewModeButton;
        updateSavesViewModeButton();
        refreshSavesResults();
        if (shouldRefocusViewMode) {
            // Reads the field after the refresh, so if showSaves rebuilt the header this is the
            // new button; the post delays the focus request until the pending layout has run.
            View button = savesViewModeButton;
            content.post(() -> requestGamepadFocus(button));
        }
    }

    @Override
    void showSaves() {
        UiPage previousPage = currentPage;
        // Only arriving from another page passes the current time and the 2000 ms limit to the
        // index; redrawing the Saves page itself skips this step.
        if (previousPage != UiPage.SAVES) {
            saveStateIndex.markStaleIfOlderThan(System.currentTimeMillis(), 2000L);
        }
        ensureSaveStateIndexAsync();
        stopLoop();
        currentPage = UiPage.SAVES;
        // Cleared before the rebuild; dynamicSavesContentModern assigns the new host while
        // savesPageRoot is built, so no refresh can act on a view that has just been removed.
        savesResultsHost = null;
        // These views belong to the game display, which removeAllViews below detaches, so their
        // references are dropped here.
        display = null;
        fpsBadge = null;
        autoSaveIndicator = null;
        clearStreamingCaptureView();
        resetUiGamepadState();
        content.removeAllViews();
        // The header and the body both read allSaveStates, and the cache makes them agree on one
        // snapshot; finally clears it even if building throws, otherwise later calls would keep
        // serving this frozen copy.
        beginSavesRenderCache();
        try {
            content.addView(savesPageRoot());
        } finally {
            endSavesRenderCache();
        }
        animateMainPageTransition(previousPage, currentPage);
        updateNav();
        focusFirstGamepadAfterLayout();
    }

    View savesContent() {
        return dynamicSavesContentModern();
    }

    View savesPageRoot() {
        // Java evaluates arguments left to right, so the header, and with it savesViewModeButton,
        // is built before the body and its results host.
        return AndroidSavesScreenChrome.build(this, savesHeader(), dynamicSavesContentModern());
    }

    View savesHeader() {
        // In portrait the header gets a null title; the label for the game selector falls back to
        // "All games" when no game filter is set.
        boolean portrait = isSavesPortraitLayout();
        TextView title = portrait ? null : titleText(tr("Saves", "Guardados"));
        String selectedGame = savesFilterEntry == null
                ? tr("All games", "Todos los juegos")
                : savesFilterEntry.displayName();
        View viewMode = buildSavesViewModeButton(view -> cycleSavesPresentation());
        return AndroidSavesHeader.build(this, title,
                savesSystemFilterSpinner(),
                saveGameSelector(selectedGame),
                savesCollectionFilterSelector(),
                savesSortSelectorModern(),
                viewMode,
                sharedFiltersResetButton(),
                portrait);
    }

    View savesSortSelectorModern() {
        return savesSortButton();
    }

    View savesSortButton() {
        // Three segments with zero width and weight 1f share the row equally; -1 is MATCH_PARENT
        // for their height.
        LinearLayout segmented = horizontal();
        segmented.setGravity(Gravity.CENTER);
        segmented.setPadding(dp(3), dp(3), dp(3), dp(3));
        segmented.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        elevateIfLight(segmented, 1);
        segmented.addView(savesSortTextSegment("ABC", SavesSortMode.ALPHABETICAL, tr("Sort alphabetically", "Ordenar alfabeticamente")),
                new LinearLayout.LayoutParams(0, -1, 1f));
        segmented.addView(savesSortIconSegment(R.drawable.ic_sort_up, SavesSortMode.DATE_ASC, tr("Oldest first", "Mas antiguos primero")),
                new LinearLayout.LayoutParams(0, -1, 1f));
        segmented.addView(savesSortIconSegment(R.drawable.ic_sort_down, SavesSortMode.DATE_DESC, tr("Newest first", "Mas recientes primero")),
                new LinearLayout.LayoutParams(0, -1, 1f));
        return segmented;
    }

    View savesSortTextSegment(String label, SavesSortMode mode, String description) {
        // The segment whose mode equals savesSortMode gets the full text colour and the primary
        // background; the others are muted with no background.
        TextView segment = text(label, savesSortMode == mode ? DesignTokens.COLOR_TEXT : DesignTokens.COLOR_TEXT_MUTED, 13, DesignTokens.FONT_BOLD);
        segment.setGravity(Gravity.CENTER);
        segment.setContentDescription(description);
        segment.setBackground(savesSortMode == mode ? DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 7) : null);
        segment.setOnClickListener(view -> setSavesSortMode(mode));
        gamepadFocusable(segment);
        return segment;
    }

    View savesSortIconSegment(int iconRes, SavesSortMode mode, String description) {
        FrameLayout segment = new FrameLayout(this);
        segment.setContentDescription(description);
        segment.setBackground(savesSortMode == mode ? DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 7) : null);
        segment.setOnClickListener(view -> setSavesSortMode(mode));
        gamepadFocusable(segment);
        int iconColor = savesSortMode == mode ? DesignTokens.COLOR_TEXT : DesignTokens.COLOR_TEXT_MUTED;
        segment.addView(UiPrimitives.iconImage(this, iconRes, dp(20), iconColor),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        return segment;
    }

    void setSavesSortMode(SavesSortMode mode) {
        // Null is ignored. LibrarySortMode.valueOf(mode.name()) needs both enums to share constant
        // names, since valueOf throws IllegalArgumentException on an unknown name. The page is
        // rebuilt when either the saves or the library mode differs, so a matching saves mode
        // still brings the shared library setting in line.
        if (mode != null && (savesSortMode != mode || librarySortMode != LibrarySortMode.valueOf(mode.name()))) {
            setSharedSortMode(mode);
            showSaves();
        }
    }

    @Override
    TextView saveGameSelector(String selectedGame) {
        TextView selector = selector(selectedGame, false);
        selector.setOnClickListener(view -> showSaveGameSelector());
        gamepadFocusable(selector);
        return selector;
    }

    View savesSortSelector() {
        return savesSortSelectorModern();
    }

    @Override
    void showSaveGameSelector() {
        AndroidFilterControls.DialogView dialogView = AndroidFilterControls.selectorDialog(
                this, tr("Select game", "Seleccionar juego"), 20, 18);
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        addVerticalGap(content, 12);
        content.addView(saveSelectorRow(tr("All games", "Todos los juegos"), savesFilterEntry == null, view -> {
            dialog.dismiss();
            applySavesGameFilter(null);
        }));
        List<RomEntry> games = entriesWithSaveStates();
        for (RomEntry entry : games) {
            content.addView(saveSelectorRow(entry.displayName(), sameRom(entry, savesFilterEntry), view -> {
                dialog.dismiss();
                applySavesGameFilter(entry);
            }));
        }
        if (games.isEmpty()) {
            TextView empty = mutedText(tr("There are no games with save files.", "No hay juegos con guardados."));
            empty.setGravity(Gravity.CENTER);
            content.addView(empty, new LinearLayout.LayoutParams(-1, dp(56)));
        }
        AndroidFilterControls.showSelectorDialog(this, dialogView, 420, 460);
    }

    @Override
    TextView saveSelectorRow(String label, boolean selected, View.OnClickListener listener) {
        return AndroidFilterControls.selectorRow(this, label, selected, 16, listener);
    }

    View dynamicSavesContentModern() {
        // Records the results view so refreshSavesResults can later find it in its parent and
        // update or replace it.
        savesResultsHost = savesContentResults();
        return AndroidSavesBodyChrome.build(this, savesResultsHost);
    }

    View savesContentResults() {
        List<SaveStateInfo> matches = filteredSaveStates();
        return AndroidSavesResults.build(this, savesViewMode, savesGridColumns(), matches, savesEmptyText(), savesResultsRenderer());
    }

    TextView savesEmptyText() {
        // The message is chosen when the view is built; while the index is still loading it says
        // so, and a later publish that changes the data refreshes the results and replaces it.
        TextView empty = mutedText(saveStateIndex.isLoading()
                ? tr("Loading save files...", "Cargando archivos de guardado...")
                : tr("No save files", "No hay archivos de guardado"));
        empty.setGravity(Gravity.CENTER);
        return empty;
    }

    void ensureSaveStateIndexAsync() {
        // A negative generation means no scan is started and the method returns at once. Otherwise
        // the disk scan runs on the executor and the result is handed back on the UI thread with
        // the same generation, so the index can match it to the scan that produced it.
        int generation = saveStateIndex.beginScan();
        if (generation < 0) {
            return;
        }
        saveStateIndexExecutor.execute(() -> {
            List<SaveStateInfo> states = scanSaveStatesFromDisk();
            runOnUiThread(() -> {
                boolean changed = saveStateIndex.publish(generation, states, System.currentTimeMillis());
                // Refreshes only when publish reports a change and the user is still on the Saves
                // page.
                if (changed && currentPage == UiPage.SAVES) {
                    refreshSavesResults();
                }
            });
        });
    }

    @Override
    void invalidateSaveStateIndex() {
        saveStateIndex.invalidate();
        if (currentPage == UiPage.SAVES) {
            ensureSaveStateIndexAsync();
        }
    }

    AndroidSavesResults.Renderer savesResultsRenderer() {
        // Adapter that lets AndroidSavesResults build each item through this activity's row and
        // card builders.
        return new AndroidSavesResults.Renderer() {
            @Override
            public View createSaveListRow(SaveStateInfo info, int index) {
                return MainActivitySavesPage.this.createSaveListRowView(info, index);
            }

            @Override
            public View createSaveCard(SaveStateInfo info, int index) {
                return MainActivitySavesPage.this.createSaveCardView(info, index);
            }
        };
    }

    View createSaveListRowView(SaveStateInfo info, int index) {
        // addSaveListRow appends into a container, so the row is built in a throwaway container
        // and its first child is detached to be returned on its own.
        LinearLayout container = vertical();
        addSaveListRow(container, info, index);
        return detachFirstChild(container);
    }

    View createSaveCardView(SaveStateInfo info, int index) {
        // Same approach as for list rows, with a throwaway GridLayout holding the card built by
        // addSaveCard.
        GridLayout grid = new GridLayout(this);
        addSaveCard(grid, info, index);
        return detachFirstChild(grid);
    }

    @Override
    View savesSystemFilterSpinner() {
        // Shows the filter's shortName, or "All" when no console is selected; tapping opens the
        // console dialog.
        String value = savesSystemFilter != null ? savesSystemFilter.shortName : tr("All", "Todos");
        return AndroidFilterControls.systemFilterButton(this, value, view -> showSavesSystemFilterSelector());
    }

    View savesCollectionFilterSelector() {
        // The current collection label doubles as the icon button's description.
        View selector = libraryIconButton("collection", savesCollectionFilterLabel());
        selector.setOnClickListener(view -> showSavesCollectionFilterSelector());
        gamepadFocusable(selector);
        return selector;
    }

    String savesCollectionFilterLabel() {
        // A null or whitespace-only filter shows the generic "Collections" label; any other value
        // is shown as stored.
        return savesCollectionFilter == null || savesCollectionFilter.trim().isEmpty()
                ? tr("Collections", "Colecciones")
                : savesCollectionFilter;
    }

    void showSavesCollectionFilterSelector() {
        // The create row comes first, with a 12 margin below it, then "All" and one row per
        // collection; a collection row is selected when its name matches the filter ignoring case,
        // and choosing "All" applies an empty string.
        AndroidFilterControls.DialogView dialogView = AndroidFilterControls.selectorDialog(
                this, tr("Collections", "Colecciones"), 18, 16);
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        TextView create = AndroidFilterControls.selectorRow(this, tr("Create collection", "Crear coleccion"), false, 17, view -> {
            dialog.dismiss();
            showCreateCollectionDialog();
        });
        create.setTextColor(DesignTokens.COLOR_TEXT);
        create.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 8));
        LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(-1, dp(48));
        createParams.setMargins(0, 0, 0, dp(12));
        content.addView(create, createParams);
        boolean allSelected = savesCollectionFilter == null || savesCollectionFilter.isEmpty();
        content.addView(AndroidFilterControls.selectorRow(this, tr("All", "Todas"), allSelected, 17, view -> {
            dialog.dismiss();
            applySavesCollectionFilter("");
        }), new LinearLayout.LayoutParams(-1, dp(48)));
        for (String collection : allCollections()) {
            boolean selected = collection.equalsIgnoreCase(savesCollectionFilter);
            content.addView(AndroidFilterControls.selectorRow(this, collection, selected, 17, view -> {
                dialog.dismiss();
                applySavesCollectionFilter(collection);
            }));
        }
        AndroidFilterControls.showSelectorDialog(this, dialogView, 360, 420);
    }

    void showSavesSystemFilterSelector() {
        // The options are computed once, before any rebuild, and are reused for the dialog rows.
        List<RomType> options = savesSystemFilterOptions();
        // A remembered console that no longer has any saves is cleared, and the page redrawn,
        // before the dialog is built, so "All" shows as selected.
        if (savesSystemFilter != null && !options.contains(savesSystemFilter)) {
            savesSystemFilter = null;
            if (currentPage == UiPage.SAVES) {
                savesResultsHost = null;
                showSaves();
            }
        }
        AndroidFilterControls.DialogView dialogView = AndroidFilterControls.selectorDialog(
                this, tr("Select console", "Seleccionar consola"), 18, 16);
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        content.addView(saveSystemFilterSelectorRow(tr("All", "Todos"), savesSystemFilter == null, view -> {
            dialog.dismiss();
            // Choosing "All" when no console is selected only closes the dialog.
            if (savesSystemFilter != null) {
                applySavesSystemFilter(null);
            }
        }), new LinearLayout.LayoutParams(-1, dp(48)));
        for (RomType type : options) {
            content.addView(saveSystemFilterSelectorRow(savesSystemFilterDialogLabel(type), savesSystemFilter == type, view -> {
                dialog.dismiss();
                applySavesSystemFilter(type);
            }));
        }
        AndroidFilterControls.showSelectorDialog(this, dialogView, 340, 420);
    }

    TextView saveSystemFilterSelectorRow(String label, boolean selected, View.OnClickListener listener) {
        return AndroidFilterControls.selectorRow(this, label, selected, 17, listener);
    }

    String savesSystemFilterDialogLabel(RomType type) {
        // Game Boy and Neo Geo Pocket rows name both the original and Color models, matching
        // stateExtensions, which scans two extensions for each of these types.
        if (type == RomType.GAME_BOY) {
            return "Game Boy / Game Boy Color";
        }
        if (type == RomType.NEO_GEO_POCKET) {
            return "Neo Geo Pocket / Neo Geo Pocket Color";
        }
        return type == null ? "" : type.label;
    }

    @Override
    List<RomType> savesSystemFilterOptions() {
        List<RomType> options = new ArrayList<>();
        List<SaveStateInfo> states = allSaveStates();
        for (RomType type : RomType.values()) {
            for (SaveStateInfo state : states) {
                if (state.entry.type == type) {
                    options.add(type);
                    break;
                }
            }
        }
        return options;
    }

    @Override
    void applySavesSystemFilter(RomType type) {
        // Compares against both the saves and the library filter, so a call that only needs to
        // bring the library filter in line still goes through the shared setter. runOnUiThread
        // runs the rebuild at once on the UI thread and posts it from any other thread.
        if (savesSystemFilter != type || libraryFilter != type) {
            setSharedSystemFilter(type);
            if (currentPage == UiPage.SAVES) {
                runOnUiThread(() -> {
                    savesResultsHost = null;
                    showSaves();
                });
            }
        }
    }

    void applySavesCollectionFilter(String collection) {
        // Null becomes "" and other values are trimmed, so " RPGs " is stored as "RPGs"; if both
        // the saves and the library filter already hold "RPGs", nothing is set or redrawn.
        String normalized = collection == null ? "" : collection.trim();
        String currentSaves = savesCollectionFilter == null ? "" : savesCollectionFilter;
        String currentLibrary = libraryCollectionFilter == null ? "" : libraryCollectionFilter;
        if (!normalized.equals(currentSaves) || !normalized.equals(currentLibrary)) {
            setSharedCollectionFilter(normalized);
            if (currentPage == UiPage.SAVES) {
                runOnUiThread(() -> {
                    savesResultsHost = null;
                    showSaves();
                });
            }
        }
    }

    @Override
    void applySavesGameFilter(RomEntry entry) {
        // sameRom is false whenever either side is null, so choosing "All games" while no game is
        // selected still sets the field and rebuilds the page.
        if (!sameRom(savesFilterEntry, entry)) {
            savesFilterEntry = entry;
            if (currentPage == UiPage.SAVES) {
                runOnUiThread(() -> {
                    savesResultsHost = null;
                    showSaves();
                });
            }
        }
    }

    @Override
    void refreshSavesResults() {
        if (currentPage != UiPage.SAVES) {
            return;
        }
        beginSavesRenderCache();
        try {
            if (savesResultsHost == null) {
                // showSaves begins and ends its own cache, so the cache is already cleared when
                // this returns and the outer finally clears it again.
                showSaves();
                return;
            }
            ViewGroup parent = (ViewGroup) savesResultsHost.getParent();
            if (parent == null) {
                savesResultsHost = null;
                showSaves();
                return;
            }
            int index = parent.indexOfChild(savesResultsHost);
            if (index < 0) {
                savesResultsHost = null;
                showSaves();
                return;
            }
            if (updateExistingSavesResults(savesResultsHost)) {
                return;
            }
            View replacement = savesContentResults();
            ViewGroup.LayoutParams params = savesResultsHost.getLayoutParams();
            parent.removeView(savesResultsHost);
            parent.addView(replacement, index, params);
            savesResultsHost = replacement;
        } finally {
            endSavesRenderCache();
        }
    }

    boolean updateExistingSavesResults(View host) {
        // Returns false when the existing host cannot take the new data in place, which makes the
        // caller build a replacement.
        List<SaveStateInfo> matches = filteredSaveStates();
        return AndroidSavesResults.update(host, savesViewMode, savesGridColumns(), matches, savesEmptyText(), savesResultsRenderer());
    }

    @Override
    boolean hasSaveStateType(RomType type) {
        for (SaveStateInfo state : allSaveStates()) {
            if (state.entry.type == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    boolean sameRom(RomEntry left, RomEntry right) {
        // Two nulls never match; otherwise the result rests on equality of safeRomIdentity for
        // both entries.
        return left != null && right != null && safeRomIdentity(left).equals(safeRomIdentity(right));
    }

    View dynamicSavesContent() {
        return dynamicSavesContentModern();
    }

    @Override
    int savesGridColumns() {
        // At least one column, whatever the computed count.
        return Math.max(1, computedSavesGridColumns());
    }

    @Override
    int saveCardWidth() {
        // The card width is computed in pixels and handed to the card builders as dp, which they
        // scale again.
        return dpFromPx(computedSavesCardWidthPx());
    }

    @Override
    int saveArtHeight() {
        if (AndroidResponsiveUi.isCompactPhone(this)) {
            return savesCardSize == LibraryCardSize.COMPACT ? 92 : 118;
        }
        return savesCardSize == LibraryCardSize.COMPACT ? 102 : 132;
    }

    @Override
    int saveCardHeight() {
        if (AndroidResponsiveUi.isCompactPhone(this)) {
            return savesCardSize == LibraryCardSize.COMPACT ? 150 : 174;
        }
        return savesCardSize == LibraryCardSize.COMPACT ? 160 : 188;
    }

    @Override
    int savesCardGap() {
        // Compact phones use a fixed gap of 10 whatever the card size.
        if (AndroidResponsiveUi.isCompactPhone(this)) {
            return 10;
        }
        return savesCardSize == LibraryCardSize.COMPACT ? 12 : 16;
    }

    @Override
    int computedSavesGridColumns() {
        int columns = AndroidResponsiveUi.isTabletOrWide(this)
                ? (savesCardSize == LibraryCardSize.COMPACT ? 6 : 5)
                : (savesCardSize == LibraryCardSize.COMPACT ? 5 : 4);
        int preferredCardWidth = dp(AndroidResponsiveUi.isCompactPhone(this)
                ? 104
                : (savesCardSize == LibraryCardSize.COMPACT ? 118 : 138));
        int gapPx = dp(savesCardGap());
        // The gap deduction uses the starting column count and is not recomputed as columns drop;
        // Math.max keeps a very narrow screen at zero instead of a negative width.
        int width = Math.max(0, libraryContentWidthPx() - gapPx * (columns - 1));
        while (columns > 1 && preferredCardWidth * columns > width) {
            columns--;
        }
        return columns;
    }

    @Override
    int computedSavesCardWidthPx() {
        int columns = Math.max(1, computedSavesGridColumns());
        int gapPx = dp(savesCardGap());
        // Continuing the example: 3 columns leave 500 - 2 × 16 = 468, so each card is 468 / 3 =
        // 156 px, unless that falls below the 88 or 96 minimum from the line below.
        int available = Math.max(1, libraryContentWidthPx() - gapPx * Math.max(0, columns - 1));
        return Math.max(dp(AndroidResponsiveUi.isCompactPhone(this) ? 88 : 96), available / columns);
    }

    @Override
    void deleteSaveState(SaveStateInfo info) {
        if (info == null || info.file == null) {
            return;
        }
        RomEntry entry = info.entry;
        int deletedSlot = saveSlotForStateFile(entry, info.file);
        deleteFileQuietly(info.file);
        if (!info.cartridgeBackup) {
            deleteFileQuietly(info.screenshot());
        }
        invalidateSaveStateIndex();
        if (!info.cartridgeBackup && entry != null && entry.selectedSaveStateSlot > 0 && entry.selectedSaveStateSlot == deletedSlot && slotStateFor(entry, deletedSlot) == null) {
            entry.selectedSaveStateSlot = -1;
            saveLibrary();
        }
        showSaves();
    }

    void confirmDeleteSaveState(SaveStateInfo info) {
        // Cancel does nothing; only the destructive Delete action calls deleteSaveState.
        if (info == null) {
            return;
        }
        showThemedActionDialog(
                tr("Delete save state", "Eliminar estado"),
                tr("Delete this save state?", "Eliminar este guardado?"),
                modalAction(tr("Cancel", "Cancelar"), false, null),
                modalAction(tr("Delete", "Eliminar"), true, () -> deleteSaveState(info)));
    }

    @Override
    void addSaveCard(GridLayout grid, String title, String meta, int index) {
        LinearLayout card = vertical();
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        card.setFocusable(true);
        card.setClickable(true);
        card.addView(artFrame(index), new LinearLayout.LayoutParams(-1, dp(saveArtHeight())));
        TextView name = text(title, DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        name.setSingleLine(true);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, dp(26));
        nameParams.setMargins(dp(2), dp(6), dp(2), 0);
        card.addView(name, nameParams);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, dp(18));
        metaParams.setMargins(dp(2), 0, dp(2), 0);
        card.addView(mutedText(meta), metaParams);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = dp(saveCardWidth());
        params.height = dp(saveCardHeight());
        params.setMargins(0, 0, dp(savesCardGap()), dp(14));
        grid.addView(card, params);
    }

    @Override
    String saveSlotLabel(SaveStateInfo info) {
        if (info == null || info.file == null) {
            return "S?";
        }
        if (info.cartridgeBackup) {
            return tr("Cart", "Cartucho");
        }
        int slot = saveSlotForStateFile(info.entry, info.file);
        if (slot == 0) {
            return tr("Autosave", "Autoguardado");
        }
        if (slot > 0) {
            return "S" + slot;
        }
        return "S?";
    }

    @Override
    String saveMetaText(SaveStateInfo info) {
        String date = info != null && info.file != null ? relativeTime(info.file.lastModified()) : "";
        String slot = saveSlotLabel(info);
        return slot + (date.isEmpty() ? "" : " · " + date);
    }

    @Override
    void addSaveCard(GridLayout grid, SaveStateInfo info, int index) {
        FrameLayout card = new FrameLayout(this);
        LinearLayout body = vertical();
        body.setPadding(dp(6), dp(6), dp(6), dp(6));
        body.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_CARD_SELECTED_BG, 8));
        card.setOnClickListener(view -> launchRom(info.entry, loadableStateFile(info)));
        gamepadFocusable(card);
        FrameLayout artWrap = new FrameLayout(this);
        artWrap.addView(saveArtFrame(info, index), new FrameLayout.LayoutParams(-1, dp(saveArtHeight())));
        View deleteButton = iconButton(R.drawable.ic_delete, dp(18), view -> confirmDeleteSaveState(info));
        deleteButton.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_THUMBNAIL_SCRIM, 8));
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.RIGHT | Gravity.TOP);
        deleteParams.setMargins(0, dp(6), dp(6), 0);
        artWrap.addView(deleteButton, deleteParams);
        body.addView(artWrap, new LinearLayout.LayoutParams(-1, dp(saveArtHeight())));
        TextView name = text(info.entry.displayName(), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        name.setSingleLine(true);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, dp(26));
        nameParams.setMargins(dp(2), dp(6), dp(2), 0);
        body.addView(name, nameParams);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, dp(18));
        metaParams.setMargins(dp(2), 0, dp(2), 0);
        body.addView(mutedText(saveMetaText(info)), metaParams);
        card.addView(body, new FrameLayout.LayoutParams(-1, -1));
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = dp(saveCardWidth());
        params.height = dp(saveCardHeight());
        params.setMargins(0, 0, dp(savesCardGap()), dp(14));
        grid.addView(card, params);
    }

    @Override
    void addSaveListRow(LinearLayout container, SaveStateInfo info, int index) {
        if (info == null || info.file == null) {
            return;
        }
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(14), dp(12));
        row.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_CARD_BG, 8, DesignTokens.COLOR_BORDER));
        row.setOnClickListener(view -> launchRom(info.entry, loadableStateFile(info)));
        gamepadFocusable(row);
        row.addView(saveArtFrame(info, index), new LinearLayout.LayoutParams(dp(132), dp(82)));
        LinearLayout text = vertical();
        text.setPadding(dp(12), 0, 0, 0);
        TextView name = text(info.entry.displayName(), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        name.setSingleLine(true);
        text.addView(name, new LinearLayout.LayoutParams(-1, dp(26)));
        text.addView(mutedText(info.entry.type == null ? "" : info.entry.type.shortName),
                new LinearLayout.LayoutParams(-1, dp(18)));
        text.addView(mutedText(saveMetaText(info)), new LinearLayout.LayoutParams(-1, dp(18)));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        View deleteButton = iconButton(R.drawable.ic_delete, dp(18), view -> confirmDeleteSaveState(info));
        deleteButton.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(dp(38), dp(38));
        deleteParams.setMargins(dp(12), 0, 0, 0);
        row.addView(deleteButton, deleteParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(12));
        container.addView(row, params);
    }

    private File loadableStateFile(SaveStateInfo info) {
        // RPG_MAKER entries always load their file without the supportsSaveStates check; cartridge
        // backups never give a state file to load.
        if (info == null || info.cartridgeBackup || info.file == null) {
            return null;
        }
        if (info.entry != null && info.entry.type == RomType.RPG_MAKER) {
            return info.file;
        }
        return supportsSaveStates(info.entry) ? info.file : null;
    }

    @Override
    FrameLayout saveArtFrame(SaveStateInfo info, int seed) {
        return info.cartridgeBackup ? artFrame(seed) : imageFrameForFile(info.screenshot(), seed);
    }

    @Override
    List<RomEntry> entriesWithSaveStates() {
        List<RomEntry> games = new ArrayList<>();
        outer:
        for (SaveStateInfo state : allSaveStates()) {
            if (!matchesSavesCollectionFilter(state.entry.collections)) {
                continue;
            }
            for (RomEntry entry : games) {
                if (sameRom(entry, state.entry)) {
                    continue outer;
                }
            }
            games.add(state.entry);
        }
        games.sort(Comparator.comparing(RomEntry::displayName));
        return games;
    }

    boolean matchesSavesCollectionFilter(List<String> collections) {
        // A null or blank filter matches every entry; otherwise a collection must match ignoring
        // case.
        return savesCollectionFilter == null || savesCollectionFilter.trim().isEmpty()
                || containsIgnoreCase(collections, savesCollectionFilter);
    }

    @Override
    List<SaveStateInfo> filteredSaveStates() {
        List<SaveStateInfo> all = allSaveStates();
        List<SaveStateInfo> states = new ArrayList<>();
        if (savesSystemFilter != null) {
            for (SaveStateInfo state : all) {
                if (state.entry.type == savesSystemFilter) {
                    states.add(state);
                }
            }
        } else {
            states.addAll(all);
        }
        if (savesFilterEntry != null) {
            List<SaveStateInfo> gameStates = new ArrayList<>();
            for (SaveStateInfo state : states) {
                if (sameRom(state.entry, savesFilterEntry)) {
                    gameStates.add(state);
                }
            }
            states = gameStates;
        }
        if (savesCollectionFilter != null && !savesCollectionFilter.trim().isEmpty()) {
            List<SaveStateInfo> collectionStates = new ArrayList<>();
            for (SaveStateInfo state : states) {
                if (matchesSavesCollectionFilter(state.entry.collections)) {
                    collectionStates.add(state);
                }
            }
            states = collectionStates;
        }
        switch (savesSortMode) {
            // Oldest first, with ties ordered by name ignoring case; File.lastModified gives 0 for
            // a file that no longer exists, so such a file sorts as the oldest.
            case DATE_ASC:
                states.sort(Comparator.comparingLong((SaveStateInfo info) -> info.file.lastModified())
                        .thenComparing(info -> info.entry.displayName(), String.CASE_INSENSITIVE_ORDER));
                break;
            // By name ignoring case, and newest first within the same game name.
            case ALPHABETICAL:
                states.sort(Comparator.comparing((SaveStateInfo info) -> info.entry.displayName(), String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(Comparator.comparingLong((SaveStateInfo info) -> info.file.lastModified()).reversed()));
                break;
            // Newest first with name as the tie-break; any unlisted mode also falls here.
            case DATE_DESC:
            default:
                states.sort(Comparator.comparingLong((SaveStateInfo info) -> info.file.lastModified()).reversed()
                        .thenComparing(info -> info.entry.displayName(), String.CASE_INSENSITIVE_ORDER));
                break;
        }
        return states;
    }

    @Override
    List<SaveStateInfo> latestStatesFor(RomEntry entry, int limit) {
        List<SaveStateInfo> states = new ArrayList<>();
        if (entry == null) {
            return states;
        }
        for (SaveStateInfo state : allSaveStates()) {
            if (sameRom(state.entry, entry)) {
                states.add(state);
            }
        }
        states.sort(Comparator.comparingLong((SaveStateInfo info) -> info.file.lastModified()).reversed());
        if (states.size() > limit) {
            return new ArrayList<>(states.subList(0, limit));
        }
        return states;
    }

    @Override
    List<Integer> availableSaveStateSlots(RomEntry entry) {
        // A null entry gives an empty list instead of looking up a state directory.
        if (entry == null) {
            return new ArrayList<>();
        }
        return SaveStateSlotDiscovery.availableSlots(stateDirFor(entry), stateExtensions(entry));
    }

    @Override
    List<SaveStateInfo> allSaveStates() {
        if (savesRenderStateCache != null) {
            return new ArrayList<>(savesRenderStateCache);
        }
        List<SaveStateInfo> snapshot = saveStateIndex.snapshot();
        if (snapshot == null) {
            ensureSaveStateIndexAsync();
            return new ArrayList<>();
        }
        return new ArrayList<>(snapshot);
    }

    void beginSavesRenderCache() {
        // With no snapshot the cache is an empty list, so allSaveStates in this pass neither
        // returns null nor starts another scan; showSaves starts one on its own.
        List<SaveStateInfo> snapshot = saveStateIndex.snapshot();
        savesRenderStateCache = snapshot == null ? new ArrayList<>() : new ArrayList<>(snapshot);
    }

    void endSavesRenderCache() {
        savesRenderStateCache = null;
    }

    List<SaveStateInfo> scanAllSaveStates() {
        // Only copies the current index snapshot, or returns empty; it neither reads the disk nor
        // starts a scan.
        List<SaveStateInfo> snapshot = saveStateIndex.snapshot();
        if (snapshot == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(snapshot);
    }

    List<SaveStateInfo> scanSaveStatesFromDisk() {
        // Runs on the executor thread. The library is copied under libraryLock so the loop never
        // walks the shared list while another thread changes it.
        List<SaveStateInfo> states = new ArrayList<>();
        List<RomEntry> entries;
        synchronized (libraryLock) {
            entries = new ArrayList<>(library);
        }
        for (RomEntry entry : entries) {
            if (!GameRuntimePolicy.forEntry(entry).visibleInLibrary()) {
                continue;
            }
            File stateDir = stateDirFor(entry);
            List<String> extensions = stateExtensions(entry);
            if (!extensions.isEmpty()) {
                // The dot in the suffix keeps extensions apart: "game.gbstate" matches "gbstate",
                // but "game.gbcstate" does not end with ".gbstate".
                File[] files = stateDir.listFiles((dir, name) -> {
                    for (String extension : extensions) {
                        if (name.endsWith("." + extension)) {
                            return true;
                        }
                    }
                    return false;
                });
                // listFiles returns null when the directory is missing or unreadable, so such
                // entries add no states.
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            states.add(new SaveStateInfo(entry, file));
                        }
                    }
                }
            }
            // Only these three types also get a cartridge backup entry, and only when the file
            // exists and is not empty; an IOException just skips that entry's backup.
            if (entry.type == RomType.MEGADRIVE || entry.type == RomType.NDS || entry.type == RomType.NEO_GEO_POCKET) {
                try {
                    File cart = cartridgeBackupFile(entry);
                    if (cart != null && cart.isFile() && cart.length() > 0) {
                        states.add(new SaveStateInfo(entry, cart, true));
                    }
                } catch (IOException ignored) {
                }
            }
        }
        // Newest first, matching DATE_DESC before any filter sorts again.
        states.sort(Comparator.comparingLong((SaveStateInfo info) -> info.file.lastModified()).reversed());
        return states;
    }

    @Override
    List<String> stateExtensions(RomEntry entry) {
        if (entry.type == RomType.GAME_BOY) {
            return Arrays.asList("gbcstate", "gbstate");
        }
        if (entry.type == RomType.NEO_GEO_POCKET) {
            return Arrays.asList("ngcstate", "ngpstate");
        }
        String extension = stateExtension(entry.type);
        return extension.isEmpty() ? Collections.emptyList() : Collections.singletonList(extension);
    }
}
