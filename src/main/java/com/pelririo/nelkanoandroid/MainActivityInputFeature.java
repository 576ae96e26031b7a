/*
 * Routes Android key, touch and generic motion events to an emulator core, the PS1 pressed-button
 * mask, the RPG Maker text queue or gamepad-driven UI navigation, and keeps the gamepad button
 * mappings and named profiles. handleGamepadKeyEvent and handleGamepadMotionEvent do the routing;
 * the key and motion overrides call them first and fall back to the superclass only when they
 * return false. PS1 input is held as three masks (touch, hardware keys, hardware axes) that are
 * OR-ed into ps1PressedMask under coreLock. androidGamepadMap is written to the activity's private
 * preferences with one key per mappable button, while a profile stores the whole map as a JSON
 * object and adds its name to a JSON array of profile names.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class MainActivityInputFeature extends MainActivityStreamingFeature {

    /**
     * Forwards a button to the native core only when the handle is nonzero and the index lies
     * between 0 and GBA_BUTTON_L inclusive; any other value is dropped without error.
     */
    void setGbaLocalButtonState(long emulator, int gbaButton, boolean pressed) {
        if (emulator == 0 || gbaButton < 0 || gbaButton > GBA_BUTTON_L) return;
        GbaNative.setButton(emulator, gbaButton, pressed);
    }

    /**
     * Sets or clears every bit of mask at once, so one call can press several PS1 buttons.
     * Example: with a key mask of 0b0001, pressing 0b0100 gives 0b0101 and releasing 0b0100
     * returns it to 0b0001. A zero mask returns early and skips the recompute.
     */
    void setPs1HardwareButtonPressed(int mask, boolean pressed) {
        if (mask == 0) return;
        // The key mask and the combined mask are updated together under coreLock, so a reader
        // holding the same lock never sees them out of step.
        synchronized (coreLock) {
            if (pressed) ps1HardwareKeyMask |= mask;
            else ps1HardwareKeyMask &= ~mask;
            updatePs1PressedMaskLocked();
        }
    }

    /**
     * Replaces the whole axis mask instead of toggling bits, so a stick back at centre clears all
     * of its directions by passing zero.
     */
    void setPs1HardwareAxisMask(int mask) {
        synchronized (coreLock) {
            ps1HardwareAxisMask = mask;
            updatePs1PressedMaskLocked();
        }
    }

    /**
     * Reading activeEntry into a local means the null check and the type read use the same
     * reference even if the field changes in between.
     */
    boolean acceptsPs1HardwareInput() {
        RomEntry entry = activeEntry;
        return acceptsExternalGamepad()
                && (activeSystem == ActiveSystem.PS1 || (entry != null && entry.type == RomType.PS1));
    }

    /**
     * Creates the profile on the first call and returns the same instance on later calls.
     */
    Ps1InputProfile ps1InputProfile() {
        if (ps1InputProfile == null) ps1InputProfile = new Ps1InputProfile(this);
        return ps1InputProfile;
    }

    /**
     * Callers must hold coreLock, as both setters above do. Because this is an OR of three
     * sources, a bit stays pressed while any source holds it: if touch holds a bit and the
     * hardware key for it is released, the bit stays set.
     */
    void updatePs1PressedMaskLocked() {
        ps1PressedMask = ps1TouchMask | ps1HardwareKeyMask | ps1HardwareAxisMask;
    }

    /**
     * Walks the integer range from GBA_BUTTON_A to GBA_BUTTON_L and releases each index; a zero
     * handle returns before the loop.
     */
    void releaseAllGbaButtons(long emulator) {
        if (emulator == 0) return;
        for (int button = GBA_BUTTON_A; button <= GBA_BUTTON_L; button++) {
            setGbaLocalButtonState(emulator, button, false);
        }
    }

    /**
     * The external gamepad state is reset first and the core buttons are released after it. The
     * native debug summary is logged only when a core handle exists.
     */
    void resetGbaInputState(long emulator) {
        resetExternalGamepadState();
        releaseAllGbaButtons(emulator);
        if (emulator != 0) {
            Log.d("NelkanoGbaLink", "gba input reset " + GbaNative.debugSummary(emulator));
        }
    }

    /**
     * Key events are offered to the gamepad handler at dispatch time and again in onKeyDown and
     * onKeyUp; the first handler that consumes an event keeps it from reaching the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (handleGamepadKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (handleGamepadKeyEvent(event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (handleGamepadKeyEvent(event)) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch down, an extra pointer down or a move leaves gamepad navigation mode, which
        // clears the focus hover; the event is then passed on unchanged.
        if (event != null && (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_MOVE)) {
            setGamepadNavigationMode(false);
        }
        return super.dispatchTouchEvent(event);
    }

    void syncRpgMakerTextInputActive(boolean active) {
        // Acts only when the flag actually changes. Turning it on shows nothing here because
        // showRpgMakerTextKeyboard does that; turning it off hides the keyboard on the UI thread.
        boolean changed = rpgMakerRgssTextInputActive != active;
        rpgMakerRgssTextInputActive = active;
        if (!changed) return;
        if (active) {
            return;
        } else {
            runOnUiThread(this::hideRpgMakerTextKeyboard);
        }
    }

    void showRpgMakerTextKeyboard() {
        if (!rpgMakerRgssTextInputActive || content == null) return;
        // When called off the main thread the method reposts itself to the UI thread and returns,
        // so all view work below runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::showRpgMakerTextKeyboard);
            return;
        }
        RgssTextInputView keyboardInput = rpgMakerRgssTextInputView;
        // A new input view is built when none exists or the current one sits outside content; a
        // view that still has another parent is detached first, because a view can have only one
        // parent.
        if (keyboardInput == null || keyboardInput.getParent() != content) {
            if (keyboardInput != null && keyboardInput.getParent() instanceof ViewGroup) {
                ((ViewGroup) keyboardInput.getParent()).removeView(keyboardInput);
            }
            // Committed text goes to offerText and named keys go to tapKey, both on the shared
            // RGSS text queue.
            keyboardInput = new RgssTextInputView(this, new RgssTextInputView.Listener() {
                @Override
                public void onText(String text) {
                    rpgMakerRgssTextInputQueue.offerText(text);
                }

                @Override
                public void onExtendedKey(String action) {
                    rpgMakerRgssTextInputQueue.tapKey(action);
                }
            });
            rpgMakerRgssTextInputView = keyboardInput;
            // The view is added at 1x1 pixels so it can take focus and an input-method connection
            // without covering the game.
            content.addView(keyboardInput, new FrameLayout.LayoutParams(1, 1));
        }
        // Focus is requested before the soft keyboard is asked for, and showSoftInput is posted so
        // that it runs after this focus change has been handled.
        keyboardInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            RgssTextInputView input = keyboardInput;
            keyboardInput.post(() -> imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    void hideRpgMakerTextKeyboard() {
        // Uses the same main-thread guard as the show method. The keyboard is hidden with the
        // view's window token before the view is detached, and the field is cleared so the next
        // show builds a new view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::hideRpgMakerTextKeyboard);
            return;
        }
        RgssTextInputView keyboardInput = rpgMakerRgssTextInputView;
        if (keyboardInput == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
        if (keyboardInput.getParent() instanceof ViewGroup) {
            ((ViewGroup) keyboardInput.getParent()).removeView(keyboardInput);
        }
        rpgMakerRgssTextInputView = null;
    }

    boolean handleRpgMakerTextKeyEvent(KeyEvent event) {
        // Returns true when the key was used as text. Nothing is consumed while text input is
        // inactive.
        if (!rpgMakerRgssTextInputActive || event == null) return false;
        // Up events for Enter, Delete and Escape are consumed because their down events are
        // consumed below; up events for printable keys fall through.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_DEL
                    || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
                // Enter and Escape fire once per press because repeats are ignored, while Delete
                // sends BACKSPACE on every repeat, so holding it erases several characters.
                if (event.getRepeatCount() == 0) {
                    rpgMakerRgssTextInputQueue.tapKey("RETURN");
                }
                return true;
            case KeyEvent.KEYCODE_DEL:
                rpgMakerRgssTextInputQueue.tapKey("BACKSPACE");
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                if (event.getRepeatCount() == 0) {
                    rpgMakerRgssTextInputQueue.tapKey("ESCAPE");
                }
                return true;
            default:
                // Keys from a gamepad stay on the gamepad path even while text entry is active.
                if (isGamepadEvent(event)) return false;
                int codePoint = event.getUnicodeChar();
                // getUnicodeChar returns 0 for keys that produce no character, such as arrows or
                // modifiers pressed alone.
                if (codePoint == 0) return false;
                // Dead accent keys carry the combining flag and produce no character on their own.
                if ((codePoint & KeyCharacterMap.COMBINING_ACCENT) != 0) return false;
                // Character.toChars yields a surrogate pair for code points above U+FFFF, so such
                // characters reach the queue as one string.
                rpgMakerRgssTextInputQueue.offerText(new String(Character.toChars(codePoint)));
                return true;
        }
    }

    int gbaButtonForRpgMakerKey(int keyCode) {
        return RpgMakerInputMapping.recordedButtonForKeyCode(keyCode);
    }

    @Override
    boolean handleGamepadKeyEvent(KeyEvent event) {
        // Checks run in a fixed priority order and the first one that consumes the event wins.
        // During input playback every key event is consumed, so live keys cannot mix with the
        // replay.
        if (inputPlaybackActive) return true;
        if (isGamepadEvent(event)) setGamepadNavigationMode(true);
        // Back on the controls settings page returns to settings, but not while a button is being
        // captured, so a back-like key can itself be captured as a mapping.
        if (controlsSettingsPageVisible
                && captureGamepadButton < 0
                && isGamepadBackEvent(event)
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            showSettings();
            return true;
        }
        Dialog top = topGamepadDialog();
        if (top != null && top.isShowing()
                && captureGamepadButton < 0
                && isGamepadBackEvent(event)
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            top.dismiss();
            return true;
        }
        // This test uses the configured button mapping rather than fixed key codes, so any key
        // mapped to GBA_BUTTON_B also closes the top dialog on its first down; other actions for
        // that key go on to the checks below.
        int dialogUiButton = buttonForCurrentGamepad(event);
        if (top != null && top.isShowing()
                && dialogUiButton == GBA_BUTTON_B) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                top.dismiss();
                return true;
            }
        }
        // A capture stores the mapping as "KEY:" plus the key code, saves it at once, shows the
        // name without its KEYCODE_ prefix and ends capture. Example: KEYCODE_BUTTON_A is stored
        // as "KEY:96" and shown as "BUTTON_A".
        if (captureGamepadButton >= 0 && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0 && isGamepadEvent(event)) {
            androidGamepadMap.put(captureGamepadButton, "KEY:" + event.getKeyCode());
            saveAndroidGamepadMap();
            updateGamepadTestValue(mappingTitle(captureGamepadButton) + " = "
                    + KeyEvent.keyCodeToString(event.getKeyCode()).replace("KEYCODE_", ""));
            captureGamepadButton = -1;
            if (refreshGamepadMappingUi != null) refreshGamepadMappingUi.run();
            return true;
        }
        if (acceptsPs1HardwareInput() && isGamepadEvent(event)) {
            // A user-configured mapping takes precedence over the PS1 profile's default key table.
            // When neither yields a bit, the event goes on to the later handlers.
            int configuredButton = configuredGamepadButtonForKeyCode(event.getKeyCode());
            int ps1Mask = configuredButton >= 0
                    ? ps1ButtonMaskForGamepad(configuredButton)
                    : ps1InputProfile().buttonForKeyCode(event.getKeyCode());
            if (ps1Mask != 0) {
                // Repeats and actions other than down or up are consumed without changing the
                // mask, so a held key is pressed once and released once.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    setPs1HardwareButtonPressed(ps1Mask, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    setPs1HardwareButtonPressed(ps1Mask, false);
                }
                return true;
            }
        }
        // Text handling runs before button handling, so printable keys reach the text queue while
        // text entry is active.
        if ((activeSystem == ActiveSystem.RPG_MAKER
                || (activeEntry != null && activeEntry.type == RomType.RPG_MAKER))
                && handleRpgMakerTextKeyEvent(event)) {
            return true;
        }
        // Any key with a nonzero RGSS input code is consumed, but only keys with a recorded GBA
        // button (index 0 or higher) are applied. Repeats are consumed without being applied
        // again.
        if ((activeSystem == ActiveSystem.RPG_MAKER
                || (activeEntry != null && activeEntry.type == RomType.RPG_MAKER))
                && rpgMakerRgssInputCode(event.getKeyCode()) != 0) {
            int gbaButton = gbaButtonForRpgMakerKey(event.getKeyCode());
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0 && gbaButton >= 0) {
                    applyRecordedInput(gbaButton, true, event.getEventTime());
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (gbaButton >= 0) {
                    applyRecordedInput(gbaButton, false, event.getEventTime());
                }
                return true;
            }
        }
        // The remaining events go through the generic button mapping; an unmapped key returns
        // false so the system can handle it.
        int button = gamepadButtonForKeyCode(event.getKeyCode());
        if (button < 0) return false;
        // Home toggles fullscreen on its first down and consumes it; its up and repeat events
        // continue on the generic path below.
        if (button == GAMEPAD_BUTTON_HOME) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                togglePlayerFullscreen();
                return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Directional buttons go through on repeats as well, other buttons only on the first
            // down; every down is consumed. With an external gamepad accepted the press goes to
            // the core and the recorder, otherwise it drives the UI when routesToUi allows.
            if (event.getRepeatCount() == 0 || isDirectionalButton(button)) {
                updateGamepadTestValue(event, button, true);
                if (acceptsExternalGamepad()) {
                    if (button == GBA_BUTTON_START) {
                        Log.d("NelkanoAndroid", "GAMEPAD fullscreen START down -> core");
                    }
                    pressExternalGamepadButton(button, event.getEventTime());
                    recordInputStep(button, true, false, event.getEventTime());
                } else if (routesToUi(button)) {
                    handleUiGamepadButton(button);
                }
            }
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            updateGamepadTestValue(event, button, false);
            // A bit still set in gamepadKeyMask means the press went through the core path, so its
            // release is sent the same way even if the gamepad is no longer accepted. Otherwise
            // the bit is cleared directly and nothing is recorded.
            boolean selectDownHandled = (gamepadKeyMask & (1 << button)) != 0;
            if (selectDownHandled || acceptsExternalGamepad()) {
                if (button == GBA_BUTTON_START
                        && acceptsExternalGamepad()) {
                    Log.d("NelkanoAndroid", "GAMEPAD fullscreen START up -> core");
                }
                releaseExternalGamepadButton(button, event.getEventTime());
                recordInputStep(button, false, false, event.getEventTime());
            } else {
                applyExternalGamepadButtonUnchecked(button, false);
            }
            return true;
        }
        return false;
    }

    @Override
    void setGamepadNavigationMode(boolean value) {
        // Entering the mode puts the hover on the remembered view if it is still focusable, else
        // on the current focus; leaving it removes the hover from the remembered view. Control
        // visibility is refreshed after each change.
        if (gamepadNavigationMode == value) return;
        gamepadNavigationMode = value;
        if (value) {
            View current = isGamepadFocusable(gamepadFocusedView)
                    ? gamepadFocusedView : getCurrentFocus();
            if (current != null) setGamepadHover(current, true);
        } else {
            setGamepadHover(gamepadFocusedView, false);
        }
        updatePlayerInputControlsVisibility();
    }

    @Override
    boolean isGamepadBackEvent(KeyEvent event) {
        if (event == null) return false;
        int code = event.getKeyCode();
        // System back, Select, Escape and the gamepad B, 2 and C buttons all count as back.
        return code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_BUTTON_SELECT
                || code == KeyEvent.KEYCODE_ESCAPE
                || code == KeyEvent.KEYCODE_BUTTON_2
                || code == KeyEvent.KEYCODE_BUTTON_B
                || code == KeyEvent.KEYCODE_BUTTON_C;
    }

    @Override
    Dialog topGamepadDialog() {
        // The dialog stack keeps its top entry at the end of the deque; peekLast returns null when
        // the deque is empty, so null means no dialog.
        GamepadDialogEntry entry = gamepadDialogStack.peekLast();
        return entry == null ? null : entry.dialog;
    }

    @Override
    View topGamepadDialogRoot() {
        GamepadDialogEntry entry = gamepadDialogStack.peekLast();
        return entry == null ? null : entry.root;
    }

    @Override
    void popGamepadDialogEntry(Dialog dialog) {
        if (dialog == null) return;
        // Searches from the top down and removes only the most recent entry for that dialog; a
        // dialog not on the stack leaves it unchanged.
        Iterator<GamepadDialogEntry> iterator = gamepadDialogStack.descendingIterator();
        while (iterator.hasNext()) {
            if (iterator.next().dialog == dialog) {
                iterator.remove();
                return;
            }
        }
    }

    @Override
    int buttonForCurrentGamepad(KeyEvent event) {
        if (event == null) return -1;
        int source = event.getSource();
        // Only events whose source has all the bits of a gamepad, joystick, D-pad or keyboard
        // class are mapped; full-mask equality is used because source classes share lower bits.
        // Any other source yields -1.
        if ((source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                && (source & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD
                && (source & InputDevice.SOURCE_KEYBOARD) != InputDevice.SOURCE_KEYBOARD) {
            return -1;
        }
        return gamepadButtonForKeyCode(event.getKeyCode());
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (handleGamepadMotionEvent(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (handleGamepadMotionEvent(event)) return true;
        return super.onGenericMotionEvent(event);
    }

    @Override
    boolean handleGamepadMotionEvent(MotionEvent event) {
        // Playback consumes every motion event, and events that are not from a joystick return
        // false to the superclass.
        if (inputPlaybackActive) return true;
        if (isJoystickEvent(event)) setGamepadNavigationMode(true);
        if (!isJoystickEvent(event)) return false;
        if (captureGamepadButton >= 0) {
            // When no axis token comes back, capture stays armed and the event goes on to normal
            // handling below.
            String token = strongestAxisToken(event);
            if (token != null) {
                androidGamepadMap.put(captureGamepadButton, token);
                saveAndroidGamepadMap();
                updateGamepadTestValue(mappingTitle(captureGamepadButton)
                        + " = " + androidGamepadTokenLabel(token));
                captureGamepadButton = -1;
                if (refreshGamepadMappingUi != null) refreshGamepadMappingUi.run();
                return true;
            }
        }
        if (acceptsPs1HardwareInput()) {
            // PS1 takes the whole axis mask each event and skips the generic path.
            setPs1HardwareAxisMask(ps1HardwareAxisMaskForGamepad(event));
            return true;
        }
        int mask = axisMaskForGamepad(event);
        updateGamepadTestValue(event, mask);
        if (acceptsExternalGamepad()) {
            // The masks are saved before the update so the recorder can compare the old and new
            // axis masks; the key mask is passed so buttons already held by keys are not recorded
            // a second time.
            int beforeAxis = gamepadAxisMask;
            int beforeKey = gamepadKeyMask;
            updateGamepadMasks(beforeKey, mask);
            recordGamepadAxisTransition(beforeAxis, gamepadAxisMask, beforeKey, event.getEventTime());
        } else {
            handleUiAxisMask(mask);
        }
        return true;
    }

    void recordGamepadAxisTransition(int oldAxisMask, int newAxisMask, int keyMask, long timestamp) {
        // Records only while recording is on, no playback is running, the player page is shown and
        // the activity is alive.
        if (!inputRecordingEnabled || inputPlaybackActive
                || currentPage != UiPage.PLAYER || !alive) return;
        // Releases are recorded in a first pass and presses in a second, so moving from one
        // direction to another records the old release before the new press. Example: old 0b0011
        // and new 0b0110 with no keys give changed 0b0101, so bit 0 is released, then bit 2 is
        // pressed.
        int changed = oldAxisMask ^ newAxisMask;
        if (changed == 0) return;
        for (int button = GBA_BUTTON_A; button <= GBA_BUTTON_L; button++) {
            int mask = 1 << button;
            if ((keyMask & mask) != 0) continue;
            if ((changed & mask) != 0 && (oldAxisMask & mask) != 0
                    && (newAxisMask & mask) == 0) {
                recordInputStep(button, false, false, timestamp);
            }
        }
        for (int button = GBA_BUTTON_A; button <= GBA_BUTTON_L; button++) {
            int mask = 1 << button;
            if ((keyMask & mask) != 0) continue;
            if ((changed & mask) != 0 && (newAxisMask & mask) != 0) {
                recordInputStep(button, true, false, timestamp);
            }
        }
    }

    @Override
    void loadAndroidGamepadMap() {
        // Rebuilds the map from preferences for the mappable buttons only; empty values mean
        // unmapped, and stored keys for other buttons are not read.
        androidGamepadMap.clear();
        for (int button : MAPPABLE_BUTTONS) {
            String token = getPreferences(MODE_PRIVATE).getString("gamepad-map-" + button, "");
            if (token != null && !token.isEmpty()) androidGamepadMap.put(button, token);
        }
    }

    @Override
    void saveAndroidGamepadMap() {
        // Each mappable button is either written or removed, so preferences match the map after
        // the asynchronous apply.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        for (int button : MAPPABLE_BUTTONS) {
            String token = androidGamepadMap.get(button);
            if (token == null || token.isEmpty()) editor.remove("gamepad-map-" + button);
            else editor.putString("gamepad-map-" + button, token);
        }
        editor.apply();
    }

    @Override
    void resetAndroidGamepadMap() {
        // Clearing first and then saving removes every stored per-button key.
        androidGamepadMap.clear();
        saveAndroidGamepadMap();
    }

    @Override
    void saveAndroidGamepadProfile() {
        AndroidSettingsDialogChrome.DialogView frame =
                AndroidSettingsDialogChrome.buildCompact(this, titleText("Guardar configuracion"));
        Dialog dialog = frame.dialog;
        LinearLayout panel = frame.panel;
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint("Nombre");
        name.setTextColor(DesignTokens.COLOR_TEXT);
        name.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED);
        name.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
        name.setPadding(dp(12), 0, dp(12), 0);
        panel.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        addVerticalGap(panel, 16);

        LinearLayout actions = horizontal();
        TextView cancel = modalButton("Cancelar");
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView save = modalButton("Guardar");
        save.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 8));
        // An empty or blank name only closes the dialog. Saving under an existing name overwrites
        // that profile, and addProfileName keeps the name from appearing twice in the list.
        save.setOnClickListener(v -> {
            String key = name.getText().toString().trim();
            if (!key.isEmpty()) {
                try {
                    JSONObject json = new JSONObject();
                    for (Map.Entry<Integer, String> entry : androidGamepadMap.entrySet()) {
                        // JSON keys are button numbers as strings, for example {"0":"KEY:96"},
                        // which the loader reads back with String.valueOf(button).
                        json.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    getPreferences(MODE_PRIVATE).edit()
                            .putString("gamepad-profile-" + key, json.toString())
                            .putString("gamepad-profile-names", addProfileName(key).toString())
                            .apply();
                } catch (Exception exception) {
                    // Any failure while building or storing the JSON is shown as a status message,
                    // and the dialog still closes afterward.
                    showStatus("No se pudo guardar configuracion: " + exception.getMessage());
                }
            }
            dialog.dismiss();
        });
        actions.addView(cancel, new LinearLayout.LayoutParams(
                0, dp(44), 1f));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                0, dp(44), 1f);
        saveParams.setMargins(dp(12), 0, 0, 0);
        actions.addView(save, saveParams);
        panel.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        attachGamepadDialog(dialog, frame.scroll, null);
        AndroidSettingsDialogChrome.show(this, dialog, 420, 240);
    }

    @Override
    void loadAndroidGamepadProfile() {
        // Shows a status message and opens no dialog when no profile names are saved.
        JSONArray names = savedProfileNames();
        if (names.length() == 0) {
            showStatus("No hay configuraciones guardadas.");
            return;
        }
        String[] keys = new String[names.length()];
        for (int index = 0; index < names.length(); index++) {
            keys[index] = names.optString(index, "");
        }
        AndroidFilterControls.DialogView frame =
                AndroidFilterControls.selectorDialog(this, "Cargar configuracion", 18, 16);
        Dialog dialog = frame.dialog;
        LinearLayout panel = frame.panel;
        for (int index = 0; index < keys.length; index++) {
            // The index is copied into a final local so each row's lambda keeps its own position.
            int selectedIndex = index;
            panel.addView(AndroidFilterControls.selectorRow(this, keys[index], false, Gravity.CENTER, v -> {
                dialog.dismiss();
                String key = keys[selectedIndex];
                String raw = getPreferences(MODE_PRIVATE).getString("gamepad-profile-" + key, "");
                // A profile with no stored data leaves the current map unchanged.
                if (raw == null || raw.isEmpty()) return;
                try {
                    JSONObject json = new JSONObject(raw);
                    // The map is cleared only after the JSON has parsed, so a malformed profile
                    // throws first and leaves the current mappings in place.
                    androidGamepadMap.clear();
                    for (int button : MAPPABLE_BUTTONS) {
                        String token = json.optString(String.valueOf(button), "");
                        if (!token.isEmpty()) androidGamepadMap.put(button, token);
                    }
                    saveAndroidGamepadMap();
                    // Loading cancels any pending capture and refreshes the mapping screen so it
                    // shows the new map.
                    captureGamepadButton = -1;
                    if (refreshGamepadMappingUi != null) refreshGamepadMappingUi.run();
                } catch (Exception exception) {
                    showStatus("No se pudo cargar configuracion: " + exception.getMessage());
                }
            }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        }
        AndroidFilterControls.showSelectorDialog(this, frame, 420, 420);
    }

    @Override
    JSONArray addProfileName(String key) {
        // Copies the saved names in order, drops empty entries and appends key only if it is
        // absent. Example: ["a","","b"] with "a" gives ["a","b"]; with "c" it gives ["a","b","c"].
        JSONArray existing = savedProfileNames();
        JSONArray next = new JSONArray();
        boolean found = false;
        for (int index = 0; index < existing.length(); index++) {
            String value = existing.optString(index, "");
            if (value.isEmpty()) continue;
            found = found || value.equals(key);
            next.put(value);
        }
        if (!found) next.put(key);
        return next;
    }

    @Override
    JSONArray savedProfileNames() {
        // A missing list defaults to "[]" and an unparseable one yields an empty array, so callers
        // never receive an exception.
        String raw = getPreferences(MODE_PRIVATE).getString("gamepad-profile-names", "[]");
        try {
            return new JSONArray(raw);
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    /**
     * Converts a configured button index into PS1 mask bits; the key handler treats a result of 0
     * as no PS1 button.
     */
    abstract int ps1ButtonMaskForGamepad(int gbaButton);

    abstract int ps1HardwareAxisMaskForGamepad(MotionEvent event);

    abstract int configuredGamepadButtonForKeyCode(int keyCode);
}
