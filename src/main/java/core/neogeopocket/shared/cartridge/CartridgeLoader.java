package core.neogeopocket.shared.cartridge;

/**
 * Builds a cartridge from a ROM image; the image must hold at least the 0x40-byte header and fit
 * the two 2 MiB flash chips.
 */
public final class CartridgeLoader {
    private static final int HEADER_SIZE = 0x40;

    public Cartridge load(byte[] romData) {
        if (romData == null || romData.length < HEADER_SIZE) {
            throw new IllegalArgumentException("ROM Neo Geo Pocket demasiado corta");
        }
        if (romData.length > 2 * Cartridge.CHIP_SIZE) {
            throw new IllegalArgumentException("ROM Neo Geo Pocket demasiado grande");
        }
        return new Cartridge(romData);
    }
}
