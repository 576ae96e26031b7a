/*
 * Maps Android key codes to PS1 button bits, with stored SharedPreferences overrides taking
 * priority over a built-in gamepad default, and folds key and stick input into the pressed mask
 * sent to the core. applyKey and directionsForLeftStick return new masks; the caller keeps the
 * current mask and combines them.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

final class Ps1InputProfile {
    private static final String PREFERENCES = "ps1_input_profile_v1";
    private static final String BINDING_PREFIX = "key.";
    /**
     * Port index that the session passes to setControllerPressedMask.
     */
    static final int PORT_1 = 0;

    private final SharedPreferences preferences;

    Ps1InputProfile(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A stored binding wins even when it is 0, so storing 0 unbinds a key that has a default.
     */
    int buttonForKeyCode(int keyCode) {
        return preferences.getInt(BINDING_PREFIX + keyCode,
                defaultButtonForKeyCode(keyCode));
    }

    /**
     * apply writes asynchronously; later reads through the same preferences object already see the
     * new value.
     */
    void bindKeyCode(int keyCode, int button) {
        preferences.edit().putInt(BINDING_PREFIX + keyCode, button).apply();
    }

    /**
     * Removing the entry brings back the default mapping for that key.
     */
    void clearBinding(int keyCode) {
        preferences.edit().remove(BINDING_PREFIX + keyCode).apply();
    }

    int applyKey(int pressedMask, int keyCode, boolean down) {
        int button = buttonForKeyCode(keyCode);
        if (button == 0) return pressedMask;
        // With UP (16) held, pressing the key mapped to CROSS gives 16 | 16384 = 16400; releasing
        // it clears only that bit.
        return down ? pressedMask | button : pressedMask & ~button;
    }

    /**
     * Each axis needs a magnitude of at least 0.5, leaving a dead zone in between; negative y
     * counts as up, so x = 0.7, y = -0.6 gives RIGHT | UP.
     */
    int directionsForLeftStick(float x, float y) {
        int directions = 0;
        if (x <= -0.5f) directions |= Ps1Native.BUTTON_LEFT;
        if (x >= 0.5f) directions |= Ps1Native.BUTTON_RIGHT;
        if (y <= -0.5f) directions |= Ps1Native.BUTTON_UP;
        if (y >= 0.5f) directions |= Ps1Native.BUTTON_DOWN;
        return directions;
    }

    private static int defaultButtonForKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return Ps1Native.BUTTON_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return Ps1Native.BUTTON_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP: return Ps1Native.BUTTON_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return Ps1Native.BUTTON_DOWN;
            case KeyEvent.KEYCODE_BUTTON_A: return Ps1Native.BUTTON_CROSS;
            case KeyEvent.KEYCODE_BUTTON_B: return Ps1Native.BUTTON_CIRCLE;
            case KeyEvent.KEYCODE_BUTTON_X: return Ps1Native.BUTTON_SQUARE;
            case KeyEvent.KEYCODE_BUTTON_Y: return Ps1Native.BUTTON_TRIANGLE;
            case KeyEvent.KEYCODE_BUTTON_START: return Ps1Native.BUTTON_START;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return Ps1Native.BUTTON_SELECT;
            case KeyEvent.KEYCODE_BUTTON_L1: return Ps1Native.BUTTON_L1;
            case KeyEvent.KEYCODE_BUTTON_R1: return Ps1Native.BUTTON_R1;
            case KeyEvent.KEYCODE_BUTTON_L2: return Ps1Native.BUTTON_L2;
            case KeyEvent.KEYCODE_BUTTON_R2: return Ps1Native.BUTTON_R2;
            default: return 0;
        }
    }
}
