/*
 * Routes key presses to whichever RPG Maker surface is active and maps gamepad buttons onto the
 * NES joypad. dispatchRpgMakerKey sends keys to the web view when one exists. Otherwise it feeds
 * the RGSS scene's input and text queues. Extended taps and tap-only keys become a press and a
 * release one millisecond apart, so they are sent only when the key goes down. The other two
 * methods give a view's on-screen bounds and translate the GBA button constants.
 */
package com.pelririo.nelkanoandroid;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import core.nes.input.JoypadButton;

abstract class MainActivityCoreInputBridgeFeature extends MainActivityHardwareGamepadFeature {
    @Override
    void dispatchRpgMakerKey(int keyCode, boolean down) {
        WebView web = rpgMakerWebView;
        String extendedTapKey = RpgMakerInputMapping.extendedTapForKeyCode(keyCode);
        boolean tapOnlyKey = RpgMakerInputMapping.isTapOnlyKeyCode(keyCode);
        if (web != null) {
            long now = SystemClock.uptimeMillis();
            web.requestFocus();
            // Ordinary keys pass through as down and up. For tap keys the up event is dropped,
            // because the whole press-and-release pair is built when the key goes down.
            if (extendedTapKey == null && !tapOnlyKey) {
                web.dispatchKeyEvent(new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0));
            } else if (down) {
                // Extended taps are sent to the web view as F1
                int dispatchKeyCode = extendedTapKey == null ? keyCode : KeyEvent.KEYCODE_F1;
                web.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, dispatchKeyCode, 0));
                // The release is stamped one millisecond after the press so the receiver sees them
                // in order.
                web.dispatchKeyEvent(new KeyEvent(now, now + 1L, KeyEvent.ACTION_UP, dispatchKeyCode, 0));
            }
            // While a web view exists, the RGSS queues get nothing, even if an RGSS scene is also
            // set.
            return;
        }
        if (rpgMakerRgssScene != null) {
            // Extended taps reach the RGSS scene as a named key in the text input queue, never as
            // raw key codes.
            if (extendedTapKey != null) {
                if (down) {
                    rpgMakerRgssTextInputQueue.tapKey(extendedTapKey);
                }
                return;
            }
            // A press that maps to RGSS input code 13 while text entry is active also opens the
            // soft keyboard, and the key is still queued below.
            if (down && rpgMakerRgssTextInputActive && rpgMakerRgssInputCode(keyCode) == 13) {
                showRpgMakerTextKeyboard();
            }
            long now = SystemClock.uptimeMillis();
            if (tapOnlyKey) {
                if (down) {
                    rpgMakerRgssInputQueue.offer(keyCode, true, now);
                    rpgMakerRgssInputQueue.offer(keyCode, false, now + 1L);
                }
            } else {
                rpgMakerRgssInputQueue.offer(keyCode, down, now);
            }
        }
    }

    @Override
    int rpgMakerRgssInputCode(int keyCode) {
        return RpgMakerInputMapping.rgssCodeForKeyCode(keyCode);
    }

    @Override
    Rect visibleScreenRectFor(View view) {
        Rect rect = new Rect();
        // Null, hidden or zero-sized views give an empty 0,0,0,0 rect, never null.
        if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return rect;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // For example, a 100x50 view located at (10,20) on screen gives the rect (10,20,110,70).
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect;
    }

    @Override
    JoypadButton nesJoypadButtonForGamepad(int gamepadButton) {
        if (gamepadButton == GBA_BUTTON_A) return JoypadButton.A;
        if (gamepadButton == GBA_BUTTON_B) return JoypadButton.B;
        if (gamepadButton == GBA_BUTTON_SELECT) return JoypadButton.SELECT;
        if (gamepadButton == GBA_BUTTON_START) return JoypadButton.START;
        if (gamepadButton == GBA_BUTTON_RIGHT) return JoypadButton.RIGHT;
        if (gamepadButton == GBA_BUTTON_LEFT) return JoypadButton.LEFT;
        if (gamepadButton == GBA_BUTTON_UP) return JoypadButton.UP;
        if (gamepadButton == GBA_BUTTON_DOWN) return JoypadButton.DOWN;
        // Buttons with no NES equivalent return null, so callers must check for null.
        return null;
    }
}
