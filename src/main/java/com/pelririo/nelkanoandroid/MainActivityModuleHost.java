/*
 * Exposes a MainActivityShell to the module API, letting modules read the emulation session, route
 * a dual-screen system to one screen, force fullscreen and inject touches. Routing and fullscreen
 * each keep one owner string plus the state seen when that owner took over, so a clear from the
 * same owner restores that state and a clear from anyone else does nothing. Routing, fullscreen,
 * touch and redraw work is posted with runOnUiThread, and screen-mode changes recompose the frame
 * buffer under the activity's coreLock.
 */
package com.pelririo.nelkanoandroid;

import com.pelririo.nelkano.module.api.DisplayRoutingPort;
import com.pelririo.nelkano.module.api.EmulationPresentationPort;
import com.pelririo.nelkano.module.api.EmulationScreen;
import com.pelririo.nelkano.module.api.EmulationSession;
import com.pelririo.nelkano.module.api.EmulationSystem;
import com.pelririo.nelkano.module.api.ModuleHost;
import com.pelririo.nelkano.module.api.RemoteTouchPort;

final class MainActivityModuleHost implements ModuleHost, DisplayRoutingPort, EmulationPresentationPort, RemoteTouchPort {
    private final MainActivityShell activity;
    /**
     * Current route owner, or null; previousScreenMode is the mode that was active when this owner
     * claimed the route.
     */
    private String routeOwner;
    private NdsScreenMode previousScreenMode;
    /**
     * Same pattern for fullscreen: previousFullscreen is the flag that was set when
     * fullscreenOwner first asked.
     */
    private String fullscreenOwner;
    private boolean previousFullscreen;

    MainActivityModuleHost(MainActivityShell activity) {
        this.activity = activity;
    }

    // --- ModuleHost ---

    @Override public EmulationSession currentSession() {
        // Maps ActiveSystem to EmulationSystem by constant name, so the two enums only match where
        // their names are identical.
        EmulationSystem system = EmulationSystem.fromName(activity.activeSystem == null
                ? null : activity.activeSystem.name());
        // Counts as running only on the player page, while alive, with a known system.
        boolean running = activity.currentPage == UiPage.PLAYER && activity.alive
                && system != EmulationSystem.NONE;
        return new EmulationSession(system, running, activity.playerFullscreen);
    }

    /**
     * The session is a snapshot built now, so modules see later activity changes only when this is
     * called again.
     */
    void publishSession() {
        NelkanoApplication.modules(activity).updateSession(currentSession());
    }

    @Override public DisplayRoutingPort displayRouting() { return this; }
    @Override public EmulationPresentationPort presentation() { return this; }
    @Override public RemoteTouchPort remoteTouch() { return this; }

    // --- DisplayRoutingPort ---

    @Override public void routeLocalScreen(String owner, EmulationSystem system,
                                           EmulationScreen screen) {
        // The posted block also checks that the system still matches the active one when it
        // finally runs.
        if (owner == null || system == null || !system.hasDualScreens() || screen == null) return;
        activity.runOnUiThread(() -> {
            if (activity.activeSystem == null
                    || !system.name().equals(activity.activeSystem.name())) return;
            // Inside a UI-thread runnable, clearRoute runs at once, so the old owner's mode is
            // restored before previousScreenMode is saved for the new owner.
            if (!owner.equals(routeOwner)) {
                if (routeOwner != null) clearRoute(routeOwner);
                routeOwner = owner;
                previousScreenMode = activity.ndsScreenMode;
            }
            activity.setRuntimeScreenFillHeight(true);
            // TOP maps to TOP and BOTTOM to BOTTOM; any other screen shows BOTH.
            NdsScreenMode target = screen == EmulationScreen.TOP ? NdsScreenMode.TOP
                    : screen == EmulationScreen.BOTTOM ? NdsScreenMode.BOTTOM : NdsScreenMode.BOTH;
            // Skips the costly recompose when the mode already matches.
            if (activity.ndsScreenMode != target) applyScreenMode(target);
        });
    }

    @Override public void clearRoute(String owner) {
        activity.runOnUiThread(() -> {
            if (routeOwner == null || !routeOwner.equals(owner)) return;
            // With no saved mode, falls back to showing both screens.
            NdsScreenMode restore = previousScreenMode != null ? previousScreenMode
                    : NdsScreenMode.BOTH;
            routeOwner = null;
            previousScreenMode = null;
            activity.setRuntimeScreenFillHeight(false);
            // Sends a touch-up so a press held on the routed screen is not left down.
            releaseTouch(EmulationSystem.fromName(activity.activeSystem == null
                    ? null : activity.activeSystem.name()));
            // Only the dual-screen systems have a mode to put back.
            if ((activity.activeSystem == ActiveSystem.NDS || activity.activeSystem == ActiveSystem.N3DS)
                    && activity.ndsScreenMode != restore) applyScreenMode(restore);
        });
    }

    // Switches the screen mode and re-composes the frame buffer under coreLock,
    // sized for the new layout, before redrawing the player screen.
    private void applyScreenMode(NdsScreenMode mode) {
        activity.ndsScreenMode = mode;
        releaseTouch(EmulationSystem.fromName(activity.activeSystem == null
                ? null : activity.activeSystem.name()));
        synchronized (activity.coreLock) {
            boolean portrait = AndroidResponsiveUi.isPortrait(activity);
            // Grows the buffer to the dual-screen pixel count for the current orientation before
            // composing into it.
            activity.ensureFrameBufferCapacity(activity.dualScreenDisplayPixelCount(portrait));
            if (activity.activeSystem == com.pelririo.nelkanoandroid.ActiveSystem.N3DS) {
                activity.composeN3dsFrame(activity.frameBuffer, portrait);
            } else activity.composeNdsFrame(activity.frameBuffer, portrait);
        }
        activity.showPlayerScreen();
    }

    // --- EmulationPresentationPort ---

    @Override public void requestFullscreen(String owner) {
        if (owner == null || owner.isEmpty()) return;
        activity.runOnUiThread(() -> {
            // A repeat request from the same owner keeps the state saved on its first request.
            if (owner.equals(fullscreenOwner)) return;
            fullscreenOwner = owner;
            previousFullscreen = activity.playerFullscreen;
            // Off the player page the request is only recorded; nothing is toggled.
            if (activity.currentPage == UiPage.PLAYER && !activity.playerFullscreen) {
                activity.togglePlayerFullscreen();
            }
        });
    }

    @Override public void clearFullscreen(String owner) {
        activity.runOnUiThread(() -> {
            if (fullscreenOwner == null || !fullscreenOwner.equals(owner)) return;
            boolean restore = previousFullscreen;
            fullscreenOwner = null;
            previousFullscreen = false;
            if (activity.playerFullscreen != restore) {
                // On the player page the toggle updates the UI; elsewhere only the flag is set.
                if (activity.currentPage == UiPage.PLAYER) activity.togglePlayerFullscreen();
                else activity.playerFullscreen = restore;
            }
        });
    }

    // --- RemoteTouchPort ---

    @Override public void sendTouch(EmulationSystem system, int x, int y, boolean down) {
        activity.runOnUiThread(() -> {
            // Systems other than N3DS and NDS are ignored.
            if (system == EmulationSystem.N3DS) {
                activity.sendN3dsTouch(x, y, down);
            } else if (system == EmulationSystem.NDS) {
                // NDS touches go through the activity's touch queue.
                activity.queueNdsTouch(x, y, down);
            }
        });
    }

    @Override public void releaseTouch(EmulationSystem system) {
        // A release is an up event at (0, 0), posted like any other touch.
        sendTouch(system, 0, 0, false);
    }

    @Override public void invalidateModuleUi() {
        activity.runOnUiThread(() -> {
            // Redrawn only while the player page is showing.
            if (activity.currentPage == UiPage.PLAYER) activity.showPlayerScreen();
        });
    }
}
