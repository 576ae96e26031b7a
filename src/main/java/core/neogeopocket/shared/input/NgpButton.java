package core.neogeopocket.shared.input;

/**
 * The pad buttons; mask is the bit each one sets in the joypad register (0xB0) and in the byte the
 * BIOS keeps at 0x6F82.
 */
public enum NgpButton {
    UP(0x01),
    DOWN(0x02),
    LEFT(0x04),
    RIGHT(0x08),
    A(0x10),
    B(0x20),
    OPTION(0x40);

    private final int mask;

    NgpButton(int mask) {
        this.mask = mask;
    }

    public int mask() {
        return mask;
    }
}
