package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.contract.ActivityResultContracts;

import com.pelririo.nelkanoandroid.streaming.EmulatorStreamingCoordinator;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import shared.input.UiAction;

/**
 * The activity's frame: start-up (preferences, launchers, shell views, library, module host,
 * probe receiver, launch intent, startup login), the lifecycle hooks, the look (theme and system
 * bars) and the small helpers every page uses. The page classes above it fill the shell's content.
 *
 * No anonymous classes or enum switches here: javac would name their classes MainActivityShell$1,
 * which is the probe receiver's name.
 */
abstract class MainActivityShell extends MainActivityState {
    private static final String TAG = "NelkanoShell";
    /** Broadcast action of the commercial probe, sent with adb like the Game Boy probe's intents. */
    static final String ACTION_COMMERCIAL_PROBE = "com.pelririo.nelkanoandroid.COMMERCIAL_PROBE";
    static final String PREF_THEME_MODE = "theme-mode";

    MainActivityModuleHost moduleHost;
    GbCompatibilityProbe gbCompatibilityProbe;

    // ================= START =================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restorePreferences();
        loadThemeMode();
        registerLaunchers();
        setContentView(buildShell());
        applySystemBarColors();
        hideSystemUi();
        getOnBackPressedDispatcher().addCallback(this, new ShellBackCallback());
        // Synchronous: CompatibilityActivity reads the library right after super.onCreate.
        loadLibrary();
        loadCollectionsCatalog();
        restoreLastOpenedMarker();
        loadAndroidGamepadMap();
        moduleHost = new MainActivityModuleHost(this);
        NelkanoApplication.modules(this).attachHost(moduleHost);
        gbCompatibilityProbe = new GbCompatibilityProbe(this);
        streamingCoordinator = new EmulatorStreamingCoordinator(this, (s, d, st, m) -> runOnUiThread(() -> updateStreamingUi(s, d, st, m)));
        registerCommercialProbeReceiver();
        // Home, never the library: RpgMakerActivity turns showLibrary into leaving its process.
        showHome();
        handleLaunchIntent(getIntent());
        ensureStartupLoginScreen();
    }

    /**
     * Reads back what the pages store: language, library and saves presentation, player and
     * autosave options, the Drive folder and the Nelkano account. A stored name that no longer
     * matches a constant keeps the default.
     */
    void restorePreferences() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        uiLanguage = enumPreference(prefs, "ui-language", UiLanguage.class, uiLanguage);
        cardSize = enumPreference(prefs, "library-card-size", LibraryCardSize.class, cardSize);
        libraryViewMode = enumPreference(prefs, "library-view-mode", LibraryViewMode.class, libraryViewMode);
        librarySortMode = enumPreference(prefs, "library-sort-mode", LibrarySortMode.class, librarySortMode);
        savesCardSize = enumPreference(prefs, "saves-card-size", LibraryCardSize.class, savesCardSize);
        savesViewMode = enumPreference(prefs, "saves-view-mode", LibraryViewMode.class, savesViewMode);
        savesSortMode = enumPreference(prefs, "saves-sort-mode", SavesSortMode.class, savesSortMode);
        autoSaveEnabled = prefs.getBoolean("auto-save-enabled", autoSaveEnabled);
        playerDisplayStretchToFill = prefs.getBoolean("player-display-stretch-to-fill", playerDisplayStretchToFill);
        googleDriveFolderId = prefs.getString("google-drive-folder-id", "");
        // With FORCE_NELKANO_API_BASE_PROD the build's production base wins over the stored one.
        nelkanoApiBase = resolveNelkanoApiBase(prefs.getString("nelkano-api-base", ""),
                BuildConfig.FORCE_NELKANO_API_BASE_PROD,
                isProbablyAndroidEmulator() ? BuildConfig.NELKANO_API_BASE_EMULATOR : BuildConfig.NELKANO_API_BASE_DEVICE,
                BuildConfig.NELKANO_API_BASE_DEVICE);
        nelkanoToken = sanitizeNelkanoToken(prefs.getString("nelkano-token", ""));
        nelkanoAccountName = prefs.getString("nelkano-account-name", "");
        nelkanoAccountEmail = prefs.getString("nelkano-account-email", "");
        nelkanoGuestMode = prefs.getBoolean("nelkano-guest-mode", false);
    }

    private static <E extends Enum<E>> E enumPreference(SharedPreferences prefs, String key, Class<E> type, E fallback) {
        String stored = prefs.getString(key, "");
        if (stored == null || stored.isEmpty()) return fallback;
        try {
            return Enum.valueOf(type, stored);
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    /** Each launcher hands its result to the page method that handles it; a cancelled pick does nothing. */
    void registerLaunchers() {
        openRom = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
            if (uris != null && !uris.isEmpty()) loadRomsFromUris(uris);
        });
        openSyncFolder = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
            if (uri != null) onSyncFolderSelected(uri);
        });
        openProfileAvatar = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            if (uri != null) onProfileAvatarSelected(uri);
        });
        openN3dsSystemFiles = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(),
                this::onN3dsSystemFilesSelected);
        openPs1DiscFiles = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(),
                this::onPs1DiscFilesSelected);
        googleDriveAuthResolution = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(), this::onGoogleDriveAuthResolution);
        requestRecordAudioPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                this::onRecordAudioPermissionResult);
    }

    /** Streaming waits for this answer; without the permission it does not start. */
    void onRecordAudioPermissionResult(Boolean granted) {
        boolean pending = pendingStartStreamingAfterPermission;
        pendingStartStreamingAfterPermission = false;
        if (!pending) return;
        if (Boolean.TRUE.equals(granted)) {
            startStreamingSession();
        } else {
            showStatus(tr("Streaming needs the microphone permission.",
                    "La emision necesita el permiso de microfono."));
        }
    }

    void registerCommercialProbeReceiver() {
        commercialProbeReceiver = new MainActivityShell$1(this);
        IntentFilter filter = new IntentFilter(ACTION_COMMERCIAL_PROBE);
        // The probe is sent from adb, so the receiver must be exported where Android asks.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(commercialProbeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(commercialProbeReceiver, filter);
        }
    }

    /**
     * Commands of the commercial probe: "start" opens a diagnostics session, "snapshot" writes its
     * summary under commercial-probe/. The app's diagnostics are built disabled, so both do
     * nothing here.
     */
    void handleCommercialProbeIntent(Intent intent) {
        if (intent == null) return;
        String command = intent.getStringExtra("nelkano.commercialProbeCommand");
        if ("start".equals(command)) {
            commercialProbeDiagnostics.start(intent.getStringExtra("nelkano.commercialProbeSession"),
                    intent.getStringExtra("nelkano.commercialProbeSystem"),
                    intent.getStringExtra("nelkano.commercialProbeSelector"));
        } else if ("snapshot".equals(command)) {
            if (!commercialProbeDiagnostics.isActive()) return;
            RomEntry entry = activeEntry;
            File root = getExternalFilesDir(null);
            try {
                commercialProbeDiagnostics.writeSnapshot(root == null ? getFilesDir() : root,
                        activeSystem.name(), entry == null ? null : entry.displayName(),
                        entry == null ? null : entry.identity, currentPage.name(), playerFullscreen,
                        alive, running);
            } catch (Exception error) {
                Log.w(TAG, "commercial probe snapshot failed", error);
            }
        }
    }

    /** The Game Boy probe's commands and the return from the RPG Maker process. */
    boolean handleLaunchIntent(Intent intent) {
        if (intent == null) return false;
        if (gbCompatibilityProbe != null && gbCompatibilityProbe.handle(intent)) return true;
        if (intent.getBooleanExtra(RpgMakerActivity.EXTRA_RETURN_TO_GBA, false)) {
            // Consumed once, so a later recreation with the same intent does not relaunch.
            intent.removeExtra(RpgMakerActivity.EXTRA_RETURN_TO_GBA);
            returnFromRpgMakerProcess(intent);
            return true;
        }
        return false;
    }

    /** Relaunches the GBA game the RPG Maker process came from, with the state it wrote for it. */
    void returnFromRpgMakerProcess(Intent intent) {
        rpgMakerChildProcessActive = false;
        String originPath = intent.getStringExtra(RpgMakerActivity.EXTRA_ORIGIN_PATH);
        String statePath = intent.getStringExtra(RpgMakerActivity.EXTRA_RETURNED_STATE_PATH);
        if (originPath == null || originPath.trim().isEmpty()) {
            showStatus(tr("No GBA game to return to.", "No hay una partida GBA a la que volver."));
            return;
        }
        RomEntry origin = null;
        synchronized (libraryLock) {
            for (RomEntry candidate : library) {
                if (candidate.type == RomType.GBA && originPath.equals(candidate.path)) {
                    origin = candidate;
                    break;
                }
            }
        }
        if (origin == null) {
            String name = intent.getStringExtra(RpgMakerActivity.EXTRA_ORIGIN_NAME);
            origin = new RomEntry(name == null || name.trim().isEmpty() ? new File(originPath).getName() : name,
                    originPath, RomType.GBA, System.currentTimeMillis(), 0, 0, null, -1, null, false);
        }
        File state = statePath == null || statePath.trim().isEmpty() ? null : new File(statePath);
        boolean onlineReturn = nelkanoOnline.connected();
        nelkanoOnlineRpgMakerHandoff = onlineReturn;
        try {
            launchRom(origin, state);
        } catch (RuntimeException error) {
            Log.w(TAG, "GBA return failed", error);
            showStatus(tr("Could not return to GBA: ", "No se pudo volver a GBA: ") + error.getMessage());
        } finally {
            nelkanoOnlineRpgMakerHandoff = false;
        }
    }

    // ================= LIFECYCLE =================

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground means an RPG Maker child process has ended.
        rpgMakerChildProcessActive = false;
        hideSystemUi();
        resumeRpgMakerRgssAfterLifecyclePause();
        accountSyncHandler.removeCallbacks(accountSyncRunnable);
        if (hasNelkanoSession()) accountSyncHandler.post(accountSyncRunnable);
        publishModuleSession();
    }

    @Override
    protected void onPause() {
        if (gbCompatibilityProbe != null) gbCompatibilityProbe.interrupted();
        accountSyncHandler.removeCallbacks(accountSyncRunnable);
        pauseRpgMakerRgssForLifecycle();
        synchronized (coreLock) {
            saveNdsBackupIfNeededLocked();
        }
        resetNdsAudioSessionForLifecycle();
        saveLibrary();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        accountSyncHandler.removeCallbacks(accountSyncRunnable);
        if (gbCompatibilityProbe != null) gbCompatibilityProbe.stop();
        stopLoop();
        if (commercialProbeReceiver != null) {
            unregisterReceiver(commercialProbeReceiver);
            commercialProbeReceiver = null;
        }
        if (moduleHost != null) {
            NelkanoApplication.modules(this).detachHost(moduleHost);
            moduleHost = null;
        }
        saveLibrary();
        libraryStore.flush(1_000);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
        // A pending 3DS surface bind waits for a focused, visible window.
        onN3dsVulkanHostVisibilityChanged(hasFocus, hasFocus ? "window-focus" : "window-focus-lost");
    }

    /** Back closes a dialog or steps back through the pages; on Home it leaves the activity. */
    final class ShellBackCallback extends OnBackPressedCallback {
        ShellBackCallback() {
            super(true);
        }

        @Override
        public void handleOnBackPressed() {
            if (!handleUiAction(UiAction.BACK)) finish();
        }
    }

    void publishModuleSession() {
        if (moduleHost != null) moduleHost.publishSession();
    }

    /** Implemented by the player page, which owns the on-screen controls. */
    abstract void setRuntimeScreenFillHeight(boolean fillHeight);

    // ================= SHELL =================

    @Override
    View buildShell() {
        AndroidShellChrome.ShellView shell = AndroidShellChrome.build(this, buildDriveProgressOverlay());
        content = shell.content;
        bottomNav = shell.bottomNav;
        return shell.root;
    }

    @Override
    View buildDriveProgressOverlay() {
        AndroidDriveProgressOverlay.OverlayView overlay =
                AndroidDriveProgressOverlay.build(this, tr("Syncing Drive", "Sincronizando Drive"));
        driveProgressOverlay = overlay.root;
        driveProgressText = overlay.text;
        driveProgressSpinner = overlay.spinner;
        return overlay.root;
    }

    /**
     * The new page slides in from the side of the page it replaces (pages to the right in the
     * navigation come from the right) while fading in.
     */
    void animateMainPageTransition(UiPage from, UiPage to) {
        if (content == null || from == null || to == null || from == to || content.getChildCount() == 0) return;
        View page = content.getChildAt(content.getChildCount() - 1);
        page.animate().cancel();
        page.setAlpha(0f);
        page.setTranslationX(dp(24) * (to.ordinal() > from.ordinal() ? 1 : -1));
        page.animate().alpha(1f).translationX(0f).setDuration(180L)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    // ================= LOOK =================

    @Override
    void loadThemeMode() {
        themeMode = enumPreference(getPreferences(MODE_PRIVATE), PREF_THEME_MODE,
                DesignTokens.ThemeMode.class, DesignTokens.ThemeMode.DARK);
        DesignTokens.setThemeMode(themeMode);
    }

    @Override
    void selectThemeMode(DesignTokens.ThemeMode mode) {
        if (mode == null || mode == themeMode) return;
        themeMode = mode;
        DesignTokens.setThemeMode(mode);
        getPreferences(MODE_PRIVATE).edit().putString(PREF_THEME_MODE, mode.name()).apply();
        rebuildCurrentPageAfterTheme();
    }

    @Override
    void toggleThemeMode() {
        selectThemeMode((themeMode == null ? DesignTokens.ThemeMode.DARK : themeMode).next());
    }

    /** The shell's colours are fixed when it is built, so the shell is rebuilt and the page shown again. */
    @Override
    void rebuildCurrentPageAfterTheme() {
        UiPage page = currentPage;
        setContentView(buildShell());
        applySystemBarColors();
        if (page == UiPage.LIBRARY) showLibrary();
        else if (page == UiPage.SAVES) showSaves();
        else if (page == UiPage.FRIENDS) showFriends();
        else if (page == UiPage.SETTINGS) showSettings();
        else if (page == UiPage.PLAYER) showPlayerScreen();
        else showHome();
    }

    @Override
    void applySystemBarColors() {
        Window window = getWindow();
        window.setStatusBarColor(DesignTokens.COLOR_APP_BG);
        window.setNavigationBarColor(DesignTokens.COLOR_NAV_BG);
        View decor = window.getDecorView();
        int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        boolean light = themeMode != null && themeMode.light;
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | lightBars : flags & ~lightBars);
    }

    /** Immersive: the system bars stay hidden until swiped in. */
    @Override
    void hideSystemUi() {
        View decor = getWindow().getDecorView();
        int lightBars = decor.getSystemUiVisibility()
                & (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        decor.setSystemUiVisibility(lightBars
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // ================= STARTUP LOGIN =================

    /** Without an account the startup login screen comes first, unless the user chose guest mode. */
    @Override
    boolean shouldShowStartupLoginScreen() {
        return shouldShowStartupNelkanoLogin() && !nelkanoGuestMode;
    }

    @Override
    boolean shouldShowStartupNelkanoLogin() {
        return !hasNelkanoAccount();
    }

    @Override
    void ensureStartupLoginScreen() {
        if (shouldShowStartupLoginScreen()) showNelkanoStartupScreen();
    }

    @Override
    void enterNelkanoGuestMode() {
        setNelkanoGuestMode(true);
    }

    @Override
    void setNelkanoGuestMode(boolean guest) {
        nelkanoGuestMode = guest;
        getPreferences(MODE_PRIVATE).edit().putBoolean("nelkano-guest-mode", guest).apply();
    }

    /**
     * The token travels in an Authorization header: surrounding space and a pasted "Bearer "
     * prefix are dropped, and so is any character a header value cannot hold.
     */
    @Override
    String sanitizeNelkanoToken(String token) {
        if (token == null) return "";
        String value = token.trim();
        if (value.regionMatches(true, 0, "Bearer ", 0, 7)) value = value.substring(7).trim();
        StringBuilder clean = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c > ' ' && c < 0x7f) clean.append(c);
        }
        return clean.toString();
    }

    // ================= BASICS =================

    @Override
    int dp(int value) {
        return DesignTokens.dp(this, value);
    }

    /** Called as tr(english, spanish). */
    @Override
    String tr(String english, String spanish) {
        return uiLanguage == UiLanguage.ES ? spanish : english;
    }

    /** Safe from any thread. */
    @Override
    void showStatus(String message) {
        if (message == null || message.trim().isEmpty()) return;
        Log.i(TAG, message);
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /** "0 min", "45 min", "2 h", "2 h 5 min". */
    @Override
    String formatDuration(long millis) {
        long minutes = Math.max(0L, millis) / 60_000L;
        if (minutes < 60L) return minutes + " min";
        long hours = minutes / 60L;
        long rest = minutes % 60L;
        return rest == 0L ? hours + " h" : hours + " h " + rest + " min";
    }

    /** How long ago a time was, in words up to a week, then as a date; 0 means never. */
    @Override
    String relativeTime(long millis) {
        if (millis <= 0L) return tr("Never", "Nunca");
        long ago = System.currentTimeMillis() - millis;
        if (ago < 60_000L) return tr("Just now", "Ahora mismo");
        if (ago < 3_600_000L) {
            long minutes = ago / 60_000L;
            return tr(minutes + " min ago", "hace " + minutes + " min");
        }
        if (ago < 86_400_000L) {
            long hours = ago / 3_600_000L;
            return tr(hours + " h ago", "hace " + hours + " h");
        }
        long days = ago / 86_400_000L;
        if (days == 1L) return tr("Yesterday", "Ayer");
        if (days < 7L) return tr(days + " days ago", "hace " + days + " dias");
        Locale locale = uiLanguage == UiLanguage.ES ? new Locale("es") : Locale.ENGLISH;
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(millis));
    }

    /** Keeps the thread's interrupt flag when woken early. */
    @Override
    void sleepMillis(long millis) {
        if (millis <= 0L) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Pixels among the first limit whose colour is not black; alpha is ignored. */
    @Override
    int countNonBlack(int[] pixels, int limit) {
        if (pixels == null) return 0;
        int end = Math.min(Math.max(0, limit), pixels.length);
        int count = 0;
        for (int i = 0; i < end; i++) {
            if ((pixels[i] & 0x00FFFFFF) != 0) count++;
        }
        return count;
    }
}
