/*
 * Translates Android key codes in three directions: to recorded button indices, back from those
 * indices to key codes for replay, and to RGSS input codes. Buttons X and Y use the literal
 * indices 11 and 12 instead of CommonButton constants, and both tables treat them the same way.
 * Start has no RGSS code; it is sent as an extra "F1" tap instead.
 */
package com.pelririo.nelkanoandroid;

import android.view.KeyEvent;

import shared.input.CommonButton;

/** Maps Android key codes to recorded buttons and to RGSS input codes. */
final class RpgMakerInputMapping {

    private RpgMakerInputMapping() {}

    /** Extra key name tapped for an Android key code, or null. */
    static String extendedTapForKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_START ? "F1" : null;
    }

    /** Recorded button index corresponding to a physical Android key, or -1. */
    static int recordedButtonForKeyCode(int keyCode) {
        // Only these twelve keys are recorded; any other key returns -1 and is not recorded.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:         return CommonButton.A.index;
            case KeyEvent.KEYCODE_ESCAPE:        return CommonButton.B.index;
            case KeyEvent.KEYCODE_BUTTON_X:      return 11;
            case KeyEvent.KEYCODE_BUTTON_Y:      return 12;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return CommonButton.SELECT.index;
            case KeyEvent.KEYCODE_BUTTON_START:  return CommonButton.START.index;
            case KeyEvent.KEYCODE_DPAD_RIGHT:    return CommonButton.RIGHT.index;
            case KeyEvent.KEYCODE_DPAD_LEFT:     return CommonButton.LEFT.index;
            case KeyEvent.KEYCODE_DPAD_UP:       return CommonButton.UP.index;
            case KeyEvent.KEYCODE_DPAD_DOWN:     return CommonButton.DOWN.index;
            case KeyEvent.KEYCODE_BUTTON_R1:     return CommonButton.R.index;
            case KeyEvent.KEYCODE_BUTTON_L1:     return CommonButton.L.index;
            default:                             return -1;
        }
    }

    /** Android key code replayed for a recorded button index, or -1. */
    static int keyCodeForGamepadButton(int button) {
        // This is the inverse of recordedButtonForKeyCode, so a recorded Enter comes back as Enter
        // on replay. The checks run in order and the first match wins.
        if (button == CommonButton.A.index) return KeyEvent.KEYCODE_ENTER;
        if (button == CommonButton.B.index) return KeyEvent.KEYCODE_ESCAPE;
        if (button == 11) return KeyEvent.KEYCODE_BUTTON_X;
        if (button == 12) return KeyEvent.KEYCODE_BUTTON_Y;
        if (button == CommonButton.SELECT.index) return KeyEvent.KEYCODE_BUTTON_SELECT;
        if (button == CommonButton.START.index) return KeyEvent.KEYCODE_BUTTON_START;
        if (button == CommonButton.L.index) return KeyEvent.KEYCODE_BUTTON_L1;
        if (button == CommonButton.R.index) return KeyEvent.KEYCODE_BUTTON_R1;
        if (button == CommonButton.RIGHT.index) return KeyEvent.KEYCODE_DPAD_RIGHT;
        if (button == CommonButton.LEFT.index) return KeyEvent.KEYCODE_DPAD_LEFT;
        if (button == CommonButton.UP.index) return KeyEvent.KEYCODE_DPAD_UP;
        if (button == CommonButton.DOWN.index) return KeyEvent.KEYCODE_DPAD_DOWN;
        if (button == CommonButton.R.index || button == CommonButton.L.index)
            return KeyEvent.KEYCODE_SHIFT_LEFT;
        return -1;
    }

    /** Keys that are sent as a short tap rather than held. */
    static boolean isTapOnlyKeyCode(int keyCode) {
        // Escape and button Y are the keys delivered as a short tap instead of being held.
        return keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_BUTTON_Y;
    }

    /** RGSS input code for an Android key code, or 0 when unmapped. */
    static int rgssCodeForKeyCode(int keyCode) {
        // Escape and button Y both yield 12, so RGSS sees no difference between them. Start and
        // any unlisted key yield 0.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:       return 8;
            case KeyEvent.KEYCODE_DPAD_DOWN:     return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT:     return 4;
            case KeyEvent.KEYCODE_DPAD_RIGHT:    return 6;
            case KeyEvent.KEYCODE_BUTTON_R1:     return 18;
            case KeyEvent.KEYCODE_BUTTON_L1:     return 17;
            case KeyEvent.KEYCODE_ENTER:         return 13;
            case KeyEvent.KEYCODE_BUTTON_X:      return 23;
            case KeyEvent.KEYCODE_ESCAPE:        return 12;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 15;
            case KeyEvent.KEYCODE_BUTTON_Y:      return 12;
            default:                             return 0;
        }
    }
}
