package core.gameboy.gbc;

import java.io.Serializable;

/**
 * Turns a palette number and a 2-bit colour index into ARGB through the colour palette memory.
 */
public final class CgbPaletteColorizer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ColorPaletteRam paletteRam;

    public CgbPaletteColorizer(ColorPaletteRam paletteRam) {
        this.paletteRam = paletteRam;
    }

    public int backgroundColorArgb(int palette, int color) {
        return toArgb(paletteRam.backgroundColor(palette, color));
    }

    public int objectColorArgb(int palette, int color) {
        return toArgb(paletteRam.objectColor(palette, color));
    }

    /**
     * Red sits in bits 0-4, green in 5-9 and blue in 10-14. Each 5-bit channel widens to 8 bits by
     * repeating its top bits, so 0x1F gives 0xFF.
     */
    private static int toArgb(int rgb555) {
        int red = rgb555 & 0x1F;
        int green = rgb555 >> 5 & 0x1F;
        int blue = rgb555 >> 10 & 0x1F;
        return 0xFF000000 | widen(red) << 16 | widen(green) << 8 | widen(blue);
    }

    private static int widen(int channel) {
        return channel << 3 | channel >> 2;
    }
}
