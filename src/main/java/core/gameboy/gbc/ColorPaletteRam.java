package core.gameboy.gbc;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The 64-byte background and object palette memories behind BCPS/BCPD (0xFF68/0xFF69) and
 * OCPS/OCPD (0xFF6A/0xFF6B). Each palette holds four little-endian RGB555 colours.
 */
public final class ColorPaletteRam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] background = new byte[64];
    private final byte[] object = new byte[64];
    private int backgroundSpec;
    private int objectSpec;

    public ColorPaletteRam() {
        // After boot every colour is white.
        Arrays.fill(background, (byte) 0xFF);
        Arrays.fill(object, (byte) 0xFF);
    }

    public int read(int address) {
        return switch (address & 0xFF) {
            // Bit 6 of the index registers is unused and reads as 1.
            case 0x68 -> backgroundSpec | 0x40;
            case 0x69 -> background[backgroundSpec & 0x3F] & 0xFF;
            case 0x6A -> objectSpec | 0x40;
            case 0x6B -> object[objectSpec & 0x3F] & 0xFF;
            default -> 0xFF;
        };
    }

    public void write(int address, int value) {
        switch (address & 0xFF) {
            case 0x68 -> backgroundSpec = value & 0xBF;
            case 0x69 -> backgroundSpec = writeData(background, backgroundSpec, value);
            case 0x6A -> objectSpec = value & 0xBF;
            case 0x6B -> objectSpec = writeData(object, objectSpec, value);
            default -> {
            }
        }
    }

    public int backgroundColor(int palette, int color) {
        return colorAt(background, palette, color);
    }

    public int objectColor(int palette, int color) {
        return colorAt(object, palette, color);
    }

    /**
     * With bit 7 of the index set, each data write moves the index to the next byte, wrapping at
     * 64.
     */
    private static int writeData(byte[] data, int spec, int value) {
        data[spec & 0x3F] = (byte) value;
        if ((spec & 0x80) != 0) {
            return 0x80 | ((spec + 1) & 0x3F);
        }
        return spec;
    }

    private static int colorAt(byte[] data, int palette, int color) {
        int index = ((palette & 7) * 4 + (color & 3)) * 2;
        return ((data[index] & 0xFF) | (data[index + 1] & 0xFF) << 8) & 0x7FFF;
    }
}
