/*
 * Holds the state shared by the main activity's emulator, library, streaming, online and settings
 * code, together with the fixed sizes and button numbers that code relies on. Nintendo DS input is
 * queued: under ndsInputLock each change updates an atomic mask and is also appended to a
 * transition queue, while 3DS input goes straight to the native core under coreLock. The frame
 * buffer and its two render buffers only ever grow, and they are always resized together. The
 * library's collection names are normalized, deduplicated ignoring case, kept in memory under
 * libraryLock and stored as a JSON array in the app's files directory. Favorites are recorded
 * twice, as a flag on each entry and as membership in a special collection, and helper methods
 * keep the two in step. A nested WebView client logs page timing for RPG Maker pages, applies
 * state restore and auto-load when a page finishes, and can serve intercepted resources.
 */
package com.pelririo.nelkanoandroid;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import com.pelririo.nelkanoandroid.controls.EmulationControlsModule;
import com.pelririo.nelkanoandroid.online.OnlineOverlayView;
import com.pelririo.nelkanoandroid.pokemon.gen3.PokemonGen3OnlineProfile;
import com.pelririo.nelkanoandroid.streaming.EmulatorStreamingCoordinator;

import core.chip8.Chip8;
import core.gameboy.GameBoy;
import core.gameboy.shared.BaseGameBoy;
import core.mastersystem.GameGear;
import core.mastersystem.MasterSystem;
import core.neogeopocket.NeoGeoPocket;
import core.neogeopocket.shared.BaseNeoGeoPocket;
import core.nes.Nes;
import core.rpgmaker.RpgMakerVersion;
import core.rpgmaker.backends.rgss.runtime.RgssStartedProject;
import core.rpgmaker.backends.rgss.runtime.RgssXpPlayableScene;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.input.CommonButton;

abstract class MainActivityState extends MainActivityContract {
  static final String TAG = "NelkanoAndroid";
  /**
   * Name of the collection that mirrors RomEntry.favorite; every lookup of it compares ignoring
   * case, so a stored "favoritos" still counts.
   */
  static final String FAVORITES_COLLECTION_NAME = "Favoritos";

  static final int GB_WIDTH = 160;
  static final int GB_HEIGHT = 144;
  static final int GB_FRAME_CYCLES = 70224;
  static final int CHIP8_CYCLES_PER_FRAME = 12;
  static final int NES_WIDTH = 256;
  static final int NES_HEIGHT = 240;
  static final int NES_CPU_CYCLES_PER_FRAME = 29_781;
  static final int MASTER_SYSTEM_WIDTH = 256;
  static final int MASTER_SYSTEM_HEIGHT = 192;
  /**
   * 256 × 192 gives 49,152 pixels per Master System frame.
   */
  static final int MASTER_SYSTEM_FRAME_PIXELS = MASTER_SYSTEM_WIDTH * MASTER_SYSTEM_HEIGHT;
  static final int GAME_GEAR_WIDTH = 160;
  static final int GAME_GEAR_HEIGHT = 144;
  static final int GAME_GEAR_FRAME_PIXELS = GAME_GEAR_WIDTH * GAME_GEAR_HEIGHT;

  /**
   * Neo Geo Pocket dimensions are read from the core's base class when this class initializes,
   * rather than written here.
   */
  static final int NEO_GEO_POCKET_WIDTH = BaseNeoGeoPocket.screenWidth();
  static final int NEO_GEO_POCKET_HEIGHT = BaseNeoGeoPocket.screenHeight();
  static final int NEO_GEO_POCKET_FRAME_PIXELS = NEO_GEO_POCKET_WIDTH * NEO_GEO_POCKET_HEIGHT;
  static final int GBA_WIDTH = 240;
  static final int GBA_HEIGHT = 160;
  static final int MEGADRIVE_WIDTH = 320;
  static final int MEGADRIVE_HEIGHT = 224;
  /**
   * Streaming audio is mono at 16,000 samples per second, so one 500 ms chunk holds 8,000 samples
   * per channel.
   */
  static final int STREAMING_HTTP_AUDIO_SAMPLE_RATE = 16_000;
  static final int STREAMING_HTTP_AUDIO_CHANNELS = 1;
  static final int STREAMING_HTTP_AUDIO_CHUNK_MS = 500;
  /**
   * Starting length of frameBuffer and of both render buffers; any larger frame must go through
   * ensureFrameBufferCapacity first.
   */
  static final int INITIAL_FRAME_PIXELS = 71_680;
  static final long DRIVE_AUTH_TIMEOUT_MS = 15_000L;
  static final int NDS_SCREEN_WIDTH = 256;
  static final int NDS_SCREEN_HEIGHT = 192;
  static final int NDS_SCREEN_PIXELS = NDS_SCREEN_WIDTH * NDS_SCREEN_HEIGHT;
  static final int NDS_BOTH_WIDTH = 512;
  /**
   * Both DS screens side by side: 512 × 192 = 98,304 pixels, twice NDS_SCREEN_PIXELS.
   */
  static final int NDS_BOTH_FRAME_PIXELS = NDS_BOTH_WIDTH * NDS_SCREEN_HEIGHT;
  /**
   * The 3DS top screen is 400 × 240 = 96,000 pixels and the bottom is 320 × 240 = 76,800;
   * n3dsTopFrame and n3dsBottomFrame are sized from these values.
   */
  static final int N3DS_SCREEN_HEIGHT = 240;
  static final int N3DS_TOP_WIDTH = 400;
  static final int N3DS_BOTTOM_WIDTH = 320;
  static final String NDS_TOUCH_LOG_TAG = "NelkanoNdsTouch";
  /**
   * Evaluated once, when the class initializes, so a log level changed later in the same process
   * does not switch touch logging on or off.
   */
  static final boolean NDS_TOUCH_LOG = Log.isLoggable(NDS_TOUCH_LOG_TAG, Log.DEBUG);
  // Largest PS1 frame the shared frame buffers are grown to hold.
  static final int PS1_MAX_FRAME_PIXELS = 640 * 480;
  static final int MAX_DRIVE_LOG_LINES = 160;
  static final int MAX_DRIVE_TRANSFER_HISTORY = 32;
  /**
   * GBA button numbers are the shared CommonButton indices, so the GBA mapping and the common
   * input layer use the same numbering.
   */
  static final int GBA_BUTTON_A = CommonButton.A.index;
  static final int GBA_BUTTON_B = CommonButton.B.index;
  static final int GBA_BUTTON_SELECT = CommonButton.SELECT.index;
  static final int GBA_BUTTON_START = CommonButton.START.index;
  static final int GBA_BUTTON_RIGHT = CommonButton.RIGHT.index;
  static final int GBA_BUTTON_LEFT = CommonButton.LEFT.index;
  static final int GBA_BUTTON_UP = CommonButton.UP.index;
  static final int GBA_BUTTON_DOWN = CommonButton.DOWN.index;
  static final int GBA_BUTTON_R = CommonButton.R.index;
  static final int GBA_BUTTON_L = CommonButton.L.index;
  static final long MIN_EXTERNAL_GAMEPAD_PRESS_MS = 120L;
  static final int GAMEPAD_BUTTON_X = 11;
  static final int GAMEPAD_BUTTON_Y = 12;
  static final int GAMEPAD_BUTTON_L2 = 13;
  static final int GAMEPAD_BUTTON_R2 = 14;
  /**
   * The CHIP-8 keypad takes sixteen consecutive gamepad numbers, 16 through 31, matching the BASE
   * + 0 to BASE + 15 entries in MAPPABLE_BUTTONS.
   */
  static final int GAMEPAD_BUTTON_CHIP8_BASE = 16;
  static final int GAMEPAD_BUTTON_CHIP8_LAST = 31;
  static final int GAMEPAD_BUTTON_HOME = CommonButton.HOME.index;
  /**
   * RPG Maker's X and Y reuse the gamepad X and Y numbers, so one mapping serves both.
   */
  static final int RPG_MAKER_BUTTON_X = GAMEPAD_BUTTON_X;
  static final int RPG_MAKER_BUTTON_Y = GAMEPAD_BUTTON_Y;
  /**
   * These belong to the DS button numbering used by queueNdsButton, which accepts 0 through 11.
   * They are not gamepad numbers: 11 means NDS Y here but gamepad X above.
   */
  static final int NDS_BUTTON_X = 10;
  static final int NDS_BUTTON_Y = 11;
  static final String GAMEPAD_FOCUS_TAG = "nelkano-gamepad-focus";
  /**
   * Buttons that can be remapped, in display order: four directions, A/B, L/R, Select/Start, Home,
   * X/Y/L2/R2, then the 16 CHIP-8 keys, 31 entries in all.
   */
  static final int[] MAPPABLE_BUTTONS = new int[]{
      GBA_BUTTON_UP,
      GBA_BUTTON_DOWN,
      GBA_BUTTON_LEFT,
      GBA_BUTTON_RIGHT,
      GBA_BUTTON_A,
      GBA_BUTTON_B,
      GBA_BUTTON_L,
      GBA_BUTTON_R,
      GBA_BUTTON_SELECT,
      GBA_BUTTON_START,
      GAMEPAD_BUTTON_HOME,
      GAMEPAD_BUTTON_X,
      GAMEPAD_BUTTON_Y,
      GAMEPAD_BUTTON_L2,
      GAMEPAD_BUTTON_R2,
      GAMEPAD_BUTTON_CHIP8_BASE,
      GAMEPAD_BUTTON_CHIP8_BASE + 1,
      GAMEPAD_BUTTON_CHIP8_BASE + 2,
      GAMEPAD_BUTTON_CHIP8_BASE + 3,
      GAMEPAD_BUTTON_CHIP8_BASE + 4,
      GAMEPAD_BUTTON_CHIP8_BASE + 5,
      GAMEPAD_BUTTON_CHIP8_BASE + 6,
      GAMEPAD_BUTTON_CHIP8_BASE + 7,
      GAMEPAD_BUTTON_CHIP8_BASE + 8,
      GAMEPAD_BUTTON_CHIP8_BASE + 9,
      GAMEPAD_BUTTON_CHIP8_BASE + 10,
      GAMEPAD_BUTTON_CHIP8_BASE + 11,
      GAMEPAD_BUTTON_CHIP8_BASE + 12,
      GAMEPAD_BUTTON_CHIP8_BASE + 13,
      GAMEPAD_BUTTON_CHIP8_BASE + 14,
      GAMEPAD_BUTTON_CHIP8_BASE + 15
  };

  final LibraryStore libraryStore = new LibraryStore();
  final CommercialProbeDiagnostics commercialProbeDiagnostics = new CommercialProbeDiagnostics(false);

  volatile GameBoyDisplayView display;
  GameBoyDisplayView drawnFpsDisplay;
  Thread emulationThread;
  AudioTrack audioTrack;
  ToneGenerator toneGenerator;
  LinearLayout bottomNav;
  volatile boolean running;
  volatile boolean alive;
  volatile boolean fpsMeterEnabled;

  volatile boolean gbCompatibilityIsolated;
  long gbaHandle;
  /**
   * frameBuffer and both renderBuffers start at the same length, and ensureFrameBufferCapacity
   * replaces all three together, so they always share one capacity.
   */
  int[] frameBuffer = new int[INITIAL_FRAME_PIXELS];
  int[][] renderBuffers = new int[][]{
      new int[INITIAL_FRAME_PIXELS],
      new int[INITIAL_FRAME_PIXELS]
  };
  /**
   * Chooses one of the two render buffers. It is set back to 0 whenever the buffers are regrown.
   */
  int renderBufferIndex;
  /**
   * Starts as NaN until a drawn-frame rate has been stored.
   */
  volatile double drawnFrameFps = Double.NaN;
  long playTick;
  int n3dsAudioPrimedBytes;
  long frameCounter;
  long lastFpsAt;
  byte[] n3dsPendingAudio = new byte[0];
  int n3dsPendingAudioOffset;
  int n3dsPendingAudioCount;
  short[] ps1PendingAudio = new short[0];
  int ps1PendingAudioOffset;
  int ps1PendingAudioCount;
  long ps1DroppedAudioSamples;
  int ps1PressedMask;

  long megaDriveHandle;
  View streamingCaptureView;
  Bitmap streamingCaptureBitmap;
  Canvas streamingCaptureCanvas;
  int[] streamingCapturePixels;
  long lastStreamingCaptureCompletedAtNs;
  boolean streamingCapturePending;
  volatile String publishingStreamingSessionId = "";
  volatile String publishedStreamingSessionId = "";
  final Object streamingHttpAudioLock = new Object();
  volatile int streamingHttpQuality;
  int emulatorVolume = 70;
  volatile int n3dsPendingVulkanWidth;
  volatile int n3dsPendingVulkanHeight;
  volatile SurfaceHolder n3dsPendingVulkanHolder;
  volatile SurfaceView n3dsVulkanSurface;
  volatile long n3dsVulkanSurfaceEpoch;
  volatile boolean n3dsVulkanSurfaceBound;
  volatile boolean n3dsVulkanSurfacePortrait;
  volatile boolean n3dsVulkanSurfaceBindAttempted;
  volatile long n3dsVulkanSurfaceLaunchGeneration;
  volatile long n3dsVulkanLaunchGeneration;
  volatile boolean n3dsVulkanPresentationRequested;
  volatile boolean n3dsVulkanPresentationActive;
  volatile boolean n3dsVulkanLoopStartPending;
  final N3dsVulkanSurfaceLifecycle n3dsVulkanSurfaceLifecycle = new N3dsVulkanSurfaceLifecycle();
  int activeAudioSampleRate = 44100;
  int activeAudioChannelCount = 2;
  int audioTrackChannelCount = 2;
  boolean n3dsProfileIsolatedOnce;
  String n3dsProfileSourceSessionOnce;
  String n3dsProfileRendererModeOnce;
  String n3dsProfileThreadingModeOnce;
  Boolean n3dsProfileArm11JitRequestedOnce;
  Boolean n3dsProfileDirectVulkanRequestedOnce;
  boolean n3dsFpsMeterApplied;
  long n3dsFpsMeterHandle;
  volatile int n3dsFpsMeterStatus;
  volatile double n3dsTopFps;
  volatile double n3dsBottomFps;
  boolean gamepadNavigationMode = false;
  volatile boolean debugOpenNelkanoAfterOnlineConnect;
  final NelkanoOnlineConnectionCoordinator nelkanoOnline = new NelkanoOnlineConnectionCoordinator();
  final NelkanoAndroidPresenceCoordinator nelkanoPresence = new NelkanoAndroidPresenceCoordinator();
  final PokemonNelkanoLaunchCoordinator pokemonNelkanoLauncher = new PokemonNelkanoLaunchCoordinator();
  PokemonGen3OnlineProfile activePokemonOnlineProfile;
  boolean pendingStartStreamingAfterPermission;
  static final String SETTINGS_SECTION_APPEARANCE = "settings.section.appearance";
  static final String SETTINGS_ROW_THEME = "settings.row.theme";
  static final String SETTINGS_ROW_LANGUAGE = "settings.row.language";
  static final String SETTINGS_SECTION_EMULATION = "settings.section.emulation";
  static final String SETTINGS_ROW_AUTOSAVES = "settings.row.autosaves";
  static final String SETTINGS_SECTION_DRIVE = "settings.section.drive";
  static final String SETTINGS_ROW_GOOGLE_LOGIN = "settings.row.google-login";
  static final String SETTINGS_ROW_GOOGLE_UPLOAD = "settings.row.google-upload";
  static final String SETTINGS_ROW_GOOGLE_DOWNLOAD = "settings.row.google-download";
  static final String SETTINGS_ROW_GOOGLE_DELETE = "settings.row.google-delete";
  static final String SETTINGS_SECTION_NELKANO = "settings.section.nelkano";
  static final String SETTINGS_ROW_NELKANO = "settings.row.nelkano";
  static final String SETTINGS_ROW_CONTROLS = "settings.row.controls";
  static final String SETTINGS_HEADING_KEY = "settings.title";
  /**
   * Settings tab indices; settingsTab starts on the general tab.
   */
  static final int SETTINGS_TAB_GENERAL = 0;
  static final int SETTINGS_TAB_BIOS = 1;
  static final int SETTINGS_TAB_CONTROLLERS = 2;
  // Keys for the values stored in settings row View tags.
  static final int TAG_SETTING_KEY = R.id.tag_setting_key;
  static final int TAG_SETTING_TITLE_KEY = R.id.tag_setting_title_key;
  static final int TAG_SETTING_SUBTITLE_KEY = R.id.tag_setting_subtitle_key;
  static final int TAG_SETTING_VALUE_KEY = R.id.tag_setting_value_key;
  DesignTokens.ThemeMode themeMode = DesignTokens.ThemeMode.DARK;
  View autoSaveIndicator;
  TextView fpsBadge;
  ActivityResultLauncher openRom;
  ActivityResultLauncher openSyncFolder;
  ActivityResultLauncher openProfileAvatar;
  ActivityResultLauncher openN3dsSystemFiles;
  ActivityResultLauncher openPs1DiscFiles;
  ActivityResultLauncher googleDriveAuthResolution;
  ActivityResultLauncher requestRecordAudioPermission;
  Runnable pendingGoogleDriveAction;
  Runnable pendingRpgMakerRgssInitializer;
  File pendingRpgMakerWebStateRestore;
  View libraryResultsHost;
  View savesResultsHost;
  View friendsResultsHost;
  View friendsSearchResultsHost;
  TextView librarySelectionCountLabel;
  FrameLayout driveProgressOverlay;
  TextView driveProgressText;
  ProgressBar driveProgressSpinner;
  View homePageView;
  RecyclerView homeFavoriteCarousel;
  RecyclerView homeRecentCarousel;
  TextView statusLine;
  OnlineOverlayView onlineOverlayView;
  final RecyclerView.RecycledViewPool homeCarouselPool = new RecyclerView.RecycledViewPool();
  /**
   * A single daemon thread runs library filtering, so filter tasks run one at a time in submission
   * order and do not keep the process alive on their own.
   */
  final ExecutorService libraryFilterExecutor = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "library-filter");
    thread.setDaemon(true);
    return thread;
  });
  final LatestResultGate libraryFilterGate = new LatestResultGate();
  final Map<String, String> librarySearchTextCache = new HashMap<>();
  String homePageConfigurationKey = "";
  boolean playerFullscreen;
  boolean playerDisplayStretchToFill;
  boolean controlsSettingsPageVisible;
  BroadcastReceiver commercialProbeReceiver;

  DriveTransfer activeDriveTransfer;
  RomEntry activeEntry;
  long activePlayStartedAt;
  boolean audioFormatLogged;
  long audioWriteDebugCounter;
  volatile boolean compatibilityMeterEnabled;
  FrameLayout content;
  int driveProgressCount;
  EmulationControlsModule emulationControlsModule;
  volatile long emulationLaunchGeneration;
  int gamepadAppliedMask;
  int gamepadAxisMask;
  View gamepadFocusedView;
  int gamepadKeyMask;
  TextView gamepadTestValue;
  int gamepadUiAxisMask;
  volatile int gbaActiveStateSlot;
  GbaCableLinkSession gbaCableLinkSession;
  volatile boolean googleDriveAuthInProgress;
  volatile long googleDriveAuthStartedAt;
  boolean googleDriveBulkReadCacheEnabled;
  long lastActivitySaveAt;
  long lastActivityUiRefreshAt;
  long lastDriveProgressUiAt;
  volatile int lastNonBlackPixels;
  long lastSyncAt;
  RomType libraryFilter;
  int libraryScrollY;
  N3dsDiagnosticReplay n3dsDiagnosticReplay;
  volatile N3dsDiagnosticSession n3dsDiagnosticSession;
  long n3dsDroppedAudioBytes;
  long n3dsHandle;
  int ndsAppliedButtons;
  int ndsAppliedTouch;
  File ndsAudioCaptureDirectoryOnce;
  volatile NdsAudioPcmCapture ndsAudioPcmCapture;
  volatile boolean ndsAudioRecoveryRestart;
  boolean ndsBackupPersistenceSuppressed;
  NdsColdReplayPlan ndsColdReplayPlan;
  NdsColdReplayPlan ndsColdReplayPlanOnce;
  long ndsHandle;
  boolean ndsProfileDebugDumpAuthorizedOnce;
  boolean ndsProfileForceDirectBootOnce;
  boolean ndsProfileSkipBackupOnce;
  long ndsVisualLoadingGeneration;
  long ndsVisualLoadingNextToken;
  long ndsVisualLoadingPendingToken;
  long ndsVisualLoadingShownNanos;
  volatile boolean nelkanoOnlineRpgMakerHandoff;
  TextView nelkanoProfileAvatarLabel;
  long nextAutoSaveAtMs;
  long nextStreamingCaptureAtNs;
  volatile long nextStreamingHttpFrameAtMs;
  boolean pageSwipeIgnored;
  float pageSwipeStartX;
  float pageSwipeStartY;
  boolean pageSwipeTracking;
  volatile Runnable pendingRpgMakerRgssStateAction;
  boolean pendingRpgMakerWebStateRestoreApplied;
  View playerInputControls;
  int ps1HardwareAxisMask;
  int ps1HardwareKeyMask;
  Ps1InputProfile ps1InputProfile;
  Ps1AndroidSession ps1Session;
  int ps1TouchMask;
  Runnable refreshGamepadMappingUi;
  boolean rpgMakerChildProcessActive;
  volatile long rpgMakerLaunchGeneration;
  boolean rpgMakerRgssAudioRestoreImmediate;
  ValueAnimator rpgMakerRgssBgmFade;
  MediaPlayer rpgMakerRgssBgmPlayer;
  boolean rpgMakerRgssBgmResumeAfterLifecyclePause;
  ValueAnimator rpgMakerRgssBgsFade;
  MediaPlayer rpgMakerRgssBgsPlayer;
  boolean rpgMakerRgssBgsResumeAfterLifecyclePause;
  ExecutorService rpgMakerRgssExecutor;
  volatile boolean rpgMakerRgssLifecyclePaused;
  ValueAnimator rpgMakerRgssMeFade;
  MediaPlayer rpgMakerRgssMePlayer;
  boolean rpgMakerRgssMeResumeAfterLifecyclePause;
  boolean rpgMakerRgssMovieCancelable;
  long rpgMakerRgssMoviePlaybackId;
  MediaPlayer rpgMakerRgssMoviePlayer;
  boolean rpgMakerRgssMovieResumeAfterLifecyclePause;
  TextureView rpgMakerRgssMovieView;
  FrameLayout rpgMakerRgssPlayArea;
  volatile boolean rpgMakerRgssRestoreCancelled;
  AlertDialog rpgMakerRgssRestoreDialog;
  volatile File rpgMakerRgssRoot;
  volatile RgssXpPlayableScene rpgMakerRgssScene;
  SoundPool rpgMakerRgssSePool;
  volatile RgssStartedProject rpgMakerRgssStartedProject;
  volatile boolean rpgMakerRgssStateOperationRunning;
  Future<?> rpgMakerRgssTask;
  volatile boolean rpgMakerRgssTextInputActive;
  RgssTextInputView rpgMakerRgssTextInputView;
  RpgMakerVersion rpgMakerRgssVersion;
  File rpgMakerRuntimeRoot;
  File rpgMakerSaveRoot;
  RpgMakerWebFpsMonitor rpgMakerWebFpsMonitor;
  WebView rpgMakerWebView;
  boolean rpgMakerWebViewWarmupStarted;
  RomEntry savesFilterEntry;
  RomType savesSystemFilter;
  EmulatorStreamingCoordinator streamingCoordinator;
  TextView streamingDialogSessionView;
  TextView streamingDialogStateView;
  TextView streamingDialogStatsView;
  boolean streamingDialogVisible;
  ByteArrayOutputStream streamingHttpAudioBuffer;
  volatile long streamingHttpAudioFailedChunks;
  volatile long streamingHttpAudioUploadedBytes;
  volatile long streamingHttpAudioUploadedChunks;
  volatile boolean streamingHttpAudioUploading;
  volatile long streamingHttpCapturedFrames;
  volatile long streamingHttpCompressMs;
  volatile long streamingHttpFailedFrames;
  volatile boolean streamingHttpFrameUploading;
  volatile long streamingHttpLastSignature;
  volatile long streamingHttpLastUploadMs;
  volatile long streamingHttpMetricsStartedAtMs;
  volatile long streamingHttpSkippedFrames;
  volatile int streamingHttpStableFrames;
  volatile long streamingHttpUploadMs;
  volatile long streamingHttpUploadedBytes;
  volatile long streamingHttpUploadedFrames;
  TextView streamingStatusBadge;
  Uri syncTreeUri;

  /**
   * Guards the emulator cores and native handles; sendN3dsButton and sendN3dsTouch read n3dsHandle
   * and call the core while holding it.
   */
  final Object coreLock = new Object();
  /**
   * Not final, unlike the other cores, so another BaseGameBoy can be put in its place;
   * neoGeoPocket below is open to replacement in the same way.
   */
  BaseGameBoy gameBoy = new GameBoy();
  final Chip8 chip8 = new Chip8();
  final Nes nes = new Nes();
  final MasterSystem masterSystem = new MasterSystem();
  final GameGear gameGear = new GameGear();
  BaseNeoGeoPocket neoGeoPocket = new NeoGeoPocket();
  final int[] ndsTopFrame = new int[NDS_SCREEN_PIXELS];
  final int[] ndsBottomFrame = new int[NDS_SCREEN_PIXELS];
  final int[] n3dsTopFrame = new int[N3DS_TOP_WIDTH * N3DS_SCREEN_HEIGHT];
  final int[] n3dsBottomFrame = new int[N3DS_BOTTOM_WIDTH * N3DS_SCREEN_HEIGHT];
  final int[] ndsTouchCoordinates = new int[2];
  /**
   * ndsQueuedButtons holds the current 12-bit DS button mask, and ndsButtonTransitions keeps every
   * change in order, so a press and a release that come close together leave two entries even
   * though the mask ends where it started.
   */
  final AtomicInteger ndsQueuedButtons = new AtomicInteger();
  final ConcurrentLinkedQueue<Integer> ndsButtonTransitions = new ConcurrentLinkedQueue<>();
  /**
   * Current touch state in the packed form written by queueNdsTouch; ndsTouchTransitions records
   * each change to it in order.
   */
  final AtomicInteger ndsQueuedTouch = new AtomicInteger();
  final ConcurrentLinkedQueue<Integer> ndsTouchTransitions = new ConcurrentLinkedQueue<>();
  /**
   * Serializes the read, compare and set on the atomics together with the queue offer, so the mask
   * and the transition queue cannot drift apart between two input threads.
   */
  final Object ndsInputLock = new Object();
  final Object ndsVisualLoadingLock = new Object();
  final NdsFreezeProbe ndsFreezeProbe = new NdsFreezeProbe();
  final NdsRuntimeDiagnostics ndsRuntimeDiagnostics = new NdsRuntimeDiagnostics();
  long ndsTouchPressedGuestCycle = -1L;
  /**
   * Dual-screen layout mode, read by both the DS and the 3DS layout helpers.
   */
  NdsScreenMode ndsScreenMode = NdsScreenMode.BOTH;
  final NelkanoAndroidMigrationSession nelkanoMigrationSession = new NelkanoAndroidMigrationSession();
  final RpgMakerRgssInputQueue rpgMakerRgssInputQueue = new RpgMakerRgssInputQueue();
  final RpgMakerRgssTextInputQueue rpgMakerRgssTextInputQueue = new RpgMakerRgssTextInputQueue();
  /**
   * Default RGSS viewport of 640 × 480.
   */
  int rpgMakerRgssViewportWidth = 640;
  int rpgMakerRgssViewportHeight = 480;
  final ConcurrentLinkedQueue<Runnable> rpgMakerRgssMovieCompletions = new ConcurrentLinkedQueue<>();
  final Map<String, Integer> rpgMakerRgssSeSounds = new HashMap<>();
  final Map<Integer, Float> rpgMakerRgssSePending = new HashMap<>();
  final Set<Integer> rpgMakerRgssSeLoaded = new HashSet<>();
  float rpgMakerRgssBgmGain = 1.0F;
  float rpgMakerRgssBgsGain = 1.0F;
  float rpgMakerRgssMeGain = 1.0F;
  final RpgMakerAudioGenerations rpgMakerRgssAudioGenerations = new RpgMakerAudioGenerations();
  /**
   * Three slots each for the values and labels of the home page statistics.
   */
  final TextView[] homeStatValues = new TextView[3];
  final TextView[] homeStatLabels = new TextView[3];
  float authDialogScale = 1.0F;
  final Object driveProgressLock = new Object();
  final Map<String, Map<String, JSONObject>> googleDriveChildrenCache = new HashMap<>();
  String driveProgressTextState = "";
  final NdsAudioBufferState ndsAudioBufferState = new NdsAudioBufferState();
  final MainActivityStorageAudioFeature.NdsPcmPendingQueue ndsAudioPending =
      new MainActivityStorageAudioFeature.NdsPcmPendingQueue();
  final MainActivityStorageAudioFeature.NdsAudioTrackGate<AudioTrack> ndsAudioTrackGate =
      new MainActivityStorageAudioFeature.NdsAudioTrackGate<>();
  long activeEmulationFrameNanos = 16_666_666L;
  int settingsTab = SETTINGS_TAB_GENERAL;
  String gamepadMappingSystemKey = "GBA";
  final NelkanoRgssOnlineBridge nelkanoRgssOnline = new NelkanoRgssOnlineBridge();
  String onlineRomProfileCacheKey = "";
  String onlineRomProfileTitle = "";
  String onlineRomProfileGameCode = "";
  String onlineRomProfileHash = "";
  /**
   * A single daemon thread builds the save-state index, so index work is serialized in the same
   * way as library filtering.
   */
  final ExecutorService saveStateIndexExecutor = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "save-state-index");
    thread.setDaemon(true);
    return thread;
  });
  final SaveStateIndex<SaveStateInfo> saveStateIndex = new SaveStateIndex<>();
  LibraryCardSize cardSize = AndroidResponsiveUi.compactCardSize();
  LibraryViewMode libraryViewMode = AndroidResponsiveUi.coerceCompactOrList(LibraryViewMode.COMPACT);
  LibrarySortMode librarySortMode = LibrarySortMode.DATE_DESC;
  LibraryCardSize savesCardSize = AndroidResponsiveUi.compactCardSize();
  LibraryViewMode savesViewMode = AndroidResponsiveUi.coerceCompactOrList(LibraryViewMode.COMPACT);
  SavesSortMode savesSortMode = SavesSortMode.DATE_DESC;
  UiLanguage uiLanguage = UiLanguage.EN;
  boolean autoSaveEnabled = false;
  volatile String googleDriveAccessToken = "";
  volatile String googleDriveFolderId = "";
  /**
   * Filled in at construction from defaultNelkanoApiBase.
   */
  volatile String nelkanoApiBase = defaultNelkanoApiBase();
  volatile String nelkanoToken = "";
  volatile String nelkanoAccountName = "";
  volatile String nelkanoAccountEmail = "";
  volatile String nelkanoAccountError = "";
  boolean nelkanoGuestMode = false;
  volatile int nelkanoActivityRecent = -1;
  volatile long nelkanoActivityTotalPlayMs = -1L;
  volatile int nelkanoActivityPlatforms = -1;
  /**
   * Wrapped in a synchronized map because play time can be read and written from more than one
   * thread.
   */
  final Map<String, Long> nelkanoItemPlayMillis = Collections.synchronizedMap(new HashMap<>());
  /**
   * Bound to the main looper, so accountSyncRunnable always runs on the UI thread.
   */
  final Handler accountSyncHandler = new Handler(Looper.getMainLooper());
  // Re-syncs account activity every two minutes once posted.
  final Runnable accountSyncRunnable = new Runnable() {
    @Override
    public void run() {
      syncNelkanoActivity(true);
      // Reposting itself keeps the two-minute cycle going indefinitely; removing this runnable's
      // callbacks from accountSyncHandler is what stops it.
      accountSyncHandler.postDelayed(this, 120_000L);
    }
  };
  volatile ActiveSystem activeSystem = ActiveSystem.NONE;
  final Object libraryLock = new Object();
  final Object remoteDriveLibraryLock = new Object();
  final Object driveTransferLock = new Object();
  final Object driveLogLock = new Object();
  final List<String> driveLogBuffer = new ArrayList<>();
  /**
   * The factory receives the executor's worker loop, not each submitted job, so background
   * priority is set once and holds for the thread's whole life.
   */
  final ExecutorService driveExecutor = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(() -> {
      // Lowering priority inside the new thread, before the loop starts, means every job runs at
      // background priority.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      task.run();
    }, "android-drive-worker");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Indexed by button number; 32 slots cover every entry of MAPPABLE_BUTTONS, whose highest value
   * is 31.
   */
  final long[] gamepadPressedAtMs = new long[32];
  final int[] gamepadReleaseGeneration = new int[32];
  final Map<Integer, String> androidGamepadMap = new HashMap<>();
  int captureGamepadButton = -1;
  final List<RomEntry> library = new ArrayList<>();
  final List<String> collectionsCatalog = new ArrayList<>();
  final List<RemoteDriveEntry> remoteDriveLibrary = new ArrayList<>();
  final List<DriveTransfer> driveTransfers = new ArrayList<>();
  final Map<String, String> romHashCache = new HashMap<>();
  final Map<String, View> librarySelectionViews = new HashMap<>();
  String librarySearch = "";
  String libraryCollectionFilter = "";
  String savesCollectionFilter = "";
  boolean librarySelectionMode = false;
  /**
   * Keeps selected library ids in the order they were picked.
   */
  final Set<String> selectedLibraryIds = new LinkedHashSet<>();
  String currentRomName = "";
  String currentSystemName = "";
  UiPage currentPage = UiPage.HOME;
  final ArrayDeque<GamepadDialogEntry> gamepadDialogStack = new ArrayDeque<>();
  final GbaDebugInputController gbaDebugInputController = new GbaDebugInputController();
  /**
   * Uses identity, so views are compared by reference and never by equals.
   */
  final Set<View> gamepadNoHoverViews = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Friend lists and the avatar cache are synchronized wrappers because they are touched from more
   * than one thread.
   */
  final List<NelkanoFriend> nelkanoFriends = Collections.synchronizedList(new ArrayList<>());
  final List<NelkanoFriend> nelkanoFriendRequestsIn = Collections.synchronizedList(new ArrayList<>());
  final List<NelkanoFriend> nelkanoFriendRequestsOut = Collections.synchronizedList(new ArrayList<>());
  final List<NelkanoFriend> nelkanoFriendSearchResults = Collections.synchronizedList(new ArrayList<>());
  final Map<String, Bitmap> nelkanoFriendAvatarCache = Collections.synchronizedMap(new HashMap<>());
  volatile long nelkanoFriendsLoadedAtMs = 0L;
  volatile String nelkanoFriendsError = "";
  volatile boolean nelkanoFriendsLoading = false;
  volatile String nelkanoFriendSearchQuery = "";
  volatile String nelkanoFriendSearchError = "";
  volatile boolean nelkanoFriendSearchLoading = false;
  volatile int nelkanoFriendSearchGeneration = 0;
  volatile String nelkanoProfileAvatarBase64 = "";
  volatile String nelkanoProfileAvatarMime = "";
  volatile String nelkanoProfileAvatarName = "";
  volatile String gbaCableLinkStatus = "";
  volatile String gbaCableLinkSessionId = "";
  volatile String nelkanoOnlineStatus = "";
  volatile String nelkanoOnlineTransportState = "";

  /**
   * Records a DS button change. Indices outside 0 through 11 are dropped, and a call that leaves
   * the mask unchanged queues nothing.
   */
  void queueNdsButton(int button, boolean pressed) {
    synchronized (ndsInputLock) {
      if (button < 0 || button >= 12) {
        return;
      }
      // Example: with mask 0b0001, pressing button 3 gives 0b1001. Releasing a button that was not
      // held leaves the mask unchanged and returns at the next check.
      int bit = 1 << button;
      int previous = ndsQueuedButtons.get();
      int next = pressed ? previous | bit : previous & ~bit;
      if (previous == next) {
        return;
      }
      // The mask is updated before the transition is offered, and both happen inside the lock. A
      // press of button 5 queues 11 and its release queues 10.
      ndsQueuedButtons.set(next);
      // Each transition packs the button index above a pressed flag in bit 0.
      ndsButtonTransitions.offer(button << 1 | (pressed ? 1 : 0));
      // Only real changes reach the freeze probe; dropped and repeated calls never do.
      ndsFreezeProbe.noteInput();
    }
  }

  /**
   * Records a DS touch change as one packed int. Coordinates are clamped to the 256 × 192 screen,
   * and every release packs to 0 whatever coordinates it carries.
   */
  void queueNdsTouch(int x, int y, boolean pressed) {
    synchronized (ndsInputLock) {
      int packed = 0;
      if (pressed) {
        int clampedX = Math.max(0, Math.min(NDS_SCREEN_WIDTH - 1, x));
        int clampedY = Math.max(0, Math.min(NDS_SCREEN_HEIGHT - 1, y));
        // Bit 16 marks a press, x sits in bits 8-15 and y in bits 0-7; zero means released.
        packed = 0x10000 | clampedX << 8 | clampedY;
      }
      int previous = ndsQueuedTouch.get();
      // Repeated identical states, such as two releases or a press held on the same pixel, are
      // dropped so the queue holds only changes.
      if (previous == packed) {
        if (NDS_TOUCH_LOG) {
          Log.d(NDS_TOUCH_LOG_TAG,
              "boundary=queue pressed=" + pressed + " x=" + x + " y=" + y + " packed=" + packed
                  + " result=dedup queue_size=" + ndsTouchTransitions.size());
        }
        return;
      }
      ndsQueuedTouch.set(packed);
      // The atomic is updated before the transition is offered, inside the lock, matching the
      // order used for buttons.
      ndsTouchTransitions.offer(packed);
      if (NDS_TOUCH_LOG) {
        Log.d(NDS_TOUCH_LOG_TAG,
            "boundary=queue pressed=" + pressed + " x=" + x + " y=" + y + " packed=" + packed
                + " previous=" + previous + " result=enqueued queue_size=" + ndsTouchTransitions.size());
      }
      ndsFreezeProbe.noteInput();
    }
  }

  /**
   * 3DS buttons go directly to the native core with no queue. The call is dropped unless the 3DS
   * is active, a handle exists and no diagnostic replay is running.
   */
  void sendN3dsButton(int button, boolean pressed) {
    synchronized (coreLock) {
      long handle = n3dsHandle;
      if (activeSystem == ActiveSystem.N3DS && handle != 0L && n3dsDiagnosticReplay == null) {
        N3dsNative.setButton(handle, button, pressed);
      }
    }
  }

  /**
   * Touch follows the same gate as sendN3dsButton, so input is ignored during a diagnostic replay.
   */
  void sendN3dsTouch(int x, int y, boolean pressed) {
    synchronized (coreLock) {
      long handle = n3dsHandle;
      if (activeSystem == ActiveSystem.N3DS && handle != 0L && n3dsDiagnosticReplay == null) {
        N3dsNative.setTouch(handle, x, y, pressed);
      }
    }
  }

  /**
   * Copies the volatile system and the mode into locals once, so the branch and the layout call
   * see the same values. Any system other than the 3DS uses the DS layout.
   */
  int dualScreenDisplayWidth(boolean portrait) {
    ActiveSystem system = activeSystem;
    NdsScreenMode mode = ndsScreenMode;
    if (system == ActiveSystem.N3DS) {
      return N3dsDisplayLayout.width(mode, portrait);
    }
    return NdsDisplayLayout.width(mode, portrait);
  }

  int dualScreenDisplayHeight(boolean portrait) {
    ActiveSystem system = activeSystem;
    NdsScreenMode mode = ndsScreenMode;
    if (system == ActiveSystem.N3DS) {
      return N3dsDisplayLayout.height(mode, portrait);
    }
    return NdsDisplayLayout.height(mode, portrait);
  }

  /**
   * Width times height under the same orientation, using the same layout choice as the two methods
   * above.
   */
  int dualScreenDisplayPixelCount(boolean portrait) {
    return dualScreenDisplayWidth(portrait) * dualScreenDisplayHeight(portrait);
  }

  /**
   * Combines the two 3DS screen frames into the caller's pixel array according to the current
   * screen mode and orientation.
   */
  void composeN3dsFrame(int[] pixels, boolean portrait) {
    N3dsDisplayLayout.compose(n3dsTopFrame, n3dsBottomFrame, pixels, ndsScreenMode, portrait);
  }

  /**
   * Grows the shared buffers when a frame needs more pixels; they never shrink. Contents are
   * copied across and the render index restarts at 0.
   */
  void ensureFrameBufferCapacity(int pixels) {
    if (pixels <= frameBuffer.length) {
      return;
    }
    // Example: a 71,680-pixel buffer asked for 98,304 grows to max(98,304, max(307,200, 143,360))
    // = 307,200. A later request for 400,000 grows it to 614,400, double the current length.
    int capacity = Math.max(pixels, Math.max(PS1_MAX_FRAME_PIXELS, frameBuffer.length * 2));
    frameBuffer = Arrays.copyOf(frameBuffer, capacity);
    for (int index = 0; index < renderBuffers.length; index++) {
      renderBuffers[index] = Arrays.copyOf(renderBuffers[index], capacity);
    }
    renderBufferIndex = 0;
  }

  /**
   * The overloads that take no orientation read the current one from
   * AndroidResponsiveUi.isPortrait on each call.
   */
  int ndsDisplayWidth() {
    return ndsDisplayWidth(AndroidResponsiveUi.isPortrait(this));
  }

  int ndsDisplayWidth(boolean portrait) {
    return NdsDisplayLayout.width(ndsScreenMode, portrait);
  }

  int ndsDisplayHeight() {
    return ndsDisplayHeight(AndroidResponsiveUi.isPortrait(this));
  }

  int ndsDisplayHeight(boolean portrait) {
    return NdsDisplayLayout.height(ndsScreenMode, portrait);
  }

  int ndsDisplayPixelCount() {
    return ndsDisplayPixelCount(AndroidResponsiveUi.isPortrait(this));
  }

  int ndsDisplayPixelCount(boolean portrait) {
    return NdsDisplayLayout.pixelCount(ndsScreenMode, portrait);
  }

  void composeNdsFrame(int[] pixels) {
    composeNdsFrame(pixels, AndroidResponsiveUi.isPortrait(this));
  }

  void composeNdsFrame(int[] pixels, boolean portrait) {
    NdsDisplayLayout.compose(ndsTopFrame, ndsBottomFrame, pixels, ndsScreenMode, portrait);
  }

  /**
   * Limits a channel value to 0–255; for example, -5 becomes 0 and 300 becomes 255.
   */
  static int clampColor(int value) {
    return Math.max(0, Math.min(255, value));
  }

  /**
   * Returns the configured API base after trimming, or the same fixed default when that value is
   * empty.
   */
  static String defaultNelkanoApiBase() {
    isProbablyAndroidEmulator();
    String configured = "https://app.example".trim();
    return !configured.isEmpty() ? configured : "https://app.example";
  }

  /**
   * An override, when requested, replaces the configured value even if it is blank. Otherwise a
   * null or blank configured value falls back to fallback. A result that is still blank becomes
   * the fixed default, and any other result is trimmed.
   */
  static String resolveNelkanoApiBase(String configured, boolean useOverride, String fallback, String override) {
    String candidate = configured;
    if (useOverride) {
      candidate = override;
    } else if (candidate == null || candidate.trim().isEmpty()) {
      candidate = fallback;
    }
    if (candidate != null && !candidate.trim().isEmpty()) {
      return candidate.trim();
    }
    return "https://app.example";
  }

  /**
   * Checks lower-cased build fields for emulator markers. Null fields become empty strings, so
   * none of the checks can throw.
   */
  static boolean isProbablyAndroidEmulator() {
    String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.ROOT);
    String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.ROOT);
    String product = Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(Locale.ROOT);
    return fingerprint.contains("generic")
        || fingerprint.contains("emulator")
        || model.contains("emulator")
        || model.contains("sdk")
        || product.contains("sdk");
  }

  /**
   * Catalog file in the app's private files directory; it is overwritten as a whole on each save.
   */
  File collectionsFile() {
    return new File(getFilesDir(), "library-collections.json");
  }

  /**
   * Clears the in-memory catalog first, so a missing or unreadable file leaves it empty. The file
   * is read and parsed outside the lock, and only the final addAll takes the lock again.
   */
  void loadCollectionsCatalog() {
    synchronized (libraryLock) {
      collectionsCatalog.clear();
    }
    File file = collectionsFile();
    if (!file.isFile()) {
      return;
    }
    try (FileInputStream stream = new FileInputStream(file);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      // Reads the whole file through a 4 KB chunk buffer before parsing it as a single UTF-8 JSON
      // array.
      byte[] chunk = new byte[4096];
      int read;
      while ((read = stream.read(chunk)) != -1) {
        buffer.write(chunk, 0, read);
      }
      JSONArray array = new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
      List<String> loaded = new ArrayList<>();
      for (int index = 0; index < array.length(); index++) {
        // Names are normalized, and empty names or repeats that differ only in case are skipped,
        // so the first spelling is the one kept.
        String name = normalizeCollectionName(array.optString(index, ""));
        if (!name.isEmpty() && !containsIgnoreCase(loaded, name)) {
          loaded.add(name);
        }
      }
      synchronized (libraryLock) {
        collectionsCatalog.addAll(loaded);
      }
    } catch (Exception ignored) {
      // An unreadable catalog leaves the collection list empty.
    }
  }

  /**
   * Takes a snapshot under the lock and writes outside it, replacing the whole file; a failed
   * write keeps only the in-memory catalog.
   */
  @Override
  void saveCollectionsCatalog() {
    File file = collectionsFile();
    JSONArray array = collectionsJsonArray(collectionsCatalogSnapshot());
    try (FileOutputStream stream = new FileOutputStream(file)) {
      stream.write(array.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException ignored) {
      // Saving the catalog is best effort.
    }
  }

  /**
   * Returns a copy, so callers can iterate it without holding libraryLock.
   */
  @Override
  List<String> collectionsCatalogSnapshot() {
    synchronized (libraryLock) {
      return new ArrayList<>(collectionsCatalog);
    }
  }

  /**
   * Normalizes each name and drops empty ones but does not deduplicate; a null collection gives an
   * empty array.
   */
  @Override
  JSONArray collectionsJsonArray(Collection<String> collections) {
    JSONArray array = new JSONArray();
    if (collections != null) {
      for (String collection : collections) {
        String name = normalizeCollectionName(collection);
        if (!name.isEmpty()) {
          array.put(name);
        }
      }
    }
    return array;
  }

  /**
   * Parses a stored collections value, trying a JSON array first. Anything that fails to parse as
   * an array, including plain text, is split on separators instead.
   */
  @Override
  List<String> parseCollectionsValue(String value) {
    List<String> collections = new ArrayList<>();
    if (value == null || value.trim().isEmpty()) {
      return collections;
    }
    try {
      JSONArray array = new JSONArray(value);
      for (int index = 0; index < array.length(); index++) {
        String name = normalizeCollectionName(array.optString(index, ""));
        if (!name.isEmpty() && !containsIgnoreCase(collections, name)) {
          collections.add(name);
        }
      }
    } catch (Exception notJson) {
      // Older values are plain lists separated by ';', ',' or '|'.
      for (String part : value.split("[;,|]")) {
        String name = normalizeCollectionName(part);
        if (!name.isEmpty() && !containsIgnoreCase(collections, name)) {
          collections.add(name);
        }
      }
    }
    return collections;
  }

  @Override
  String collectionsValue(List<String> collections) {
    return collectionsJsonArray(collections).toString();
  }

  /**
   * Example: "  Retro\t\tGames  " trims to "Retro\t\tGames", and then each run of whitespace
   * becomes one space, giving "Retro Games". Null becomes "".
   */
  @Override
  String normalizeCollectionName(String name) {
    return (name == null ? "" : name.trim().replace('\t', ' ')).replaceAll("\\s+", " ");
  }

  /**
   * A null collection contains nothing, and a null value never matches, even against a null
   * element.
   */
  @Override
  boolean containsIgnoreCase(Collection<String> values, String value) {
    if (values == null) {
      return false;
    }
    for (String candidate : values) {
      if (candidate != null && value != null && candidate.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds only new normalized names, ignoring case, under the lock, then saves outside it and only
   * if something was added.
   */
  @Override
  void mergeCollectionsCatalog(Collection<String> collections) {
    if (collections == null) {
      return;
    }
    boolean changed = false;
    synchronized (libraryLock) {
      for (String collection : collections) {
        String name = normalizeCollectionName(collection);
        if (!name.isEmpty() && !containsIgnoreCase(collectionsCatalog, name)) {
          collectionsCatalog.add(name);
          changed = true;
        }
      }
    }
    if (changed) {
      saveCollectionsCatalog();
    }
  }

  /**
   * Looks only at the collection list, not at the favorite flag; reconcileFavoriteCollection
   * brings the two together.
   */
  boolean isFavoriteEntry(RomEntry entry) {
    return entry != null && containsIgnoreCase(entry.collections, FAVORITES_COLLECTION_NAME);
  }

  /**
   * entry.collections must be non-null. Marking adds the exact favorites name once; unmarking
   * removes every case variant of it. The result is true if either the collection list or the flag
   * changed.
   */
  boolean setFavoriteEntry(RomEntry entry, boolean favorite) {
    if (entry == null) {
      return false;
    }
    boolean changed = false;
    if (favorite) {
      if (!containsIgnoreCase(entry.collections, FAVORITES_COLLECTION_NAME)) {
        entry.collections.add(FAVORITES_COLLECTION_NAME);
        changed = true;
      }
    } else {
      Iterator<String> iterator = entry.collections.iterator();
      while (iterator.hasNext()) {
        String collection = iterator.next();
        if (collection != null && collection.equalsIgnoreCase(FAVORITES_COLLECTION_NAME)) {
          iterator.remove();
          changed = true;
        }
      }
    }
    if (entry.favorite != favorite) {
      entry.favorite = favorite;
      return true;
    }
    return changed;
  }

  /**
   * Treats an entry as favorite if either the flag or the collection says so, and never clears it.
   * Example: flag false with "favoritos" in collections sets the flag and returns true.
   */
  boolean reconcileFavoriteCollection(RomEntry entry) {
    if (entry == null) {
      return false;
    }
    return setFavoriteEntry(entry,
        entry.favorite || containsIgnoreCase(entry.collections, FAVORITES_COLLECTION_NAME));
  }

  /**
   * Returns the configured signaling endpoint when it is non-empty after trimming. Otherwise it
   * picks one of two local websocket addresses, depending on isProbablyEmulator.
   */
  static String resolveStreamingSignalingUrl() {
    isProbablyEmulator();
    String configured = "https://app.example/api/app/stream/signaling".trim();
    if (!configured.isEmpty()) {
      return configured;
    }
    if (isProbablyEmulator()) {
      return "ws://10.0.2.2:3001/ws/stream";
    }
    return "ws://192.168.1.110:3001/ws/stream";
  }

  /**
   * String.valueOf turns a null field into the text "null" instead of throwing. In the last test
   * && binds tighter than ||, so the brand and the device must both start with "generic".
   */
  static boolean isProbablyEmulator() {
    String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase(Locale.ROOT);
    String model = String.valueOf(Build.MODEL).toLowerCase(Locale.ROOT);
    String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
    String brand = String.valueOf(Build.BRAND).toLowerCase(Locale.ROOT);
    String device = String.valueOf(Build.DEVICE).toLowerCase(Locale.ROOT);
    String product = String.valueOf(Build.PRODUCT).toLowerCase(Locale.ROOT);
    String hardware = String.valueOf(Build.HARDWARE).toLowerCase(Locale.ROOT);
    return fingerprint.startsWith("generic")
        || fingerprint.contains("emulator")
        || fingerprint.contains("sdk_gphone")
        || model.contains("emulator")
        || model.contains("android sdk built for")
        || manufacturer.contains("genymotion")
        || hardware.contains("goldfish")
        || hardware.contains("ranchu")
        || product.contains("sdk")
        || product.contains("emulator")
        || brand.startsWith("generic") && device.startsWith("generic");
  }

  /**
   * Discards pending DS audio, cancels any track restart and clears the recovery flag, so the next
   * session does not inherit audio state from the previous one.
   */
  void resetNdsAudioSessionForLifecycle() {
    ndsAudioPending.clearPendingAsDiscarded();
    ndsAudioTrackGate.cancelRestart();
    ndsAudioRecoveryRestart = false;
  }

  abstract void onN3dsVulkanHostVisibilityChanged(boolean visible, String reason);

  /**
   * startedAtMs is the shared starting point for every timing line this client logs during one
   * page load.
   */
  final class RpgMakerWebViewClient extends WebViewClient {
    final long startedAtMs;

    RpgMakerWebViewClient(long startedAtMs) {
      this.startedAtMs = startedAtMs;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      logRpgMakerTiming("webview-page-start", startedAtMs);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Web state restore is attempted before the auto-load hook, both on the finished page.
      logRpgMakerTiming("webview-page-finished", startedAtMs);
      maybeApplyRpgMakerWebStateRestore(view);
      maybeRunRpgMakerAutoLoad(view);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // A null request passes a null URI. A non-null response is served in place of the network
      // load; otherwise the default handling applies and the WebView loads the resource itself.
      WebResourceResponse response = interceptRpgMakerResource(request == null ? null : request.getUrl());
      if (response != null) {
        return response;
      }
      return super.shouldInterceptRequest(view, request);
    }
  }
}
