/*
 * Declares the abstract contract that a concrete main activity must fill in, for home, library and
 * saves pages, settings and gamepad navigation, streaming, per-system ROM loading, Drive and
 * account sync, and RPG Maker hooks. Only a few members have bodies here. ModalAction and
 * modalAction bundle a button label, a primary flag and a callback. showThemedActionDialog turns a
 * title, a message and those actions into a compact dialog using the abstract helpers
 * addVerticalGap and attachGamepadDialog. The RPG Maker startup hooks have overridable defaults,
 * and every other method in this class is abstract.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import com.pelririo.nelkanoandroid.streaming.StreamingSessionDescriptor;
import com.pelririo.nelkanoandroid.streaming.StreamingSessionState;
import com.pelririo.nelkanoandroid.streaming.StreamingStats;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Because the class is abstract, it cannot be instantiated. A concrete subclass must implement
 * every abstract method declared here, plus any abstract ones it inherits from
 * MainActivityContractBase.
 */
abstract class MainActivityContract extends MainActivityContractBase {
    abstract void ensureStartupLoginScreen();

    /**
     * Describes one dialog button. All three fields are final and set once in the constructor, so
     * a built action never changes after it is handed to showThemedActionDialog.
     */
    static final class ModalAction {
        final String label;
        /**
         * When true, showThemedActionDialog replaces the button background with the primary action
         * fill at radius 8. When false, the button keeps whatever background modalButton gave it.
         */
        final boolean primary;
        /**
         * This runs only after dismiss() has been called on the dialog. It may be null, in which
         * case a click just closes the dialog.
         */
        final Runnable action;

        ModalAction(String label, boolean primary, Runnable action) {
            this.label = label;
            this.primary = primary;
            this.action = action;
        }
    }

    /**
     * A shorthand for the constructor, handy inside varargs calls to showThemedActionDialog. It
     * adds no checks, so a null label reaches modalButton unchanged.
     */
    ModalAction modalAction(String label, boolean primary, Runnable action) {
        return new ModalAction(label, primary, action);
    }

    /**
     * Builds the dialog top to bottom: titled compact chrome, the message, a 16 dp gap, then one
     * full-width 44 dp button per non-null action in argument order. For example, calling it with
     * a primary OK action and a plain Cancel action gives a filled OK button, a 10 dp gap, then
     * Cancel. Clicking either button dismisses the dialog and then runs that button's action.
     */
    void showThemedActionDialog(String title, String message, ModalAction... actions) {
        AndroidSettingsDialogChrome.DialogView chrome = AndroidSettingsDialogChrome.buildCompact(this, titleText(title));
        Dialog dialog = chrome.dialog;
        LinearLayout body = chrome.panel;
        TextView messageView = mutedText(message);
        messageView.setTextSize(14);
        // The size and muted colour are set here explicitly, so the message looks the same
        // whatever styling mutedText itself applies.
        messageView.setTextColor(DesignTokens.COLOR_TEXT_MUTED);
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The message fills the panel
        // width and its height grows with the wrapped text.
        body.addView(messageView, new LinearLayout.LayoutParams(-1, -2));
        addVerticalGap(body, 16);
        // An explicit null array and an empty varargs call both end up with only the message and
        // its trailing gap, and no button.
        if (actions != null) {
            for (int i = 0; i < actions.length; i++) {
                ModalAction modalAction = actions[i];
                // A null entry is skipped but still uses up an index i. This affects the gap logic
                // below.
                if (modalAction == null) continue;
                TextView button = modalButton(modalAction.label);
                if (modalAction.primary) {
                    button.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 8));
                }
                // The listener captures both the dialog and this entry's action. dismiss() runs
                // first, so any dialog the action opens is never closed by this listener.
                button.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (modalAction.action != null) modalAction.action.run();
                });
                // The 10 dp gap goes before every slot except index 0, so the first button sits
                // right under the 16 dp message gap. Because i also counts null entries, actions
                // (null, A, B) give A at i=1 with an extra 10 dp above it, while actions (A, B)
                // place A flush under the message gap.
                if (i > 0) addVerticalGap(body, 10);
                // The button height goes through dp(44), so it matches the 44 dp scale of the
                // other sizes here, while the width fills the panel.
                body.addView(button, new LinearLayout.LayoutParams(-1, dp(44)));
            }
        }
        // Null is passed for onBack, so no extra back callback is supplied. The call happens
        // before show(), so whatever it attaches to the dialog and scroll view is in place when
        // the dialog first appears.
        attachGamepadDialog(dialog, chrome.scroll, null);
        // The values 420 and 360 are passed straight to the chrome's show helper, which is not
        // defined in this class.
        AndroidSettingsDialogChrome.show(this, dialog, 420, 360);
    }

    // ================= HOME / LIBRARY / SAVES =================
    abstract void showHome();
    abstract void showLibrary();
    abstract void showSaves();

    abstract void refreshSavesResults();
    abstract void refreshLibraryResults();

    abstract View continueCard(RomEntry entry, int artIndex);
    /**
     * This overload takes the title, system and duration text directly instead of deriving them
     * from the entry alone.
     */
    abstract View continueCard(String title, String system, String duration, RomEntry entry, int artIndex);
    abstract void addSaveListRow(LinearLayout container, SaveStateInfo save, int index);

    abstract void addLibraryCard(GridLayout grid, RomEntry rom, int index);
    /**
     * This overload builds a card from plain title, info and index values, with no RomEntry
     * behind it.
     */
    abstract void addLibraryCard(GridLayout grid, String title, String info, int index);
    abstract void addFilterIfPresent(LinearLayout row, String label, RomType type);
    abstract void addLibraryListRow(LinearLayout grid, RomEntry rom, int index);
    abstract void addRemoteLibraryCard(GridLayout grid, RemoteDriveEntry entry, int index);
    abstract void addRemoteLibraryListRow(LinearLayout grid, RemoteDriveEntry entry, int index);

    abstract void addSaveCard(GridLayout grid, SaveStateInfo save, int index);
    /**
     * This overload builds a save card from plain title, meta and index values, with no
     * SaveStateInfo behind it.
     */
    abstract void addSaveCard(GridLayout grid, String title, String meta, int index);
    abstract void configureSaveSlotButton(FrameLayout frame, RomEntry rom);

    abstract void refreshSettingsData();

    // ================= UI HELPERS =================
    abstract View buildShell();
    abstract View playerChrome();
    abstract View playerTopBar();
    abstract View systemOverlayControls();
    abstract void updateNav();
    abstract View navItem(int icon, String label, UiPage page);
    abstract View iconButton(int icon, View.OnClickListener listener);
    abstract View iconButton(int drawable, int sizePx, View.OnClickListener listener);
    abstract View libraryIconButton(String glyph, String contentDescriptionText);

    // ================= SETTINGS =================
    abstract void showSettings();
    abstract void showControlsSettings();
    abstract void showGamepadSettings();
    abstract void attachPlayerGamepadInput(View root);
    abstract void updatePlayerInputControlsVisibility();
    /**
     * The result goes into the caller's list out instead of a return value. The grid variant on
     * the next line follows the same pattern.
     */
    abstract void collectGamepadFocusables(View root, List<View> out);
    abstract void collectGridGamepadFocusables(View container, List<View> out);
    abstract View gamepadFocusable(View root);
    abstract View gamepadFocusable(View root, boolean keepClickListener);
    abstract View gamepadFocusableNoHover(View root);
    abstract void trimGamepadSettingsPanel(LinearLayout panel);
    abstract void requestGamepadFocus(View target);
    /**
     * showThemedActionDialog calls this with the compact chrome's scroll view as content and null
     * for onBack.
     */
    abstract void attachGamepadDialog(Dialog dialog, View content, Runnable onBack);
    abstract void ensureVisibleInScroller(View target);
    abstract void focusFirstGamepadAfterLayout();
    abstract void moveUiFocus(int delta);
    abstract void setGamepadNavigationMode(boolean enabled);
    abstract void setGamepadHover(View selected, boolean hovered);
    abstract void switchAdjacentPage(int delta);
    abstract void popGamepadDialogEntry(Dialog dialog);
    abstract void showOnUi(String message);
    abstract View topGamepadDialogRoot();
    abstract void startStreamingSession();
    abstract void closeNelkanoStreamingSession();
    abstract View rowForSettingKey(String key);
    abstract void tagSettingsPageHeading(View heading);
    abstract void invalidateSaveStateIndex();
    abstract void debugConnectGbaCableLinkFromIntent(String role, int friendUid);
    abstract void debugConnectNelkanoOnlineFromIntent(String role, int friendUid);
    abstract void clearDriveLog();
    abstract void showDriveErrorLog();
    abstract void logDriveError(String context, String title, Throwable error);
    abstract void appendDriveLogToFile(String line);
    abstract void publishNelkanoStreamingSession(StreamingSessionDescriptor descriptor);
    abstract void stopStreamingSession(String status);
    abstract void refreshStreamingBadge();
    abstract void updateStreamingUi(StreamingSessionState state, StreamingSessionDescriptor descriptor, StreamingStats stats, String status);
    abstract void captureStreamingViewFrame(View view, long nowNs);
    abstract void submitStreamingHttpFrame(int[] frame, int width, int height);
    abstract void submitStreamingHttpAudio(byte[] bytes, int sampleRate, int queuedAudioMs);
    abstract void setStreamingCaptureView(View view);
    abstract void clearStreamingCaptureView();
    abstract void requestStreamingViewCapture(long nowNs);
    abstract void releaseStreamingCaptureBuffer();
    abstract void showStreamingDialog();
    abstract void showFriends();
    abstract void toggleStreamingSession();
    abstract View settingsContent();

    /**
     * The two-argument form is the shortest of three pageRoot overloads. All three are abstract,
     * so a subclass must implement each one, even if some simply forward to another.
     */
    abstract View pageRoot(String title, View content);
    /**
     * Overloads add optional controls and a compact flag. The two-argument form supplies
     * neither.
     */
    abstract View pageRoot(String title, View controls, View content);
    abstract View pageRoot(String title, View controls, View content, boolean compact);
    abstract void setPageHeadingText(String title);

    /**
     * The listener is Android's CompoundButton.OnCheckedChangeListener, so it receives the toggled
     * button together with its new checked state.
     */
    abstract View settingSwitchRow(String iconToken, String title,String subtitle,boolean checked,String key,CompoundButton.OnCheckedChangeListener listener);
    abstract void setSettingRowText(String tag, String title, String subtitle, String value);
    abstract void setSettingSectionText(String key, String title);
    abstract View settingRow(String iconToken, String title, String subtitle, String value);
    abstract View settingRow(String iconToken, String title, String subtitle, String value, String key);
    abstract void refreshSettingsScreenOrOpen();

    abstract void loadRpgMakerRom(RomEntry rom, File file);
    /**
     * Declares IOException, so a failed extraction surfaces to the caller instead of being
     * absorbed by this signature.
     */
    abstract void extractRpgMakerRgssadIfPresent(File nativeDirectory) throws IOException;
    abstract void finishLoadRpgMakerRom(RomEntry rom, File target, File nativeDirectory, RpgMakerAndroidInfo runtimeInfo, File rgssadFile, long rgssadResult);
    abstract void finishLoadRpgMakerRgssPreview(RomEntry rom, File target, RpgMakerAndroidInfo runtimeInfo, File rgssadFile, long entries);
    abstract void showGameLanding(RomEntry rom);
    abstract void showRemoteGameLanding(RemoteDriveEntry entry);
    abstract void showLandingSaveSlotPicker(RomEntry currentRom, List<SaveStateInfo> saves, ImageView screenshotView, FrameLayout saveSlot);
    abstract void showPlayerScreen();
    abstract void showEmulatorVolumeSettings();
    abstract void setLandingHeroImage(ImageView image, RomEntry rom);
    abstract void updateSaveSlotPreview(ImageView image, RomEntry rom, SaveStateInfo save);
    abstract void toggleCardSize();
    abstract void toggleLanguage();
    abstract void toggleAutoSave();
    abstract void toggleThemeMode();
    abstract void selectThemeMode(DesignTokens.ThemeMode mode);
    abstract void setAutoSaveIndicatorVisible(boolean visible);
    abstract void showEmulatorSettings();
    abstract void togglePlayerFullscreen();
    abstract void togglePlayerDisplayStretch();
    abstract void resetActiveRom();

    // ================= ROM LOADING =================
    abstract void loadInitialRpgMakerRgssMap();
    abstract void loadRomFromUri(Uri uri);
    abstract void onProfileAvatarSelected(Uri uri);
    abstract void loadRomsFromUris(List<Uri> uris);
    abstract boolean canLaunchPs1(RomEntry rom);
    /**
     * Like the other per-system loaders declared below with this shape, it takes the RomEntry and
     * the File and declares IOException. Every caller must therefore catch or propagate file
     * failures.
     */
    abstract void loadGbaRom(RomEntry rom, File file) throws IOException;
    abstract void loadNdsRom(RomEntry rom, File file) throws IOException;
    abstract void loadGameBoyRom(RomEntry rom, File file) throws IOException;
    abstract void saveNdsBackupIfNeededLocked();
    abstract void requestN3dsSystemFiles();
    abstract void onN3dsSystemFilesSelected(List<Uri> uris);
    abstract File n3dsSystemFilesDirectory();
    abstract void loadN3dsRom(RomEntry rom, File file) throws IOException;
    abstract void prepareN3dsVulkanSurfaceRebind();
    abstract void logRpgMakerTiming(String label, long startedAtMs);
    abstract void refreshRpgMakerRgssFrame() throws IOException;
    abstract void loadPs1Rom(RomEntry rom, File file) throws IOException;
    abstract void requestPs1DiscImport();
    abstract void onPs1DiscFilesSelected(List<Uri> uris);
    abstract void loadMasterSystemRom(RomEntry rom, File file) throws IOException;
    abstract void loadGameGearRom(RomEntry rom, File file) throws IOException;
    abstract void loadMegaDriveRom(RomEntry rom, File file) throws IOException;
    abstract void loadChip8Rom(RomEntry rom, File file) throws IOException;
    abstract void loadNesRom(RomEntry rom, File file) throws IOException;
    abstract void loadNeoGeoPocketRom(RomEntry rom, File file) throws IOException;
    /**
     * Unlike deleteDirectoryQuietly and deleteFileQuietly further down, this declares IOException,
     * so a failed delete can reach the caller.
     */
    abstract void deleteRecursively(File file) throws IOException;
    abstract void restoreLastOpenedMarker();

    abstract void startDriveTransferQueue();

    abstract void refreshCurrentSectionAfterFavoriteChange();

    abstract void handleNelkanoSyncFailure(Exception e, boolean refreshingSection);

    /**
     * Fills the caller-supplied map from a JSON array instead of returning a new map.
     */
    abstract void collectActivityItemTimes(JSONArray devices, Map<String, Long> out);

    abstract void saveActiveState();
    abstract void resetAndroidGamepadMap();
    abstract void clearRpgMakerRgssBitmapCache();

    abstract void playRpgMakerRgssOneShot(String name, RgssAudioFileSummary audio);
    abstract void stopRpgMakerRgssAudio();
    abstract void pauseRpgMakerRgssForLifecycle();
    abstract void resumeRpgMakerRgssAfterLifecyclePause();

    /**
     * The default body is empty, so a call here has no effect unless a subclass overrides it.
     */
    void clearRpgMakerStartupStatus() {}

    /**
     * By default this forwards to showStatus, the same target as showRpgMakerStartupError.
     * Overriding only showStatus therefore changes both hooks.
     */
    void showRpgMakerStartupStatus(String status) {
        showStatus(status);
    }

    /**
     * Errors reach the same showStatus call as ordinary status text unless this method is
     * overridden.
     */
    void showRpgMakerStartupError(String message) {
        showStatus(message);
    }

    abstract boolean isDedicatedRpgMakerProcess();

    abstract void configureRpgMakerWebView(WebView webView);
    abstract void applyVolume();
    abstract void applyRpgMakerRgssPlayerVolume(MediaPlayer player, float rgssVolume);

    abstract void warmUpRpgMakerWebView();
    abstract void refreshHomeStatsRow();
    abstract void updateFps();

    abstract void toggleRunning();

    abstract void backupExistingSyncFile(RomEntry entry, File target) throws IOException;

    /**
     * A second runDriveTask overload without the showProgress flag is declared further down. Both
     * are abstract, so a subclass must implement each.
     */
    abstract void runDriveTask(String name, DriveRunnable task, boolean showProgress);

    /**
     * This and writeSyncStateBytes declare the broad Exception type, so callers must handle any
     * checked exception, not just IOException.
     */
    abstract void writeSyncStateFile(RomEntry entry, String fileName, File source) throws Exception;

    abstract void writeSyncStateBytes(RomEntry entry, String fileName, byte[] bytes) throws Exception;

    /**
     * Declares IOException even though it only returns a File. Resolving the file can therefore
     * fail, and callers must handle that.
     */
    abstract File cartridgeBackupFile(RomEntry entry) throws IOException;

    abstract void setDriveProgressMessage(String message);

    abstract void setDriveProgressVisible(String progressText, boolean visible);

    abstract void repaintDriveProgress();

    abstract void copyStream(InputStream input, OutputStream output) throws IOException;

    abstract void refreshRemoteDriveCatalog(boolean silent);

    abstract void migrateLegacyDirectoryFiles(File oldDir, File newDir);

    abstract void migrateLegacyFile(File oldFile, File newFile) throws IOException;

    /**
     * The fully qualified android.view.View here is the same type as the imported View used by the
     * other declarations.
     */
    abstract android.view.View transferProgressView(DriveTransfer transfer);

    abstract void applySavesSystemFilter(RomType type);

    abstract void applySavesGameFilter(RomEntry entry);

    abstract void showNelkanoAuthDialog(boolean registerMode, Runnable onAuthenticated, Runnable onDismiss);

    abstract void renderStartupLogin(Dialog dialog, LinearLayout body, boolean registerMode, Runnable onAuthenticated, Runnable dismiss);

    abstract void renderStartupRegister(Dialog dialog, LinearLayout body, boolean loginMode, Runnable onAuthenticated, Runnable dismiss);

    abstract void renderNelkanoAuthBrand(LinearLayout parent, String subtitleText);

    abstract void addLocalActivityAliases(Map<String, Long> aliases);

    /**
     * showThemedActionDialog passes 16 after the message and 10 between buttons. Judging by the
     * parameter name, the value is in dp.
     */
    abstract void addVerticalGap(LinearLayout parent, int gapDp);

    /**
     * Takes the whole axis mask, a single bit and that bit's name. The output is appended to the
     * caller's builder rather than returned.
     */
    abstract void appendAxisName(StringBuilder out, int axisMask, int axisBit, String name);

    /**
     * Declared next to an Unchecked variant with the same parameters. Both are abstract and must
     * be implemented separately.
     */
    abstract void applyExternalGamepadButton(int button, boolean pressed);

    abstract void applyExternalGamepadButtonUnchecked(int button, boolean pressed);

    abstract void applyNelkanoActivityStats(JSONObject stats);

    abstract void applyRpgMakerRgssAudioCommands();

    abstract void applyRpgMakerRgssMovieCommands();

    abstract void applySystemBarColors();

    abstract void beginDriveProgress(String message);

    abstract void clearLocalAccountMetadata();

    abstract void connectGoogleDrive();

    abstract void copyChip8Frame(int[] frame);

    abstract void copyLocalFileToSync(File source, String folder, String fileName) throws Exception;

    abstract void cycleLibraryPresentation();

    abstract void cycleSavesPresentation();

    abstract void deleteDirectoryQuietly(File directory);

    abstract void deleteFileQuietly(File file);

    abstract void deleteGoogleDriveCloudData();

    abstract void deleteLibraryEntries(List<RomEntry> entries);

    abstract void deleteLibraryEntry(RomEntry entry);

    abstract void deleteOneFromGoogleDrive(RomEntry entry, boolean silent);

    abstract void deleteSaveState(SaveStateInfo save);

    abstract void dispatchRpgMakerKey(int keyCode, boolean pressed);

    abstract void divider(LinearLayout parent);

    abstract void downloadFromGoogleDrive();

    abstract void downloadOneFromGoogleDrive(RemoteDriveEntry entry);

    abstract void downloadOneWorker(RemoteDriveEntry entry, DriveTransfer transfer) throws Exception;

    abstract void drainRpgMakerRgssScriptTrace();

    abstract void elevateIfLight(View view, int elevationDp);

    abstract void endDriveProgress();

    abstract void enqueueActivityEvent(RomEntry entry, long startedAtMs, long endedAtMs, long playedMs);

    abstract void enqueueDriveTransfer(DriveTransfer transfer);

    abstract void enterNelkanoGuestMode();

    abstract void expireNelkanoSessionFromStreaming();

    abstract void exportSyncFolder();

    abstract View findTaggedView(int id, String tag);

    abstract View findTaggedView(View root, int id, String tag);

    abstract void handleUiAxisMask(int axisMask);

    abstract void hideSystemUi();

    abstract void importRpgMakerZipFromUri(String name, Uri uri);

    abstract void importSyncFolder();

    /**
     * Returns Android's WebResourceResponse, the type a WebView uses to answer an intercepted
     * resource request.
     */
    abstract WebResourceResponse interceptRpgMakerResource(Uri uri);

    abstract void launchRom(RomEntry rom, File file);

    abstract void loadActiveState(File stateFile);

    abstract void loadAndroidGamepadMap();

    abstract void loadAndroidGamepadProfile();

    abstract void loadLibrary();

    abstract void loadThemeMode();

    /**
     * The four-argument overload below adds an onSuccess callback. Both must be implemented.
     */
    abstract void loginNelkanoAccount(String server, String username, String password);

    abstract void loginNelkanoAccount(String server, String username, String password, Runnable onSuccess);

    abstract void logoutGoogleDrive();

    abstract void logoutNelkanoAccount();

    abstract void maybeApplyRpgMakerWebStateRestore(WebView webView);

    abstract void maybeAutoSave(ActiveSystem system);

    abstract void maybeRunRpgMakerAutoLoad(WebView webView);

    abstract File ndsSaveFile(RomEntry rom) throws IOException;

    /**
     * Receives the androidx ActivityResult, which carries a result code and an optional data
     * Intent.
     */
    abstract void onGoogleDriveAuthResolution(ActivityResult result);

    abstract void onSyncFolderSelected(Uri uri);

    abstract void pressExternalGamepadButton(int button, long durationMs);

    abstract void rebuildCurrentPageAfterTheme();

    abstract void registerNelkanoAccount(String apiBase, String name, String email, String password, String confirm, boolean acceptedTerms, Runnable onSuccess);

    abstract void releaseExternalGamepadButton(int button, long delayMs);

    abstract void requestGoogleDriveToken(Runnable onToken);

    abstract void resetExternalGamepadState();

    abstract void resetUiGamepadState();

    abstract void restartAudioAfterWriteFailure();

    abstract void restoreCurrentFrame();

    /**
     * The overload without showProgress. It is declared separately from the three-argument form
     * above, so each needs its own implementation.
     */
    abstract void runDriveTask(String name, DriveRunnable task);

    abstract void runEmulation(long frameStartNs);

    abstract void saveActiveStateToSlot(int slot, boolean automatic);

    abstract void saveActivityEvents(List<ActivityEvent> events);

    abstract void saveAndDestroyGbaLocked();

    abstract void saveAndroidGamepadMap();

    abstract void saveAndroidGamepadProfile();

    /**
     * This and the other save-if-needed methods for the Master System and Neo Geo Pocket declare
     * IOException, so a failed save write reaches the caller.
     */
    abstract void saveGameGearRamIfNeeded(RomEntry rom) throws IOException;

    abstract void saveGoogleDrivePreferences();

    abstract void saveLibrary();

    abstract void saveMasterSystemRamIfNeeded(RomEntry rom) throws IOException;

    abstract void saveNelkanoAccountPreferences();

    abstract void saveNeoGeoPocketRamIfNeeded(RomEntry rom) throws IOException;

    abstract void saveRpgMakerWebStateToSlot(RomEntry rom, int slot, boolean automatic);

    abstract void saveSyncPreferences();

    abstract void scheduleRpgMakerWebStateRestore(WebView webView, File stateFile);

    abstract void setChip8KeyPressed(int key, boolean pressed);

    abstract void setNelkanoGuestMode(boolean guest);

    abstract void setPs1ButtonPressed(int button, boolean pressed);

    abstract void showGbaCableLinkDialog();

    abstract void showNelkanoLoginDialog();

    abstract void showNelkanoOnlineDialog();

    abstract void showNelkanoStartupScreen();

    abstract void showSaveGameSelector();

    /**
     * Both RPG Maker startup defaults above route here, making this the single place where their
     * default text is shown.
     */
    abstract void showStatus(String message);

    abstract void sleepMillis(long millis);

    abstract void startAudio();

    abstract void startLoop(ActiveSystem system);

    abstract View statCard(String value, String label);

    abstract View statCard(String value, String label, boolean keyboardFocusable);

    abstract void stopAudio();

    abstract void stopGbaCableLink();

    abstract void stopLoop();

    abstract void stopNelkanoOnline();

    abstract void stopRpgMakerWebView();

    abstract void syncNelkanoActivity(boolean silent);

    abstract void syncRpgMakerRgssSnapshot();

    abstract void tickPlayTime();

    abstract View transferIconButton(String glyph, View.OnClickListener listener);

    abstract void trimCompletedDriveTransfersLocked();

    abstract void updateChip8Tone(boolean playing);

    abstract void updateGamepadMasks(int buttonMask, int axisMask);

    /**
     * There are three updateGamepadTestValue overloads: this one for a KeyEvent with its key code
     * and pressed flag, one for a MotionEvent with an axis mask, and one taking a ready-made
     * string.
     */
    abstract void updateGamepadTestValue(KeyEvent event, int keyCode, boolean pressed);

    abstract void updateGamepadTestValue(MotionEvent event, int axisMask);

    abstract void updateGamepadTestValue(String value);

    /**
     * Targets an existing file by its id. The uploadGoogleDriveFile overloads instead take a
     * folder id and a file name.
     */
    abstract void uploadExistingGoogleDriveFile(String fileId, InputStream input) throws Exception;

    /**
     * There are three overloads, taking the content as a File, an InputStream or a byte array. All
     * declare Exception.
     */
    abstract void uploadGoogleDriveFile(String folderId, String fileName, File source) throws Exception;

    abstract void uploadGoogleDriveFile(String folderId, String fileName, InputStream input) throws Exception;

    abstract void uploadGoogleDriveFile(String folderId, String fileName, byte[] bytes) throws Exception;

    abstract void uploadOneSaveOnlyToGoogleDrive(RomEntry entry);

    abstract void uploadOneToGoogleDrive(RomEntry entry);

    abstract void uploadOneWorker(RomEntry entry, DriveTransfer transfer) throws Exception;

    abstract void uploadToGoogleDrive();

    abstract void writeAudio(byte[] bytes);

    /**
     * The sample count is passed separately from the array, so the implementation receives both
     * the buffer and how many entries the caller supplies.
     */
    abstract void writeAudioPcm16(short[] samples, int count);

    abstract void writeRpgMakerRgssScreenshot(File target);

    abstract void writeRpgMakerWebScreenshot(WebView webView, File target);

    abstract void writeRpgMakerWebScreenshotFallback(WebView webView, File target);

    abstract void writeSaveScreenshotLocked(RomEntry rom, File target) throws IOException;

    /**
     * Declares Exception like the other sync writers, so callers must handle any checked failure.
     */
    abstract void writeSyncText(String folder, String fileName, String text) throws Exception;
}
