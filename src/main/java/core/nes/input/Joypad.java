package core.nes.input;

/**
 * Mando estandar: registro de desplazamiento de 8 bits leido en serie por $4016/$4017.
 */
public final class Joypad {
    private int buttons;
    private int shiftRegister;
    private boolean strobe;

    public void setPressed(JoypadButton button, boolean pressed) {
        int mask = 1 << button.ordinal();
        buttons = pressed ? buttons | mask : buttons & ~mask;
        if (strobe) {
            shiftRegister = buttons;
        }
    }

    public boolean isPressed(JoypadButton button) {
        return (buttons & (1 << button.ordinal())) != 0;
    }

    public void reset() {
        buttons = 0;
        shiftRegister = 0;
        strobe = false;
    }

    /**
     * Bit 0 of a $4016 write is the strobe; while it is high the register keeps reloading, and
     * the falling edge latches the buttons for the serial reads.
     */
    public void write(int value) {
        strobe = (value & 0x01) != 0;
        if (strobe) {
            shiftRegister = buttons;
        }
    }

    /**
     * Returns A first, then B, SELECT, START, UP, DOWN, LEFT, RIGHT; after eight reads an
     * official pad returns 1.
     */
    public int read() {
        if (strobe) {
            return buttons & 0x01;
        }
        int bit = shiftRegister & 0x01;
        shiftRegister = (shiftRegister >>> 1) | 0x80;
        return bit;
    }

    public byte[] saveState() {
        return new byte[] {(byte) buttons, (byte) shiftRegister, (byte) (strobe ? 1 : 0)};
    }

    public void loadState(byte[] data) {
        if (data == null || data.length < 3) {
            throw new IllegalArgumentException("Estado de mando NES invalido");
        }
        buttons = data[0] & 0xFF;
        shiftRegister = data[1] & 0xFF;
        strobe = data[2] != 0;
    }
}
