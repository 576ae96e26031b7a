/*
 * Turns hardware controller input into presses of numbered virtual buttons and delivers them to
 * whichever emulation core is active. Key codes go through gamepadButtonForKeyCode, which prefers
 * a user mapping stored as "KEY:<code>" tokens. Motion events become a direction bit mask through
 * flat-filtered axis reads, press/release hysteresis and a resolver, and then lose
 * opposite-direction conflicts. updateGamepadMasks merges the key and axis masks and forwards only
 * the bits that changed to applyExternalGamepadButtonUnchecked, which picks a core from
 * activeSystem and activeEntry. Presses and releases share per-button timestamps and generation
 * counters, so short taps are held briefly and stale delayed releases are dropped;
 * resetExternalGamepadState clears all of this state.
 */
package com.pelririo.nelkanoandroid;

import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import core.gameboy.shared.joypad.Button;
import core.mastersystem.input.SmsButton;
import core.neogeopocket.shared.input.NgpButton;
import core.nes.input.JoypadButton;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own. The masks (gamepadKeyMask, gamepadAxisMask, gamepadAppliedMask), the
 * per-button arrays and the core handles it reads and writes all come from the superclass. Each
 * virtual button is one bit, 1 << button, so masks can hold buttons 0 to 31.
 */
abstract class MainActivityHardwareGamepadFeature extends MainActivityUiGamepadFeature {
    /**
     * Axis hysteresis: a direction turns on only beyond 0.55, but once it is in gamepadAxisMask it
     * stays on down to 0.30. For example, a stick at 0.40 keeps RIGHT held if it was already held
     * and does not start it otherwise.
     */
    private static final float AXIS_PRESS_THRESHOLD = 0.55f;
    private static final float AXIS_RELEASE_THRESHOLD = 0.30f;
    /**
     * If both hat (or chosen stick) axes are under 0.25, the result is no direction at all, even
     * for a direction that was held before.
     */
    private static final float AXIS_NEUTRAL_THRESHOLD = 0.25f;

    @Override
    boolean isGamepadEvent(KeyEvent event) {
        // A source counts only when every bit of one of the three class constants is present, not
        // just any overlapping bit.
        int source = event.getSource();
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    @Override
    boolean isJoystickEvent(MotionEvent event) {
        // Unlike isGamepadEvent, a D-pad-only source is not accepted here.
        int source = event.getSource();
        return (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    @Override
    int gamepadButtonForKeyCode(int keyCode) {
        // A user mapping always wins. The switch below only supplies defaults for key codes that
        // have no configured token.
        int configured = configuredGamepadButtonForKeyCode(keyCode);
        if (configured >= 0) {
            return configured;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return GAMEPAD_BUTTON_HOME;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_2:
            case KeyEvent.KEYCODE_BUTTON_4:
                return GBA_BUTTON_B;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_1:
            case KeyEvent.KEYCODE_BUTTON_3:
                return GBA_BUTTON_A;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_START:
                return GBA_BUTTON_START;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return GBA_BUTTON_SELECT;
            case KeyEvent.KEYCODE_BUTTON_X:
                // Only on systems where usesExtendedFaceButtons is true do X and Y become buttons
                // 11 and 12. Elsewhere they act as extra B and A, so face buttons still do
                // something on cores that have two of them.
                return usesExtendedFaceButtons() ? 11 : GBA_BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return usesExtendedFaceButtons() ? 12 : GBA_BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
                return GBA_BUTTON_L;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
                return GBA_BUTTON_R;
            case KeyEvent.KEYCODE_DPAD_UP:
                return GBA_BUTTON_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return GBA_BUTTON_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return GBA_BUTTON_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return GBA_BUTTON_RIGHT;
            default:
                return -1;
        }
    }

    @Override
    int axisMaskForGamepad(MotionEvent event) {
        // Every axis path goes through the mapped resolver. The unmapped default is only used as
        // its fallback input.
        return mappedAxisMaskForGamepad(event);
    }

    @Override
    int mappedAxisMaskForGamepad(MotionEvent event) {
        // The default mask is computed first and passed in, so the hysteresis against
        // gamepadAxisMask is applied before any mapping is considered.
        int defaultMask = defaultAxisMaskForGamepad(event);
        Set<Integer> mappingButtons = currentGamepadMappingButtons();
        // The axis reader lambda uses axisValue, so the resolver sees values that are already
        // flat-filtered. The result then passes through sanitizeMappedAxisMask, so opposite
        // directions never reach the core together.
        return sanitizeMappedAxisMask(GamepadAxisMappingResolver.resolve(
                androidGamepadMap,
                mappingButtons,
                code -> axisValue(event, code),
                defaultMask));
    }

    int defaultAxisMaskForGamepad(MotionEvent event) {
        // Y grows downward on these axes, so a negative hatY means up and a positive one means
        // down.
        float hatX = axisValue(event, MotionEvent.AXIS_HAT_X);
        float hatY = axisValue(event, MotionEvent.AXIS_HAT_Y);
        if (Math.abs(hatX) < AXIS_NEUTRAL_THRESHOLD && Math.abs(hatY) < AXIS_NEUTRAL_THRESHOLD) {
            // Hat is idle: fall back to whichever stick pair is deflected the most.
            float leftX = axisValue(event, MotionEvent.AXIS_X);
            float leftY = axisValue(event, MotionEvent.AXIS_Y);
            float rightX = axisValue(event, MotionEvent.AXIS_RX);
            float rightY = axisValue(event, MotionEvent.AXIS_RY);
            float altX = axisValue(event, MotionEvent.AXIS_Z);
            float altY = axisValue(event, MotionEvent.AXIS_RZ);
            float bestX = leftX;
            float bestY = leftY;
            // Deflection of a pair is its larger single axis. Strict comparisons mean ties keep
            // the left stick, then the right. Example: left (0.1, 0.2), right (0.7, 0), Z/RZ (0,
            // 0.4): magnitudes 0.2, 0.7 and 0.4 pick the right stick, and hatX = 0.7 yields RIGHT.
            float bestMagnitude = Math.max(Math.abs(leftX), Math.abs(leftY));
            float rightMagnitude = Math.max(Math.abs(rightX), Math.abs(rightY));
            if (rightMagnitude > bestMagnitude) {
                bestX = rightX;
                bestY = rightY;
                bestMagnitude = rightMagnitude;
            }
            float altMagnitude = Math.max(Math.abs(altX), Math.abs(altY));
            if (altMagnitude > bestMagnitude) {
                bestX = altX;
                bestY = altY;
            }
            hatX = bestX;
            hatY = bestY;
        }
        if (Math.abs(hatX) < AXIS_NEUTRAL_THRESHOLD && Math.abs(hatY) < AXIS_NEUTRAL_THRESHOLD) {
            return 0;
        }
        int mask = 0;
        // X and Y are judged separately, so diagonals produce two bits. The else-if keeps at most
        // one bit per axis, with RIGHT tested before LEFT and UP before DOWN.
        if (hatX > AXIS_PRESS_THRESHOLD || (hatX > AXIS_RELEASE_THRESHOLD && (gamepadAxisMask & (1 << GBA_BUTTON_RIGHT)) != 0)) {
            mask |= 1 << GBA_BUTTON_RIGHT;
        } else if (hatX < -AXIS_PRESS_THRESHOLD || (hatX < -AXIS_RELEASE_THRESHOLD && (gamepadAxisMask & (1 << GBA_BUTTON_LEFT)) != 0)) {
            mask |= 1 << GBA_BUTTON_LEFT;
        }
        if (hatY < -AXIS_PRESS_THRESHOLD || (hatY < -AXIS_RELEASE_THRESHOLD && (gamepadAxisMask & (1 << GBA_BUTTON_UP)) != 0)) {
            mask |= 1 << GBA_BUTTON_UP;
        } else if (hatY > AXIS_PRESS_THRESHOLD || (hatY > AXIS_RELEASE_THRESHOLD && (gamepadAxisMask & (1 << GBA_BUTTON_DOWN)) != 0)) {
            mask |= 1 << GBA_BUTTON_DOWN;
        }
        return mask;
    }

    @Override
    int configuredGamepadButtonForKeyCode(int keyCode) {
        // Configured mappings store key bindings as the string "KEY:" plus the numeric Android key
        // code, for example "KEY:96".
        String token = "KEY:" + keyCode;
        String systemKey = currentGamepadMappingSystemKey();
        if (systemKey != null) {
            // When a system is known, only that system's targets are searched, in their listed
            // order, and the first match is returned. A token bound only for another system's
            // buttons gives -1 rather than falling through to the whole-map scan.
            for (AndroidGamepadMappingSystems.Target target : AndroidGamepadMappingSystems.system(systemKey).targets) {
                if (token.equals(androidGamepadMap.get(target.button))) {
                    return target.button;
                }
            }
            return -1;
        }
        // Without a system key, any entry in androidGamepadMap whose value matches is accepted.
        for (Map.Entry<Integer, String> entry : androidGamepadMap.entrySet()) {
            if (token.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Priority: the system chosen on the controls settings page while that page is shown, then the
     * loaded ROM's type, then the running system unless it is NONE. With none of these the result
     * is null.
     */
    String currentGamepadMappingSystemKey() {
        if (controlsSettingsPageVisible) {
            return gamepadMappingSystemKey;
        }
        RomEntry entry = activeEntry;
        if (entry != null) {
            return entry.type.name();
        }
        if (activeSystem != null && activeSystem != ActiveSystem.NONE) {
            return activeSystem.name();
        }
        return null;
    }

    /**
     * Only these four keys enable X/Y as buttons 11 and 12 in the default key mapping.
     */
    boolean usesExtendedFaceButtons() {
        // Compares against enum names, so it depends on the strings produced by
        // currentGamepadMappingSystemKey matching these constants exactly.
        String key = currentGamepadMappingSystemKey();
        return "NDS".equals(key) || "N3DS".equals(key) || "PS1".equals(key) || "RPG_MAKER".equals(key);
    }

    Set<Integer> currentGamepadMappingButtons() {
        String key = currentGamepadMappingSystemKey();
        // Null, rather than an empty set, is what the resolver receives when no system is known.
        if (key == null) {
            return null;
        }
        Set<Integer> buttons = new HashSet<>();
        for (AndroidGamepadMappingSystems.Target target : AndroidGamepadMappingSystems.system(key).targets) {
            buttons.add(target.button);
        }
        return buttons;
    }

    /**
     * Non-direction bits pass through untouched. Only a pair of opposite directions is collapsed.
     * uiMask is the axis mask from the previous update, so the choice depends on what was held
     * before this event.
     */
    int sanitizeMappedAxisMask(int mask) {
        int uiMask = gamepadAxisMask;
        int horizontalMask = (1 << GBA_BUTTON_LEFT) | (1 << GBA_BUTTON_RIGHT);
        int verticalMask = (1 << GBA_BUTTON_UP) | (1 << GBA_BUTTON_DOWN);
        int preserveMask = ~(horizontalMask | verticalMask);
        int sanitized = mask & preserveMask;
        // Opposite directions pressed together collapse to the one already held.
        if ((mask & (1 << GBA_BUTTON_LEFT)) != 0 && (mask & (1 << GBA_BUTTON_RIGHT)) != 0) {
            // Example: if the previous mask held only RIGHT, LEFT+RIGHT stays RIGHT. If RIGHT was
            // not held, including when neither was held, LEFT is kept. The vertical pair below
            // works the same way with DOWN and UP.
            sanitized |= (uiMask & (1 << GBA_BUTTON_RIGHT)) != 0
                    ? (1 << GBA_BUTTON_RIGHT)
                    : (1 << GBA_BUTTON_LEFT);
        } else {
            sanitized |= mask & horizontalMask;
        }
        if ((mask & (1 << GBA_BUTTON_UP)) != 0 && (mask & (1 << GBA_BUTTON_DOWN)) != 0) {
            sanitized |= (uiMask & (1 << GBA_BUTTON_DOWN)) != 0
                    ? (1 << GBA_BUTTON_DOWN)
                    : (1 << GBA_BUTTON_UP);
        } else {
            sanitized |= mask & verticalMask;
        }
        return sanitized;
    }

    @Override
    String strongestAxisToken(MotionEvent event) {
        // The hat axes come first, and the comparison is strict, so on equal magnitudes the
        // earlier axis in this list is reported.
        int[] axes = new int[]{
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
                MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
                MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ
        };
        int bestAxis = -1;
        float bestValue = 0f;
        for (int axis : axes) {
            float value = axisValue(event, axis);
            if (Math.abs(value) > Math.abs(bestValue)) {
                bestAxis = axis;
                bestValue = value;
            }
        }
        // Same 0.55 threshold as a press, so a binding is captured only from a clear deflection.
        // bestAxis stays -1 when every axis reads 0.
        if (bestAxis < 0 || Math.abs(bestValue) < AXIS_PRESS_THRESHOLD) {
            return null;
        }
        // The token names the MotionEvent axis constant and its sign, for example "AXIS:" plus the
        // AXIS_X constant plus ":NEG" for a stick pushed left.
        return "AXIS:" + bestAxis + ":" + (bestValue > 0f ? "POS" : "NEG");
    }

    @Override
    float axisValue(MotionEvent event, int axis) {
        InputDevice device = event.getDevice();
        // Without a device there is no flat range to consult, so the raw value is returned
        // unfiltered.
        if (device == null) {
            return event.getAxisValue(axis);
        }
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        // An axis the device does not report for this source reads as 0, so absent axes never win
        // a comparison.
        if (range == null) {
            return 0f;
        }
        float value = event.getAxisValue(axis);
        // Values inside the device's flat (dead) zone become exactly 0. Example: with flat 0.1, a
        // reading of 0.08 returns 0, while 0.12 passes through unchanged.
        return Math.abs(value) <= range.getFlat() ? 0f : value;
    }

    @Override
    void updateGamepadTestValue(KeyEvent event, int button, boolean pressed) {
        // All three test-display variants do nothing when the test view is not present.
        if (gamepadTestValue == null) {
            return;
        }
        // tr takes an English and a Spanish string. The device name falls back to a translated
        // placeholder when the event carries no device.
        String deviceName = event.getDevice() == null ? tr("no device", "sin dispositivo") : event.getDevice().getName();
        gamepadTestValue.setText(buttonName(button) + (pressed ? tr(" pressed", " pulsado") : tr(" released", " soltado")) + " · " + deviceName + " · code " + button);
    }

    @Override
    void updateGamepadTestValue(String text) {
        if (gamepadTestValue != null) {
            gamepadTestValue.setText(text);
        }
    }

    @Override
    void updateGamepadTestValue(MotionEvent event, int axisMask) {
        if (gamepadTestValue == null) {
            return;
        }
        // Locale.ROOT keeps the decimal point as '.', regardless of device language, for example
        // "X 0.50 Y -1.00". Every value is flat-filtered, so readings inside a dead zone show as
        // 0.00.
        String raw = String.format(
                Locale.ROOT,
                "X %.2f Y %.2f HAT %.2f/%.2f RX %.2f RY %.2f Z %.2f RZ %.2f",
                axisValue(event, MotionEvent.AXIS_X),
                axisValue(event, MotionEvent.AXIS_Y),
                axisValue(event, MotionEvent.AXIS_HAT_X),
                axisValue(event, MotionEvent.AXIS_HAT_Y),
                axisValue(event, MotionEvent.AXIS_RX),
                axisValue(event, MotionEvent.AXIS_RY),
                axisValue(event, MotionEvent.AXIS_Z),
                axisValue(event, MotionEvent.AXIS_RZ)
        );
        if (axisMask == 0) {
            gamepadTestValue.setText("Stick/D-pad centrado\n" + raw);
            return;
        }
        // Names are joined in up, down, left, right order, so an up-right mask prints "arriba +
        // derecha".
        StringBuilder movement = new StringBuilder();
        appendAxisName(movement, axisMask, GBA_BUTTON_UP, "arriba");
        appendAxisName(movement, axisMask, GBA_BUTTON_DOWN, "abajo");
        appendAxisName(movement, axisMask, GBA_BUTTON_LEFT, "izquierda");
        appendAxisName(movement, axisMask, GBA_BUTTON_RIGHT, "derecha");
        gamepadTestValue.setText("Movimiento: " + movement + "\n" + raw);
    }

    @Override
    void appendAxisName(StringBuilder builder, int axisMask, int bit, String name) {
        if ((axisMask & (1 << bit)) == 0) {
            return;
        }
        // The separator goes only before the second and later names.
        if (builder.length() > 0) {
            builder.append(" + ");
        }
        builder.append(name);
    }

    @Override
    String buttonName(int button) {
        if (button == GBA_BUTTON_A) {
            return "A";
        }
        if (button == GBA_BUTTON_B) {
            return "B";
        }
        // Numbers 11 to 14 are the extra buttons counted by maxExternalGamepadButton. They are
        // checked before the GBA_ constants.
        if (button == 11) {
            return "X";
        }
        if (button == 12) {
            return "Y";
        }
        if (button == 13) {
            return "L2";
        }
        if (button == 14) {
            return "R2";
        }
        // Buttons 16 to 31 are named by a single hex digit: 16 gives "0", 26 gives "A" and 31
        // gives "F".
        if (button >= 16 && button <= 31) {
            return Integer.toHexString(button - 16).toUpperCase(Locale.ROOT);
        }
        if (button == GBA_BUTTON_SELECT) {
            return "Select";
        }
        if (button == GBA_BUTTON_START) {
            return "Start";
        }
        if (button == GBA_BUTTON_RIGHT) {
            return tr("Right", "Derecha");
        }
        if (button == GBA_BUTTON_LEFT) {
            return tr("Left", "Izquierda");
        }
        if (button == GBA_BUTTON_UP) {
            return tr("Up", "Arriba");
        }
        if (button == GBA_BUTTON_DOWN) {
            return tr("Down", "Abajo");
        }
        if (button == GBA_BUTTON_R) {
            return "R";
        }
        if (button == GBA_BUTTON_L) {
            return "L";
        }
        // Any other number, including -1, falls back to a translated "Button N" label.
        return tr("Button ", "Botón ") + button;
    }

    @Override
    void updateGamepadMasks(int keyMask, int axisMask) {
        // Both masks are stored even when nothing changes, so the next hysteresis check and
        // release see the latest state.
        gamepadKeyMask = keyMask;
        gamepadAxisMask = axisMask;
        int desiredMask = keyMask | axisMask;
        // XOR leaves only the bits whose state differs from what the core last received. Example:
        // applied {A} and desired {B} give changed {A, B}, so A is released and B is pressed.
        int changedMask = gamepadAppliedMask ^ desiredMask;
        if (changedMask == 0) {
            return;
        }
        // Only buttons from GBA_BUTTON_A to the current system's maximum are sent. Changed bits
        // outside that range are still recorded in gamepadAppliedMask below, but never delivered.
        // Sending uses the unchecked path, so acceptsExternalGamepad is not consulted.
        for (int button = GBA_BUTTON_A; button <= maxExternalGamepadButton(); button++) {
            int bit = 1 << button;
            if ((changedMask & bit) != 0) {
                applyExternalGamepadButtonUnchecked(button, (desiredMask & bit) != 0);
            }
        }
        gamepadAppliedMask = desiredMask;
    }

    @Override
    void pressExternalGamepadButton(int button, long timeMs) {
        if (!isCoreGamepadButton(button)) {
            return;
        }
        commercialProbeDiagnostics.onInputPress(button);
        int bit = 1 << button;
        // A non-positive timestamp means "now" on the uptime clock, the same clock used by
        // releaseExternalGamepadButton.
        gamepadPressedAtMs[button] = timeMs > 0 ? timeMs : SystemClock.uptimeMillis();
        // Bumping the generation invalidates any delayed release still posted for this button, so
        // a quick re-press is not cut short by the earlier tap's timer.
        gamepadReleaseGeneration[button]++;
        updateGamepadMasks(gamepadKeyMask | bit, gamepadAxisMask);
    }

    @Override
    void releaseExternalGamepadButton(int button, long timeMs) {
        if (!isCoreGamepadButton(button)) {
            return;
        }
        int bit = 1 << button;
        // If the key bit is not held, for example because a delayed release already cleared it,
        // the release is sent straight to the core without touching the masks.
        if ((gamepadKeyMask & bit) == 0) {
            applyExternalGamepadButtonUnchecked(button, false);
            return;
        }
        long releaseTime = timeMs > 0 ? timeMs : SystemClock.uptimeMillis();
        // With no recorded press time the button counts as held for 0 ms, which gives the full 120
        // ms delay.
        long pressTime = gamepadPressedAtMs[button] > 0 ? gamepadPressedAtMs[button] : releaseTime;
        // Short taps stay held for at least 120 ms so the core can register them.
        long delay = Math.max(0L, 120L - Math.max(0L, releaseTime - pressTime));
        // The runnable captures this generation. Any later press, release or reset increments the
        // counter, and the stale runnable then returns without changing anything.
        int expectedGeneration = ++gamepadReleaseGeneration[button];
        Runnable release = () -> {
            if (expectedGeneration != gamepadReleaseGeneration[button]) {
                return;
            }
            // Only the key bit is cleared. If the axis mask still holds the same button, the
            // merged mask keeps it pressed.
            updateGamepadMasks(gamepadKeyMask & ~bit, gamepadAxisMask);
        };
        // The delay is scheduled on the content view when present, else on the window's decor
        // view. Without either, the release runs immediately.
        View view = content != null ? content : getWindow().getDecorView();
        if (delay <= 0L || view == null) {
            release.run();
        } else {
            view.postDelayed(release, delay);
        }
    }

    @Override
    boolean isCoreGamepadButton(int button) {
        // The valid range depends on the running system, so a button accepted for one core can be
        // ignored after a switch.
        return button >= GBA_BUTTON_A && button <= maxExternalGamepadButton();
    }

    private int maxExternalGamepadButton() {
        RomEntry entry = activeEntry;
        // Either the running system or the loaded ROM type can select the wider range. The checks
        // run from widest to narrowest: 31 covers the 16 to 31 hex-key buttons, 14 adds buttons 13
        // and 14, and 12 adds 11 and 12. Note that 1 << 31 is the int sign bit, but the masks
        // still work as bit sets.
        if (activeSystem == ActiveSystem.CHIP8 || (entry != null && entry.type == RomType.CHIP8)) {
            return 31;
        }
        if (activeSystem == ActiveSystem.PS1 || (entry != null && entry.type == RomType.PS1)) {
            return 14;
        }
        if (activeSystem == ActiveSystem.NDS
                || activeSystem == ActiveSystem.N3DS
                || activeSystem == ActiveSystem.RPG_MAKER
                || (entry != null && (entry.type == RomType.NDS
                || entry.type == RomType.N3DS
                || entry.type == RomType.RPG_MAKER))) {
            return 12;
        }
        return GBA_BUTTON_L;
    }

    @Override
    void applyExternalGamepadButton(int button, boolean pressed) {
        // Only presses are gated. Releases always pass, so a button pressed earlier can still be
        // let go after external input stops being accepted.
        if (pressed && !acceptsExternalGamepad()) {
            return;
        }
        applyExternalGamepadButtonUnchecked(button, pressed);
    }

    @Override
    void applyExternalGamepadButtonUnchecked(int button, boolean pressed) {
        RomEntry entry = activeEntry;
        // RPG_MAKER input does not take coreLock. Buttons with no key mapping (a negative result)
        // are dropped.
        if (activeSystem == ActiveSystem.RPG_MAKER || (entry != null && entry.type == RomType.RPG_MAKER)) {
            int rpgKey = rpgMakerKeyForGamepad(button);
            if (rpgKey >= 0) {
                dispatchRpgMakerKey(rpgKey, pressed);
            }
            return;
        }
        // The NDS and N3DS fast paths run only with a live native handle. Both shift the extended
        // buttons down, 11 to 10 and 12 to 11, before sending.
        if (activeSystem == ActiveSystem.NDS && ndsHandle != 0L) {
            int ndsButton = button;
            if (button == 11) {
                ndsButton = 10;
            } else if (button == 12) {
                ndsButton = 11;
            }
            queueNdsButton(ndsButton, pressed);
            return;
        }
        if (activeSystem == ActiveSystem.N3DS && n3dsHandle != 0L) {
            int n3dsButton = button;
            if (button == 11) {
                n3dsButton = 10;
            } else if (button == 12) {
                n3dsButton = 11;
            }
            sendN3dsButton(n3dsButton, pressed);
            return;
        }
        synchronized (coreLock) {
            // activeEntry is read again under the lock, because it may have changed since the
            // unlocked checks above.
            entry = activeEntry;
            boolean isChip8 = activeSystem == ActiveSystem.CHIP8 || (entry != null && entry.type == RomType.CHIP8);
            boolean gba = activeSystem == ActiveSystem.GBA || (entry != null && entry.type == RomType.GBA);
            boolean nds = activeSystem == ActiveSystem.NDS || (entry != null && entry.type == RomType.NDS);
            boolean n3ds = activeSystem == ActiveSystem.N3DS || (entry != null && entry.type == RomType.N3DS);
            boolean megaDrive = activeSystem == ActiveSystem.MEGADRIVE || (entry != null && entry.type == RomType.MEGADRIVE);
            boolean isMasterSystem = activeSystem == ActiveSystem.MASTER_SYSTEM || (entry != null && entry.type == RomType.MASTER_SYSTEM);
            boolean isGameGear = activeSystem == ActiveSystem.GAME_GEAR || (entry != null && entry.type == RomType.GAME_GEAR);
            boolean ngp = activeSystem == ActiveSystem.NEO_GEO_POCKET || (entry != null && entry.type == RomType.NEO_GEO_POCKET);
            boolean isNes = isNesFamily(activeSystem) || (entry != null && isNesFamily(entry.type));
            boolean isGameBoy = activeSystem == ActiveSystem.GAME_BOY || (entry != null && entry.type == RomType.GAME_BOY);
            // The branches run in this order and the first match returns. A button a core does not
            // map is silently dropped.
            if (isChip8) {
                // Buttons 16..31 map straight to the hex keypad keys 0..F.
                int key = button >= 16 && button <= 31
                        ? button - 16
                        : chip8CompactKeyForGamepad(button);
                if (key >= 0) {
                    setChip8KeyPressed(key, pressed);
                }
                return;
            }
            // Reached for N3DS or NDS when the handle was 0 at the unlocked check, or when only
            // the ROM type matched. A 0 handle here drops the input.
            if (n3ds) {
                if (n3dsHandle != 0L) {
                    int n3dsButton = button;
                    if (button == 11) {
                        n3dsButton = 10;
                    } else if (button == 12) {
                        n3dsButton = 11;
                    }
                    sendN3dsButton(n3dsButton, pressed);
                }
                return;
            }
            if (nds) {
                if (ndsHandle != 0L) {
                    int ndsButton = button;
                    if (button == 11) {
                        ndsButton = 10;
                    } else if (button == 12) {
                        ndsButton = 11;
                    }
                    queueNdsButton(ndsButton, pressed);
                }
                return;
            }
            if (gba) {
                if (button == GBA_BUTTON_START) {
                    Log.d("NelkanoAndroid", "CORE_INPUT GBA START pressed="
                            + pressed + " fullscreen=" + playerFullscreen);
                }
                if (gbaHandle != 0L) {
                    // A 0 handle drops the input. The debug summary is logged only for START.
                    setGbaLocalButtonState(gbaHandle, button, pressed);
                    if (button == GBA_BUTTON_START) {
                        Log.d("NelkanoAndroid", "CORE_INPUT GBA " + GbaNative.debugSummary(gbaHandle));
                    }
                }
                return;
            }
            if (megaDrive) {
                if (megaDriveHandle != 0L) {
                    MegaDriveNative.setButton(megaDriveHandle, button, pressed);
                }
                return;
            }
            if (activeSystem == ActiveSystem.PS1 || (entry != null && entry.type == RomType.PS1)) {
                int mask = ps1ButtonMaskForGamepad(button);
                if (mask != 0) {
                    setPs1ButtonPressed(mask, pressed);
                }
                return;
            }
            if (isMasterSystem) {
                SmsButton mapped = masterSystemButtonForGamepad(button);
                if (mapped != null) {
                    // The player slot is fixed at 1. The isGameGear branch below reuses this same
                    // button mapping but has no player argument.
                    masterSystem.setButtonPressed(1, mapped, pressed);
                }
                return;
            }
            if (isGameGear) {
                SmsButton mapped = masterSystemButtonForGamepad(button);
                if (mapped != null) {
                    gameGear.setButtonPressed(mapped, pressed);
                }
                return;
            }
            if (ngp) {
                NgpButton mapped = neoGeoPocketButtonForGamepad(button);
                if (mapped != null) {
                    neoGeoPocket.setButtonPressed(mapped, pressed);
                }
                return;
            }
            if (isNes) {
                JoypadButton mapped = nesJoypadButtonForGamepad(button);
                if (mapped != null) {
                    nes.setButtonPressed(1, mapped, pressed);
                }
                return;
            }
            if (isGameBoy) {
                Button mapped = gameBoyButtonForGamepad(button);
                if (mapped != null) {
                    if (button == GBA_BUTTON_START) {
                        Log.d("NelkanoAndroid", "CORE_INPUT GB START pressed="
                                + pressed + " fullscreen=" + playerFullscreen);
                    }
                    // This core's call takes separate press and release methods instead of a
                    // pressed flag.
                    if (pressed) {
                        gameBoy.pressButton(mapped);
                    } else {
                        gameBoy.releaseButton(mapped);
                    }
                }
            }
        }
    }

    @Override
    int rpgMakerKeyForGamepad(int button) {
        return RpgMakerInputMapping.keyCodeForGamepadButton(button);
    }

    @Override
    int chip8CompactKeyForGamepad(int button) {
        if (button == GBA_BUTTON_UP) {
            // Each direction and face button becomes a role string, and chip8CompactKeyForRole
            // turns it into a keypad key for the current ROM. Other buttons give -1 and are
            // ignored by the caller.
            return chip8CompactKeyForRole("up");
        }
        if (button == GBA_BUTTON_LEFT) {
            return chip8CompactKeyForRole("left");
        }
        if (button == GBA_BUTTON_RIGHT) {
            return chip8CompactKeyForRole("right");
        }
        if (button == GBA_BUTTON_DOWN) {
            return chip8CompactKeyForRole("down");
        }
        if (button == GBA_BUTTON_A) {
            return chip8CompactKeyForRole("a");
        }
        if (button == GBA_BUTTON_B) {
            return chip8CompactKeyForRole("b");
        }
        return -1;
    }

    @Override
    void setPs1ButtonPressed(int mask, boolean pressed) {
        // A mask of 0, returned for unmapped buttons, is ignored before the lock is taken.
        if (mask == 0) {
            return;
        }
        synchronized (coreLock) {
            // Sets or clears only the given bits in ps1TouchMask, then recomputes the combined
            // pressed mask while coreLock is still held.
            ps1TouchMask = pressed ? (ps1TouchMask | mask) : (ps1TouchMask & ~mask);
            updatePs1PressedMaskLocked();
        }
    }

    @Override
    int ps1HardwareAxisMaskForGamepad(MotionEvent event) {
        int mask = axisMaskForGamepad(event);
        // Writing gamepadAxisMask here means the next event's hysteresis is measured against this
        // result.
        gamepadAxisMask = mask;
        int ps1Mask = 0;
        // The direction bits used here are the same values ps1ButtonMaskForGamepad returns for the
        // matching buttons, so stick and button directions stay consistent.
        if ((mask & (1 << GBA_BUTTON_UP)) != 0) {
            ps1Mask |= 1 << 4;
        }
        if ((mask & (1 << GBA_BUTTON_DOWN)) != 0) {
            ps1Mask |= 1 << 6;
        }
        if ((mask & (1 << GBA_BUTTON_LEFT)) != 0) {
            ps1Mask |= 1 << 7;
        }
        if ((mask & (1 << GBA_BUTTON_RIGHT)) != 0) {
            ps1Mask |= 1 << 5;
        }
        return ps1Mask;
    }

    @Override
    int ps1ButtonMaskForGamepad(int button) {
        if (button == GBA_BUTTON_UP) {
            return 1 << 4;
        }
        if (button == GBA_BUTTON_DOWN) {
            return 1 << 6;
        }
        if (button == GBA_BUTTON_LEFT) {
            return 1 << 7;
        }
        if (button == GBA_BUTTON_RIGHT) {
            return 1 << 5;
        }
        if (button == GBA_BUTTON_SELECT) {
            return 1 << 0;
        }
        if (button == GBA_BUTTON_START) {
            return 1 << 3;
        }
        if (button == GBA_BUTTON_A) {
            return 1 << 14;
        }
        if (button == GBA_BUTTON_B) {
            return 1 << 13;
        }
        if (button == GBA_BUTTON_L) {
            return 1 << 10;
        }
        if (button == GBA_BUTTON_R) {
            return 1 << 11;
        }
        if (button == 11) {
            return 1 << 15;
        }
        if (button == 12) {
            return 1 << 12;
        }
        if (button == 13) {
            return 1 << 8;
        }
        if (button == 14) {
            return 1 << 9;
        }
        // 0 means no mapping, and setPs1ButtonPressed treats it as a no-op.
        return 0;
    }

    SmsButton masterSystemButtonForGamepad(int button) {
        if (button == GBA_BUTTON_UP) {
            return SmsButton.UP;
        }
        if (button == GBA_BUTTON_DOWN) {
            return SmsButton.DOWN;
        }
        if (button == GBA_BUTTON_LEFT) {
            return SmsButton.LEFT;
        }
        if (button == GBA_BUTTON_RIGHT) {
            return SmsButton.RIGHT;
        }
        if (button == GBA_BUTTON_START) {
            return SmsButton.START;
        }
        if (button == GBA_BUTTON_A) {
            return SmsButton.BUTTON_1;
        }
        if (button == GBA_BUTTON_B) {
            return SmsButton.BUTTON_2;
        }
        // SELECT, L, R and the extended buttons have no mapping here and return null.
        return null;
    }

    NgpButton neoGeoPocketButtonForGamepad(int button) {
        if (button == GBA_BUTTON_UP) {
            return NgpButton.UP;
        }
        if (button == GBA_BUTTON_DOWN) {
            return NgpButton.DOWN;
        }
        if (button == GBA_BUTTON_LEFT) {
            return NgpButton.LEFT;
        }
        if (button == GBA_BUTTON_RIGHT) {
            return NgpButton.RIGHT;
        }
        // START and SELECT both map to OPTION, so releasing either one sends an OPTION release.
        if (button == GBA_BUTTON_START || button == GBA_BUTTON_SELECT) {
            return NgpButton.OPTION;
        }
        if (button == GBA_BUTTON_A) {
            return NgpButton.A;
        }
        if (button == GBA_BUTTON_B) {
            return NgpButton.B;
        }
        return null;
    }

    @Override
    int chip8CompactKeyForRole(String role) {
        // One specific ROM key gets its own layout, in which a and b reuse the keys for up and
        // down (4 and 7). All other ROMs use the default layout below, for example up = 2 and b =
        // 0.
        if (chip8RomKey().equals("TETRIS")) {
            if (role.equals("up")) {
                return 4;
            }
            if (role.equals("left")) {
                return 5;
            }
            if (role.equals("right")) {
                return 6;
            }
            if (role.equals("down")) {
                return 7;
            }
            if (role.equals("a")) {
                return 4;
            }
            if (role.equals("b")) {
                return 7;
            }
            return -1;
        }
        if (role.equals("up")) {
            return 2;
        }
        if (role.equals("left")) {
            return 4;
        }
        if (role.equals("right")) {
            return 6;
        }
        if (role.equals("down")) {
            return 8;
        }
        if (role.equals("a")) {
            return 5;
        }
        if (role.equals("b")) {
            return 0;
        }
        return -1;
    }

    @Override
    void resetExternalGamepadState() {
        // The applied mask is saved before clearing, so only buttons the core actually received
        // get a release.
        int previousApplied = gamepadAppliedMask;
        gamepadKeyMask = 0;
        gamepadAxisMask = 0;
        gamepadAppliedMask = 0;
        gamepadUiAxisMask = 0;
        // The PS1 hardware masks are cleared under coreLock, and the combined mask is recomputed
        // there. ps1TouchMask is left as it is.
        synchronized (coreLock) {
            ps1HardwareKeyMask = 0;
            ps1HardwareAxisMask = 0;
            updatePs1PressedMaskLocked();
        }
        for (int button = GBA_BUTTON_A; button <= maxExternalGamepadButton(); button++) {
            // Bumping each generation voids every pending delayed release. Clearing the press
            // times makes the next tap count from zero.
            gamepadReleaseGeneration[button]++;
            gamepadPressedAtMs[button] = 0L;
            if ((previousApplied & (1 << button)) != 0) {
                // Goes through applyExternalGamepadButton, whose gate never blocks a release.
                // Buttons above the current system's maximum are not visited.
                applyExternalGamepadButton(button, false);
            }
        }
    }

    @Override
    void setChip8KeyPressed(int key, boolean pressed) {
        if (pressed) {
            chip8.pressKey(key);
        } else {
            chip8.releaseKey(key);
        }
    }

    @Override
    boolean chip8UsesCompactOverlay() {
        String key = chip8RomKey();
        // Matches the normalized key from chip8RomKey, so file names differing only in case or
        // surrounding spaces still match.
        return key.equals("TETRIS")
                || key.equals("PONG")
                || key.equals("PONG2")
                || key.equals("INVADERS")
                || key.equals("BRIX")
                || key.equals("VBRIX")
                || key.equals("BLITZ")
                || key.equals("TANK")
                || key.equals("UFO")
                || key.equals("MISSILE")
                || key.equals("WIPEOFF");
    }

    @Override
    String chip8RomKey() {
        RomEntry entry = activeEntry;
        if (entry == null || entry.name == null) {
            // The empty result for a missing entry or name matches none of the keys compared
            // against it, so those ROMs use the default layouts.
            return "";
        }
        return entry.name.trim().toUpperCase(Locale.ROOT);
    }
}
