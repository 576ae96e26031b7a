/*
 * Routes a library entry to the loader for its system, and runs the two RPG Maker startup paths: a
 * WebView runtime for non-RGSS projects and an RGSS XP scene that the emulation loop drives.
 * launchRom records play time and saves the library before it dispatches. RPG Maker entries go to
 * a separate RpgMakerActivity, because isDedicatedRpgMakerProcess returns false in this class.
 * loadRpgMakerRom prepares the runtime on a background thread, then picks the WebView or RGSS path
 * on the UI thread. A launch generation counter, raised by launchRom, lets every asynchronous step
 * drop work that belongs to a launch that has since been replaced.
 */
package com.pelririo.nelkanoandroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.pelririo.nelkanoandroid.migration.NelkanoAndroidReturnCoordinator;

import core.gameboy.shared.joypad.Button;
import core.rpgmaker.RpgMakerVersion;
import core.rpgmaker.backends.rgss.runtime.RgssPreparedProject;
import core.rpgmaker.backends.rgss.runtime.RgssProjectBootstrap;
import core.rpgmaker.backends.rgss.runtime.RgssStartedProject;
import core.rpgmaker.backends.rgss.runtime.RgssStateRestoreObserver;
import core.rpgmaker.backends.rgss.runtime.RgssStateRestorePhase;
import core.rpgmaker.backends.rgss.runtime.RgssXpPlayableScene;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import shared.input.CommonButton;

abstract class MainActivityRpgMakerCoreFeature extends MainActivityCoreInputBridgeFeature {
  /**
   * The return needs both an origin entry and an origin state that is an existing file; otherwise
   * it only reports. NelkanoAndroidReturnCoordinator builds the state file to load, using the RPG
   * Maker runtime root, the origin family and the origin ROM file. Any throwable is logged and
   * shown on the status line instead of reaching the caller.
   */
  @Override
  void returnToOriginGba() {
    RomEntry originEntry = nelkanoMigrationSession.originEntry;
    File originState = nelkanoMigrationSession.originState;
    if (originEntry == null || originState == null || !originState.isFile()) {
      showStatus("No hay una sesion GBA de origen pendiente.");
      return;
    }
    try {
      File stateFile = NelkanoAndroidReturnCoordinator.prepare(
              rpgMakerRuntimeRoot,
              originState,
              nelkanoMigrationSession.originFamily,
              new File(originEntry.path)).stateFile;
      // The session is cleared before the relaunch, so the pending origin is used up even if the
      // launch below throws.
      nelkanoMigrationSession.clear();
      if (this instanceof RpgMakerActivity) {
        ((RpgMakerActivity) this).returnToMainGba(originEntry, stateFile);
      } else {
        boolean onlineReturn = nelkanoOnline.connected();
        // The handoff flag is true only while launchRom runs, and the finally resets it whatever
        // happens, so it cannot carry into a later launch.
        nelkanoOnlineRpgMakerHandoff = onlineReturn;
        try {
          launchRom(originEntry, stateFile);
        } finally {
          nelkanoOnlineRpgMakerHandoff = false;
        }
      }
    } catch (Throwable t) {
      Log.w("NelkanoReturn", "GBA return failed", t);
      showStatus("No se pudo volver a GBA: " + rgssErrorMessage(t));
    }
  }

  @Override
  void loadInitialRpgMakerRgssMap() {
    RgssXpPlayableScene scene = rpgMakerRgssScene;
    if (scene == null) {
      return;
    }
    try {
      scene.resetToStart();
      syncRpgMakerRgssSnapshot();
      applyRpgMakerRgssAudioCommands();
      refreshRpgMakerRgssFrame();
    } catch (Throwable t) {
      Log.w("NelkanoRGSS", "RGSS start-map error", t);
      showStatus("RGSS XP error: " + rgssErrorMessage(t));
    }
  }

  @Override
  void refreshRpgMakerRgssFrame() throws IOException {
    int[] argb = renderRpgMakerRgssXpFrame();
    if (display != null) {
      display.setFrame(argb, rpgMakerRgssViewportWidth, rpgMakerRgssViewportHeight);
    }
  }

  @Override
  CommonButton commonButtonForIndex(int buttonIndex) {
    for (CommonButton candidate : CommonButton.values()) {
      if (candidate.index == buttonIndex) {
        return candidate;
      }
    }
    return null;
  }

  @Override
  Button gameBoyButtonForGamepad(int buttonIndex) {
    if (buttonIndex == GBA_BUTTON_A) {
      return Button.A;
    }
    if (buttonIndex == GBA_BUTTON_B) {
      return Button.B;
    }
    if (buttonIndex == GBA_BUTTON_SELECT) {
      return Button.SELECT;
    }
    if (buttonIndex == GBA_BUTTON_START) {
      return Button.START;
    }
    if (buttonIndex == GBA_BUTTON_RIGHT) {
      return Button.RIGHT;
    }
    if (buttonIndex == GBA_BUTTON_LEFT) {
      return Button.LEFT;
    }
    if (buttonIndex == GBA_BUTTON_UP) {
      return Button.UP;
    }
    if (buttonIndex == GBA_BUTTON_DOWN) {
      return Button.DOWN;
    }
    return null;
  }

  @Override
  void launchRom(RomEntry entry, File restoreState) {
    RomEntry target = entry;
    // This returns before the generation bump below, so a hand-off to the separate RPG Maker
    // activity does not cancel RPG Maker work pending in this activity.
    if (target != null && target.type == RomType.RPG_MAKER && !isDedicatedRpgMakerProcess()) {
      launchRpgMakerProcess(target, restoreState);
      return;
    }
    if (target != null && target.type == RomType.PS1 && !canLaunchPs1(target)) {
      return;
    }
    // The pending NDS cold-replay plan is captured before stopLoop and put back after it, so it is
    // still there for this NDS load.
    boolean restoringNds = target != null && target.type == RomType.NDS;
    NdsColdReplayPlan ndsRestorePlan = restoringNds ? ndsColdReplayPlanOnce : null;
    stopLoop();
    if (restoringNds) {
      ndsColdReplayPlanOnce = ndsRestorePlan;
    }
    // Raising the generation makes isCurrentRpgMakerLaunch false for every RPG Maker callback
    // still queued from an earlier launch.
    rpgMakerLaunchGeneration++;
    try {
      activeEntry = target;
      activePlayStartedAt = System.currentTimeMillis();
      playTick = activePlayStartedAt;
      lastActivitySaveAt = 0;
      lastActivityUiRefreshAt = 0;
      target.lastPlayedAt = activePlayStartedAt;
      // The last path is written to preferences and the library is saved before the loader runs,
      // so a loader that fails still leaves this entry recorded as last played.
      getPreferences(MODE_PRIVATE).edit().putString("nelkano-last-rom-path", target.path).apply();
      saveLibrary();
      if (target.type == RomType.GAME_BOY) {
        loadGameBoyRom(target, restoreState);
      } else if (target.type == RomType.GBA) {
        loadGbaRom(target, restoreState);
      } else if (target.type == RomType.NDS) {
        loadNdsRom(target, restoreState);
      } else if (target.type == RomType.N3DS) {
        loadN3dsRom(target, restoreState);
      } else if (target.type == RomType.MEGADRIVE) {
        loadMegaDriveRom(target, restoreState);
      } else if (target.type == RomType.MASTER_SYSTEM) {
        loadMasterSystemRom(target, restoreState);
      } else if (target.type == RomType.GAME_GEAR) {
        loadGameGearRom(target, restoreState);
      } else if (target.type == RomType.NEO_GEO_POCKET) {
        loadNeoGeoPocketRom(target, restoreState);
      } else if (target.type == RomType.CHIP8) {
        loadChip8Rom(target, restoreState);
      } else if (target.type == RomType.NES || target.type == RomType.FAMICOM) {
        loadNesRom(target, restoreState);
      } else if (target.type == RomType.PS1) {
        loadPs1Rom(target, restoreState);
      } else if (target.type == RomType.RPG_MAKER) {
        loadRpgMakerRom(target, restoreState);
      } else {
        // Unhandled types return to the library with a bilingual message instead of throwing.
        showLibrary();
        showStatus(tr(target.type.label + " is not connected on Android yet.",
                target.type.label + " aún no está conectado en Android."));
      }
    } catch (Exception ex) {
      showLibrary();
      showStatus(tr("Could not open ", "No se pudo abrir ") + target.name + ": " + ex.getMessage());
    } finally {
      // The plan is cleared only if it is still the same instance, which leaves any plan the
      // loader put in place in this field.
      if (ndsRestorePlan != null && ndsColdReplayPlanOnce == ndsRestorePlan) {
        ndsColdReplayPlanOnce = null;
      }
    }
  }

  @Override
  void loadRpgMakerRom(final RomEntry entry, final File restoreState) {
    final long requestStartedAt = SystemClock.uptimeMillis();
    final long generation = rpgMakerLaunchGeneration;
    logRpgMakerBootstrap("request", entry, generation);
    logRpgMakerTiming("launch-request", requestStartedAt);
    beginDriveProgress(tr("Preparing RPG Maker...", "Preparando RPG Maker..."));
    new Thread(() -> {
      try {
        logRpgMakerBootstrap("prepare-runtime", entry, generation);
        File source = new File(entry.path);
        final RomEntry runtimeEntry;
        // A directory is used in place. An MV/MZ or RGSS ZIP is extracted and imported as its own
        // library entry, which keeps the original's last-played time and play time, and the
        // library is saved again.
        if (source.isDirectory()) {
          runtimeEntry = entry;
        } else if (looksLikeRpgMakerMvMzZip(source) || looksLikeRpgMakerRgssZip(source)) {
          File extracted = prepareRpgMakerRuntime(entry, source);
          runtimeEntry = importRpgMakerRuntimeDirectory(entry.name, extracted,
                  entry.lastPlayedAt, entry.playMillis);
          source = extracted;
          saveLibrary();
        } else {
          throw new IOException("ZIP RPG Maker no valido");
        }
        final RpgMakerAndroidInfo info = inspectRpgMakerRuntime(source);
        logRpgMakerBootstrap("runtime-inspected rgss=" + info.rgss, entry, generation);
        // Each runtime entry gets its own save folder under app files, named by localDataStem, and
        // that folder is created if it is missing.
        File savesRoot = new File(getFilesDir(), "rpgmaker-saves/" + localDataStem(runtimeEntry));
        if (!savesRoot.isDirectory() && !savesRoot.mkdirs()) {
          throw new IOException("no se pudo crear carpeta de guardados RPG Maker");
        }
        logRpgMakerTiming("runtime-ready", requestStartedAt);
        final File runtimeRoot = source;
        runOnUiThread(() -> {
          if (!isCurrentRpgMakerLaunch(entry, generation)) {
            logRpgMakerBootstrap("discarded-before-core", entry, generation);
            return;
          }
          if (info.rgss) {
            updateRpgMakerStartupStatus("Iniciando el core RGSS...");
            finishLoadRpgMakerRgssPreview(runtimeEntry, runtimeRoot, info, restoreState, generation);
          } else {
            finishLoadRpgMakerRom(runtimeEntry, runtimeRoot, savesRoot, info, restoreState, generation);
          }
        });
      } catch (Exception ex) {
        Log.w("NelkanoRGSS", "RPG Maker preparation failed", ex);
        runOnUiThread(() -> {
          if (!isCurrentRpgMakerLaunch(entry, generation)) {
            return;
          }
          String message = tr("Could not open ", "No se pudo abrir ") + entry.name
                  + ": " + ex.getMessage();
          if (isDedicatedRpgMakerProcess()) {
            showRpgMakerStartupError(message);
          } else {
            showLibrary();
            showStatus(message);
          }
        });
      } finally {
        // Runs on the worker thread whatever the outcome, so the progress indicator ends even on
        // failure or when the launch is discarded.
        endDriveProgress();
      }
    }, "android-rpgmaker-runtime").start();
  }

  @Override
  void finishLoadRpgMakerRom(final RomEntry entry, File runtimeRoot,
                                     File savesRoot, RpgMakerAndroidInfo info,
                                     final File pendingState, final long generation) {
    if (!isCurrentRpgMakerLaunch(entry, generation)) {
      return;
    }
    // The launch goes on only if the active entry is this one, or is an RPG Maker entry with the
    // same name. This allows for the imported runtime entry replacing the ZIP entry.
    if (activeEntry != entry && (activeEntry == null
            || activeEntry.type != RomType.RPG_MAKER
            || !activeEntry.name.equals(entry.name))) {
      return;
    }
    activeEntry = entry;
    rpgMakerRuntimeRoot = runtimeRoot;
    rpgMakerSaveRoot = savesRoot;
    WebView webView = new WebView(this);
    configureRpgMakerWebView(webView);
    rpgMakerWebView = webView;
    synchronized (coreLock) {
      activeSystem = ActiveSystem.RPG_MAKER;
    }
    alive = true;
    running = true;
    currentRomName = info.title.isEmpty() ? entry.displayName() : info.title;
    currentSystemName = "RPG Maker " + info.versionLabel;
    playerFullscreen = false;
    showPlayerScreen();
    logRpgMakerTiming("webview-load-url", SystemClock.uptimeMillis());
    // The state restore is scheduled before loadUrl, so it is already in place when the page
    // starts loading.
    if (pendingState != null && pendingState.isFile()) {
      scheduleRpgMakerWebStateRestore(webView, pendingState);
    }
    webView.loadUrl(info.indexFile.toURI().toString());
    // Any earlier monitor is stopped so that a second monitor never reports for a WebView that has
    // been replaced.
    if (rpgMakerWebFpsMonitor != null) {
      rpgMakerWebFpsMonitor.stop();
    }
    // NaN marks that no frame rate has been measured yet for this WebView.
    drawnFrameFps = Double.NaN;
    rpgMakerWebFpsMonitor = new RpgMakerWebFpsMonitor(
            webView,
            () -> rpgMakerWebView == webView
                    && running
                    && fpsMeterEnabled
                    && currentPage == UiPage.PLAYER,
            fps -> {
              if (rpgMakerWebView != webView) {
                return;
              }
              drawnFrameFps = fps;
              refreshFpsMeterBadge();
            });
    rpgMakerWebFpsMonitor.start();
    Log.i("NelkanoRGSS", "RPG Maker WebView runtime started");
  }

  /**
   * Maps each restore phase to a bilingual status line; null and any other phase get the generic
   * restoring text.
   */
  String rgssRestorePhaseMessage(RgssStateRestorePhase phase) {
    if (phase == null) {
      return tr("Restoring RPG Maker state...", "Restaurando estado RPG Maker...");
    }
    switch (phase) {
      case VALIDATING:
        return tr("Checking RPG Maker state...", "Comprobando estado RPG Maker...");
      case PREPARING_BOOT:
        return tr("Preparing RPG Maker...", "Preparando RPG Maker...");
      case LOADING_SCRIPTS:
        return tr("Loading game scripts...", "Cargando scripts del juego...");
      case LOADING_CHECKPOINT:
        return tr("Loading game data...", "Cargando datos de la partida...");
      case RESTORING_SCENE:
        return tr("Restoring game screen...", "Restaurando pantalla del juego...");
      case RENDERING:
        return tr("Preparing the game...", "Preparando el juego...");
      default:
        return tr("Restoring RPG Maker state...", "Restaurando estado RPG Maker...");
    }
  }

  /**
   * Stops this activity's loop, records the entry as last played, then starts RpgMakerActivity
   * with the entry, state and migration session. The flag marks that a child activity now owns the
   * run, and overridePendingTransition(0, 0) turns off the switch animation.
   */
  void launchRpgMakerProcess(RomEntry entry, File restoreState) {
    stopLoop();
    entry.lastPlayedAt = System.currentTimeMillis();
    getPreferences(MODE_PRIVATE).edit().putString("nelkano-last-rom-path", entry.path).apply();
    saveLibrary();
    rpgMakerChildProcessActive = true;
    startActivity(RpgMakerActivity.intentFor(this, entry, restoreState, nelkanoMigrationSession));
    overridePendingTransition(0, 0);
  }

  @Override
  void finishLoadRpgMakerRgssPreview(RomEntry entry, File runtimeRoot, RpgMakerAndroidInfo info,
                                             File restoreState, long generation) {
    if (!isCurrentRpgMakerLaunch(entry, generation)) {
      return;
    }
    // Only XP projects with a resolved RGSS root and version go on; anything else returns to the
    // library with a message.
    if (info.rgssRoot == null || info.rgssVersion == null) {
      showLibrary();
      showStatus("RGSS XP invalido");
      return;
    }
    if (info.rgssVersion != RpgMakerVersion.XP) {
      showLibrary();
      showStatus("RGSS Android solo tiene renderer XP por ahora: " + info.versionLabel);
      return;
    }
    File rgssRoot = info.rgssRoot;
    rpgMakerRuntimeRoot = runtimeRoot;
    // All state from an earlier WebView or RGSS run is cleared before the new scene exists, so
    // loop code that checks for a null scene skips work until the initializer finishes.
    rpgMakerSaveRoot = null;
    rpgMakerWebView = null;
    clearRpgMakerRgssBitmapCache();
    rpgMakerRgssRoot = null;
    rpgMakerRgssVersion = info.rgssVersion;
    rpgMakerRgssScene = null;
    rpgMakerRgssStartedProject = null;
    rpgMakerRgssInputQueue.clear();
    rpgMakerRgssTextInputQueue.clear();
    rpgMakerRgssTextInputActive = false;
    // Audio is restored immediately only when a checkpoint file will be loaded.
    rpgMakerRgssAudioRestoreImmediate = restoreState != null && restoreState.isFile();
    synchronized (coreLock) {
      activeSystem = ActiveSystem.RPG_MAKER;
    }
    alive = true;
    running = true;
    currentRomName = info.title.isEmpty() ? entry.displayName() : info.title;
    currentSystemName = "RPG Maker XP";
    playerFullscreen = false;
    // The player screen is rebuilt only when the RGSS play area or display is missing, so a
    // relaunch keeps the current views.
    if (rpgMakerRgssPlayArea == null || display == null) {
      showPlayerScreen();
    }
    updateRpgMakerStartupStatus("Montando el proyecto...");
    // Project preparation, state loading and the initial scene run in the loop;
    // the first frame is handed to the display on the UI thread.
    pendingRpgMakerRgssInitializer = () -> {
      RgssStartedProject startedProject = null;
      RgssPreparedProject preparedProject = null;
      try {
        logRpgMakerBootstrap("core-prepare", entry, generation);
        updateRpgMakerStartupStatus("Montando el proyecto...");
        File rgssCache = new File(getCacheDir(), "rpgmaker-rgss");
        RgssStateRestoreObserver restoreObserver = new RgssStateRestoreObserver() {
          @Override
          public void onPhase(RgssStateRestorePhase phase) {
            Log.d("NelkanoRGSS", "RPGMState restore phase=" + phase);
          }

          @Override
          public boolean isCancelled() {
            // Restore work stops once the activity is no longer alive or the loop thread has been
            // interrupted.
            return !alive || Thread.currentThread().isInterrupted();
          }
        };
        RgssProjectBootstrap bootstrap = new RgssProjectBootstrap();
        preparedProject = bootstrap.prepare(rgssRoot.toPath(), rgssCache.toPath());
        logRpgMakerBootstrap("core-start scripts=" + preparedProject.scriptCount(), entry, generation);
        updateRpgMakerStartupStatus("Cargando scripts del juego...");
        // With a checkpoint the project starts from that stream and reports restore phases to the
        // observer; without one it starts fresh. The stream is closed once start returns.
        if (restoreState != null && restoreState.isFile()) {
          try (InputStream checkpoint = new BufferedInputStream(new FileInputStream(restoreState))) {
            startedProject = bootstrap.start(preparedProject, checkpoint, restoreObserver);
          }
        } else {
          startedProject = bootstrap.start(preparedProject);
        }
        // A launch replaced during the slow start has its started project closed here and
        // publishes nothing.
        if (!isCurrentRpgMakerLaunch(entry, generation)) {
          startedProject.close();
          return;
        }
        final RgssXpPlayableScene scene = startedProject.scene();
        logRpgMakerBootstrap("core-ready frames=" + startedProject.report().attemptedFrames(), entry, generation);
        rpgMakerRgssStartedProject = startedProject;
        rpgMakerRgssScene = scene;
        rpgMakerRgssRoot = startedProject.preparedProject().runtimeRoot().toFile();
        syncRpgMakerTextInputActive(scene.textInputActive());
        // The online session is attached only when a handoff was requested and the connection is
        // still up; otherwise it is detached. The flag is then reset either way.
        if (nelkanoOnlineRpgMakerHandoff && nelkanoOnline.connected()) {
          nelkanoRgssOnline.attach();
        } else {
          nelkanoRgssOnline.detach(true);
        }
        nelkanoOnlineRpgMakerHandoff = false;
        nelkanoRgssOnline.beforeFrame(scene, nelkanoOnline);
        drainRpgMakerRgssScriptTrace();
        syncRpgMakerRgssSnapshot();
        applyRpgMakerRgssAudioCommands();
        applyRpgMakerRgssMovieCommands();
        // The first frame is taken on the loop thread and handed to the UI thread with the scene's
        // frame revision, so the display can tell it apart from later frames.
        final int[] firstFrame = startedProject.initialFrameArgb();
        runOnUiThread(() -> {
          if (!isCurrentRpgMakerLaunch(entry, generation)) {
            return;
          }
          GameBoyDisplayView disp = display;
          if (disp == null) {
            // A missing display is thrown on the UI thread, outside the initializer's catch.
            throw new IllegalStateException("RGSS display was not created");
          }
          clearRpgMakerStartupStatus();
          disp.setFrame(firstFrame, rpgMakerRgssViewportWidth, rpgMakerRgssViewportHeight,
                  scene.frameRevision());
        });
      } catch (Throwable ex) {
        // Close whatever was partially built; on success the started project is kept.
        if (startedProject == null) {
          if (preparedProject != null) {
            preparedProject.close();
          }
        } else {
          startedProject.close();
        }
        rpgMakerRgssStartedProject = null;
        rpgMakerRgssScene = null;
        rpgMakerRgssRoot = null;
        nelkanoOnlineRpgMakerHandoff = false;
        nelkanoRgssOnline.detach(true);
        Log.w("NelkanoRGSS", "RGSS XP launch failed", ex);
        runOnUiThread(() -> {
          String message = tr("Could not open RGSS XP: ", "No se pudo abrir RGSS XP: ")
                  + rgssErrorMessage(ex);
          if (isDedicatedRpgMakerProcess()) {
            showRpgMakerStartupError(message);
          } else {
            showLibrary();
            showStatus(message);
          }
        });
        // The error is rethrown after cleanup and the user message, so the loop that runs the
        // initializer also sees the failure.
        throw new IllegalStateException("No se pudo abrir RGSS XP: " + rgssErrorMessage(ex), ex);
      }
    };
    logRpgMakerBootstrap("core-queued", entry, generation);
    startLoop(ActiveSystem.RPG_MAKER);
  }

  /**
   * Status text goes only to the dedicated RPG Maker screen; in this class it does nothing,
   * because isDedicatedRpgMakerProcess is false.
   */
  void updateRpgMakerStartupStatus(String message) {
    if (isDedicatedRpgMakerProcess()) {
      showRpgMakerStartupStatus(message);
    }
  }

  void logRpgMakerBootstrap(String phase, RomEntry entry, long generation) {
    Log.i("NelkanoRGSSBoot", "phase=" + phase
            + " game=" + (entry == null ? "" : entry.name)
            + " generation=" + generation);
  }

  boolean isCurrentRpgMakerLaunch(RomEntry entry, long generation) {
    // Only the launch generation identifies the current launch; the entry is not compared.
    return generation == rpgMakerLaunchGeneration;
  }

  /**
   * A blank message falls back to the exception's simple class name, so an IOException with a null
   * message gives "IOException". Any OutOfMemoryError gets a fixed out-of-memory text whatever its
   * message, and a null throwable gets an unknown-error text.
   */
  String rgssErrorMessage(Throwable throwable) {
    if (throwable == null) {
      return "error desconocido";
    }
    String message = throwable.getMessage();
    if (message == null || message.trim().isEmpty()) {
      message = throwable.getClass().getSimpleName();
    }
    if (throwable instanceof OutOfMemoryError) {
      return "memoria insuficiente al preparar graficos";
    }
    return message;
  }

  @Override
  void syncRpgMakerRgssSnapshot() {
    RgssXpPlayableScene scene = rpgMakerRgssScene;
    if (scene == null) {
      return;
    }
    rpgMakerRgssViewportWidth = scene.viewportWidth();
    rpgMakerRgssViewportHeight = scene.viewportHeight();
  }

  @Override
  void drainRpgMakerRgssScriptTrace() {
    RgssXpPlayableScene scene = rpgMakerRgssScene;
    if (scene != null) {
      scene.drainScriptTrace();
    }
  }

  /**
   * Each URI the scene asked to open is sent to the UI thread as an ACTION_VIEW intent. If no app
   * can handle it, this is logged and a status message is shown instead of crashing.
   */
  void drainRpgMakerRgssLaunchRequests() {
    RgssXpPlayableScene scene = rpgMakerRgssScene;
    if (scene == null) {
      return;
    }
    for (final String uri : scene.drainLaunchRequests()) {
      runOnUiThread(() -> {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException error) {
          Log.w("NelkanoRGSS", "No application can open RGSS URI " + uri, error);
          showStatus(tr("No application can open this link",
                  "No hay una aplicacion para abrir este enlace"));
        }
      });
    }
  }

  void loadRpgMakerRgssMap(int nextMapId, boolean suppressLoadTrace) throws IOException {
    // Map changes are left to the Ruby runtime.
    throw new IOException("Map changes are controlled by the Ruby runtime");
  }

  @Override
  String rgssDataExtension(RpgMakerVersion version) {
    return version == RpgMakerVersion.XP ? "rxdata"
            : version == RpgMakerVersion.VX ? "rvdata" : "rvdata2";
  }

  @Override
  boolean isDedicatedRpgMakerProcess() {
    return false;
  }
}
