package core.nes.cartridge;

/**
 * Como se reparten las cuatro tablas de nombres sobre la CIRAM.
 */
public enum Mirroring {
    HORIZONTAL,
    VERTICAL,
    FOUR_SCREEN,
    ONE_SCREEN_LOWER,
    ONE_SCREEN_UPPER
}
