package core.gameboy.gbc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorPaletteRamTest {
    @Test
    public void paletteDataWritesGiveArgbAndAutoIncrement() {
        ColorPaletteRam ram = new ColorPaletteRam();
        CgbPaletteColorizer colorizer = new CgbPaletteColorizer(ram);
        // Palette 1, colour 2 starts at byte (1 * 4 + 2) * 2 = 12; bit 7 asks for auto-increment.
        ram.write(0xFF68, 0x80 | 12);
        ram.write(0xFF69, 0x1F);
        ram.write(0xFF69, 0x00);
        ram.write(0xFF69, 0xE0);
        ram.write(0xFF69, 0x03);
        assertEquals(0xFFFF0000, colorizer.backgroundColorArgb(1, 2));
        assertEquals(0xFF00FF00, colorizer.backgroundColorArgb(1, 3));
        assertEquals(0xC0 | 16, ram.read(0xFF68));
        // Without bit 7 the index stays, and object palettes are separate.
        ram.write(0xFF6A, 2);
        ram.write(0xFF6B, 0x00);
        ram.write(0xFF6A, 3);
        ram.write(0xFF6B, 0x7C);
        assertEquals(0x7C, ram.read(0xFF6B));
        assertEquals(0xFF0000FF, colorizer.objectColorArgb(0, 1));
        assertEquals(0xFFFFFFFF, colorizer.backgroundColorArgb(0, 1));
    }
}
