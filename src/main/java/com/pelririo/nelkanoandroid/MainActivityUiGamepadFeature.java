/*
 * Steers the Android UI with a gamepad whenever the running game does not take the input, turning
 * buttons into UiAction values and those into focus moves, seek-bar nudges, clicks, back
 * navigation and page switches. The tracked focus lives in the shared gamepadFocusedView field,
 * which requestGamepadFocus and the listener installed by gamepadFocusable keep in step with
 * Android focus, while setGamepadHover draws the highlight. Directional moves gather tagged views
 * from the top dialog or the content, plus the bottom nav, and pick a target by on-screen
 * geometry. Analog directions arrive as a bitmask in handleUiAxisMask, which acts only on newly
 * set bits.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import shared.input.CommonButton;
import shared.input.GamepadPolicy;
import shared.input.UiAction;

abstract class MainActivityUiGamepadFeature extends MainActivityInputFeature {
    /**
     * Returns true only on the player page for a supported system that is fullscreen or CHIP8;
     * every other path returns false.
     */
    @Override
    boolean acceptsExternalGamepad() {
        if (currentPage == UiPage.PLAYER && ExternalGamepadSystemPolicy.supports(activeSystem, chip8UsesCompactOverlay())) {
            if (playerFullscreen || activeSystem == ActiveSystem.CHIP8) {
                return true;
            }
        }
        View dialog = topGamepadDialogRoot();
        Dialog topDialog = topGamepadDialog();
        if (dialog != null && topDialog != null && topDialog.isShowing()) {
            return false;
        }
        // A dialog root still registered while its Dialog is missing or hidden is stale, so its
        // entry is popped before returning false.
        if (dialog != null && (topDialog == null || !topDialog.isShowing())) {
            popGamepadDialogEntry(topDialog);
        }
        return false;
    }

    @Override
    boolean isDirectionalButton(int buttonId) {
        return buttonId == GBA_BUTTON_UP
                || buttonId == GBA_BUTTON_DOWN
                || buttonId == GBA_BUTTON_LEFT
                || buttonId == GBA_BUTTON_RIGHT;
    }

    /**
     * The checks run in priority order: an open dialog, any non-player page or a windowed player
     * send everything to the UI, and a game that accepts the gamepad keeps it. In a fullscreen
     * player whose game does not, only A, B, Select and Start reach the UI, and only while some
     * view can take gamepad focus.
     */
    @Override
    boolean routesToUi(int buttonId) {
        View dialog = topGamepadDialogRoot();
        if (dialog != null) {
            return true;
        }
        if (currentPage != UiPage.PLAYER) {
            return true;
        }
        if (!playerFullscreen) {
            return true;
        }
        if (acceptsExternalGamepad()) {
            return false;
        }
        // Prefers the tracked gamepad view while it is still focusable and falls back to Android's
        // current focus; the same choice recurs below.
        View focus = isGamepadFocusable(gamepadFocusedView)
                ? gamepadFocusedView
                : getCurrentFocus();
        if (!isGamepadFocusable(focus)) {
            return false;
        }
        return buttonId == GBA_BUTTON_A
                || buttonId == GBA_BUTTON_B
                || buttonId == GBA_BUTTON_SELECT
                || buttonId == GBA_BUTTON_START;
    }

    @Override
    boolean handleUiGamepadButton(int buttonId) {
        // An index with no CommonButton mapping is reported as unhandled, and no action runs.
        CommonButton button = commonButtonForIndex(buttonId);
        if (button == null) {
            return false;
        }
        return handleUiAction(GamepadPolicy.uiAction(button));
    }

    @Override
    boolean handleUiAction(UiAction action) {
        if (action == UiAction.FULLSCREEN) {
            togglePlayerFullscreen();
            return true;
        }
        if (action == UiAction.PREVIOUS_SECTION) {
            switchAdjacentPage(-1);
            return true;
        }
        if (action == UiAction.NEXT_SECTION) {
            switchAdjacentPage(1);
            return true;
        }
        if (action == UiAction.MOVE_LEFT) {
            // Left and right first nudge a focused SeekBar by 5 and move focus only when no
            // SeekBar has focus.
            if (adjustFocusedSeekBar(-5)) {
                return true;
            }
            moveUiFocus(View.FOCUS_LEFT);
            return true;
        }
        if (action == UiAction.MOVE_RIGHT) {
            if (adjustFocusedSeekBar(5)) {
                return true;
            }
            moveUiFocus(View.FOCUS_RIGHT);
            return true;
        }
        if (action == UiAction.MOVE_UP) {
            moveUiFocus(View.FOCUS_UP);
            return true;
        }
        if (action == UiAction.MOVE_DOWN) {
            moveUiFocus(View.FOCUS_DOWN);
            return true;
        }
        if (action == UiAction.CLICK) {
            View focus = isGamepadFocusable(gamepadFocusedView)
                    ? gamepadFocusedView
                    : getCurrentFocus();
            if (isGamepadFocusable(focus)) {
                focus.performClick();
                return true;
            }
            // With nothing focused, one CLICK both focuses the first eligible view under content
            // and activates it.
            View firstFocus = content;
            if (focusFirstFocusable(firstFocus)) {
                View current = getCurrentFocus();
                if (isGamepadFocusable(current)) {
                    current.performClick();
                    return true;
                }
            }
            return false;
        }
        if (action == UiAction.BACK) {
            // BACK unwinds in order: it dismisses the top dialog, then leaves the player for the
            // library, then leaves any other page for home.
            if (topGamepadDialog() != null && topGamepadDialog().isShowing()) {
                topGamepadDialog().dismiss();
                return true;
            }
            if (currentPage == UiPage.PLAYER) {
                showLibrary();
                return true;
            }
            if (currentPage != UiPage.HOME) {
                showHome();
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    boolean adjustFocusedSeekBar(int delta) {
        View focus = isGamepadFocusable(gamepadFocusedView)
                ? gamepadFocusedView
                : getCurrentFocus();
        if (!(focus instanceof SeekBar)) {
            return false;
        }
        SeekBar seekBar = (SeekBar) focus;
        int next = Math.max(0, Math.min(seekBar.getMax(), seekBar.getProgress() + delta));
        if (next == seekBar.getProgress()) {
            return true;
        }
        seekBar.setProgress(next);
        return true;
    }

    @Override
    void handleUiAxisMask(int nextAxisMask) {
        // Only bits that were clear in the previous mask count as presses. For example, a previous
        // mask of UP and a new mask of UP and LEFT yield only LEFT, so a held direction does not
        // repeat.
        int pressed = nextAxisMask & ~gamepadUiAxisMask;
        gamepadUiAxisMask = nextAxisMask;
        if ((pressed & (1 << GBA_BUTTON_UP)) != 0) {
            handleUiAction(GamepadPolicy.uiAction(CommonButton.UP));
        }
        if ((pressed & (1 << GBA_BUTTON_DOWN)) != 0) {
            handleUiAction(GamepadPolicy.uiAction(CommonButton.DOWN));
        }
        if ((pressed & (1 << GBA_BUTTON_LEFT)) != 0) {
            handleUiAction(GamepadPolicy.uiAction(CommonButton.LEFT));
        }
        if ((pressed & (1 << GBA_BUTTON_RIGHT)) != 0) {
            handleUiAction(GamepadPolicy.uiAction(CommonButton.RIGHT));
        }
    }

    @Override
    void moveUiFocus(int direction) {
        List<View> focusables = new ArrayList<>();
        View dialog = topGamepadDialogRoot();
        collectGamepadFocusables(dialog != null ? dialog : content, focusables);
        List<View> navFocusables = new ArrayList<>();
        if (dialog == null) {
            collectGamepadFocusables(bottomNav, navFocusables);
        }
        List<View> allFocusables = new ArrayList<>(focusables);
        allFocusables.addAll(navFocusables);
        if (allFocusables.isEmpty()) {
            return;
        }
        View current = isGamepadFocusable(gamepadFocusedView)
                ? gamepadFocusedView
                : getCurrentFocus();
        if (!allFocusables.contains(current)) {
            requestGamepadFocus(allFocusables.get(0));
            return;
        }
        // Horizontal moves stay inside the nearest enclosing group that has a candidate, and do
        // nothing when none has one.
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            View sameGroupNext = bestCandidateInSameFocusGroup(current, direction);
            if (sameGroupNext != null) {
                requestGamepadFocus(sameGroupNext);
            }
            return;
        }
        List<View> candidates = focusables;
        // On the library and saves pages, vertical moves from inside a grid are limited to grid
        // items, so they step between rows instead of jumping to other controls.
        if ((currentPage == UiPage.LIBRARY || currentPage == UiPage.SAVES)) {
            View gridRoot = dialog != null ? dialog : content;
            if (isDescendantOfGrid(current, gridRoot)) {
                List<View> gridFocusables = new ArrayList<>();
                collectGridGamepadFocusables(gridRoot, gridFocusables);
                candidates = gridFocusables.isEmpty() ? focusables : gridFocusables;
            }
        }
        View next = bestDirectionalCandidate(current, candidates, direction);
        if (next != null) {
            requestGamepadFocus(next);
            return;
        }
        // Retries against every root focusable when the grid-only search finds nothing. Nav items
        // are excluded here, so downward moves reach the nav only through the step below.
        View fallback = bestDirectionalCandidate(current, focusables, direction);
        if (fallback != null) {
            requestGamepadFocus(fallback);
            return;
        }
        Rect currentRect = visibleScreenRectFor(current);
        if (currentRect.isEmpty()) {
            requestGamepadFocus(allFocusables.get(0));
            return;
        }
        // Pressing down at the bottom of the content jumps to the nav item horizontally closest to
        // the current view's centre.
        if (direction == View.FOCUS_DOWN && dialog == null && bottomNav != null && bottomNav.isShown() && !isDescendantOf(current, bottomNav)) {
            focusNearestBottomNavItem(currentRect.centerX());
        }
    }

    @Override
    boolean focusFirstFocusable(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        if (isGamepadFocusable(view)) {
            requestGamepadFocus(view);
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (focusFirstFocusable(group.getChildAt(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    void focusFirstGamepadAfterLayout() {
        View dialog = topGamepadDialogRoot();
        View view = dialog != null ? dialog : content;
        if (view != null) {
            view.post(() -> {
                View targetRoot = dialog != null ? dialog : content;
                if (playerFullscreen) {
                    return;
                }
                if (focusFirstFocusable(targetRoot)) {
                    return;
                }
                if (dialog == null) {
                    focusFirstFocusable(bottomNav);
                }
            });
        }
    }

    @Override
    void resetUiGamepadState() {
        // Clearing the mask makes every bit set in the next axis mask count as a fresh press; the
        // hover is removed before the reference is dropped.
        gamepadUiAxisMask = 0;
        setGamepadHover(gamepadFocusedView, false);
        gamepadFocusedView = null;
    }

    @Override
    void collectGamepadFocusables(View view, List out) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (isGamepadFocusable(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectGamepadFocusables(group.getChildAt(index), out);
            }
        }
    }

    @Override
    void collectGridGamepadFocusables(View view, List out) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof GridLayout) {
            collectGamepadFocusables(view, out);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectGridGamepadFocusables(group.getChildAt(index), out);
            }
        }
    }

    @Override
    boolean isDescendantOfGrid(View candidate, View root) {
        View current = candidate;
        while (current != null) {
            if (current instanceof GridLayout) {
                return true;
            }
            if (current == root) {
                return false;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    @Override
    boolean isGamepadFocusable(View candidate) {
        if (candidate == null || !candidate.isShown() || !candidate.isEnabled() || !candidate.isFocusable()) {
            return false;
        }
        if (candidate instanceof EditText) {
            return true;
        }
        return "nelkano-gamepad-focus".equals(candidate.getTag());
    }

    @Override
    void requestGamepadFocus(View view) {
        if (view == null) {
            return;
        }
        if (gamepadFocusedView == view) {
            setGamepadHover(view, gamepadNavigationMode);
            ensureVisibleInScroller(view);
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            return;
        }
        setGamepadHover(gamepadFocusedView, false);
        gamepadFocusedView = view;
        view.requestFocus();
        setGamepadHover(view, gamepadNavigationMode);
        ensureVisibleInScroller(view);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
    }

    @Override
    void ensureVisibleInScroller(View view) {
        if (view == null) {
            return;
        }
        View current = view;
        while (current.getParent() instanceof View) {
            current = (View) current.getParent();
            if (current instanceof ScrollView) {
                break;
            }
        }
        // Only an enclosing ScrollView counts, never the view itself.
        if (current == view || !(current instanceof ScrollView)) {
            return;
        }
        Rect rect = new Rect();
        int[] viewLocation = new int[2];
        int[] containerLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        current.getLocationOnScreen(containerLocation);
        rect.top = viewLocation[1] - containerLocation[1];
        rect.bottom = rect.top + view.getHeight();
        rect.left = viewLocation[0] - containerLocation[0];
        rect.right = rect.left + view.getWidth();

        if (rect.top < 0) {
            ((ScrollView) current).smoothScrollBy(0, rect.top - current.getPaddingTop());
        } else if (rect.bottom > current.getHeight()) {
            ((ScrollView) current).smoothScrollBy(0, rect.bottom - current.getHeight() + current.getPaddingBottom());
        }
    }

    @Override
    boolean isGamepadNoHover(View candidate) {
        return candidate != null && gamepadNoHoverViews.contains(candidate);
    }

    @Override
    View bestCandidateInSameFocusGroup(View current, int direction) {
        View parent = current.getParent() instanceof View ? (View) current.getParent() : null;
        while (parent != null) {
            List<View> group = new ArrayList<>();
            collectGamepadFocusables(parent, group);
            View next = bestDirectionalCandidate(current, group, direction);
            if (next != null) {
                return next;
            }
            if (parent == content || parent == bottomNav || parent == topGamepadDialogRoot()) {
                break;
            }
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        return null;
    }

    @Override
    View bestDirectionalCandidate(View current, List<View> candidates, int direction) {
        Rect currentRect = visibleScreenRectFor(current);
        if (currentRect.isEmpty()) {
            return null;
        }
        int currentX = currentRect.centerX();
        int currentY = currentRect.centerY();
        boolean preferRow = direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT;
        View best = null;
        long bestScore = Long.MAX_VALUE;
        for (View candidate : candidates) {
            if (candidate == current) {
                continue;
            }
            Rect candidateRect = visibleScreenRectFor(candidate);
            if (candidateRect.isEmpty()) {
                continue;
            }
            int dx = candidateRect.centerX() - currentX;
            int dy = candidateRect.centerY() - currentY;
            int directional;
            if (direction == View.FOCUS_RIGHT) {
                directional = dx;
            } else if (direction == View.FOCUS_LEFT) {
                directional = -dx;
            } else if (direction == View.FOCUS_DOWN) {
                directional = dy;
            } else {
                directional = -dy;
            }
            if (directional <= dp(6)) {
                continue;
            }
            int lateral = preferRow ? Math.abs(dy) : Math.abs(dx);
            boolean sameLane = preferRow
                    ? candidateRect.bottom >= currentRect.top && candidateRect.top <= currentRect.bottom
                    : candidateRect.right >= currentRect.left && candidateRect.left <= currentRect.right;
            long score = directional * 10000L + lateral * 50L;
            if (!sameLane) {
                score += 1_000_000L;
            }
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    @Override
    View gamepadFocusable(View view) {
        return gamepadFocusable(view, false);
    }

    @Override
    View gamepadFocusableNoHover(View view) {
        return gamepadFocusable(view, true);
    }

    @Override
    View gamepadFocusable(View view, boolean noHover) {
        view.setTag("nelkano-gamepad-focus");
        view.setFocusable(true);
        view.setClickable(true);
        if (noHover) {
            gamepadNoHoverViews.add(view);
        } else {
            gamepadNoHoverViews.remove(view);
        }
        view.setOnFocusChangeListener((focused, hasFocus) -> {
            if (hasFocus) {
                gamepadFocusedView = focused;
            } else if (gamepadFocusedView == focused) {
                gamepadFocusedView = null;
            }
            setGamepadHover(focused, hasFocus && gamepadNavigationMode);
        });
        return view;
    }

    @Override
    void setGamepadHover(View view, boolean active) {
        if (view == null) {
            return;
        }
        if (currentPage == UiPage.PLAYER) {
            view.setForeground(null);
            view.setScaleX(1f);
            view.setScaleY(1f);
            return;
        }
        if (!active) {
            view.setForeground(null);
            view.setScaleX(1f);
            view.setScaleY(1f);
            return;
        }
        if (isGamepadNoHover(view)) {
            view.setForeground(null);
            view.setScaleX(1f);
            view.setScaleY(1f);
            return;
        }
        view.setForeground(DesignTokens.fill(this, DesignTokens.COLOR_FOCUS_OVERLAY, 8));
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    @Override
    boolean focusNearestBottomNavItem(int x) {
        if (bottomNav == null || !bottomNav.isShown()) {
            return false;
        }
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < bottomNav.getChildCount(); index++) {
            View child = bottomNav.getChildAt(index);
            if (!isGamepadFocusable(child)) {
                continue;
            }
            Rect rect = visibleScreenRectFor(child);
            if (rect.isEmpty()) {
                continue;
            }
            int distance = Math.abs(rect.centerX() - x);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        if (best == null) {
            return false;
        }
        requestGamepadFocus(best);
        return true;
    }

    @Override
    boolean isDescendantOf(View candidate, View parent) {
        View current = candidate;
        while (current != null) {
            if (current == parent) {
                return true;
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    @Override
    void switchAdjacentPage(int direction) {
        UiPage[] pages = new UiPage[]{UiPage.HOME, UiPage.LIBRARY, UiPage.SAVES, UiPage.SETTINGS};
        int index = 0;
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == currentPage) {
                index = i;
                break;
            }
        }
        int next = Math.floorMod(index + direction, pages.length);
        if (pages[next] == UiPage.HOME) {
            showHome();
        }
        if (pages[next] == UiPage.LIBRARY) {
            showLibrary();
        }
        if (pages[next] == UiPage.SAVES) {
            showSaves();
        }
        if (pages[next] == UiPage.SETTINGS) {
            showSettings();
        }
    }
}
