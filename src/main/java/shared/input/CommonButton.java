package shared.input;

/**
 * Buttons every system shares. A to L carry the GBA keypad bit order (KEYINPUT bits 0..9), so the
 * index is also the GBA core's button number; HOME sits at 10, between L and the extra gamepad
 * buttons (11..14) and the CHIP-8 keys (16..31).
 */
public enum CommonButton {
    A(0),
    B(1),
    SELECT(2),
    START(3),
    RIGHT(4),
    LEFT(5),
    UP(6),
    DOWN(7),
    R(8),
    L(9),
    HOME(10);

    public final int index;

    CommonButton(int index) {
        this.index = index;
    }
}
