/*
 * Builds zero-filled cartridge images: licence text at 0, ENTRY stored little-endian at 0x1C, a
 * colour flag at 0x23 and a space-padded title at 0x24. Code goes from offset 0x40, so code[0]
 * runs at ENTRY.
 */
package core.neogeopocket;

import java.nio.charset.StandardCharsets;

/** Builds cartridge images for the tests: licence text, entry 0x200040, code from 0x40. */
final class NgpRoms {
    static final int ENTRY = 0x200040;

    private NgpRoms() {
    }

    static byte[] rom(int size, boolean color, int... code) {
        byte[] rom = new byte[size];
        byte[] license = " LICENSED BY SNK CORPORATION".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(license, 0, rom, 0, license.length);
        rom[0x1C] = 0x40;
        rom[0x1D] = 0x00;
        rom[0x1E] = 0x20;
        rom[0x20] = 0x34;
        rom[0x21] = 0x12;
        // getModeByte() returns this byte, 0x10 for colour images.
        rom[0x23] = (byte) (color ? 0x10 : 0x00);
        byte[] title = "TEST GAME   ".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(title, 0, rom, 0x24, title.length);
        // Code longer than size - 0x40 throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < code.length; i++) {
            rom[0x40 + i] = (byte) code[i];
        }
        return rom;
    }
}
