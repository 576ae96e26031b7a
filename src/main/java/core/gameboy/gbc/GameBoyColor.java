package core.gameboy.gbc;

import core.gameboy.shared.BaseGameBoy;
import core.gameboy.shared.HardwareMode;

/**
 * The Color machine: two VRAM banks, eight WRAM banks, colour palettes, HDMA and double speed.
 */
public class GameBoyColor extends BaseGameBoy {
    private static final long serialVersionUID = 1L;

    public GameBoyColor() {
        super(HardwareMode.CGB);
    }
}
