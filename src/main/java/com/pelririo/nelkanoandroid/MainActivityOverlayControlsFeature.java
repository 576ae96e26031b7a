/*
 * Builds the on-screen touch controls for each supported system and turns their touches into input
 * for the running core. Most overlays are a FrameLayout with a direction pad anchored bottom-left,
 * a center row of start-style buttons and an action cluster bottom-right; the full CHIP-8 layout
 * instead splits sixteen keys into two side clusters. Button touch listeners first check the
 * shared alive flag and activeSystem, so a control acts only while its own system runs. They then
 * pass press and release, with the event time, to applyRecordedInput or applyRecordedChip8Input
 * and mirror that state with setPressed. Game Boy, NES, RPG Maker and Mega Drive inputs are
 * expressed as GBA_BUTTON codes, and RPG Maker keys also go to a WebView or an RGSS scene.
 */
package com.pelririo.nelkanoandroid;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.gameboy.shared.joypad.Button;
import core.nes.input.JoypadButton;
import core.rpgmaker.backends.rgss.runtime.RgssXpPlayableScene;

import java.util.Locale;

abstract class MainActivityOverlayControlsFeature extends MainActivityHardwareGamepadFeature {
    /**
     * Game Boy overlay. It uses the same slot sizes as the NES, GBA, Mega Drive and RPG Maker
     * overlays: a 154x168 pad at bottom-left, a 188x50 center row and rightActionParams. That
     * keeps their pads and buttons in matching places.
     */
    @Override
    View gameBoyOverlayControls() {
        FrameLayout controls = new FrameLayout(this);
        FrameLayout.LayoutParams dpadParams = bottomLeftParams(dp(154), dp(168));
        controls.addView(dpadFrame(), dpadParams);

        LinearLayout center = centerButtons();
        FrameLayout.LayoutParams centerParams = bottomCenterParams(dp(188), dp(50));
        controls.addView(center, centerParams);

        LinearLayout actions = actionButtons();
        FrameLayout.LayoutParams actionParams = rightActionParams();
        controls.addView(actions, actionParams);
        return controls;
    }

    /**
     * RPG Maker overlay in the same slots. Its buttons emit Android key codes through
     * rpgMakerButton rather than a core button enum.
     */
    @Override
    View rpgMakerOverlayControls() {
        FrameLayout controls = new FrameLayout(this);
        FrameLayout.LayoutParams dpadParams = bottomLeftParams(dp(154), dp(168));
        controls.addView(rpgMakerDpadFrame(), dpadParams);

        LinearLayout center = rpgMakerCenterButtons();
        FrameLayout.LayoutParams centerParams = bottomCenterParams(dp(188), dp(50));
        controls.addView(center, centerParams);

        LinearLayout actions = rpgMakerActionButtons();
        FrameLayout.LayoutParams actionParams = rightActionParams();
        controls.addView(actions, actionParams);
        return controls;
    }

    /**
     * GBA overlay. Its pad tracks a sliding finger through gbaDpadFrame, and its action cluster
     * stacks shoulder buttons above A/B inside the same 156x168 slot.
     */
    @Override
    View gbaOverlayControls() {
        FrameLayout controls = new FrameLayout(this);
        FrameLayout.LayoutParams dpadParams = bottomLeftParams(dp(154), dp(168));
        controls.addView(gbaDpadFrame(), dpadParams);

        LinearLayout center = gbaCenterButtons();
        FrameLayout.LayoutParams centerParams = bottomCenterParams(dp(188), dp(50));
        controls.addView(center, centerParams);

        LinearLayout actions = gbaActionButtons();
        FrameLayout.LayoutParams actionParams = rightActionParams();
        controls.addView(actions, actionParams);
        return controls;
    }

    /**
     * Mega Drive overlay. The center row holds only START, and the pad uses the same slide
     * tracking as the GBA pad, gated on MEGADRIVE instead.
     */
    @Override
    View megaDriveOverlayControls() {
        FrameLayout controls = new FrameLayout(this);
        FrameLayout.LayoutParams dpadParams = bottomLeftParams(dp(154), dp(168));
        controls.addView(megaDriveDpadFrame(), dpadParams);

        LinearLayout center = megaDriveCenterButtons();
        FrameLayout.LayoutParams centerParams = bottomCenterParams(dp(188), dp(50));
        controls.addView(center, centerParams);

        LinearLayout actions = megaDriveActionButtons();
        FrameLayout.LayoutParams actionParams = rightActionParams();
        controls.addView(actions, actionParams);
        return controls;
    }

    /**
     * NES overlay, built from nesButton controls that translate JoypadButton values into
     * GBA_BUTTON codes before sending them.
     */
    @Override
    View nesOverlayControls() {
        FrameLayout controls = new FrameLayout(this);
        FrameLayout.LayoutParams dpadParams = bottomLeftParams(dp(154), dp(168));
        controls.addView(nesDpadFrame(), dpadParams);

        LinearLayout center = nesCenterButtons();
        FrameLayout.LayoutParams centerParams = bottomCenterParams(dp(188), dp(50));
        controls.addView(center, centerParams);

        LinearLayout actions = nesActionButtons();
        FrameLayout.LayoutParams actionParams = rightActionParams();
        controls.addView(actions, actionParams);
        return controls;
    }

    /**
     * Picks the layout from chip8UsesCompactOverlay. Compact gives a four-way pad plus two buttons
     * mapped by role; full gives all sixteen hex keys.
     */
    @Override
    View chip8OverlayControls() {
        return chip8UsesCompactOverlay() ? chip8CompactOverlayControls() : chip8FullOverlayControls();
    }

    /**
     * The compact CHIP-8 layout has no center row, only the pad and the B/A pair. Each sends
     * whichever key chip8CompactKeyForRole returns for its role.
     */
    @Override
    View chip8CompactOverlayControls() {
        FrameLayout controls = new FrameLayout(this);
        FrameLayout.LayoutParams dpadParams = bottomLeftParams(dp(154), dp(168));
        controls.addView(chip8DpadFrame(), dpadParams);

        LinearLayout actions = chip8ActionButtons();
        FrameLayout.LayoutParams actionParams = rightActionParams();
        controls.addView(actions, actionParams);
        return controls;
    }

    /**
     * Shared bottom-right slot for the action clusters. The bottomMargin assigned here overwrites
     * whatever bottom margin bottomRightParams set, lifting the cluster 36 above the bottom edge.
     */
    FrameLayout.LayoutParams rightActionParams() {
        FrameLayout.LayoutParams actionParams = bottomRightParams(dp(156), dp(168));
        actionParams.bottomMargin = dp(36);
        return actionParams;
    }

    /**
     * Full CHIP-8 keypad with two clusters of four rows by two. The left cluster holds
     * 1,2,4,5,7,8,A,0 and the right holds 3,C,6,D,9,E,B,F, so each hex value 0x0 to 0xF appears
     * exactly once across both.
     */
    @Override
    View chip8FullOverlayControls() {
        FrameLayout controls = new FrameLayout(this);
        LinearLayout left = chip8Cluster(new int[][] {
            {0x1, 0x2},
            {0x4, 0x5},
            {0x7, 0x8},
            {0xA, 0x0}
        });
        // Each cluster gets a 124x236 slot, taller and narrower than the 154x168 pad slot, to fit
        // four rows of two keys.
        FrameLayout.LayoutParams leftParams = bottomLeftParams(dp(124), dp(236));
        controls.addView(left, leftParams);

        LinearLayout right = chip8Cluster(new int[][] {
            {0x3, 0xC},
            {0x6, 0xD},
            {0x9, 0xE},
            {0xB, 0xF}
        });
        FrameLayout.LayoutParams rightParams = bottomRightParams(dp(124), dp(236));
        controls.addView(right, rightParams);
        return controls;
    }

    /**
     * The pad shows U/L/R/D labels, but the CHIP-8 key each sends comes from
     * chip8CompactKeyForRole. Changing a role's key therefore changes the input without touching
     * this layout. These four views react individually, with no slide tracking.
     */
    @Override
    FrameLayout chip8DpadFrame() {
        FrameLayout pad = new FrameLayout(this);
        addDpadButton(pad, chip8MappedButton("U", chip8CompactKeyForRole("up")), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        addDpadButton(pad, chip8MappedButton("L", chip8CompactKeyForRole("left")), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, chip8MappedButton("R", chip8CompactKeyForRole("right")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, chip8MappedButton("D", chip8CompactKeyForRole("down")), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        return pad;
    }

    /**
     * Order is B then A, left to right, matching the other two-button action rows.
     */
    @Override
    LinearLayout chip8ActionButtons() {
        LinearLayout actions = horizontal();
        actions.setGravity(Gravity.CENTER);
        actions.addView(chip8MappedButton("B", chip8CompactKeyForRole("b")), circleParams());
        actions.addView(chip8MappedButton("A", chip8CompactKeyForRole("a")), circleParams());
        return actions;
    }

    /**
     * Builds a vertical stack of two-key rows. Only indexes 0 and 1 of each inner array are read,
     * so each row needs at least two entries and any extra entries are ignored. chip8CircleParams
     * receives false for the first key of a row and true for the second.
     */
    @Override
    LinearLayout chip8Cluster(int[][] rows) {
        LinearLayout cluster = vertical();
        cluster.setGravity(Gravity.CENTER);
        for (int row = 0; row < rows.length; row++) {
            LinearLayout line = horizontal();
            line.setGravity(Gravity.CENTER);
            line.addView(chip8Button(rows[row][0]), chip8CircleParams(false));
            line.addView(chip8Button(rows[row][1]), chip8CircleParams(true));
            // The first row is added with default params. Later rows get an 8 top margin, so
            // spacing appears between rows but not above the first.
            if (row > 0) {
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lineParams.topMargin = dp(8);
                cluster.addView(line, lineParams);
            } else {
                cluster.addView(line);
            }
        }
        return cluster;
    }

    /**
     * Game Boy pad built from four independent buttons, each with its own listener. A touch stays
     * with the button that received ACTION_DOWN, so sliding onto a neighbour does not move the
     * press.
     */
    @Override
    FrameLayout dpadFrame() {
        FrameLayout pad = new FrameLayout(this);
        addDpadButton(pad, inputButton("U", Button.UP), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        addDpadButton(pad, inputButton("L", Button.LEFT), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, inputButton("R", Button.RIGHT), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, inputButton("D", Button.DOWN), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        return pad;
    }

    /**
     * The RPG Maker pad sends Android d-pad key codes. dispatchRpgMakerKey forwards these to the
     * WebView or turns them into RGSS input.
     */
    @Override
    FrameLayout rpgMakerDpadFrame() {
        FrameLayout pad = new FrameLayout(this);
        addDpadButton(pad, rpgMakerButton("U", KeyEvent.KEYCODE_DPAD_UP), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        addDpadButton(pad, rpgMakerButton("L", KeyEvent.KEYCODE_DPAD_LEFT), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, rpgMakerButton("R", KeyEvent.KEYCODE_DPAD_RIGHT), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, rpgMakerButton("D", KeyEvent.KEYCODE_DPAD_DOWN), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        return pad;
    }

    /**
     * The four views get no listeners here. The drag listener attached to the pad hit-tests them
     * in the order up, left, right, down, and one index picks both the view and its code, so
     * buttonCodes must list codes in that same order.
     */
    @Override
    FrameLayout gbaDpadFrame() {
        FrameLayout pad = new FrameLayout(this);
        View up = controlButtonWithIcon("U");
        View left = controlButtonWithIcon("L");
        View right = controlButtonWithIcon("R");
        View down = controlButtonWithIcon("D");
        addDpadButton(pad, up, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        addDpadButton(pad, left, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, right, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, down, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        attachGbaDpadDragListener(
            pad,
            new View[] {up, left, right, down},
            new int[] {GBA_BUTTON_UP, GBA_BUTTON_LEFT, GBA_BUTTON_RIGHT, GBA_BUTTON_DOWN}
        );
        return pad;
    }

    /**
     * Same cross as gbaDpadFrame, but with the Mega Drive drag listener. The directions are still
     * sent as GBA_BUTTON codes.
     */
    FrameLayout megaDriveDpadFrame() {
        FrameLayout pad = new FrameLayout(this);
        View up = controlButtonWithIcon("U");
        View left = controlButtonWithIcon("L");
        View right = controlButtonWithIcon("R");
        View down = controlButtonWithIcon("D");
        addDpadButton(pad, up, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        addDpadButton(pad, left, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, right, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, down, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        attachMegaDriveDpadDragListener(
            pad,
            new View[] {up, left, right, down},
            new int[] {GBA_BUTTON_UP, GBA_BUTTON_LEFT, GBA_BUTTON_RIGHT, GBA_BUTTON_DOWN}
        );
        return pad;
    }

    @Override
    FrameLayout nesDpadFrame() {
        FrameLayout pad = new FrameLayout(this);
        addDpadButton(pad, nesButton("U", JoypadButton.UP), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        addDpadButton(pad, nesButton("L", JoypadButton.LEFT), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, nesButton("R", JoypadButton.RIGHT), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addDpadButton(pad, nesButton("D", JoypadButton.DOWN), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        return pad;
    }

    /**
     * Every pad button is a fixed 46x46 square placed by gravity inside the pad frame. The gravity
     * alone decides which arm of the cross it sits on.
     */
    void addDpadButton(FrameLayout pad, View button, int gravity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(46), dp(46), gravity);
        pad.addView(button, params);
    }

    // Keeps one direction pressed at a time while the finger slides across the pad.
    @Override
    void attachGbaDpadDragListener(FrameLayout pad, View[] buttons, int[] buttonCodes) {
        // activeButton and activeView are one-element arrays so the lambda can update them. They
        // hold the single code and view currently pressed, or -1 and null when none, and persist
        // across events for the life of the listener.
        final int[] activeButton = {-1};
        final View[] activeView = {null};
        pad.setOnTouchListener((touchedView, event) -> {
            // Returning false while not running, or while another system is active, leaves the
            // touch unconsumed. It also leaves activeButton and activeView as they were.
            if (!alive || activeSystem != ActiveSystem.GBA) {
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_POINTER_DOWN) {
                // Stops ancestor views from intercepting this gesture, so a slide across the pad
                // keeps arriving here instead of being taken over by a parent.
                touchedView.getParent().requestDisallowInterceptTouchEvent(true);
                // Coordinates are relative to the pad, the same frame as the child bounds that
                // gbaDpadHitIndex compares against. Only the first pointer's position is read.
                int index = gbaDpadHitIndex(buttons, event.getX(), event.getY());
                int nextCode = index >= 0 ? buttonCodes[index] : -1;
                View nextView = index >= 0 ? buttons[index] : null;
                // State changes only when the hit button changes; moving within one button does
                // nothing. Example: a finger slides from U to R, so the index goes from 0 to 2.
                // The UP code is released and its view unpressed, then the RIGHT code is pressed
                // and its view highlighted. Sliding into the center gap yields -1, which releases
                // UP without pressing anything.
                if (activeButton[0] != nextCode) {
                    if (activeButton[0] >= 0) {
                        applyRecordedInput(activeButton[0], false, event.getEventTime());
                    }
                    if (activeView[0] != null) {
                        activeView[0].setPressed(false);
                    }
                    if (nextCode >= 0) {
                        applyRecordedInput(nextCode, true, event.getEventTime());
                    }
                    if (nextView != null) {
                        nextView.setPressed(true);
                    }
                    activeButton[0] = nextCode;
                    activeView[0] = nextView;
                }
                return true;
            }
            // Any lift or cancel clears the held direction, including a second finger's
            // POINTER_UP. If a finger is still down, its next MOVE hits a button again and presses
            // it anew.
            if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
                if (activeButton[0] >= 0) {
                    applyRecordedInput(activeButton[0], false, event.getEventTime());
                }
                if (activeView[0] != null) {
                    activeView[0].setPressed(false);
                }
                activeButton[0] = -1;
                activeView[0] = null;
                return true;
            }
            // Other actions are consumed so the pad keeps receiving the rest of the gesture.
            return true;
        });
    }

    /**
     * Same sliding logic as attachGbaDpadDragListener, differing only in the MEGADRIVE check. Keep
     * the two in step when changing how a slide selects or releases directions.
     */
    void attachMegaDriveDpadDragListener(FrameLayout pad, View[] buttons, int[] buttonCodes) {
        final int[] activeButton = {-1};
        final View[] activeView = {null};
        pad.setOnTouchListener((touchedView, event) -> {
            if (!alive || activeSystem != ActiveSystem.MEGADRIVE) {
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_POINTER_DOWN) {
                touchedView.getParent().requestDisallowInterceptTouchEvent(true);
                // Reuses gbaDpadHitIndex, since the hit test depends only on the view bounds and
                // not on the system.
                int index = gbaDpadHitIndex(buttons, event.getX(), event.getY());
                int nextCode = index >= 0 ? buttonCodes[index] : -1;
                View nextView = index >= 0 ? buttons[index] : null;
                if (activeButton[0] != nextCode) {
                    if (activeButton[0] >= 0) {
                        applyRecordedInput(activeButton[0], false, event.getEventTime());
                    }
                    if (activeView[0] != null) {
                        activeView[0].setPressed(false);
                    }
                    if (nextCode >= 0) {
                        applyRecordedInput(nextCode, true, event.getEventTime());
                    }
                    if (nextView != null) {
                        nextView.setPressed(true);
                    }
                    activeButton[0] = nextCode;
                    activeView[0] = nextView;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
                if (activeButton[0] >= 0) {
                    applyRecordedInput(activeButton[0], false, event.getEventTime());
                }
                if (activeView[0] != null) {
                    activeView[0].setPressed(false);
                }
                activeButton[0] = -1;
                activeView[0] = null;
                return true;
            }
            return true;
        });
    }

    /**
     * Linear scan with inclusive edges, where the first matching view wins. A point on an edge
     * shared by two views therefore goes to the earlier array entry. Example: if up spans x
     * 54..100 and y 0..46, a touch at (60, 10) returns 0. A touch in the empty middle of the cross
     * matches no view and returns -1.
     */
    @Override
    int gbaDpadHitIndex(View[] buttons, float x, float y) {
        for (int i = 0; i < buttons.length; i++) {
            View button = buttons[i];
            if (x >= button.getLeft()
                && x <= button.getRight()
                && y >= button.getTop()
                && y <= button.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * SELECT gets no left margin, while START gets the gap spacing from centerButtonParams(true).
     */
    @Override
    LinearLayout centerButtons() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(inputButton("SELECT", Button.SELECT), centerButtonParams(false));
        LinearLayout.LayoutParams startParams = centerButtonParams(true);
        row.addView(inputButton("START", Button.START), startParams);
        return row;
    }

    /**
     * MENU sends ESCAPE and OK sends ENTER. These are the same codes as the B and A buttons of
     * rpgMakerActionButtons, so each pair behaves identically.
     */
    @Override
    LinearLayout rpgMakerCenterButtons() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(rpgMakerButton("MENU", KeyEvent.KEYCODE_ESCAPE), centerButtonParams(false));
        LinearLayout.LayoutParams okParams = centerButtonParams(true);
        row.addView(rpgMakerButton("OK", KeyEvent.KEYCODE_ENTER), okParams);
        return row;
    }

    /**
     * The GBA center row passes GBA_BUTTON codes straight to gbaButton, with no mapping step.
     */
    @Override
    LinearLayout gbaCenterButtons() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(gbaButton("SELECT", GBA_BUTTON_SELECT), centerButtonParams(false));
        LinearLayout.LayoutParams startParams = centerButtonParams(true);
        row.addView(gbaButton("START", GBA_BUTTON_START), startParams);
        return row;
    }

    /**
     * START is the only button, sent as GBA_BUTTON_START, and 96 wide before scaling. Passing
     * false leaves it without the left gap that the second button of the other rows gets.
     */
    LinearLayout megaDriveCenterButtons() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(megaDriveButton("START", GBA_BUTTON_START), centerButtonParams(false, 96));
        return row;
    }

    @Override
    LinearLayout nesCenterButtons() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(nesButton("SELECT", JoypadButton.SELECT), centerButtonParams(false));
        LinearLayout.LayoutParams startParams = centerButtonParams(true);
        row.addView(nesButton("START", JoypadButton.START), startParams);
        return row;
    }

    /**
     * B on the left and A on the right, both mapped through gamepadButtonForGbButton inside
     * inputButton.
     */
    @Override
    LinearLayout actionButtons() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(inputButton("B", Button.B), circleParams());
        row.addView(inputButton("A", Button.A), circleParams());
        return row;
    }

    @Override
    LinearLayout rpgMakerActionButtons() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(rpgMakerButton("B", KeyEvent.KEYCODE_ESCAPE), circleParams());
        row.addView(rpgMakerButton("A", KeyEvent.KEYCODE_ENTER), circleParams());
        return row;
    }

    /**
     * Vertical stack with an L1/R1 row above an A/B row. Here A is left of B, the reverse of the
     * other systems' action rows.
     */
    @Override
    LinearLayout gbaActionButtons() {
        LinearLayout actions = vertical();
        actions.setGravity(Gravity.CENTER);
        LinearLayout shoulders = horizontal();
        shoulders.setGravity(Gravity.CENTER);
        shoulders.addView(gbaButton("L1", GBA_BUTTON_L), circleParams());
        shoulders.addView(gbaButton("R1", GBA_BUTTON_R), circleParams());
        actions.addView(shoulders);

        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(gbaButton("A", GBA_BUTTON_A), circleParams());
        row.addView(gbaButton("B", GBA_BUTTON_B), circleParams());
        actions.addView(row);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // setLayoutParams after addView replaces the params the row received when it was added.
        // This gives it the scaled 28 gap below the shoulder row and centers it.
        rowParams.topMargin = dp(AndroidResponsiveUi.scaledControlDp(this, 28));
        rowParams.gravity = Gravity.CENTER;
        row.setLayoutParams(rowParams);
        return actions;
    }

    /**
     * Mega Drive cluster: C alone on top, sent as GBA_BUTTON_R, then B and A below, sent as
     * GBA_BUTTON_B and GBA_BUTTON_A.
     */
    LinearLayout megaDriveActionButtons() {
        LinearLayout actions = vertical();
        actions.setGravity(Gravity.CENTER);
        LinearLayout shoulders = horizontal();
        shoulders.setGravity(Gravity.CENTER);
        shoulders.addView(megaDriveButton("C", GBA_BUTTON_R), circleParams());
        actions.addView(shoulders);

        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(megaDriveButton("B", GBA_BUTTON_B), circleParams());
        row.addView(megaDriveButton("A", GBA_BUTTON_A), circleParams());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Here the params go straight into addView, which gives the same result as the GBA
        // version's later setLayoutParams.
        rowParams.topMargin = dp(AndroidResponsiveUi.scaledControlDp(this, 28));
        rowParams.gravity = Gravity.CENTER;
        actions.addView(row, rowParams);
        return actions;
    }

    /**
     * Default center-button width is 86 before scaling.
     */
    LinearLayout.LayoutParams centerButtonParams(boolean startButton) {
        return centerButtonParams(startButton, 86);
    }

    /**
     * Width and height pass through scaledControlDp before dp. Only a row's second button
     * (startButton true) gets a left margin of AndroidResponsiveUi.gap, separating it from the
     * first.
     */
    LinearLayout.LayoutParams centerButtonParams(boolean startButton, int widthDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            dp(AndroidResponsiveUi.scaledControlDp(this, widthDp)),
            dp(AndroidResponsiveUi.scaledControlDp(this, 38))
        );
        params.setMargins(startButton ? dp(AndroidResponsiveUi.gap(this)) : 0, 0, 0, 0);
        return params;
    }

    @Override
    LinearLayout nesActionButtons() {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(nesButton("B", JoypadButton.B), circleParams());
        row.addView(nesButton("A", JoypadButton.A), circleParams());
        return row;
    }

    /**
     * Label-only cell, a TextView with no listener. It is used for blank grid positions and for
     * all of dpad()'s cells.
     */
    void addPadCell(GridLayout pad, String label) {
        TextView cell = new TextView(this);
        cell.setText(label);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        applyPadCellSize(params);
        pad.addView(cell, params);
    }

    /**
     * Interactive Game Boy grid cell whose control comes from inputButton.
     */
    void addPadCell(GridLayout pad, String label, Button button) {
        View control = inputButton(label, button);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        applyPadCellSize(params);
        pad.addView(control, params);
    }

    /**
     * Label-only GBA grid cell, built the same way as the one-label addPadCell.
     */
    void addGbaPadCell(GridLayout pad, String label) {
        TextView cell = new TextView(this);
        cell.setText(label);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        applyPadCellSize(params);
        pad.addView(cell, params);
    }

    /**
     * Interactive GBA grid cell whose control comes from gbaButton, sending the given code
     * unchanged.
     */
    void addGbaPadCell(GridLayout pad, String label, int button) {
        View control = gbaButton(label, button);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        applyPadCellSize(params);
        pad.addView(control, params);
    }

    /**
     * Cells are squares from a scaled 46. The margin comes from a scaled 2 but is clamped to at
     * least 1, so cells keep a gap even when scaling returns 0.
     */
    void applyPadCellSize(GridLayout.LayoutParams params) {
        int size = dp(AndroidResponsiveUi.scaledControlDp(this, 46));
        int margin = dp(Math.max(1, AndroidResponsiveUi.scaledControlDp(this, 2)));
        params.width = size;
        params.height = size;
        params.setMargins(margin, margin, margin, margin);
    }

    /**
     * Game Boy button. gamepadButtonForGbButton maps it, and a -1 result sends nothing, although
     * the pressed visual still changes. A press starts only on ACTION_DOWN, while a release also
     * accepts POINTER_UP and CANCEL.
     */
    View inputButton(String label, Button button) {
        View view = controlButtonWithIcon(label);
        view.setOnTouchListener((v, event) -> {
            if (!alive || activeSystem != ActiveSystem.GAME_BOY) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                int gamepadButton = gamepadButtonForGbButton(button);
                if (gamepadButton >= 0) {
                    applyRecordedInput(gamepadButton, true, event.getEventTime());
                }
                v.setPressed(true);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                int gamepadButton = gamepadButtonForGbButton(button);
                if (gamepadButton >= 0) {
                    applyRecordedInput(gamepadButton, false, event.getEventTime());
                }
                v.setPressed(false);
                return true;
            }
            return true;
        });
        return view;
    }

    /**
     * Each press is sent two ways: first as an Android key through dispatchRpgMakerKey, then as a
     * GBA_BUTTON code through applyRecordedInput whenever gbaButtonForRpgMakerKey maps it. Both
     * ACTION_DOWN and POINTER_DOWN count as a press.
     */
    View rpgMakerButton(String label, final int keyCode) {
        View view = controlButtonWithIcon(label);
        view.setOnTouchListener((v, event) -> {
            if (!alive || activeSystem != ActiveSystem.RPG_MAKER) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                dispatchRpgMakerKey(keyCode, true);
                int gamepadButton = gbaButtonForRpgMakerKey(keyCode);
                if (gamepadButton >= 0) {
                    applyRecordedInput(gamepadButton, true, event.getEventTime());
                }
                v.setPressed(true);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                dispatchRpgMakerKey(keyCode, false);
                int gamepadButton = gbaButtonForRpgMakerKey(keyCode);
                if (gamepadButton >= 0) {
                    applyRecordedInput(gamepadButton, false, event.getEventTime());
                }
                v.setPressed(false);
                return true;
            }
            return true;
        });
        return view;
    }

    /**
     * The WebView path takes priority. When rpgMakerWebView is set, the RGSS path is skipped even
     * if rpgMakerRgssMap is loaded, and with neither present the key is dropped.
     */
    @Override
    void dispatchRpgMakerKey(int keyCode, boolean down) {
        WebView webView = rpgMakerWebView;
        if (webView != null) {
            // Down time and event time are both the current uptime, and the final 0 is the repeat
            // count. Focus is requested on the WebView before the event is dispatched to it.
            long now = SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0);
            webView.requestFocus();
            webView.dispatchKeyEvent(event);
        } else if (rpgMakerRgssMap != null) {
            RgssXpPlayableScene scene = rpgMakerRgssScene;
            // Held state is updated on both press and release, before the press-only handling
            // below. It is skipped when there is no scene or the key has no RGSS code.
            int rgssInput = rpgMakerRgssInputCode(keyCode);
            if (scene != null && rgssInput != 0) {
                scene.setRgssInputPressed(rgssInput, down);
            }
            // Everything below reacts to presses only, so a release changes nothing but the held
            // state.
            if (!down) {
                return;
            }
            // ESCAPE and ENTER return right after toggling the menu or firing the action, so they
            // never reach the choice or menu navigation below.
            if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                pressRpgMakerRgssMenu();
                return;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                pressRpgMakerRgssAction();
                return;
            }
            // A pending choice takes priority over an open menu. Only up and down move the
            // selection, by -1 and +1; left or right still refresh the frame and return. Errors
            // become a status message instead of propagating.
            if (scene != null && scene.hasPendingChoice()) {
                try {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        scene.moveChoiceSelection(-1);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        scene.moveChoiceSelection(1);
                    }
                    refreshRpgMakerRgssFrame();
                } catch (Exception e) {
                    showStatus("RGSS choice error: " + e.getMessage());
                }
                return;
            }
            // An open menu is handled the same way. If there is neither a choice nor a menu, a
            // direction press has no effect here beyond the held state set above.
            if (scene != null && scene.isMenuOpen()) {
                try {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        scene.moveMenuSelection(-1);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        scene.moveMenuSelection(1);
                    }
                    refreshRpgMakerRgssFrame();
                } catch (Exception e) {
                    showStatus("RGSS menu error: " + e.getMessage());
                }
                return;
            }
        }
    }

    /**
     * keyCode is compared against 8 and 2, the values rpgMakerRgssInputCode returns for DPAD_UP
     * and DPAD_DOWN. With a pending choice, those move the selection and any other code only
     * refreshes; otherwise the code goes to movePlayer. Both branches then sync the snapshot,
     * apply audio commands and refresh the frame, in that order. A null scene does nothing.
     */
    @Override
    void moveRpgMakerRgssPlayer(int keyCode) {
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        if (scene == null) {
            return;
        }
        try {
            if (scene.hasPendingChoice()) {
                if (keyCode == 8) {
                    scene.moveChoiceSelection(-1);
                } else if (keyCode == 2) {
                    scene.moveChoiceSelection(1);
                }
                syncRpgMakerRgssSnapshot();
                applyRpgMakerRgssAudioCommands();
                refreshRpgMakerRgssFrame();
                return;
            }
            scene.movePlayer(keyCode);
            syncRpgMakerRgssSnapshot();
            applyRpgMakerRgssAudioCommands();
            refreshRpgMakerRgssFrame();
        } catch (Exception e) {
            showStatus("RGSS XP error: " + e.getMessage());
        }
    }

    /**
     * Maps Game Boy Button values to the shared GBA_BUTTON codes. Any value not listed returns -1,
     * which inputButton treats as sending nothing.
     */
    int gamepadButtonForGbButton(Button button) {
        if (button == Button.UP) {
            return GBA_BUTTON_UP;
        }
        if (button == Button.DOWN) {
            return GBA_BUTTON_DOWN;
        }
        if (button == Button.LEFT) {
            return GBA_BUTTON_LEFT;
        }
        if (button == Button.RIGHT) {
            return GBA_BUTTON_RIGHT;
        }
        if (button == Button.START) {
            return GBA_BUTTON_START;
        }
        if (button == Button.SELECT) {
            return GBA_BUTTON_SELECT;
        }
        if (button == Button.A) {
            return GBA_BUTTON_A;
        }
        if (button == Button.B) {
            return GBA_BUTTON_B;
        }
        return -1;
    }

    /**
     * NES version of the same mapping; nesJoypadButtonForGamepad is its inverse. For example,
     * JoypadButton.START maps to GBA_BUTTON_START, which maps back to JoypadButton.START.
     */
    int gamepadButtonForNes(JoypadButton button) {
        if (button == JoypadButton.UP) {
            return GBA_BUTTON_UP;
        }
        if (button == JoypadButton.DOWN) {
            return GBA_BUTTON_DOWN;
        }
        if (button == JoypadButton.LEFT) {
            return GBA_BUTTON_LEFT;
        }
        if (button == JoypadButton.RIGHT) {
            return GBA_BUTTON_RIGHT;
        }
        if (button == JoypadButton.START) {
            return GBA_BUTTON_START;
        }
        if (button == JoypadButton.SELECT) {
            return GBA_BUTTON_SELECT;
        }
        if (button == JoypadButton.A) {
            return GBA_BUTTON_A;
        }
        if (button == JoypadButton.B) {
            return GBA_BUTTON_B;
        }
        return -1;
    }

    /**
     * ENTER becomes A and ESCAPE becomes B, matching the OK/A and MENU/B buttons. Any other key
     * returns -1, which rpgMakerButton skips.
     */
    int gbaButtonForRpgMakerKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return GBA_BUTTON_UP;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return GBA_BUTTON_DOWN;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return GBA_BUTTON_LEFT;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return GBA_BUTTON_RIGHT;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return GBA_BUTTON_A;
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return GBA_BUTTON_B;
        }
        return -1;
    }

    /**
     * Fires the scene's action, then syncs the snapshot, applies audio commands and refreshes, the
     * same follow-up as moveRpgMakerRgssPlayer. A null scene does nothing, and exceptions appear
     * as a status message.
     */
    @Override
    void pressRpgMakerRgssAction() {
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        if (scene == null) {
            return;
        }
        try {
            scene.actionButton();
            syncRpgMakerRgssSnapshot();
            applyRpgMakerRgssAudioCommands();
            refreshRpgMakerRgssFrame();
        } catch (Exception e) {
            showStatus("RGSS event error: " + e.getMessage());
        }
    }

    /**
     * Unlike the action path, this only refreshes the frame, with no snapshot sync or audio step.
     * When toggleMenu returns false, a status message is shown and the frame is still refreshed.
     */
    @Override
    void pressRpgMakerRgssMenu() {
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        if (scene == null) {
            return;
        }
        try {
            if (!scene.toggleMenu()) {
                showStatus("Menu RGSS no disponible ahora");
            }
            refreshRpgMakerRgssFrame();
        } catch (Exception e) {
            showStatus("RGSS menu error: " + e.getMessage());
        }
    }

    /**
     * GBA button that sends its code unchanged. Both ACTION_DOWN and POINTER_DOWN count as a
     * press.
     */
    View gbaButton(String label, int button) {
        View view = controlButtonWithIcon(label);
        view.setOnTouchListener((v, event) -> {
            if (!alive || activeSystem != ActiveSystem.GBA) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                applyRecordedInput(button, true, event.getEventTime());
                v.setPressed(true);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                applyRecordedInput(button, false, event.getEventTime());
                v.setPressed(false);
                return true;
            }
            return true;
        });
        return view;
    }

    /**
     * Mega Drive counterpart of gbaButton, gated on MEGADRIVE, sending the given GBA_BUTTON code
     * through applyRecordedInput.
     */
    View megaDriveButton(String label, int button) {
        View view = controlButtonWithIcon(label);
        view.setOnTouchListener((v, event) -> {
            if (!alive || activeSystem != ActiveSystem.MEGADRIVE) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                applyRecordedInput(button, true, event.getEventTime());
                v.setPressed(true);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                applyRecordedInput(button, false, event.getEventTime());
                v.setPressed(false);
                return true;
            }
            return true;
        });
        return view;
    }

    /**
     * The write runs inside coreLock, so it cannot interleave with other code holding that lock.
     * When gbaHandle is 0 the call is skipped.
     */
    @Override
    void setGbaButtonPressed(int button, boolean pressed) {
        synchronized (coreLock) {
            if (gbaHandle != 0) {
                setGbaLocalButtonState(gbaHandle, button, pressed);
            }
        }
    }

    /**
     * Same pattern for the Mega Drive, skipped when megaDriveHandle is 0, with
     * MegaDriveNative.setButton doing the write.
     */
    void setMegaDriveButtonPressed(int button, boolean pressed) {
        synchronized (coreLock) {
            if (megaDriveHandle != 0) {
                MegaDriveNative.setButton(megaDriveHandle, button, pressed);
            }
        }
    }

    /**
     * NES button mapped through gamepadButtonForNes, where -1 sends nothing. A press starts only
     * on ACTION_DOWN, while a release also accepts POINTER_UP and CANCEL.
     */
    View nesButton(String label, JoypadButton button) {
        View view = controlButtonWithIcon(label);
        view.setOnTouchListener((v, event) -> {
            if (!alive || activeSystem != ActiveSystem.NES) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                int gamepadButton = gamepadButtonForNes(button);
                if (gamepadButton >= 0) {
                    applyRecordedInput(gamepadButton, true, event.getEventTime());
                }
                v.setPressed(true);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                int gamepadButton = gamepadButtonForNes(button);
                if (gamepadButton >= 0) {
                    applyRecordedInput(gamepadButton, false, event.getEventTime());
                }
                v.setPressed(false);
                return true;
            }
            return true;
        });
        return view;
    }

    /**
     * CHIP-8 key that sends its value to applyRecordedChip8Input. A press happens only on
     * ACTION_DOWN and a release only on UP or CANCEL; POINTER_DOWN and POINTER_UP are consumed
     * with no effect.
     */
    @Override
    View chip8Button(String label, int value) {
        View view = controlButtonWithIcon(label);
        view.setOnTouchListener((v, event) -> {
            if (!alive || activeSystem != ActiveSystem.CHIP8) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                applyRecordedChip8Input(value, true, event.getEventTime());
                v.setPressed(true);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                applyRecordedChip8Input(value, false, event.getEventTime());
                v.setPressed(false);
                return true;
            }
            return true;
        });
        return view;
    }

    /**
     * The label is the uppercased hex digit. For example, 0xA gives "a", which becomes "A", and
     * 0x0 gives "0".
     */
    @Override
    View chip8Button(int value) {
        return chip8Button(Integer.toHexString(value).toUpperCase(Locale.ROOT), value);
    }

    /**
     * A mapped button is a plain chip8Button with a caller-chosen label in place of the hex digit.
     */
    @Override
    View chip8MappedButton(String label, int value) {
        return chip8Button(label, value);
    }

    /**
     * 3x3 grid filled row by row, with the corners and center blank and U/L/R/D on the cross. All
     * nine cells come from the label-only addPadCell, so this grid carries no input handling.
     */
    @Override
    GridLayout dpad() {
        GridLayout pad = new GridLayout(this);
        pad.setColumnCount(3);
        pad.setRowCount(3);

        addPadCell(pad, "");
        addPadCell(pad, "U");
        addPadCell(pad, "");

        addPadCell(pad, "L");
        addPadCell(pad, "");
        addPadCell(pad, "R");

        addPadCell(pad, "");
        addPadCell(pad, "D");
        addPadCell(pad, "");
        return pad;
    }

    /**
     * Same cross shape, but the four direction cells are gbaButton controls, while the blank cells
     * hold the grid positions.
     */
    @Override
    GridLayout gbaDpad() {
        GridLayout pad = new GridLayout(this);
        pad.setColumnCount(3);
        pad.setRowCount(3);

        addGbaPadCell(pad, "");
        addGbaPadCell(pad, "U", GBA_BUTTON_UP);
        addGbaPadCell(pad, "");

        addGbaPadCell(pad, "L", GBA_BUTTON_LEFT);
        addGbaPadCell(pad, "");
        addGbaPadCell(pad, "R", GBA_BUTTON_RIGHT);

        addGbaPadCell(pad, "");
        addGbaPadCell(pad, "D", GBA_BUTTON_DOWN);
        addGbaPadCell(pad, "");
        return pad;
    }

    /**
     * Returns an empty Rect when the view is null, not shown, or has no size; otherwise it returns
     * the view's on-screen bounds. Example: a view at screen (100, 400) sized 200x80 gives
     * Rect(100, 400, 300, 480).
     */
    @Override
    Rect visibleScreenRectFor(View view) {
        Rect rect = new Rect();
        if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return rect;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect;
    }

    /**
     * Reverse of gamepadButtonForNes. Any code not listed, such as GBA_BUTTON_L, returns null.
     */
    @Override
    JoypadButton nesJoypadButtonForGamepad(int button) {
        if (button == GBA_BUTTON_A) {
            return JoypadButton.A;
        }
        if (button == GBA_BUTTON_B) {
            return JoypadButton.B;
        }
        if (button == GBA_BUTTON_SELECT) {
            return JoypadButton.SELECT;
        }
        if (button == GBA_BUTTON_START) {
            return JoypadButton.START;
        }
        if (button == GBA_BUTTON_RIGHT) {
            return JoypadButton.RIGHT;
        }
        if (button == GBA_BUTTON_LEFT) {
            return JoypadButton.LEFT;
        }
        if (button == GBA_BUTTON_UP) {
            return JoypadButton.UP;
        }
        if (button == GBA_BUTTON_DOWN) {
            return JoypadButton.DOWN;
        }
        return null;
    }

    // Maps Android key codes to RGSS input codes; 0 means no mapping.
    @Override
    int rpgMakerRgssInputCode(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return 8;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return 2;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return 4;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return 6;
        }
        // ENTER and ESCAPE also get RGSS codes. dispatchRpgMakerKey therefore updates their held
        // state on the scene in addition to calling the action or menu methods.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return 13;
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return 12;
        }
        return 0;
    }
}
