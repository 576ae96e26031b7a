/*
 * Declares, as package-private abstract methods, the operations that a concrete activity subclass
 * must implement, so other classes in this package can call them through one typed instance. The
 * only behavior defined here is the pair of isNesFamily checks, which compare an enum value
 * against two constants. Nothing here stores state or enforces an order of calls. Many
 * declarations carry checked exceptions (IOException, Exception, InterruptedException). Those
 * clauses fix what every caller must catch or rethrow, whatever an implementation actually throws.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.pelririo.nelkanoandroid.streaming.StreamingSessionState;
import com.pelririo.nelkanoandroid.streaming.StreamingSignalingClient;

import core.gameboy.shared.joypad.Button;
import core.nes.input.JoypadButton;
import core.rpgmaker.RpgMakerVersion;
import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.input.CommonButton;
import shared.input.UiAction;

/**
 * The class is abstract and every method without a body is abstract, so a concrete subclass must
 * override all of them. Adding a new abstract declaration here stops each concrete subclass from
 * compiling until it supplies an override. All members have default access, so only classes in
 * com.pelririo.nelkanoandroid can reach them. An override may widen that access to protected or
 * public, but it may not narrow it.
 */
abstract class MainActivityContractBase extends ComponentActivity {
  /**
   * Both dp and dpFromPx take and return int, so an implementation must round or truncate any
   * fractional result before returning. Callers only ever receive whole numbers.
   */
  abstract int dp(int value);
  abstract int dpFromPx(int px);
  abstract FrameLayout artFrame(int index);
  /**
   * readAll is overloaded on InputStream here and on Uri further down, so a call with a bare null
   * literal does not compile because it matches both. A typed null variable selects the overload
   * of its declared type. Both versions declare IOException, which callers must catch or rethrow.
   */
  abstract byte[] readAll(InputStream in) throws IOException;
  /**
   * The two copyRom overloads differ only in the second parameter, Uri or byte[], so copyRom(name,
   * null) is ambiguous and will not compile. Both return a File and force callers to handle
   * IOException.
   */
  abstract File copyRom(String displayName, Uri uri) throws IOException;
  abstract File copyRom(String displayName, byte[] bytes) throws IOException;
  /**
   * Unlike the copy methods around it, uniqueRomFile declares no checked exception, so an
   * implementation can fail only with an unchecked one and callers need no try block.
   */
  abstract File uniqueRomFile(String displayName);
  abstract File copyRemoteRom(RemoteDriveEntry entry, byte[] bytes) throws IOException;
  abstract TextView titleText(String value);
  abstract TextView sectionTitle(String value);
  /**
   * Returns true only for the two constants NES and FAMICOM; for example, RomType.FAMICOM gives
   * true and every other constant gives false. Enum constants are single instances, so == compares
   * them correctly, and a null argument yields false instead of throwing.
   */
  boolean isNesFamily(RomType type) {
    return type == RomType.NES || type == RomType.FAMICOM;
  }
  /**
   * Mirrors the RomType check for ActiveSystem, but the two overloads keep separate constant
   * lists, so admitting another NES-like constant means editing both. A call with a literal null
   * does not compile because both overloads apply.
   */
  boolean isNesFamily(ActiveSystem system) {
    return system == ActiveSystem.NES || system == ActiveSystem.FAMICOM;
  }
  abstract TextView text(String value, int color, float sp, Typeface typeface);
  abstract TextView pillButton(String value);
  /**
   * The two filterPill overloads differ only by a trailing RomType. A two-argument call always
   * binds to this one, so the RomType-aware version is reached only when a third argument is
   * passed.
   */
  abstract TextView filterPill(String value, boolean selected);
  abstract TextView filterPill(String value, boolean selected, RomType systemFilterType);
  abstract TextView controlButton(String value);
  abstract TextView iconButton(String value, View.OnClickListener listener);
  abstract TextView authLink(String value, View.OnClickListener listener);
  abstract TextView authLabel(String value);
  abstract TextView pillAction(String value, View.OnClickListener listener);
  /**
   * The textViewForTag overloads take their String and int in different positions: (key, tag) here
   * and (view, tag, key) next. Argument order must follow the chosen overload. The leading View
   * parameter is what tells them apart at compile time.
   */
  abstract TextView textViewForTag(String key, int tag);
  abstract TextView textViewForTag(View user, int tag, String key);
  abstract TextView authActionLink(String value, int color, View.OnClickListener listener);
  abstract EditText authInput(String hint, boolean password);
  abstract int authDp(int value);
  abstract int authSpace(int value);
  abstract LinearLayout horizontal();
  abstract LinearLayout vertical();
  abstract LinearLayout.LayoutParams circleParams();
  abstract LinearLayout.LayoutParams headerActionParams();
  abstract LinearLayout.LayoutParams wideHeaderActionParams(int width);
  abstract LinearLayout.LayoutParams carouselCardParams();
  abstract View favoriteButton(RomEntry entry);
  abstract View deleteButton(View.OnClickListener listener);
  abstract FrameLayout.LayoutParams favoriteButtonParams();
  abstract FrameLayout.LayoutParams deleteButtonParams();
  abstract FrameLayout.LayoutParams bottomCenterParams(int width, int height);
  abstract FrameLayout.LayoutParams bottomLeftParams(int width, int height);
  abstract FrameLayout.LayoutParams bottomRightParams(int width, int height);
  /**
   * controlIconDrawable and iconTokenDrawable return a boxed Integer rather than int, which lets
   * an implementation return null. Assigning the result to an int unboxes it and throws
   * NullPointerException on null, so callers must check first.
   */
  abstract Integer controlIconDrawable(String role);
  abstract Integer iconTokenDrawable(String icon);
  /**
   * iconImage takes a primitive int, so a nullable Integer from the two lookups above has to be
   * checked before it is passed here.
   */
  abstract ImageView iconImage(int drawableRes, int sizePx);
  abstract TextView fpsText(String value);
  abstract StateListDrawable glassControlBackground();
  abstract GradientDrawable glassControlDrawable(int fillAlpha, int strokeAlpha);
  abstract byte[] readFile(File file) throws IOException;
  abstract boolean looksLikeRpgMakerRgssZip(File file);
  abstract File prepareRpgMakerRuntime(String displayName, Uri uri) throws IOException;
  abstract File prepareRpgMakerRuntime(RomEntry entry, File source) throws IOException;
  abstract RpgMakerAndroidInfo inspectRpgMakerRuntime(File dir) throws IOException;
  /**
   * Each of the three RGSS player methods returns a MediaPlayer, including the two that also take
   * a player in. Java passes the reference by value, so an implementation cannot reassign the
   * caller's variable. The returned reference is the only way a replacement player reaches the
   * caller.
   */
  abstract MediaPlayer createRpgMakerRgssPlayer(String runtimePath,
                                               RgssAudioFileSummary file);
  abstract MediaPlayer playRpgMakerRgssLoop(MediaPlayer player, String runtimePath,
                                           RgssAudioFileSummary file);
  abstract MediaPlayer releaseRpgMakerRgssPlayer(MediaPlayer player);
  /**
   * Neither directory search declares IOException, so file-system errors inside an implementation
   * can reach the caller only as unchecked exceptions or through the returned File.
   */
  abstract File findFirstFile(File root, String extension, int depth);
  abstract File findRpgMakerRgssRoot(File dir, int depth);
  abstract String extensionOf(String name);
  abstract String stripExtension(String name);
  abstract String sanitizeName(String name);
  abstract byte[] readAll(Uri uri) throws IOException;
  /**
   * The broad Exception clause forces every caller to catch Exception or declare it. That single
   * catch also covers IOException and any other checked exception from the download.
   */
  abstract byte[] downloadGoogleDrivePath(String folder, String path) throws Exception;
  abstract File selectedSaveSlotImageStoreFile(RomEntry entry);
  abstract int chip8CompactKeyForGamepad(int keyCode);
  abstract String readFully(InputStream in) throws IOException;
  abstract boolean handleGamepadMotionEvent(MotionEvent event);
  abstract boolean isNelkanoAuthFailure(String message);
  abstract boolean isJoystickEvent(MotionEvent event);
    abstract boolean adjustFocusedSeekBar(int direction);

  abstract boolean handleUiGamepadButton(int button);
  abstract boolean isCoreGamepadButton(int button);
  abstract int mappedAxisMaskForGamepad(MotionEvent event);
  abstract int axisMaskForGamepad(MotionEvent event);
  abstract String strongestAxisToken(MotionEvent event);
  abstract int buttonForCurrentGamepad(KeyEvent event);
  abstract List<RomType> librarySystemFilterOptions();
  abstract String systemLabel(RomEntry entry);
  abstract String libraryCountMessage(int visibleCount);
  abstract String libraryViewModeLabel();
  abstract String libraryViewModeIcon();
  abstract View librarySystemFilterSpinner();

  abstract List<SaveStateInfo> filteredSaveStates();
  abstract List<SaveStateInfo> allSaveStates();
  /**
   * systemLabel is overloaded on RomEntry and RemoteDriveEntry, so a bare null argument is
   * ambiguous and will not compile.
   */
  abstract String systemLabel(RemoteDriveEntry entry);
  abstract File libraryFile();
  abstract byte[] readSyncFile(String fileName) throws Exception;
  abstract List<RomEntry> favoriteEntries();
  abstract List<RomEntry> recentPlayedEntries(int limit);
  /**
   * On Android, org.json's JSONException is a checked exception, and the broad Exception clause
   * here covers it along with I/O failures.
   */
  abstract List<RemoteDriveEntry> parseRemoteDriveManifest(String json) throws Exception;
  abstract RomEntry importRemoteRom(RemoteDriveEntry entry, byte[] bytes) throws IOException;
  abstract byte[] googleDriveBytes(String fileId) throws Exception;
  abstract String googleDriveRequest(String method, String url, String contentType, byte[] body)
      throws Exception;
  abstract LinearLayout playedMetaRow(String value);
  /**
   * Adds a text color to the one-argument playedMetaRow. The two overloads differ only in that
   * int.
   */
  abstract LinearLayout playedMetaRow(String value, int color);

  abstract boolean acceptsExternalGamepad();
  abstract long accountPlayMillis(RomEntry entry);
  abstract View actionTile(int icon, String label, View.OnClickListener listener);
  abstract String activityItemId(RomEntry entry);
  abstract List<ActivityItemSnapshot> activityItemSnapshots();
  /**
   * addProfileName returns a JSONArray but declares no checked exception. Any JSONException raised
   * while building the array must therefore be handled inside the implementation.
   */
  abstract JSONArray addProfileName(String name);
  abstract String androidDeviceId();
  abstract String androidGamepadTokenLabel(String token);
  abstract int artSeed(RomEntry entry);
  abstract TextView authActionLinkWhite(String value, View.OnClickListener listener);
  abstract float authScaleForDialog();
  abstract View autoSaveIndicatorView();
  abstract List<Integer> availableSaveStateSlots(RomEntry entry);
  abstract String axisName(int axis);
  abstract float axisValue(MotionEvent event, int axis);
  abstract List<ActivityEvent> baselineActivityEvents();
  abstract void beginAccountPlayMillisRenderCache();
  abstract View bestCandidateInSameFocusGroup(View focused, int direction);
  abstract View bestDirectionalCandidate(View focused, List<View> candidates, int direction);
  abstract View buildDriveProgressOverlay();
  abstract String buttonName(int button);
  abstract LinearLayout.LayoutParams chip8CircleParams(boolean compact);
  abstract int chip8CompactKeyForRole(String role);
  abstract String chip8RomKey();
  abstract boolean chip8UsesCompactOverlay();
  abstract List<String> collectionsCatalogSnapshot();
  abstract JSONArray collectionsJsonArray(Collection<String> collections);
  abstract String collectionsValue(List<String> collections);
  abstract CommonButton commonButtonForIndex(int index);
  abstract int computedLibraryCardWidthPx();
  abstract int computedLibraryGridColumns();
  abstract int computedSavesCardWidthPx();
  abstract int computedSavesGridColumns();
  /**
   * Declares InterruptedException, so callers must handle interruption. Catching it without
   * calling Thread.currentThread().interrupt() hides the interrupt from code further up the stack.
   * The two long timestamps come remote first, then local; swapping them still compiles because
   * both are long.
   */
  abstract boolean confirmUploadOlderLocal(String name, long remoteLastPlayed, long localLastPlayed)
      throws InterruptedException;
  abstract boolean containsIgnoreCase(Collection<String> values, String value);
  abstract File copySelectedSlotImageToStore(RomEntry entry, File source);
  abstract int countNonBlack(int[] pixels, int limit);
  abstract Uri createOrReplaceSyncFile(String fileName, String mimeType) throws Exception;
  abstract StreamingSignalingClient createStreamingSignalingClient();
  abstract String decodeJavascriptString(String value) throws Exception;
  abstract boolean deleteEntrySavedArtworkFile(RomEntry entry);
  abstract String describeDriveError(Throwable error);
  abstract String describeException(Exception error);
  abstract RomType detectRomType(String displayName, byte[] bytes);
  abstract String displayName(Uri uri);
  abstract FrameLayout.LayoutParams downloadButtonParams();
  abstract boolean downloadGoogleDrivePathToFile(String folder, String path, File target)
      throws Exception;
  abstract File driveLogFile();
  abstract String driveStateLocalName(String remoteName, int slot, RomEntry entry);
  abstract DriveTransfer driveTransferFor(DriveTransferKind kind, String key);
  abstract void endAccountPlayMillisRenderCache();
  abstract String ensureGoogleDriveFolder(String name, String parentId) throws Exception;
  abstract String ensureGoogleDrivePath(String folder, String path) throws Exception;
  abstract Uri ensureSyncDir(Uri parent, String name) throws Exception;
  abstract Uri ensureSyncParent(String fileName) throws Exception;
  abstract List<RomEntry> entriesWithSaveStates();
  /**
   * A two-argument call leaves the includeRom choice to the implementation. The three-argument
   * overload below is the only way to set includeRom explicitly. exportSyncEntry follows the same
   * pattern.
   */
  abstract JSONObject exportGoogleDriveEntry(String folder, RomEntry entry) throws Exception;
  abstract JSONObject exportGoogleDriveEntry(String folder, RomEntry entry, boolean includeRom)
      throws Exception;
  abstract JSONObject exportSyncEntry(RomEntry entry) throws Exception;
  abstract JSONObject exportSyncEntry(RomEntry entry, boolean includeRom) throws Exception;
  abstract String exportSyncSave(RomEntry entry, String stem) throws Exception;
  abstract JSONArray exportSyncStates(RomEntry entry, String stem) throws Exception;
  abstract JSONObject fetchNelkanoActivity() throws Exception;
  abstract List<RomEntry> filteredLibrary();
  abstract List<RemoteDriveEntry> filteredRemoteLibrary();
  abstract String findGoogleDriveChild(String parentId, String name, String mimeType)
      throws Exception;
  abstract JSONObject findGoogleDriveChildInfo(String parentId, String name, String mimeType)
      throws Exception;
  abstract RomEntry findLocalByIdentity(String identity);
  abstract Uri findSyncChild(Uri parent, String name);
  abstract Uri findSyncFile(String fileName) throws Exception;
  abstract TextView firstTextViewDescendant(View view);
  abstract boolean focusFirstFocusable(View root);
  abstract boolean focusNearestBottomNavItem(int direction);
  abstract String formatDuration(long millis);
  /**
   * Button here is the imported joypad type from core.gameboy.shared.joypad, not
   * android.widget.Button. Importing the widget class as well would clash and force fully
   * qualified names.
   */
  abstract Button gameBoyButtonForGamepad(int button);
  abstract FrameLayout gameEntryArtFrame(RomEntry entry, int index);
  /**
   * The per-system save-file methods declare IOException, so each caller must catch or rethrow it
   * before using the returned File.
   */
  abstract File gameGearSaveFile(RomEntry entry) throws IOException;
  abstract int gamepadButtonForKeyCode(int keyCode);
  abstract String gamepadStatusLabel();
  abstract File gbaBiosFile();
  abstract File gbaSaveFile(RomEntry entry) throws IOException;
  abstract long googleDrivePathSize(String folder, String path) throws Exception;
  abstract boolean handleGamepadKeyEvent(KeyEvent event);
  abstract boolean handleUiAction(UiAction action);
  abstract boolean hasGameBoyExtension(String name);
  abstract boolean hasNelkanoAccount();
  abstract boolean hasNelkanoSession();
  abstract boolean hasPersistedSaveImage(RomEntry entry);
  abstract boolean hasRomType(RomType type);
  abstract boolean hasRpgMakerLibraryEntry();
  abstract boolean hasSaveStateType(RomType type);
  abstract FrameLayout imageFrameForFile(File file, int index);
  abstract RomEntry importRemoteRpgMakerArchive(RemoteDriveEntry entry, File archive)
      throws IOException;
  abstract RomEntry importRom(String displayName, byte[] bytes, RomType type) throws IOException;
  /**
   * Unlike importRom above, importRomFromCopiedFile declares no checked exception, so it can be
   * called without a try block. Its size and timestamp arguments are both long, so their order is
   * not checked by the compiler.
   */
  abstract RomEntry importRomFromCopiedFile(String displayName, File file, RomType type,
                                            long sizeBytes, long lastModifiedMillis);
  abstract RomEntry importRpgMakerRuntimeDirectory(String displayName, File dir,
                                                   long lastPlayedAt, long playMillis);
  abstract boolean importSyncSave(JSONObject json, RomEntry entry) throws Exception;
  abstract int importSyncStates(JSONObject json, RomEntry entry) throws Exception;
  abstract int indexOfRemoteEntry(List<RemoteDriveEntry> entries, String key);
  abstract boolean isAutoSaveDriveTransfer(DriveTransfer transfer);
  abstract boolean isBooleanValue(String value);
  abstract boolean isDescendantOf(View view, View ancestor);
  abstract boolean isDescendantOfGrid(View view, View grid);
  abstract boolean isDirectionalButton(int button);
  abstract boolean isGameBoyColorRom(RomEntry entry);
  abstract boolean isGamepadBackEvent(KeyEvent event);
  abstract boolean isGamepadEvent(KeyEvent event);
  abstract boolean isGamepadFocusable(View view);
  abstract boolean isGamepadNoHover(View view);
  abstract boolean isIntString(String value);
  abstract boolean isNoSpaceException(Throwable error);
  abstract boolean isRpgMakerRgssZipMarker(String name);
  abstract boolean isStateFileForSlot(String fileName, String slotName, RomEntry entry);
  abstract boolean isStreamingCaptureState(StreamingSessionState state);
  abstract TextView label(String value);
  abstract SaveStateInfo latestStateFor(RomEntry entry);
  abstract List<SaveStateInfo> latestStatesFor(RomEntry entry, int limit);
  abstract String legacyAndroidActivityItemId(RomEntry entry);
  abstract int libraryArtHeight();
  abstract int libraryCardGap();
  abstract int libraryCardHeight(boolean compact);
  abstract int libraryCardWidth();
  abstract int libraryContentWidthPx();
  abstract int libraryGridColumns();
  abstract List<ActivityEvent> loadActivityEvents();
  abstract String localDataStem(RomEntry entry);
  abstract List<RomEntry> localFavoriteEntries();
  abstract List<RomEntry> localRecentPlayedEntries(int limit);
  abstract boolean looksLikeChip8Rom(String displayName, byte[] bytes);
  abstract boolean looksLikeGameBoyRom(byte[] bytes);
  abstract boolean looksLikeNesRom(byte[] bytes);
  abstract boolean looksLikeRpgMakerMvMzZip(File file);
  /**
   * The MV/MZ and RGSS zip checks each exist in a File form and a name-plus-bytes form. None of
   * them declares IOException, so read failures cannot reach callers as checked exceptions.
   */
  abstract boolean looksLikeRpgMakerMvMzZip(String displayName, byte[] bytes);
  abstract boolean looksLikeRpgMakerRgssZip(String displayName, byte[] bytes);
  abstract String mappingIcon(int index);
  abstract String mappingSubtitle(int index);
  abstract String mappingTitle(int index);
  abstract String mappingValue(int index);
  abstract File masterSystemSaveFile(RomEntry entry) throws IOException;
  abstract File megaDriveSaveFile(RomEntry entry) throws IOException;
  abstract void mergeCollectionsCatalog(Collection<String> collections);
  abstract JSONObject mergeDriveEntry(JSONObject json, RemoteDriveEntry entry, boolean replace)
      throws Exception;
  abstract TextView modalButton(String value);
  abstract TextView mutedText(String value);
  abstract boolean needsDriveTokenRefresh(String message);
  abstract String nelkanoAccountStatus();
  abstract File neoGeoPocketSaveFile(RomEntry entry) throws IOException;
  abstract JoypadButton nesJoypadButtonForGamepad(int button);
  abstract File nesSaveFile(RomEntry entry) throws IOException;
  abstract int[] nextRenderBuffer();
  abstract String normalizeCollectionName(String name);
  abstract String normalizeNelkanoApiBase(String value);
  /**
   * Returns a raw HttpURLConnection. Under the standard API, whoever holds it is responsible for
   * reading or closing its streams, or calling disconnect, before the connection is released;
   * nothing in this class does that.
   */
  abstract HttpURLConnection openGoogleDrive(String method, String url, String contentType)
      throws Exception;
  abstract List<String> parseCollectionsValue(String value);
  abstract int parseIntOrNegative(String value);
  abstract RomType parseRomType(String value);
  abstract JSONObject postNelkanoActivitySync(List<ActivityEvent> events) throws Exception;
  abstract JSONObject postNelkanoStreamingJson(String path, JSONObject body) throws Exception;
  abstract String readDriveLog();
  abstract List<RemoteDriveEntry> readRemoteDriveEntries(String folder) throws Exception;
  abstract String relativeTime(long millis);
  abstract JSONObject remoteToJson(RemoteDriveEntry entry) throws Exception;
  abstract int[] renderRpgMakerRgssXpFrame() throws IOException;
  abstract File rgssAudioFile(File root, String folder, String name);
  abstract String rgssDataExtension(RpgMakerVersion version);
  abstract File rgssSystemFile(File root, RpgMakerVersion version);
  abstract String romIdentity(RomEntry entry) throws Exception;
  abstract Uri rootSyncDocument();
  abstract boolean routesToUi(int button);
  abstract int rpgMakerInternalSavefileId(int slot);
  abstract int rpgMakerKeyForGamepad(int button);
  abstract int rpgMakerRgssInputCode(int button);
  abstract List<Charset> rpgMakerZipCharsets();
  abstract Charset rpgMakerZipExtractionCharset();
  abstract String safeDriveFileName(String name);
  abstract String safeRomIdentity(RomEntry entry);
  abstract boolean sameRom(RomEntry first, RomEntry second);
  abstract String sanitizeNelkanoToken(String token);
  abstract FrameLayout saveArtFrame(SaveStateInfo state, int seed);
  abstract int saveArtHeight();
  abstract int saveCardHeight();
  abstract int saveCardWidth();
  abstract void saveCollectionsCatalog();
  abstract int saveCountForActivity(RomEntry entry);
  abstract File saveFileForSync(RomEntry entry) throws IOException;
  abstract TextView saveGameSelector(String value);
  abstract String saveMetaText(SaveStateInfo state);
  abstract TextView saveSelectorRow(String value, boolean selected, View.OnClickListener listener);
  abstract int saveSlotForStateFile(RomEntry entry, File file);
  /**
   * slots is a raw List, so its element type is not checked at compile time. Callers and the
   * implementation have to agree on what the list holds.
   */
  abstract FrameLayout saveSlotImageButton(RomEntry entry, ImageView preview, List slots);
  abstract String saveSlotLabel(SaveStateInfo state);
  abstract File saveSlotScreenshot(RomEntry entry, int slot);
  abstract JSONArray savedProfileNames();
  abstract int savesCardGap();
  abstract int savesGridColumns();
  abstract List<RomType> savesSystemFilterOptions();
  abstract View savesSystemFilterSpinner();
  abstract String savesViewModeIcon();
  abstract File selectedSaveSlotImage(RomEntry entry);
  abstract File selectedSaveSlotImageCached(RomEntry entry);
  abstract int selectedSaveStateSlotForEntry(RomEntry entry);
  abstract TextView selector(String value);
  abstract TextView selector(String value, boolean selected);
  /**
   * sha256 forces callers to handle Exception, while sha256File declares none. Only sha256File can
   * be called where checked exceptions are not allowed, such as inside a Runnable or lambda.
   */
  abstract String sha256(File file) throws Exception;
  abstract String sha256File(File file);
  abstract String sha256Text(String value);
  abstract boolean shouldShowStartupLoginScreen();
  abstract boolean shouldShowStartupNelkanoLogin();
  abstract boolean shouldSubmitStreamingFallbackFrame(long nowNanos);
  abstract SaveStateInfo slotStateFor(RomEntry entry, int slot);
  abstract String slotStateName(int slot);
  abstract File stateDirFor(RomEntry entry);
  /**
   * stateExtension is overloaded on RomEntry and RomType, so a bare null argument is ambiguous and
   * will not compile.
   */
  abstract String stateExtension(RomEntry entry);
  abstract String stateExtension(RomType type);
  abstract List<String> stateExtensions(RomEntry entry);
  abstract String streamingLongLabel(StreamingSessionState state);
  abstract String streamingShortLabel(StreamingSessionState state);
  abstract String streamingSignalingLabel();
  abstract TextView styleSpinnerItemText(View view, String value, boolean selected);
  abstract boolean supportsSaveStates(RomEntry entry);
  abstract String syncStatusLabel();
  abstract long targetDisplayFrameNanos();
  /**
   * Both the List parameter and the ArrayAdapter result are raw types, so element types go
   * unchecked. Using the adapter with a typed list produces unchecked warnings instead of compile
   * errors.
   */
  abstract ArrayAdapter themedSystemFilterAdapter(List options);
  abstract boolean toggleFavoriteEntry(RomEntry entry);
  abstract Dialog topGamepadDialog();
  abstract long totalPlayMillis();
  /**
   * Both parameters are String, so swapping them still compiles; the English text must come first
   * and the Spanish text second.
   */
  abstract String tr(String english, String spanish);
  abstract String trimTrailingSlash(String value);
  abstract FrameLayout.LayoutParams uploadButtonParams();
  abstract String urlEncode(String value) throws Exception;
  abstract boolean usesHttpStreamingSignaling();
  abstract Rect visibleScreenRectFor(View view);
  /**
   * writeSyncSaveBytes and writeSyncSaveFile report their outcome as a boolean and also declare
   * Exception. Callers must both check the result and handle the exception.
   */
  abstract boolean writeSyncSaveBytes(RomEntry entry, byte[] bytes) throws Exception;
  abstract boolean writeSyncSaveFile(RomEntry entry, File file) throws Exception;
}
