package core.mastersystem;

import core.mastersystem.common.SmsMachine;
import core.mastersystem.cpu.Z80;
import core.mastersystem.input.SmsButton;

/**
 * Sega Game Gear: the Master System's chips with a 160x144 window, 12-bit colours, a Start button
 * read on port 0x00 and the stereo register on port 0x06.
 */
public final class GameGear extends SmsConsole {
    public GameGear() {
        super(SmsMachine.GAME_GEAR);
    }

    public void setButtonPressed(SmsButton button, boolean pressed) {
        setPadButton(1, button, pressed);
    }

    @Override
    void startButtonPressed(Z80 cpu) {
        // Start is only read on port 0x00.
    }

    @Override
    int readSystemPort(int port) {
        if (port >= 0x07) {
            return -1;
        }
        if (port == 0x00) {
            // Bit 7 is Start (0 while pressed), bit 6 an export console, bit 5 clear for NTSC.
            return (isStartPressed() ? 0 : 0x80) | 0x40;
        }
        // Serial ports 0x01-0x05 with nothing attached.
        return port == 0x01 ? 0x7F : port == 0x05 ? 0x00 : 0xFF;
    }

    @Override
    boolean writeSystemPort(int port, int value) {
        if (port >= 0x07) {
            return false;
        }
        if (port == 0x06) {
            writeStereo(value);
        }
        return true;
    }
}
