package core.neogeopocket.shared.input;

/**
 * Button latch read by the memory bus; a set bit means pressed.
 */
public final class Joypad {
    private int pressed;

    public void reset() {
        pressed = 0;
    }

    public void setPressed(NgpButton button, boolean down) {
        if (down) {
            pressed |= button.mask();
        } else {
            pressed &= ~button.mask();
        }
    }

    public int read() {
        return pressed;
    }

    public byte[] saveState() {
        return new byte[] {(byte) pressed};
    }

    public void loadState(byte[] state) {
        pressed = state.length > 0 ? state[0] & 0x7F : 0;
    }
}
