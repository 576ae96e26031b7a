package com.pelririo.nelkanoandroid;

/**
 * Which running systems a physical gamepad may play. CHIP-8 games use a 16-key keypad, so a
 * gamepad plays only the games that have a compact key mapping.
 */
final class ExternalGamepadSystemPolicy {
    private ExternalGamepadSystemPolicy() {
    }

    static boolean supports(ActiveSystem system, boolean chip8CompactMapping) {
        if (system == null || system == ActiveSystem.NONE) return false;
        if (system == ActiveSystem.CHIP8) return chip8CompactMapping;
        return true;
    }
}
