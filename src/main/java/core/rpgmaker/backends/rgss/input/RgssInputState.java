/*
 * Holds all button state as one int, read and replaced whole.
 */
package core.rpgmaker.backends.rgss.input;

/**
 * Estado de entradas RGSS.
 */
public final class RgssInputState {
    private int buttons;
    public int buttons() { return buttons; }
    public void setButtons(int v) { buttons = v; }
}
