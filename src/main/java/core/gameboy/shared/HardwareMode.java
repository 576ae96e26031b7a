package core.gameboy.shared;

/**
 * The original monochrome machine, or the Color machine with its extra banks and palettes.
 */
public enum HardwareMode {
    DMG, CGB
}
