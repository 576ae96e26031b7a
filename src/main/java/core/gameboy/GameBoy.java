package core.gameboy;

import core.gameboy.shared.BaseGameBoy;
import core.gameboy.shared.HardwareMode;

/**
 * The original monochrome machine.
 */
public class GameBoy extends BaseGameBoy {
    private static final long serialVersionUID = 1L;

    public GameBoy() {
        super(HardwareMode.DMG);
    }
}
