/*
 * Builds and refreshes the library page: a header with console, collection and sort filters, a
 * search box and view buttons, and a results area listing local entries followed by remote Drive
 * entries. View mode, sort and filters are shared with the saves page through the setShared
 * methods, and those methods write view mode and sort to the activity's private preferences.
 * Typing in the search box schedules a delayed refresh on a main-looper handler. That refresh
 * filters copies of both libraries on libraryFilterExecutor and applies the results only if
 * libraryFilterGate still marks that revision as current. Results are updated in place where
 * possible; otherwise the results view is replaced, with the scroll offset captured before and
 * restored after. A long press starts multi-selection, which drives the collection add, remove and
 * delete dialogs.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Abstract layer over MainActivityHomePage; fields such as library, libraryFilter, currentPage and
 * selectedLibraryIds are not declared in this class, so they are inherited and shared with the
 * rest of the activity.
 */
abstract class MainActivityLibraryPage extends MainActivityHomePage {
    /**
     * Holds the most recent view from buildLibraryViewModeButton, so the toggles can update its
     * icon and check whether gamepad focus was on it before a rebuild. It stays null until a
     * header or filter bar has been built, and each rebuild replaces it.
     */
    View libraryViewModeButton;
    /**
     * Delayed refresh waiting on librarySearchHandler. It is non-null only while that task is
     * pending, so cancelScheduledLibraryResultsRefresh can remove exactly that callback.
     */
    private Runnable pendingLibraryResultsRefresh;

    /**
     * Bound to the main looper, so the delayed refresh runs on the UI thread, where it may read
     * currentPage and touch views.
     */
    private final Handler librarySearchHandler = new Handler(Looper.getMainLooper());

    /**
     * Brings the existing button in line with libraryViewModeIcon() without rebuilding it. A
     * TextView button gets the icon token as its text; a FrameLayout button gets the mapped
     * drawable on its first ImageView child. Returns at once when no button has been built yet.
     */
    private void updateLibraryViewModeButton() {
        if (libraryViewModeButton == null) return;
        String icon = libraryViewModeIcon();
        libraryViewModeButton.setContentDescription(tr("Change view", "Cambiar visualizaci\u00f3n"));
        if (libraryViewModeButton instanceof TextView) {
            ((TextView) libraryViewModeButton).setText(icon);
        } else {
            // The lookup can yield null when a token has no drawable, and the image is then left
            // as it was.
            Integer drawable = iconTokenDrawable(icon);
            if (libraryViewModeButton instanceof FrameLayout && drawable != null) {
                FrameLayout button = (FrameLayout) libraryViewModeButton;
                // Only the first ImageView child is changed; the break stops the scan there.
                for (int i = 0; i < button.getChildCount(); i++) {
                    View child = button.getChildAt(i);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setImageResource(drawable);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the button through libraryIconButton and stores it in libraryViewModeButton, so
     * every header or bar build replaces that reference. Callers supply the action, which cycles
     * the presentation or toggles the card size.
     */
    private View buildLibraryViewModeButton(View.OnClickListener listener) {
        View button = libraryIconButton(libraryViewModeIcon(), tr("Change view", "Cambiar visualizaci\u00f3n"));
        button.setOnClickListener(listener);
        libraryViewModeButton = button;
        return button;
    }

    /**
     * Used by libraryHeader to decide whether the title is built and how the header is arranged.
     */
    private boolean isLibraryPortraitLayout() {
        return AndroidResponsiveUi.isPortrait(this);
    }

    /**
     * Flips between LARGE and COMPACT and saves the constant name under "library-card-size" before
     * redrawing. On the settings page the settings are redrawn; on any other page except the
     * library, the library is opened.
     */
    @Override
    void toggleCardSize() {
        cardSize = cardSize == LibraryCardSize.LARGE ? LibraryCardSize.COMPACT : LibraryCardSize.LARGE;
        getPreferences(MODE_PRIVATE).edit().putString("library-card-size", cardSize.name()).apply();
        if (currentPage == UiPage.SETTINGS) showSettings();
        else if (currentPage == UiPage.LIBRARY) {
            // Read before showLibrary runs, because the rebuild stores a new button in
            // libraryViewModeButton; afterwards the old focused view would no longer equal the
            // field.
            boolean focusButton = gamepadFocusedView == libraryViewModeButton;
            updateLibraryViewModeButton();
            showLibrary();
            if (focusButton) {
                // Takes the new button created by showLibrary. Focus is requested in a posted
                // runnable, so it runs after the current rebuild has finished.
                View focusTarget = libraryViewModeButton;
                content.post(() -> requestGamepadFocus(focusTarget));
            }
        } else showLibrary();
    }

    /**
     * Switches between the compact grid and the list through
     * AndroidResponsiveUi.toggleCompactOrList and applies the result to both pages. Unlike
     * toggleCardSize, on the library page only the results area is refreshed, so the header and
     * the search box stay in place.
     */
    @Override
    void cycleLibraryPresentation() {
        setSharedPresentationMode(AndroidResponsiveUi.toggleCompactOrList(libraryViewMode));
        if (currentPage == UiPage.SETTINGS) showSettings();
        else if (currentPage == UiPage.LIBRARY) {
            boolean focusButton = gamepadFocusedView == libraryViewModeButton;
            updateLibraryViewModeButton();
            refreshLibraryResults();
            if (focusButton) {
                View focusTarget = libraryViewModeButton;
                content.post(() -> requestGamepadFocus(focusTarget));
            }
        } else {
            showLibrary();
        }
    }

    /**
     * Applies one view mode to both library and saves, and resets both card sizes to the
     * responsive compact size. All four values are written in one preferences edit. A null mode
     * changes nothing.
     */
    void setSharedPresentationMode(LibraryViewMode mode) {
        if (mode == null) return;
        libraryViewMode = mode;
        savesViewMode = mode;
        cardSize = AndroidResponsiveUi.compactCardSize();
        savesCardSize = AndroidResponsiveUi.compactCardSize();
        getPreferences(MODE_PRIVATE).edit()
                .putString("library-card-size", cardSize.name())
                .putString("library-view-mode", libraryViewMode.name())
                .putString("saves-card-size", savesCardSize.name())
                .putString("saves-view-mode", savesViewMode.name())
                .apply();
    }

    /**
     * Keeps the two sort enums in step by constant name. SavesSortMode.valueOf throws
     * IllegalArgumentException if a library mode has no saves constant with the same name. Both
     * names are then persisted together.
     */
    void setSharedSortMode(LibrarySortMode mode) {
        if (mode == null) return;
        librarySortMode = mode;
        savesSortMode = SavesSortMode.valueOf(mode.name());
        getPreferences(MODE_PRIVATE).edit()
                .putString("library-sort-mode", librarySortMode.name())
                .putString("saves-sort-mode", savesSortMode.name())
                .apply();
    }

    /**
     * Mirror of the overload above: converts a saves sort mode into the library enum by name and
     * persists both.
     */
    void setSharedSortMode(SavesSortMode mode) {
        if (mode == null) return;
        savesSortMode = mode;
        librarySortMode = LibrarySortMode.valueOf(mode.name());
        getPreferences(MODE_PRIVATE).edit()
                .putString("library-sort-mode", librarySortMode.name())
                .putString("saves-sort-mode", savesSortMode.name())
                .apply();
    }

    /**
     * Sets the same console filter on both pages. savesFilterEntry is dropped when its type
     * differs from the new filter, so clearing the filter to null also drops an entry whose type
     * is non-null.
     */
    void setSharedSystemFilter(RomType type) {
        libraryFilter = type;
        savesSystemFilter = type;
        if (savesFilterEntry != null && savesFilterEntry.type != type) {
            savesFilterEntry = null;
        }
    }

    /**
     * Null becomes "" and surrounding whitespace is trimmed before both pages store the value. The
     * saves entry filter is cleared only when a non-empty collection is chosen that the entry does
     * not belong to, compared ignoring case; clearing to "" keeps the entry.
     */
    void setSharedCollectionFilter(String collection) {
        String normalized = collection == null ? "" : collection.trim();
        libraryCollectionFilter = normalized;
        savesCollectionFilter = normalized;
        if (savesFilterEntry != null
                && !normalized.isEmpty()
                && !containsIgnoreCase(savesFilterEntry.collections, normalized)) {
            savesFilterEntry = null;
        }
    }

    /**
     * Returns both pages to no console, no collection, alphabetical sort and an empty search. Only
     * a visible saves or library page is redrawn; on other pages the state is just reset.
     */
    void resetSharedFilters() {
        setSharedSystemFilter(null);
        setSharedCollectionFilter("");
        setSharedSortMode(LibrarySortMode.ALPHABETICAL);
        librarySearch = "";
        savesFilterEntry = null;
        if (currentPage == UiPage.SAVES) showSaves();
        else if (currentPage == UiPage.LIBRARY) showLibrary();
    }

    /**
     * Rebuilds the whole library page and replaces everything in content.
     */
    @Override
    void showLibrary() {
        // While an RPG Maker game on the player page is still starting (its task is running and no
        // scene exists yet), navigation is refused with a status message and the player stays on
        // screen.
        if (currentPage == UiPage.PLAYER && activeSystem == ActiveSystem.RPG_MAKER
                && rpgMakerRgssTask != null && !rpgMakerRgssTask.isDone()
                && rpgMakerRgssScene == null) {
            showStatus(tr("Pokemon Nelkano is still starting. Please wait.",
                    "Pokemon Nelkano todavia esta iniciando. Espera un momento."));
            return;
        }
        // Kept for the transition animation, because currentPage is overwritten a few lines below.
        UiPage fromPage = currentPage;
        // A pending delayed refresh is dropped, because the full rebuild below already uses the
        // current search text.
        cancelScheduledLibraryResultsRefresh();
        stopLoop();
        // The scroll offset is read from the live results only when already on the library; coming
        // from another page, the stored libraryScrollY is reused. This read must come before
        // libraryResultsHost is cleared below.
        int savedScrollY = currentPage == UiPage.LIBRARY ? captureLibraryScrollY() : libraryScrollY;
        currentPage = UiPage.LIBRARY;
        // References into the previous page are cleared. libraryPageRoot sets libraryResultsHost
        // again, and selection views register anew.
        libraryResultsHost = null;
        librarySelectionCountLabel = null;
        librarySelectionViews.clear();
        // Player-page views are released as well, since content is emptied and they will no longer
        // be attached.
        display = null;
        fpsBadge = null;
        autoSaveIndicator = null;
        clearStreamingCaptureView();
        resetUiGamepadState();
        content.removeAllViews();
        content.addView(libraryPageRoot());
        // At this point libraryResultsHost refers to the results just built inside
        // libraryPageRoot.
        restoreLibraryScrollY(libraryResultsHost, savedScrollY);
        animateMainPageTransition(fromPage, currentPage);
        updateNav();
        focusFirstGamepadAfterLayout();
    }

    /**
     * Body used by the current library page; it returns the layout that includes the selection
     * toolbar.
     */
    View libraryContent() {
        return dynamicLibraryContentModern();
    }

    /**
     * Builds a self-contained body with its own filter row (pills, search box, view button, add
     * button) above a scrolling list or grid of local then remote entries. The uiLanguage branch
     * uses translated text and responsive padding. The libraryViewMode branch uses fixed padding
     * and Spanish text. The last branch shows only a grid whose view button toggles the card size.
     */
    View dynamicLibraryContent() {
        if (uiLanguage != null) {
            LinearLayout root = vertical();
            // Horizontal padding comes from AndroidResponsiveUi; the top padding is 8dp on compact
            // phones and 12dp elsewhere.
            root.setPadding(dp(AndroidResponsiveUi.pagePaddingX(this)), dp(AndroidResponsiveUi.isCompactPhone(this) ? 8 : 12), dp(AndroidResponsiveUi.pagePaddingX(this)), 0);
            LinearLayout filters = horizontal();
            filters.setGravity(Gravity.CENTER_VERTICAL);
            // A stored console filter that no longer matches any visible local entry or any remote
            // entry is cleared, so the page does not open on a filter that has no pill of its own.
            if (libraryFilter != null && !hasRomType(libraryFilter)) {
                libraryFilter = null;
            }
            // The All pill is selected only when no console filter is set. Each console pill is
            // added only when hasRomType finds that type.
            filters.addView(filterPill(tr("All", "Todos"), libraryFilter == null, null));
            addFilterIfPresent(filters, "CHIP-8", RomType.CHIP8);
            addFilterIfPresent(filters, "GB", RomType.GAME_BOY);
            addFilterIfPresent(filters, "GBA", RomType.GBA);
            addFilterIfPresent(filters, "SMS", RomType.MASTER_SYSTEM);
            addFilterIfPresent(filters, "GG", RomType.GAME_GEAR);
            addFilterIfPresent(filters, "NGP", RomType.NEO_GEO_POCKET);
            addFilterIfPresent(filters, "NES", RomType.NES);
            addFilterIfPresent(filters, "FC", RomType.FAMICOM);
            // A zero-width Space with weight 1 takes up the leftover width and pushes the search
            // box and the buttons to the end of the row.
            filters.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
            filters.addView(searchBox(), new LinearLayout.LayoutParams(dp(180), dp(40)));
            View viewButton = buildLibraryViewModeButton(v -> cycleLibraryPresentation());
            LinearLayout.LayoutParams viewLp = new LinearLayout.LayoutParams(dp(46), dp(40));
            viewLp.setMargins(dp(8), 0, 0, 0);
            filters.addView(viewButton, viewLp);
            View addBtn = libraryIconButton("+", tr("Add file", "A\u00f1adir archivo"));
            // Starts the openRom launcher with a binary MIME type and a wildcard type.
            addBtn.setOnClickListener(v -> openRom.launch(new String[]{"application/octet-stream", "*/*"}));
            LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(dp(46), dp(40));
            addLp.setMargins(dp(8), 0, 0, 0);
            filters.addView(addBtn, addLp);
            root.addView(filters, new LinearLayout.LayoutParams(-1, dp(44)));

            // Both lists are computed once. Local entries take indices 0 to n-1 and remote entries
            // continue from n; with 3 local and 2 remote entries the indices run from 0 to 4.
            List<RomEntry> roms = filteredLibrary();
            List<RemoteDriveEntry> remoteRoms = filteredRemoteLibrary();
            ScrollView scroll = new ScrollView(this);
            if (libraryViewMode == LibraryViewMode.LIST) {
                LinearLayout listRoot = vertical();
                listRoot.setPadding(0, dp(12), 0, dp(20));
                for (int i = 0; i < roms.size(); i++) {
                    addLibraryListRow(listRoot, roms.get(i), i);
                }
                for (int i = 0; i < remoteRoms.size(); i++) {
                    addRemoteLibraryListRow(listRoot, remoteRoms.get(i), roms.size() + i);
                }
                // Shown only when both lists are empty. The wording depends on whether the whole
                // local library is empty (read under libraryLock): if so it points to Drive and
                // Add, otherwise it says the filter matches nothing. Remote entries do not affect
                // the choice.
                if (roms.isEmpty() && remoteRoms.isEmpty()) {
                    boolean empty;
                    synchronized (libraryLock) {
                        empty = library.isEmpty();
                    }
                    TextView emptyText = mutedText(tr(empty
                            ? "Tap Drive to read your remote library or Add to import a compatible file."
                            : "There are no files for this filter.",
                            empty
                            ? "Pulsa Drive para leer tu biblioteca remota o A\u00f1adir para importar un archivo compatible."
                            : "No hay archivos para este filtro."));
                    emptyText.setGravity(Gravity.CENTER);
                    listRoot.addView(emptyText, new LinearLayout.LayoutParams(-1, -2));
                }
                scroll.addView(listRoot);
            } else {
                GridLayout grid = new GridLayout(this);
                // The column count comes from libraryGridColumns on every build, so it follows the
                // current size and mode.
                grid.setColumnCount(libraryGridColumns());
                grid.setPadding(0, dp(12), 0, dp(20));
                for (int i = 0; i < roms.size(); i++) {
                    addLibraryCard(grid, roms.get(i), i);
                }
                for (int i = 0; i < remoteRoms.size(); i++) {
                    addRemoteLibraryCard(grid, remoteRoms.get(i), roms.size() + i);
                }
                if (roms.isEmpty() && remoteRoms.isEmpty()) {
                    boolean empty;
                    synchronized (libraryLock) {
                        empty = library.isEmpty();
                    }
                    TextView emptyText = mutedText(tr(empty
                            ? "Tap Drive to read your remote library or Add to import a compatible file."
                            : "There are no files for this filter.",
                            empty
                            ? "Pulsa Drive para leer tu biblioteca remota o A\u00f1adir para importar un archivo compatible."
                            : "No hay archivos para este filtro."));
                    emptyText.setGravity(Gravity.CENTER);
                    grid.addView(emptyText, new GridLayout.LayoutParams());
                }
                scroll.addView(grid);
            }
            // Height 0 with weight 1 lets the scroll view take all the space below the 44dp filter
            // row.
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            return root;
        }
        // Reached only when uiLanguage is null: same structure, with fixed 24dp side padding and
        // Spanish labels for the All pill and the empty message.
        if (libraryViewMode != null) {
            LinearLayout root = vertical();
            root.setPadding(dp(24), dp(12), dp(24), 0);
            LinearLayout filters = horizontal();
            filters.setGravity(Gravity.CENTER_VERTICAL);
            if (libraryFilter != null && !hasRomType(libraryFilter)) {
                libraryFilter = null;
            }
            filters.addView(filterPill("Todos", libraryFilter == null, null));
            addFilterIfPresent(filters, "CHIP-8", RomType.CHIP8);
            addFilterIfPresent(filters, "GB", RomType.GAME_BOY);
            addFilterIfPresent(filters, "GBA", RomType.GBA);
            addFilterIfPresent(filters, "SMS", RomType.MASTER_SYSTEM);
            addFilterIfPresent(filters, "GG", RomType.GAME_GEAR);
            addFilterIfPresent(filters, "NGP", RomType.NEO_GEO_POCKET);
            addFilterIfPresent(filters, "NES", RomType.NES);
            addFilterIfPresent(filters, "FC", RomType.FAMICOM);
            filters.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
            filters.addView(searchBox(), new LinearLayout.LayoutParams(dp(180), dp(40)));
            View viewButton = buildLibraryViewModeButton(v -> cycleLibraryPresentation());
            LinearLayout.LayoutParams viewLayout = new LinearLayout.LayoutParams(dp(46), dp(40));
            viewLayout.setMargins(dp(8), 0, 0, 0);
            filters.addView(viewButton, viewLayout);
            View addBtn = libraryIconButton("+", tr("Add file", "A\u00f1adir archivo"));
            addBtn.setOnClickListener(v -> openRom.launch(new String[]{"application/octet-stream", "*/*"}));
            LinearLayout.LayoutParams addLayout = new LinearLayout.LayoutParams(dp(46), dp(40));
            addLayout.setMargins(dp(8), 0, 0, 0);
            filters.addView(addBtn, addLayout);
            root.addView(filters, new LinearLayout.LayoutParams(-1, dp(44)));

            List<RomEntry> roms = filteredLibrary();
            List<RemoteDriveEntry> remoteRoms = filteredRemoteLibrary();
            ScrollView scroll = new ScrollView(this);
            if (libraryViewMode == LibraryViewMode.LIST) {
                LinearLayout listRoot = vertical();
                listRoot.setPadding(0, dp(12), 0, dp(20));
                for (int i = 0; i < roms.size(); i++) {
                    addLibraryListRow(listRoot, roms.get(i), i);
                }
                for (int i = 0; i < remoteRoms.size(); i++) {
                    addRemoteLibraryListRow(listRoot, remoteRoms.get(i), roms.size() + i);
                }
                if (roms.isEmpty() && remoteRoms.isEmpty()) {
                    String emptyText;
                    synchronized (libraryLock) {
                        emptyText = library.isEmpty()
                                ? "Pulsa Drive para leer tu biblioteca remota o Anadir para importar un archivo compatible."
                                : "No hay archivos para este filtro.";
                    }
                    TextView empty = mutedText(emptyText);
                    empty.setGravity(Gravity.CENTER);
                    listRoot.addView(empty, new LinearLayout.LayoutParams(-1, -2));
                }
                scroll.addView(listRoot);
            } else {
                GridLayout grid = new GridLayout(this);
                grid.setColumnCount(libraryGridColumns());
                grid.setPadding(0, dp(12), 0, dp(20));
                for (int i = 0; i < roms.size(); i++) {
                    addLibraryCard(grid, roms.get(i), i);
                }
                for (int i = 0; i < remoteRoms.size(); i++) {
                    addRemoteLibraryCard(grid, remoteRoms.get(i), roms.size() + i);
                }
                if (roms.isEmpty() && remoteRoms.isEmpty()) {
                    String emptyText;
                    synchronized (libraryLock) {
                        emptyText = library.isEmpty()
                                ? "Pulsa Drive para leer tu biblioteca remota o Anadir para importar un archivo compatible."
                                : "No hay archivos para este filtro.";
                    }
                    TextView empty = mutedText(emptyText);
                    empty.setGravity(Gravity.CENTER);
                    grid.addView(empty, new GridLayout.LayoutParams());
                }
                scroll.addView(grid);
            }
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            return root;
        }
        // Reached when both uiLanguage and libraryViewMode are null: a grid only, and the view
        // button toggles the card size instead of cycling the presentation.
        LinearLayout root = vertical();
        root.setPadding(dp(24), dp(12), dp(24), 0);

        LinearLayout filters = horizontal();
        filters.setGravity(Gravity.CENTER_VERTICAL);
        if (libraryFilter != null && !hasRomType(libraryFilter)) {
            libraryFilter = null;
        }
        filters.addView(filterPill("Todos", libraryFilter == null, null));
        addFilterIfPresent(filters, "CHIP-8", RomType.CHIP8);
        addFilterIfPresent(filters, "GB", RomType.GAME_BOY);
        addFilterIfPresent(filters, "GBA", RomType.GBA);
        addFilterIfPresent(filters, "SMS", RomType.MASTER_SYSTEM);
        addFilterIfPresent(filters, "GG", RomType.GAME_GEAR);
        addFilterIfPresent(filters, "NGP", RomType.NEO_GEO_POCKET);
        addFilterIfPresent(filters, "NES", RomType.NES);
        addFilterIfPresent(filters, "FC", RomType.FAMICOM);
        filters.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
        filters.addView(searchBox(), new LinearLayout.LayoutParams(dp(180), dp(40)));
        View viewButton = buildLibraryViewModeButton(v -> toggleCardSize());
        LinearLayout.LayoutParams cardSizeLayout = new LinearLayout.LayoutParams(dp(46), dp(40));
        cardSizeLayout.setMargins(dp(8), 0, 0, 0);
        filters.addView(viewButton, cardSizeLayout);
        View addBtn = libraryIconButton("+", tr("Add file", "A\u00f1adir archivo"));
        addBtn.setOnClickListener(v -> openRom.launch(new String[]{"application/octet-stream", "*/*"}));
        LinearLayout.LayoutParams addLayout = new LinearLayout.LayoutParams(dp(46), dp(40));
        addLayout.setMargins(dp(8), 0, 0, 0);
        filters.addView(addBtn, addLayout);
        root.addView(filters, new LinearLayout.LayoutParams(-1, dp(44)));

        ScrollView scroll = new ScrollView(this);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(libraryGridColumns());
        grid.setPadding(0, dp(12), 0, dp(20));
        List<RomEntry> roms = filteredLibrary();
        for (int i = 0; i < roms.size(); i++) {
            addLibraryCard(grid, roms.get(i), i);
        }
        List<RemoteDriveEntry> remoteRoms = filteredRemoteLibrary();
        for (int i = 0; i < remoteRoms.size(); i++) {
            addRemoteLibraryCard(grid, remoteRoms.get(i), roms.size() + i);
        }
        if (roms.isEmpty() && remoteRoms.isEmpty()) {
            String emptyText;
            synchronized (libraryLock) {
                emptyText = library.isEmpty()
                        ? "Pulsa Drive para leer tu biblioteca remota o Anadir para importar un archivo compatible."
                        : "No hay archivos para este filtro.";
            }
            TextView empty = mutedText(emptyText);
            empty.setGravity(Gravity.CENTER);
            grid.addView(empty, new GridLayout.LayoutParams());
        }
        scroll.addView(grid);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    /**
     * Builds the results first, so libraryResultsHost is the view that later refreshes update or
     * replace. The selection toolbar sits above it only while selection mode has at least one
     * selected id.
     */
    View dynamicLibraryContentModern() {
        libraryResultsHost = libraryContentResults();
        LinearLayout root = vertical();
        root.setPadding(dp(AndroidResponsiveUi.pagePaddingX(this)),
                dp(AndroidResponsiveUi.isCompactPhone(this) ? 8 : 12),
                dp(AndroidResponsiveUi.pagePaddingX(this)),
                0);
        if (librarySelectionMode && !selectedLibraryIds.isEmpty()) {
            root.addView(librarySelectionToolbar(), new LinearLayout.LayoutParams(-1, -2));
        }
        root.addView(libraryResultsHost, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    /**
     * Empties librarySelectionViews before the new results are built, so the map holds no views
     * from the previous build. Filtering runs on the calling thread.
     */
    View libraryContentResults() {
        librarySelectionViews.clear();
        return libraryContentResultsView(filteredLibrary(), filteredRemoteLibrary());
    }

    View libraryContentResultsLegacy() {
        List<RomEntry> roms = filteredLibrary();
        List<RemoteDriveEntry> remoteRoms = filteredRemoteLibrary();
        if (libraryViewMode == null && libraryViewMode != null) {
            ScrollView scroll = new ScrollView(this);
            if (libraryViewMode == LibraryViewMode.LIST) {
                LinearLayout listRoot = vertical();
                listRoot.setPadding(0, dp(12), 0, dp(20));
                for (int i = 0; i < roms.size(); i++) {
                    addLibraryListRow(listRoot, roms.get(i), i);
                }
                for (int i = 0; i < remoteRoms.size(); i++) {
                    addRemoteLibraryListRow(listRoot, remoteRoms.get(i), roms.size() + i);
                }
                if (roms.isEmpty() && remoteRoms.isEmpty()) {
                    boolean empty;
                    synchronized (libraryLock) {
                        empty = library.isEmpty();
                    }
                    TextView emptyText = mutedText(tr(empty
                            ? "Tap Drive to read your remote library or Add to import a compatible file."
                            : "There are no files for this filter.",
                            empty
                            ? "Pulsa Drive para leer tu biblioteca remota o A\u00f1adir para importar un archivo compatible."
                            : "No hay archivos para este filtro."));
                    emptyText.setGravity(Gravity.CENTER);
                    listRoot.addView(emptyText, new LinearLayout.LayoutParams(-1, -2));
                }
                scroll.addView(listRoot);
                return scroll;
            }
            GridLayout grid = new GridLayout(this);
            grid.setColumnCount(libraryGridColumns());
            grid.setPadding(0, dp(12), 0, dp(20));
            for (int i = 0; i < roms.size(); i++) {
                addLibraryCard(grid, roms.get(i), i);
            }
            for (int i = 0; i < remoteRoms.size(); i++) {
                addRemoteLibraryCard(grid, remoteRoms.get(i), roms.size() + i);
            }
            if (roms.isEmpty() && remoteRoms.isEmpty()) {
                boolean empty;
                synchronized (libraryLock) {
                    empty = library.isEmpty();
                }
                TextView emptyText = mutedText(tr(empty
                        ? "Tap Drive to read your remote library or Add to import a compatible file."
                        : "There are no files for this filter.",
                        empty
                        ? "Pulsa Drive para leer tu biblioteca remota o A\u00f1adir para importar un archivo compatible."
                        : "No hay archivos para este filtro."));
                emptyText.setGravity(Gravity.CENTER);
                grid.addView(emptyText, new GridLayout.LayoutParams());
            }
            scroll.addView(grid);
            return scroll;
        }
        return libraryContentResultsView(roms, remoteRoms);
    }

    /**
     * Builds the results through AndroidLibraryResults using the current view mode, column count,
     * empty message and renderer. The play-time render cache is opened before the build, and the
     * finally block closes it even if the build throws.
     */
    View libraryContentResultsView(List<RomEntry> roms, List<RemoteDriveEntry> remoteRoms) {
        beginAccountPlayMillisRenderCache();
        try {
            return AndroidLibraryResults.build(this, libraryViewMode, libraryGridColumns(),
                    roms, remoteRoms, libraryEmptyText(), libraryResultsRenderer());
        } finally {
            endAccountPlayMillisRenderCache();
        }
    }

    /**
     * Message placed in the results when nothing matches. It checks whether the local library is
     * empty under libraryLock and picks the Drive/Add hint or the no-match text.
     */
    TextView libraryEmptyText() {
        boolean empty;
        synchronized (libraryLock) {
            empty = library.isEmpty();
        }
        TextView emptyText = mutedText(tr(empty
                ? "Tap Drive to read your remote library or Add to import a compatible file."
                : "There are no files for this filter.",
                empty
                ? "Pulsa Drive para leer tu biblioteca remota o A\u00f1adir para importar un archivo compatible."
                : "No hay archivos para este filtro."));
        emptyText.setGravity(Gravity.CENTER);
        return emptyText;
    }

    /**
     * Adapter handed to AndroidLibraryResults. It creates rows and cards through the add* builders
     * and supplies stable ids: safeRomIdentity for local entries, and the Drive id for remote
     * ones, with "" for a null remote entry.
     */
    AndroidLibraryResults.Renderer libraryResultsRenderer() {
        return new AndroidLibraryResults.Renderer() {
            @Override public View createLibraryListRow(RomEntry entry, int index) {
                return createLibraryListRowView(entry, index);
            }

            @Override public View createRemoteLibraryListRow(RemoteDriveEntry entry, int index) {
                return createRemoteLibraryListRowView(entry, index);
            }

            @Override public View createLibraryCard(RomEntry entry, int index) {
                return createLibraryCardView(entry, index);
            }

            @Override public View createRemoteLibraryCard(RemoteDriveEntry entry, int index) {
                return createRemoteLibraryCardView(entry, index);
            }

            @Override public String localStableId(RomEntry entry) {
                return safeRomIdentity(entry);
            }

            @Override public String remoteStableId(RemoteDriveEntry entry) {
                return entry == null ? "" : entry.id;
            }
        };
    }

    /**
     * The add* builders append into a parent, so each view is built into a throwaway container and
     * then detached. This gives the results code a view with no parent that it can attach wherever
     * it needs.
     */
    View createLibraryListRowView(RomEntry rom, int index) {
        LinearLayout container = vertical();
        addLibraryListRow(container, rom, index);
        return detachFirstChild(container);
    }

    View createRemoteLibraryListRowView(RemoteDriveEntry remote, int index) {
        LinearLayout container = vertical();
        addRemoteLibraryListRow(container, remote, index);
        return detachFirstChild(container);
    }

    View createLibraryCardView(RomEntry rom, int index) {
        GridLayout grid = new GridLayout(this);
        addLibraryCard(grid, rom, index);
        return detachFirstChild(grid);
    }

    View createRemoteLibraryCardView(RemoteDriveEntry remote, int index) {
        GridLayout grid = new GridLayout(this);
        addRemoteLibraryCard(grid, remote, index);
        return detachFirstChild(grid);
    }

    /**
     * Removes and returns the first child. A null or empty container yields a new blank View, so
     * callers still get something they can attach.
     */
    View detachFirstChild(ViewGroup container) {
        if (container == null || container.getChildCount() == 0) return new View(this);
        View child = container.getChildAt(0);
        // The child must be removed, because Android refuses to add a view that still has a parent
        // to another ViewGroup.
        container.removeViewAt(0);
        return child;
    }

    /**
     * In portrait no title is created and null is passed in its place. Each call builds a fresh
     * search box and view button, so libraryViewModeButton points at this header's button
     * afterwards.
     */
    View libraryHeader() {
        boolean portrait = isLibraryPortraitLayout();
        TextView title = portrait ? null : titleText(tr("Library", "Biblioteca"));
        View viewButton = buildLibraryViewModeButton(v -> cycleLibraryPresentation());
        View friendsButton = libraryIconButton("friends", tr("Friends", "Amigos"));
        friendsButton.setOnClickListener(v -> showFriends());
        View addButton = libraryIconButton("+", tr("Add file", "A\u00f1adir archivo"));
        addButton.setOnClickListener(v -> openRom.launch(new String[]{"application/octet-stream", "*/*"}));
        return AndroidLibraryHeader.build(this, title, librarySystemFilterSpinner(),
            libraryCollectionFilterSelector(), librarySortSelector(), searchBox(),
            viewButton, friendsButton, sharedFiltersResetButton(), addButton, portrait);
    }

    /**
     * The header is built before the content, and dynamicLibraryContentModern sets
     * libraryResultsHost as a side effect.
     */
    View libraryPageRoot() {
        return AndroidLibraryScreenChrome.build(this, libraryHeader(), dynamicLibraryContentModern());
    }

    /**
     * Compact row of search box, view button and add button, using the same 46×40dp button size
     * and 8dp left margin as the filter rows.
     */
    View libraryTopBar() {
        LinearLayout bar = horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(searchBox(), new LinearLayout.LayoutParams(dp(180), dp(40)));
        View viewButton = buildLibraryViewModeButton(v -> cycleLibraryPresentation());
        LinearLayout.LayoutParams viewLayout = new LinearLayout.LayoutParams(dp(46), dp(40));
        viewLayout.setMargins(dp(8), 0, 0, 0);
        bar.addView(viewButton, viewLayout);
        View addBtn = libraryIconButton("+", tr("Add file", "A\u00f1adir archivo"));
        addBtn.setOnClickListener(v -> openRom.launch(new String[]{"application/octet-stream", "*/*"}));
        LinearLayout.LayoutParams addLayout = new LinearLayout.LayoutParams(dp(46), dp(40));
        addLayout.setMargins(dp(8), 0, 0, 0);
        bar.addView(addBtn, addLayout);
        return bar;
    }

    /**
     * The label shows the active console's short name, or All when no console filter is set;
     * tapping opens the console selector dialog.
     */
    @Override
    View librarySystemFilterSpinner() {
        String label = libraryFilter != null ? libraryFilter.shortName : tr("All", "Todos");
        return AndroidFilterControls.systemFilterButton(this, label, v -> showLibrarySystemFilterSelector());
    }

    /**
     * The current collection label is passed as the button text argument; tapping opens the
     * collection selector. The button is registered for gamepad focus.
     */
    View libraryCollectionFilterSelector() {
        View selector = libraryIconButton("collection", libraryCollectionFilterLabel());
        selector.setOnClickListener(v -> showLibraryCollectionFilterSelector());
        gamepadFocusable(selector);
        return selector;
    }

    /**
     * A null or blank filter shows the generic Collections label; otherwise the filter name is
     * shown as stored.
     */
    String libraryCollectionFilterLabel() {
        return libraryCollectionFilter == null || libraryCollectionFilter.trim().isEmpty()
                ? tr("Collections", "Colecciones")
                : libraryCollectionFilter;
    }

    /**
     * Opens the create-collection dialog directly, without the selector list.
     */
    View createCollectionButton() {
        View button = libraryIconButton("addCollection", tr("Create collection", "Crear coleccion"));
        button.setOnClickListener(v -> showCreateCollectionDialog());
        gamepadFocusable(button);
        return button;
    }

    /**
     * Calls resetSharedFilters, which resets both pages and redraws the visible one.
     */
    View sharedFiltersResetButton() {
        View button = libraryIconButton("reset", tr("Reset filters", "Restablecer filtros"));
        button.setOnClickListener(v -> resetSharedFilters());
        gamepadFocusable(button);
        return button;
    }

    View librarySortSelector() {
        return librarySortButton();
    }

    /**
     * Three equal-width segments (alphabetical, oldest first, newest first) in one rounded
     * container. The segment for the active mode gets the primary fill and full text colour; the
     * other two are muted.
     */
    View librarySortButton() {
        LinearLayout sortControl = horizontal();
        sortControl.setGravity(Gravity.CENTER);
        sortControl.setPadding(dp(3), dp(3), dp(3), dp(3));
        sortControl.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        elevateIfLight(sortControl, 1);
        sortControl.addView(librarySortTextSegment("ABC", LibrarySortMode.ALPHABETICAL,
                tr("Sort alphabetically", "Ordenar alfabeticamente")), new LinearLayout.LayoutParams(0, -1, 1));
        sortControl.addView(librarySortIconSegment(R.drawable.ic_sort_up, LibrarySortMode.DATE_ASC,
                tr("Oldest first", "Mas antiguos primero")), new LinearLayout.LayoutParams(0, -1, 1));
        sortControl.addView(librarySortIconSegment(R.drawable.ic_sort_down, LibrarySortMode.DATE_DESC,
                tr("Newest first", "Mas recientes primero")), new LinearLayout.LayoutParams(0, -1, 1));
        return sortControl;
    }

    /**
     * Text segment whose colour and background depend on whether its mode is the active
     * librarySortMode. Clicks go through setLibrarySortMode, which ignores a mode that is already
     * active.
     */
    View librarySortTextSegment(String label, LibrarySortMode mode, String description) {
        TextView segment = text(label, librarySortMode == mode ? DesignTokens.COLOR_TEXT : DesignTokens.COLOR_TEXT_MUTED,
                13, DesignTokens.FONT_BOLD);
        segment.setGravity(Gravity.CENTER);
        segment.setContentDescription(description);
        segment.setBackground(librarySortMode == mode
                ? DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 7)
                : null);
        segment.setOnClickListener(v -> setLibrarySortMode(mode));
        gamepadFocusable(segment);
        return segment;
    }

    /**
     * Icon counterpart of the text segment: a 20dp icon tinted by the same active or muted rule
     * and centred in a 22dp box.
     */
    View librarySortIconSegment(int drawable, LibrarySortMode mode, String description) {
        FrameLayout segment = new FrameLayout(this);
        segment.setContentDescription(description);
        segment.setBackground(librarySortMode == mode
                ? DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 7)
                : null);
        segment.setOnClickListener(v -> setLibrarySortMode(mode));
        gamepadFocusable(segment);
        ImageView icon = UiPrimitives.iconImage(this, drawable, dp(20),
                librarySortMode == mode ? DesignTokens.COLOR_TEXT : DesignTokens.COLOR_TEXT_MUTED);
        segment.addView(icon, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        return segment;
    }

    /**
     * Redraws only when the library sort or the saves sort differs from the chosen mode. Checking
     * saves as well lets a tap bring the two back in step even when the library already shows that
     * mode.
     */
    void setLibrarySortMode(LibrarySortMode mode) {
        if (mode != null && (librarySortMode != mode || savesSortMode != SavesSortMode.valueOf(mode.name()))) {
            setSharedSortMode(mode);
            showLibrary();
        }
    }

    /**
     * Hides the keyboard, then lists All followed by each console that has entries. A stored
     * filter that is no longer among them is cleared first, so no row is marked selected for it.
     */
    void showLibrarySystemFilterSelector() {
        dismissLibraryKeyboard();
        List<RomType> systems = librarySystemFilterOptions();
        if (libraryFilter != null && !systems.contains(libraryFilter)) {
            libraryFilter = null;
        }
        AndroidFilterControls.DialogView dialogView = AndroidFilterControls.selectorDialog(this,
                tr("Select console", "Seleccionar consola"), 18, 16);
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        content.addView(librarySystemFilterSelectorRow(tr("All", "Todos"), libraryFilter == null,
                v -> {
                    dialog.dismiss();
                    // Clears and redraws only if either page still has a console filter, so
                    // picking All again just closes the dialog.
                    if (libraryFilter != null || savesSystemFilter != null) {
                        setSharedSystemFilter(null);
                        showLibrary();
                    }
                }), new LinearLayout.LayoutParams(-1, dp(48)));
        for (RomType system : systems) {
            content.addView(librarySystemFilterSelectorRow(librarySystemFilterDialogLabel(system),
                    libraryFilter == system, v -> {
                        dialog.dismiss();
                        // Both pages are compared, so choosing the console the library already
                        // shows still updates a saves filter that differs.
                        if (libraryFilter != system || savesSystemFilter != system) {
                            setSharedSystemFilter(system);
                            showLibrary();
                        }
                    }));
        }
        AndroidFilterControls.showSelectorDialog(this, dialogView, 340, 420);
    }

    TextView librarySystemFilterSelectorRow(String label, boolean selected, View.OnClickListener click) {
        return AndroidFilterControls.selectorRow(this, label, selected, Gravity.CENTER, click);
    }

    /**
     * Game Boy and Neo Geo Pocket rows use fixed combined names; other consoles use their label,
     * and null gives "".
     */
    String librarySystemFilterDialogLabel(RomType type) {
        if (type == RomType.GAME_BOY) return "Game Boy / Game Boy Color";
        if (type == RomType.NEO_GEO_POCKET) return "Neo Geo Pocket / Neo Geo Pocket Color";
        return type == null ? "" : type.label;
    }

    /**
     * Clears focus from whatever view holds it and hides the soft keyboard for that view's window;
     * does nothing when no view has focus.
     */
    void dismissLibraryKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    /**
     * The highlighted Create collection row comes first, separated by a 12dp margin, then All and
     * every name from allCollections. Picking a row closes the dialog, sets the shared collection
     * filter and redraws the library.
     */
    void showLibraryCollectionFilterSelector() {
        dismissLibraryKeyboard();
        AndroidFilterControls.DialogView dialogView = AndroidFilterControls.selectorDialog(this,
                tr("Collections", "Colecciones"), 18, 16);
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        TextView create = AndroidFilterControls.selectorRow(this, tr("Create collection", "Crear coleccion"),
                false, Gravity.CENTER, v -> {
                    dialog.dismiss();
                    showCreateCollectionDialog();
                });
        create.setTextColor(DesignTokens.COLOR_TEXT);
        create.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 8));
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(-1, dp(48));
        createLp.setMargins(0, 0, 0, dp(12));
        content.addView(create, createLp);
        // All is shown as selected when the filter is null or empty. Choosing it passes "", which
        // clears the collection filter on both pages.
        content.addView(AndroidFilterControls.selectorRow(this, tr("All", "Todas"),
                libraryCollectionFilter == null || libraryCollectionFilter.isEmpty(), Gravity.CENTER, v -> {
                    dialog.dismiss();
                    setSharedCollectionFilter("");
                    showLibrary();
                }), new LinearLayout.LayoutParams(-1, dp(48)));
        // The active collection is marked by a match that ignores case; equalsIgnoreCase returns
        // false for a null filter.
        for (String collection : allCollections()) {
            content.addView(AndroidFilterControls.selectorRow(this, collection,
                    collection.equalsIgnoreCase(libraryCollectionFilter), Gravity.CENTER, v -> {
                        dialog.dismiss();
                        setSharedCollectionFilter(collection);
                        showLibrary();
                    }));
        }
        AndroidFilterControls.showSelectorDialog(this, dialogView, 360, 420);
    }

    /**
     * Merges the saved catalog, "Favoritos", and the collections of visible local entries and of
     * all remote entries. Names already present in any casing are skipped, so the first spelling
     * seen is kept, and the result is sorted ignoring case. Example: catalog ["Rpg"] and a local
     * entry with ["rpg", "Arcade"] give ["Arcade", "Favoritos", "Rpg"].
     */
    List<String> allCollections() {
        List<String> collections = new ArrayList<>(collectionsCatalogSnapshot());
        // "Favoritos" is offered even when neither the catalog nor any entry contains it.
        if (!containsIgnoreCase(collections, "Favoritos")) {
            collections.add("Favoritos");
        }
        synchronized (libraryLock) {
            for (RomEntry entry : library) {
                // Local entries that the runtime policy hides from the library add no collection
                // names.
                if (!GameRuntimePolicy.forEntry(entry).visibleInLibrary()) continue;
                for (String collection : entry.collections) {
                    if (!containsIgnoreCase(collections, collection)) {
                        collections.add(collection);
                    }
                }
            }
        }
        synchronized (remoteDriveLibraryLock) {
            for (RemoteDriveEntry entry : remoteDriveLibrary) {
                for (String collection : entry.collections) {
                    if (!containsIgnoreCase(collections, collection)) {
                        collections.add(collection);
                    }
                }
            }
        }
        collections.sort(String.CASE_INSENSITIVE_ORDER);
        return collections;
    }

    /**
     * Uses the library's own filter: null or blank lets every list match; otherwise the list must
     * contain the filter ignoring case.
     */
    boolean matchesCollectionFilter(List<String> collections) {
        return libraryCollectionFilter == null || libraryCollectionFilter.trim().isEmpty()
                || containsIgnoreCase(collections, libraryCollectionFilter);
    }

    /**
     * Same rule with the filter passed in, so background filtering can use a captured value
     * instead of reading the live field.
     */
    boolean matchesCollectionFilter(List<String> collections, String filter) {
        return filter == null || filter.trim().isEmpty()
                || containsIgnoreCase(collections, filter);
    }

    /**
     * Builds lowercase search text from the console's label and short name. Game Boy entries also
     * get "game boy color gbc" when the name or path ends in .gbc, and "game boy gb" otherwise, so
     * the term gbc can match .gbc files. A null entry or type gives "".
     */
    String searchableSystemText(RomEntry rom) {
        if (rom == null || rom.type == null) return "";
        StringBuilder text = new StringBuilder();
        text.append(rom.type.label).append(' ').append(rom.type.shortName);
        if (rom.type == RomType.GAME_BOY) {
            String name = rom.name == null ? "" : rom.name.toLowerCase(Locale.ROOT);
            String path = rom.path == null ? "" : rom.path.toLowerCase(Locale.ROOT);
            if (name.endsWith(".gbc") || path.endsWith(".gbc")) {
                text.append(" Game Boy Color GBC");
            } else {
                text.append(" Game Boy GB");
            }
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Toolbar shown during selection: a count label, Add, Remove and Delete buttons, and a close
     * icon. The label is stored in librarySelectionCountLabel so later toggles can update it
     * without a rebuild. Add passes null, so no extra dialog is closed afterwards.
     */
    View librarySelectionToolbar() {
        LinearLayout bar = horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(10), dp(12), dp(10));
        bar.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_CARD_BG,
                8, DesignTokens.COLOR_PRIMARY));
        int count = selectedLibraryIds.size();
        TextView countLabel = text(count + " sel.", DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        librarySelectionCountLabel = countLabel;
        countLabel.setSingleLine(true);
        countLabel.setContentDescription(count + " " + tr("selected", "seleccionados"));
        // A fixed 58dp width keeps the count label from squeezing the three equal-weight buttons.
        bar.addView(countLabel, new LinearLayout.LayoutParams(dp(58), -2));
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(0, dp(38), 1);
        addLp.setMargins(dp(8), 0, 0, 0);
        bar.addView(selectionToolbarButton(tr("Add", "Anadir"),
                v -> showAddEntriesToCollectionDialog(selectedLocalEntries(), null)), addLp);
        LinearLayout.LayoutParams removeLp = new LinearLayout.LayoutParams(0, dp(38), 1);
        removeLp.setMargins(dp(8), 0, 0, 0);
        bar.addView(selectionToolbarButton(tr("Remove", "Quitar"),
                v -> showRemoveEntriesFromCollectionDialog(selectedLocalEntries())), removeLp);
        LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(0, dp(38), 1);
        deleteLp.setMargins(dp(8), 0, 0, 0);
        bar.addView(selectionToolbarButton(tr("Delete", "Eliminar"),
                v -> confirmDeleteSelectedLibraryEntries()), deleteLp);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(dp(38), dp(38));
        closeLp.setMargins(dp(8), 0, 0, 0);
        bar.addView(selectionToolbarIconButton(R.drawable.ic_close, tr("Close", "Cerrar"),
                v -> clearLibrarySelection()), closeLp);
        return bar;
    }

    /**
     * Labels of at most two characters use 18sp and longer ones 12sp. The text is kept to one line
     * and cut with an ellipsis at the end, so it fits the 38dp-high buttons.
     */
    TextView selectionToolbarButton(String label, View.OnClickListener click) {
        TextView button = text(label, DesignTokens.COLOR_TEXT,
                label.length() <= 2 ? 18 : 12, DesignTokens.FONT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG,
                8));
        button.setOnClickListener(click);
        gamepadFocusable(button);
        return button;
    }

    /**
     * Icon button with the action icon tint, a content description for accessibility, and gamepad
     * focus.
     */
    View selectionToolbarIconButton(int drawable, String description, View.OnClickListener click) {
        FrameLayout button = UiPrimitives.iconButtonSurface(this, drawable, dp(18),
                DesignTokens.COLOR_ACTION_ICON);
        button.setContentDescription(description);
        button.setOnClickListener(click);
        gamepadFocusable(button);
        return button;
    }

    /**
     * In selection mode a tap toggles the entry; otherwise it opens the game's landing page.
     */
    void handleLibraryEntryTap(RomEntry entry) {
        if (librarySelectionMode) {
            toggleLibrarySelection(entry);
        } else {
            showGameLanding(entry);
        }
    }

    /**
     * A long press turns on selection mode and toggles the entry. It returns true so the event
     * counts as handled, and false for a null entry.
     */
    boolean handleLibraryEntryLongPress(RomEntry entry) {
        if (entry == null) return false;
        librarySelectionMode = true;
        toggleLibrarySelection(entry);
        return true;
    }

    /**
     * Toggles the entry's id; when the set becomes empty, selection mode ends. The page is rebuilt
     * only when the toolbar must appear or disappear, otherwise just the label and backgrounds
     * change. Example: the first long press goes from no selection to one id, so showLibrary runs;
     * tapping a second card only changes the label to "2 sel." and repaints the cards.
     */
    void toggleLibrarySelection(RomEntry entry) {
        if (entry == null) return;
        boolean wasSelecting = librarySelectionMode && !selectedLibraryIds.isEmpty();
        // Selection is keyed by safeRomIdentity, so entries with the same identity share one
        // selected state.
        String id = safeRomIdentity(entry);
        if (selectedLibraryIds.contains(id)) {
            selectedLibraryIds.remove(id);
        } else {
            selectedLibraryIds.add(id);
        }
        if (selectedLibraryIds.isEmpty()) {
            librarySelectionMode = false;
        }
        boolean nowSelecting = librarySelectionMode && !selectedLibraryIds.isEmpty();
        if (wasSelecting != nowSelecting) {
            showLibrary();
        } else {
            updateLibrarySelectionCountLabel();
            refreshLibrarySelectionBackgrounds();
        }
    }

    /**
     * Checked by identity, like toggleLibrarySelection; false for null.
     */
    boolean isLibraryEntrySelected(RomEntry entry) {
        return entry != null && selectedLibraryIds.contains(safeRomIdentity(entry));
    }

    /**
     * Clears every id and leaves selection mode; the rebuild removes the toolbar and redraws the
     * cards.
     */
    void clearLibrarySelection() {
        selectedLibraryIds.clear();
        librarySelectionMode = false;
        showLibrary();
    }

    /**
     * Does nothing when the label is null, which is the case when the page was built without a
     * toolbar.
     */
    void updateLibrarySelectionCountLabel() {
        int count = selectedLibraryIds.size();
        if (librarySelectionCountLabel != null) {
            librarySelectionCountLabel.setText(count + " sel.");
            librarySelectionCountLabel.setContentDescription(
                    count + " " + tr("selected", "seleccionados"));
        }
    }

    /**
     * Maps an identity to its view; registering a second view with the same identity replaces the
     * first.
     */
    void registerLibrarySelectionView(RomEntry entry, View view) {
        if (entry == null || view == null) return;
        librarySelectionViews.put(safeRomIdentity(entry), view);
    }

    /**
     * Repaints every registered view from selectedLibraryIds, so a toggle shows without rebuilding
     * the page.
     */
    void refreshLibrarySelectionBackgrounds() {
        for (Map.Entry<String, View> item : librarySelectionViews.entrySet()) {
            applyLibrarySelectionBackground(item.getValue(),
                    selectedLibraryIds.contains(item.getKey()));
        }
    }

    /**
     * Selected views get the selected card fill and primary border; others get the normal card
     * fill and border. Both use a corner radius of 8.
     */
    void applyLibrarySelectionBackground(View view, boolean selected) {
        if (view == null) return;
        view.setBackground(DesignTokens.stroke(this,
                selected ? DesignTokens.COLOR_CARD_SELECTED_BG
                        : DesignTokens.COLOR_CARD_BG,
                8,
                selected ? DesignTokens.COLOR_PRIMARY
                        : DesignTokens.COLOR_BORDER));
    }

    /**
     * Turns selected ids back into entries by scanning the live local library under libraryLock.
     * The result keeps library order and holds only ids that are still present locally.
     */
    List<RomEntry> selectedLocalEntries() {
        List<RomEntry> selected = new ArrayList<>();
        synchronized (libraryLock) {
            for (RomEntry entry : library) {
                if (selectedLibraryIds.contains(safeRomIdentity(entry))) {
                    selected.add(entry);
                }
            }
        }
        return selected;
    }

    /**
     * Dialog with a single-line name field. Create sends the text through createCollection; an
     * empty result shows an error and keeps the dialog open. Otherwise the collection becomes the
     * shared filter and the saves or library page is redrawn, whichever is current.
     */
    void showCreateCollectionDialog() {
        AndroidSettingsDialogChrome.DialogView dialogView = AndroidSettingsDialogChrome.buildCompact(this,
                titleText(tr("Create collection", "Crear coleccion")));
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setTextColor(DesignTokens.COLOR_TEXT);
        input.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED);
        input.setHint(tr("Collection name", "Nombre de coleccion"));
        input.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG,
                8));
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        content.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
        addVerticalGap(content, 16);

        LinearLayout buttons = horizontal();
        TextView cancel = modalButton(tr("Cancel", "Cancelar"));
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView create = modalButton(tr("Create", "Crear"));
        create.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG,
                8));
        create.setOnClickListener(v -> {
            // A null Editable is treated as "", which createCollection turns into an empty,
            // invalid name.
            String name = createCollection(input.getText() == null ? "" : input.getText().toString());
            if (name.isEmpty()) {
                showStatus(tr("Invalid collection name.", "Nombre de coleccion invalido."));
                return;
            }
            dialog.dismiss();
            setSharedCollectionFilter(name);
            if (currentPage == UiPage.SAVES) {
                showSaves();
            } else {
                showLibrary();
            }
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(42), 1);
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(0, dp(42), 1);
        createLp.setMargins(dp(12), 0, 0, 0);
        buttons.addView(cancel, cancelLp);
        buttons.addView(create, createLp);
        content.addView(buttons, new LinearLayout.LayoutParams(-1, dp(42)));
        // Connects the dialog's scroll view to gamepad navigation before it is shown.
        attachGamepadDialog(dialog, dialogView.scroll, null);
        AndroidSettingsDialogChrome.show(this, dialog, 420, 240);
    }

    /**
     * Normalises the name and returns "" if nothing is left. If the catalog already holds the name
     * ignoring case, the stored spelling is returned and nothing is saved. For example, if
     * normalising gives "rpg" and the catalog holds "RPG", "RPG" is returned. Otherwise the name
     * is appended and the catalog saved.
     */
    String createCollection(String rawName) {
        String name = normalizeCollectionName(rawName);
        if (name.isEmpty()) return "";
        // The catalog is searched and changed under libraryLock; saveCollectionsCatalog runs after
        // the lock is released.
        synchronized (libraryLock) {
            for (String collection : collectionsCatalog) {
                if (collection.equalsIgnoreCase(name)) {
                    return collection;
                }
            }
            collectionsCatalog.add(name);
        }
        saveCollectionsCatalog();
        return name;
    }

    /**
     * Resolves the target through createCollection first, so entries get the catalog spelling and
     * a new name is added to the catalog. "Favoritos" goes through setFavoriteEntry instead of the
     * collections list. The library is saved and the page redrawn only when at least one entry
     * changed.
     */
    void addEntriesToCollection(List<RomEntry> entries, String collection) {
        String target = createCollection(collection);
        if (target.isEmpty()) return;
        boolean changed = false;
        for (RomEntry entry : entries) {
            if (target.equalsIgnoreCase("Favoritos")) {
                // The |= keeps changed true once any entry reports a change.
                changed |= setFavoriteEntry(entry, true);
            } else if (!containsIgnoreCase(entry.collections, target)) {
                entry.collections.add(target);
                changed = true;
            }
        }
        if (changed) {
            saveLibrary();
            showLibrary();
        }
    }

    /**
     * A null or blank name does nothing. "Favoritos" clears the favourite flag through
     * setFavoriteEntry. Any other name is removed from each entry's list wherever it matches
     * ignoring case. Save and redraw happen only if something changed.
     */
    void removeEntriesFromCollection(List<RomEntry> entries, String collection) {
        if (collection == null || collection.trim().isEmpty()) return;
        boolean changed = false;
        for (RomEntry entry : entries) {
            if (collection.equalsIgnoreCase("Favoritos")) {
                changed |= setFavoriteEntry(entry, false);
                continue;
            }
            // The iterator's remove lets matches be deleted during the loop without a
            // ConcurrentModificationException, and every match is removed, not just the first.
            Iterator<String> iterator = entry.collections.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().equalsIgnoreCase(collection)) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        if (changed) {
            // If the library was filtered on the removed collection (ignoring case), that filter
            // is cleared before the redraw.
            if (collection.equalsIgnoreCase(libraryCollectionFilter)) {
                libraryCollectionFilter = "";
            }
            saveLibrary();
            showLibrary();
        }
    }

    /**
     * A null or empty selection shows a status message instead of a dialog. Otherwise the dialog
     * lists Create collection first, then every known collection. Picking one adds the entries and
     * then closes closeAfter, if one was given.
     */
    void showAddEntriesToCollectionDialog(List<RomEntry> entries, Dialog closeAfter) {
        if (entries == null || entries.isEmpty()) {
            showStatus(tr("No games selected.", "No hay juegos seleccionados."));
            return;
        }
        AndroidFilterControls.DialogView dialogView = AndroidFilterControls.selectorDialog(this,
                tr("Add to collection", "Anadir a coleccion"), 18, 16);
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        content.addView(AndroidFilterControls.selectorRow(this, tr("Create collection", "Crear coleccion"),
                false, Gravity.CENTER, v -> {
                    dialog.dismiss();
                    showCreateCollectionAndAssignDialog(entries, closeAfter);
                }), new LinearLayout.LayoutParams(-1, dp(48)));
        // No row is marked selected here, since the entries may be in different collections.
        for (String collection : allCollections()) {
            content.addView(AndroidFilterControls.selectorRow(this, collection, false, Gravity.CENTER, v -> {
                dialog.dismiss();
                addEntriesToCollection(entries, collection);
                if (closeAfter != null) {
                    closeAfter.dismiss();
                }
            }));
        }
        AndroidFilterControls.showSelectorDialog(this, dialogView, 360, 460);
    }

    /**
     * Same name dialog as showCreateCollectionDialog, but a valid name is assigned to the given
     * entries instead of becoming the filter. closeAfter is dismissed last.
     */
    void showCreateCollectionAndAssignDialog(List<RomEntry> entries, Dialog closeAfter) {
        AndroidSettingsDialogChrome.DialogView dialogView = AndroidSettingsDialogChrome.buildCompact(this,
                titleText(tr("Create collection", "Crear coleccion")));
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setTextColor(DesignTokens.COLOR_TEXT);
        input.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED);
        input.setHint(tr("Collection name", "Nombre de coleccion"));
        input.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG,
                8));
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        content.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
        addVerticalGap(content, 16);
        LinearLayout buttons = horizontal();
        TextView cancel = modalButton(tr("Cancel", "Cancelar"));
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView create = modalButton(tr("Create", "Crear"));
        create.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG,
                8));
        create.setOnClickListener(v -> {
            String name = createCollection(input.getText() == null ? "" : input.getText().toString());
            if (name.isEmpty()) {
                showStatus(tr("Invalid collection name.", "Nombre de coleccion invalido."));
                return;
            }
            dialog.dismiss();
            addEntriesToCollection(entries, name);
            if (closeAfter != null) {
                closeAfter.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(42), 1);
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(0, dp(42), 1);
        createLp.setMargins(dp(12), 0, 0, 0);
        buttons.addView(cancel, cancelLp);
        buttons.addView(create, createLp);
        content.addView(buttons, new LinearLayout.LayoutParams(-1, dp(42)));
        attachGamepadDialog(dialog, dialogView.scroll, null);
        AndroidSettingsDialogChrome.show(this, dialog, 420, 240);
    }

    /**
     * Offers only collections that at least one given entry holds, without duplicates ignoring
     * case and in first-seen order. When there are none, a status message replaces the dialog.
     */
    void showRemoveEntriesFromCollectionDialog(List<RomEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            showStatus(tr("No games selected.", "No hay juegos seleccionados."));
            return;
        }
        List<String> collections = new ArrayList<>();
        for (RomEntry entry : entries) {
            for (String collection : entry.collections) {
                if (!containsIgnoreCase(collections, collection)) {
                    collections.add(collection);
                }
            }
        }
        if (collections.isEmpty()) {
            showStatus(tr("These games are not in any collection.",
                    "Estos juegos no estan en ninguna coleccion."));
            return;
        }
        AndroidFilterControls.DialogView dialogView = AndroidFilterControls.selectorDialog(this,
                tr("Remove from collection", "Quitar de coleccion"), 18, 16);
        Dialog dialog = dialogView.dialog;
        LinearLayout content = dialogView.panel;
        for (String collection : collections) {
            content.addView(AndroidFilterControls.selectorRow(this, collection, false, Gravity.CENTER, v -> {
                dialog.dismiss();
                removeEntriesFromCollection(entries, collection);
            }), new LinearLayout.LayoutParams(-1, dp(48)));
        }
        AndroidFilterControls.showSelectorDialog(this, dialogView, 360, 420);
    }

    /**
     * Resolves the selection to entries that still exist. If none remain, the selection is cleared
     * instead of asking. Confirm deletes the list captured here, so later selection changes do not
     * affect it.
     */
    void confirmDeleteSelectedLibraryEntries() {
        List<RomEntry> selected = selectedLocalEntries();
        if (selected.isEmpty()) {
            clearLibrarySelection();
            return;
        }
        showThemedActionDialog(tr("Delete games", "Eliminar juegos"),
                tr("Delete selected games, saves, states and screenshots?",
                        "Eliminar los juegos seleccionados, saves, states y capturas?"),
                modalAction(tr("Cancel", "Cancelar"), false, null),
                modalAction(tr("Confirm", "Confirmar"), true, () -> deleteLibraryEntries(selected)));
    }

    /**
     * Spinner adapter whose closed view and drop-down rows both go through styleSpinnerItemText;
     * the flag picks the background.
     */
    @Override
    ArrayAdapter themedSystemFilterAdapter(List labels) {
        return new ArrayAdapter(this, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                return styleSpinnerItemText(convertView, (String) getItem(position), false);
            }

            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return styleSpinnerItemText(convertView, (String) getItem(position), true);
            }
        };
    }

    /**
     * Reuses convertView when it is a TextView and otherwise creates one. Every style is set again
     * on each call, so a recycled view does not keep another item's look. Drop-down rows get the
     * soft accent fill and the closed spinner the primary fill.
     */
    @Override
    TextView styleSpinnerItemText(View convertView, String value, boolean dropDown) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(this);
        textView.setText(value);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(DesignTokens.COLOR_ACTION_ICON);
        textView.setTextSize(14);
        textView.setTypeface(DesignTokens.FONT_BOLD);
        textView.setIncludeFontPadding(false);
        int pad = dp(8);
        textView.setPadding(dp(8), pad, dp(8), pad);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        textView.setBackground(DesignTokens.fill(this,
                dropDown ? DesignTokens.COLOR_ACCENT_SOFT_BG : DesignTokens.COLOR_ACTION_PRIMARY_BG,
                8));
        return textView;
    }

    /**
     * Lists, in enum declaration order, each console with at least one visible local entry or any
     * remote entry.
     */
    @Override
    List<RomType> librarySystemFilterOptions() {
        List<RomType> types = new ArrayList<>();
        for (RomType type : RomType.values()) {
            if (hasRomType(type)) types.add(type);
        }
        return types;
    }

    /**
     * Replaces only the results area and keeps the header. Off the library page it does nothing.
     * If the results view is missing, has no parent, or is not found in its parent, it falls back
     * to a full showLibrary. Otherwise it first tries an in-place update, then swaps in a new
     * results view at the same index with the same layout params.
     */
    @Override
    void refreshLibraryResults() {
        cancelScheduledLibraryResultsRefresh();
        if (currentPage != UiPage.LIBRARY) return;
        // Captured before any change, because it reads the scroll from the current
        // libraryResultsHost.
        int savedScrollY = captureLibraryScrollY();
        if (libraryResultsHost == null) {
            showLibrary();
            return;
        }
        ViewGroup parent = (ViewGroup) libraryResultsHost.getParent();
        if (parent == null) {
            libraryResultsHost = null;
            showLibrary();
            return;
        }
        int index = parent.indexOfChild(libraryResultsHost);
        if (index < 0) {
            libraryResultsHost = null;
            showLibrary();
            return;
        }
        if (updateExistingLibraryResults(libraryResultsHost)) {
            restoreLibraryScrollY(libraryResultsHost, savedScrollY);
            return;
        }
        View replacement = libraryContentResults();
        ViewGroup.LayoutParams lp = libraryResultsHost.getLayoutParams();
        parent.removeView(libraryResultsHost);
        parent.addView(replacement, index, lp);
        libraryResultsHost = replacement;
        restoreLibraryScrollY(replacement, savedScrollY);
    }

    /**
     * Each call cancels the pending task and posts a new one 150 ms later. Typing several letters
     * quickly therefore runs one refresh, 150 ms after the last change.
     */
    void scheduleLibraryResultsRefresh() {
        cancelScheduledLibraryResultsRefresh();
        pendingLibraryResultsRefresh = () -> {
            // The field is cleared first, so it refers only to a task that is still waiting.
            pendingLibraryResultsRefresh = null;
            refreshLibraryResultsAsync();
        };
        librarySearchHandler.postDelayed(pendingLibraryResultsRefresh, 150L);
    }

    /**
     * Takes a new revision from libraryFilterGate, copies every filter input into locals, and
     * copies both libraries under their locks. Filtering and sorting then run on
     * libraryFilterExecutor. Back on the UI thread, results are dropped if a newer revision exists
     * or the page changed; otherwise they update the current results in place, falling back to
     * refreshLibraryResults.
     */
    void refreshLibraryResultsAsync() {
        if (currentPage != UiPage.LIBRARY) return;
        int revision = libraryFilterGate.next();
        // The search text is trimmed and lowercased with Locale.ROOT once here, so the background
        // task compares against a fixed value.
        String search = librarySearch == null ? "" : librarySearch.trim().toLowerCase(Locale.ROOT);
        RomType filter = libraryFilter;
        String collection = libraryCollectionFilter;
        LibrarySortMode sortMode = librarySortMode;
        List<RomEntry> localSnapshot;
        // The background task works on these copies rather than on the shared lists.
        synchronized (libraryLock) {
            localSnapshot = new ArrayList<>(library);
        }
        List<RemoteDriveEntry> remoteSnapshot;
        synchronized (remoteDriveLibraryLock) {
            remoteSnapshot = new ArrayList<>(remoteDriveLibrary);
        }
        libraryFilterExecutor.execute(() -> {
            List<RomEntry> localResults = filterLocalSnapshot(localSnapshot, search,
                    filter, collection, sortMode);
            List<RemoteDriveEntry> remoteResults = filterRemoteSnapshot(remoteSnapshot,
                    localSnapshot, search, filter, collection, sortMode);
            runOnUiThread(() -> {
                // If the user typed again, an older revision is no longer current and its results
                // are thrown away, so they cannot overwrite newer ones.
                if (!libraryFilterGate.isCurrent(revision) || currentPage != UiPage.LIBRARY) return;
                int savedScrollY = captureLibraryScrollY();
                if (libraryResultsHost != null && updateExistingLibraryResults(
                        libraryResultsHost, localResults, remoteResults)) {
                    restoreLibraryScrollY(libraryResultsHost, savedScrollY);
                    return;
                }
                // On this fallback the lists are computed again on the UI thread from the live
                // fields, not from the background results.
                refreshLibraryResults();
            });
        });
    }

    /**
     * Same rules as filteredLibrary, but applied to a snapshot with explicit inputs. Search uses
     * cachedSearchText, and it must already be trimmed and lowercase; an empty search matches
     * every entry.
     */
    List<RomEntry> filterLocalSnapshot(List<RomEntry> source, String search, RomType filter,
                                       String collection, LibrarySortMode sortMode) {
        List<RomEntry> result = new ArrayList<>();
        for (RomEntry entry : source) {
            if (!GameRuntimePolicy.forEntry(entry).visibleInLibrary()) continue;
            boolean matchesType = filter == null || entry.type == filter;
            boolean matchesCollection = matchesCollectionFilter(entry.collections, collection);
            boolean matchesSearch = search.isEmpty() || cachedSearchText(entry).contains(search);
            if (matchesType && matchesCollection && matchesSearch) {
                result.add(entry);
            }
        }
        sortLocalLibraryEntries(result, sortMode);
        return result;
    }

    /**
     * Leaves out remote entries that hold only a PS1 state, and remote entries whose id equals the
     * identity of a local entry, so a game that is present locally is listed once. Empty local
     * identities are not collected.
     */
    List<RemoteDriveEntry> filterRemoteSnapshot(List<RemoteDriveEntry> source,
                                                List<RomEntry> localSnapshot, String search,
                                                RomType filter, String collection,
                                                LibrarySortMode sortMode) {
        Set<String> localIds = new HashSet<>();
        for (RomEntry entry : localSnapshot) {
            String id = safeRomIdentity(entry);
            if (!id.isEmpty()) localIds.add(id);
        }
        List<RemoteDriveEntry> result = new ArrayList<>();
        for (RemoteDriveEntry entry : source) {
            if (entry.isPs1StateOnly() || localIds.contains(entry.id)) continue;
            boolean matchesType = filter == null || entry.type == filter;
            boolean matchesCollection = matchesCollectionFilter(entry.collections, collection);
            boolean matchesSearch = search.isEmpty()
                    || entry.displayName().toLowerCase(Locale.ROOT).contains(search);
            if (matchesType && matchesCollection && matchesSearch) {
                result.add(entry);
            }
        }
        sortRemoteLibraryEntries(result, sortMode);
        return result;
    }

    /**
     * Caches lowercase display name plus system text under a key of type, path and name joined by
     * tabs. Access is synchronized on the cache object, so concurrent callers read and fill it one
     * at a time. The stored text is reused for as long as those three fields stay the same.
     */
    String cachedSearchText(RomEntry entry) {
        String key = entry.type + "\t" + entry.path + "\t" + entry.name;
        synchronized (librarySearchTextCache) {
            String cached = librarySearchTextCache.get(key);
            if (cached != null) {
                return cached;
            }
            String text = (entry.displayName() + " " + searchableSystemText(entry)).toLowerCase(Locale.ROOT);
            librarySearchTextCache.put(key, text);
            return text;
        }
    }

    /**
     * Removes only the stored pending task from the handler; does nothing when none is waiting.
     */
    void cancelScheduledLibraryResultsRefresh() {
        if (pendingLibraryResultsRefresh != null) {
            librarySearchHandler.removeCallbacks(pendingLibraryResultsRefresh);
            pendingLibraryResultsRefresh = null;
        }
    }

    /**
     * Overload that computes the filtered lists on the calling thread from the live fields.
     */
    boolean updateExistingLibraryResults(View host) {
        return updateExistingLibraryResults(host, filteredLibrary(), filteredRemoteLibrary());
    }

    /**
     * Returns what AndroidLibraryResults.update reports; on false, callers build a new results
     * view instead. The play-time render cache is opened and closed around the update, as in
     * libraryContentResultsView.
     */
    boolean updateExistingLibraryResults(View host, List<RomEntry> roms,
                                         List<RemoteDriveEntry> remoteRoms) {
        beginAccountPlayMillisRenderCache();
        try {
            return AndroidLibraryResults.update(host, libraryViewMode, libraryGridColumns(),
                    roms, remoteRoms, libraryEmptyText(), libraryResultsRenderer());
        } finally {
            endAccountPlayMillisRenderCache();
        }
    }

    /**
     * True only when the search holds non-whitespace text.
     */
    boolean isLibrarySearchActive() {
        return librarySearch != null && !librarySearch.trim().isEmpty();
    }

    /**
     * Prefers a RecyclerView inside the results and uses its computed offset, otherwise a
     * ScrollView's scrollY. With neither, it returns the last stored value. Negative values are
     * clamped to 0 and stored in libraryScrollY.
     */
    int captureLibraryScrollY() {
        RecyclerView recycler = findLibraryRecyclerView(libraryResultsHost);
        if (recycler != null) {
            libraryScrollY = Math.max(0, recycler.computeVerticalScrollOffset());
            return libraryScrollY;
        }
        ScrollView libraryScroll = findLibraryScrollView(libraryResultsHost);
        if (libraryScroll == null) return libraryScrollY;
        libraryScrollY = Math.max(0, libraryScroll.getScrollY());
        return libraryScrollY;
    }

    /**
     * Stores the target, then posts the scroll so it runs after the current pass. A RecyclerView
     * is scrolled by the gap from its current offset: a target of 900 with an offset of 300 gives
     * scrollBy(0, 600). If the list is already past the target, the gap clamps to 0 and it stays
     * put.
     */
    void restoreLibraryScrollY(View host, int scrollY) {
        libraryScrollY = Math.max(0, scrollY);
        RecyclerView recycler = findLibraryRecyclerView(host);
        if (recycler != null) {
            // The posted code looks the view up again and reads libraryScrollY when it runs, so a
            // later capture before then changes the target.
            recycler.post(() -> {
                RecyclerView current = findLibraryRecyclerView(host);
                if (current != null) {
                    int delta = Math.max(0, libraryScrollY - current.computeVerticalScrollOffset());
                    current.scrollBy(0, delta);
                }
            });
            return;
        }
        ScrollView libraryScroll = findLibraryScrollView(host);
        if (libraryScroll == null) return;
        libraryScroll.post(() -> {
            ScrollView current = findLibraryScrollView(host);
            if (current != null) {
                current.scrollTo(0, Math.max(0, libraryScrollY));
            }
        });
    }

    /**
     * Depth-first search that returns the first RecyclerView, starting with the view itself;
     * returns null for null or for views that are not groups.
     */
    RecyclerView findLibraryRecyclerView(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            RecyclerView result = findLibraryRecyclerView(group.getChildAt(i));
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Same depth-first search as above, but for a ScrollView.
     */
    ScrollView findLibraryScrollView(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ScrollView result = findLibraryScrollView(group.getChildAt(i));
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Adds a pill only for consoles that have entries; the pill is marked selected when its type
     * is the active filter.
     */
    @Override
    void addFilterIfPresent(LinearLayout filters, String label, RomType type) {
        if (hasRomType(type)) {
            filters.addView(filterPill(label, libraryFilter == type, type));
        }
    }

    /**
     * Checks visible local entries first under libraryLock, then remote entries under
     * remoteDriveLibraryLock. Remote entries count without the visibility policy that applies to
     * local ones.
     */
    @Override
    boolean hasRomType(RomType type) {
        synchronized (libraryLock) {
            for (RomEntry entry : library) {
                if (GameRuntimePolicy.forEntry(entry).visibleInLibrary() && entry.type == type) {
                    return true;
                }
            }
        }
        synchronized (remoteDriveLibraryLock) {
            for (RemoteDriveEntry remote : remoteDriveLibrary) {
                if (remote.type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Search field whose changes schedule a delayed results refresh rather than a page rebuild,
     * which would recreate this field. Tapping anywhere on the box focuses the input and then asks
     * for the keyboard; losing focus hides the keyboard.
     */
    View searchBox() {
        LinearLayout box = horizontal();
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(12), 0, dp(8), 0);
        box.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        elevateIfLight(box, 1);
        ImageView icon = iconImage(R.drawable.ic_search, dp(16));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(22), -1);
        icon.setPadding(0, 0, 0, 0);
        box.addView(icon, iconLp);
        EditText input = new EditText(this);
        // Restores the stored search, so a rebuilt page keeps what the user typed.
        input.setText(librarySearch);
        input.setSingleLine(true);
        // Suggestions are turned off, and IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a
        // full-screen editor; the action key is shown as search.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        input.setHint(tr("Search", "Buscar"));
        input.setHintTextColor(DesignTokens.COLOR_TEXT_DIM);
        input.setTextColor(DesignTokens.COLOR_TEXT);
        input.setTextSize(14);
        input.setTypeface(DesignTokens.FONT_BOLD);
        input.setIncludeFontPadding(false);
        input.setPadding(dp(4), 0, 0, 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        box.setOnClickListener(v -> {
            input.requestFocus();
            // The keyboard request is posted so it comes after focus has been given to the field.
            input.post(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        });
        // The listener is attached after setText, so loading the stored text does not schedule a
        // refresh.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                librarySearch = s.toString();
                scheduleLibraryResultsRefresh();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Hides the keyboard for this field's window whenever the field loses focus.
        input.setOnFocusChangeListener((view, focused) -> {
            if (!focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, -1, 1);
        box.addView(input, inputLp);
        return box;
    }

    /**
     * Label picked by enum ordinal: 1 gives Compact, 2 gives List, and any other value gives
     * Large. This relies on the declaration order of LibraryViewMode.
     */
    @Override
    String libraryViewModeLabel() {
        int ordinal = libraryViewMode.ordinal();
        if (ordinal == 1) {
            return tr("Compact", "Compacta");
        }
        if (ordinal == 2) {
            return tr("List", "Lista");
        }
        return tr("Large", "Grande");
    }

    /**
     * Uses a 20dp icon size by default.
     */
    @Override
    View iconButton(int drawable, View.OnClickListener click) {
        return iconButton(drawable, dp(20), click);
    }

    /**
     * Text button with a 26sp bold label. A listener and gamepad focus are added only when a click
     * action is given.
     */
    @Override
    TextView iconButton(String label, View.OnClickListener click) {
        TextView button = text(label, DesignTokens.COLOR_TEXT, 26, DesignTokens.FONT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        elevateIfLight(button, 1);
        if (click != null) {
            button.setOnClickListener(click);
            gamepadFocusable(button);
        }
        return button;
    }

    /**
     * The filled favourite icon gets the favourite-active tint and every other icon the action
     * icon tint. The layout params fill the parent.
     */
    @Override
    View iconButton(int drawable, int sizePx, View.OnClickListener click) {
        int tint = drawable == R.drawable.ic_favorite_filled
                ? DesignTokens.COLOR_FAVORITE_ACTIVE : DesignTokens.COLOR_ACTION_ICON;
        FrameLayout button = UiPrimitives.iconButtonSurface(this, drawable, sizePx, tint);
        button.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        if (click != null) {
            button.setOnClickListener(click);
            gamepadFocusable(button);
        }
        return button;
    }

    //Lista de juegos visibles en biblioteca de dispositivo.
    @Override
    List<RomEntry> filteredLibrary() {
        // Runs on the calling thread and scans the live library under libraryLock. Search matches
        // the display name or system text directly, without the cache, and librarySearch must be
        // non-null because trim is called on it.
        List<RomEntry> filtered = new ArrayList<>();
        String search = librarySearch.trim().toLowerCase(Locale.ROOT);
        synchronized (libraryLock) {
            for (RomEntry rom : library) {
                if (!GameRuntimePolicy.forEntry(rom).visibleInLibrary()) {
                    continue;
                }
                boolean inFilter = libraryFilter == null || rom.type == libraryFilter;
                boolean inCollection = matchesCollectionFilter(rom.collections);
                // Matching is case-insensitive because both sides are lowercased with Locale.ROOT.
                boolean searching = search.isEmpty() || rom.displayName().toLowerCase(Locale.ROOT).contains(search)
                        || searchableSystemText(rom).contains(search);
                if (inFilter && inCollection && searching) {
                    filtered.add(rom);
                }
            }
        }
        sortLocalLibraryEntries(filtered);
        return filtered;
    }

    //Entradas remotas de Drive que no aparecen localmente.
    @Override
    List<RemoteDriveEntry> filteredRemoteLibrary() {
        // Uses the live fields, with the same rules as filterRemoteSnapshot.
        List<RemoteDriveEntry> filtered = new ArrayList<>();
        String search = librarySearch.trim().toLowerCase(Locale.ROOT);
        Set<String> localIds = new HashSet<>();
        // Local identities are collected and libraryLock is released before remoteDriveLibraryLock
        // is taken, so this method holds only one lock at a time.
        synchronized (libraryLock) {
            for (RomEntry rom : library) {
                String id = safeRomIdentity(rom);
                if (!id.isEmpty()) {
                    localIds.add(id);
                }
            }
        }
        synchronized (remoteDriveLibraryLock) {
            for (RemoteDriveEntry remote : remoteDriveLibrary) {
                if (remote.isPs1StateOnly() || localIds.contains(remote.id)) {
                    continue;
                }
                boolean inFilter = libraryFilter == null || remote.type == libraryFilter;
                boolean inCollection = matchesCollectionFilter(remote.collections);
                boolean searching = search.isEmpty() || remote.displayName().toLowerCase(Locale.ROOT).contains(search);
                if (inFilter && inCollection && searching) {
                    filtered.add(remote);
                }
            }
        }
        sortRemoteLibraryEntries(filtered);
        return filtered;
    }

    //Ordenar juegos
    void sortLocalLibraryEntries(List<RomEntry> entries) {
        // Sorts with the current librarySortMode.
        sortLocalLibraryEntries(entries, librarySortMode);
    }

    /**
     * DATE_ASC puts the oldest addedAt first, breaking ties by name ignoring case. ALPHABETICAL
     * sorts by name only. DATE_DESC and any other mode put the newest first.
     */
    void sortLocalLibraryEntries(List<RomEntry> entries, LibrarySortMode sortMode) {
        switch (sortMode) {
            case DATE_ASC:
                entries.sort(Comparator
                        .comparingLong((RomEntry rom) -> rom.addedAt)
                        .thenComparing(RomEntry::displayName, String.CASE_INSENSITIVE_ORDER));
                break;
            case ALPHABETICAL:
                entries.sort(Comparator.comparing(RomEntry::displayName, String.CASE_INSENSITIVE_ORDER));
                break;
            case DATE_DESC:
            default:
                // reversed() applies only to the addedAt comparator, so ties still sort by name
                // ascending. Entries (5, "b"), (5, "A"), (9, "c") come out as c, A, b.
                entries.sort(Comparator
                        .comparingLong((RomEntry rom) -> rom.addedAt)
                        .reversed()
                        .thenComparing(RomEntry::displayName, String.CASE_INSENSITIVE_ORDER));
                break;
        }
    }

    /**
     * Sorts remote entries with the current librarySortMode.
     */
    void sortRemoteLibraryEntries(List<RemoteDriveEntry> entries) {
        sortRemoteLibraryEntries(entries, librarySortMode);
    }

    /**
     * Same three orderings as for local entries, applied to remote entries by addedAt and display
     * name.
     */
    void sortRemoteLibraryEntries(List<RemoteDriveEntry> entries, LibrarySortMode sortMode) {
        switch (sortMode) {
            case DATE_ASC:
                entries.sort(Comparator
                        .comparingLong((RemoteDriveEntry entry) -> entry.addedAt)
                        .thenComparing(RemoteDriveEntry::displayName, String.CASE_INSENSITIVE_ORDER));
                break;
            case ALPHABETICAL:
                entries.sort(Comparator.comparing(RemoteDriveEntry::displayName, String.CASE_INSENSITIVE_ORDER));
                break;
            case DATE_DESC:
            default:
                entries.sort(Comparator
                        .comparingLong((RemoteDriveEntry entry) -> entry.addedAt)
                        .reversed()
                        .thenComparing(RemoteDriveEntry::displayName, String.CASE_INSENSITIVE_ORDER));
                break;
        }
    }

}
