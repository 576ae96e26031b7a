/*
 * Builds and runs the in-game player page: it lays out the emulator screen for the active system,
 * routes touch and on-screen control input to the cores, records and replays input, and opens the
 * in-game settings, load-state and error-report dialogs. showPlayerScreen rebuilds the whole view
 * tree. The screen-mode and fullscreen toggles call it again, and each rebuild also discards any
 * recording. For direct N3DS Vulkan output, a SurfaceView is bound to the native core through a
 * lifecycle keyed by a launch generation and a surface epoch, all under coreLock, so callbacks
 * from an older surface are dropped. Playback reposts a runnable on content and loops the recorded
 * steps until stopped.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelririo.nelkano.migration.NelkanoMigrationService;
import com.pelririo.nelkano.module.api.EmulationSession;
import com.pelririo.nelkano.module.api.EmulationSystem;
import com.pelririo.nelkano.module.api.PlayerActionContribution;
import com.pelririo.nelkanoandroid.controls.EmulationControlsCatalog;
import com.pelririo.nelkanoandroid.controls.EmulationControlsModule;
import com.pelririo.nelkanoandroid.migration.NelkanoAndroidReturnCoordinator;
import com.pelririo.nelkanoandroid.online.OnlineOverlayView;
import com.pelririo.nelkanoandroid.pokemon.gen3.PokemonGen3Detector;
import com.pelririo.nelkanoandroid.pokemon.gen3.PokemonGen3OnlineProfile;
import com.pelririo.nelkanoandroid.pokemon.gen3.PokemonGen3ProfileRegistry;
import com.pelririo.nelkanoandroid.streaming.StreamingSessionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds player-page behaviour on top of the settings page. The fields below belong only to
 * auto-fire, input recording and playback. Everything else it touches, such as display, coreLock,
 * frameBuffer and the n3ds fields, is used unqualified and so comes from the superclass chain.
 */
abstract class MainActivityEmulationPage extends MainActivitySettingsPage {
    /**
     * Auto-fire holds A for 45 ms of every 95 ms cycle, so A is released for the remaining 50 ms
     * before the next press.
     */
    static final long AUTO_FIRE_A_HOLD_MS = 45L;
    static final long AUTO_FIRE_A_INTERVAL_MS = 95L;
    /**
     * Added to a CHIP-8 key index before it is used as a key in the state maps, so CHIP-8 keys and
     * controller codes do not collide. For example, CHIP-8 key 0xA becomes 1010.
     * releasePlaybackInputs treats any key of 1000 or more as a CHIP-8 key.
     */
    static final int CHIP8_RECORD_KEY_OFFSET = 1000;
    /**
     * Set by code outside this class. refreshAutoFireAButton casts it to TextView, so whatever is
     * stored here must be a TextView or null.
     */
    View autoFireAButton;
    boolean autoFireAEnabled;
    /**
     * Incremented on every start and stop of playback. Each playback runnable carries the value it
     * was created with, so a runnable still queued from an earlier session returns without acting.
     */
    int inputPlaybackSession;
    Runnable autoFireARunnable;
    View recordInputButton;
    View playInputButton;
    /**
     * The recording, in order. Each step's timeMs is an offset from the first step, which is
     * always 0.
     */
    final List<RecordInputStep> recordedInputs = new ArrayList<>();
    /**
     * Last pressed state per input during recording. It is used to drop repeats, for example a
     * second press with no release in between.
     */
    final Map<Integer, Boolean> recordedInputState = new HashMap<>();
    /**
     * Inputs currently pressed by playback, so releasePlaybackInputs can release exactly those
     * when the loop wraps or playback stops.
     */
    final Map<Integer, Boolean> playbackInputState = new HashMap<>();
    /**
     * Uptime of the last recorded step. 0 means no step has been recorded yet in this recording,
     * so the next step gets no elapsed gap.
     */
    long lastRecordedInputAtMs;
    boolean inputRecordingEnabled;
    boolean inputPlaybackActive;
    /**
     * Non-null exactly while playback is scheduled. startInputPlayback uses it to refuse a second
     * start.
     */
    Runnable playbackRunnable;
    /**
     * Index of the next step in recordedInputs to apply.
     */
    int playbackIndex;
    /**
     * Uptime at which the current pass over the recording began. Step timeMs values are measured
     * against it.
     */
    long playbackStartAtMs;

    @Override
    protected void setRuntimeScreenFillHeight(boolean fillHeight) {
        // Forwards the fill-height choice to the controls module, which owns the runtime screen
        // layer.
        controlsModule().setRuntimeScreenFillHeight(fillHeight);
    }

    /**
     * Only raises the returnRequested flag and tells the user a save is under way. It does not
     * call returnToOriginGba.
     */
    void requestReturnToOriginGba() {
        nelkanoMigrationSession.returnRequested = true;
        showStatus("Guardando RPG Maker antes de volver a GBA...");
    }

    /**
     * Returns from an RPG Maker session to the GBA game it was migrated from. The return
     * coordinator writes the migrated party and PC storage into a state file, and that file is
     * then launched with the origin ROM.
     */
    void returnToOriginGba() {
        RomEntry originEntry = nelkanoMigrationSession.originEntry;
        File originState = nelkanoMigrationSession.originState;
        // A return needs the origin ROM entry and an existing origin state file. Otherwise nothing
        // is prepared and only a status message appears.
        if (originEntry == null || originState == null || !originState.isFile()) {
            showStatus("No hay una sesion GBA de origen pendiente.");
            return;
        }
        try {
            NelkanoAndroidReturnCoordinator.PreparedReturn prepared = NelkanoAndroidReturnCoordinator.prepare(
                    rpgMakerRuntimeRoot,
                    originState,
                    nelkanoMigrationSession.originFamily,
                    new File(originEntry.path));
            File targetState = prepared.stateFile;
            NelkanoMigrationService.ReturnResult result = prepared.result;
            showStatus("Retorno preparado: " + result.partyWritten + " party, " + result.storageWritten + " PC.");
            // The migration session is cleared before launching, so returnToOriginGba and the
            // return button in the top bar see no origin afterwards.
            nelkanoMigrationSession.clear();
            // The handoff flag is raised only for the duration of launchRom, and only when online
            // is connected. The finally block lowers it even if the launch throws.
            nelkanoOnlineRpgMakerHandoff = nelkanoOnline.connected();
            try {
                launchRom(originEntry, targetState);
            } finally {
                nelkanoOnlineRpgMakerHandoff = false;
            }
        } catch (Throwable failure) {
            Log.w("NelkanoReturn", "GBA return failed", failure);
            showStatus("No se pudo volver a GBA: " + failure.getMessage());
        }
    }

    /**
     * The two shorter overloads default controls to null and compact to false. All three end in
     * AndroidPageChrome.pageRoot.
     */
    @Override
    View pageRoot(String title, View content) {
        return pageRoot(title, null, content);
    }

    @Override
    View pageRoot(String title, View controls, View content) {
        return pageRoot(title, controls, content, false);
    }

    @Override
    View pageRoot(String title, View controls, View content, boolean compact) {
        return AndroidPageChrome.pageRoot(this, titleText(title), controls, content, compact);
    }

    @Override
    void showPlayerScreen() {
        currentPage = UiPage.PLAYER;
        publishModuleSession();
        // Runs before the old views are removed, so an N3DS Vulkan surface that is still attached
        // is cleared with recoverable set to true while its tokens still match.
        prepareN3dsVulkanSurfaceRebind();
        content.removeAllViews();
        bottomNav.setVisibility(View.GONE);
        LinearLayout screen = vertical();
        // Fullscreen uses no padding. Otherwise compact phones get 10 dp sides and 6 dp top and
        // bottom, and other screens get 18 dp and 10 dp.
        screen.setPadding(playerFullscreen ? 0 : dp(AndroidResponsiveUi.isCompactPhone(this) ? 10 : 18),
                playerFullscreen ? 0 : dp(AndroidResponsiveUi.isCompactPhone(this) ? 6 : 10),
                playerFullscreen ? 0 : dp(AndroidResponsiveUi.isCompactPhone(this) ? 10 : 18),
                playerFullscreen ? 0 : dp(AndroidResponsiveUi.isCompactPhone(this) ? 6 : 10));
        screen.setBackgroundColor(DesignTokens.COLOR_APP_BG);
        // In fullscreen no top bar is built, so the badge and indicator references from the
        // previous layout are dropped instead of pointing at detached views.
        if (playerFullscreen) {
            fpsBadge = null;
            autoSaveIndicator = null;
        } else {
            screen.addView(playerTopBar(), new LinearLayout.LayoutParams(
                    -1, dp(AndroidResponsiveUi.isCompactPhone(this) ? 48 : 54)));
            divider(screen);
        }
        FrameLayout area = new FrameLayout(this);
        // Only an RPG Maker session keeps a reference to the play area; any other system sets it
        // to null.
        rpgMakerRgssPlayArea = activeSystem == ActiveSystem.RPG_MAKER ? area : null;
        area.setBackgroundColor(DesignTokens.COLOR_PLAYER_SCREEN_BG);
        // Returns false, so the touch still reaches the child views. Any finger down or move only
        // switches the UI out of gamepad navigation mode.
        area.setOnTouchListener((ignoredView, event) -> {
            if (event != null && (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                    || event.getActionMasked() == MotionEvent.ACTION_MOVE)) {
                setGamepadNavigationMode(false);
            }
            return false;
        });
        // A null activeSystem falls back to the GAME_BOY layer.
        EmulationControlsModule.RuntimeScreenLayer displayLayer = controlsModule()
                .createRuntimeScreenLayer((activeSystem == null ? ActiveSystem.GAME_BOY : activeSystem).name());
        area.addView(displayLayer, new FrameLayout.LayoutParams(-1, -1));
        if (activeSystem == ActiveSystem.RPG_MAKER) {
            // An existing RPG Maker WebView is reused. display is nulled, so restoreCurrentFrame
            // and touch mapping have no bitmap display for this session.
            if (rpgMakerWebView != null) {
                WebView webView = rpgMakerWebView;
                display = null;
                // A view can have only one parent, and Android throws when adding a view that
                // still has one. The WebView is therefore detached from the previous page's layer
                // first. The same is done for the RGSS display and movie views below.
                if (webView.getParent() instanceof ViewGroup parent) {
                    parent.removeView(webView);
                }
                displayLayer.addView(webView, new FrameLayout.LayoutParams(-1, -1));
            } else {
                // Without a WebView, the RGSS path reuses the existing bitmap display if there is
                // one and creates one otherwise.
                GameBoyDisplayView rgssDisplay = display;
                if (rgssDisplay == null) {
                    rgssDisplay = new GameBoyDisplayView(this);
                    display = rgssDisplay;
                }
                rgssDisplay.setBackgroundColor(Color.TRANSPARENT);
                rgssDisplay.setStretchToFill(playerDisplayStretchToFill);
                rgssDisplay.setIntegerScale(false);
                if (rgssDisplay.getParent() instanceof ViewGroup parent) {
                    parent.removeView(rgssDisplay);
                }
                displayLayer.addView(rgssDisplay, new FrameLayout.LayoutParams(-1, -1));
                // The movie TextureView, when present, is added after the display, so it draws
                // over the rendered frame.
                TextureView movieView = rpgMakerRgssMovieView;
                if (movieView != null) {
                    if (movieView.getParent() instanceof ViewGroup parent) {
                        parent.removeView(movieView);
                    }
                    displayLayer.addView(movieView, new FrameLayout.LayoutParams(-1, -1));
                }
            }
        } else {
            // Leaving RPG Maker drops the WebView reference, so a later RPG Maker page cannot
            // re-attach a stale one.
            rpgMakerWebView = null;
            // Direct presentation needs both the N3DS system and a pending Vulkan presentation
            // request. Every other case takes the software display path below.
            boolean directN3dsPresentation = activeSystem == ActiveSystem.N3DS && n3dsVulkanPresentationRequested;
            android.util.Log.w("Nelkano3dsVulkan", "page direct=" + directN3dsPresentation
                    + " requested=" + n3dsVulkanPresentationRequested
                    + " handle_ready=" + (n3dsHandle != 0L));
            if (directN3dsPresentation) {
                SurfaceView surface = new SurfaceView(this);
                long generation;
                long epoch;
                // All surface bookkeeping is done under coreLock because the bind and clear paths
                // read and change the same fields.
                synchronized (coreLock) {
                    // A surface left from an earlier page is cleared with its own stored tokens
                    // and recoverable set to true, so emulation keeps its state while the new
                    // surface takes over.
                    SurfaceView staleSurface = n3dsVulkanSurface;
                    if (staleSurface != null && staleSurface != surface) {
                        clearN3dsVulkanSurface(staleSurface, n3dsVulkanSurfaceLaunchGeneration,
                                n3dsVulkanSurfaceEpoch, true);
                    }
                    generation = n3dsVulkanLaunchGeneration;
                    epoch = n3dsVulkanSurfaceEpoch;
                    // If the lifecycle already has a rebind pending for this generation and epoch,
                    // for example one started by prepareN3dsVulkanSurfaceRebind, that epoch is
                    // kept. Otherwise a new rebind is started and its epoch is used.
                    if (!n3dsVulkanSurfaceLifecycle.isPending(generation, epoch)) {
                        epoch = n3dsVulkanSurfaceLifecycle.beginRebind(
                                generation, SystemClock.uptimeMillis(), false);
                    }
                    // The extent is reset to 0×0 because it is unknown until surfaceChanged
                    // reports it. Until then the bind path falls back to the holder's surface
                    // frame.
                    n3dsVulkanSurface = surface;
                    n3dsVulkanSurfaceLaunchGeneration = generation;
                    n3dsVulkanSurfaceEpoch = epoch;
                    n3dsPendingVulkanHolder = surface.getHolder();
                    n3dsPendingVulkanWidth = 0;
                    n3dsPendingVulkanHeight = 0;
                    n3dsVulkanSurfacePortrait = false;
                    n3dsVulkanSurfaceBindAttempted = false;
                    n3dsVulkanSurfaceBound = false;
                }
                // These captured values tag every callback and posted runnable for this surface.
                // Each one checks them against the current fields, so work from a replaced surface
                // or an older epoch does nothing.
                final SurfaceView expectedSurface = surface;
                final long expectedGeneration = generation;
                final long expectedEpoch = epoch;
                surface.setZOrderOnTop(false);
                surface.setOnTouchListener((ignoredView, event) -> handleNdsDisplayTouch(event));
                // The holder callbacks feed the bind. Creation records the holder with no extent,
                // a size change records the extent and tries to bind, and destruction clears with
                // recoverable set to false, which stops the core.
                surface.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override public void surfaceCreated(SurfaceHolder holder) {
                        // An early exit for a surface that has been replaced.
                        // rememberN3dsVulkanSurface checks the same thing again under the lock.
                        if (n3dsVulkanSurface != expectedSurface) return;
                        android.util.Log.w("Nelkano3dsVulkan", "surfaceCreated=pending_extent");
                        rememberN3dsVulkanSurface(expectedSurface, holder, 0, 0,
                                "surface_created", expectedGeneration, expectedEpoch);
                    }
                    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        rememberN3dsVulkanSurface(expectedSurface, holder, width, height,
                                "surface_changed", expectedGeneration, expectedEpoch);
                    }
                    @Override public void surfaceDestroyed(SurfaceHolder holder) {
                        clearN3dsVulkanSurface(expectedSurface, expectedGeneration, expectedEpoch, false);
                    }
                });
                displayLayer.addView(surface, new FrameLayout.LayoutParams(-1, -1));
                // Starts a poll on the UI thread that retries the bind until it succeeds, is
                // deferred or times out. This covers surfaces whose holder callbacks fired before
                // the tokens were in place.
                armN3dsVulkanSurfaceBind(surface, expectedGeneration, expectedEpoch);
            } else {
                // When not presenting directly, any bound N3DS surface is cleared with recoverable
                // set to false. Every surface field is then reset, even if the token check made
                // the clear do nothing.
                synchronized (coreLock) {
                    if (n3dsVulkanSurface != null) {
                        clearN3dsVulkanSurface(n3dsVulkanSurface, n3dsVulkanSurfaceLaunchGeneration,
                                n3dsVulkanSurfaceEpoch, false);
                    }
                    n3dsVulkanSurface = null;
                    n3dsPendingVulkanHolder = null;
                    n3dsVulkanSurfacePortrait = false;
                    n3dsVulkanSurfaceBindAttempted = false;
                    n3dsVulkanSurfaceBound = false;
                }
            }
            // A fresh display is always created on this path. In direct N3DS mode it is only
            // INVISIBLE: it keeps its layout size, so handleNdsDisplayTouch can still map points
            // through it while the SurfaceView shows the picture.
            display = new GameBoyDisplayView(this);
            display.setBackgroundColor(Color.TRANSPARENT);
            display.setStretchToFill(playerDisplayStretchToFill);
            display.setIntegerScale(false);
            // Only NDS and N3DS displays take touch input, which is turned into bottom-screen
            // coordinates by handleNdsDisplayTouch.
            if (activeSystem == ActiveSystem.NDS || activeSystem == ActiveSystem.N3DS) {
                display.setOnTouchListener((ignoredView, event) -> handleNdsDisplayTouch(event));
            }
            display.setVisibility(directN3dsPresentation ? View.INVISIBLE : View.VISIBLE);
            displayLayer.addView(display, new FrameLayout.LayoutParams(-1, -1));
        }
        onlineOverlayView = new OnlineOverlayView(this);
        // The online overlay is added for every system but is shown only for GBA while online is
        // connected. Peers are loaded only when it is shown.
        boolean showOnlineOverlay = nelkanoOnline.connected() && activeSystem == ActiveSystem.GBA;
        onlineOverlayView.setVisibility(showOnlineOverlay ? View.VISIBLE : View.GONE);
        if (showOnlineOverlay) onlineOverlayView.setPeers(nelkanoOnline.peers());
        displayLayer.addView(onlineOverlayView, new FrameLayout.LayoutParams(-1, -1));
        area.addView(playerChrome(), new FrameLayout.LayoutParams(-1, -1));
        autoSaveIndicator = autoSaveIndicatorView();
        autoSaveIndicator.setVisibility(View.GONE);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                dp(28), dp(28), Gravity.TOP | Gravity.RIGHT);
        // In fullscreen the right margin is 8 + 32 + 4 × 2 = 48 dp instead of 8 dp. At density 2
        // that is 96 px.
        indicatorParams.setMargins(0, dp(8), playerFullscreen ? dp(8) + dp(32) + dp(4) * 2 : dp(8), 0);
        area.addView(autoSaveIndicator, indicatorParams);
        playerInputControls = systemOverlayControls();
        area.addView(playerInputControls, new FrameLayout.LayoutParams(-1, -1));
        screen.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
        content.addView(screen);
        // The whole screen layout, top bar included, is what streaming captures.
        setStreamingCaptureView(screen);
        attachPlayerGamepadInput(area);
        // RPG Maker draws through its WebView or RGSS rendering, so only the other systems get the
        // last frame pushed back into the new display.
        if (activeSystem != ActiveSystem.RPG_MAKER) {
            restoreCurrentFrame();
        }
        if (activeSystem == ActiveSystem.RPG_MAKER && rpgMakerWebView != null) {
            rpgMakerWebView.requestFocus();
        }
        updatePlayerInputControlsVisibility();
        // Every rebuild stops playback and recording and empties the recording. Toggling
        // fullscreen or the NDS screen mode therefore discards recorded input.
        stopInputPlayback();
        stopInputRecording();
        recordedInputs.clear();
        refreshInputButtons();
        // Outside fullscreen, focus goes to the first gamepad-focusable view once layout has run.
        // Fullscreen instead focuses the decor view in togglePlayerFullscreen.
        if (!playerFullscreen) {
            focusFirstGamepadAfterLayout();
        }
    }

    @Override
    void prepareN3dsVulkanSurfaceRebind() {
        synchronized (coreLock) {
            if (activeSystem != ActiveSystem.N3DS || n3dsHandle == 0L || !n3dsVulkanPresentationRequested) return;
            long requestedGeneration = n3dsVulkanLaunchGeneration;
            SurfaceView existing = n3dsVulkanSurface;
            // With no surface and a rebind already pending for this generation, a new epoch would
            // only orphan the pending one, so the method returns.
            if (existing == null && n3dsVulkanSurfaceLifecycle.isPending(
                    requestedGeneration, n3dsVulkanSurfaceEpoch)) return;
            // The old tokens are read before the fields change. The clear below matches against
            // the stored fields, so it must run while they still hold the old generation and
            // epoch; otherwise the token check would skip the native clear.
            long existingGeneration = n3dsVulkanSurfaceLaunchGeneration;
            long existingEpoch = n3dsVulkanSurfaceEpoch;
            long nextEpoch = n3dsVulkanSurfaceLifecycle.beginRebind(
                    requestedGeneration, SystemClock.uptimeMillis(), false);
            if (existing != null) {
                clearN3dsVulkanSurface(existing, existingGeneration, existingEpoch, true);
            }
            n3dsVulkanSurfaceLaunchGeneration = requestedGeneration;
            n3dsVulkanSurfaceEpoch = nextEpoch;
        }
    }

    /**
     * Records a holder, and its extent when it is known, then attempts a bind. Callers pass the
     * tokens captured when the surface was created, and any mismatch with the current fields or
     * the lifecycle ends the call with nothing changed.
     */
    private void rememberN3dsVulkanSurface(
            SurfaceView expectedSurface, SurfaceHolder holder, int width, int height,
            String stage, long expectedGeneration, long expectedEpoch) {
        synchronized (coreLock) {
            if (n3dsVulkanSurface != expectedSurface || holder == null) return;
            if (n3dsVulkanSurfaceLaunchGeneration != expectedGeneration
                    || n3dsVulkanSurfaceEpoch != expectedEpoch
                    || !n3dsVulkanSurfaceLifecycle.canBind(expectedGeneration, expectedEpoch)) return;
            n3dsPendingVulkanHolder = holder;
            // A zero or negative extent keeps the previous one. Portrait means width ≤ height, so
            // a square 1080×1080 surface counts as portrait.
            if (width > 0 && height > 0) {
                n3dsPendingVulkanWidth = width;
                n3dsPendingVulkanHeight = height;
                n3dsVulkanSurfacePortrait = width <= height;
            }
            // coreLock is a Java monitor and is reentrant, so calling the bind while holding it is
            // allowed.
            bindPendingN3dsVulkanSurface(
                    n3dsHandle, expectedSurface, stage, expectedGeneration, expectedEpoch);
        }
    }

    /**
     * Binds whatever surface is current, using its own stored tokens.
     */
    void bindPendingN3dsVulkanSurface(long launchHandle, String stage) {
        bindPendingN3dsVulkanSurface(launchHandle, n3dsVulkanSurface, stage,
                n3dsVulkanSurfaceLaunchGeneration, n3dsVulkanSurfaceEpoch);
    }

    /**
     * Hands the pending surface to the native core once everything matches: the same launch
     * handle, N3DS active, the same surface, presentation requested and matching tokens. On a
     * successful bind it starts the N3DS loop and audio if a start was pending; on a failed bind
     * it stops emulation.
     */
    private void bindPendingN3dsVulkanSurface(
            long launchHandle, SurfaceView expectedSurface, String stage,
            long expectedGeneration, long expectedEpoch) {
        synchronized (coreLock) {
            // A zero handle or one from another launch means the core this surface was meant for
            // is gone, so nothing is bound.
            if (launchHandle == 0L || launchHandle != n3dsHandle
                    || activeSystem != ActiveSystem.N3DS
                    || expectedSurface == null || n3dsVulkanSurface != expectedSurface
                    || !n3dsVulkanPresentationRequested
                    || n3dsVulkanSurfaceLaunchGeneration != expectedGeneration
                    || n3dsVulkanSurfaceEpoch != expectedEpoch
                    || !n3dsVulkanSurfaceLifecycle.canBind(
                            expectedGeneration, expectedEpoch)) return;
            SurfaceHolder holder = n3dsPendingVulkanHolder;
            Rect frame = holder == null ? null : holder.getSurfaceFrame();
            // The recorded extent wins. Without one, the holder's current frame is used, and with
            // no holder at all the size is 0, which blocks the bind below.
            int width = n3dsPendingVulkanWidth > 0
                    ? n3dsPendingVulkanWidth : frame == null ? 0 : frame.width();
            int height = n3dsPendingVulkanHeight > 0
                    ? n3dsPendingVulkanHeight : frame == null ? 0 : frame.height();
            // A host that is not attached, visible, focused and shown is deferred rather than
            // failed. onN3dsVulkanHostVisibilityChanged retries once it becomes visible.
            if (!isN3dsVulkanHostReady(expectedSurface)) {
                n3dsVulkanSurfaceLifecycle.deferHost(expectedGeneration, expectedEpoch);
                android.util.Log.w("Nelkano3dsVulkan", describeN3dsVulkanBindState(
                        "deferred_" + stage, launchHandle, expectedSurface, holder,
                        width, height, expectedGeneration, expectedEpoch));
                return;
            }
            n3dsVulkanSurfaceLifecycle.resumeHost(
                    expectedGeneration, expectedEpoch, SystemClock.uptimeMillis());
            // An invalid surface or a zero size returns without failing, so a later surfaceChanged
            // or poll tick can still bind.
            if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()
                    || width <= 0 || height <= 0) return;
            n3dsVulkanSurfacePortrait = width <= height;
            // The lifecycle may refuse the bind, for example when one is already in progress for
            // these tokens. That check has to pass before the native call.
            if (!n3dsVulkanSurfaceLifecycle.beginBind(expectedGeneration, expectedEpoch)) return;
            n3dsVulkanSurfaceBindAttempted = true;
            // The native call's result is stored both in the field and in the lifecycle. Only a
            // true result marks the surface as bound, and clearN3dsVulkanSurface only calls the
            // native clear for a bound surface.
            boolean bound = N3dsNative.setVulkanSurface(launchHandle, holder.getSurface());
            n3dsVulkanSurfaceBound = bound;
            n3dsVulkanSurfaceLifecycle.completeBind(
                    expectedGeneration, expectedEpoch, bound);
            android.util.Log.w("Nelkano3dsVulkan", describeN3dsVulkanBindState(
                    (bound ? "bound_" : "native_false_") + stage, launchHandle, expectedSurface,
                    holder, width, height, expectedGeneration, expectedEpoch));
            // The pending loop start is consumed here, so the loop and audio start once per bind
            // rather than on every later rebind.
            if (bound && n3dsVulkanLoopStartPending) {
                n3dsVulkanLoopStartPending = false;
                startLoop(ActiveSystem.N3DS);
                startAudio();
            } else if (!bound) {
                n3dsVulkanLoopStartPending = false;
                running = false;
                alive = false;
                stopAudio();
            }
        }
    }

    /**
     * Detaches a surface from the native core and resets the pending holder, extent and flags.
     * recoverable set to true keeps the session going for a rebind. False marks the lifecycle
     * failed and stops running, alive and audio. Calls with stale tokens do nothing.
     */
    private void clearN3dsVulkanSurface(SurfaceView expectedSurface, long expectedGeneration,
                                        long expectedEpoch, boolean recoverable) {
        synchronized (coreLock) {
            if (expectedSurface == null || n3dsVulkanSurface != expectedSurface
                    || n3dsVulkanSurfaceLaunchGeneration != expectedGeneration
                    || n3dsVulkanSurfaceEpoch != expectedEpoch) return;
            long handle = n3dsHandle;
            SurfaceHolder holder = n3dsPendingVulkanHolder;
            Rect frame = holder == null ? null : holder.getSurfaceFrame();
            int width = n3dsPendingVulkanWidth > 0
                    ? n3dsPendingVulkanWidth : frame == null ? 0 : frame.width();
            int height = n3dsPendingVulkanHeight > 0
                    ? n3dsPendingVulkanHeight : frame == null ? 0 : frame.height();
            // The native clear runs only for a surface that was actually bound on a live N3DS
            // handle.
            if (handle != 0L && activeSystem == ActiveSystem.N3DS
                    && n3dsVulkanSurfaceBound) {
                N3dsNative.clearVulkanSurface(handle);
            }
            n3dsPendingVulkanHolder = null;
            n3dsPendingVulkanWidth = 0;
            n3dsPendingVulkanHeight = 0;
            n3dsVulkanSurfacePortrait = false;
            n3dsVulkanSurfaceBindAttempted = false;
            n3dsVulkanSurfaceBound = false;
            if (!recoverable) {
                n3dsVulkanSurfaceLifecycle.fail(expectedGeneration, expectedEpoch);
                n3dsVulkanLoopStartPending = false;
                running = false;
                alive = false;
                stopAudio();
                android.util.Log.e("Nelkano3dsVulkan", describeN3dsVulkanBindState(
                        "failed_surface_destroyed", handle, expectedSurface, holder,
                        width, height, expectedGeneration, expectedEpoch));
            }
            // Runs last and only after the token check passed, so a stale call never drops a newer
            // surface.
            n3dsVulkanSurface = null;
        }
    }

    /**
     * Bundles the token checks under coreLock so the UI-thread poll can test them without holding
     * the lock across the bind itself.
     */
    private boolean shouldAttemptN3dsVulkanBind(
            SurfaceView expectedSurface, long expectedGeneration, long expectedEpoch) {
        synchronized (coreLock) {
            return n3dsVulkanSurface == expectedSurface
                    && n3dsVulkanSurfaceLaunchGeneration == expectedGeneration
                    && n3dsVulkanSurfaceEpoch == expectedEpoch
                    && n3dsVulkanSurfaceLifecycle.canBind(expectedGeneration, expectedEpoch);
        }
    }

    /**
     * Polls on the UI thread through the view's message queue. Each tick records the current frame
     * and tries to bind, then stops once the tokens no longer allow binding, for example after a
     * successful bind or a clear. It also stops when the host is deferred, and re-posts itself 16
     * ms later until the lifecycle deadline runs out.
     */
    private void armN3dsVulkanSurfaceBind(SurfaceView surfaceView, long expectedGeneration,
                                          long expectedEpoch) {
        surfaceView.post(new Runnable() {
            @Override public void run() {
                // The first check drops ticks for a replaced surface before the holder is read.
                if (!shouldAttemptN3dsVulkanBind(surfaceView, expectedGeneration, expectedEpoch)) return;
                SurfaceHolder holder = surfaceView.getHolder();
                Rect frame = holder.getSurfaceFrame();
                rememberN3dsVulkanSurface(surfaceView, holder, frame.width(), frame.height(),
                        "ui_ready", expectedGeneration, expectedEpoch);
                // Checked again because the remember-and-bind call above may have bound, cleared
                // or failed this surface.
                if (!shouldAttemptN3dsVulkanBind(surfaceView, expectedGeneration, expectedEpoch)) return;
                boolean expired;
                synchronized (coreLock) {
                    // A deferred host is not timed out. The visibility callback starts a new poll
                    // when the host returns.
                    if (n3dsVulkanSurfaceLifecycle.isDeferred(expectedGeneration, expectedEpoch)) return;
                    expired = n3dsVulkanSurfaceLifecycle.deadlineExpired(
                            expectedGeneration, expectedEpoch, SystemClock.uptimeMillis());
                }
                // The deadline is measured by the lifecycle from uptimeMillis. Once it passes, the
                // surface gets one last bind attempt and is then failed or deferred.
                if (!expired) surfaceView.postDelayed(this, 16L);
                else finishN3dsVulkanBindTimeout(surfaceView, expectedGeneration, expectedEpoch);
            }
        });
    }

    private void finishN3dsVulkanBindTimeout(
            SurfaceView surfaceView, long expectedGeneration, long expectedEpoch) {
        bindPendingN3dsVulkanSurface(n3dsHandle, surfaceView, "timeout_final",
                expectedGeneration, expectedEpoch);
        // If the last attempt succeeded or the tokens changed, the bind is no longer pending and
        // nothing more is done.
        synchronized (coreLock) {
            if (n3dsVulkanSurface != surfaceView
                    || n3dsVulkanSurfaceLaunchGeneration != expectedGeneration
                    || n3dsVulkanSurfaceEpoch != expectedEpoch
                    || !n3dsVulkanSurfaceLifecycle.isPending(
                            expectedGeneration, expectedEpoch)) return;
            SurfaceHolder holder = n3dsPendingVulkanHolder;
            Rect frame = holder == null ? null : holder.getSurfaceFrame();
            int width = n3dsPendingVulkanWidth > 0
                    ? n3dsPendingVulkanWidth : frame == null ? 0 : frame.width();
            int height = n3dsPendingVulkanHeight > 0
                    ? n3dsPendingVulkanHeight : frame == null ? 0 : frame.height();
            if (isN3dsVulkanHostReady(surfaceView)) {
                // failTimeout may refuse, for example when the lifecycle no longer counts the
                // deadline as passed. In that case the session is left running.
                if (!n3dsVulkanSurfaceLifecycle.failTimeout(
                        expectedGeneration, expectedEpoch, SystemClock.uptimeMillis())) return;
                n3dsVulkanSurfaceBindAttempted = true;
                n3dsVulkanSurfaceBound = false;
                n3dsVulkanLoopStartPending = false;
                running = false;
                alive = false;
                stopAudio();
                android.util.Log.e("Nelkano3dsVulkan", describeN3dsVulkanBindState(
                        "failed_timeout", n3dsHandle, surfaceView, holder,
                        width, height, expectedGeneration, expectedEpoch));
            } else {
                n3dsVulkanSurfaceLifecycle.deferHost(expectedGeneration, expectedEpoch);
                android.util.Log.w("Nelkano3dsVulkan", describeN3dsVulkanBindState(
                        "deferred_timeout", n3dsHandle, surfaceView, holder,
                        width, height, expectedGeneration, expectedEpoch));
            }
        }
    }

    @Override
    void onN3dsVulkanHostVisibilityChanged(boolean visible, String cause) {
        SurfaceView surfaceView;
        long generation;
        long epoch;
        synchronized (coreLock) {
            surfaceView = n3dsVulkanSurface;
            generation = n3dsVulkanSurfaceLaunchGeneration;
            epoch = n3dsVulkanSurfaceEpoch;
            if (surfaceView == null || !n3dsVulkanSurfaceLifecycle.isPending(generation, epoch)) return;
            if (!visible) {
                n3dsVulkanSurfaceLifecycle.deferHost(generation, epoch);
                SurfaceHolder currentHolder = n3dsPendingVulkanHolder;
                android.util.Log.w("Nelkano3dsVulkan", describeN3dsVulkanBindState(
                        "deferred_" + cause, n3dsHandle, surfaceView, currentHolder,
                        n3dsPendingVulkanWidth, n3dsPendingVulkanHeight, generation, epoch));
                return;
            }
        }
        // These calls run outside the synchronized block. The bind takes the lock itself and
        // re-checks the tokens captured above.
        bindPendingN3dsVulkanSurface(n3dsHandle, surfaceView, cause, generation, epoch);
        if (shouldAttemptN3dsVulkanBind(surfaceView, generation, epoch)) {
            armN3dsVulkanSurfaceBind(surfaceView, generation, epoch);
        }
    }

    /**
     * All five view conditions must hold. A surface that is attached but has lost window focus,
     * for example behind a dialog, is not ready.
     */
    private boolean isN3dsVulkanHostReady(SurfaceView surfaceView) {
        return surfaceView != null
                && surfaceView.isAttachedToWindow()
                && surfaceView.getWindowVisibility() == View.VISIBLE
                && surfaceView.hasWindowFocus()
                && surfaceView.isShown();
    }

    /**
     * Formats one log line from the view flags, surface validity, extent, tokens and lifecycle
     * state. A null surfaceView or holder reports false for the flags that depend on it.
     */
    private String describeN3dsVulkanBindState(
            String stage, long handle, SurfaceView surfaceView, SurfaceHolder holder,
            int width, int height, long launchGeneration, long surfaceEpoch) {
        boolean surfaceValid = holder != null
                && holder.getSurface() != null
                && holder.getSurface().isValid();
        return "cause=" + stage
                + " handle=" + handle
                + " attached=" + (surfaceView != null && surfaceView.isAttachedToWindow())
                + " visible=" + (surfaceView != null
                && surfaceView.getWindowVisibility() == View.VISIBLE)
                + " focus=" + (surfaceView != null && surfaceView.hasWindowFocus())
                + " shown=" + (surfaceView != null && surfaceView.isShown())
                + " surfaceValid=" + surfaceValid
                + " extent=" + width + "x" + height
                + " generation=" + launchGeneration
                + " epoch=" + surfaceEpoch
                + " state=" + n3dsVulkanSurfaceLifecycle.state(
                        launchGeneration, surfaceEpoch);
    }

    @Override
    void attachPlayerGamepadInput(View root) {
        // The root stays non-focusable and only listens. Key and motion events reach these
        // listeners only when they are dispatched to the root.
        root.setFocusableInTouchMode(false);
        root.setFocusable(false);
        root.setOnKeyListener((view, keyCode, event) -> handleGamepadKeyEvent(event));
        root.setOnGenericMotionListener((view, event) -> handleGamepadMotionEvent(event));
    }

    @Override
    View playerTopBar() {
        LinearLayout bar = horizontal();
        GameRuntimePolicy policy = GameRuntimePolicy.forEntry(activeEntry);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        View back = iconButton(R.drawable.ic_player_back, view -> leavePlayerScreen());
        bar.addView(iconButton(R.drawable.button_fullscreen, view -> togglePlayerFullscreen()),
                new LinearLayout.LayoutParams(dp(AndroidResponsiveUi.isCompactPhone(this) ? 36 : 38),
                        dp(AndroidResponsiveUi.isCompactPhone(this) ? 36 : 38)));
        LinearLayout labels = vertical();
        labels.setPadding(dp(AndroidResponsiveUi.isCompactPhone(this) ? 8 : 12), 0, 0, 0);
        TextView title = titleText(currentRomName);
        title.setSingleLine(true);
        labels.addView(title);
        labels.addView(mutedText(currentSystemName));
        bar.addView(labels, new LinearLayout.LayoutParams(0, -1, 1));
        // No FPS or streaming badge is created in this bar, so the fields are cleared.
        // refreshStreamingBadge then sees null.
        fpsBadge = null;
        streamingStatusBadge = null;
        if (supportsNelkanoOnlineLayer()) {
            bar.addView(onlineHeaderButton(), headerActionParams());
        }
        // The return button is shown only for an RPG Maker session that still has a migration
        // origin. Clicking it only requests the return.
        if (activeSystem == ActiveSystem.RPG_MAKER && nelkanoMigrationSession.originEntry != null) {
            View returnBridge = iconButton(R.drawable.ic_player_back, view -> requestReturnToOriginGba());
            returnBridge.setContentDescription("Volver al juego GBA de origen");
            bar.addView(returnBridge, headerActionParams());
        }
        if (policy.emulatorSettingsAllowed()) {
            bar.addView(iconButton(R.drawable.ic_player_settings, view -> showEmulatorSettings()),
                    headerActionParams());
        }
        // One session snapshot is built and shared by every contribution and its click handler, so
        // a handler sees the state from when the bar was built.
        EmulationSession moduleSession = moduleHostSession();
        for (PlayerActionContribution contribution : NelkanoApplication
                .modules(this)
                .playerActionContributions(moduleSession)) {
            View pluginButton = iconButton(
                    contribution.iconResource,
                    view -> contribution.perform(this, moduleSession));
            pluginButton.setContentDescription(contribution.contentDescription);
            bar.addView(pluginButton, headerActionParams());
        }
        bar.addView(back, headerActionParams());
        refreshStreamingBadge();
        return bar;
    }

    /**
     * Describes the session to modules. It counts as running only while the player page is shown
     * and the core is alive. A null activeSystem is passed to fromName as null.
     */
    EmulationSession moduleHostSession() {
        EmulationSystem system = EmulationSystem.fromName(
                activeSystem == null ? null : activeSystem.name());
        return new EmulationSession(
                system,
                currentPage == UiPage.PLAYER && alive,
                playerFullscreen);
    }

    /**
     * Leaving the player is simply showing the library.
     */
    void leavePlayerScreen() {
        showLibrary();
    }

    /**
     * A transparent 20 dp small spinner. showPlayerScreen places it in a 28 dp box at the top
     * right.
     */
    @Override
    View autoSaveIndicatorView() {
        LinearLayout indicator = horizontal();
        indicator.setGravity(Gravity.CENTER);
        indicator.setPadding(0, 0, 0, 0);
        indicator.setBackgroundColor(Color.TRANSPARENT);
        indicator.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        return indicator;
    }

    @Override
    void setAutoSaveIndicatorVisible(boolean visible) {
        // Posted to the UI thread so cores can call it from any thread. The field is read when the
        // post runs, so the indicator of a rebuilt page is the one updated.
        runOnUiThread(() -> {
            View indicator = autoSaveIndicator;
            if (indicator != null) {
                indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Returns an empty full-size layer for systems other than NDS and N3DS, so the caller can
     * always add it. The two dual-screen systems get the screen selector centred 8 dp from the
     * top.
     */
    @Override
    View playerChrome() {
        FrameLayout chrome = new FrameLayout(this);
        if (activeSystem != ActiveSystem.NDS && activeSystem != ActiveSystem.N3DS) return chrome;

        View selector = ndsScreenSelector();
        FrameLayout.LayoutParams selectorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(34), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        selectorParams.setMargins(0, dp(8), 0, 0);
        chrome.addView(selector, selectorParams);
        return chrome;
    }

    /**
     * Applies the inactive overlay background and tints only the direct ImageView children of a
     * FrameLayout. Other view types get just the background.
     */
    void forcePlayerOverlayButtonStyle(View view) {
        view.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(false), 8));
        if (view instanceof FrameLayout frame) {
            for (int i = 0; i < frame.getChildCount(); i++) {
                View child = frame.getChildAt(i);
                if (child instanceof ImageView imageView) {
                    imageView.setColorFilter(
                            DesignTokens.COLOR_OVERLAY_TEXT, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * The background shows the connection state at the moment the button is built. It changes only
     * when the top bar is rebuilt.
     */
    View onlineHeaderButton() {
        View button = iconButton(
                R.drawable.ic_cable_link,
                dp(20),
                view -> showNelkanoOnlineDialog());
        button.setBackground(DesignTokens.fill(
                this,
                nelkanoOnline.connected()
                        ? DesignTokens.COLOR_OVERLAY_BUTTON_ACTIVE_BG
                        : DesignTokens.COLOR_OVERLAY_BUTTON_BG,
                8));
        button.setContentDescription(tr("Nelkano Online", "Nelkano Online"));
        return button;
    }

    /**
     * True for the RPG Maker name match, or when the GBA profile supports the online layer. Every
     * other entry gives false, including those with no detectable profile.
     */
    boolean supportsNelkanoOnlineLayer() {
        if (activePokemonNelkanoRpgMaker()) return true;
        PokemonGen3OnlineProfile profile = activePokemonGen3OnlineProfile();
        return profile != null && profile.supportsOnlineLayer();
    }

    boolean activePokemonNelkanoRpgMaker() {
        if (activeSystem != ActiveSystem.RPG_MAKER || activeEntry == null || activeEntry.type != RomType.RPG_MAKER) return false;
        // Display name and path are joined, lower-cased with Locale.ROOT, and underscores and
        // hyphens become spaces. A folder that separates the two words with "_" or "-" still
        // matches the substring test.
        String normalized = (activeEntry.displayName() + " " + activeEntry.path)
                .toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ');
        return normalized.contains("pokemon nelkano");
    }

    boolean activePokemonEmeraldProfile() {
        PokemonGen3OnlineProfile profile = activePokemonGen3OnlineProfile();
        return profile != null && profile.isEmerald();
    }

    boolean activePokemonFrLgProfile() {
        PokemonGen3OnlineProfile profile = activePokemonGen3OnlineProfile();
        return profile != null && profile.isFrLg();
    }

    /**
     * Detects, and caches per file, the online profile of the active GBA ROM, along with its
     * header title, game code and hash. A non-GBA entry, or one without a path, clears every
     * cached field and returns null.
     */
    PokemonGen3OnlineProfile activePokemonGen3OnlineProfile() {
        if (activeEntry == null || activeEntry.type != RomType.GBA || activeEntry.path == null || activeEntry.path.isEmpty()) {
            onlineRomProfileCacheKey = "";
            activePokemonOnlineProfile = null;
            onlineRomProfileTitle = "";
            onlineRomProfileGameCode = "";
            onlineRomProfileHash = "";
            return null;
        }
        File file = new File(activeEntry.path);
        // The key joins the absolute path, size and modification time, for example
        // "/roms/a.gba:8388608:42". Replacing the file with different contents of the same size
        // and timestamp would reuse the cached profile.
        String cacheKey = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        if (cacheKey.equals(onlineRomProfileCacheKey)) {
            return activePokemonOnlineProfile;
        }
        // The key is stored before detection. If detection throws, the same unchanged file is not
        // retried and the cached null profile is returned.
        onlineRomProfileCacheKey = cacheKey;
        activePokemonOnlineProfile = null;
        onlineRomProfileTitle = "";
        onlineRomProfileGameCode = "";
        onlineRomProfileHash = "";
        try {
            byte[] header = readGbaHeader(file);
            PokemonGen3Detector.RomInfo info = PokemonGen3Detector.detect(header);
            // A null hash is stored as an empty string, and the registry is then given that empty
            // value.
            String hash = sha256File(file);
            onlineRomProfileTitle = info.title;
            onlineRomProfileGameCode = info.gameCode;
            onlineRomProfileHash = hash == null ? "" : hash;
            activePokemonOnlineProfile = PokemonGen3ProfileRegistry.detect(header, onlineRomProfileHash);
            // Only the first 12 characters of the hash are logged.
            Log.d("NelkanoOnline", "rom profile title=" + info.title +
                    " code=" + info.gameCode +
                    " profile=" + (activePokemonOnlineProfile == null ? "" : activePokemonOnlineProfile.profileId) +
                    " family=" + (activePokemonOnlineProfile == null ? "" : activePokemonOnlineProfile.family) +
                    " status=" + (activePokemonOnlineProfile == null ? "" : activePokemonOnlineProfile.status) +
                    " hash=" + (onlineRomProfileHash.length() > 12 ? onlineRomProfileHash.substring(0, 12) : onlineRomProfileHash));
        } catch (Exception ex) {
            Log.w("NelkanoOnline", "rom profile failed: " + ex.getMessage());
        }
        return activePokemonOnlineProfile;
    }

    /**
     * Reads the first 176 bytes. read may return fewer bytes than asked for, so it loops until the
     * buffer is full or the stream ends.
     */
    byte[] readGbaHeader(File file) throws IOException {
        byte[] header = new byte[176];
        try (InputStream input = new FileInputStream(file)) {
            int total = 0;
            while (total < header.length) {
                int read = input.read(header, total, header.length - total);
                // A file shorter than 176 bytes leaves the rest of the header as zeros and still
                // returns it, without throwing.
                if (read < 0) break;
                total += read;
            }
        }
        return header;
    }

    String activePokemonOnlineProfileLabel() {
        // Calling activePokemonEmeraldProfile here is only for its side effect of filling the
        // cached title and code fields.
        if (onlineRomProfileTitle == null || onlineRomProfileTitle.isEmpty()) {
            activePokemonEmeraldProfile();
        }
        String title = onlineRomProfileTitle == null ? "" : onlineRomProfileTitle.trim();
        String code = onlineRomProfileGameCode == null ? "" : onlineRomProfileGameCode.trim();
        // A detected profile formats its own label. Without one, the label is title and code
        // joined by " / ", or whichever of them is not empty.
        if (activePokemonOnlineProfile != null) {
            return activePokemonOnlineProfile.displayLabel(title, code);
        }
        if (code.isEmpty()) return title;
        if (title.isEmpty()) return code;
        return title + " / " + code;
    }

    int playerOverlayButtonColor(boolean active) {
        return active ? DesignTokens.COLOR_OVERLAY_BUTTON_ACTIVE_BG
                : DesignTokens.COLOR_OVERLAY_BUTTON_BG;
    }

    int playerOverlayTextColor() {
        return DesignTokens.COLOR_OVERLAY_TEXT;
    }

    /**
     * Three 76 dp buttons, one per mode. The highlight shows the mode at build time, and
     * setNdsScreenMode rebuilds the page, so the highlight stays current.
     */
    View ndsScreenSelector() {
        LinearLayout selector = horizontal();
        selector.setGravity(Gravity.CENTER);
        selector.setPadding(dp(2), dp(2), dp(2), dp(2));
        selector.setBackground(DesignTokens.fill(
                this, DesignTokens.COLOR_OVERLAY_BUTTON_BG, 6));
        selector.addView(ndsScreenSelectorButton(tr("Both", "Ambas"), NdsScreenMode.BOTH),
                new LinearLayout.LayoutParams(dp(76), -1));
        selector.addView(ndsScreenSelectorButton(tr("Top", "Superior"), NdsScreenMode.TOP),
                new LinearLayout.LayoutParams(dp(76), -1));
        selector.addView(ndsScreenSelectorButton(tr("Bottom", "Inferior"), NdsScreenMode.BOTTOM),
                new LinearLayout.LayoutParams(dp(76), -1));
        return selector;
    }

    View ndsScreenSelectorButton(String label, NdsScreenMode mode) {
        TextView button = text(label, playerOverlayTextColor(), 11, DesignTokens.FONT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setBackground(DesignTokens.fill(this,
                ndsScreenMode == mode
                        ? DesignTokens.COLOR_OVERLAY_BUTTON_ACTIVE_BG
                        : DesignTokens.COLOR_OVERLAY_BUTTON_BG,
                5));
        button.setOnClickListener(view -> setNdsScreenMode(mode));
        gamepadFocusable(button);
        return button;
    }

    /**
     * Ignores a null mode, a system other than NDS or N3DS, and the mode that is already set.
     */
    void setNdsScreenMode(NdsScreenMode mode) {
        if (mode == null || (activeSystem != ActiveSystem.NDS && activeSystem != ActiveSystem.N3DS)
                || ndsScreenMode == mode) return;
        ndsScreenMode = mode;
        // Releases any touch first, so a press held under the old layout is not left down when
        // coordinates change meaning.
        if (activeSystem == ActiveSystem.N3DS) sendN3dsTouch(0, 0, false);
        else queueNdsTouch(0, 0, false);
        // The frame buffer is resized and recomposed under coreLock for the new layout before the
        // page is rebuilt. The new display therefore gets a frame of the right size at once.
        synchronized (coreLock) {
            boolean portrait = AndroidResponsiveUi.isPortrait(this);
            ensureFrameBufferCapacity(dualScreenDisplayPixelCount(portrait));
            if (activeSystem == ActiveSystem.N3DS) composeN3dsFrame(frameBuffer, portrait);
            else composeNdsFrame(frameBuffer, portrait);
        }
        showPlayerScreen();
    }

    /**
     * Turns a touch on the NDS or N3DS display into a core touch. The point maps from view to
     * source pixels, then from source pixels to the bottom screen. A touch outside the bottom
     * screen is sent as a release. Returns false only when there is no event, the core is not
     * alive or the system is neither NDS nor N3DS; every other event is consumed.
     */
    boolean handleNdsDisplayTouch(MotionEvent event) {
        if (event == null || !alive
                || (activeSystem != ActiveSystem.NDS && activeSystem != ActiveSystem.N3DS)) return false;
        int action = event.getActionMasked();
        // Logging is skipped for MOVE events, which arrive continuously.
        boolean touchLog = NDS_TOUCH_LOG && action != MotionEvent.ACTION_MOVE;
        // Lifting any finger, including a secondary pointer, releases the whole touch even if
        // another finger is still down.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_UP) {
            if (touchLog) {
                GameBoyDisplayView targetDisplay = display;
                int pointerCount = event.getPointerCount();
                // The action index is clamped into range before it is used for the log
                // coordinates. With no pointers the coordinates are logged as NaN.
                int pointerIndex = pointerCount == 0 ? 0
                        : Math.max(0, Math.min(event.getActionIndex(), pointerCount - 1));
                float localX = pointerCount == 0 ? Float.NaN : event.getX(pointerIndex);
                float localY = pointerCount == 0 ? Float.NaN : event.getY(pointerIndex);
                boolean portrait = AndroidResponsiveUi.isPortrait(this);
                int sourceWidth = activeSystem == ActiveSystem.N3DS
                        ? N3dsDisplayLayout.width(ndsScreenMode, portrait)
                        : NdsDisplayLayout.width(ndsScreenMode, portrait);
                int sourceHeight = activeSystem == ActiveSystem.N3DS
                        ? N3dsDisplayLayout.height(ndsScreenMode, portrait)
                        : NdsDisplayLayout.height(ndsScreenMode, portrait);
                Log.d("NelkanoNdsTouch",
                        "boundary=display action=" + action
                                + " local_x=" + localX
                                + " local_y=" + localY
                                + " view_w=" + (targetDisplay == null ? 0 : targetDisplay.getWidth())
                                + " view_h=" + (targetDisplay == null ? 0 : targetDisplay.getHeight())
                                + " mode=" + ndsScreenMode
                                + " portrait=" + portrait
                                + " map_ok=false source_x=-1 source_y=-1"
                                + " source_w=" + sourceWidth
                                + " source_h=" + sourceHeight
                                + " bottom_ok=false nds_x=0 nds_y=0"
                                + " released=true");
            }
            if (activeSystem == ActiveSystem.N3DS) sendN3dsTouch(0, 0, false);
            else queueNdsTouch(0, 0, false);
            return true;
        }
        // Other actions, such as hover, are consumed without sending anything.
        if (action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_POINTER_DOWN
                && action != MotionEvent.ACTION_MOVE) return true;

        // Moves always follow pointer 0, while a press uses the pointer that went down.
        int index = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex();
        GameBoyDisplayView displayView = display;
        // If there is no display or the point falls outside the drawn image, the event is consumed
        // and nothing is sent, so an earlier touch stays held until the finger lifts.
        if (displayView == null || !displayView.mapPointToSource(
                event.getX(index), event.getY(index), ndsTouchCoordinates)) {
            if (touchLog) {
                boolean portrait = AndroidResponsiveUi.isPortrait(this);
                int sourceWidth = activeSystem == ActiveSystem.N3DS
                        ? N3dsDisplayLayout.width(ndsScreenMode, portrait)
                        : NdsDisplayLayout.width(ndsScreenMode, portrait);
                int sourceHeight = activeSystem == ActiveSystem.N3DS
                        ? N3dsDisplayLayout.height(ndsScreenMode, portrait)
                        : NdsDisplayLayout.height(ndsScreenMode, portrait);
                Log.d("NelkanoNdsTouch",
                        "boundary=display action=" + action
                                + " local_x=" + event.getX(index)
                                + " local_y=" + event.getY(index)
                                + " view_w=" + (displayView == null ? 0 : displayView.getWidth())
                                + " view_h=" + (displayView == null ? 0 : displayView.getHeight())
                                + " mode=" + ndsScreenMode
                                + " portrait=" + portrait
                                + " map_ok=false source_x=-1 source_y=-1"
                                + " source_w=" + sourceWidth
                                + " source_h=" + sourceHeight
                                + " bottom_ok=false nds_x=0 nds_y=0");
            }
            return true;
        }
        // ndsTouchCoordinates is used for both input and output. The source point is copied out
        // here because mapBottomTouch overwrites the same array with bottom-screen coordinates.
        int sourceX = ndsTouchCoordinates[0];
        int sourceY = ndsTouchCoordinates[1];
        boolean portrait = AndroidResponsiveUi.isPortrait(this);
        boolean mapped = activeSystem == ActiveSystem.N3DS
                ? N3dsDisplayLayout.mapBottomTouch(
                        ndsScreenMode, portrait, sourceX, sourceY, ndsTouchCoordinates)
                : NdsDisplayLayout.mapBottomTouch(
                        ndsScreenMode, portrait, sourceX, sourceY, ndsTouchCoordinates);
        if (touchLog) {
            int sourceWidth = activeSystem == ActiveSystem.N3DS
                    ? N3dsDisplayLayout.width(ndsScreenMode, portrait)
                    : NdsDisplayLayout.width(ndsScreenMode, portrait);
            int sourceHeight = activeSystem == ActiveSystem.N3DS
                    ? N3dsDisplayLayout.height(ndsScreenMode, portrait)
                    : NdsDisplayLayout.height(ndsScreenMode, portrait);
            Log.d("NelkanoNdsTouch",
                    "boundary=display action=" + action
                            + " local_x=" + event.getX(index)
                            + " local_y=" + event.getY(index)
                            + " view_w=" + displayView.getWidth()
                            + " view_h=" + displayView.getHeight()
                            + " mode=" + ndsScreenMode
                            + " portrait=" + portrait
                            + " map_ok=true source_x=" + sourceX
                            + " source_y=" + sourceY
                            + " source_w=" + sourceWidth
                            + " source_h=" + sourceHeight
                            + " bottom_ok=" + mapped
                            + " nds_x=" + ndsTouchCoordinates[0]
                            + " nds_y=" + ndsTouchCoordinates[1]);
        }
        // N3DS touches are sent directly, while NDS touches are queued. A touch on the top screen
        // becomes a release, so dragging off the bottom screen lets go.
        if (mapped) {
            if (activeSystem == ActiveSystem.N3DS) {
                sendN3dsTouch(ndsTouchCoordinates[0], ndsTouchCoordinates[1], true);
            } else {
                queueNdsTouch(ndsTouchCoordinates[0], ndsTouchCoordinates[1], true);
            }
        } else if (activeSystem == ActiveSystem.N3DS) {
            sendN3dsTouch(0, 0, false);
        } else {
            queueNdsTouch(0, 0, false);
        }
        return true;
    }

    View autoFireAButton() {
        TextView button = text("AUTO", playerOverlayTextColor(), 10, DesignTokens.FONT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(false), 8));
        gamepadFocusable(button);
        button.setOnClickListener(view -> toggleAutoFireA());
        return button;
    }

    /**
     * The text starts at 7 sp, but the setTextSize call below sets it to 10 sp. The button has a
     * fixed 38 dp width and its label is not ellipsized.
     */
    View recordInputButton() {
        TextView button = text("RECORD", playerOverlayTextColor(), 7, DesignTokens.FONT_BOLD);
        int size = dp(38);
        button.setMinWidth(size);
        button.setMaxWidth(size);
        button.setWidth(size);
        button.setMinimumWidth(size);
        button.setMinHeight(size);
        button.setMinimumHeight(size);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        button.setEllipsize(null);
        button.setHorizontallyScrolling(false);
        button.setAllCaps(true);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(1), 0, dp(1), 0);
        button.setGravity(Gravity.CENTER);
        button.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(false), 8));
        gamepadFocusable(button);
        button.setOnClickListener(view -> toggleInputRecording());
        return button;
    }

    View playInputButton() {
        TextView button = text("PLAY", playerOverlayTextColor(), 7, DesignTokens.FONT_BOLD);
        int size = dp(38);
        button.setMinWidth(size);
        button.setMaxWidth(size);
        button.setWidth(size);
        button.setMinimumWidth(size);
        button.setMinHeight(size);
        button.setMinimumHeight(size);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        button.setEllipsize(null);
        button.setHorizontallyScrolling(false);
        button.setAllCaps(true);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(1), 0, dp(1), 0);
        button.setGravity(Gravity.CENTER);
        button.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(false), 8));
        gamepadFocusable(button);
        button.setOnClickListener(view -> toggleInputPlayback());
        return button;
    }

    void toggleAutoFireA() {
        autoFireAEnabled = !autoFireAEnabled;
        if (autoFireAEnabled) startAutoFireA();
        else stopAutoFireA();
    }

    /**
     * Starting is a no-op while a runnable exists. Playback is stopped first because both drive
     * button A.
     */
    void startAutoFireA() {
        if (autoFireARunnable != null) return;
        stopInputPlayback();
        autoFireARunnable = new Runnable() {
            @Override public void run() {
                // The runnable ends itself, and switches auto-fire off, once it is disabled, the
                // page has changed or content is gone. The button is then refreshed.
                if (!autoFireAEnabled || currentPage != UiPage.PLAYER || content == null) {
                    autoFireAEnabled = false;
                    autoFireARunnable = null;
                    refreshAutoFireAButton();
                    return;
                }
                // Each cycle presses A, posts its release 45 ms later, and re-posts itself 95 ms
                // later. The release is skipped if auto-fire was turned off in between.
                applyExternalGamepadButtonUnchecked(GBA_BUTTON_A, true);
                content.postDelayed(() -> {
                    if (autoFireAEnabled) applyExternalGamepadButton(GBA_BUTTON_A, false);
                }, AUTO_FIRE_A_HOLD_MS);
                content.postDelayed(autoFireARunnable, AUTO_FIRE_A_INTERVAL_MS);
            }
        };
        View target = content;
        refreshAutoFireAButton();
        // The first cycle is posted rather than run inline. With no content view the runnable
        // stays set but never runs.
        if (target != null) target.post(autoFireARunnable);
    }

    /**
     * Removes the pending cycle and releases A explicitly. A release already posted but not yet
     * run does nothing, because it checks autoFireAEnabled.
     */
    void stopAutoFireA() {
        autoFireAEnabled = false;
        View target = content;
        Runnable runnable = autoFireARunnable;
        if (target != null && runnable != null) target.removeCallbacks(runnable);
        autoFireARunnable = null;
        applyExternalGamepadButton(GBA_BUTTON_A, false);
        refreshAutoFireAButton();
    }

    /**
     * Updates the overlay AUTO button and then asks the controls module to redraw its action
     * states, since either may be showing auto-fire.
     */
    void refreshAutoFireAButton() {
        TextView autoButton = (TextView) autoFireAButton;
        if (autoButton != null) {
            if (autoFireAEnabled) {
                autoButton.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(true), 8));
            } else {
                autoButton.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(false), 8));
            }
            autoButton.setTextColor(playerOverlayTextColor());
        }
        if (emulationControlsModule != null) emulationControlsModule.refreshRuntimeActions();
    }

    /**
     * The record and play buttons each show STOP while their mode is on and their normal label
     * otherwise.
     */
    void refreshInputButtons() {
        TextView recordButton = (TextView) recordInputButton;
        if (recordButton != null) {
            if (inputRecordingEnabled) {
                recordButton.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(true), 8));
                recordButton.setText("STOP");
            } else {
                recordButton.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(false), 8));
                recordButton.setText("RECORD");
            }
            recordButton.setTextColor(playerOverlayTextColor());
            recordButton.setAllCaps(true);
        }
        TextView playButton = (TextView) playInputButton;
        if (playButton != null) {
            if (inputPlaybackActive) {
                playButton.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(true), 8));
                playButton.setText("STOP");
            } else {
                playButton.setBackground(DesignTokens.fill(this, playerOverlayButtonColor(false), 8));
                playButton.setText("PLAY");
            }
            playButton.setTextColor(playerOverlayTextColor());
            playButton.setAllCaps(true);
        }
        if (emulationControlsModule != null) emulationControlsModule.refreshRuntimeActions();
    }

    /**
     * Starting a recording wipes the previous recording and all state maps and stops playback.
     * Stopping keeps the steps for playback.
     */
    void toggleInputRecording() {
        inputRecordingEnabled = !inputRecordingEnabled;
        if (inputRecordingEnabled) {
            recordedInputs.clear();
            recordedInputState.clear();
            playbackInputState.clear();
            lastRecordedInputAtMs = 0L;
            stopInputPlayback();
        } else {
            if (recordedInputs.isEmpty()) showStatus("No input recorded");
        }
        refreshInputButtons();
    }

    void toggleInputPlayback() {
        if (!inputPlaybackActive) startInputPlayback();
        else stopInputPlayback();
    }

    /**
     * Playback needs the player page and at least one recorded step. It stops auto-fire and
     * recording, opens a new session, and applies the steps due at time 0 at once.
     */
    void startInputPlayback() {
        if (currentPage != UiPage.PLAYER) {
            showStatus("Play no disponible");
            return;
        }
        if (recordedInputs.isEmpty()) {
            showStatus("No hay inputs grabados");
            return;
        }
        // A second start while a runnable exists does nothing.
        if (playbackRunnable != null) return;
        stopAutoFireA();
        stopInputRecording();
        // The runnable captures this session number, so stopInputPlayback or a later start makes
        // it stale.
        int session = ++inputPlaybackSession;
        inputPlaybackActive = true;
        playbackIndex = 0;
        playbackInputState.clear();
        playbackStartAtMs = SystemClock.uptimeMillis();
        playbackRunnable = new Runnable() {
            @Override public void run() {
                advanceInputPlayback(session);
            }
        };
        refreshInputButtons();
        advanceInputPlayback();
    }

    /**
     * Stopping increments the session and removes the pending runnable, so no further step fires.
     * Inputs pressed by playback are released.
     */
    void stopInputPlayback() {
        inputPlaybackActive = false;
        inputPlaybackSession++;
        View target = content;
        Runnable runnable = playbackRunnable;
        if (target != null && runnable != null) target.removeCallbacks(runnable);
        playbackRunnable = null;
        playbackIndex = 0;
        releasePlaybackInputs();
        // On the player page the external gamepad state is also reset and all 16 CHIP-8 keys, 0x0
        // to 0xF, are released, whatever playback had pressed.
        if (currentPage == UiPage.PLAYER) {
            resetExternalGamepadState();
            for (int key = 0x0; key <= 0xF; key++) {
                setChip8KeyPressed(key, false);
            }
        }
        refreshInputButtons();
    }

    /**
     * Only state used while recording is cleared here. recordedInputs stays for playback.
     */
    void stopInputRecording() {
        inputRecordingEnabled = false;
        recordedInputState.clear();
        lastRecordedInputAtMs = 0L;
        refreshInputButtons();
    }

    void recordInputStep(int inputCode, boolean pressed) {
        recordInputStep(inputCode, pressed, false);
    }

    void recordInputStep(int inputCode, boolean pressed, boolean chip8) {
        recordInputStep(inputCode, pressed, chip8, SystemClock.uptimeMillis());
    }

    /**
     * Appends a step when recording is on, playback is off, the player page is shown, the core is
     * alive and the code is not negative. The step time is the previous step's time plus the real
     * gap since the last recorded input, never negative. For example, uptimes 5000, 5120 and 5300
     * give steps at 0, 120 and 300.
     */
    void recordInputStep(int inputCode, boolean pressed, boolean chip8, long timeMs) {
        if (!inputRecordingEnabled || inputPlaybackActive
                || currentPage != UiPage.PLAYER || !alive || inputCode < 0) return;
        // CHIP-8 keys are offset by 1000, so the same number from a CHIP-8 key and a controller
        // button is tracked separately.
        int stateKey = chip8 ? inputCode + CHIP8_RECORD_KEY_OFFSET : inputCode;
        Boolean previous = recordedInputState.get(stateKey);
        // A repeat of the last recorded state for this input, for example press then press, is
        // dropped, so every stored step changes state.
        if (previous != null && previous == pressed) return;
        // A missing or zero timestamp from the caller is replaced with the current uptime.
        if (timeMs <= 0L) timeMs = SystemClock.uptimeMillis();
        long elapsed = lastRecordedInputAtMs == 0L
                ? 0L
                : Math.max(0L, timeMs - lastRecordedInputAtMs);
        long stepTime = recordedInputs.isEmpty()
                ? 0L
                : recordedInputs.get(recordedInputs.size() - 1).timeMs + elapsed;
        recordedInputs.add(new RecordInputStep(inputCode, pressed, stepTime, chip8));
        recordedInputState.put(stateKey, pressed);
        lastRecordedInputAtMs = timeMs;
    }

    void advanceInputPlayback() {
        advanceInputPlayback(inputPlaybackSession);
    }

    /**
     * Applies every step whose time has come, then schedules itself for the next step. After the
     * last step it releases held inputs and starts the loop again.
     */
    void advanceInputPlayback(int sessionId) {
        // A stale session or stopped playback returns here, which discards runnables that were
        // already queued.
        if (sessionId != inputPlaybackSession || !inputPlaybackActive) return;
        if (currentPage != UiPage.PLAYER || content == null) {
            stopInputPlayback();
            return;
        }
        // The index may be at the end on entry, for example after the recording was shortened. In
        // that case a new pass starts and the first step is scheduled.
        if (playbackIndex >= recordedInputs.size()) {
            releasePlaybackInputs();
            playbackInputState.clear();
            playbackIndex = 0;
            playbackStartAtMs = SystemClock.uptimeMillis();
            if (!recordedInputs.isEmpty()) {
                long realDelay = Math.max(0L, playbackStartAtMs + recordedInputs.get(0).timeMs
                        - SystemClock.uptimeMillis());
                content.postDelayed(playbackRunnable, realDelay);
            }
            return;
        }
        // Time since the pass began. With steps at 0, 120 and 300 ms, a call at 130 ms applies the
        // first two steps and schedules the third 170 ms later.
        long now = SystemClock.uptimeMillis() - playbackStartAtMs;
        if (recordedInputs.isEmpty()) {
            stopInputPlayback();
            return;
        }
        while (playbackIndex < recordedInputs.size()
                && recordedInputs.get(playbackIndex).timeMs <= now) {
            RecordInputStep step = recordedInputs.get(playbackIndex++);
            applyPlaybackInputStep(step.inputCode, step.pressed, step.rawChip8);
        }
        // The delay is the next step's due time minus the current uptime, clamped at 0, so late
        // ticks catch up without negative delays.
        if (playbackIndex < recordedInputs.size()) {
            long nextDelay = Math.max(0L, playbackStartAtMs + recordedInputs.get(playbackIndex).timeMs
                    - SystemClock.uptimeMillis());
            content.postDelayed(playbackRunnable, nextDelay);
        } else {
            // After the final step every held input is released and a new pass starts after the
            // first step's time, which is 0 for recordings made here. Playback therefore repeats
            // until it is stopped.
            releasePlaybackInputs();
            playbackInputState.clear();
            playbackIndex = 0;
            playbackStartAtMs = SystemClock.uptimeMillis();
            long wrappedDelay = Math.max(0L, recordedInputs.get(0).timeMs);
            content.postDelayed(playbackRunnable, wrappedDelay);
        }
    }

    void applyRecordedInput(int inputCode, boolean pressed) {
        applyRecordedInput(inputCode, pressed, SystemClock.uptimeMillis());
    }

    /**
     * Routes an on-screen or external button press and records it on the way. It is ignored
     * entirely while playback runs, so live presses are not mixed into the replay.
     */
    void applyRecordedInput(int inputCode, boolean pressed, long timeMs) {
        if (inputPlaybackActive) return;
        recordInputStep(inputCode, pressed, false, timeMs);
        // RPG Maker, and Start or Select on GBA, go through the press and release calls that take
        // the timestamp. Everything else is applied directly without that path.
        if (activeSystem == ActiveSystem.RPG_MAKER) {
            if (pressed) pressExternalGamepadButton(inputCode, timeMs);
            else releaseExternalGamepadButton(inputCode, timeMs);
        } else if (activeSystem == ActiveSystem.GBA
                && (inputCode == GBA_BUTTON_START || inputCode == GBA_BUTTON_SELECT)) {
            if (pressed) pressExternalGamepadButton(inputCode, timeMs);
            else releaseExternalGamepadButton(inputCode, timeMs);
        } else {
            applyExternalGamepadButtonUnchecked(inputCode, pressed);
        }
    }

    /**
     * Tracks the state under the same offset key used for recording before applying it, so
     * releasePlaybackInputs can undo it later.
     */
    void applyPlaybackInputStep(int inputCode, boolean pressed, boolean chip8) {
        int stateKey = chip8 ? inputCode + CHIP8_RECORD_KEY_OFFSET : inputCode;
        playbackInputState.put(stateKey, pressed);
        if (chip8) {
            setChip8KeyPressed(inputCode, pressed);
        } else {
            applyExternalGamepadButtonUnchecked(inputCode, pressed);
        }
    }

    /**
     * Releases every input playback left pressed and empties the map. Keys of 1000 or more are
     * taken back to CHIP-8 key numbers, so 1010 releases key 0xA.
     */
    void releasePlaybackInputs() {
        Iterator<Map.Entry<Integer, Boolean>> iterator = playbackInputState.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iterator.next();
            if (Boolean.TRUE.equals(entry.getValue())) {
                int key = entry.getKey();
                if (key >= CHIP8_RECORD_KEY_OFFSET) {
                    setChip8KeyPressed(key - CHIP8_RECORD_KEY_OFFSET, false);
                } else {
                    applyExternalGamepadButtonUnchecked(key, false);
                }
            }
            iterator.remove();
        }
    }

    /**
     * CHIP-8 keys are recorded and applied even during playback. recordInputStep itself drops the
     * step while playback is active.
     */
    void applyRecordedChip8Input(int key, boolean pressed) {
        recordInputStep(key, pressed, true);
        setChip8KeyPressed(key, pressed);
    }

    void applyRecordedChip8Input(int key, boolean pressed, long timeMs) {
        recordInputStep(key, pressed, true, timeMs);
        setChip8KeyPressed(key, pressed);
    }

    @Override
    void togglePlayerDisplayStretch() {
        playerDisplayStretchToFill = !playerDisplayStretchToFill;
        getPreferences(MODE_PRIVATE).edit()
                .putBoolean("player-display-stretch-to-fill", playerDisplayStretchToFill)
                .apply();
        if (display != null) {
            display.setStretchToFill(playerDisplayStretchToFill);
        }
        if (emulationControlsModule != null) {
            emulationControlsModule.refreshRuntimeActions();
        }
    }

    /**
     * On-screen controls are shown only on the player page and only while gamepad navigation mode
     * is off.
     */
    @Override
    void updatePlayerInputControlsVisibility() {
        if (playerInputControls != null) {
            playerInputControls.setVisibility(currentPage == UiPage.PLAYER && !gamepadNavigationMode
                    ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    View systemOverlayControls() {
        return controlsModule().createRuntimeOverlay(
                (activeSystem == null ? ActiveSystem.GAME_BOY : activeSystem).name(),
                new EmulationControlsModule.Host() {
                    @Override
                    public void onInput(
                            EmulationControlsCatalog.Input input,
                            boolean pressed,
                            long timeMs) {
                        applyModuleInput(input, pressed, timeMs);
                    }

                    @Override
                    public void onAction(EmulationControlsCatalog.Action action) {
                        applyModuleAction(action);
                    }

                    @Override
                    public boolean isActionAvailable(
                            EmulationControlsCatalog.Action action) {
                        // The FPS action is offered for the listed systems. CHIP8 and any other
                        // system not named get no FPS action.
                        if (action == EmulationControlsCatalog.Action.FPS) {
                            return activeSystem == ActiveSystem.N3DS
                                    || activeSystem == ActiveSystem.NDS
                                    || activeSystem == ActiveSystem.GBA
                                    || activeSystem == ActiveSystem.GAME_BOY
                                    || activeSystem == ActiveSystem.PS1
                                    || activeSystem == ActiveSystem.MEGADRIVE
                                    || activeSystem == ActiveSystem.MASTER_SYSTEM
                                    || activeSystem == ActiveSystem.GAME_GEAR
                                    || activeSystem == ActiveSystem.NEO_GEO_POCKET
                                    || isNesFamily(activeSystem)
                                    || activeSystem == ActiveSystem.RPG_MAKER;
                        }
                        // Save and load follow the entry's runtime policy, so entries that forbid
                        // manual states lose both buttons.
                        if (action == EmulationControlsCatalog.Action.SAVE
                                || action == EmulationControlsCatalog.Action.LOAD) {
                            return GameRuntimePolicy.forEntry(activeEntry)
                                    .manualStateOperationsAllowed();
                        }
                        return true;
                    }

                    // Reports which toggles are currently on. PAUSE counts as active when the core
                    // is not running.
                    @Override
                    public boolean isActionActive(EmulationControlsCatalog.Action action) {
                        if (action == EmulationControlsCatalog.Action.PAUSE) return !running;
                        if (action == EmulationControlsCatalog.Action.AUTO) return autoFireAEnabled;
                        if (action == EmulationControlsCatalog.Action.RECORD) {
                            return inputRecordingEnabled;
                        }
                        if (action == EmulationControlsCatalog.Action.REPLAY) {
                            return inputPlaybackActive;
                        }
                        if (action == EmulationControlsCatalog.Action.FULLSCREEN) {
                            return playerFullscreen;
                        }
                        if (action == EmulationControlsCatalog.Action.STRETCH) {
                            return playerDisplayStretchToFill;
                        }
                        return false;
                    }

                    @Override
                    public String actionText(EmulationControlsCatalog.Action action) {
                        // Only FPS has text. For the listed systems the drawn-frame rate is shown
                        // with one decimal, so 59.73 becomes "59.7\nFPS". A paused core or a
                        // non-finite value shows a dash.
                        if (action != EmulationControlsCatalog.Action.FPS) return null;
                        if (activeSystem == ActiveSystem.NDS
                                || activeSystem == ActiveSystem.GBA
                                || activeSystem == ActiveSystem.GAME_BOY
                                || activeSystem == ActiveSystem.PS1
                                || activeSystem == ActiveSystem.MEGADRIVE
                                || activeSystem == ActiveSystem.MASTER_SYSTEM
                                || activeSystem == ActiveSystem.GAME_GEAR
                                || activeSystem == ActiveSystem.NEO_GEO_POCKET
                                || isNesFamily(activeSystem)
                                || activeSystem == ActiveSystem.RPG_MAKER) {
                            double fps = drawnFrameFps;
                            return running && Double.isFinite(fps)
                                    ? String.format(Locale.ROOT, "%.1f\nFPS", fps)
                                    : "—\nFPS";
                        }
                        // Any other system, N3DS included, uses the compact N3DS meter with
                        // separate top and bottom rates. Status 0 is passed while paused.
                        return N3dsFpsMeterText.compact(
                                running ? n3dsFpsMeterStatus : 0,
                                n3dsTopFps,
                                n3dsBottomFps);
                    }

                    @Override
                    public void onActionVisibility(
                            EmulationControlsCatalog.Action action,
                            boolean visible) {
                        if (action != EmulationControlsCatalog.Action.FPS) return;
                        // The meter stays on while either the FPS action is visible or the
                        // compatibility meter is enabled. The web monitor is refreshed only when
                        // that result changes.
                        boolean nextEnabled = visible || compatibilityMeterEnabled;
                        boolean changed = fpsMeterEnabled != nextEnabled;
                        fpsMeterEnabled = nextEnabled;
                        if (changed && rpgMakerWebFpsMonitor != null) {
                            rpgMakerWebFpsMonitor.refresh();
                        }
                    }
                });
    }

    /**
     * Tries CHIP-8 keys first, then PS1 masks, then the common controller buttons. Inputs that map
     * to nothing are dropped.
     */
    void applyModuleInput(
            EmulationControlsCatalog.Input input,
            boolean pressed,
            long timeMs) {
        if (input == null) return;
        int chip8Key = chip8KeyForModuleInput(input);
        if (chip8Key >= 0) {
            applyRecordedChip8Input(chip8Key, pressed, timeMs);
            return;
        }
        // On PS1 the input goes straight to setPs1ButtonPressed without passing recordInputStep,
        // so PS1 input is not part of a recording. Unmapped inputs give mask 0 and are ignored.
        if (activeSystem == ActiveSystem.PS1) {
            int mask = ps1MaskForModuleInput(input);
            if (mask != 0) setPs1ButtonPressed(mask, pressed);
            return;
        }
        // A result of -1 from the common mapping drops the input.
        int controllerButton = commonButtonForModuleInput(input);
        if (controllerButton >= 0) {
            applyRecordedInput(controllerButton, pressed, timeMs);
        }
    }

    /**
     * Several inputs share one code: ONE with A, TWO with B, L1 with L, R1 and C with R, and
     * OPTION with START. X and Y are passed on as the raw codes 11 and 12.
     */
    int commonButtonForModuleInput(EmulationControlsCatalog.Input input) {
        switch (input) {
            case UP:
                return GBA_BUTTON_UP;
            case DOWN:
                return GBA_BUTTON_DOWN;
            case LEFT:
                return GBA_BUTTON_LEFT;
            case RIGHT:
                return GBA_BUTTON_RIGHT;
            case A:
            case ONE:
                return GBA_BUTTON_A;
            case B:
            case TWO:
                return GBA_BUTTON_B;
            case X:
                return 11;
            case Y:
                return 12;
            case L:
            case L1:
                return GBA_BUTTON_L;
            case R:
            case R1:
            case C:
                return GBA_BUTTON_R;
            case SELECT:
                return GBA_BUTTON_SELECT;
            case START:
            case OPTION:
                return GBA_BUTTON_START;
            default:
                return -1;
        }
    }

    // Maps by the input's ordinal to the PS1 pad bit mask.
    int ps1MaskForModuleInput(EmulationControlsCatalog.Input input) {
        // Any ordinal not listed returns 0, which applyModuleInput treats as no button.
        switch (input.ordinal()) {
            case 0:
                return 16;
            case 1:
                return 64;
            case 2:
                return 128;
            case 3:
                return 32;
            case 20:
                return 1024;
            case 22:
                return 2048;
            case 10:
                return 1;
            case 11:
                return 8;
            case 16:
                return 32768;
            case 17:
                return 4096;
            case 18:
                return 8192;
            case 19:
                return 16384;
            case 21:
                return 256;
            case 23:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Maps the 16 CHIP-8 inputs to key indexes 0x0 to 0xF. Any other input gives -1, so
     * applyModuleInput moves on to the other mappings.
     */
    int chip8KeyForModuleInput(EmulationControlsCatalog.Input input) {
        switch (input) {
            case CHIP8_0: return 0x0;
            case CHIP8_1: return 0x1;
            case CHIP8_2: return 0x2;
            case CHIP8_3: return 0x3;
            case CHIP8_4: return 0x4;
            case CHIP8_5: return 0x5;
            case CHIP8_6: return 0x6;
            case CHIP8_7: return 0x7;
            case CHIP8_8: return 0x8;
            case CHIP8_9: return 0x9;
            case CHIP8_A: return 0xA;
            case CHIP8_B: return 0xB;
            case CHIP8_C: return 0xC;
            case CHIP8_D: return 0xD;
            case CHIP8_E: return 0xE;
            case CHIP8_F: return 0xF;
            default: return -1;
        }
    }

    /**
     * Runs the chosen toggle or dialog, then refreshes the action states and the FPS badge, so the
     * module shows the new state whatever the action was.
     */
    void applyModuleAction(EmulationControlsCatalog.Action action) {
        if (action == null) return;
        switch (action) {
            case PAUSE:
                toggleRunning();
                break;
            case AUTO:
                toggleAutoFireA();
                break;
            case RECORD:
                toggleInputRecording();
                break;
            case REPLAY:
                toggleInputPlayback();
                break;
            case FULLSCREEN:
                togglePlayerFullscreen();
                break;
            case STRETCH:
                togglePlayerDisplayStretch();
                break;
            // Save is posted 120 ms later on content instead of running inline, and is skipped
            // when there is no content view.
            case SAVE:
                if (content != null) {
                    content.postDelayed(this::saveActiveState, 120);
                }
                break;
            case LOAD:
                showLoadStatePicker();
                break;
            default:
                break;
        }
        controlsModule().refreshRuntimeActions();
        refreshFpsMeterBadge();
    }

    /**
     * The FPS badge lives in the controls module, so refreshing it means refreshing every runtime
     * action.
     */
    void refreshFpsMeterBadge() {
        controlsModule().refreshRuntimeActions();
    }

    /**
     * Only acts on the player page. Gamepad state is reset before the rebuild so no button stays
     * held across layouts.
     */
    @Override
    void togglePlayerFullscreen() {
        if (currentPage != UiPage.PLAYER) return;
        resetExternalGamepadState();
        resetUiGamepadState();
        playerFullscreen = !playerFullscreen;
        showPlayerScreen();
        // In fullscreen there is no top bar to take focus, so the decor view gets the gamepad
        // listeners and requests focus.
        if (playerFullscreen) {
            View decorView = getWindow().getDecorView();
            decorView.setOnKeyListener((view, keyCode, event) -> handleGamepadKeyEvent(event));
            decorView.setOnGenericMotionListener((view, event) -> handleGamepadMotionEvent(event));
            decorView.requestFocus();
        }
    }

    @Override
    void restoreCurrentFrame() {
        if (display == null) return;
        if (activeSystem == ActiveSystem.CHIP8) {
            display.setFrame(frameBuffer, 64, 32);
        } else if (activeSystem == ActiveSystem.GBA) {
            display.setFrame(frameBuffer, 240, 160);
        } else if (activeSystem == ActiveSystem.NDS) {
            synchronized (coreLock) {
                ensureFrameBufferCapacity(ndsDisplayPixelCount());
                composeNdsFrame(frameBuffer);
            }
            display.setFrame(frameBuffer, ndsDisplayWidth(), ndsDisplayHeight());
        } else if (activeSystem == ActiveSystem.N3DS
                && !n3dsVulkanPresentationRequested) {
            // N3DS with Vulkan presentation requested is skipped because its picture goes to the
            // SurfaceView. The software path recomposes for the current orientation.
            boolean portrait = AndroidResponsiveUi.isPortrait(this);
            synchronized (coreLock) {
                ensureFrameBufferCapacity(dualScreenDisplayPixelCount(portrait));
                composeN3dsFrame(frameBuffer, portrait);
            }
            display.setFrame(frameBuffer, dualScreenDisplayWidth(portrait),
                    dualScreenDisplayHeight(portrait));
        } else if (activeSystem == ActiveSystem.PS1 && ps1Session != null) {
            display.setFrame(frameBuffer, ps1Session.width(), ps1Session.height());
        } else if (activeSystem == ActiveSystem.MEGADRIVE) {
            display.setFrame(frameBuffer, 320, 224);
        } else if (activeSystem == ActiveSystem.MASTER_SYSTEM) {
            display.setFrame(frameBuffer, 256, 192);
        } else if (activeSystem == ActiveSystem.GAME_GEAR) {
            display.setFrame(frameBuffer, 160, 144);
        } else if (activeSystem == ActiveSystem.NEO_GEO_POCKET) {
            display.setFrame(frameBuffer, NEO_GEO_POCKET_WIDTH, NEO_GEO_POCKET_HEIGHT);
        } else if (isNesFamily(activeSystem)) {
            display.setFrame(frameBuffer, 256, 240);
        } else if (activeSystem == ActiveSystem.GAME_BOY) {
            display.setFrame(frameBuffer, 160, 144);
        } else if (activeSystem == ActiveSystem.RPG_MAKER && rpgMakerRgssScene != null) {
            // An RGSS render failure is reported as a status message instead of stopping the page
            // rebuild.
            try {
                display.setFrame(
                        renderRpgMakerRgssXpFrame(),
                        rpgMakerRgssViewportWidth,
                        rpgMakerRgssViewportHeight);
            } catch (Exception ex) {
                showStatus("RGSS XP error: " + ex.getMessage());
            }
        }
    }

    @Override
    void toggleRunning() {
        if (running) {
            // Play time is tallied before the running flag drops, and resuming resets playTick to
            // now, so paused time is not counted.
            tickPlayTime();
            running = false;
            updateChip8Tone(false);
            AudioTrack track = audioTrack;
            if (track != null) {
                // AudioTrack throws IllegalStateException when it is not in a state that allows
                // pause or play. The toggle ignores that and carries on.
                try {
                    track.pause();
                } catch (IllegalStateException ignored) {
                }
            }
        } else {
            playTick = System.currentTimeMillis();
            running = true;
            AudioTrack track = audioTrack;
            if (track != null) {
                try {
                    track.play();
                } catch (IllegalStateException ignored) {
                }
            }
        }
        if (rpgMakerWebFpsMonitor != null) rpgMakerWebFpsMonitor.refresh();
        if (emulationControlsModule != null) emulationControlsModule.refreshRuntimeActions();
    }

    @Override
    void showEmulatorSettings() {
        // Entries whose runtime policy forbids emulator settings get no dialog at all.
        if (!GameRuntimePolicy.forEntry(activeEntry).emulatorSettingsAllowed()) return;
        // With a UI language set, every label goes through tr. Otherwise the same rows are built
        // below with fixed Spanish text.
        if (uiLanguage != null) {
            AndroidSettingsDialogChrome.DialogView dialogView = AndroidSettingsDialogChrome.build(
                    this, titleText(tr("Emulator Settings", "Configuración del emulador")));
            Dialog dialog = dialogView.dialog;
            LinearLayout panel = dialogView.panel;

            View audio = settingRow("audio", tr("Audio", "Audio"),
                    tr("Emulator volume", "Volumen del emulador"), emulatorVolume + "%");
            audio.setOnClickListener(view -> showEmulatorVolumeSettings());
            gamepadFocusable(audio);
            panel.addView(audio, new LinearLayout.LayoutParams(-1, dp(76)));

            addVerticalGap(panel, 20);
            panel.addView(text(tr("Quick saves", "Guardados rápidos"), DesignTokens.COLOR_TEXT_MUTED, 14, DesignTokens.FONT_BOLD),
                    new LinearLayout.LayoutParams(-1, dp(24)));
            panel.addView(quickSaveSlots(dialog), new LinearLayout.LayoutParams(-1, dp(82)));

            addVerticalGap(panel, 24);
            panel.addView(emulatorActionButtons(dialog), new LinearLayout.LayoutParams(-1, dp(90)));

            addVerticalGap(panel, 24);
            if (supportsNelkanoOnlineLayer()) {
                View network = settingRow(
                        "NET",
                        tr("Nelkano Online", "Nelkano Online"),
                        tr("Pokemon Emerald-like online layer", "Capa online Pokemon tipo Esmeralda"),
                        nelkanoOnline.connected()
                                ? tr("Connected", "Conectado")
                                : tr("Open", "Abrir"));
                network.setOnClickListener(view -> {
                    dialog.dismiss();
                    showNelkanoOnlineDialog();
                });
                gamepadFocusable(network);
                panel.addView(network, new LinearLayout.LayoutParams(-1, dp(76)));
            }
            if (activeSystem == ActiveSystem.GBA) {
                View cable = settingRow("gbaLinkCable", tr("Cable link", "Cable link"),
                        tr("GBA link cable with a friend", "Cable link GBA con un amigo"), tr("Open", "Abrir"));
                cable.setOnClickListener(view -> {
                    dialog.dismiss();
                    showGbaCableLinkDialog();
                });
                gamepadFocusable(cable);
                panel.addView(cable, new LinearLayout.LayoutParams(-1, dp(76)));
            }
            View controls = settingRow("GP", tr("Configure controls", "Configurar controles"),
                    tr("Button mapping and fullscreen", "Mapeo de botones y pantalla completa"), tr("View", "Ver"));
            controls.setOnClickListener(view -> showControlsSettings());
            gamepadFocusable(controls);
            panel.addView(controls, new LinearLayout.LayoutParams(-1, dp(76)));

            View streaming = settingRow(
                    "streamingButton",
                    tr("Streaming", "Streaming"),
                    tr("Share the full emulator screen to the web session", "Comparte toda la pantalla del emulador a la sesion web"),
                    streamingLongLabel(streamingCoordinator == null ? StreamingSessionState.IDLE : streamingCoordinator.state()));
            streaming.setOnClickListener(view -> showStreamingDialog());
            gamepadFocusable(streaming);
            panel.addView(streaming, new LinearLayout.LayoutParams(-1, dp(76)));
            View report = settingRow("!", tr("Report an error", "Reportar un error"),
                    tr("Send a save-state and the steps to the developers", "Envia un slot y los pasos a los desarrolladores"), tr("Open", "Abrir"));
            report.setOnClickListener(view -> { dialog.dismiss(); showErrorReportDialog(); });
            panel.addView(gamepadFocusable(report), new LinearLayout.LayoutParams(-1, dp(76)));

            attachGamepadDialog(dialog, dialogView.scroll, null);
            AndroidSettingsDialogChrome.show(this, dialog, 820, 540);
            return;
        }
        AndroidSettingsDialogChrome.DialogView dialogView = AndroidSettingsDialogChrome.build(
                this, titleText("Configuraci\u00f3n del emulador"));
        Dialog dialog = dialogView.dialog;
        LinearLayout panel = dialogView.panel;

        View audio = settingRow("audio", "Audio", "Volumen del emulador", emulatorVolume + "%");
        audio.setOnClickListener(view -> showEmulatorVolumeSettings());
        gamepadFocusable(audio);
        panel.addView(audio, new LinearLayout.LayoutParams(-1, dp(76)));

        addVerticalGap(panel, 20);
        panel.addView(text("Guardados r\u00e1pidos", DesignTokens.COLOR_TEXT_MUTED, 14, DesignTokens.FONT_BOLD),
                new LinearLayout.LayoutParams(-1, dp(24)));
        panel.addView(quickSaveSlots(dialog), new LinearLayout.LayoutParams(-1, dp(82)));

        addVerticalGap(panel, 24);
        panel.addView(emulatorActionButtons(dialog), new LinearLayout.LayoutParams(-1, dp(90)));

        addVerticalGap(panel, 24);
        if (supportsNelkanoOnlineLayer()) {
            View network = settingRow(
                    "NET",
                    "Nelkano Online",
                    "Capa online Pokemon tipo Esmeralda",
                    nelkanoOnline.connected() ? "Conectado" : "Abrir");
            network.setOnClickListener(view -> {
                dialog.dismiss();
                showNelkanoOnlineDialog();
            });
            gamepadFocusable(network);
            panel.addView(network, new LinearLayout.LayoutParams(-1, dp(76)));
        }
        if (activeSystem == ActiveSystem.GBA) {
            View cable = settingRow("gbaLinkCable", "Cable link", "Cable link GBA con un amigo", "Abrir");
            cable.setOnClickListener(view -> {
                dialog.dismiss();
                showGbaCableLinkDialog();
            });
            gamepadFocusable(cable);
            panel.addView(cable, new LinearLayout.LayoutParams(-1, dp(76)));
        }
        View controls = settingRow(
                "GP", "Configurar controles", "Mapeo de botones y pantalla completa", "Ver");
        controls.setOnClickListener(view -> showControlsSettings());
        gamepadFocusable(controls);
        panel.addView(controls, new LinearLayout.LayoutParams(-1, dp(76)));

        View streaming = settingRow(
                "streamingButton",
                "Streaming",
                "Comparte toda la pantalla del emulador a la sesion web",
                streamingLongLabel(streamingCoordinator == null ? StreamingSessionState.IDLE : streamingCoordinator.state()));
        streaming.setOnClickListener(view -> showStreamingDialog());
        gamepadFocusable(streaming);
        panel.addView(streaming, new LinearLayout.LayoutParams(-1, dp(76)));
        View report = settingRow("!", "Reportar un error", "Envia un slot y los pasos a los desarrolladores", "Abrir");
        report.setOnClickListener(view -> { dialog.dismiss(); showErrorReportDialog(); });
        panel.addView(gamepadFocusable(report), new LinearLayout.LayoutParams(-1, dp(76)));

        attachGamepadDialog(dialog, dialogView.scroll, null);
        AndroidSettingsDialogChrome.show(this, dialog, 820, 540);
    }

    /**
     * Offers the filled save slots 0 to 5 as attachments and validates the form. The upload runs
     * on a background thread. It needs an active game and a logged-in account.
     */
    void showErrorReportDialog() {
        RomEntry entry = activeEntry;
        if (entry == null) { showStatus(tr("No active game.", "No hay un juego activo.")); return; }
        if (!hasNelkanoAccount()) {
            showStatus(tr("Log in to your Nelkano account before reporting an error.", "Inicia sesión en tu cuenta Nelkano antes de reportar un error."));
            return;
        }
        List<SaveStateInfo> states = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Stays 0 if the entry's selected slot has no file, so the first available slot is then
        // preselected.
        int exactAutoSaveIndex = 0;
        for (int savedSlot = 0; savedSlot <= 5; savedSlot++) {
            SaveStateInfo savedState = slotStateFor(entry, savedSlot);
            if (savedState == null || !savedState.file.isFile()) continue;
            // The index is taken before the add, giving the position within the filtered list.
            // With slots 0, 2 and 3 on disk and slot 3 selected, the index is 2.
            if (savedSlot == entry.selectedSaveStateSlot) exactAutoSaveIndex = states.size();
            states.add(savedState);
            labels.add(savedSlot == 0 ? tr("Autosave", "Autoguardado") : ("Slot " + savedSlot));
        }
        AndroidSettingsDialogChrome.DialogView dialogView = AndroidSettingsDialogChrome.build(this, titleText(tr("Report an error", "Reportar un error")));
        Dialog dialog = dialogView.dialog;
        LinearLayout panel = dialogView.panel;
        panel.addView(mutedText(tr("Send us your save file from right before the incident and explain how to reproduce it.", "Envíanos tu archivo de guardado justo antes de la incidencia y explícanos cómo reproducirlo.")));
        EditText titleInput = errorReportInput(tr("Short summary", "Resumen breve"), 1);
        panel.addView(errorReportLabel(tr("Summary", "Resumen"))); panel.addView(titleInput, new LinearLayout.LayoutParams(-1, dp(48)));
        // These values line up by position with the labels in the category spinner, and the send
        // handler picks from this array by the spinner's position.
        String[] categories = {"crash", "freeze", "graphics", "audio", "controls", "performance", "save_state", "other"};
        Spinner category = errorReportSpinner(new String[]{tr("Crash", "Cierre inesperado"), tr("Freeze", "Bloqueo"), tr("Graphics", "Gráficos"), tr("Audio", "Audio"), tr("Controls", "Controles"), tr("Performance", "Rendimiento"), tr("Save state", "Guardado"), tr("Other", "Otro")});
        panel.addView(errorReportLabel(tr("Type of error", "Tipo de error"))); panel.addView(category, new LinearLayout.LayoutParams(-1, dp(48)));
        // The currently selected save slot is preselected.
        Spinner state = errorReportSpinner(labels.isEmpty() ? new String[]{tr("No save-state available", "No hay slots guardados")} : labels.toArray(new String[0]));
        if (!states.isEmpty()) state.setSelection(exactAutoSaveIndex);
        panel.addView(errorReportLabel(tr("Attached save-state", "Slot adjunto"))); panel.addView(state, new LinearLayout.LayoutParams(-1, dp(48)));
        EditText steps = errorReportInput(tr("Explain the exact actions after loading the state", "Explica las acciones exactas tras cargar el slot"), 4);
        panel.addView(errorReportLabel(tr("Steps to reproduce", "Pasos para reproducir"))); panel.addView(steps, new LinearLayout.LayoutParams(-1, dp(112)));
        EditText actual = errorReportInput(tr("What happens?", "¿Qué ocurre?"), 2);
        panel.addView(errorReportLabel(tr("Actual result", "Resultado actual"))); panel.addView(actual, new LinearLayout.LayoutParams(-1, dp(72)));
        EditText expected = errorReportInput(tr("What should happen?", "¿Qué debería ocurrir?"), 2);
        panel.addView(errorReportLabel(tr("Expected result", "Resultado esperado"))); panel.addView(expected, new LinearLayout.LayoutParams(-1, dp(72)));
        CheckBox consent = new CheckBox(this);
        consent.setText(tr("I agree to send this save-state and technical device data for debugging.", "Acepto enviar este slot y datos técnicos del dispositivo para depuración."));
        consent.setTextColor(DesignTokens.COLOR_TEXT_MUTED); panel.addView(consent, new LinearLayout.LayoutParams(-1, -2));
        // With no save to attach, the send button is dimmed to 45% opacity and disabled.
        TextView send = pillAction(tr("Send report", "Enviar reporte"), null); send.setEnabled(!states.isEmpty()); send.setAlpha(states.isEmpty() ? 0.45f : 1f);
        send.setOnClickListener(view -> {
            String summary = titleInput.getText().toString().trim();
            String stepText = steps.getText().toString().trim();
            // Summary and steps must each have at least 4 characters after trimming. Expected and
            // actual results are optional.
            if (summary.length() < 4 || stepText.length() < 4) { showStatus(tr("Add a summary and reproduction steps.", "Añade un resumen y los pasos de reproducción.")); return; }
            if (!consent.isChecked()) { showStatus(tr("You must accept the diagnostic data submission.", "Debes aceptar el envío de datos de diagnóstico.")); return; }
            // A position outside the list covers the placeholder item, which the dimmed button
            // should already block.
            int position = state.getSelectedItemPosition(); if (position < 0 || position >= states.size()) { showStatus(tr("Create a save-state before sending the report.", "Crea un slot de guardado antes de enviar el reporte.")); return; }
            send.setEnabled(false); send.setAlpha(0.45f); send.setText(tr("Sending…", "Enviando…"));
            // The button is locked and relabelled first, so double taps cannot send twice while
            // the upload runs.
            SaveStateInfo selected = states.get(position); int selectedSlot = saveSlotForStateFile(entry, selected.file);
            // The category index is clamped to the array bounds, so a missing selection (-1)
            // becomes "crash".
            new Thread(() -> sendErrorReport(dialog, send, entry, selected, selectedSlot, categories[Math.max(0, Math.min(categories.length - 1, category.getSelectedItemPosition()))], summary, stepText, expected.getText().toString(), actual.getText().toString()), "nelkano-error-report").start();
        });
        panel.addView(send, new LinearLayout.LayoutParams(-1, dp(48)));
        attachGamepadDialog(dialog, dialogView.scroll, null);
        AndroidSettingsDialogChrome.show(this, dialog, 760, 680);
    }

    /**
     * Runs on the worker thread. It builds the report JSON, uploads it with the state file and its
     * screenshot when one exists, then returns to the UI thread either to close the dialog or to
     * re-enable the button with the error.
     */
    void sendErrorReport(Dialog dialog, TextView send, RomEntry entry, SaveStateInfo selected, int slot, String category, String title, String steps, String expected, String actual) {
        try {
            String hash = romIdentity(entry);
            // Volume, autosave and the NDS screen mode travel as one JSON string in settings_json.
            JSONObject settings = new JSONObject().put("emulator_volume", emulatorVolume).put("autosave_enabled", autoSaveEnabled).put("screen_mode", String.valueOf(ndsScreenMode));
            JSONObject description = new JSONObject()
                    .put("category", category)
                    .put("summary", title)
                    .put("steps", steps)
                    .put("expected_result", expected == null ? "" : expected.trim())
                    .put("actual_result", actual == null ? "" : actual.trim())
                    .put("system", entry.type.name())
                    .put("game_label", ErrorReportGameLabelResolver.resolve(
                            entry.type,
                            entry.path,
                            file -> {
                                RpgMakerAndroidInfo info = inspectRpgMakerRuntime(file);
                                return info == null ? "" : info.title;
                            }))
                    .put("rom_hash", hash)
                    .put("slot", slot)
                    .put("app_version", "2.0.0-beta")
                    .put("app_build", 8)
                    .put("core_version", entry.type.name() + "@2.0.0-beta")
                    .put("state_format", stateExtension(entry))
                    .put("state_sha256", NelkanoErrorReportClient.sha256(selected.file))
                    .put("device_id", androidDeviceId())
                    .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("android_version", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
                    .put("abis", TextUtils.join(",", Build.SUPPORTED_ABIS))
                    .put("gpu", "")
                    .put("backend", errorReportBackend())
                    .put("settings_json", settings.toString())
                    .put("logs", "");
            // A screenshot that does not exist is sent as null, so the report goes without it.
            File ordinaryScreenshot = selected.screenshot();
            JSONObject response = NelkanoErrorReportClient.submit(normalizeNelkanoApiBase(nelkanoApiBase), nelkanoToken, description, selected.file, ordinaryScreenshot.isFile() ? ordinaryScreenshot : null);
            String message = response.optString("message", tr("Report sent.", "Reporte enviado."));
            // UI work is posted back with runOnUiThread because this method runs on the worker
            // thread. The server's message is shown, with a default text when the message is
            // absent.
            runOnUiThread(() -> { if (dialog.isShowing()) dialog.dismiss(); showStatus(message); });
        } catch (Exception ex) { String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage(); runOnUiThread(() -> { send.setEnabled(true); send.setAlpha(1f); send.setText(tr("Send report", "Enviar reporte")); showStatus(tr("Could not send report: ", "No se pudo enviar el reporte: ") + message); }); }
    }

    /**
     * N3DS reports vulkan or software depending on whether Vulkan presentation is active. Other
     * systems report their enum name in lower case, and a null system reports "unknown".
     */
    String errorReportBackend() {
        if (activeSystem == ActiveSystem.N3DS) {
            return n3dsVulkanPresentationActive ? "vulkan" : "software";
        }
        return activeSystem == null ? "unknown" : activeSystem.name().toLowerCase(Locale.ROOT);
    }
    /**
     * One line or fewer gives a single-line field centred vertically. More lines give a multi-line
     * field aligned to the top, with at least that many visible lines.
     */
    EditText errorReportInput(String hint, int lines) { EditText input = new EditText(this); input.setHint(hint); input.setTextColor(DesignTokens.COLOR_TEXT); input.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED); input.setTextSize(15); input.setPadding(dp(12), dp(8), dp(12), dp(8)); input.setSingleLine(lines <= 1); input.setMinLines(Math.max(1, lines)); input.setGravity(lines > 1 ? Gravity.TOP : Gravity.CENTER_VERTICAL); input.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8)); return input; }
    TextView errorReportLabel(String label) { TextView view = mutedText(label); view.setPadding(0, dp(12), 0, dp(4)); return view; }
    /**
     * Styles both the collapsed item and each drop-down row the same way, so the spinner matches
     * the dark input fields.
     */
    Spinner errorReportSpinner(String[] values) { Spinner spinner = new Spinner(this); ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) { @Override public View getView(int position, View convertView, ViewGroup parent) { View view = super.getView(position, convertView, parent); return styleItem(view); } @Override public View getDropDownView(int position, View convertView, ViewGroup parent) { View view = super.getDropDownView(position, convertView, parent); return styleItem(view); } private View styleItem(View view) { if (view instanceof TextView) { TextView textView = (TextView) view; textView.setTextColor(DesignTokens.COLOR_TEXT); textView.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED); textView.setTextSize(15); textView.setPadding(dp(12), dp(10), dp(12), dp(10)); textView.setBackgroundColor(DesignTokens.COLOR_INPUT_BG); } return view; } }; adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8)); spinner.setPopupBackgroundDrawable(DesignTokens.fill(this, DesignTokens.COLOR_SURFACE_ALT, 8)); gamepadFocusable(spinner); return spinner; }

    @Override
    void showEmulatorVolumeSettings() {
        AndroidSettingsDialogChrome.DialogView dialogView = AndroidSettingsDialogChrome.buildCompact(
                this, titleText(tr("Emulator volume", "Volumen del emulador")));
        Dialog dialog = dialogView.dialog;
        LinearLayout panel = dialogView.panel;

        LinearLayout valueRow = horizontal();
        valueRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = text(emulatorVolume + "%", DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        value.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        valueRow.addView(value, new LinearLayout.LayoutParams(0, dp(26), 1));
        panel.addView(valueRow, new LinearLayout.LayoutParams(-1, dp(28)));

        SeekBar volume = new SeekBar(this);
        gamepadFocusable(volume);
        volume.setMax(100);
        volume.setProgress(emulatorVolume);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change is clamped to 0 to 100, shown, and applied at once. There is no
                // confirm step.
                emulatorVolume = Math.max(0, Math.min(100, progress));
                value.setText(emulatorVolume + "%");
                applyVolume();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        panel.addView(volume, new LinearLayout.LayoutParams(-1, dp(42)));

        attachGamepadDialog(dialog, dialogView.scroll, null);
        AndroidSettingsDialogChrome.show(this, dialog, 420, 230);
    }

    /**
     * Slot 0 is the autosave and slots 1 to 5 are manual. Empty slots are passed as null entries
     * in the array.
     */
    View quickSaveSlots(Dialog dialog) {
        SaveStateInfo[] savedStates = new SaveStateInfo[6];
        for (int slot = 0; slot < 6; slot++) {
            savedStates[slot] = slotStateFor(activeEntry, slot);
        }
        return AndroidQuickSaveSlots.row(
                this,
                savedStates,
                0,
                tr("Autosave", "Autoguardado"), tr("Empty", "Vacío"),
                quickSaveSlotCallbacks(dialog));
    }

    /**
     * Shows how long ago the cartridge backup was written. A missing or empty file, or an
     * IOException, keeps the "not written yet" text. Clicking the row saves the active state.
     */
    View cartridgeBackupStatusRow() {
        String state = tr("Not written yet", "Aun no escrito");
        RomEntry entry = activeEntry;
        if (entry != null) {
            try {
                File backup = cartridgeBackupFile(entry);
                if (backup != null && backup.isFile() && backup.length() > 0) {
                    state = relativeTime(backup.lastModified());
                }
            } catch (IOException ignored) {
            }
        }
        View row = settingRow(
                "S1",
                tr("Cartridge backup", "Backup de cartucho"),
                tr("Shown in Saves and Drive sync", "Aparece en Guardados y sync Drive"),
                state);
        row.setOnClickListener(view -> saveActiveState());
        gamepadFocusable(row);
        return row;
    }

    AndroidQuickSaveSlots.Callbacks quickSaveSlotCallbacks(Dialog dialog) {
        return new AndroidQuickSaveSlots.Callbacks() {
            @Override public void makeGamepadFocusable(View view) {
                gamepadFocusable(view);
            }

            // Choosing a filled slot relaunches that slot's ROM from its state file. An empty slot
            // only shows a message.
            @Override public void selectSlot(int slot, SaveStateInfo savedState) {
                if (savedState == null) {
                    showStatus(tr("There is no save in this slot.", "No hay guardado en este slot."));
                } else {
                    dialog.dismiss();
                    launchRom(savedState.entry, savedState.file);
                }
            }
        };
    }

    /**
     * Nothing opens when no slot has a state. Otherwise all six slots are listed, with an 8 dp gap
     * between rows and none after the last.
     */
    void showLoadStatePicker() {
        if (availableSaveStateSlots(activeEntry).isEmpty()) {
            showStatus(tr("There are no save states to load.", "No hay guardados para cargar."));
            return;
        }
        AndroidSettingsDialogChrome.DialogView dialogView = AndroidSettingsDialogChrome.build(
                this, titleText(tr("Load", "Cargar")));
        Dialog dialog = dialogView.dialog;
        RomEntry source = activeEntry;
        for (int slot = 0; slot <= 5; slot++) {
            dialogView.panel.addView(
                    loadStateSelectionRow(dialog, source, slot),
                    new LinearLayout.LayoutParams(-1, dp(64)));
            if (slot < 5) addVerticalGap(dialogView.panel, 8);
        }
        attachGamepadDialog(dialog, dialogView.scroll, null);
        AndroidSettingsDialogChrome.show(this, dialog, 520, 420);
    }

    /**
     * Builds one load row: a thumbnail from the slot's screenshot or a placeholder, the label and
     * age, and a Load label greyed out for an empty slot.
     */
    View loadStateSelectionRow(Dialog dialog, RomEntry source, int slot) {
        SaveStateInfo savedState = slotStateFor(source, slot);
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        row.setBackground(DesignTokens.fill(
                this, DesignTokens.COLOR_CARD_BG, 8));
        gamepadFocusable(row);

        ImageView thumbnail = new ImageView(this);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (savedState != null && savedState.screenshot().isFile()) {
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(savedState.screenshot().getAbsolutePath()));
        } else {
            thumbnail.setImageResource(android.R.drawable.ic_menu_report_image);
            thumbnail.setBackground(DesignTokens.stroke(this,
                    DesignTokens.COLOR_THUMBNAIL_PLACEHOLDER_BG, 8,
                    DesignTokens.COLOR_THUMBNAIL_PLACEHOLDER_BORDER));
        }
        row.addView(thumbnail, new LinearLayout.LayoutParams(dp(76), dp(48)));

        LinearLayout labels = vertical();
        labels.setPadding(dp(12), 0, dp(12), 0);
        labels.addView(text(slot == 0 ? tr("Autosave", "Autoguardado") : ("Slot " + slot),
                DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD));
        labels.addView(text(savedState == null
                        ? tr("Empty slot", "Slot vacio")
                        : relativeTime(savedState.file.lastModified()),
                DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_REGULAR));
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

        row.addView(text(tr("Load", "Cargar"),
                        savedState == null ? DesignTokens.COLOR_TEXT_MUTED : DesignTokens.COLOR_PRIMARY,
                        13, DesignTokens.FONT_BOLD));

        // Empty rows stay focusable but get no click handler, so selecting them does nothing.
        if (savedState != null) {
            row.setOnClickListener(view -> {
                dialog.dismiss();
                loadActiveState(savedState.file);
            });
        }
        return row;
    }

    View emulatorActionButtons(Dialog dialog) {
        LinearLayout row = horizontal();
        row.addView(actionTile(R.drawable.ic_save, tr("Save", "Guardar"), v -> {
            dialog.dismiss();
            // Save runs 120 ms after the dismiss call, posted on content.
            content.postDelayed(this::saveActiveState, 120);
        }), new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams loadParams = new LinearLayout.LayoutParams(0, -1, 1);
        loadParams.setMargins(dp(12), 0, dp(12), 0);
        row.addView(actionTile(R.drawable.ic_load, tr("Load", "Cargar"), v -> {
            dialog.dismiss();
            showLoadStatePicker();
        }), loadParams);
        row.addView(actionTile(R.drawable.ic_reset, tr("Reset", "Resetear"), v -> {
            dialog.dismiss();
            resetActiveRom();
        }), new LinearLayout.LayoutParams(0, -1, 1));
        return row;
    }

    /**
     * One recorded state change. timeMs is the offset from the first step of the recording. When
     * rawChip8 is true, inputCode is a CHIP-8 key index instead of a controller code.
     */
    static class RecordInputStep {
        final int inputCode;
        final boolean pressed;
        final long timeMs;
        final boolean rawChip8;
        RecordInputStep(int inputCode, boolean pressed, long timeMs, boolean rawChip8) {
            this.inputCode = inputCode;
            this.rawChip8 = rawChip8;
            this.pressed = pressed;
            this.timeMs = timeMs;
        }
    }
}
