/*
 * Builds the joypad register value from the set of held buttons and from select bits that the
 * caller keeps in its own copy of the register; this unit stores only which buttons are down.
 * press reports whether a press newly pulled a selected line low.
 */
package core.gameboy.shared.memory;

import core.gameboy.shared.joypad.Button;

import java.io.Serializable;
import java.util.EnumSet;

final class JoypadUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EnumSet<Button> pressed = EnumSet.noneOf(Button.class);

    int read(int joypByte) {
        // Bits 4-5 come from the select bits, while bits 6-7 and the four input lines start at 1.
        // A held button in a selected group clears its line, so with both groups selected, RIGHT
        // and A share bit 0.
        int value = (joypByte & 0x30) | 0xcf;

        if ((joypByte & 0x10) == 0) {
            if (pressed.contains(Button.RIGHT)) value &= ~0x01;
            if (pressed.contains(Button.LEFT)) value &= ~0x02;
            if (pressed.contains(Button.UP)) value &= ~0x04;
            if (pressed.contains(Button.DOWN)) value &= ~0x08;
        }

        if ((joypByte & 0x20) == 0) {
            if (pressed.contains(Button.A)) value &= ~0x01;
            if (pressed.contains(Button.B)) value &= ~0x02;
            if (pressed.contains(Button.SELECT)) value &= ~0x04;
            if (pressed.contains(Button.START)) value &= ~0x08;
        }

        return value & 0xff;
    }

    boolean press(Button button, int joypByte) {
        boolean hadSelectedPress = hasPressedSelected(joypByte);
        pressed.add(button);
        // True only if no selected line was low before the press and one is low after it; pressing
        // A while only the direction group is selected returns false.
        return !hadSelectedPress && hasPressedSelected(joypByte);
    }

    void release(Button button) {
        pressed.remove(button);
    }

    private boolean hasPressedSelected(int joypByte) {
        return (read(joypByte) & 0x0f) != 0x0f;
    }

    int writeSelect(int joypByte, int value) {
        // Only bits 4-5 take the written value; all other bits keep their previous state.
        int next = joypByte & 0xcf;
        next |= value & 0x30;
        return next;
    }
}
